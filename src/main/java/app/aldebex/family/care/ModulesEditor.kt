package app.aldebex.family.care

import app.aldebex.engine.blueprint.ChangeViolation
import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.model.ConfigChange
import app.aldebex.model.ModuleId
import app.aldebex.model.SeniorConfig

/**
 * 現在のモジュールセットと選択から変更を**差分**として組み立て、妥当性をエンジンの
 * [ConfigApplier.validate] に問う。
 */
object ModulesEditor {
    /** [wanted] に現在から変える差分の変更列。無変化なら空。 */
    fun changes(base: Set<ModuleId>, wanted: Set<ModuleId>): List<ConfigChange> =
        ModuleId.entries.filter { (it in base) != (it in wanted) }.map { ConfigChange.ModuleSet(it, it in wanted) }

    /** その変更を適用した場合の違反を返す。 */
    fun violations(config: SeniorConfig, changes: List<ConfigChange>): List<ChangeViolation> =
        ConfigApplier.validate(config, changes)
}
