package app.aldebex.network

import app.aldebex.model.OtpRequest
import app.aldebex.model.OtpRequested
import app.aldebex.model.ProblemDetails
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException

class AuthApi(private val core: HttpCore) {

    /** POST /v1/auth/otp — requests a one-time code for the phone; sent without a bearer token. */
    suspend fun requestOtp(phone: String): ApiResult<OtpRequested> = try {
        val response = core.client.request {
            url(core.url("/v1/auth/otp"))
            method = HttpMethod.Post
            header("X-Aldebex-Caps", "talk")
            contentType(ContentType.Application.Json)
            setBody(OtpRequest(phone))
        }
        // Non-2xx responses skip decoding as OtpRequested and become a Failure built from the
        // response.
        if (!response.status.isSuccess()) {
            ApiResult.Failure(core.problemOf(response))
        } else try {
            ApiResult.Success(response.body<OtpRequested>())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure(
                ProblemDetails.of(
                    response.status.value,
                    "client.bad_response",
                    "Undecodable response",
                    e.message,
                ),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiResult.NetworkError(e)
    }

}
