package app.aldebex.engine.blueprint

/** Why a blueprint violated an invariant. */
enum class ViolationCode {
    BELOW_SAFETY_FLOOR,
    OUT_OF_RANGE,
    INVALID_VALUE,
    LOW_CONTRAST,
    POLICY_FORBIDS,
    UNSUPPORTED,
    NOT_FOUND,
    /** Would remove the last configured emergency contact. */
    LAST_EMERGENCY_CONTACT,
}
