/*
 * Argument-free serializable route, declared as a single object.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data object SettingsRoute
