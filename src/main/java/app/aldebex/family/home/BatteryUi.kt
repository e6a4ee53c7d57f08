package app.aldebex.family.home

/** Apresentação de bateria. */
data class BatteryUi(val percent: Int, val charging: Boolean) {
    /** Bateria baixa: até 15% e sem carregar. */
    val low: Boolean get() = percent <= 15 && !charging
}
