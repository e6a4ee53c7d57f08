/*
 * Shows one family SOS alert full screen, over the keyguard, and turns the display on. An intent
 * carries the senior id, the incident id and an optional acknowledge flag. `read` turns it into a
 * `Target` kept in Compose state: `onCreate` sets it first, `onNewIntent` replaces it, and the
 * composition and `inFront` both read it. Resume and pause report the incident on screen to the
 * container's notifier, and `announced` pairs each "shown" with exactly one "left". Calling the
 * senior opens a dialog that saves the number and then opens the dialer.
 */
package app.aldebex.family.sos

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.family.FamilyApp
import app.aldebex.family.data.settings.FamilySettings
import app.aldebex.family.ui.FamilyAppTheme
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.SeniorPhoneDialog
import app.aldebex.family.ui.familyViewModel

/**
 * The whole-screen SOS for family, shown over the lock screen.
 *
 * The incident lives in a Compose `key`, so a new alert for a different incident rebuilds the
 * screen with its own view model. A new intent for the alert already on screen keeps the screen;
 * it only re-runs the acknowledge step when the intent asks for it.
 */
class SosActivity : ComponentActivity() {

    /**
     * `delivery` makes two reads of the same intent unequal. `mutableStateOf` compares values
     * structurally, so without the counter an identical `Target` would not count as a change and
     * would not restart the ack effect.
     */
    data class Target(val seniorId: String, val sosId: String, val ackNow: Boolean, val delivery: Int)

    /**
     * Null until `onCreate` reads a valid intent. An intent without both ids never replaces it.
     */
    internal val target = mutableStateOf<Target?>(null)

    /** The screen last reported as held open — so start/stop can't double-fire or leak one. */
    private var announced: String? = null

    /**
     * Reads an SOS target from an intent, or null when either id is missing. `ackNow` only counts
     * when [fresh], so a recreation doesn't acknowledge the alert again.
     */
    private fun read(intent: Intent?, fresh: Boolean): Target? {
        // A missing extra becomes an empty string, so a missing id and an empty id both end in
        // null.
        val seniorId = intent?.getStringExtra(EXTRA_SENIOR).orEmpty()
        val sosId = intent?.getStringExtra(EXTRA_SOS).orEmpty()
        if (seniorId.isEmpty() || sosId.isEmpty()) return null

        // `fresh` is false when the activity is recreated from saved state (a rotation, for
        // example), so a restored intent never acknowledges again.
        val ack = fresh && (intent?.getBooleanExtra(EXTRA_ACK, false) ?: false)
        // Pre-increment, so the first read gets 1 and the next gets 2. The counter is an instance
        // field and starts again at zero after recreation.
        return Target(seniorId, sosId, ack, delivery = ++deliveries)
    }

