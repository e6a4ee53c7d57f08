/*
 * Serializable actor with a required kind and optional id and name; SYSTEM sets neither.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class Actor(val kind: ActorKind, val id: String? = null, val name: String? = null) {
    companion object {
        val SYSTEM = Actor(ActorKind.SYSTEM)
    }
}
