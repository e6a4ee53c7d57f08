/*
 * Lists the serializable author categories that a BlueprintAuthor's kind can take.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
enum class BlueprintAuthorKind {
    ENGINE,
    SENIOR,
    FAMILY,
    POLICY,
    ROLLBACK,
    SETUP_PACK
}
