/*
 * Builds the family dashboard state for the selected senior and turns quick-action taps into
 * one-off events. Flows for seniors, the timeline, commands and care proposals are merged with a
 * periodic tick into a base state. That state is then overlaid with refresh progress, error text,
 * a first-load flag, the connection state and the demo flag to form one StateFlow. refresh runs at
 * construction and can be called again. onAction reads the current state to decide whether to
 * explain, report, send a command or emit a navigation event through a buffered channel.
 */
package app.aldebex.family.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.Clock
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.core.tickerFlow
import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.data.repo.TimelineRepository
import app.aldebex.model.Command
import app.aldebex.model.CommandType
import app.aldebex.model.Event
import app.aldebex.model.LocationMode
import app.aldebex.model.ProposalStatus
import app.aldebex.model.SeniorSummary
import app.aldebex.network.ApiResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * หน้าหลักผู้ปกครอง: รวมรายชื่อ + timeline + quick-actions + demo flag
 */
class DashboardViewModel(
  private val seniors: SeniorsRepository,
  private val timeline: TimelineRepository,
  private val commands: CommandsRepository,
  care: CareRepository,
  private val refreshAll: suspend () -> ApiResult<*>,
  liveState: Flow<LiveState>,
  isDemo: Flow<Boolean>,
  private val clock: Clock,
  ticks: Flow<Long> = tickerFlow(clock, 30_000L),
) : ViewModel() {

  /**
   * Guards refresh against overlapping runs and is cleared only at the end of the launched
   * coroutine.
   */
  private val refreshing = MutableStateFlow(false)
  private val error = MutableStateFlow<UiText?>(null)
  /**
   * Becomes true after the first refresh attempt ends, whatever its result, and is never reset, so
   * loading can only go from true to false.
   */
  private val loaded = MutableStateFlow(false)
  /**
   * By default this ticks every 30_000 ms, so hero and quick actions are recomputed even when no
   * data changes.
   */
  private val ticker = ticks

  private data class PerSenior(
    val events: List<Event>,
    val latest: Map<CommandType, Command?>,
    val pendingProposals: Int,
  )

  /**
   * flatMapLatest drops the previous senior's streams when the selection changes, and no selection
   * emits one empty value. latest has an entry for every CommandType, null when that type has no
   * command; for example, RING commands created at 10 and 12 keep the one at 12.
   */
  private val perSenior: Flow<PerSenior> =
    seniors.selected.map { it?.seniorId }.flatMapLatest { id ->
      if (id == null) flowOf(PerSenior(emptyList(), emptyMap(), 0))
      else combine(
        timeline.events(id),
        commands.commands(id),
        care.proposals(id),
      ) { events, cmds, props ->
        PerSenior(
          events = events.take(4),
          latest = CommandType.entries.associateWith { t ->
            cmds.filter { it.type == t }.maxByOrNull { it.createdAt }
          },
          pendingProposals = props.count { it.status == ProposalStatus.PENDING },
        )
      }
    }

  /**
   * Pairing these two lists keeps base at five flows, which are destructured as (pending,
   * revoked).
   */
  private val waitingOrEnded: Flow<Pair<List<SeniorSummary>, List<SeniorSummary>>> =
    combine(seniors.pending, seniors.revoked) { p, r -> p to r }

  /**
   * quickActions gets latest with its null entries dropped, so only types that have a command
   * appear in it.
   */
  private val base: Flow<DashboardUiState> = combine(
    seniors.active, waitingOrEnded, seniors.selected, perSenior, ticker,
  ) { active, (pending, revoked), selected, per, now ->
    DashboardUiState(
      seniors = active, pending = pending, ended = revoked, selected = selected,
      hero = selected?.let { senior -> DashboardMapper.hero(senior, now) },
      actions = selected?.let { s -> DashboardMapper.quickActions(s, per.latest.mapNotNull { (k, v) -> v?.let { k to it } }.toMap(), now) } ?: emptyMap(),
      today = per.events,
      pendingProposals = per.pendingProposals,
      now = now,
    )
  }

  /**
   * stateIn starts from a default DashboardUiState and keeps collecting for 5 seconds after the
   * last subscriber leaves. onAction reads state.value, so until collection starts it sees that
   * default.
   */
  val state: StateFlow<DashboardUiState> =
    combine(
      base, refreshing, error, loaded, combine(liveState, isDemo) { l, d -> l to d },
    ) { s, isRefreshing, err, wasLoaded, flags ->
      val (live, demo) = flags
      // hero is rebuilt here with connected taken from the live state, replacing the one computed
      // in base.
      s.copy(
        refreshing = isRefreshing,
        error = err,
        live = live,
        isDemo = demo,
        // empty เฉพาะตอนที่ยังโหลดครั้งแรกไม่เสร็จ และไม่มี active/pending/ended เลย
        loading = !wasLoaded && s.seniors.isEmpty() && s.pending.isEmpty() && s.ended.isEmpty(),
        hero = s.selected?.let { senior ->
          DashboardMapper.hero(
            senior, s.now,
            connected = live == LiveState.CONNECTED,
          )
        },
      )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())

  /**
   * The buffered channel holds events until the UI collects them, and receiveAsFlow gives each
   * event to a single collector.
   */
  private val _events = Channel<DashboardEvent>(Channel.BUFFERED)
  val events: Flow<DashboardEvent> = _events.receiveAsFlow()

  init {
    refresh()
  }

  fun refresh() {
    // A call made while a refresh is running returns at once, because the flag is checked and set
    // before launch.
    if (refreshing.value) return
    refreshing.value = true
    viewModelScope.launch {
      // A network error with cached seniors shows the offline-cached banner instead of the problem
      // text.
      when (val r = refreshAll()) {
        is ApiResult.Success -> error.value = null
        is ApiResult.NetworkError -> {
          // offline → คงข้อมูล cache ไว้ แสดงแบนเนอร์
          error.value = if (seniors.snapshot().isNotEmpty()) {
            UiText.res(R.string.state_offline_cached)
          } else Problems.text(r)
        }
        else -> error.value = Problems.text(r)
      }
      loaded.value = true
      // The selection is read once here, and its commands are refreshed whatever the general
      // refresh returned.
      val selected = seniors.selected.first()
      if (selected != null) commands.refresh(selected.seniorId)
      refreshing.value = false
    }
  }

  fun select(seniorId: String) = viewModelScope.launch { seniors.select(seniorId) }

  fun onAction(action: QuickAction) {
    val s = state.value
    val senior = s.selected ?: return
    val name = senior.addressAs.ifBlank { senior.displayName }
    // Disabled always stops here, but Busy stops only for RING. A busy WHERE goes on to open the
    // map, and a missing entry proceeds as usual.
    when (val st = s.actions[action]) {
      is ActionState.Disabled -> {
        viewModelScope.launch { _events.send(DashboardEvent.Explain(st.reason)) }
        return
      }
      is ActionState.Busy -> if (action == QuickAction.RING) {
        viewModelScope.launch {
          _events.send(DashboardEvent.Message(UiText.res(R.string.qa_ring_in_progress, name)))
        }
        return
      }
      else -> Unit
    }

    viewModelScope.launch {
      when (action) {
        QuickAction.RING ->
          send(senior, CommandType.RING, UiText.res(R.string.qa_ring_sent, name))
        QuickAction.WHERE -> {
          // ยังไม่ live และไม่มีคำขอค้างอยู่ → ขอตำแหน่ง; ไม่งั้นเปิดหน้าแผนที่
          val busy = s.actions[action] is ActionState.Busy
          val live = s.hero?.locationMode == LocationMode.LIVE
          if (!live && !busy) {
            send(senior, CommandType.REQUEST_LOCATION, UiText.res(R.string.qa_where_requested, name))
          } else {
            _events.send(DashboardEvent.OpenMap(senior.seniorId))
          }
        }
        QuickAction.PHOTO -> _events.send(DashboardEvent.OpenPhoto(senior.seniorId))
        QuickAction.VOICE -> _events.send(DashboardEvent.OpenVoice(senior.seniorId))
        QuickAction.CALL -> {
          // A null or blank phone asks for a number, which savePhone later stores before dialling.
          val phone = seniors.phoneOf(senior.seniorId).first()
          _events.send(
            if (phone.isNullOrBlank()) DashboardEvent.AskPhone(senior.seniorId, name)
            else DashboardEvent.Dial(phone),
          )
        }
      }
    }
  }

  private suspend fun send(senior: SeniorSummary, type: CommandType, okText: UiText) {
    // On failure the problem text includes the senior's name. Consent failures go out as Explain
    // and all others as Message.
    when (val r = commands.send(senior.seniorId, type)) {
      is ApiResult.Success -> _events.send(DashboardEvent.Message(okText))
      else -> {
        val text = Problems.text(r, senior.addressAs.ifBlank { senior.displayName })
        _events.send(if (Problems.isConsent(r)) DashboardEvent.Explain(text) else DashboardEvent.Message(text))
      }
    }
  }

  fun savePhone(seniorId: String, phone: String) = viewModelScope.launch {
    seniors.setPhone(seniorId, phone)
    // Dial is emitted only after setPhone returns.
    _events.send(DashboardEvent.Dial(phone))
  }

  fun dismissError() = error.update { null }
}
