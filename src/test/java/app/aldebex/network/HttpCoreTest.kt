/*
 * Runs AldebexApi over a Ktor MockEngine to fix how HTTP outcomes become ApiResult values. A 401
 * leads to one refresh and one retry, and a refused refresh clears the stored session. Error
 * bodies map to Failure codes, an undecodable 200 is a Failure, and a thrown IOException is a
 * NetworkError. Each test's handler lambda picks the responses, and the wrapper in api records
 * every request before handing it on.
 */
package app.aldebex.network

import app.aldebex.model.AuthTokens
import app.aldebex.model.Scope
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpCoreTest {
    /**
     * Holds one "path Authorization" entry per request, in order; a missing header prints as null.
     */
    private val seen = mutableListOf<String>()
    /**
     * The access token's expiry is 0, yet the first call still sends "Bearer old", so only the 401
     * answer starts a refresh.
     */
    private val tokens = InMemoryTokenStore(AuthTokens("old", "r1", 0))

    private fun api(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) =
        AldebexApi(AldebexHttp.create(MockEngine { req ->
            seen += "${req.url.encodedPath} ${req.headers[HttpHeaders.Authorization]}"
            handler(req)
        }), object : BaseUrlProvider { override fun baseUrl() = "http://server.test/" }, tokens)

    private fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK, type: String = "application/json") =
        respond(body, status, headersOf(HttpHeaders.ContentType, type))

    private val user = """{"id":"u1","phone":"+1","displayName":"Ann","createdAt":1}"""

    @Test
    fun unauthorizedCallRefreshesOnceAndRetries() = runBlocking {
        val api = api { req ->
            when {
                req.url.encodedPath == "/v1/auth/refresh" ->
                    json("""{"accessToken":"new","refreshToken":"r2","accessExpiresAt":9}""")
                // Every other request, including the first call, gets 401, so success needs the
                // refreshed token.
                req.headers[HttpHeaders.Authorization] == "Bearer new" -> json(user)
                else -> json("", HttpStatusCode.Unauthorized)
            }
        }
        val r = api.me.me()
        assertEquals("Ann", (r as ApiResult.Success).value.displayName)
        // The refresh request goes out without an Authorization header.
        assertEquals(listOf("/v1/me Bearer old", "/v1/auth/refresh null", "/v1/me Bearer new"), seen)
        assertEquals("r2", tokens.get()?.refreshToken)
    }

    @Test
    fun rejectedRefreshClearsTheSessionAndKeepsThe401() = runBlocking {
        val api = api { req ->
            if (req.url.encodedPath == "/v1/auth/refresh") json("", HttpStatusCode.Unauthorized)
            else json("", HttpStatusCode.Unauthorized)
        }
        val r = api.me.me() as ApiResult.Failure
        assertEquals(401, r.status)
        // Only the call and the refused refresh are sent; no retry follows.
        assertEquals(2, seen.size)
        assertNull(tokens.get())
    }

    @Test
    fun failureMapsTheProblemDocument() = runBlocking {
        val api = api {
            json(
                """{"title":"Denied","status":403,"code":"scope_denied","requiredScope":"location","retryAfterSec":3}""",
                HttpStatusCode.Forbidden, "application/problem+json",
            )
        }
        val r = api.family.zones("s1") as ApiResult.Failure
        assertEquals("scope_denied", r.code)
        // Both code and requiredScope come from the problem body, with "location" decoding to
        // Scope.LOCATION.
        assertEquals(Scope.LOCATION, r.problem.requiredScope)
        assertEquals(3, r.problem.retryAfterSec)

        val plain = api { json("nope", HttpStatusCode.NotFound, "text/plain") }.me.me() as ApiResult.Failure
        // A body that is not a problem document gets a code built from the status.
        assertEquals("http_404", plain.code)
    }

    @Test
    fun undecodableSuccessIsABadResponse() = runBlocking {
        // A number for id and no other user fields make decoding fail. The 200 status is kept, and
        // the code marks a bad response.
        val r = api { json("""{"id":1}""") }.me.me() as ApiResult.Failure
        assertEquals(200, r.status)
        assertEquals("client.bad_response", r.code)
        assertTrue(api { throw java.io.IOException("down") }.me.me() is ApiResult.NetworkError)
    }
}
