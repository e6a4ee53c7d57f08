package app.aldebex.model

import kotlinx.serialization.Serializable

/** Жизненный цикл команды. */
@Serializable
enum class CommandState {
    /** Создана, но ещё не доставлена получателю. */
    PENDING,
    /** Доставлена на устройство получателя. */
    DELIVERED,
    /** Дошла и ждёт подтвердительного действия (например, согласия мамы). */
    AWAITING_SENIOR,
    /** Выполнена (ответ отправлен, результат принят). */
    COMPLETED,
    /** Отклонена получателем. */
    DECLINED,
    /** Упала на стороне получателя. */
    FAILED,
    /** Жизнь (TTL) вышла. Дальнейшие переходы запрещены. */
    EXPIRED,
    /** Отменена отправителем. */
    CANCELLED,
    ;

    /**
     * Exactly the states canMoveTo gives no exit from, so a final state never changes again.
     */
    val isFinal: Boolean get() = this in setOf(COMPLETED, DECLINED, FAILED, EXPIRED, CANCELLED)

    /** Можно ли перейти из [this] в [next]. Защита от «регрессии» вроде FAILED → PENDING. */
    fun canMoveTo(next: CommandState): Boolean = when (this) {
        // Only forward moves are allowed and no state moves to itself, so a repeated update is
        // rejected too.
        PENDING -> next in setOf(DELIVERED, AWAITING_SENIOR, COMPLETED, DECLINED, FAILED, EXPIRED, CANCELLED)
        DELIVERED -> next in setOf(AWAITING_SENIOR, COMPLETED, DECLINED, FAILED, EXPIRED, CANCELLED)
        AWAITING_SENIOR -> next in setOf(COMPLETED, DECLINED, FAILED, EXPIRED, CANCELLED)
        else -> false
    }
}
