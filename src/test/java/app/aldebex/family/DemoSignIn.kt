package app.aldebex.family

import app.aldebex.network.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/** The demo's known number: a returning member. */
internal const val DEMO_PHONE = "09121234567"

/** Turns demo mode on and signs in with the demo's code, as the phone and OTP screens do. */
internal fun FamilyApp.signInToDemo() = runBlocking {
    container.setDemoMode(true)
    val code = (container.session.requestOtp(DEMO_PHONE) as ApiResult.Success).value.devCode!!
    assertTrue(container.session.verify(DEMO_PHONE, code, "Sara") is ApiResult.Success)
}
