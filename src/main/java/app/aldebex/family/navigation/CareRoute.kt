/*
 * A serializable navigation destination with no arguments, identified by type alone.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable
data object CareRoute
