package app.aldebex.engine.blueprint

/**
 * Hard limits every rendered value must stay within.
 */
object SafetyFloor {
    // Tap targets (dp)
    const val MIN_TARGET_DP = 56
    const val MAX_TARGET_DP = 120

    // Type scale
    const val MIN_TYPE_SCALE = 1.0f
    const val MAX_TYPE_SCALE = 2.0f

    // Contrast & hold
    const val MIN_CONTRAST = 4.5
    /**
     * Hold and debounce durations are in milliseconds.
     */
    const val MIN_HOLD_MS = 300
    const val MAX_HOLD_MS = 2000
    /**
     * Debounce has an upper bound only.
     */
    const val MAX_DEBOUNCE_MS = 1500

    // SOS countdown (seconds)
    const val MIN_SOS_COUNTDOWN_S = 3
    const val MAX_SOS_COUNTDOWN_S = 30

    // Voice
    const val MIN_VOICE_RATE = 0.7f
    const val MAX_VOICE_RATE = 1.1f

    // Reminders
    const val MIN_REMINDER_REPEAT = 1
    const val MAX_REMINDER_REPEAT = 5
    /**
     * Repeat intervals are in minutes; the repeat limits above are plain counts.
     */
    const val MIN_REPEAT_INTERVAL_MIN = 1
    const val MAX_REPEAT_INTERVAL_MIN = 30

    // Address
    const val MAX_ADDRESS_LENGTH = 24
}
