package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Result of claiming a setup pack: the contents to import, plus an optional
 * [link].
 *
 * [link] may be absent from the payload, in which case it is `null`.
 */
@Serializable
data class SetupPackClaimResponse(
    val contents: SetupPackContents,
    val link: Link? = null,
)
