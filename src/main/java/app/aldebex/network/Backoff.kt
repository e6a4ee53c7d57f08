package app.aldebex.network

import kotlin.random.Random

/**
 * Exponential backoff with optional jitter.
 *
 * The delay for [attempt] is `min(base * 2^attempt, max) * (1 ± jitter)`, clamped to [0, [maxMs]].
 *
 * Stateless — the caller tracks the attempt counter.
 *
 * @param jitter fraction in [0, 1]; `0.2` yields ±20% spread around the nominal delay.
 * @param random injectable for deterministic testing.
 */
class Backoff(
    private val baseMs: Long = 1_000,
    private val maxMs: Long = 60_000,
    private val jitter: Double = 0.2,
    private val random: Random = Random.Default,
) {
    fun delayFor(attempt: Int): Long {
        // The attempt is clamped to 0..20, so the shift stays bounded. Attempt 3 gives 1000 × 8 =
        // 8000 ms.
        val exp = baseMs * (1L shl attempt.coerceIn(0, 20))
        val capped = exp.coerceAtMost(maxMs).toDouble()
        // The factor lies in [1 − jitter, 1 + jitter). With jitter 0.2, 8000 ms becomes 6400..9600
        // ms.
        val factor = 1.0 + (random.nextDouble() * 2.0 - 1.0) * jitter
        // At the cap, jitter can only shorten the delay.
        return (capped * factor).toLong().coerceIn(0, maxMs)
    }
}
