package app.aldebex.family.timeline

/** The icon a timeline event renders with. */
enum class EventVisual {
    /**
     * Declaration order sets each ordinal, so reordering changes those values.
     */
    PILL,
    PILL_OPEN,
    ZONE_IN,
    ZONE_OUT,
    SOS,
    MOOD,
    BATTERY,
    OFFLINE,
    HEALTH,
    RING,
    WHERE,
    PHOTO,
    PROPOSAL,
    LINK,
    CONFIG,
    VOICE,
    TEXT,
    UNKNOWN,
}
