package app.aldebex.family.auth

import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.network.ApiResult

/**
 * Map an OTP request result to its error text. A 503 failure means SMS is unavailable;
 * anything else goes through [Problems.text].
 */
internal fun otpRequestError(result: ApiResult<*>): UiText =
    if (result is ApiResult.Failure && result.status == 503) UiText.res(R.string.auth_otp_sms_unavailable) else Problems.text(result)
