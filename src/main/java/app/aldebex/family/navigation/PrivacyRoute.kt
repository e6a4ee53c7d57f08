/*
 * Serializable navigation destination that takes no arguments, declared as a single data object
 * instance.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PrivacyRoute
