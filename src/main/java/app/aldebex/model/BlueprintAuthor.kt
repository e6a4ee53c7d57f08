/*
 * Records a blueprint's author as a kind plus optional id and name.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class BlueprintAuthor(
    val kind: BlueprintAuthorKind,
    val id: String? = null,
    val name: String? = null
)
