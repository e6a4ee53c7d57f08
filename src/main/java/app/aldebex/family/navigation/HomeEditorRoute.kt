/*
 * Serializable destination that carries a seniorId string; instances holding equal ids are equal.
 */
package app.aldebex.family.navigation

import kotlinx.serialization.Serializable

@Serializable data class HomeEditorRoute(val seniorId: String)
