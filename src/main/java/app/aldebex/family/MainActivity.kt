package app.aldebex.family

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import app.aldebex.family.navigation.DeepLink
import app.aldebex.family.navigation.FamilyRoot
import app.aldebex.family.ui.LocalAppContainer

/** The family app's one window: the navigation root, with any deep link the intent carries. */
class MainActivity : ComponentActivity() {
    private val deepLink = mutableStateOf<DeepLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepLink.value = DeepLink.from(intent)
        val container = (application as FamilyApp).container
        setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                FamilyRoot(deepLink.value, onDeepLinkHandled = { deepLink.value = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deepLink.value = DeepLink.from(intent)
    }

    companion object {
        /** Opens the timeline of [seniorId], on top of the running app or as a new task. */
        fun openTimeline(context: Context, seniorId: String): Intent =
            Intent(context, MainActivity::class.java)
                .putExtra("open", DeepLink.TIMELINE)
                .putExtra("seniorId", seniorId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }
}
