package app.aldebex.family.sos

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the system dialer with the number from [SosViewModel.phone]; if that number is
 * missing or blank, calls [onAskPhone] instead.
 */
suspend fun dialSosPhone(vm: SosViewModel, onAskPhone: () -> Unit, context: Context) {
    val number = vm.phone()
    if (number.isNullOrBlank()) {
        onAskPhone()
    } else {
        // ACTION_DIAL only opens the dialer without placing a call. Any failure to start it is
        // dropped silently.
        runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }
    }
}
