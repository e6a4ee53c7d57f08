/*
 * Holds two fixed lantern drawings, a full and a small variant, each built from SVG path strings
 * the first time it is read and shared after that. The private constructor turns the handle,
 * glass, flame and solid strings into paths once, so drawing code reads ready shapes together with
 * their widths, the glass centre and the glass radius. Both variants use the same pair of
 * companion offsets but each keeps its own companion radius.
 */
package app.aldebex.designsystem.components

import androidx.compose.ui.geometry.Offset

/**
 * Lantern artwork, parsed once from SVG path data.
 */
internal class LanternArt private constructor(
    handle: String,
    val handleWidth: Float,
    solids: List<String>,
    glass: String,
    val glassWidth: Float,
    val glassCentre: Offset,
    val glassRadius: Float,
    flame: String,
    val companionRadius: Float,
) {
    /**
     * Each property has the same name as its constructor parameter, so later reads get the parsed
     * path rather than the string.
     */
    val handle = path(handle)
    /**
     * Solids keep the order of the input list: seven shapes in the full variant and two in the
     * small one.
     */
    val solids = solids.map(::path)

    val glass = path(glass)
    val flame = path(flame)

    companion object {
        // These offsets are shared by both variants; only companionRadius differs, 9.11 in full
        // and 10.43 in small.
        val COMPANION_ALONE = Offset(188.55f, 44.59f)
        val COMPANION_ON_TILE = Offset(191.2f, 46.66f)

        // Kotlin's default lazy is synchronized, so the paths are parsed once even if two threads
        // read this at the same moment. The handle ends at 75.35 and 164.65, which sit 44.65
        // either side of x 120, the x of glassCentre.
        val full: LanternArt by lazy {
            LanternArt(
                handle = "M75.35 128.43C63.5 68.29 78.99 20.9 120 20.9C161.01 20.9 176.5 68.29 164.65 128.43",
                handleWidth = 8.20f,
                solids = listOf(
                    "M68.79 128.43A6.56 6.56 0 1 0 81.91 128.43A6.56 6.56 0 1 0 68.79 128.43Z",
                    "M158.09 128.43A6.56 6.56 0 1 0 171.21 128.43A6.56 6.56 0 1 0 158.09 128.43Z",
                    "M112.89 52.07A7.11 7.11 0 1 0 127.11 52.07A7.11 7.11 0 1 0 112.89 52.07Z",
                    "M115.44 61.91H124.56V54.62H115.44Z",
                    "M98.13 79.22C98.13 67.37 107.24 60.08 120 60.08C132.76 60.08 141.87 67.37 141.87 79.22Z",
                    "M95.4 85.6H144.6A3.65 3.65 0 0 0 144.6 78.31H95.4A3.65 3.65 0 0 0 95.4 85.6Z",
                    "M79.9 223.2H160.1A5.47 5.47 0 0 0 160.1 212.26C153.72 212.26 148.25 207.71 146.43 199.51H93.57C91.75 207.71 86.28 212.26 79.9 212.26A5.47 5.47 0 0 0 79.9 223.2Z",
                ),
                glass = "M102.69 88.33H137.31C156.45 88.33 163.74 114.76 163.74 143.92C163.74 172.17 156.45 195.86 139.14 195.86H100.86C83.55 195.86 76.26 172.17 76.26 143.92C76.26 114.76 83.55 88.33 102.69 88.33Z",
                glassWidth = 10.94f,
                glassCentre = Offset(120f, 146.65f),
                glassRadius = 60.14f,
                flame = "M120 121.14C124.56 132.99 133.67 146.65 133.67 164.88C133.67 175.81 127.29 183.1 120 183.1C112.71 183.1 106.33 175.81 106.33 164.88C106.33 146.65 115.44 132.99 120 121.14Z",
                companionRadius = 9.11f,
            )
        }

        // Compared with full, this variant has a thicker handle and glass (10.44 and 12.34 against
        // 8.20 and 10.94) and fewer solids.
        val small: LanternArt by lazy {
            LanternArt(
                handle = "M77.3 122.61C64.01 63.77 79.19 22.02 120 22.02C160.81 22.02 175.99 63.77 162.7 122.61",
                handleWidth = 10.44f,
                solids = listOf(
                    "M90.58 81.8V74.21C90.58 60.93 103.87 52.39 120 52.39C136.13 52.39 149.42 60.93 149.42 74.21V81.8Z",
                    "M82.04 223.2H157.96A7.59 7.59 0 0 0 165.55 215.61V213.71A7.59 7.59 0 0 0 157.96 206.12H148.47V196.63H91.53V206.12H82.04A7.59 7.59 0 0 0 74.45 213.71V215.61A7.59 7.59 0 0 0 82.04 223.2Z",
                ),
                glass = "M103.87 85.6H136.13C157.01 85.6 163.65 112.17 163.65 140.64C163.65 168.16 157.01 191.88 138.03 191.88H101.97C82.99 191.88 76.35 168.16 76.35 140.64C76.35 112.17 82.99 85.6 103.87 85.6Z",
                glassWidth = 12.34f,
                glassCentre = Offset(120f, 143.49f),
                glassRadius = 62.63f,
                flame = "M120 107.43C126.64 122.61 138.03 135.9 138.03 154.87C138.03 168.16 129.49 175.75 120 175.75C110.51 175.75 101.97 168.16 101.97 154.87C101.97 135.9 113.36 122.61 120 107.43Z",
                companionRadius = 10.43f,
            )
        }
    }
}
