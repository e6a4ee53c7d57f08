package app.aldebex.engine.blueprint

/** The text scales offered to the family, within the safety floor's 1..2 range. */
object TypeScales {
    val ALL: List<Float> = listOf(1f, 1.25f, 1.5f, 1.75f, 2f)
}
