/*
 * Issues a device command. It first checks the grant for the command type. It then reuses any
 * unfinished command of the same type from the same user. Otherwise it stores a new pending
 * command that expires after the type's ttlMs, logs an event, and passes the command to simulate
 * with the current location mode.
 */
package app.aldebex.family.demo

import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.EventPayload
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.SosStatus
import app.aldebex.network.ApiResult

suspend fun DemoFamilyBackend.sendCommand(
    request: CreateCommandRequest,
    s: DemoSenior,
    g: GrantSet,
): ApiResult<Command> {
    val type = request.type
    val hasOpenSos = s.sos.any { it.status != SosStatus.RESOLVED }
    when (type) {
        CommandType.RING ->
            if (!g.isOn(Scope.DEVICE_RING)) return fail(403, "scope_denied", scope = Scope.DEVICE_RING)
        CommandType.REQUEST_PHOTO ->
            if (!g.isOn(Scope.PHOTO_REQUEST)) return fail(403, "scope_denied", scope = Scope.PHOTO_REQUEST)
        CommandType.REQUEST_LOCATION -> {
            val mode = g.locationMode()
            // Location is allowed in LIVE or ASK mode, and under SOS_ONLY only while some SOS is
            // not resolved.
            val ok = mode == LocationMode.LIVE || mode == LocationMode.ASK ||
                (mode == LocationMode.SOS_ONLY && hasOpenSos)
            if (!ok) return fail(403, "location_not_shared")
        }
    }

    // A repeat request gets the earlier command back instead of adding a duplicate.
    val existing = s.commands.firstOrNull { it.type == type && it.issuedBy == user.id && !it.state.isFinal }
    if (existing != null) return ApiResult.Success(existing)

    val cmd = Command(
        id = nextId("cmd"),
        seniorId = s.id,
        type = type,
        state = CommandState.PENDING,
        issuedBy = user.id,
        issuedByName = user.displayName,
        createdAt = now(),
        updatedAt = now(),
        expiresAt = now() + type.ttlMs,
        note = request.note,
    )
    s.commands.add(0, cmd)
    addEvent(s, meActor(), EventPayload.CommandIssued(cmd.id, type, user.displayName, user.id))

    simulate(s, cmd, g.locationMode())
    return ApiResult.Success(cmd)
}
