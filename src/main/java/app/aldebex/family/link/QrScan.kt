/*
 * Reads a QR code from one still picture taken by the system camera, not from a live preview.
 * QrScanSheet shows a dialog whose button launches the camera for a preview bitmap. The bitmap
 * then goes to readQr, which copies its pixels into a ZXing luminance source, binarizes them and
 * decodes. A cancelled capture closes the scan, while a picture with no readable code still
 * reaches onScanned as an empty string.
 */
package app.aldebex.family.link

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.aldebex.family.R
import app.aldebex.family.ui.PrimaryButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** The text of the QR code in [picture], or "" when none can be read there. */
internal fun readQr(picture: Bitmap): String {
    // One ARGB int per pixel; with the stride equal to the width, the rows are packed one after
    // another with no gap.
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    val source = RGBLuminanceSource(picture.width, picture.height, pixels)
    // Any exception from binarizing or decoding becomes "", so a caller only has to test for empty
    // text.
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrDefault("")
}

/**
 * The QR scan: the phone's camera takes a picture of the senior's screen and its code is read from
 * it; [onScanned] gets what was read ("" when nothing was), [onClose] ends the scan.
 */
@Composable
internal fun QrScanSheet(onScanned: (String) -> Unit, onClose: () -> Unit) {
    // TakePicturePreview hands back a small bitmap, or null when the user leaves the camera
    // without taking one.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        if (picture == null) onClose() else onScanned(readQr(picture))
    }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = MaterialTheme.shapes.large, color = Color(0xFF101418), contentColor = Color.White) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                IconButton(onClick = onClose, Modifier.align(Alignment.End), content = QrScannerSingletons.closeIcon)
                Text(stringResource(R.string.link_scan_title), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.link_scan_body))
                // The preview contract takes no input, hence the null.
                PrimaryButton(stringResource(R.string.action_continue), { camera.launch(null) }, Modifier.fillMaxWidth())
            }
        }
    }
}
