package app.aldebex.family.home

/** The five quick actions under the hub, in fixed order. */
enum class QuickAction { CALL, RING, WHERE, PHOTO, VOICE }
