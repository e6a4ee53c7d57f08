package app.aldebex.family.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.aldebex.family.MainActivity
import app.aldebex.family.R
import app.aldebex.family.core.Formats
import app.aldebex.family.core.resolve
import app.aldebex.family.sos.SosActivity
import app.aldebex.family.sync.Notifier
import app.aldebex.family.timeline.EventPresenter
import app.aldebex.model.Event
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SosEvent
import app.aldebex.model.SosTrigger
import java.util.concurrent.ConcurrentHashMap

/**
 * Posts SOS, event and link-removed notifications. Pass fullScreenAllowed to override the platform
 * full-screen check.
 */
class FamilyNotifier(
    private val context: Context,
    private val fullScreenAllowed: (() -> Boolean)? = null,
) : Notifier {

    /** Id of the SOS whose screen the caregiver currently has open,
     *  or null. While it is set, the SOS notification is posted in
     *  the silent on-screen shape instead of the alerting one. */
    @Volatile
    private var onScreen: String? = null

    /** Every SOS posted in this process, so [sosScreenShown] and
     *  [sosScreenLeft] can repost it in another shape. An entry is
     *  dropped by [clearSos].
     *
     *  Value is the (senior, sos) pair the post was built from so a
     *  repost can rebuild it without another lookup. */
    private val posted = ConcurrentHashMap<String, Pair<SeniorSummary?, SosEvent>>()

    /** Lock for posting and reposting SOS notifications. */
    private val sosLock = Any()

    private val manager = NotificationManagerCompat.from(context)

    /** Create the three channels. The SOS channel uses high
     *  importance with the default alarm sound (falling back to the
     *  notification sound) played on the alarm stream, a vibration
     *  pattern, DND bypass and public lockscreen visibility. */
    fun ensureChannels() {
        // Without the system service no channel is created, and posts to these ids won't show.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Null when no default alarm or notification sound exists; the SOS channel is then created
        // with no sound.
        val sosSound: Uri? =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val sos = NotificationChannel(NotifChannel.SOS.id, context.getString(R.string.channel_sos), NotificationManager.IMPORTANCE_HIGH).apply {
            description = context.getString(R.string.channel_sos_desc)
            enableVibration(true)
            // Starts after 0 ms, then alternates on and off: 600 on, 300 off, 600 on, 300 off, 900
            // on, about 2.7 s in all.
            vibrationPattern = longArrayOf(0L, 600L, 300L, 600L, 300L, 900L)
            setSound(
                sosSound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        val alerts = NotificationChannel(NotifChannel.ALERTS.id, context.getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH).apply {
            description = context.getString(R.string.channel_alerts_desc)
        }
        val general = NotificationChannel(NotifChannel.GENERAL.id, context.getString(R.string.channel_general), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = context.getString(R.string.channel_general_desc)
        }
        // Re-creating an existing channel keeps the sound, vibration and importance it was first
        // created with. Changes to those settings only reach new installs.
        nm.createNotificationChannels(listOf(sos, alerts, general))
    }

    /** True when we're allowed to post at all (POST_NOTIFICATIONS on
     *  33+ AND the app-level notifications-enabled toggle). */
    fun canPost(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return manager.areNotificationsEnabled()
    }

    /** True when a full-screen intent may be used. An injected
     *  [fullScreenAllowed] decides if present; otherwise always true
     *  below API 34, and on 34+ `canUseFullScreenIntent()` decides. */
    fun canUseFullScreen(): Boolean = fullScreenAllowed?.invoke()
        ?: if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            true
        } else {
            // A missing NotificationManager counts as not allowed.
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        }

    /** Posts through `manager.notify` only when [canPost] allows it. */
    private fun notifyIfAllowed(id: Int, builder: NotificationCompat.Builder) {
        if (!canPost()) return
        try {
            manager.notify(id, builder.build())
        } catch (se: SecurityException) {
            // Permission was revoked between canPost() and notify();
            // the notification is dropped.
        }
    }

    /**
     * Exposes the open SOS id read-only so onScreen stays private.
     */
    internal val sosOnScreen: String?
        get() = onScreen

    /**
     * Records the SOS before posting, even when posting is blocked. The lock keeps a concurrent
     * repost from landing between the record and the post.
     */
    override fun sos(senior: SeniorSummary?, sos: SosEvent) {
        synchronized(sosLock) {
            posted[sos.id] = senior to sos
            // If the SOS screen for this SOS is already open, the post takes the silent on-screen
            // shape.
            notifyIfAllowed(
                sosNotificationId(sos.id),
                sosBuilder(senior, sos, if (onScreen == sos.id) SosForm.ON_SCREEN else SosForm.ALERT),
            )
        }
    }

    /** Caregiver opened the SOS screen. Repost the existing
     *  notification (same id) in the silent on-screen shape. */
    fun sosScreenShown(sosId: String) {
        // Set before the repost, so a later sos() for this id also posts the silent shape.
        onScreen = sosId
        repost(sosId, SosForm.ON_SCREEN)
    }

    /** Caregiver left the SOS screen. Repost the live notification
     *  in the [SosForm.BACK] shape; it stays ongoing because the SOS
     *  is still unresolved. */
    fun sosScreenLeft(sosId: String) {
        // Clears only when this SOS is the open one. Leaving an older screen must not reset
        // another SOS's on-screen state.
        onScreen = if (onScreen == sosId) null else onScreen
        repost(sosId, SosForm.BACK)
    }

    /** Re-issue the [posted] notification for [sosId] in the
     *  requested [form]. No-op when the SOS isn't tracked or its
     *  notification is no longer showing, so a repost can't bring
     *  back a notification that was dismissed or cancelled. */
    private fun repost(sosId: String, form: SosForm) {
        synchronized(sosLock) {
            val entry = posted[sosId] ?: return
            val (senior, sos) = entry
            // Without this check a screen event could re-show a notification the user dismissed or
            // clearSos cancelled.
            if (!isUp(sosNotificationId(sosId))) return
            notifyIfAllowed(
                sosNotificationId(sosId),
                sosBuilder(senior, sos, form),
            )
        }
    }

    private fun isUp(id: Int): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        return try {
            // activeNotifications lists only this app's posts. Matching is by id alone because SOS
            // posts carry no tag.
            nm.activeNotifications.any { it.id == id }
        } catch (th: Throwable) {
            // If active notifications can't be read, treat it as not up.
            false
        }
    }

    /** Build the SOS notification in the requested [form]. All shapes
     *  are ongoing, not auto-cancelled, and carry an ack action.
     *
     *  - [SosForm.ALERT] — the first post; adds the full-screen
     *    intent when [canUseFullScreen] allows it.
     *  - [SosForm.ON_SCREEN] — while the caregiver has the screen
     *    up: silent and alert-once, no full-screen intent.
     *  - [SosForm.BACK] — after the caregiver left the screen with
     *    the SOS unresolved: alert-once, plus the full-screen intent
     *    when [canUseFullScreen] allows it. */
    internal fun sosBuilder(
        senior: SeniorSummary?,
        sos: SosEvent,
        form: SosForm,
    ): NotificationCompat.Builder {
        // A null senior falls back to a generic name, so the title is never blank.
        val name = senior?.addressAs ?: context.getString(R.string.senior_fallback_name)
        val trigger = context.getString(
            if (sos.trigger == SosTrigger.VOICE) R.string.sos_trigger_voice
            else R.string.sos_trigger_button,
        )
        val time = Formats.clock(sos.raisedAt)
        // The tap target and the full-screen target both open SosActivity.
        val open = PendingIntent.getActivity(
            context,
            sos.id.hashCode(),
            SosActivity.intent(context, sos.seniorId, sos.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ack action from the shade: opens SosActivity in ack mode.
        val ack = PendingIntent.getActivity(
            context,
            sos.id.hashCode() + 1,
            SosActivity.intent(context, sos.seniorId, sos.id, true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The open and ack PendingIntents above use request codes hash and hash + 1.
        // PendingIntents that differ only in extras are treated as one, so a shared code would let
        // FLAG_UPDATE_CURRENT make both open the same mode.
        val builder = NotificationCompat.Builder(context, NotifChannel.SOS.id)
            .setSmallIcon(R.drawable.ic_stat_sos)
            .setColor(ContextCompat.getColor(context, R.color.family_sos))
            .setColorized(true)
            .setContentTitle(context.getString(R.string.notif_sos_title, name))
            .setContentText(context.getString(R.string.notif_sos_body, time, trigger))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            // Not auto-cancel: the notification stays until the SOS
            // is cleared via [clearSos].
            .setAutoCancel(false)
            .setContentIntent(open)
            .addAction(R.drawable.ic_stat_sos, context.getString(R.string.sos_ack_button), ack)
        when (form) {
            SosForm.ALERT -> {
                if (canUseFullScreen()) {
                    // The true flag marks the full-screen intent as high priority.
                    builder.setFullScreenIntent(open, true)
                }
            }
            SosForm.ON_SCREEN -> {
                // Silent in-place update that doesn't alert again.
                builder.setSilent(true)
                builder.setOnlyAlertOnce(true)
            }
            SosForm.BACK -> {
                // Only-alert-once keeps a repost under the same id from sounding again, while the
                // full-screen intent can still bring the screen back.
                builder.setOnlyAlertOnce(true)
                if (canUseFullScreen()) {
                    builder.setFullScreenIntent(open, true)
                }
            }
        }
        return builder
    }

    /** Stop tracking [sosId] and cancel its notification. Uses the
     *  same id as [sos], which is stable across form changes. Safe
     *  to call for an SOS that was never posted locally. */
    override fun clearSos(sosId: String) {
        synchronized(sosLock) {
            posted.remove(sosId)
            // Cancelling an id that isn't showing does nothing, so an untracked id is harmless.
            manager.cancel(sosNotificationId(sosId))
        }
    }

    override fun event(senior: SeniorSummary, event: Event, channel: NotifChannel) {
        val line = EventPresenter.present(event)
        // Tapping opens this senior's timeline.
        val tap = MainActivity.openTimeline(context, senior.seniorId)
        // The event id hash is both the request code and the notification id, so reposting an
        // event replaces its earlier post.
        val pending = PendingIntent.getActivity(
            context, event.id.hashCode(), tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val text = buildString {
            append(line.title.resolve(context))
            line.detail?.let { append(" · ").append(it.resolve(context)) }
        }
        val builder = NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setColor(ContextCompat.getColor(context, R.color.family_brand))
            .setContentTitle(senior.addressAs)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setWhen(event.at)
            .setShowWhen(true)
            .setAutoCancel(true)
            // Group per senior.
            .setGroup("aldebex_${senior.seniorId}")
            .setPriority(
                if (channel == NotifChannel.ALERTS) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT,
            )
            .setContentIntent(pending)

        notifyIfAllowed(event.id.hashCode(), builder)
    }

    /**
     * Uses the fixed request code 7, so every link-removed notification shares one PendingIntent
     * to MainActivity.
     */
    override fun linkRemoved(seniorName: String) {
        // Tapping opens MainActivity.
        val tap = PendingIntent.getActivity(
            context, 7, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, NotifChannel.GENERAL.id)
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(context.getString(R.string.notif_link_removed_title))
            .setContentText(context.getString(R.string.notif_link_removed_body, seniorName))
            .setAutoCancel(true)
            .setContentIntent(tap)
        // Keyed by name, so a second removal for the same name replaces the first post.
        notifyIfAllowed(seniorName.hashCode(), builder)
    }

    /** Launches the SOS screen directly in a new task. A launch
     *  failure is swallowed so it never crashes the caller. */
    override fun openSosScreen(seniorId: String, sosId: String) {
        val intent = SosActivity.intent(context, seniorId, sosId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Starting an activity from the background can be refused. Swallowing the failure leaves
        // the notification as the only signal.
        runCatching { context.startActivity(intent) }
    }

    /**
     * The shape sosBuilder gives an SOS post, chosen by whether its screen is open.
     */
    enum class SosForm { ALERT, ON_SCREEN, BACK }

    /** Stable notification id for an SOS, in the range
     *  `[0x5050 .. 0x604F]`, so [clearSos] can cancel it by id. */
    private fun sosNotificationId(sosId: String): Int =
        0x5050 + (sosId.hashCode() and 0x0FFF)
}
