/*
 * Drives the registration form: each field setter caps its input to a fixed length and clears that
 * field's error, while submit validates locally before calling SessionRepository.register. Form
 * state lives in one StateFlow replaced by copy, and one-shot outcomes (signed in, switch to OTP)
 * leave through a buffered channel. Name and phone are mirrored into SavedStateHandle and
 * passwords are not. A submit call made while a request is loading is ignored.
 */
package app.aldebex.family.auth

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.Phones
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SessionRepository
import app.aldebex.model.FamilySignIn
import app.aldebex.network.ApiResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Creates a family's first account.
 *
 * The phone starts from [initialPhone]; name and phone are kept in the
 * [SavedStateHandle] so they survive with the fields.
 */
class RegisterViewModel(
    private val session: SessionRepository,
    initialPhone: String = "",
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {

    /**
     * Saved values win over initialPhone, so a restored form keeps the phone last typed rather
     * than the starting one.
     */
    private val _state = MutableStateFlow(
        RegisterState(
            name = saved[NAME] ?: "",
            phone = saved[PHONE] ?: initialPhone,
        ),
    )
    val state: StateFlow<RegisterState> = _state.asStateFlow()

    /**
     * Read through receiveAsFlow, each event reaches one collector, and events sent while nobody
     * collects wait in the buffer.
     */
    private val _events = Channel<AuthEvent>(Channel.BUFFERED)
    val events: Flow<AuthEvent> = _events.receiveAsFlow()

    fun onName(value: String) {
        // The 40-character cap matches the upper bound submit checks, and the saved and shown
        // names stay equal.
        saved[NAME] = value.take(40)
        _state.update { it.copy(name = value.take(40), nameError = null, error = null) }
    }

    /**
     * Editing the phone clears accountExists, since that flag came from the server's answer for an
     * earlier number.
     */
    fun onPhone(value: String) {
        saved[PHONE] = value.take(20)
        _state.update {
            it.copy(
                phone = value.take(20),
                phoneError = null,
                error = null,
                accountExists = false,
            )
        }
    }

    /**
     * Passwords live only in the state flow and are never written to SavedStateHandle.
     */
    fun onPassword(value: String) = _state.update {
        it.copy(password = value.take(256), passwordError = null, error = null)
    }

    fun onRepeat(value: String) = _state.update {
        it.copy(repeat = value.take(256), repeatError = null, error = null)
    }

    fun toggleShow() = _state.update { it.copy(showPassword = !it.showPassword) }

    fun submit() {
        val draft = _state.value
        // Stops a second register request from starting while one is still running.
        if (draft.loading) return
        val phone = Phones.normalizeIranMobile(draft.phone)
        // Length is measured on the trimmed name, so " A " counts as 1 and fails the 2..40 check,
        // but the untrimmed name is what register receives.
        val len = draft.name.trim().length
        val checked = draft.copy(
            nameError = if (len in 2..40) null else UiText.res(R.string.auth_name_invalid),
            phoneError = if (phone != null) null else UiText.res(R.string.error_invalid_phone),
            passwordError = passwordProblem(draft.password),
            repeatError = if (draft.repeat == draft.password) null
            else UiText.res(R.string.pwd_repeat_mismatch),
            error = null,
            accountExists = false,
        )
        val errors = listOfNotNull(
            checked.nameError,
            checked.phoneError,
            checked.passwordError,
            checked.repeatError,
        )
        // The phone null check duplicates phoneError but lets the compiler treat phone as non-null
        // in the request below.
        if (errors.isNotEmpty() || phone == null) {
            _state.value = checked
            return
        }
        _state.value = checked.copy(loading = true)
        viewModelScope.launch {
            // The normalized phone is sent, not the text as typed.
            when (val result = session.register(draft.name, phone, draft.password)) {
                is ApiResult.Success -> {
                    // Both password fields are wiped before the SignedIn event is sent.
                    _state.update { it.copy(loading = false, password = "", repeat = "") }
                    _events.send(AuthEvent.SignedIn(isNewUser = true))
                }

                is ApiResult.NetworkError -> _state.update {
                    it.copy(loading = false, error = passwordError(result))
                }

                is ApiResult.Failure -> when (result.code) {
                    "password_disabled" -> {
                        // Password sign-in is off: remember OTP and switch to it.
                        _state.update { it.copy(loading = false) }
                        // remember completes before the UseMethod event is sent.
                        session.remember(FamilySignIn.OTP)
                        _events.send(AuthEvent.UseMethod(FamilySignIn.OTP))
                    }

                    "account_exists" -> _state.update {
                        it.copy(
                            loading = false,
                            phoneError = UiText.res(R.string.pwd_account_exists),
                            accountExists = true,
                        )
                    }

                    "invalid_phone" -> _state.update {
                        it.copy(loading = false, phoneError = UiText.res(R.string.error_invalid_phone))
                    }

                    "validation_failed" -> {
                        // Only the field names are read from the problem. An empty error list is
                        // treated as a password problem.
                        val fields = result.problem.errors.map { it.field }.toSet()
                        // Only name and password errors are rewritten here, and phone and repeat
                        // errors from local validation stay as they were.
                        _state.update { st ->
                            st.copy(
                                loading = false,
                                nameError = if ("displayName" in fields) {
                                    UiText.res(R.string.auth_name_invalid)
                                } else {
                                    null
                                },
                                passwordError = if ("password" in fields || fields.isEmpty()) {
                                    UiText.res(R.string.pwd_length, 8)
                                } else {
                                    null
                                },
                            )
                        }
                    }

                    else -> _state.update {
                        it.copy(loading = false, error = passwordError(result))
                    }
                }
            }
        }
    }

    private companion object {
        const val NAME = "name"
        const val PHONE = "phone"
    }
}
