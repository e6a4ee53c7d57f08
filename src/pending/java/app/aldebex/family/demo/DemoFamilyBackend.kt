package app.aldebex.family.demo

import android.content.Context
import androidx.core.content.edit
import app.aldebex.designsystem.edition.Edition
import app.aldebex.family.core.AppEdition
import app.aldebex.family.core.Clock
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.backend.LiveState
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.model.Actor
import app.aldebex.model.ActorKind
import app.aldebex.model.Event
import app.aldebex.model.EventCategory
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyUser
import app.aldebex.model.FieldError
import app.aldebex.model.GrantSet
import app.aldebex.model.LocationMode
import app.aldebex.model.Page
import app.aldebex.model.ProblemDetails
import app.aldebex.model.RealtimeEnvelope
import app.aldebex.model.RealtimePayload
import app.aldebex.model.Scope
import app.aldebex.model.SetupPackSummary
import app.aldebex.network.ApiResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.sync.Mutex

class DemoFamilyBackend(
    context: Context,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val edition: Edition? = AppEdition.current,
) : FamilyBackend, DemoControls {
    override val isDemo: Boolean = true

    private val prefs = context.getSharedPreferences("aldebex_demo", Context.MODE_PRIVATE)

    /** Who the world is built for: the edition id plus the world format, or empty without an edition. */
    private val worldKey = edition?.let { "${it.id}/2" }.orEmpty()

    /** True when a saved world exists that was built for a different [worldKey]. */
    private val worldRetold =
        prefs.all.isNotEmpty() && prefs.getString(KEY_EDITION, null).orEmpty() != worldKey

    /** Set when saved data comes from another data version or edition; consumed once by [consumeDataVersionChange]. */
    private val dataVersionChanged = AtomicBoolean(
        prefs.all.isNotEmpty() &&
            (prefs.getInt(KEY_DATA_VERSION, 0) != 3 || worldRetold),
    )

    /**
     * This block runs after worldRetold and dataVersionChanged are initialised, so both still see
     * the saved values; moving it above them would hide every change.
     */
    init {
        prefs.edit {
            putInt(KEY_DATA_VERSION, 3)
            if (edition == null) {
                // Removing the key makes a later read return "", which matches the empty worldKey
                // used without an edition.
                remove(KEY_EDITION)
            } else {
                putString(KEY_EDITION, worldKey)
            }
            // A world retold for another edition drops the saved name so the default member applies.
            if (worldRetold) {
                // This must happen before user is loaded below, so loadUser falls back to the
                // default member.
                remove(KEY_NAME)
            }
        }
    }

    private fun scenario(): DemoScenario = runCatching {
        // A missing or unknown name makes valueOf throw, which falls back to TWO_SENIORS.
        DemoScenario.valueOf(prefs.getString(KEY_SCENARIO, null).orEmpty())
    }.getOrDefault(DemoScenario.TWO_SENIORS)

    /** Display name used for the demo user when none has been saved. */
    private val defaultMember: String = DemoCast.defaultMember(edition)

    private var photoAnswers = 0
    private var walkTick = 0
    private var whereAnswers = 0

    /**
     * Declared after defaultMember, which loadUser reads when no name is saved.
     */
    private var user: FamilyUser = loadUser()
    /**
     * Declared after user because buildWorld reads user.id and displayName; swapping the two would
     * read an uninitialised property.
     */
    private var seniors: MutableList<DemoSenior> = buildWorld()
    private val packs = mutableListOf<SetupPackSummary>()
    private var tickJob: Job? = null

    /** Serializes stateful demo transitions so concurrent actions cannot clobber each other. */
    private val mutex = Mutex()

    private val seq = AtomicInteger(1)
    /**
     * Ids look like "evt_demo_x1". The counter starts at 1 for each instance and is not saved.
     */
    private fun nextId(prefix: String): String = "${prefix}_demo_x${seq.getAndIncrement()}"

    // ---- uploaded/"generated" response binaries ----
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val generated = ConcurrentHashMap<String, ByteArray>()

    // ---- flows ----
    private val _loggedIn = MutableStateFlow(prefs.getBoolean(KEY_LOGGED_IN, false))
    private val _envelopes = MutableSharedFlow<RealtimeEnvelope>(replay = 0, extraBufferCapacity = 128)
    private val _connected = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 4)
    private val _live = MutableStateFlow(LiveState.STOPPED)

    /**
     * getAndSet reports true at most once per instance.
     */
    override fun consumeDataVersionChange(): Boolean = dataVersionChanged.getAndSet(false)

    override val loggedIn: Flow<Boolean> = _loggedIn
    override val sessionExpired: Flow<Unit> = emptyFlow()
    override val envelopes: Flow<RealtimeEnvelope> = _envelopes
    override val connected: Flow<Unit> = _connected
    override val liveState: Flow<LiveState> = _live

    private fun now(): Long = clock.now()

    private fun loadUser(): FamilyUser {
        val phone = prefs.getString(KEY_PHONE, null) ?: KNOWN_PHONE
        val name = prefs.getString(KEY_NAME, null) ?: defaultMember
        // The demo user joined 30 days ago.
        return FamilyUser(MY_ID, phone, name, now() - 2_592_000_000L)
    }

    private fun buildWorld(): MutableList<DemoSenior> {
        walkTick = 0
        return DemoWorldBuilder(now(), user.id to user.displayName, edition).build(scenario())
    }

    /** Offset paging: the cursor is the start index, the page size defaults to 50 and is kept within 1..200. */
    private fun <T> page(all: List<T>, cursor: String?, limit: Int?): Page<T> {
        // A cursor that is not a number starts from the beginning.
        val from = cursor?.toIntOrNull() ?: 0
        val size = (limit ?: 50).coerceIn(1, 200)
        val items = all.drop(from).take(size)
        // With 120 items, size 50 and cursor "50", this returns items 50..99 and next "100".
        // Cursor "100" returns 20 items and no next cursor.
        val next = (from + size).takeIf { it < all.size }?.toString()
        return Page(items, next)
    }

    private fun fail(
        status: Int,
        code: String,
        scope: Scope? = null,
        errors: List<FieldError> = emptyList(),
    ): ApiResult<Nothing> =
        ApiResult.Failure(ProblemDetails.of(status, code, code).copy(errors = errors, scope = scope))

    /** Simulated network round trip. */
    private suspend fun latency() {
        // The upper bound is exclusive, so delays run from 180 to 419 ms.
        delay(Random.nextLong(180L, 420L))
    }

    private fun emit(seniorId: String, payload: RealtimePayload) {
        // tryEmit never suspends and its result is ignored. Envelopes sent while no one collects,
        // or past the 128-slot buffer, are lost.
        _envelopes.tryEmit(RealtimeEnvelope(nextId("rt"), now(), seniorId, payload))
    }

    /** Prepends the event to the senior's feed and announces it when the link's grants allow it. */
    private fun addEvent(s: DemoSenior, actor: Actor, payload: EventPayload, at: Long = now()): Event {
        val e = Event(nextId("evt"), s.id, at, actor, payload)
        // Index 0 keeps each feed newest first.
        s.events.add(0, e)
        // The event is always stored, even when the grants hide it from the live stream.
        if (visible(e.category, GrantSet(s.link.grants))) {
            emit(s.id, RealtimePayload.EventAppended(e))
        }
        return e
    }

    private fun meActor(): Actor = Actor(ActorKind.FAMILY, user.id, user.displayName)

    private fun seniorActor(s: DemoSenior): Actor = Actor(ActorKind.SENIOR, s.id, s.addressAs)

    private fun visible(category: EventCategory, g: GrantSet): Boolean = when (category) {
        EventCategory.MEDS -> g.isOn(Scope.MEDS_VIEW)
        // Location events show only in ASK or LIVE mode; any other mode hides them.
        EventCategory.LOCATION -> g.locationMode() == LocationMode.ASK || g.locationMode() == LocationMode.LIVE
        EventCategory.SOS -> g.isOn(Scope.ALERTS_SOS)
        EventCategory.MOOD -> g.isOn(Scope.MOOD_VIEW)
        EventCategory.DEVICE -> g.isOn(Scope.STATUS_VIEW)
        EventCategory.FAMILY, EventCategory.MESSAGES -> true
    }

    companion object {
        const val DEMO_CODE = "123456"
        const val KNOWN_PHONE = "+989121234567"
        const val MY_ID = "usr_demo"

        /** One demo tick every six seconds. */
        const val TICK_MS = 6_000L
        /**
         * 300 ticks × 6 s = 1,800 s.
         */
        private const val WALK_TICKS = 300 // ≈ half an hour of walking

        private const val APPROVE_PROPOSAL_MS = 15_000L
        private const val APPROVE_LINK_MS = 9_000L
        private const val READ_MS = 9_000L
        private const val AUTO_APPLY_MS = 2_500L
        private const val SECOND_ACK_MS = 5_000L

        private const val KEY_LOGGED_IN = "loggedIn"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_SCENARIO = "scenario"
        /** The world key the saved world was built for. */
        private const val KEY_EDITION = "edition"
        /** Version of the saved demo data; a mismatch is reported through [consumeDataVersionChange]. */
        private const val KEY_DATA_VERSION = "dataVersion"
    }
}
