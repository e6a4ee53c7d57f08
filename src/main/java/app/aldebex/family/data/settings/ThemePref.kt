/*
 * A serializable theme choice with three values; kotlinx.serialization encodes each by its
 * constant name.
 */
package app.aldebex.family.data.settings

import kotlinx.serialization.Serializable

@Serializable
enum class ThemePref {
    SYSTEM,
    LIGHT,
    DARK,
}
