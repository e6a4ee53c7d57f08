package app.aldebex.model

import kotlinx.serialization.Serializable

/** A note or file that the family keeps for a senior. */
@Serializable
data class FamilyArtifact(val id: String, val title: String, val body: String = "")

/** Body of a create or update of a [FamilyArtifact]. */
@Serializable
data class FamilyArtifactWriteRequest(val title: String, val body: String = "")
