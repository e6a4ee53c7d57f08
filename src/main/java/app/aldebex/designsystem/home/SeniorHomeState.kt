package app.aldebex.designsystem.home

import app.aldebex.designsystem.components.MicState
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.TileId
import java.time.LocalDateTime

/**
 * Everything the senior Home screen renders, as pure data.
 *
 * Build it with [at] so the clock and date are Persian/jalali.
 */
data class SeniorHomeState(
    val clock: String,
    val date: String,
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    val online: Boolean = true,

    val micState: MicState = MicState.IDLE,
    val micLevel: Float = 0f,
    /** Caption text under the mic; null when there is none. */
    val caption: String? = null,

    val proposal: ProposalCard? = null,
    val message: MessageCard? = null,
    /** Names the location is shared with; empty when not sharing. */
    val locationSharingWith: List<String> = emptyList(),

    /** SOS countdown value; null when no countdown is running. */
    val sosCountdown: Int? = null,
    val sosButton: Boolean = true,
    val micButton: Boolean = true,
    val sosAckText: String? = null,
    /** Tile id → badge label. */
    val tileBadges: Map<TileId, String> = emptyMap(),

    val notices: List<HomeNotice> = emptyList(),
    val moreButton: Boolean = false,
    val moreLabel: String = "بیشتر",

    val maxCards: Int = 2,
) {
    /**
     * The factories fill only clock, date and battery; every other field keeps its constructor
     * default: mic idle, online, no cards or notices, SOS and mic buttons shown, maxCards of 2.
     * demo() passes a fixed timestamp, so its clock and date text are the same on every run
     * instead of following the device clock.
     */
    companion object {
        /** Build a preset anchored at [now]. */
        fun at(now: LocalDateTime, batteryPercent: Int? = null): SeniorHomeState =
            SeniorHomeState(
                clock = PersianTime.clock(now.toLocalTime()),
                date = PersianCalendarNames.weekdayDayMonth(now.toLocalDate()),
                batteryPercent = batteryPercent,
            )

        /** Showcase preset (10:24, battery 82%). */
        fun demo(): SeniorHomeState = at(
            LocalDateTime.of(2026, 11, 10, 10, 24),
            batteryPercent = 82,
        )
    }
}
