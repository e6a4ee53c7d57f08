package app.aldebex.family.data.repo

import app.aldebex.model.SeniorSummary

/**
 * Returns the [SeniorSummary] for [id], or the first one in the list as a
 * fallback, or null if the list is empty.
 */
fun selectSenior(
    list: List<SeniorSummary>,
    id: String?,
): SeniorSummary? = list.firstOrNull { it.seniorId == id } ?: list.firstOrNull()
