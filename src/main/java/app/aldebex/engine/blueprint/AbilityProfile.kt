package app.aldebex.engine.blueprint

import app.aldebex.model.SetupTemplate
import kotlinx.serialization.Serializable

/**
 * The input to the Blueprint Engine: per-area needs, speech, lifestyle and
 * digital experience. Every field has a neutral default.
 */
@Serializable
data class AbilityProfile(
    val vision: Need = Need.NONE,
    val hearing: Need = Need.NONE,
    val motor: Need = Need.NONE,
    val cognition: Need = Need.NONE,
    val literacy: Need = Need.NONE,
    val speech: SpeechProfile = SpeechProfile(),
    val lifestyle: Lifestyle = Lifestyle(),
    val digital: DigitalExperience = DigitalExperience.REGULAR,
) {
    /**
     * fromLevels indexes the enums by position, so an out-of-range level throws
     * IndexOutOfBoundsException, and reordering Need or DigitalExperience changes what stored
     * levels mean.
     */
    companion object {
        /**
         * Default profile for a starter [SetupTemplate]; a missing template or
         * [SetupTemplate.STANDARD] gives the neutral profile.
         */
        fun fromTemplate(template: SetupTemplate?): AbilityProfile = when (template) {
            // Each template changes exactly one area; every other field keeps its neutral default.
            SetupTemplate.LOW_VISION -> AbilityProfile(vision = Need.SOME)
            SetupTemplate.SHAKY_HANDS -> AbilityProfile(motor = Need.HIGH)
            SetupTemplate.NEWCOMER -> AbilityProfile(digital = DigitalExperience.NEWCOMER)
            SetupTemplate.SIMPLEST -> AbilityProfile(cognition = Need.HIGH)
            // This when is an expression, so it must cover every template plus null; adding a
            // template fails to compile until it gets a branch.
            SetupTemplate.STANDARD, null -> AbilityProfile()
        }

        /**
         * Builds a profile from ordinal indices into [Need] and [DigitalExperience].
         * Speech and lifestyle keep their defaults.
         */
        fun fromLevels(
            vision: Int,
            hearing: Int,
            motor: Int,
            cognition: Int,
            literacy: Int,
            digital: Int,
        ): AbilityProfile = AbilityProfile(
            vision = Need.entries[vision],
            hearing = Need.entries[hearing],
            motor = Need.entries[motor],
            cognition = Need.entries[cognition],
            literacy = Need.entries[literacy],
            digital = DigitalExperience.entries[digital],
        )
    }
}
