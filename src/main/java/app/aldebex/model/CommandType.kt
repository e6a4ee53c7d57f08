package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * ttlMs is milliseconds: RING gets 5 * 60 * 1000 = 300000, five minutes.
 */
@Serializable
enum class CommandType(
    val scope: Scope,
    val ttlMs: Long,
) {
    /** Позвонить на телефон мамы громким сигналом. */
    RING(Scope.DEVICE_RING, 5 * 60 * 1_000L),

    /** Получить геолокацию. */
    REQUEST_LOCATION(Scope.LOCATION, 10 * 60 * 1_000L),

    /** Попросить фото. */
    REQUEST_PHOTO(Scope.PHOTO_REQUEST, 30 * 60 * 1_000L),
    ;
}
