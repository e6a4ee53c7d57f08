/*
 * Exercises the blueprint engine and config applier as pure functions: composing a blueprint from
 * an ability profile and preferences, fitting tiles to a layout and enabled modules, applying
 * patches all or nothing, and describing config changes. Each apply call starts from the same base
 * value, so results never chain from one assertion to the next. Versions, author and timestamp are
 * checked to show how an accepted change is stamped.
 */
package app.aldebex.engine

import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.engine.blueprint.BlueprintPatch
import app.aldebex.engine.blueprint.ChangeDescriber
import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.engine.blueprint.Need
import app.aldebex.engine.blueprint.PatchResult
import app.aldebex.engine.blueprint.ViolationCode
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.Prefs
import app.aldebex.model.SeniorConfig
import app.aldebex.model.TileId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BlueprintTest {
    /**
     * One family author is shared by every patch and config change, and is later expected back as
     * the blueprint's author.
     */
    private val family = BlueprintAuthor(BlueprintAuthorKind.FAMILY, "u1", "Sara")

    @Test
    fun composeFollowsTheProfileAndExplainsItself() {
        // A high vision need alone picks CLASSIC, a 1.5 type scale and four tiles, and records a
        // reason keyed "layout".
        val bp = BlueprintEngine.compose(AbilityProfile(vision = Need.HIGH), Prefs(addressAs = "مادرجان"))
        assertEquals(Layout.CLASSIC, bp.layout)
        assertEquals(1.5f, bp.type.scale)
        assertEquals(4, bp.tiles.size)
        assertTrue(bp.why.any { it.key == "layout" })
        // The same name always gives the same seed and accent.
        val warm = BlueprintEngine.compose(AbilityProfile(), Prefs(addressAs = "مادرجان"))
        // Changing only the motor need leaves the accent unchanged, because the name is the same.
        assertEquals(warm.accent, BlueprintEngine.compose(AbilityProfile(motor = Need.HIGH), Prefs(addressAs = "مادرجان")).accent)
        // A high cognition need with default preferences selects FOCUS.
        assertEquals(Layout.FOCUS, BlueprintEngine.compose(AbilityProfile(cognition = Need.HIGH)).layout)
    }

    @Test
    fun fitTilesDropsDisabledModulesAndBackfills() {
        // Every default module except MEDS is enabled.
        val modules = ModuleId.defaults - ModuleId.MEDS
        assertEquals(
            listOf(TileId.CALL, TileId.TODAY, TileId.MESSAGE),
            BlueprintEngine.fitTiles(Layout.CLASSIC, listOf(TileId.CALL, TileId.MEDS, TileId.TODAY), modules),
        )
        // FOCUS cuts the GRID defaults down to CALL and MESSAGE.
        assertEquals(listOf(TileId.CALL, TileId.MESSAGE), BlueprintEngine.fitTiles(Layout.FOCUS, Layout.GRID.defaultTiles, ModuleId.defaults))
    }

    @Test
    fun patchAppliesWholeOrNotAtAll() {
        val base = Blueprint(version = 3)
        // Two valid operations in one patch raise the version only once, from 3 to 4, and both
        // values land in the result.
        val ok = BlueprintPatch(listOf(BlueprintOp.SetTypeScale(1.25f), BlueprintOp.SetSosCountdown(8)))
            .apply(base, family, now = 99) as PatchResult.Applied
        assertEquals(4, ok.blueprint.version)
        assertEquals(1.25f, ok.blueprint.type.scale)
        assertEquals(8, ok.blueprint.sos.cancelCountdownS)
        // The patch time becomes createdAt and the applying author becomes the blueprint's author.
        assertEquals(99, ok.blueprint.createdAt)
        assertEquals(family, ok.blueprint.author)
        // The second operation goes below the type scale floor, so the whole patch is rejected,
        // including the valid first operation.
        val bad = BlueprintPatch(listOf(BlueprintOp.SetTypeScale(1.25f), BlueprintOp.SetTypeScale(0.8f)))
            .apply(base, family, now = 99) as PatchResult.Rejected
        // single() also requires that the valid 1.25 operation adds no violation of its own.
        assertEquals(ViolationCode.BELOW_SAFETY_FLOOR, bad.violations.single().code)
    }

    @Test
    fun configApplierBumpsVersionsAndKeepsAnEmergencyContact() {
        // Mom is the only emergency contact, which the last case depends on.
        val mom = Contact("c1", "Mom", phones = listOf("+98 912 000"), isEmergency = true)
        val cfg = SeniorConfig(version = 5, contacts = listOf(mom))
        val add = listOf(ConfigChange.ContactUpsert(Contact("c2", "Ali", phones = listOf("+98 935 111"))))
        assertTrue(ConfigApplier.validate(cfg, add).isEmpty())
        val applied = ConfigApplier.apply(cfg, add, family, now = 1) as ConfigApplyResult.Applied
        // Applying the upsert raises the config version from 5 to 6.
        assertEquals(6, applied.config.version)
        // A contact with a new id is appended after the existing ones.
        assertEquals(listOf("c1", "c2"), applied.config.contacts.map { it.id })

        val off = ConfigApplier.apply(cfg, listOf(ConfigChange.ModuleSet(ModuleId.MEDS, false)), family, now = 2)
            as ConfigApplyResult.Applied
        // Turning a module off changes the blueprint too, so the blueprint gets its own version
        // bump.
        assertTrue(off.blueprintChanged)
        assertEquals(cfg.blueprint.version + 1, off.config.blueprint.version)
        // The MEDS tile is removed along with its disabled module.
        assertTrue(TileId.MEDS !in off.config.blueprint.tiles)

        val strip = ConfigApplier.apply(cfg, listOf(ConfigChange.ContactRemove("c1")), family, now = 3)
        // Removing c1 would leave no emergency contact, so the change is rejected with exactly one
        // violation.
        assertEquals(ViolationCode.LAST_EMERGENCY_CONTACT, (strip as ConfigApplyResult.Rejected).violations.single().code)
    }

    @Test
    fun describerNamesAddsEditsAndRemovals() {
        val cfg = SeniorConfig(contacts = listOf(Contact("c1", "Mom", phones = listOf("+98 912 000"))))
        // An upsert whose id already exists in cfg is worded differently from one with a new id.
        assertEquals(listOf("ویرایش مخاطب «Mom»"), ChangeDescriber.describe(ConfigChange.ContactUpsert(cfg.contacts[0]), cfg))
        assertEquals(listOf("افزودن مخاطب «Ali»"), ChangeDescriber.describe(ConfigChange.ContactUpsert(Contact("c2", "Ali", phones = emptyList())), cfg))
        // The removal carries only the id, yet the text names Mom, so the describer looks the name
        // up in cfg.
        assertEquals(listOf("حذف مخاطب «Mom»"), ChangeDescriber.describe(ConfigChange.ContactRemove("c1"), cfg))
    }
}
