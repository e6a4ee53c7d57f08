/*
 * Collects the backend route strings, header names and query parameter names the client uses,
 * grouped by caller: the senior device, account sign-in, the signed-in account, setup packs, the
 * family app acting on one senior, AI services, the media store and talk sessions. Most id-bearing
 * routes come in pairs: a constant holding the route with a `{placeholder}` segment, and a
 * function that builds the concrete path by plain string interpolation. The functions insert ids
 * as given, with no escaping, so an id containing "/" adds path segments.
 */
package app.aldebex.model

/**
 * API paths, header names and query parameter names used by the client.
 *
 * Paths are written as full constants (not base + suffix).
 */
object ApiPaths {

    // --- header names ---
    object Headers {
        const val AUTHORIZATION = "Authorization"

        const val REQUEST_ID = "X-Request-Id"

        const val APP_VERSION = "X-Aldebex-App"

        const val CAPS = "X-Aldebex-Caps"

        /**
         * Unlike its neighbours, this holds no header name; by its name it pairs with CAPS.
         */
        const val CAPS_TALK = "talk"

        const val TALK_TOKEN = "X-Aldebex-Talk-Token"

        /**
         * Idempotency-Key is a common HTTP convention: a key sent with a request so the server can
         * recognise a repeat of the same request.
         */
        const val IDEMPOTENCY_KEY = "Idempotency-Key"

        /**
         * Standard HTTP response header; its value is either a number of seconds or an HTTP date.
         */
        const val RETRY_AFTER = "Retry-After"
    }

    // --- query parameter names ---
    object Query {
        const val LIMIT = "limit"
        const val CURSOR = "cursor"
        const val SINCE = "since"
        const val UNTIL = "until"
        const val CATEGORIES = "categories"
        const val HINTS = "hints"
        const val STATUS = "status"
        const val PURPOSE = "purpose"
        /**
         * TOKEN and ACCESS_TOKEN are separate parameter names, so code that reads one will not see
         * the other.
         */
        const val TOKEN = "token"
        const val ACCESS_TOKEN = "access_token"
    }

    // --- senior device → backend ---
    object Device {
        /**
         * Device routes use the singular "/v1/senior" prefix and carry no senior id, unlike Family
         * routes under "/v1/seniors/{seniorId}".
         */
        const val LINK_CODES = "/v1/senior/link-codes"
        const val LINKS = "/v1/senior/links"
        const val LINK = "/v1/senior/links/{linkId}"

        /**
         * Fills the LINK template, so link("abc") gives "/v1/senior/links/abc".
         */
        fun link(linkId: String) = "/v1/senior/links/$linkId"
        const val LINK_DECISION = "/v1/senior/links/{linkId}/decision"

        fun linkDecision(linkId: String) = "/v1/senior/links/$linkId/decision"
        const val LINK_GRANTS = "/v1/senior/links/{linkId}/grants"

        fun linkGrants(linkId: String) = "/v1/senior/links/$linkId/grants"
        const val ACTIVITY = "/v1/senior/activity"

        const val ME = "/v1/senior/me"

        const val HEARTBEAT = "/v1/senior/heartbeat"
        /**
         * Paired with messageRead below, which builds the concrete path; the two strings must be
         * changed together.
         */
        const val MESSAGE_READ = "/v1/senior/messages/{messageId}/read"
        const val DOSES = "/v1/senior/doses"
        const val LOCATIONS = "/v1/senior/locations"
        const val ZONE_TRANSITIONS = "/v1/senior/zone-transitions"
        const val ZONES = "/v1/senior/zones"
        const val MOODS = "/v1/senior/moods"
        const val SOS = "/v1/senior/sos"
        const val SOS_RESOLVE = "/v1/senior/sos/{sosId}/resolve"
        const val PROPOSALS = "/v1/senior/proposals"
        const val PROPOSAL_DECISION = "/v1/senior/proposals/{proposalId}/decision"
        const val MESSAGES = "/v1/senior/messages"
        const val COMMANDS = "/v1/senior/commands"
        const val COMMAND = "/v1/senior/commands/{commandId}"
        const val CONFIG = "/v1/senior/config"

        /** Read-marker path for a given message id. */
        fun messageRead(messageId: String): String =
            "/v1/senior/messages/$messageId/read"

        /** Decision path for a given proposal id. */
        fun proposalDecision(proposalId: String): String =
            "/v1/senior/proposals/$proposalId/decision"

        /** Path for a given command id. */
        fun command(commandId: String): String =
            "/v1/senior/commands/$commandId"

