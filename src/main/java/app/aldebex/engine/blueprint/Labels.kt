package app.aldebex.engine.blueprint

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.AddressForm
import app.aldebex.model.CaptionMode
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.ThemeMode
import app.aldebex.model.TileId
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Persian display names for blueprint decisions, shown instead of engine
 * identifiers.
 */
internal object Labels {
    // ZWNJ — the non-joiner used in Persian compounds.
    private const val Z = "\u200C"

    /** The friendly name of the safety floor. */
    const val SAFETY_FLOOR = "کف ایمنی"

    /**
     * Exhaustive when: a new TileId fails to compile until it gets a label.
     */
    fun tile(tile: TileId): String =
        when (tile) {
            TileId.CALL -> "تماس"
            TileId.MESSAGE -> "پیام"
            TileId.MEDS -> "داروها"
            TileId.TODAY -> "برنامه\u0654 امروز"
            TileId.READ -> "برام بخون"
            TileId.ALBUM -> "آلبوم"
            TileId.FAMILY -> "خانواده"
            TileId.MORE -> "بیشتر"
        }

    /**
     * Exhaustive too, so every ModuleId must have a display name.
     */
    fun module(module: ModuleId): String =
        when (module) {
            ModuleId.CALLS -> "تماس"
            ModuleId.MESSAGES -> "پیام"
            ModuleId.MEDS -> "داروها و یادآورها"
            ModuleId.TODAY -> "برنامه\u0654 امروز"
            ModuleId.READER -> "برام بخون"
            ModuleId.ASSISTANT -> "دستیار صوتی"
            ModuleId.ALBUM -> "آلبوم خانواده"
            ModuleId.MOOD -> "حال روزانه"
        }

    fun layout(layout: Layout): String =
        when (layout) {
            Layout.FOCUS -> "دو کاشی"
            Layout.CLASSIC -> "چهار کاشی"
            Layout.GRID -> "شش کاشی"
        }

    fun theme(theme: ThemeMode): String =
        when (theme) {
            ThemeMode.WARM -> "تم کاغذی گرم"
            ThemeMode.CONTRAST -> "تم کنتراست بالا"
        }

    fun confirm(level: ConfirmLevel): String =
        when (level) {
            ConfirmLevel.STANDARD -> "تأیید معمولی"
            ConfirmLevel.EXPLICIT -> "تأیید صریح"
            ConfirmLevel.DOUBLE -> "تأیید دوگانه"
        }

    fun captions(mode: CaptionMode): String =
        when (mode) {
            CaptionMode.ALWAYS -> "زیرنویس همیشه"
            CaptionMode.AUTO -> "زیرنویس خودکار"
            CaptionMode.OFF -> "بی\u200Cزیرنویس"
        }

    fun voiceFirst(on: Boolean): String = if (on) "حالت گفتگو" else "حالت لمسی"

    fun autoRead(on: Boolean): String =
        if (on) "خواندن خودکار پیام\u200Cها" else "پیش از خواندن می\u200Cپرسد"

    /**
     * A decision [value] as readable Persian: rounded to two decimals,
     * trailing zeros (and a whole number's fraction) dropped, digits shown
     * through [PersianDigits] and the dot shown as «٫».
     */
    fun decimal(value: Float): String {
        // Scaling by 100 and rounding keeps two decimals: 0.756 becomes 76, then 0.76.
        val rounded = (100 * value).roundToInt() / 100.0
        val text =
            if (rounded == floor(rounded)) rounded.toLong().toString() else rounded.toString().trimEnd('0')
        return PersianDigits.toPersian(text).replace('.', '\u066B')
    }

    /** The caption of the «chosen by you» badge. */
    fun ownChoice(form: AddressForm): String =
        if (form == AddressForm.TO) "انتخاب خودت" else "انتخاب خودتان"

    /** A proposed change's source line. */
    fun proposedBy(name: String?): String =
        if (name.isNullOrBlank()) "به پیشنهاد خانواده" else "به پیشنهاد $name"
}