    /** Bumped on every delivery read, so a repeated delivery of the same alert re-runs the ack effect. */
    private var deliveries = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark styles with transparent colour for both the status bar and the navigation bar, so
        // light bar icons are drawn over the screen's own background.
        enableEdgeToEdge(
            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // The window is set up for the lock screen before any content is set.
        showOverLockScreen()

        val container = (application as FamilyApp).container
        // `finish()` returns Unit, so without a valid target `onCreate` returns at once and no
        // content is ever set.
        target.value = read(intent, fresh = savedInstanceState == null) ?: return finish()

        setContent {
            // Default settings apply until the stored settings emit.
            val settings by container.settings.settings
                .collectAsStateWithLifecycle(initialValue = FamilySettings())
            // Without an alert there is nothing to render.
            val current = target.value ?: return@setContent

            CompositionLocalProvider(LocalAppContainer provides container) {
                FamilyAppTheme(settings.theme, false) {
                    // Keyed on the incident, so a new one rebuilds the screen.
                    key(current.sosId) {
                        val family = container
                        // The view-model key carries the incident id, so a different incident
                        // never reuses another incident's view model.
                        val vm = familyViewModel<SosViewModel>(key = "sos-${current.sosId}") { _, _ ->
                            SosViewModel(
                                seniorId = current.seniorId,
                                sosId = current.sosId,
                                sos = family.sos,
                                seniors = family.seniors,
                                me = family.session.user,
                                clock = family.clock,
                            )
                        }

                        // Whether the "save the senior's number" prompt is up — saveable, so it
                        // survives rotation.
                        var askPhone by rememberSaveable { mutableStateOf(false) }

                        val state by vm.state.collectAsStateWithLifecycle()

                        // The effect is keyed on `delivery`, not on the incident. For example,
                        // delivery 1 with `ackNow` true calls `ack()`. A later delivery 2 of the
                        // same incident with `ackNow` false restarts the effect but skips the
                        // call. Plain recompositions with the same `Target` never restart it.
                        LaunchedEffect(current.delivery) {
                            if (current.ackNow) vm.ack()
                        }

                        // Closing finishes the activity. Calling only raises the phone prompt.
                        SosScreen(
                            vm = vm,
                            onClose = { finish() },
                            onAskPhone = { askPhone = true },
                        )

                        if (askPhone) {
                            // On save the dialog closes, the number is stored and the dialer opens
                            // with it. `runCatching` swallows a failure to start the dialer, such
                            // as having no app to handle `ACTION_DIAL`.
                            SeniorPhoneDialog(
                                seniorName = state.name,
                                onDismiss = { askPhone = false },
                                onSave = { number ->
                                    askPhone = false
                                    vm.savePhone(number)
                                    runCatching {
                                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /** A new intent replaces the target; the screen stays as long as the incident is the same. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // `getIntent()` now returns the latest intent and not the one the activity started with.
        setIntent(intent)
        read(intent, fresh = true)?.let { target.value = it }
        // This case is only reached when the activity is already resumed. If the incident changed,
        // `inFront` reports the old one as left and the new one as shown; if it is the same,
        // nothing is reported.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) inFront(true)
    }

    // True for exactly the span the screen is resumed — resume/pause, not started/stopped.
    override fun onResume() { super.onResume(); inFront(true) }
    /**
     * The report is made before `super.onPause()`. When `announced` is already null, `inFront`
     * does nothing.
     */
    override fun onPause() { inFront(false); super.onPause() }

    /**
     * With `front` false the wanted id is null, so only a "left" fires. For example, if
     * `announced` is "a" and the front target is "b", it calls `sosScreenLeft("a")` and then
     * `sosScreenShown("b")`. `announced` updates even when no notifier is reachable.
     */
    private fun inFront(front: Boolean) {
        val sosId = if (front) target.value?.sosId else null
        if (announced == sosId) return
        val previous = announced
        announced = sosId
        (application as? FamilyApp)?.container?.notifier?.let { notifier ->
            previous?.let(notifier::sosScreenLeft)
            sosId?.let(notifier::sosScreenShown)
        }
    }

    /**
     * Shows the screen over the keyguard and turns the display on; from API 27 through the
     * activity methods, before that through the window flags. Keeps the screen on either way.
     */
    @Suppress("DEPRECATION")
    private fun showOverLockScreen() {
        // API 27 is the level at which the activity methods replace the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            (getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)
                ?.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {})
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
            )
        }
        // Applies on both API paths.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        /**
         * These keys must match between `intent()` and `read()`.
         */
        private const val EXTRA_SENIOR = "seniorId"
        private const val EXTRA_SOS = "sosId"
        private const val EXTRA_ACK = "ackNow"

        /**
         * `FLAG_ACTIVITY_NEW_TASK` lets a context that is not an activity start this screen.
         * `FLAG_ACTIVITY_CLEAR_TOP` removes any activities stacked above an existing instance in
         * its task. `ackNow` defaults to false.
         */
        fun intent(context: Context, seniorId: String, sosId: String, ackNow: Boolean = false): Intent =
            Intent(context, SosActivity::class.java)
                .putExtra(EXTRA_SENIOR, seniorId)
                .putExtra(EXTRA_SOS, sosId)
                .putExtra(EXTRA_ACK, ackNow)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