        /** Resolve path for a given SOS id. */
        fun sosResolve(sosId: String): String =
            "/v1/senior/sos/$sosId/resolve"
    }

    // --- account authentication ---
    object Auth {
        const val PASSWORD_REGISTER = "/v1/auth/password/register"
        const val PASSWORD_LOGIN = "/v1/auth/password/login"
        const val PASSWORD_CHANGE = "/v1/auth/password/change"

        const val REFRESH = "/v1/auth/refresh"
        const val LOGOUT = "/v1/auth/logout"

        const val OTP = "/v1/auth/otp"
        const val OTP_VERIFY = "/v1/auth/otp/verify"

        /**
         * This is the collection root that every Family route extends with "/{seniorId}".
         */
        const val SENIORS = "/v1/seniors"
    }

    object Me {
        /**
         * Account-level route, distinct from Device.ME at "/v1/senior/me".
         */
        const val ME = "/v1/me"
        const val LINK_CLAIM = "/v1/links/claim"
        const val LINK = "/v1/links/{linkId}"
        /**
         * Same shape as Device.link but without "senior", so link("abc") gives "/v1/links/abc".
         */
        fun link(linkId: String) = "/v1/links/$linkId"
        const val SENIORS = "/v1/me/seniors"
        /**
         * Equals the prefix of every SetupPacks route.
         */
        const val SETUP_PACKS = "/v1/setup-packs"
    }

    object SetupPacks {
        const val BY_CODE = "/v1/setup-packs/{code}"
        /**
         * byCode("K7") gives "/v1/setup-packs/K7", and claim("K7") appends "/claim".
         */
        fun byCode(code: String) = "/v1/setup-packs/$code"
        const val CLAIM = "/v1/setup-packs/{code}/claim"
        fun claim(code: String) = "/v1/setup-packs/$code/claim"
    }

    // --- family app → backend, per senior ---
    object Family {
        /**
         * Each template here has a function of the same meaning below; with two ids, the senior id
         * always comes first, e.g. zone("s1", "z2") gives "/v1/seniors/s1/zones/z2".
         */
        const val STATUS = "/v1/seniors/{seniorId}/status"
        const val HEALTH = "/v1/seniors/{seniorId}/health"
        const val CONFIG = "/v1/seniors/{seniorId}/config"
        const val LOCATION = "/v1/seniors/{seniorId}/location"
        const val LOCATION_HISTORY = "/v1/seniors/{seniorId}/location/history"
        const val ZONES = "/v1/seniors/{seniorId}/zones"
        const val ZONE = "/v1/seniors/{seniorId}/zones/{zoneId}"
        const val EVENTS = "/v1/seniors/{seniorId}/events"
        const val COMMANDS = "/v1/seniors/{seniorId}/commands"
        const val COMMAND = "/v1/seniors/{seniorId}/commands/{commandId}"
        const val PROPOSALS = "/v1/seniors/{seniorId}/proposals"
        const val PROPOSAL = "/v1/seniors/{seniorId}/proposals/{proposalId}"
        const val MESSAGES = "/v1/seniors/{seniorId}/messages"
        const val SOS = "/v1/seniors/{seniorId}/sos"
        const val SOS_ACK = "/v1/seniors/{seniorId}/sos/{sosId}/ack"
        const val SOS_RESOLVE = "/v1/seniors/{seniorId}/sos/{sosId}/resolve"
        const val MEDIA = "/v1/seniors/{seniorId}/media"
        /**
         * Cancel routes append "/cancel" to the single-command and single-proposal paths.
         */
        const val COMMAND_CANCEL = "/v1/seniors/{seniorId}/commands/{commandId}/cancel"
        const val PROPOSAL_CANCEL = "/v1/seniors/{seniorId}/proposals/{proposalId}/cancel"

