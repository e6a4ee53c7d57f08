package app.aldebex.family.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.model.FamilySignIn
import app.aldebex.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Decides how a family member signs in.
 */
class SignInMethodViewModel(private val session: SessionRepository) : ViewModel() {

    private val _state = MutableStateFlow(SignInMethodState())
    val state: StateFlow<SignInMethodState> = _state.asStateFlow()

    init {
        // Started at once; awaited below.
        val ask = viewModelScope.async { session.signInMethod() }

        viewModelScope.launch {
            // If the request has already finished, its result is read without the timeout; a
            // failure or a non-Success result becomes null.
            val fromServer = if (ask.isCompleted) {
                ask.runCatching { await() }.getOrNull() as? ApiResult.Success
            } else {
                withContext(Dispatchers.Default) {
                    // After FIRST_ANSWER_MS (3000 ms) this gives null and the fallback is used.
                    // Only this wait ends; the request itself is not cancelled.
                    withTimeoutOrNull(FIRST_ANSWER_MS) {
                        ask.runCatching { await() }.getOrNull() as? ApiResult.Success
                    }
                }
            }

            // Without an answer from the server, fall back to the remembered method,
            // then to OTP.
            val first = fromServer?.value ?: session.signIn.first() ?: FamilySignIn.OTP

            // A method already chosen through use() is kept.
            _state.update { if (it.method == null) it.copy(method = first) else it }

            // Follow later changes to the remembered method.
            session.signIn.collect { remembered ->
                remembered?.let { m -> _state.update { it.copy(method = m) } }
            }
        }
    }

    /**
     * Switches to [method] and remembers the choice.
     */
    fun use(method: FamilySignIn) {
        // Set before saving, so the screen switches at once and the init step keeps this choice.
        _state.update { it.copy(method = method) }
        // Once saved, the collector in init sees the same method again.
        viewModelScope.launch { session.remember(method) }
    }

    companion object {
        /**
         * How long to wait for the server's answer before falling back.
         */
        const val FIRST_ANSWER_MS = 3000L
    }
}
