/*
 * Serializable set of three demo scenarios, declared as plain enum constants.
 */
package app.aldebex.family.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class DemoScenario { TWO_SENIORS, ONE_SENIOR, NEW_USER }
