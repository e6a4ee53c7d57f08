package app.aldebex.network

import app.aldebex.model.ApiPaths
import app.aldebex.model.ProblemDetails
import app.aldebex.model.SafeZone
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Family-side calls about a senior: safe zones, device location and family artifacts.
 */
class FamilyApi(private val core: HttpCore) {
    /**
     * Unlike the other calls here, this one sends X-Aldebex-Caps on both the first request and the
     * retry, so the two builders must stay in step.
     */
    suspend fun zones(seniorId: String): ApiResult<List<SafeZone>> {
        val method = HttpMethod.Get
        val path = ApiPaths.Family.zones(seniorId)
        return try {
            // The token actually sent is kept so that this same value is handed to refresh after a
            // 401.
            val firstToken = core.tokens.get()?.accessToken
            var response = core.client.request(core.url(path)) {
                this.method = method
                // With no stored token the request goes out without Authorization.
                if (firstToken != null) {
                    header(HttpHeaders.Authorization, "Bearer $firstToken")
                }
                header("X-Aldebex-Caps", "talk")
            }
            // A 401 gets one retry once the token has been refreshed.
            if (response.status == HttpStatusCode.Unauthorized && core.refresh(firstToken)) {
                // Re-read after the refresh. A second 401 is not retried and ends as Failure.
                val token = core.tokens.get()?.accessToken
                response = core.client.request(core.url(path)) {
                    this.method = method
                    if (token != null) {
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                    header("X-Aldebex-Caps", "talk")
                }
            }
            if (!response.status.isSuccess()) {
                ApiResult.Failure(core.problemOf(response))
            } else {
                try {
                    ApiResult.Success(response.body<List<SafeZone>>())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ApiResult.Failure(
                        ProblemDetails.of(
                            response.status.value,
                            "client.bad_response",
                            "Undecodable response",
                            e.message,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.NetworkError(e)
        }
    }

    suspend fun deviceLocation(seniorId: String): ApiResult<DeviceLocation> =
        core.get(ApiPaths.Family.deviceLocation(seniorId))

    suspend fun listArtifacts(seniorId: String): ApiResult<List<app.aldebex.model.FamilyArtifact>> =
        core.get(ApiPaths.Family.artifacts(seniorId))

    suspend fun createArtifact(
        seniorId: String,
        request: app.aldebex.model.FamilyArtifactWriteRequest,
    ): ApiResult<app.aldebex.model.FamilyArtifact> =
        core.post(ApiPaths.Family.artifacts(seniorId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    suspend fun updateArtifact(
        seniorId: String,
        artifactId: String,
        request: app.aldebex.model.FamilyArtifactWriteRequest,
    ): ApiResult<Unit> =
        core.patch(ApiPaths.Family.artifact(seniorId, artifactId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }

    suspend fun deleteArtifact(
        seniorId: String,
        artifactId: String,
    ): ApiResult<Unit> =
        core.delete(ApiPaths.Family.artifact(seniorId, artifactId))
}
