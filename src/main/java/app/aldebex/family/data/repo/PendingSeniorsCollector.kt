package app.aldebex.family.data.repo

import app.aldebex.model.LinkStatus
import app.aldebex.model.SeniorSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Links the senior has still to accept. */
val SeniorsRepository.pendingSeniors: Flow<List<SeniorSummary>> get() = all.map { it.filter { s -> s.link.status == LinkStatus.PENDING } }
