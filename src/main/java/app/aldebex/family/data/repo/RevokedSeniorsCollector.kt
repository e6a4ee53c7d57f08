/*
 * Re-emits each update of the repository's senior list, keeping only REVOKED links; an empty list
 * stays empty.
 */
package app.aldebex.family.data.repo

import app.aldebex.model.LinkStatus
import app.aldebex.model.SeniorSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val SeniorsRepository.revokedSeniors: Flow<List<SeniorSummary>> get() = all.map { it.filter { s -> s.link.status == LinkStatus.REVOKED } }
