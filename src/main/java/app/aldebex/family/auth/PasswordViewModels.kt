package app.aldebex.family.auth

import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.model.PasswordRules
import app.aldebex.model.ProblemDetails
import app.aldebex.network.ApiResult

/**
 * "Too many attempts" with the actual wait time, in seconds below two minutes
 * and in rounded-up minutes above.
 */
fun tooManyAttempts(problem: ProblemDetails): UiText {
    // 90 s shows as seconds; 121 s becomes (121 + 59) / 60 = 3 minutes.
    val seconds = problem.retryAfterSec
    return when {
        // Without a wait time, the generic rate-limit text is shown.
        seconds == null -> UiText.res(R.string.error_rate_limited)
        seconds < 120 -> UiText.res(R.string.pwd_too_many_seconds, seconds)
        else -> UiText.res(R.string.pwd_too_many_minutes, (seconds + 59) / 60)
    }
}

/**
 * Other failure codes and network errors fall through to Problems.text.
 */
fun passwordError(result: ApiResult<*>): UiText = when {
    result is ApiResult.Failure && result.code == "rate_limited" ->
        tooManyAttempts(result.problem)
    result is ApiResult.Failure && result.code == "invalid_phone" ->
        UiText.res(R.string.error_invalid_phone)
    // The 8 here and in passwordProblem should stay equal.
    result is ApiResult.Failure && result.code == "validation_failed" ->
        UiText.res(R.string.pwd_length, 8)
    else -> Problems.text(result)
}

/** Returns the problem with [password], or null when it is acceptable. */
fun passwordProblem(password: String): UiText? = when {
    // An empty password is reported before the rule check.
    password.isEmpty() -> UiText.res(R.string.pwd_required)
    !PasswordRules.isAcceptable(password) -> UiText.res(R.string.pwd_length, 8)
    else -> null
}
