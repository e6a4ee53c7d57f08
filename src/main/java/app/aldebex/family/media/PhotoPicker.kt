package app.aldebex.family.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The longest side of a photo the app sends, in pixels. */
private const val MAX_SIDE = 1600

/** Opens the system photo picker; the chosen image reaches [onPicked] as a [PreparedPhoto]. */
@Composable
fun rememberPhotoPicker(onPicked: (PreparedPhoto) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val current by rememberUpdatedState(onPicked)
    val launcher = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        // A closed picker gives no uri; an image that cannot be read is dropped.
        if (uri != null) scope.launch {
            withContext(Dispatchers.IO) { preparePhoto(context, uri) }?.let { current(it) }
        }
    }
    return remember(launcher) { { launcher.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) } }
}

/** Decodes the image at [uri], scales it down to [MAX_SIDE] and encodes it as JPEG. */
private fun preparePhoto(context: Context, uri: Uri): PreparedPhoto? = runCatching {
    val source = context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }!!
    val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(source.width, source.height))
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
    } else source
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    PreparedPhoto(out.toByteArray(), bitmap.width, bitmap.height)
}.getOrNull()
