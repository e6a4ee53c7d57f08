package app.aldebex.model

/** Time, rate and count limits for talks. */
object TalkLimits {
  const val CALL_MAX_MS = 60 * 60 * 1000L
  const val PTT_MAX_MS = 15 * 60 * 1000L

  const val TOKEN_CONNECT_MS = 30_000L

  const val SILENT_DROP_MS = 7_000L

  const val RECONNECT_MS = 8_000L

  /** The per-connection audio budget. */
  const val BYTES_PER_S = 32 * 1024
  const val FRAMES_PER_S = 100

  /** The burst a connection may spend before the budget bites. */
  const val BYTE_BURST = BYTES_PER_S * 12
  /**
   * 100 * 8 = 800 frames, eight seconds of budget.
   */
  const val FRAME_BURST = FRAMES_PER_S * 8

  const val MAX_DROPPED = 2000

  const val RING_MS = 45_000L
  const val OFFER_MS = 20_000L
  const val STARTS_PER_10_MIN = 30

  const val PING_MS = 2_000L

  const val ANNOUNCE_MAX_MS = 25_000L

  const val ANNOUNCE_MIN_MS = 1_500L

  const val PTT_IDLE_MS = 60_000L

  const val PTT_MAX_HOLD_MS = 60_000L
}
