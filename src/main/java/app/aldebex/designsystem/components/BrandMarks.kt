package app.aldebex.designsystem.components

import android.animation.ValueAnimator
import android.graphics.Bitmap
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.vazirmatn
import app.aldebex.engine.wave.PersonaWave
import kotlin.math.ceil

/**
 * The brand lantern: the app mark, the bare lantern, the wordmark lockup and
 * the persona wave. Marks are drawn into a CPU bitmap (see [rasterize]), and
 * marks smaller than [SMALL_BELOW] use the small drawing.
 */

// -- brand tokens ------------------------------------------------------------

// The artwork is drawn in a 240-unit box.
private const val ART_BOX = 240f
private const val CROP_LEFT = 60f
private const val CROP_LEFT_HAMRAH = 52f
private const val CROP_RIGHT = 180f
private const val CROP_RIGHT_HAMRAH = 200f
private const val HAMRAH_SHIFT = -8f
private const val TILE_BOX = 0.90416664f
private const val TILE_LEFT = 0.047777787f
private const val TILE_RADIUS = 0.28125f
private const val TILE_TOP = 0.027083345f

private val GlassCore = Color(0xFFFFE9B8)
private val FlameOnMark = Color(0xFFFFF8E6)
private val FlameOnTile = Color(0xFFFFF9EA)

val SMALL_BELOW = 64.dp

// --- public API --------------------------------------------------------------

@Composable
fun AldebexLogo(
    modifier: Modifier = Modifier,
    style: LogoStyle = LogoStyle.Mark,
    contentDescription: String? = "فانوس",
) {
    // Read through a State, so the drawing follows the latest style.
    val s = rememberUpdatedState(style)
    Spacer(
        modifier
            .aspectRatio(1f)
            .semantics(mergeDescendants = false) {
                // A null description leaves the node without one.
                contentDescription?.let { this.contentDescription = it }
            }.drawOnCpu { drawLogo(s.value) },
    )
}

/**
 * The lantern alone, without the mark's tile, cropped to its own width. It is
 * the same drawing as [AldebexLogo]'s.
 */
@Composable
fun AldebexLantern(
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
    hamrah: Boolean = false,
    contentDescription: String? = null,
) {
    val cropLeft = if (hamrah) CROP_LEFT_HAMRAH else CROP_LEFT
    val cropRight = if (hamrah) CROP_RIGHT_HAMRAH else CROP_RIGHT

    // Null is the decorative case: no content description is set.
    val s = rememberUpdatedState(LogoStyle.Lantern(onDark = onDark, hamrah = hamrah))
    Spacer(
        // Width follows the crop.
        modifier
            .aspectRatio(ratio = (cropRight - cropLeft) / ART_BOX, matchHeightConstraintsFirst = true)
            .semantics(mergeDescendants = false) {
                contentDescription?.let { this.contentDescription = it }
            }.drawOnCpu {
                val o = s.value
                // Scale the 240-unit artwork to the drawn height.
                val k = size.height / ART_BOX
                // The drawing is picked from the drawn height, not the width.
                val art = artFor(size.height)
                withTransform({
                    scale(k, k, pivot = Offset.Zero)
                    // The scale comes first here, so this translation is in art units and moves
                    // the crop's left edge to x = 0.
                    translate(-if (o.hamrah) CROP_LEFT_HAMRAH else CROP_LEFT, 0f)
                }) {
                    drawLantern(art, paintOf(o), onTile = false)
                }
            },
    )
}

/**
 * Draws [block] into a CPU bitmap (see [rasterize]) and paints that bitmap
 * behind the content.
 */
private fun Modifier.drawOnCpu(block: DrawScope.() -> Unit): Modifier =
    this.drawWithCache {
        // The style State is read inside this cache block, so a style change, like a size change,
        // rebuilds the bitmap.
        val picture = rasterize(this@drawWithCache, layoutDirection, size, block)
        // A null bitmap (no pixels) draws nothing.
        onDrawBehind { picture?.let { drawImage(it) } }
    }

/**
 * Draws [block] into an ARGB_8888 [Bitmap] of [size] (rounded up), or returns
 * null when the size is unspecified or covers no pixels.
 */
fun rasterize(
    density: Density,
    layoutDirection: LayoutDirection,
    size: Size,
    block: DrawScope.() -> Unit,
): ImageBitmap? {
    // An unspecified size has no usable width or height, so nothing is drawn.
    if (size == Size.Unspecified) return null
    // Rounding up keeps a partial pixel at the edge, e.g. a width of 47.3 px gives a 48 px bitmap.
    val w = ceil(size.width).toInt()
    val h = ceil(size.height).toInt()
    if (w <= 0 || h <= 0) return null

    val picture =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).asImageBitmap()
    // The scope is given the unrounded size, so drawing coordinates match the layout; the
    // sub-pixel strip the rounding adds stays transparent.
    CanvasDrawScope().draw(density, layoutDirection, Canvas(picture), size, block)
    return picture
}

