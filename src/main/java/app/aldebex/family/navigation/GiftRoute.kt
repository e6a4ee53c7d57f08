/*
 * Serializable destination key with no arguments; as a data object, it has one shared instance.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data object GiftRoute
