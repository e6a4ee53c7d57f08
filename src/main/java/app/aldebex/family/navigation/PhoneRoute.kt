/*
 * Serializable navigation destination with no arguments; as a public data object it has exactly
 * one instance.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable
public data object PhoneRoute
