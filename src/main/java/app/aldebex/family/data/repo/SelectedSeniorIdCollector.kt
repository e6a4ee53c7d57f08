/*
 * Maps each settings emission to its stored selected senior id, which may be null.
 */
package app.aldebex.family.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val SeniorsRepository.selectedSeniorId: Flow<String?> get() = settings.settings.map { it.selectedSeniorId }
