package app.aldebex.family.core

import app.aldebex.family.R
import app.aldebex.model.SeniorSummary
import java.time.Instant
import java.time.ZoneId

// the senior's time zone and labels for times shown in it.
object SeniorTime {
    private const val TEHRAN = "Asia/Tehran"

    // parses a zone id; null when missing, blank or invalid.
    fun zoneOrNull(id: String?): ZoneId? =
        id?.trim()?.takeIf { it.isNotEmpty() }?.let { runCatching { ZoneId.of(it) }.getOrNull() }

    // senior's zone from the link summary, falling back to the phone's zone.
    fun zone(senior: SeniorSummary?, phone: ZoneId = Formats.zone): ZoneId =
        zoneOrNull(senior?.status?.timeZone) ?: phone

    // whether this moment has a different UTC offset in her zone than in ours; zone ids alone are not compared.
    fun differs(zone: ZoneId, atMs: Long, phone: ZoneId = Formats.zone): Boolean {
        val at = Instant.ofEpochMilli(atMs)
        // Different ids with the same offset at this instant count as equal, and the same pair can
        // differ at other times of year.
        return zone.rules.getOffset(at) != phone.rules.getOffset(at)
    }

    // label naming her clock; null when both zones have the same offset at that moment.
    fun label(zone: ZoneId, atMs: Long, seniorName: String?, phone: ZoneId = Formats.zone): UiText? {
        if (!differs(zone, atMs, phone)) return null
        // Tehran has its own label, which does not use the senior's name.
        return if (zone.id == TEHRAN) UiText.res(R.string.time_zone_tehran)
        else UiText.res(R.string.time_zone_senior, if (seniorName.isNullOrBlank()) UiText.res(R.string.senior_fallback_name) else seniorName)
    }
}
