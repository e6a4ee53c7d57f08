package app.aldebex.family.data.repo

import app.aldebex.model.LinkStatus
import app.aldebex.model.SeniorSummary

/**
 * The seniors to show for this family member.
 *
 * Links with status [LinkStatus.LEFT] are dropped. A link whose id is in
 * [hidden] is dropped only if its subscription has also ended (see
 * [SeniorsRepository.isEnded]); otherwise it stays in the list.
 */
fun filterAllSeniors(
    list: List<SeniorSummary>,
    hidden: Set<String>,
): List<SeniorSummary> =
    list
        // LEFT links are never shown.
        .filter { it.link.status != LinkStatus.LEFT }
        .filter { it.link.id !in hidden || !SeniorsRepository.isEnded(it.link) }
