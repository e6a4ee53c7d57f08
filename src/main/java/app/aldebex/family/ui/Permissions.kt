/*
 * Builds intents for this app's settings pages and a composable that asks for a runtime permission
 * and holds the outcome as Compose state. Before launching the system dialog, the requester
 * records the rationale flag and the time. The result callback passes those values, the grant and
 * the current rationale flag to PermissionGate.answer, then sets granted, denied and blocked and
 * notifies the callers. A resume hook reads the grant again, so a change made in settings clears
 * the flags. With runtime false, a request goes straight to settings, and the requester reports
 * blocked until the permission is granted.
 */
package app.aldebex.family.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"

/** App info — where a blocked permission can still be granted by hand. */
fun appDetailsSettings(context: Context) = Intent(
    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    "package:${context.packageName}".toUri(),
)

/** This app's notification page: channels, importance and sound. */
internal fun appNotificationSettings(context: Context) =
    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

/** Asks for the permission at runtime, or opens settings where it cannot be asked for. */
@Composable
fun rememberPermissionRequester(
    permission: String,
    settings: (Context) -> Intent = ::appDetailsSettings,
    runtime: Boolean = true,
    isGranted: (Context) -> Boolean = { ContextCompat.checkSelfPermission(it, permission) == PackageManager.PERMISSION_GRANTED },
    onAnswer: (PermissionAnswer) -> Unit = {},
    onGranted: () -> Unit = {},
): PermissionRequester {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    // The launcher callback and the request lambda outlive recompositions, so they read these
    // wrappers and always call the latest lambdas passed in.
    val currentOnGranted by rememberUpdatedState(onGranted)
    val currentOnAnswer by rememberUpdatedState(onAnswer)
    // Read the grant before the first frame so content doesn't flash.
    var granted by remember { mutableStateOf(isGranted(context)) }
    // Kept across activity recreation.
    var blocked by rememberSaveable { mutableStateOf(false) }
    var denied by rememberSaveable { mutableStateOf(false) }
    var hadRationale by rememberSaveable { mutableStateOf(false) }
    // This is not saveable, so after the activity is recreated it is back to 0.
    var askedAt by remember { mutableLongStateOf(0L) }

    // Without an activity, the rationale flag is false.
    fun rationale() = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    // runCatching drops a failure to start settings, such as ActivityNotFoundException, so a tap
    // on the button cannot crash the screen.
    val openSettings: () -> Unit = remember(context, settings) {
        { runCatching { context.startActivity(settings(context)) } }
    }

    // An askedAt of 0 means no timestamp is known, so elapsed becomes Long.MAX_VALUE. Otherwise, a
    // request at 10,000 ms answered at 10,150 ms gives 150.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val elapsed = if (askedAt == 0L) Long.MAX_VALUE else SystemClock.elapsedRealtime() - askedAt

        // A false result is re-checked with isGranted, so a grant the launcher did not report
        // still counts.
        val answer = PermissionGate.answer(
            granted = ok || isGranted(context),
            rationaleBefore = hadRationale,
            rationaleAfter = rationale(),
            elapsedMs = elapsed,
        )
        granted = answer == PermissionAnswer.GRANTED
        // Anything but a grant counts as denied.
        denied = !granted
        // Both BLOCKED and SWALLOWED mean the dialog can no longer help, so both are shown as
        // blocked.
        blocked = answer == PermissionAnswer.BLOCKED || answer == PermissionAnswer.SWALLOWED
        currentOnAnswer(answer)

        when (answer) {
            PermissionAnswer.GRANTED -> currentOnGranted()
            // For SWALLOWED, settings is opened at once, with no further tap.
            PermissionAnswer.SWALLOWED -> openSettings()
            else -> Unit
        }
    }

    // Re-check on resume; the permission may have been changed in settings.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        granted = isGranted(context)
        // Flags are only cleared on a grant, so a denial stays visible across resumes.
        if (granted) {
            blocked = false
            denied = false
        }
    }

    val request = remember(runtime, openSettings, activity, permission, launcher) {
        {
            if (!runtime) {
                openSettings()
            } else {
                // This is captured before the launch so the callback can compare it with the flag
                // after the dialog.
                hadRationale = rationale()
                askedAt = SystemClock.elapsedRealtime()
                launcher.launch(permission)
            }
        }
    }

    // Without runtime requests, a missing grant is reported as blocked even though nothing was
    // asked.
    return PermissionRequester(
        granted = granted,
        blocked = blocked || (!runtime && !granted),
        denied = denied,
        request = request,
        openSettings = openSettings,
    )
}