fun brandWordmark(hamrah: Boolean = false, color: Color = AldebexColors.firoozeh700): AnnotatedString =
    buildAnnotatedString {
        append("فانوس")
        if (hamrah) {
            // The space stays outside the span, so only the second word is coloured.
            append(' ')
            // The second word takes the accent colour.
            withStyle(SpanStyle(color = color)) { append("همراه") }
        }
    }

/**
 * At the default 46 dp height, the wordmark is 28.52 sp, the subtitle 10.12 sp and the gap 7.36
 * dp.
 */
@Composable
fun AldebexLockup(
    modifier: Modifier = Modifier,
    height: Dp = 46.dp,
    tint: Color = AldebexColors.surmeh900,
    subtitle: String? = null,
    hamrah: Boolean = false,
) {
    // A null subtitle falls back to the Latin name. An empty string hides the subtitle line.
    val s = subtitle ?: if (hamrah) "FANOOS HAMRAH" else "FANOOS"
    Row(
        // The whole lockup reads as one merged node.
        modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(height * 0.16f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Light ink is taken to mean a dark background, so the lantern gets its on-dark colours.
        AldebexLantern(Modifier.height(height), tint.luminance() > 0.5f, hamrah)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A light ink means a dark background, so the accent goes lighter.
            Text(
                brandWordmark(hamrah, color = if (tint.luminance() > 0.5f) AldebexColors.firoozeh300 else AldebexColors.firoozeh700),
                color = tint,
                fontSize = (height.value * 0.62f).sp,
                fontWeight = FontWeight.Black,
                fontFamily = vazirmatn,
                maxLines = 1,
            )
            if (s.isNotEmpty()) {
                Text(
                    s,
                    color = tint.copy(alpha = 0.75f),
                    fontSize = (height.value * 0.22f).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = vazirmatn,
                    letterSpacing = if (subtitle == null) 0.2.em else 0.em,
                    maxLines = 1,
                )
            }
        }
    }
}

// --- the size band -------------------------------------------------------------

/**
 * The lantern's box inside a mark of [boxDp]: all of it for the bare styles,
 * [TILE_BOX] of it on a tile.
 */
fun lanternBox(boxDp: Dp, style: LogoStyle): Dp =
    if (style is LogoStyle.Glyph || style is LogoStyle.Lantern) boxDp else boxDp * TILE_BOX

/**
 * The comparison is strict, so a box of exactly 64 dp uses the full drawing.
 */
fun usesSmallDrawing(drawn: Dp): Boolean = drawn < SMALL_BELOW

private fun DrawScope.artFor(drawnPx: Float): LanternArt =
    if (usesSmallDrawing((drawnPx / density).dp)) LanternArt.small else LanternArt.full

internal fun path(data: String): Path = PathParser().parsePathString(data).toPath()

// --- the drawing ---------------------------------------------------------------

private fun paintOf(style: LogoStyle): LanternPaint =
    when (style) {
        LogoStyle.Mark -> LanternPaint(AldebexColors.paper, FlameOnTile, true)
        LogoStyle.MarkHamrah ->
            LanternPaint(AldebexColors.firoozeh300, FlameOnTile, true, companion = AldebexColors.zaferan300)
        is LogoStyle.Flat ->
            LanternPaint(
                style.foreground,
                flame = FlameOnMark,
                glass = style.light,
            )
        is LogoStyle.Glyph ->
            // Glass in the glyph's own colour: one colour for the whole drawing.
            if (style.light == style.color) {
                // The flame takes the frame colour, so the whole glyph is one colour.
                LanternPaint(style.color, style.color)
            } else {
                LanternPaint(style.color, FlameOnMark, glass = style.light)
            }
        is LogoStyle.Lantern ->
            LanternPaint(
                if (style.onDark) AldebexColors.firoozeh500 else AldebexColors.firoozeh700,
                FlameOnMark,
                true,
                companion = if (style.hamrah) if (style.onDark) AldebexColors.zaferan300 else AldebexColors.zaferan500 else null,
            )
    }

/**
 * Draws the mark for [style] in the top-left square of this scope: the tile,
 * if the style has one, then the lantern scaled into its box.
 */
