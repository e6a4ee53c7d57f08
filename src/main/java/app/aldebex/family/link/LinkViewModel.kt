/*
 * Holds the link form's state: every field edit goes through change, which updates the state flow
 * and then writes code, relation and note into the saved handle, while the scanning flag and error
 * live only in memory. submit checks the fields, sets loading, calls claim on the repository in
 * viewModelScope, and sends a one-time Pending event on success or shows an error text otherwise.
 */
package app.aldebex.family.link

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.family.R
import app.aldebex.family.core.LinkCodes
import app.aldebex.family.core.Problems
import app.aldebex.family.core.UiText
import app.aldebex.family.data.repo.SeniorsRepository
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
 * The link form's model. Code, relation and note are kept as plain [SavedStateHandle] values.
 *
 * `error` is not saved.
 */
class LinkViewModel(
  private val seniors: SeniorsRepository,
  private val saved: SavedStateHandle = SavedStateHandle(),
  initialCode: String? = null,
) : ViewModel() {

  private val _state = MutableStateFlow(
    LinkUiState(
      // A non-empty saved code wins over the one parsed from `initialCode`.
      code = saved.get<String>(CODE)?.takeIf { it.isNotEmpty() }
        ?: initialCode?.let(LinkCodes::parse).orEmpty(),
      relation = saved.get<String>(RELATION).orEmpty(),
      note = saved.get<String>(NOTE).orEmpty(),
    ),
  )
  val state: StateFlow<LinkUiState> = _state.asStateFlow()

  private val _events = Channel<LinkEvent>(Channel.BUFFERED)
  /**
   * receiveAsFlow hands each event to a single collector, and the buffer keeps a Pending event
   * waiting if nobody is collecting yet.
   */
  val events: Flow<LinkEvent> = _events.receiveAsFlow()

  /** Applies the edit, then mirrors the form fields into [saved]. */
  private fun change(block: (LinkUiState) -> LinkUiState) {
    _state.update(block)
    // Reading the value after the update means the saved handle gets the result of the edit, not
    // the state before it.
    val s = _state.value
    saved[CODE] = s.code
    saved[RELATION] = s.relation
    saved[NOTE] = s.note
  }

  fun onCode(value: String) = change {
    // Non-digits are dropped before the length cap, so "12-34 567" becomes "123456".
    it.copy(
      code = value.filter(Char::isDigit).take(6),
      error = null,
    )
  }
  fun onRelation(value: String) = change { it.copy(relation = value.take(24), error = null) }
  /**
   * Unlike the other edits, a note change leaves any shown error in place.
   */
  fun onNote(value: String) = change { it.copy(note = value.take(140)) }

  /**
   * Bypasses change because scanning is not written to saved.
   */
  fun scan(open: Boolean) = _state.update { it.copy(scanning = open) }

  fun onScanned(raw: String) {
    val code = LinkCodes.parse(raw)
    change {
      if (code != null) {
        it.copy(code = code, scanning = false, error = null)
      } else {
        it.copy(scanning = false, error = UiText.res(R.string.link_qr_invalid))
      }
    }
  }

  fun submit() {
    val s = _state.value
    if (s.code.length != 6) {
      _state.update { it.copy(error = UiText.res(R.string.link_code_incomplete)) }
      return
    }
    if (s.relation.isBlank()) {
      _state.update { it.copy(error = UiText.res(R.string.link_relation_missing)) }
      return
    }
    // Only one claim runs at a time, but this check comes after validation, so a validation error
    // can still be set while a request is in flight.
    if (s.loading) return

    _state.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      // The snapshot s is sent, so edits made after submit do not change this request.
      when (val result = seniors.claim(s.code, s.relation, s.note)) {
        is ApiResult.Success -> {
          _state.update { it.copy(loading = false) }
          _events.send(LinkEvent.Pending(result.value.seniorId, result.value.seniorName))
        }
        else -> _state.update { it.copy(loading = false, error = Problems.text(result)) }
      }
    }
  }

  private companion object {
    const val CODE = "code"
    const val RELATION = "relation"
    const val NOTE = "note"
  }
}
