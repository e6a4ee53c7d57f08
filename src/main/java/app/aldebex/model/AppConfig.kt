/*
 * Describes configuration values as one kotlinx-serializable record, where fields missing from
 * decoded input take their defaults.
 */
package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Only serverTime lacks a default, so decoding fails without it, while every other field may be
 * omitted.
 */
@Serializable
data class AppConfig(
    val serverTime: Long,
    val apiVersion: Int = 1,
    val minSeniorAppVersionCode: Int = 1,
    val minFamilyAppVersionCode: Int = 1,
    val devMode: Boolean = false,
    val features: Map<String, Boolean> = emptyMap(),
    val familySignIn: FamilySignIn = FamilySignIn.OTP
)
