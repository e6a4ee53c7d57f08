/*
 * Serializable destination with no arguments; every reference to it is the same object.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data object HomeRoute
