/*
 * Renders the demo controls of the debug settings section as Compose UI. The switch row is always
 * shown, and it writes the demo-mode flag through the container on a coroutine. The rest of the
 * card depends on the same flag, read from the settings State, so toggling it recomposes the card
 * and shows or hides the scenario picker and the simulation buttons. Those buttons call
 * DemoControls directly, and the whole lower block is skipped when no DemoControls is supplied.
 */
package app.aldebex.family.settings

import app.aldebex.family.data.settings.FamilySettings
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.AppContainer
import app.aldebex.family.core.AppEdition
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.family.ui.sosRed
import kotlinx.coroutines.CoroutineScope

// Debug section card: the demo-mode switch row and, while demo mode is on,
// the buttons that drive the demo scenarios.
@Composable
internal fun debugDemoCardContent(
    demo: DemoControls?,
    scope: CoroutineScope,
    container: AppContainer,
    settings: State<FamilySettings>,
    familyCard: ColumnScope
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes weight 1f, so it fills the row's remaining width and pushes the
        // switch to the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(app.aldebex.family.R.string.demo_ribbon),
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                stringResource(app.aldebex.family.R.string.debug_demo_body),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Reading settings.value during composition subscribes this composable to changes. The
        // switch therefore shows the stored flag rather than local state, and a tap only moves it
        // once setDemoMode updates settings and recomposition follows.
        val demoMode = settings.value.demoMode
        Switch(
            checked = demoMode,
            onCheckedChange = { on -> scope.launch { container.setDemoMode(on) } }
        )
    }
    // With demo mode off, or with demo null, nothing below the switch row is drawn. Because demo
    // is a parameter, this null check smart-casts it to non-null inside the click lambdas below.
    if (settings.value.demoMode && demo != null) {
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(app.aldebex.family.R.string.debug_scenario),
            style = MaterialTheme.typography.labelLarge
        )
        // The scenario choices come from debugScenarioButtons, which gets the same scope,
        // container, demo and settings as this card.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            debugScenarioButtons(scope, container, demo, settings)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(app.aldebex.family.R.string.debug_simulate),
            style = MaterialTheme.typography.labelLarge
        )
        Spacer(Modifier.height(6.dp))
        val current = AppEdition.current
        // With no current edition, the plain SOS label is used; otherwise the label is formatted
        // with that edition's seniorAddress.
        val sosLabel: String = if (current == null) {
            stringResource(app.aldebex.family.R.string.debug_sos)
        } else {
            stringResource(app.aldebex.family.R.string.debug_sos_from, current.seniorAddress)
        }
        // The arguments are label, click handler, modifier and icon. The red container with white
        // text sets the SOS action apart from the secondary buttons.
        PrimaryButton(
            sosLabel,
            { demo.triggerSos() },
            Modifier.fillMaxWidth(),
            AldebexIcons.sos,
            containerColor = sosRed,
            contentColor = Color.White
        )
        Spacer(Modifier.height(6.dp))
        // Each row holds two buttons of weight 1f with 8dp between them, so they split the width
        // evenly.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            val zoneExitLabel = stringResource(app.aldebex.family.R.string.debug_zone_exit)
            // The simulation calls are invoked directly in the click handler, without
            // scope.launch, unlike setDemoMode.
            SecondaryButton(
                zoneExitLabel,
                { demo.simulateZoneExit() },
                Modifier.weight(1f)
            )
            val batteryLabel = stringResource(app.aldebex.family.R.string.debug_battery)
            SecondaryButton(
                batteryLabel,
                { demo.simulateLowBattery() },
                Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            val missedDoseLabel = stringResource(app.aldebex.family.R.string.debug_missed_dose)
            SecondaryButton(
                missedDoseLabel,
                { demo.simulateMissedDose() },
                Modifier.weight(1f)
            )
            val approveLinksLabel = stringResource(app.aldebex.family.R.string.debug_approve_links)
            SecondaryButton(
                approveLinksLabel,
                { demo.approvePendingLinks() },
                Modifier.weight(1f)
            )
        }
    }
}
