/*
 * maps API results and model enums to UiText for display, with no state kept between calls.
 * text(result) handles network errors and stray successes itself and sends each Failure on to
 * text(problem), which picks a message by the problem's code and puts the senior's name, or a
 * fallback resource, into the messages that need it. isConsent sorts failures by the same code
 * strings. The label functions turn scopes, edit modes and location modes into text, and
 * scopeLabel also fills in the named scope-denied message.
 */
package app.aldebex.family.core

import app.aldebex.family.R
import app.aldebex.model.EditMode
import app.aldebex.model.LocationMode
import app.aldebex.model.ProblemDetails
import app.aldebex.model.Scope
import app.aldebex.network.ApiResult

object Problems {

    /**
     * a Success passed here still gives the generic error text, so callers should only pass
     * results they have already found to be failures.
     */
    fun text(result: ApiResult<*>, seniorName: String? = null): UiText = when (result) {
        is ApiResult.NetworkError -> UiText.res(R.string.error_network)
        is ApiResult.Success<*> -> UiText.res(R.string.error_generic)
        is ApiResult.Failure -> text(result.problem, seniorName)
    }

    fun text(problem: ProblemDetails, seniorName: String? = null): UiText {
        // typed Any because the format argument is either the raw name string or a fallback UiText
        // resource; a null or blank name, such as "  ", takes the fallback.
        val who: Any = if (seniorName.isNullOrBlank()) UiText.res(R.string.senior_fallback_name) else seniorName
        // codes are matched exactly and case-sensitively, and several codes share one message; an
        // unknown code with status 503 gives the server error, while with status 404 it gives the
        // generic error.
        return when (problem.code) {
            "invalid_phone" -> UiText.res(R.string.error_invalid_phone)
            "otp_expired" -> UiText.res(R.string.error_otp_expired)
            "otp_invalid" -> UiText.res(R.string.error_otp_invalid)
            "rate_limited" -> problem.retryAfterSec
                ?.let { UiText.res(R.string.error_rate_limited_seconds, it) }
                ?: UiText.res(R.string.error_rate_limited)
            "code_not_found" -> UiText.res(R.string.error_code_not_found)
            "code_expired" -> UiText.res(R.string.error_code_expired)
            "already_decided" -> UiText.res(R.string.error_already_decided)
            "not_found" -> UiText.res(R.string.error_not_found)
            "link_not_active" -> UiText.res(R.string.error_link_not_active, who)
            "scope_denied" -> problem.requiredScope
                ?.let { UiText.res(R.string.error_scope_denied_named, who, scopeLabel(it)) }
                ?: UiText.res(R.string.error_scope_denied, who)
            "version_conflict" -> UiText.res(R.string.error_version_conflict, who)
            "unsafe_change" -> UiText.res(R.string.error_unsafe_change)
            "validation_failed" -> UiText.res(R.string.error_validation)
            "invalid_state" -> UiText.res(R.string.error_invalid_state)
            "unsupported_media_type" -> UiText.res(R.string.error_media_type)
            "payload_too_large" -> UiText.res(R.string.error_too_large)
            "location_not_shared" -> UiText.res(R.string.error_location_not_shared, who)
            "already_linked" -> UiText.res(R.string.error_already_linked)
            "password_disabled" -> UiText.res(R.string.pwd_not_on_this_server)
            "invalid_credentials" -> UiText.res(R.string.pwd_wrong)
            "account_exists" -> UiText.res(R.string.pwd_account_exists)
            "unauthorized" -> UiText.res(R.string.error_session)
            "token_expired" -> UiText.res(R.string.error_session)
            "unavailable" -> UiText.res(R.string.error_server)
            "internal" -> UiText.res(R.string.error_server)
            else -> if (problem.status >= 500) UiText.res(R.string.error_server)
            else UiText.res(R.string.error_generic)
        }
    }

    // whether the failure is a consent refusal (scope, location or link not granted).
    fun isConsent(result: ApiResult<*>): Boolean {
        // any result that is not a Failure, including a NetworkError, counts as no consent
        // problem.
        val code = (result as? ApiResult.Failure)?.code ?: return false
        // these three codes must match the strings in text(problem); a new consent code must be
        // added here too, or it will not be reported as a consent failure.
        return code in setOf("scope_denied", "location_not_shared", "link_not_active")
    }

    /**
     * the when has no else branch, so a new Scope constant needs a branch here or this function
     * stops compiling.
     */
    fun scopeLabel(scope: Scope): UiText = when (scope) {
        Scope.STATUS_VIEW -> UiText.res(R.string.scope_status_view)
        Scope.LOCATION -> UiText.res(R.string.scope_location)
        Scope.MEDS_VIEW -> UiText.res(R.string.scope_meds_view)
        Scope.MOOD_VIEW -> UiText.res(R.string.scope_mood_view)
        Scope.PHOTO_REQUEST -> UiText.res(R.string.scope_photo_request)
        Scope.ALERTS_SOS -> UiText.res(R.string.scope_alerts_sos)
        Scope.ALBUM_SEND -> UiText.res(R.string.scope_album_send)
        Scope.VOICE_PTT -> UiText.res(R.string.scope_voice_ptt)
        Scope.CALL_DIRECT -> UiText.res(R.string.scope_call_direct)
        Scope.CONTACTS_EDIT -> UiText.res(R.string.scope_contacts_edit)
        Scope.REMINDERS_EDIT -> UiText.res(R.string.scope_reminders_edit)
        Scope.MEDS_EDIT -> UiText.res(R.string.scope_meds_edit)
        Scope.BLUEPRINT_PROPOSE -> UiText.res(R.string.scope_blueprint_propose)
        Scope.MODULES_TOGGLE -> UiText.res(R.string.scope_modules_toggle)
        Scope.DEVICE_RING -> UiText.res(R.string.scope_device_ring)
    }

    /**
     * one resource for each EditMode, with no fallback text.
     */
    fun editModeLabel(mode: EditMode): UiText = when (mode) {
        EditMode.AUTO -> UiText.res(R.string.edit_mode_auto)
        EditMode.ASK -> UiText.res(R.string.edit_mode_ask)
        EditMode.OFF -> UiText.res(R.string.edit_mode_off)
    }

    /**
     * one resource for each LocationMode; like the other labels, it carries no format arguments.
     */
    fun locationModeLabel(mode: LocationMode): UiText = when (mode) {
        LocationMode.OFF -> UiText.res(R.string.location_mode_off)
        LocationMode.SOS_ONLY -> UiText.res(R.string.location_mode_sos_only)
        LocationMode.ASK -> UiText.res(R.string.location_mode_ask)
        LocationMode.LIVE -> UiText.res(R.string.location_mode_live)
    }

}
