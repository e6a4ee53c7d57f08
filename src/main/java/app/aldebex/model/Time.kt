package app.aldebex.model

/**
 * A point in time, kept as a plain `Long` so it serializes as a bare number.
 */
typealias Instant = Long
