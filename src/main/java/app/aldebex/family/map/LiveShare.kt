package app.aldebex.family.map

import app.aldebex.model.LocationMode

/**
 * How the member on the map is sharing, derived from the [LocationMode] plus the optional
 * online and live-active flags.
 */
enum class LiveShare {
    /** The location mode is not live. */
    NOT_LIVE,

    /** Live mode and actively sharing. */
    SHARING,

    /** Live mode but sharing is not active. */
    PAUSED,

    /** Live mode but not reachable (reported offline). */
    UNREACHABLE;

    companion object {
        /**
         * Order matters: offline outranks paused. Null flags count as unknown and fall through to
         * SHARING.
         */
        fun of(mode: LocationMode, online: Boolean?, liveActive: Boolean?): LiveShare = when {
            mode != LocationMode.LIVE -> NOT_LIVE
            online == false -> UNREACHABLE
            liveActive == false -> PAUSED
            else -> SHARING
        }
    }
}
