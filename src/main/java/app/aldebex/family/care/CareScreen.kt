/*
 * Shows the care hub for one selected senior and forwards navigation requests up to the caller.
 * CareScreen builds a CareHubViewModel from the app container, collects its state while the screen
 * is visible, and puts a SeniorSelector in the top bar that reports choices to vm::select. It
 * hands the body to careScreenBody with that state and the callbacks. Each tool callback receives
 * an item and passes its seniorId to the matching navigation lambda. On first composition it also
 * asks the session to refresh switches.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import app.aldebex.family.R
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.SeniorSelector

/**
 * Главный экран «Подопечный»: в шапке — выбор подопечного, ниже — его инструменты.
 */
@Composable
fun CareScreen(
    onContacts: (String) -> Unit,
    onMeds: (String) -> Unit,
    onReminders: (String) -> Unit,
    onHomeEditor: (String) -> Unit,
    onModules: (String) -> Unit,
    onProposals: (String) -> Unit,
    onPhoto: (String) -> Unit,
    onMessages: (String) -> Unit,
    onVoice: (String) -> Unit,
    onHealth: (String) -> Unit,
    onSosHistory: (String) -> Unit,
    onAddSenior: () -> Unit,
) {
    // The container read from the composition local supplies the seniors and care objects for the
    // view model and the session used for the refresh.
    val container = LocalAppContainer.current
    // The factory runs only when the current ViewModelStoreOwner has no instance yet, so
    // recompositions and configuration changes reuse the same view model and its selection.
    val vm: CareHubViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                createSavedStateHandle()
                // The view model is built from the container's seniors and care objects.
                CareHubViewModel(container.seniors, container.care)
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, and each new state value read
    // through the delegate triggers recomposition.
    val state by vm.state.collectAsStateWithLifecycle()
    // Один раз при входе подтягиваем переключатели с сервера; ошибки глушим (runCatching).
    androidx.compose.runtime.LaunchedEffect(Unit) {
        runCatching { container.session.refreshSwitches() }
    }

    // Scaffold gives its content the insets left by the top bar, and they are passed on as pad so
    // the body is not drawn underneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.care_title)) },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
                actions = {
                    SeniorSelector(
                        seniors = state.seniors,
                        selected = state.selected,
                        onSelect = vm::select,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                },
            )
        },
    ) { padding ->
        careScreenBody(
            onAddSenior = onAddSenior,
            onContacts = { onContacts(it.seniorId) },
            onMeds = { onMeds(it.seniorId) },
            onReminders = { onReminders(it.seniorId) },
            onModules = { onModules(it.seniorId) },
            onHomeEditor = { onHomeEditor(it.seniorId) },
            state = state,
            onProposals = { onProposals(it.seniorId) },
            onPhoto = { onPhoto(it.seniorId) },
            onMessages = { onMessages(it.seniorId) },
            onVoice = { onVoice(it.seniorId) },
            onHealth = { onHealth(it.seniorId) },
            onSosHistory = { onSosHistory(it.seniorId) },
            pad = padding,
        )
    }
}
