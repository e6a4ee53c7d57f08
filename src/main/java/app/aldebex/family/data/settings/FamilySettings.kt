package app.aldebex.family.data.settings

import app.aldebex.model.FamilySignIn
import app.aldebex.model.FamilyUser
import kotlinx.serialization.Serializable

/** Persisted family-app settings, stored as plain JSON. */
@Serializable
data class FamilySettings(
    val selectedSeniorId: String? = null,
    val theme: ThemePref = ThemePref.SYSTEM,
    val demoMode: Boolean = false,
    val demoScenario: DemoScenario = DemoScenario.TWO_SENIORS,
    /** API base URL set on the connect screen; `null` uses the default. */
    val baseUrlOverride: String? = null,
    val notify: NotificationPrefs = NotificationPrefs(),
    /** The notification permission was already asked for once (granted or not). */
    val askedNotificationPermission: Boolean = false,
    /** Cached callback number per senior id. */
    val seniorPhones: Map<String, String> = emptyMap(),
    /** The signed-in family user's account, if known. */
    val user: FamilyUser? = null,
    /** Ids of links hidden on this install. */
    val hiddenLinks: Set<String> = emptySet(),
    /** This device's optional sign-in preference; `null` = never chosen. */
    val signIn: FamilySignIn? = null,
    /** SOS choices; `null` = never chosen. */
    val sosTexts: Boolean? = null,
    val sosButton: Boolean? = null,
)
