package app.aldebex.family.data.repo

import app.aldebex.family.data.backend.FamilyBackend
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackSummary
import app.aldebex.network.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Setup-pack creation, plus the list of existing packs sorted newest first.
 */
class GiftRepository(private val backend: FamilyBackend) {

    private val _packs = MutableStateFlow<List<SetupPackSummary>>(emptyList())
    val packs: StateFlow<List<SetupPackSummary>> = _packs.asStateFlow()

    suspend fun create(request: SetupPackRequest): ApiResult<SetupPackCreated> {
        val result = backend.createSetupPack(request)
        // A newly created pack appears in the list once it is reloaded.
        if (result is ApiResult.Success) refresh()
        // Returns the creation result even if the follow-up refresh fails. That refresh result is
        // dropped.
        return result
    }

    suspend fun refresh(): ApiResult<List<SetupPackSummary>> {
        val result = backend.setupPacks()
        if (result is ApiResult.Success) {
            // A failed refresh keeps the previous list. On success the list is replaced and sorted
            // by createdAt, newest first.
            _packs.value = result.value.sortedByDescending { it.createdAt }
        }
        return result
    }
}
