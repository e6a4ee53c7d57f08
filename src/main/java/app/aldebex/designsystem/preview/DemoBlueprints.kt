/*
 * Builds demo blueprints by passing a six-level AbilityProfile and a Prefs to
 * BlueprintEngine.compose. Each property is a getter, so every read calls compose again.
 */
package app.aldebex.designsystem.preview

import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.model.Blueprint
import app.aldebex.model.Prefs

/**
 * Ready-made [Blueprint]s for the demo seniors plus a neutral cover.
 */
internal object DemoBlueprints {
    /**
     * Only the first of the six levels is set, at 2.
     */
    val molouk: Blueprint get() = BlueprintEngine.compose(
        AbilityProfile.fromLevels(2, 0, 0, 0, 0, 0), Prefs("مادرجان"),
    )
    val reza: Blueprint get() = BlueprintEngine.compose(
        AbilityProfile.fromLevels(0, 0, 0, 0, 0, 2), Prefs("آقا رضا"),
    )
    /**
     * Five of the six levels are nonzero here, the widest mix among these profiles.
     */
    val hossein: Blueprint get() = BlueprintEngine.compose(
        AbilityProfile.fromLevels(1, 1, 2, 2, 1, 0), Prefs("حاج\u200cآقا"),
    )
    /**
     * Sets the second level to 2 and the last to 1.
     */
    val parvin: Blueprint get() = BlueprintEngine.compose(
        AbilityProfile.fromLevels(0, 2, 0, 0, 0, 1), Prefs("پروین\u200cخانم"),
    )
    /** Neutral cover (Molouk-like). */
    val cover: Blueprint get() = BlueprintEngine.compose(
        AbilityProfile.fromLevels(1, 0, 0, 0, 0, 0), Prefs("مادرجان"),
    )
}