fun DrawScope.drawLogo(style: LogoStyle) {
    // Only the top-left square of a non-square scope is used.
    val s = size.minDimension
    val tile: Brush? =
        when (style) {
            LogoStyle.Mark -> tileBrush(s, AldebexColors.firoozeh500, AldebexColors.firoozeh700)
            LogoStyle.MarkHamrah -> tileBrush(s, AldebexColors.surmeh700, AldebexColors.surmeh900)
            is LogoStyle.Flat -> SolidColor(style.background)
            is LogoStyle.Glyph, is LogoStyle.Lantern -> null
        }
    // The tile is painted first so the lantern lands on top of it.
    if (tile != null) {
        drawRoundRect(tile, size = Size(s, s), cornerRadius = CornerRadius(TILE_RADIUS * s))
    }
    // The box goes through Dp because lanternBox works in Dp. On a tile, a 72 dp mark gives a 65.1
    // dp box and the full drawing, while a 70 dp mark gives 63.3 dp and the small one.
    val box = lanternBox(s.toDp(), style).toPx()
    val art = artFor(box)
    withTransform({
        // The translation comes before the scale, so the tile offsets are in pixels of the mark,
        // e.g. 3.44 px across on a 72 px mark.
        if (tile != null) translate(TILE_LEFT * s, TILE_TOP * s)
        scale(box / ART_BOX, box / ART_BOX, pivot = Offset.Zero)
    }) {
        drawLantern(art, paintOf(style), onTile = tile != null)
    }
}

/**
 * The gradient is laid out in a 72-unit box and runs past the tile on both ends. On a 144 px tile
 * it goes from (-4, -16) to (148, 168).
 */
private fun tileBrush(s: Float, from: Color, to: Color): Brush =
    Brush.linearGradient(
        listOf(from, to),
        start = Offset(-2f * s / 72f, -8f * s / 72f),
        end = Offset(74f * s / 72f, 84f * s / 72f),
    )

/**
 * Draws the stroked handle, the solids, the glass and the flame, then the
 * companion dot if the paint has one.
 */
private fun DrawScope.drawLantern(
    art: LanternArt,
    paint: LanternPaint,
    onTile: Boolean,
) {
    // Off the tile, a lantern with a companion dot moves over by HAMRAH_SHIFT.
    val shift = if (paint.companion != null && !onTile) HAMRAH_SHIFT else 0f
    // This translation applies after the caller's scale, so the shift is in art units.
    withTransform({ translate(shift, 0f) }) {
        // The handle first, as a stroke.
        drawPath(
            art.handle,
            color = paint.frame,
            style = Stroke(width = art.handleWidth, cap = StrokeCap.Round),
        )
        // The solids come after the handle stroke, so they cover its ends.
        for (solid in art.solids) drawPath(solid, color = paint.frame)

        // Lit: radial gradient, hot core to cooler rim. Unlit: flat glass colour, if any.
        if (paint.lit) {
            drawPath(
                art.glass,
                brush =
                    Brush.radialGradient(
                        0f to GlassCore,
                        0.5f to AldebexColors.zaferan300,
                        1f to AldebexColors.zaferan500,
                        center = art.glassCentre,
                        radius = art.glassRadius,
                    ),
            )
        } else if (paint.glass != null) {
            drawPath(art.glass, color = paint.glass)
        }
        // The glass outline in the frame colour.
        drawPath(
            art.glass,
            color = paint.frame,
            style = Stroke(art.glassWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )

        // The flame is drawn last, above the glass and its outline.
        drawPath(art.flame, color = paint.flame)
    }

    // The dot is drawn outside the shifted block, so HAMRAH_SHIFT does not move it.
    if (paint.companion != null) {
        drawCircle(
            color = paint.companion,
            radius = art.companionRadius,
            center = if (onTile) LanternArt.COMPANION_ON_TILE else LanternArt.COMPANION_ALONE,
        )
    }
}

/**
 * [PersonaWave.points] for [seed], drawn as one stroke centred on the middle
 * row. [level] scales its height (at least 15%), and [animate] adds a slow
 * wobble unless animations are turned off system-wide.
 */
@Composable
fun PersonaWave(
    seed: Long,
    color: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 2.6.dp,
    level: Float = 1f,
    animate: Boolean = false,
) {
    // The points are recomputed only when the seed changes.
    val points = remember(seed) { PersonaWave.points(seed) }
    // Read once: the system animator setting.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    val anim = animate && !reduceMotion
    val breath =
        if (anim) {
            rememberInfiniteTransition(label = "wave").animateFloat(
                initialValue = 0.75f,
                targetValue = 1f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(600, easing = LinearEasing),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "wobble",
            ).value
        } else {
            1f
        }
    // The wave is decorative, so it is hidden from accessibility services.
    Canvas(modifier.clearAndSetSemantics { }) {
        // Half the stroke width is kept clear on every side, so the round caps stay inside the
        // canvas.
        val inset = strokeWidth.toPx() / 2
        // Centred on the middle row.
        val amp = ((size.height / 2 - inset) * level.coerceIn(0.15f, 1f) * breath).coerceAtLeast(0f)
        val path =
            Path().apply {
                points.forEachIndexed { i, p ->
                    val x = inset + p.x * (size.width - 2 * inset)
                    val y = size.height / 2 + p.y * amp
                    // The first point starts the path. With no points the path is empty and draws
                    // nothing.
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
            }
        drawPath(
            path,
            color = color,
            style = Stroke(width = inset * 2, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
