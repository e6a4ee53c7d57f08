package app.aldebex.family

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import app.aldebex.family.core.Clock
import app.aldebex.family.data.FamilyDatabase
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.family.data.backend.RemoteFamilyBackend
import app.aldebex.family.data.backend.SwitchingFamilyBackend
import app.aldebex.family.data.cache.FamilyCache
import app.aldebex.family.data.cache.RoomFamilyCache
import app.aldebex.family.data.repo.CareRepository
import app.aldebex.family.data.repo.CommandsRepository
import app.aldebex.family.data.repo.GiftRepository
import app.aldebex.family.data.repo.HealthRepository
import app.aldebex.family.data.repo.LocationRepository
import app.aldebex.family.data.repo.MediaRepository
import app.aldebex.family.data.repo.SeniorsRepository
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.family.data.repo.SosRepository
import app.aldebex.family.data.repo.TimelineRepository
import app.aldebex.family.data.settings.DataStoreSettingsStore
import app.aldebex.family.data.settings.SettingsStore
import app.aldebex.family.data.settings.SyncMarkers
import app.aldebex.family.demo.DemoSupport
import app.aldebex.family.notifications.FamilyNotifier
import app.aldebex.family.sync.AppVisibility
import app.aldebex.family.sync.BackgroundWork
import app.aldebex.family.sync.NoPushGateway
import app.aldebex.family.sync.PushGateway
import app.aldebex.family.sync.SyncEngine
import app.aldebex.family.sync.WorkManagerBackgroundWork
import app.aldebex.family.talk.RealTalkGateway
import app.aldebex.family.talk.TalkGateway
import app.aldebex.model.aldebexJson
import app.aldebex.network.AldebexApi
import app.aldebex.network.AldebexHttp
import app.aldebex.network.DataStoreTokenStore
import app.aldebex.network.MutableBaseUrlProvider
import app.aldebex.network.RealtimeClient
import app.aldebex.network.TokenStore
import coil.Coil
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Manual dependency container for the Family app.
 *
 * [backend] is a [SwitchingFamilyBackend] that switches between the live
 * [app.aldebex.family.data.backend.RemoteFamilyBackend] and the demo backend.
 */
class AppContainer(private val app: Application) {
    /**
     * SupervisorJob keeps one failed launch (sync, push, resync) from cancelling the scope and
     * every other job in it.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val clock: Clock = Clock.System
    val json = aldebexJson

    /** The currently-selected deployment. */
    val baseUrl = MutableBaseUrlProvider(BuildConfig.API_BASE_URL)

    // Networking
    val tokenStore: TokenStore by lazy { DataStoreTokenStore.create(app, "family_auth") }
    val httpClient: HttpClient by lazy { AldebexHttp.create(debugLogging = BuildConfig.DEBUG) }
    val api: AldebexApi by lazy { AldebexApi(httpClient, baseUrl, tokenStore, json) }
    /**
     * A refused socket refreshes the session through the API before the next attempt.
     */
    val realtime: RealtimeClient by lazy { RealtimeClient(httpClient, baseUrl, tokenStore, appScope, json, refreshSession = { api.auth.refreshSession() }) }

    // Local storage
    val database: FamilyDatabase by lazy { FamilyDatabase.create(app) }
    val settings: SettingsStore by lazy { DataStoreSettingsStore.create(app) }

    val demoBackend: FamilyBackend by lazy { DemoSupport.create(app, appScope, clock) }
    /**
     * Null when the demo backend does not implement DemoControls; reading this builds demoBackend.
     */
    val demoControls: DemoControls? get() = demoBackend as? DemoControls

    /** The active data plane: live or demo. */
    val backend: SwitchingFamilyBackend by lazy {
        SwitchingFamilyBackend(
            remote = RemoteFamilyBackend(api, realtime, tokenStore),
            demo = demoBackend,
            settings = settings,
            baseUrl = baseUrl,
        )
    }
    val cache: FamilyCache by lazy { RoomFamilyCache(database) }

    // Repositories
    val session: SessionRepository by lazy { SessionRepository(backend, cache, settings) }
    val seniors: SeniorsRepository by lazy { SeniorsRepository(backend, cache, settings, onAccessReduced = ::onAccessReduced) }
    val timeline: TimelineRepository by lazy { TimelineRepository(backend, cache) }
    val location: LocationRepository by lazy { LocationRepository(backend, cache, seniors, clock) }
    // Foreground status is read lazily — AppVisibility is built below, after the repositories.
    val commands: CommandsRepository by lazy { CommandsRepository(backend, cache, clock, appScope, isForeground = { visibility.foreground.value }, onFinished = { sync.resyncSenior(it.seniorId) }) }
    val care: CareRepository by lazy { CareRepository(backend, cache, settings) }
    val media: MediaRepository by lazy { MediaRepository(backend, cache, app.cacheDir) }
    /**
     * sync is read inside lambdas only, so building sos never builds sync; sync itself takes sos,
     * and an eager read would recurse into the lazy initialiser.
     */
    val sos: SosRepository by lazy { SosRepository(backend, cache, seniors, onResolved = { sync.onSosResolved(it) }, settings = settings, clock = clock, scheduleFlush = { background.pollSoon() }) }

