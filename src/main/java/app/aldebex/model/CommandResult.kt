package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Результат, который мама присылает обратно, когда выполнила команду.
 * `Location` — геолокация; `Photo` — идентификатор медиа;
 * `Ring` — время «найдено» и длительность звонка.
 */
@Serializable
sealed interface CommandResult {

    /**
     * Each SerialName is the encoded type tag; renaming one breaks decoding of results already
     * encoded.
     */
    @Serializable
    @SerialName("location")
    data class Location(
        val fix: LocationFix,
    ) : CommandResult

    /** [mediaId] — ссылка на загруженное медиа; само фото не внутри команды. */
    @Serializable
    @SerialName("photo")
    data class Photo(
        val mediaId: String,
    ) : CommandResult

    /**
     * Both fields default, so a bare ring result decodes as foundAt null, rangForMs 0.
     */
    @Serializable
    @SerialName("ring")
    data class Ring(
        /** Когда владелец сказал «нашёл» (может быть null). */
        val foundAt: Long? = null,
        /** Длительность звучания, мс. */
        val rangForMs: Long = 0L,
    ) : CommandResult

    /** Неизвестный тип результата. */
    @Serializable
    @SerialName("unknown")
    data object Unknown : CommandResult
}
