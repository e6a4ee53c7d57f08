/*
 * Produces a live list of seniors with ACTIVE links by filtering every emission of the
 * repository's all flow.
 */
package app.aldebex.family.data.repo

import app.aldebex.model.LinkStatus
import app.aldebex.model.SeniorSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val SeniorsRepository.activeSeniors: Flow<List<SeniorSummary>> get() = all.map { it.filter { s -> s.link.status == LinkStatus.ACTIVE } }
