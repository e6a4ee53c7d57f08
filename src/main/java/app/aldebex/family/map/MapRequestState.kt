package app.aldebex.family.map

import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.LocationMode

/**
 * Состояние запроса геолокации с точки зрения родителя. Выводится из
 * [LocationMode] и последней команды через [CommandsRepository.effectiveState].
 */
sealed interface MapRequestState {

    /** Показывать ли карту: не показываем в режимах [SosOnly] и [Off]. */
    val showsMap: Boolean get() = this !is SosOnly && this !is Off

    /** Мы спрашиваем, ребёнок ещё не ответил; [since] — когда отправили. */
    data class Waiting(val since: Long) : MapRequestState

    /** Ответ получен недавно; [at] — когда команда обновилась ответом. */
    data class Answered(val at: Long) : MapRequestState

    /** Ребёнок недавно отказал в [LocationMode.ASK]. */
    data object Declined : MapRequestState

    /** [LocationMode.ASK]: свежего результата нет, можно спросить. */
    data object CanAsk : MapRequestState

    /** Недавний запрос истёк или не удался, ответа нет. */
    data object NoAnswer : MapRequestState

    /** Режим [LocationMode.LIVE]. */
    data object Live : MapRequestState

    /** Режим [LocationMode.OFF]. */
    data object Off : MapRequestState

    /** Режим [LocationMode.SOS_ONLY]. */
    data object SosOnly : MapRequestState

    companion object {

        /** Окно (полчаса), в котором завершённая команда ещё считается свежей. */
        private const val RECENT_MS = 30 * 60_000L

        /** [latest] — последняя команда запроса геолокации или `null`, если её нет. */
        fun of(mode: LocationMode, latest: Command?, now: Long): MapRequestState = when (mode) {
            // In every mode except ASK, the latest command and the current time are ignored.
            LocationMode.OFF -> Off
            LocationMode.SOS_ONLY -> SosOnly
            LocationMode.LIVE -> Live
            LocationMode.ASK -> when {
                latest == null -> CanAsk
                else -> {
                    val state = CommandsRepository.effectiveState(latest, now)
                    // The bound is inclusive: a command updated exactly 1,800,000 ms before now
                    // still counts as recent.
                    val recent = now - latest.updatedAt <= RECENT_MS
                    when {
                        // A non-final state gives Waiting no matter how old it is, dated by
                        // createdAt rather than updatedAt.
                        !state.isFinal -> Waiting(since = latest.createdAt)
                        // Final states older than the window, and final states not listed below,
                        // fall through to CanAsk.
                        state == CommandState.COMPLETED && recent -> Answered(latest.updatedAt)
                        state == CommandState.DECLINED && recent -> Declined
                        (state == CommandState.EXPIRED || state == CommandState.FAILED) && recent ->
                            NoAnswer
                        // Свежего результата нет — можно спросить заново.
                        else -> CanAsk
                    }
                }
            }
        }
    }
}