    val health: HealthRepository by lazy { HealthRepository(backend, cache) }
    // Two-way voice.
    val talkGateway: TalkGateway by lazy { RealTalkGateway(app, api, httpClient, media, appScope) }

    val gifts: GiftRepository by lazy { GiftRepository(backend) }

    // In-process alerts.
    val notifier: FamilyNotifier by lazy { FamilyNotifier(app) }
    /** Push gateway that does not register for remote pushes. */
    val push: PushGateway by lazy { NoPushGateway(app) }
    // System-scheduled background work (WorkManager).
    val background: BackgroundWork by lazy { WorkManagerBackgroundWork(app) }
    // Forwards app foreground/background changes to the sync engine.
    val visibility: AppVisibility = AppVisibility(
        onForeground = { appScope.launch { startRealtimeAndRefresh(this@AppContainer) } },
        onBackground = { appScope.launch { stopRealtime(this@AppContainer) } },
    )
    /**
     * Every repository passed here reaches sync and visibility only through lambdas, so this is
     * the one place sync gets built.
     */
    val sync: SyncEngine by lazy {
        SyncEngine(
            backend, session, seniors, timeline, location, commands, care, media, sos, settings, notifier,
            clock, appScope, isForeground = { visibility.foreground.value }, background = background,
        )
    }

    /** Local cleanup after access to one senior is reduced. Care data is dropped only if the
     *  link to that senior has ended; the senior is then resynced. */
    internal suspend fun onAccessReduced(seniorId: String) {
        runCatching { media.clear() }  // Coil may still hold decoded bitmaps; clear both
        runCatching { Coil.imageLoader(app).memoryCache?.clear() }
        timeline.forget(seniorId)
        commands.forget(seniorId)
        sos.forget(seniorId)
        // Runs only after timeline, commands and sos are forgotten; an exception in those three
        // stops here and the resync below is skipped.
        runCatching { care.forgetIfLinkEnded(seniorId, seniors.snapshot()) }
        // Launched, not awaited, so the caller returns before the resync finishes; failures are
        // dropped.
        appScope.launch { runCatching { sync.resyncSenior(seniorId) } }
    }

    /**
     * Boot the app: observe process visibility, prepare notification channels, drop stale demo
     * data if the demo data version changed, start sync and warm up the shared repositories.
     */
    fun start() {
        // Lifecycle observers must be added on the main thread, so start() belongs there.
        ProcessLifecycleOwner.get().lifecycle.addObserver(visibility)
        appScope.launch {
            notifier.ensureChannels()
            launch { push.register() }
            launch { session.restore() }
            // The demo data version changed while demo mode is on: rows and sync markers cached
            // under the old version must not be shown.
            if (demoControls?.consumeDataVersionChange() == true &&
                settings.settings.first().demoMode) {
                // Each clear is wrapped separately so a failure still lets the markers reset.
                runCatching { cache.clearAll() }
                runCatching { media.clear() }
                settings.updateMarkers { SyncMarkers() }
            }
            // Realtime attaches to the backend of the stored mode.
            backend.onModeChanged(settings.settings.first().demoMode)
            // Starts only after stale demo rows are cleared, but does not wait for session.restore
            // or push.register.
            sync.start()
            // Keep the family data collectors warm regardless of which screen is visible.
            session; seniors; timeline; commands; care
        }
    }

    /** Switch between live and demo data. Stops realtime, clears the local session, media and
     *  in-memory repository state, stores the flag, and restarts realtime when in the foreground. */
    suspend fun setDemoMode(enabled: Boolean) {
        // Realtime is stopped before local state is cleared so events from the old mode do not
        // land in it.
        backend.stopRealtime()
        session.clearLocal()
        media.clear()
        timeline.forgetAll()
        commands.forgetAll()
        sos.forgetAll()
        // The flag is stored only after the clears; realtime restarts after this, and while
        // backgrounded it stays stopped.
        settings.update { it.copy(demoMode = enabled) }
        backend.onModeChanged(enabled)
        if (visibility.foreground.value) {
            backend.startRealtime()
        }
    }

    /**
     * Sign out: cancel scheduled background work, log the session out and clear locally held media.
     */
    suspend fun signOut() {
        // Cancel scheduled background pulls before the session is torn down.
        background.cancel()
        // If logout throws, media is left uncleared.
        session.logout()
        media.clear()
    }
}
