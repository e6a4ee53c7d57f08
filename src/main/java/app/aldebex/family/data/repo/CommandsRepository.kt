package app.aldebex.family.data.repo

import app.aldebex.family.core.Clock
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.Page
import app.aldebex.network.ApiResult
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Owns the parent's command channel: sending, cancelling, reading history,
 * and resolving the outcome of a send — both by re-reading the server and by
 * polling an open command over the deadline.
 */
class CommandsRepository(
    private val backend: FamilyBackend,
    private val cache: FamilyCache,
    private val clock: Clock,
    private val scope: CoroutineScope,
    /** Outcome poll cadence for an open command. */
    private val pollMs: Long = 4_000,
    /** Whether the poller may keep asking the server. */
    private val isForeground: () -> Boolean = { true },
    /** Invoked when a command transitions into a terminal state. */
    private val onFinished: suspend (Command) -> Unit = {},
) {
    private val tracking = ConcurrentHashMap<String, Job>()
    private val pages = PageCursors()

    fun commands(seniorId: String): Flow<List<Command>> = cache.commands(seniorId)

    /** The newest command of one type. */
    fun latest(seniorId: String, type: CommandType): Flow<Command?> =
        cache.commands(seniorId)
            .map { list -> list.filter { it.type == type }.maxByOrNull { it.createdAt } }
            .distinctUntilChanged()

    /** Whether an older page may exist. */
    fun canLoadMore(seniorId: String): Flow<Boolean> = pages.canLoadMore(seniorId)

    /**
     * Sends a command. On success it is cached immediately and — when still
     * open — polled to resolution.
     */
    suspend fun send(
        seniorId: String,
        type: CommandType,
        note: String? = null,
    ): ApiResult<Command> {
        // Failures are returned as they are and leave the cache untouched.
        val result = backend.sendCommand(seniorId, CreateCommandRequest(type = type, note = note))
        if (result is ApiResult.Success) {
            cache.upsertCommand(result.value)
            // A command that is already final is not polled.
            track(result.value)
        }
        return result
    }

    /**
     * Reads the newest page of commands and resumes polling for the open
     * commands whose deadline is still ahead.
     */
    suspend fun refresh(seniorId: String): ApiResult<Page<Command>> {
        val outcome = backend.commands(seniorId, limit = PAGE)
        if (outcome is ApiResult.Success) {
            cache.upsertCommands(outcome.value.items)
            pages.onFirstPage(seniorId, outcome.value.nextCursor)
            // Resume tracking for every open command with a future deadline.
            outcome.value.items
                .filter { !it.state.isFinal && it.expiresAt > clock.now() }
                .forEach { track(it) }
        }
        return outcome
    }

    /** Loads the next older page, or refreshes when no cursor is known yet. */
    suspend fun loadMore(seniorId: String): ApiResult<Page<Command>> {
        // Once no older page may exist, this returns an empty success without a request.
        if (!pages.canLoadMoreNow(seniorId)) return ApiResult.Success(Page(emptyList()))
        // Without a cursor the first page is read again, which also resets the cursor.
        val cursor = pages.cursor(seniorId) ?: return refresh(seniorId)
        val outcome = backend.commands(seniorId, cursor = cursor, limit = PAGE)
        if (outcome is ApiResult.Success) {
            cache.upsertCommands(outcome.value.items)
            pages.onOlderPage(seniorId, outcome.value.nextCursor)
        }
        return outcome
    }

    /**
     * Cancels an open command. When the server reports a conflict (409), the
     * command's current state is read and, if final, stored and returned
     * instead.
     */
    suspend fun cancel(seniorId: String, commandId: String): ApiResult<Command> {
        val result = backend.cancelCommand(seniorId, commandId)
        // If the follow-up read fails or is still open, the original 409 failure is returned.
        if (result is ApiResult.Failure && result.status == 409) {
            val current = backend.command(seniorId, commandId)
            if (current is ApiResult.Success && current.value.state.isFinal) {
                // This goes through apply rather than a plain upsert, so onFinished still runs if
                // this read is the first final state seen locally.
                apply(current.value)
                return current
            }
        }
        // A successful cancel is stored directly, so onFinished is not called on this path.
        if (result is ApiResult.Success) cache.upsertCommand(result.value)
        return result
    }

    /**
     * Records a command's state and runs [onFinished] only on the
     * open-to-final transition.
     */
    suspend fun apply(command: Command) {
        // Read the previous copy before the upsert; reading it afterwards would always see the new
        // state, and onFinished would never run.
        val previous = cache.commands(command.seniorId).first()
            .firstOrNull { it.id == command.id }
        cache.upsertCommand(command)
        if (command.state.isFinal && previous?.state?.isFinal != true) {
            onFinished(command)
        }
    }

    /** Drops the pagination memory for one senior. */
    fun forget(seniorId: String) = pages.reset(seniorId)

    /** Drops all pagination memory. */
    fun forgetAll() = pages.resetAll()

    private fun track(command: Command) {
        if (command.state.isFinal) return
        // Only one poller runs per command id. Tracking again, as refresh does, replaces the old
        // poller and starts a fresh poll budget.
        tracking[command.id]?.cancel()
        tracking[command.id] = scope.launch {
            var known = command
            // Polls run until one interval past the deadline, capped by a
            // poll count derived from the command's lifetime.
            val maxPolls = ((command.expiresAt - command.createdAt)
                .coerceAtLeast(0) / pollMs) + 2
            // With a 60_000 ms lifetime and the default 4_000 ms cadence, maxPolls is 60_000 /
            // 4_000 + 2 = 17. A deadline at or before createdAt still allows 2 polls.
            var polls = 0L
            while (isActive && !known.state.isFinal
                && clock.now() < known.expiresAt + pollMs && polls < maxPolls
            ) {
                polls++
                delay(pollMs)
                // The count is raised before this check, so polls skipped in the background still
                // use up the budget.
                if (!isForeground()) continue
                val current = backend.command(known.seniorId, known.id).getOrNull()
                    ?: continue // a failed read is retried on the next poll
                // Never turn a locally known final outcome back into an open state.
                val stored = cache.commands(current.seniorId).first()
                    .firstOrNull { it.id == current.id }
                // Keeping the stored final state as known ends the loop on the next condition
                // check.
                if (stored?.state?.isFinal == true && !current.state.isFinal) {
                    known = stored
                    continue
                }
                cache.upsertCommand(current)
                // Notify on the open-to-final transition only — see apply().
                if (current.state.isFinal && stored?.state?.isFinal != true) {
                    onFinished(current)
                }
                known = current
            }
            tracking.remove(command.id)
        }
    }

    companion object {
        const val PAGE = 50

        /** The state shown for a command, accounting for the local deadline. */
        fun effectiveState(command: Command, now: Long): CommandState = when {
            command.state.isFinal -> command.state
            // A command counts as expired only strictly after expiresAt. At the deadline itself it
            // keeps its reported state.
            now > command.expiresAt -> CommandState.EXPIRED
            else -> command.state
        }

        /** Cancellation reasons for a revoked scope or an ended link. */
        val CONSENT_REASONS = setOf("scope_revoked", "link_ended")

        fun closedByConsent(command: Command): Boolean =
            command.state == CommandState.CANCELLED && command.reason in CONSENT_REASONS
    }
}
