package app.aldebex.family.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.network.ApiResult
import coil.compose.AsyncImage
import java.io.File

/**
 * An image that fills its bounds. Loads the media file in the background, shows a spinner
 * while it's pending and a neutral placeholder icon if there is no media or it can't be fetched.
 *
 * Cropped by default.
 */
@Composable
fun MediaImage(
    mediaId: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val container = LocalAppContainer.current
    // A failed fetch stores false so the spinner below doesn't turn forever.
    val result by produceState<Any?>(null, mediaId) {
        // A null id skips the fetch, and any result other than ApiResult.Success yields null, so
        // both end up as false.
        val file = if (mediaId != null) (container.media.file(mediaId) as? ApiResult.Success)?.value else null
        value = file ?: false
    }
    // The surfaceVariant background stays visible behind the spinner and the icon.
    Box(modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        // The result is null while pending, a File once loaded, and false when there is no media
        // or the fetch failed.
        when (val loaded = result) {
            is File -> AsyncImage(
                model = loaded,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
            // Still fetching: show a spinner.
            null -> if (mediaId != null) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                // With no id there is nothing to wait for, so the placeholder shows at once
                // instead of a spinner.
                Icon(AldebexIcons.photo, contentDescription = contentDescription, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> Icon(AldebexIcons.photo, contentDescription = contentDescription, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
