/*
 * Defines the serializable set of states a call can be in.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
/** A call's lifecycle. */
enum class TalkState { OFFERED, RINGING, ANNOUNCING, LIVE, ENDED }
