package app.aldebex.engine.voice

import kotlinx.serialization.Serializable

/**
 * Typed slot bag as one flat data class; every slot is optional and unused fields stay null.
 */
@Serializable
public data class Slots(
    val contactId: String? = null,
    val contactName: String? = null,
    val phoneNumber: String? = null,
    val knownNumber: Boolean? = null,
    /** Recipient as phrased by the user. */
    val recipientPhrase: String? = null,
    val body: String? = null,
    val at: Long? = null,
    /** Textual form of [at]. */
    val atText: String? = null,
    val appPackage: String? = null,
    val appLabel: String? = null,
    val screen: VoiceScreen? = null,
    val minutes: Int? = null,
)
