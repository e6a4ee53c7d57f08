/*
 * Maps each timeline event visual kind to the vector icon drawn for it, mixing design-system icons
 * with Material rounded icons. The when has no else branch, so once EventVisual gains a value the
 * expression stops being exhaustive and fails to compile until that value gets an icon here.
 * Several kinds share one icon: both pill kinds use the pill icon, and ZONE_OUT and WHERE both use
 * the location icon.
 */
package app.aldebex.family.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryAlert
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.HealthAndSafety
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.SentimentSatisfied
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.ui.graphics.vector.ImageVector

import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.timeline.EventVisual

/**
 * Таблица распределения видов событий ленты по иконкам.
 */
object FamilyIcons {
    fun of(visual: EventVisual): ImageVector = when (visual) {
        // Таблетка — таблетница (pill). Раскрытый блистер — по-прежнему таблетница.
        EventVisual.PILL, EventVisual.PILL_OPEN -> AldebexIcons.pill
        // Entering a zone shows the home icon, while leaving one shows the same location icon as
        // WHERE.
        EventVisual.ZONE_IN -> AldebexIcons.home
        EventVisual.ZONE_OUT -> AldebexIcons.location
        EventVisual.WHERE -> AldebexIcons.location
        EventVisual.SOS -> AldebexIcons.sos
        EventVisual.MOOD -> Icons.Rounded.SentimentSatisfied
        EventVisual.BATTERY -> Icons.Rounded.BatteryAlert
        EventVisual.OFFLINE -> Icons.Rounded.CloudOff
        EventVisual.HEALTH -> Icons.Rounded.HealthAndSafety
        EventVisual.RING -> Icons.Rounded.NotificationsActive
        EventVisual.PHOTO -> AldebexIcons.photo
        EventVisual.PROPOSAL -> Icons.Rounded.Tune
        EventVisual.LINK -> Icons.Rounded.Link
        EventVisual.CONFIG -> AldebexIcons.grid
        EventVisual.VOICE -> AldebexIcons.wave
        EventVisual.TEXT -> AldebexIcons.message
        // UNKNOWN still gets an icon, the clock, so every event row has something to draw.
        EventVisual.UNKNOWN -> AldebexIcons.clock
    }

    /** Иконка "геолокация выключена". */
    val locationOff: ImageVector get() = Icons.Rounded.LocationOff
}
