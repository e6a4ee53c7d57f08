/*
 * Creates a change proposal. It fails with 403 if any touched scope's edit mode is OFF, and with
 * 422 if ConfigApplier reports violations against the current config. Otherwise it stores a
 * pending proposal, logs an event and launches a background decision. Scopes in ASK mode mark the
 * proposal as needing approval, which lengthens the decision delay.
 */
package app.aldebex.family.demo

import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EditMode
import app.aldebex.model.EventPayload
import app.aldebex.model.FieldError
import app.aldebex.model.GrantSet
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.network.ApiResult
import kotlinx.coroutines.launch

suspend fun DemoFamilyBackend.proposeChanges(
    request: CreateProposalRequest,
    s: DemoSenior,
    g: GrantSet,
): ApiResult<Proposal> {
    val scopes = request.changes.map { it.scope }.distinct()
    // Only the first OFF scope, in order of the changes, is reported.
    scopes.firstOrNull { g.editMode(it) == EditMode.OFF }
        ?.let { return fail(403, "scope_denied", scope = it) }

    val violations = ConfigApplier.validate(s.config, request.changes)
    if (violations.isNotEmpty()) {
        return fail(
            422, "unsafe_change",
            errors = violations.map {
                // The changeIndex ties each error back to its entry in request.changes.
                FieldError("changes[${it.changeIndex}]", it.message, it.code.name)
            },
        )
    }

    val asks = scopes.filter { g.editMode(it) == EditMode.ASK }
    val proposal = Proposal(
        id = nextId("prp"),
        seniorId = s.id,
        createdBy = user.id,
        createdByName = user.displayName,
        baseVersion = request.baseVersion,
        changes = request.changes,
        note = request.note,
        status = ProposalStatus.PENDING,
        requiresApproval = asks.isNotEmpty(),
        approvalScopes = asks,
        createdAt = now(),
        updatedAt = now(),
    )
    // Index 0 puts the newest proposal first.
    s.proposals.add(0, proposal)
    addEvent(s, meActor(), EventPayload.ProposalCreated(proposal.id, user.displayName, proposal.changes.size, proposal.requiresApproval, user.id))

    // Decide the proposal after a short delay.
    scope.launch { decideAfterDelay(proposal, s) }
    return ApiResult.Success(proposal)
}
