package app.aldebex.family

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.runner.Description
import org.junit.runners.model.Statement
import app.aldebex.family.demo.DemoFamilyBackend
import app.aldebex.family.demo.DemoSenior
import app.aldebex.network.ApiResult
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The app tests' compose rule: after each test the activities it opened are destroyed, so no
 * screen of one test (a poll, an animation) keeps running into the next.
 */
class AppComposeRule(private val rule: ComposeTestRule = createEmptyComposeRule()) : ComposeTestRule by rule {
    override fun apply(base: Statement, description: Description): Statement = rule.apply(object : Statement() {
        override fun evaluate() = try {
            rearmUiDispatcher()
            base.evaluate()
        } finally {
            InstrumentationRegistry.getInstrumentation().runOnMainSync {
                val open = ActivityLifecycleMonitorRegistry.getInstance()
                Stage.entries.filter { it != Stage.DESTROYED }.flatMap { open.getActivitiesInStage(it) }.forEach { it.finish() }
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }, description)
}

/**
 * Compose's main dispatcher is one for the whole JVM, while Robolectric empties the main looper
 * between tests. A dispatch it had posted just before (a snapshot change applied late) is then
 * lost, the dispatcher waits for it for good, and snapshot changes stop being applied: every later
 * test of the class fails with AppNotIdle. Each test starts by posting it afresh.
 */
private fun rearmUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun set(field: String, value: Any) =
        AndroidUiDispatcher::class.java.getDeclaredField(field).apply { isAccessible = true }.set(dispatcher, value)
    set("choreographer", Choreographer.getInstance())
    set("scheduledTrampolineDispatch", false)
    set("scheduledFrameDispatch", false)
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

/** The demo's known number: a returning member. */
internal const val DEMO_PHONE = "09121234567"

/** Turns demo mode on and signs in with the demo's code, as the phone and OTP screens do. */
internal fun FamilyApp.signInToDemo() = runBlocking {
    container.setDemoMode(true)
    val code = (container.session.requestOtp(DEMO_PHONE) as ApiResult.Success).value.devCode!!
    assertTrue(container.session.verify(DEMO_PHONE, code, "Sara") is ApiResult.Success)
}

private val context get() = ApplicationProvider.getApplicationContext<FamilyApp>()

private fun text(id: Int, args: Array<out Any>) = if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

/**
 * Waits until [matcher] finds a node (or, with [gone], none). Robolectric's clock moves only
 * when told: each check lets the main looper's delays (the demo's latency, countdowns) run on.
 */
internal fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
    waitFor { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }

internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    condition()
}

/**
 * Runs [block] off the main thread while the main looper keeps running: blocking the main thread
 * would stall the app's own coroutines there, which may hold a lock that [block] waits for.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> ComposeTestRule.offMain(block: suspend () -> T): T {
    val job = context.container.appScope.async { block() }
    waitFor { job.isCompleted }
    return job.getCompleted()
}

internal fun ComposeTestRule.waitForText(id: Int, vararg args: Any) = waitFor(hasText(text(id, args)))

/** Waits until a text, such as a snackbar's, has left the screen. */
internal fun ComposeTestRule.waitForNoText(id: Int, vararg args: Any) = waitFor(hasText(text(id, args)), gone = true)

/** Taps the first clickable node with the text, scrolled into view where it lies in a list. */
internal fun ComposeTestRule.tap(id: Int, vararg args: Any) = tapText(text(id, args))

/** Taps the first enabled clickable node with [text] once there is one. */
internal fun ComposeTestRule.tapText(text: String) {
    val button = hasText(text) and hasClickAction() and isEnabled()
    waitFor(button)
    val node = onAllNodes(button)[0]
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Plays the senior's phone: runs [block] on the demo's seniors under the demo's own lock. */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> FamilyApp.onDemoSeniors(block: (DemoFamilyBackend, List<DemoSenior>) -> T): T {
    val demo = container.demoBackend as DemoFamilyBackend
    val seniors = DemoFamilyBackend::class.java.getDeclaredField("seniors").apply { isAccessible = true }.get(demo) as List<DemoSenior>
    return demo.mutex.withLock { block(demo, seniors) }
}

/** Signs in to the demo (unless [signIn] is false), opens the app and taps [row] of the Care tab. */
internal fun ComposeTestRule.openFromCare(row: Int, signIn: Boolean = true): ActivityScenario<MainActivity> {
    if (signIn) context.signInToDemo()
    val main = ActivityScenario.launch(MainActivity::class.java)
    tap(R.string.tab_care)
    waitFor(hasScrollToIndexAction())
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(context.getString(row)))
    tap(row)
    return main
}

/** Saves what [scenario]'s window shows as a PNG under target/. */
internal fun ActivityScenario<*>.screenshot(name: String) = onActivity { activity ->
    val view = activity.window.decorView
    val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(shot))
    File("target/$name.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
