/*
 * Lists the permission scopes, each pairing a string id with a ScopeKind category. Each
 * @SerialName repeats the entry's id, so JSON uses the same strings that fromId matches. Changing
 * one without the other would make the two disagree.
 */
package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Permission scopes, serialized by their id. */
@Serializable
enum class Scope(val id: String, val kind: ScopeKind) {
    /**
     * Only this entry uses ScopeKind.LOCATION; every other scope is EDIT or TOGGLE.
     */
    @SerialName("location") LOCATION("location", ScopeKind.LOCATION),
    @SerialName("photo.request") PHOTO_REQUEST("photo.request", ScopeKind.TOGGLE),
    @SerialName("device.ring") DEVICE_RING("device.ring", ScopeKind.TOGGLE),

    @SerialName("contacts.edit") CONTACTS_EDIT("contacts.edit", ScopeKind.EDIT),
    @SerialName("reminders.edit") REMINDERS_EDIT("reminders.edit", ScopeKind.EDIT),
    @SerialName("meds.edit") MEDS_EDIT("meds.edit", ScopeKind.EDIT),
    @SerialName("blueprint.propose") BLUEPRINT_PROPOSE("blueprint.propose", ScopeKind.EDIT),
    @SerialName("modules.toggle") MODULES_TOGGLE("modules.toggle", ScopeKind.EDIT),

    @SerialName("status.view") STATUS_VIEW("status.view", ScopeKind.TOGGLE),
    @SerialName("meds.view") MEDS_VIEW("meds.view", ScopeKind.TOGGLE),
    @SerialName("mood.view") MOOD_VIEW("mood.view", ScopeKind.TOGGLE),
    @SerialName("alerts.sos") ALERTS_SOS("alerts.sos", ScopeKind.TOGGLE),

    @SerialName("album.send") ALBUM_SEND("album.send", ScopeKind.TOGGLE),
    @SerialName("voice.ptt") VOICE_PTT("voice.ptt", ScopeKind.TOGGLE),
    @SerialName("call.direct") CALL_DIRECT("call.direct", ScopeKind.TOGGLE),
    ;

    companion object {
        /**
         * Scans entries in declaration order and returns the first whose id matches exactly, e.g.
         * "meds.view" gives MEDS_VIEW. Returns null for any unlisted string instead of throwing.
         */
        fun fromId(id: String): Scope? = entries.firstOrNull { it.id == id }
    }
}
