package app.aldebex.family.demo

import app.aldebex.designsystem.edition.Edition
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyUser
import app.aldebex.model.Link
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.RealtimePayload
import app.aldebex.model.SeniorSummary
import app.aldebex.network.ApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Demo backend. Serves the Family app offline with simulated latency, plus a [DemoControls]
 * handle that drives the world the way another actor would.
 */
@Suppress("TooManyFunctions")
class DemoFamilyBackend(
    private val scope: CoroutineScope,
    private val edition: Edition,
) : FamilyBackend, DemoControls {

  private val mutex = Mutex()
  private val _loggedIn = MutableStateFlow(false)

  private var user: FamilyUser
  private var seniors: MutableList<DemoSenior>

  override suspend fun seniors(): ApiResult<List<SeniorSummary>> {
    latency()
    if (!_loggedIn.value) return fail(401, "unauthorized")
    return mutex.withLock { ApiResult.Success(seniors.map { summaryOf(it) }) }
  }

  override suspend fun claimLink(request: LinkClaimRequest): ApiResult<Link> {
    latency()
    // Non-digits are dropped before the checks, so "123 456" is treated as "123456" and the length
    // rule applies to digits only.
    val code = request.code.filter { it.isDigit() }
    return mutex.withLock {
      when {
        code == "000000" || code.length != 6 -> fail(404, "code_not_found")
        code == "111111" -> fail(410, "code_expired")
        // Only one newcomer can exist; while it is in the list, every further valid code returns
        // 409.
        seniors.any { it.id == "sen_demo_new" } -> fail(409, "already_linked")
        else -> {
          val fresh =
              DemoWorldBuilder(now(), user.id to user.displayName, edition)
                  .newcomer(relationLabel = request.relationLabel, requestedGrants = request.requestedGrants)
          seniors.add(fresh)
          // The senior approves the pending link after a short delay.
          scope.launch {
            delay(9_000)
            mutex.withLock { approve(fresh) }
          }
          ApiResult.Success(fresh.link)
        }
      }
    }
  }

  /**
   * Callers must hold the mutex.
   */
  private fun approve(s: DemoSenior) {
    // Only a pending link is approved; any other status leaves the senior untouched.
    if (s.link.status != LinkStatus.PENDING) return
    s.link = s.link.copy(status = LinkStatus.ACTIVE, requestedGrants = s.link.requestedGrants, updatedAt = now(), approvedAt = now())
    addEvent(s, seniorActor(s), EventPayload.LinkChanged(s.link.id, user.id, user.displayName, LinkStatus.ACTIVE, LinkChange.APPROVED))
    emit(s.id, RealtimePayload.LinkUpdated(s.link))
    pushStatus(s)
  }

  override suspend fun leaveLink(linkId: String): ApiResult<Unit> {
    latency()
    // Leaving removes the whole senior entry that owns the link, not just the link.
    return mutex.withLock { seniors.firstOrNull { it.link.id == linkId }?.let { seniors.remove(it); ApiResult.Success(Unit) } ?: fail(404, "not_found") }
  }

}
