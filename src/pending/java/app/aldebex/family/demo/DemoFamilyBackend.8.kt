package app.aldebex.family.demo

import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyUser
import app.aldebex.model.LocationFix
import app.aldebex.model.LocationSource
import app.aldebex.model.Page
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimePayload
import app.aldebex.network.ApiResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DemoFamilyBackend : FamilyBackend, DemoControls {

    private var user = FamilyUser("family-demo", displayName = "Demo rodzina")

    /** Serializes command updates made through [update]. */
    private val mutex = Mutex()

    // ============================================================ helpers
    private fun homeFix(s: DemoSenior): LocationFix {
        val (lat, lng) = s.home
        return LocationFix(lat, lng, 20f, now(), LocationSource.GPS)
    }

    /**
     * Runs a change on one command under the mutex and stamps updatedAt after the change, so
     * callers never need to set it. A command that already has a final state is never changed
     * again. A command that just became final also gets a CommandFinished event and refreshes the
     * senior's lastSeenAt and status.
     */
    private suspend fun update(s: DemoSenior, commandId: String, change: (Command) -> Command) {
        mutex.withLock {
            val idx = s.commands.indexOfFirst { it.id == commandId }
            // This returns from update, and withLock still releases the mutex on the way out.
            if (idx < 0) return
            val cmd = s.commands[idx]
            if (cmd.state.isFinal) return
            val updated = change(cmd).copy(updatedAt = now())
            s.commands[idx] = updated
            emit(s.id, RealtimePayload.CommandUpdated(updated))
            if (updated.state.isFinal) {
                addEvent(s, seniorActor(s), EventPayload.CommandFinished(
                    updated.id, updated.type, updated.state, updated.issuedByName, updated.issuedBy,
                ))
                s.lastSeenAt = now(); pushStatus(s)
            }
        }
    }

    // ============================================================ commands & proposals
    override suspend fun command(seniorId: String, commandId: String): ApiResult<Command> = onSenior(seniorId) { s, _ ->
        s.commands.firstOrNull { it.id == commandId && it.issuedBy == user.id }
            ?.let { ApiResult.Success(it) } ?: fail(404, "not_found")
    }

    /**
     * Filters to the current user's commands before paging, so cursor and limit count only those.
     */
    override suspend fun commands(seniorId: String, cursor: String?, limit: Int?): ApiResult<Page<Command>> =
        onSenior(seniorId) { s, _ -> ApiResult.Success(page(s.commands.filter { it.issuedBy == user.id }, cursor, limit)) }

    override suspend fun cancelCommand(seniorId: String, commandId: String): ApiResult<Command> = onSenior(seniorId) { s, _ ->
        val idx = s.commands.indexOfFirst { it.id == commandId && it.issuedBy == user.id }
        if (idx < 0) return@onSenior fail(404, "not_found")
        if (s.commands[idx].state.isFinal) return@onSenior fail(409, "invalid_state")
        s.commands[idx] = s.commands[idx].copy(state = CommandState.CANCELLED, updatedAt = now())
        ApiResult.Success(s.commands[idx])
    }

    override suspend fun propose(seniorId: String, request: CreateProposalRequest): ApiResult<Proposal> = onSenior(seniorId) { s, _ ->
        val v = BlueprintApplier.validate(request.changes)
        // Every violation is joined into the message and also passed as the list; nothing is
        // stored and no id is drawn.
        if (v.isNotEmpty()) return@onSenior fail(422, v.joinToString(", "), null, v)
        val proposal = Proposal(id = idGen.next("prp"), status = ProposalStatus.PENDING,
            createdBy = user.id, createdByName = user.displayName,
            createdAt = now(), changes = request.changes, message = request.message)
        s.proposals += proposal
        emit(s.id, RealtimePayload.ProposalUpdated(proposal))
        // Recorded with the PENDING status, so the event log shows the proposal as it was created.
        addEvent(s, seniorActor(s), EventPayload.ProposalDecided(proposal.id, proposal.status, proposal.createdByName, proposal.createdBy))
        s.lastSeenAt = now(); pushStatus(s)
        ApiResult.Success(proposal)
    }

    /** Lists the current user's proposals, optionally only those with the given status. */
    override suspend fun proposals(seniorId: String, status: ProposalStatus?): ApiResult<List<Proposal>> = onSenior(seniorId) { s, _ ->
        ApiResult.Success(s.proposals.filter { it.createdBy == user.id && (status == null || it.status == status) })
    }

    /** Applies a pending proposal to the senior's config and records whether it was applied or failed. */
    fun decide(s: DemoSenior, proposalId: String) {
            val idx = s.proposals.indexOfFirst { it.id == proposalId }
            // Unknown ids and proposals that are no longer pending are ignored, so a repeated
            // decide is a no-op.
            if (idx < 0 || s.proposals[idx].status != ProposalStatus.PENDING) return
            val proposal = s.proposals[idx]
            val author = BlueprintAuthor(BlueprintAuthorKind.FAMILY, user.id, user.displayName)
            val result = ConfigApplier.apply(s.config, proposal.changes, author, now())
            val decided = when (result) {
                is ConfigApplyResult.Applied -> {
                    // Each applied proposal raises the version by exactly one, e.g. 4 becomes 5,
                    // and appliedVersion below reads 5.
                    s.config = result.config.copy(version = s.config.version + 1, updatedAt = now())
                    emit(s.id, RealtimePayload.ConfigUpdated(s.config.version))
                    proposal.copy(status = ProposalStatus.APPLIED, appliedVersion = s.config.version, updatedAt = now(), decidedAt = now())
                }
                is ConfigApplyResult.Rejected -> proposal.copy(
                    status = ProposalStatus.FAILED, updatedAt = now(), decidedAt = now(), errorMessage = result.violations.firstOrNull()?.message,
                )
            }
            s.proposals[idx] = decided
            emit(s.id, RealtimePayload.ProposalUpdated(decided))
            addEvent(s, seniorActor(s), EventPayload.ProposalDecided(
                decided.id, decided.status, decided.createdByName, decided.createdBy))
            if (decided.status == ProposalStatus.APPLIED) {
                // Logged after ProposalDecided, and only when the config actually changed.
                addEvent(s, seniorActor(s), EventPayload.ConfigChanged(s.config.version, s.config.blueprint.version))
            }
    }
}
