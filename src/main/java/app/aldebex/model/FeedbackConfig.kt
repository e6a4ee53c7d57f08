/*
 * Serializable feedback settings; both fields have defaults, so either may be absent when
 * decoding.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackConfig(
    val haptic: HapticLevel = HapticLevel.NORMAL,
    val flashAlerts: Boolean = false
)
