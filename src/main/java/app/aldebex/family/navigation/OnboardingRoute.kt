/*
 * Serializable route without arguments, declared as a single data object instance.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data object OnboardingRoute
