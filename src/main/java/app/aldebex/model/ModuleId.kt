/*
 * Serializable enum of module identifiers, whose defaults set holds every constant.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class ModuleId {
    CALLS, MESSAGES, MEDS, TODAY, READER, ASSISTANT, ALBUM, MOOD;

    companion object { val defaults: Set<ModuleId> = entries.toSet() }
}
