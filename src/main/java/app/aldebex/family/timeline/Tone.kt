package app.aldebex.family.timeline

/** Visual tone of a timeline row. */
enum class Tone {
    /**
     * Declaration order fixes ordinals and `entries` order; reordering changes both.
     */
    NEUTRAL,
    OK,
    WAIT,
    INFO,
    DANGER,
}
