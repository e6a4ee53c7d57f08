package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * Serializable description of the home screen: layout, tiles, appearance,
 * input and feedback settings, and the enabled modules.
 */
@Serializable
data class Blueprint(
    /** Schema version. */
    val version: Int = 1,
    val rulesVersion: Int = 1,

    /** How the assistant addresses the user. */
    val addressAs: String = "",
    val addressForm: AddressForm = AddressForm.SHOMA,

    val layout: Layout = Layout.GRID,
    /** Ordered home tiles. */
    val tiles: List<TileId> = Layout.GRID.defaultTiles,

    val type: TypeConfig = TypeConfig(),
    val theme: ThemeMode = ThemeMode.WARM,
    val accent: String = "#0A6B6B",
    /** Seed for the wave pattern. */
    val waveSeed: Long = 0,

    val minTargetDp: Int = 56,
    val touch: TouchConfig = TouchConfig(),
    val photoFirst: Boolean = false,

    val voice: VoiceConfig = VoiceConfig(),
    val feedback: FeedbackConfig = FeedbackConfig(),
    val confirm: ConfirmLevel = ConfirmLevel.STANDARD,
    val sos: SosConfig = SosConfig(),
    val reminders: ReminderConfig = ReminderConfig(),
    val modules: Set<ModuleId> = ModuleId.defaults,

    /** Reasons given for this layout. */
    val why: List<BlueprintReason> = emptyList(),
    val author: BlueprintAuthor = BlueprintAuthor(kind = BlueprintAuthorKind.ENGINE),
    val createdAt: Long = 0,
) {
    /** Tiles without a module, or whose module is enabled. */
    val visibleTiles: List<TileId>
        get() = tiles.filter { it.module == null || it.module in modules }

    /**
     * Checks only the enabled set, not the tile list, so a module can count as enabled while none
     * of its tiles appear in tiles. visibleTiles applies the same membership test, so removing a
     * module from modules hides its tiles without removing them from tiles.
     */
    fun isModuleEnabled(module: ModuleId): Boolean = module in modules
}
