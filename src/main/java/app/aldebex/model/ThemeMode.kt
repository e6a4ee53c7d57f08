package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Encoded by constant name; renaming WARM or CONTRAST breaks decoding earlier output.
 */
@Serializable
/**
 * The two display themes.
 */
enum class ThemeMode {
    WARM,

    CONTRAST,
}
