package app.aldebex.family.timeline

/** Why timeline events are currently hidden. */
enum class HiddenReason {
    /** The category is withheld by the grants. */
    BY_CHOICE,

    /** A location-dependent category is hidden because location mode is not live. */
    NEEDS_LIVE,
}
