package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Kind of a principal.
 */
@Serializable
enum class PrincipalKind {
    /**
     * Serialized by constant name, so renaming one changes the wire value.
     */
    FAMILY,
    SENIOR
}