        fun status(seniorId: String) = "/v1/seniors/$seniorId/status"
        fun health(seniorId: String) = "/v1/seniors/$seniorId/health"
        fun config(seniorId: String) = "/v1/seniors/$seniorId/config"
        fun location(seniorId: String) = "/v1/seniors/$seniorId/location"
        fun locationHistory(seniorId: String) = "/v1/seniors/$seniorId/location/history"
        fun zones(seniorId: String) = "/v1/seniors/$seniorId/zones"
        fun zone(seniorId: String, zoneId: String) = "/v1/seniors/$seniorId/zones/$zoneId"
        fun events(seniorId: String) = "/v1/seniors/$seniorId/events"
        fun commands(seniorId: String) = "/v1/seniors/$seniorId/commands"
        fun command(seniorId: String, commandId: String) =
            "/v1/seniors/$seniorId/commands/$commandId"
        fun commandCancel(seniorId: String, commandId: String) =
            "/v1/seniors/$seniorId/commands/$commandId/cancel"
        fun proposals(seniorId: String) = "/v1/seniors/$seniorId/proposals"
        fun proposal(seniorId: String, proposalId: String) =
            "/v1/seniors/$seniorId/proposals/$proposalId"
        fun proposalCancel(seniorId: String, proposalId: String) =
            "/v1/seniors/$seniorId/proposals/$proposalId/cancel"
        fun messages(seniorId: String) = "/v1/seniors/$seniorId/messages"
        fun sos(seniorId: String) = "/v1/seniors/$seniorId/sos"
        fun sosAck(seniorId: String, sosId: String) = "/v1/seniors/$seniorId/sos/$sosId/ack"
        fun sosResolve(seniorId: String, sosId: String) = "/v1/seniors/$seniorId/sos/$sosId/resolve"
        fun media(seniorId: String) = "/v1/seniors/$seniorId/media"
        /**
         * deviceLocation, artifacts and artifact exist only as functions, with no matching
         * template constant.
         */
        fun deviceLocation(seniorId: String) = "/v1/seniors/$seniorId/device/location"
        fun artifacts(seniorId: String) = "/v1/seniors/$seniorId/artifacts"
        fun artifact(seniorId: String, artifactId: String) =
            "/v1/seniors/$seniorId/artifacts/$artifactId"
    }

    // --- AI endpoints ---
    object Ai {
        /**
         * AI routes take no id; they are fixed constants.
         */
        const val STATUS = "/v1/ai/status"
        const val AGENT = "/v1/ai/agent"
        const val TRANSCRIBE = "/v1/ai/transcribe"
        const val READ = "/v1/ai/read"
        const val SPEAK = "/v1/ai/speak"
    }

    // --- shared media store ---
    object Media {
        /**
         * UPLOAD is the bare collection path; CONTENT and META add the media id.
         */
        const val UPLOAD = "/v1/media"
        const val CONTENT = "/v1/media/{mediaId}"
        const val META = "/v1/media/{mediaId}/meta"

        fun content(mediaId: String) = "/v1/media/$mediaId"
        fun meta(mediaId: String) = "/v1/media/$mediaId/meta"
    }

    // --- talk sessions (family side and senior side) ---
    object Talk {
        /**
         * Family-side talk routes sit under "/v1/seniors/{seniorId}/talk", while senior-side ones
         * use "/v1/senior/talk" with no senior id.
         */
        const val AVAILABILITY = "/v1/seniors/{seniorId}/talk"
        const val SESSIONS = "/v1/seniors/{seniorId}/talk/sessions"
        const val SESSION = "/v1/seniors/{seniorId}/talk/sessions/{sessionId}"
        const val SESSION_END = "/v1/seniors/{seniorId}/talk/sessions/{sessionId}/end"
        const val ASK = "/v1/seniors/{seniorId}/talk/ask"
        /**
         * VOICE lies outside both talk prefixes.
         */
        const val VOICE = "/v1/voice"
        const val SENIOR_CURRENT = "/v1/senior/talk/current"
        const val SENIOR_SESSION_END = "/v1/senior/talk/sessions/{sessionId}/end"
        /**
         * The senior-side ask route is keyed by a link id, not a session or senior id.
         */
        const val SENIOR_ASK = "/v1/senior/talk/asks/{linkId}"

        fun availability(seniorId: String) = "/v1/seniors/$seniorId/talk"
        fun sessions(seniorId: String) = "/v1/seniors/$seniorId/talk/sessions"
        fun session(seniorId: String, sessionId: String) =
            "/v1/seniors/$seniorId/talk/sessions/$sessionId"
        fun sessionEnd(seniorId: String, sessionId: String) =
            "/v1/seniors/$seniorId/talk/sessions/$sessionId/end"
        fun ask(seniorId: String) = "/v1/seniors/$seniorId/talk/ask"
        fun seniorSessionEnd(sessionId: String) = "/v1/senior/talk/sessions/$sessionId/end"
        /**
         * seniorAsk("L1") gives "/v1/senior/talk/asks/L1".
         */
        fun seniorAsk(linkId: String) = "/v1/senior/talk/asks/$linkId"
    }

    // --- backend root ---
    const val HEALTH = "/health"

    /**
     * Unlike HEALTH, CONFIG and REALTIME are versioned under "/v1".
     */
    const val CONFIG = "/v1/config"

    const val REALTIME = "/v1/realtime"
}
