package app.aldebex.model

import kotlinx.serialization.Serializable

@Serializable
/**
 * Every tile the home grid can show.
 *
 * [module] is the module a tile belongs to, or null for tiles that belong to
 * no module.
 */
enum class TileId(val module: ModuleId?) {
    CALL(ModuleId.CALLS),
    MESSAGE(ModuleId.MESSAGES),
    MEDS(ModuleId.MEDS),
    TODAY(ModuleId.TODAY),
    READ(ModuleId.READER),
    ALBUM(ModuleId.ALBUM),
    FAMILY(module = null),
    MORE(module = null),
}
