/*
 * Serializable route with no arguments, so one data object instance covers every use.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data object NotificationSettingsRoute
