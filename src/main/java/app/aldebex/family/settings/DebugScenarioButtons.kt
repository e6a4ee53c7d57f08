/*
 * Draws one segmented button per demo scenario and highlights the one whose scenario matches the
 * current settings value. A click launches a coroutine on the caller's scope that first stores the
 * chosen scenario in settings and then resets the demo controls with it.
 */
package app.aldebex.family.settings

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.aldebex.family.AppContainer
import app.aldebex.family.R
import app.aldebex.family.data.backend.DemoControls
import app.aldebex.family.data.settings.DemoScenario
import app.aldebex.family.data.settings.FamilySettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Segmented row content that switches between the demo scenarios.
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.debugScenarioButtons(
    scope: CoroutineScope,
    c: AppContainer,
    demo: DemoControls,
    settingsDelegate: State<FamilySettings>,
) {
    // Each pair's position supplies the index for itemShape, and the count of 3 must match this
    // list's length so the end buttons get the outer shape.
    listOf(
        DemoScenario.TWO_SENIORS to R.string.debug_two,
        DemoScenario.ONE_SENIOR to R.string.debug_one,
        DemoScenario.NEW_USER to R.string.debug_none,
    ).forEachIndexed { index, (scenario, label) ->
        SegmentedButton(
            selected = settingsDelegate.value.demoScenario == scenario,
            onClick = { debugScenarioAction(scope, c, demo, scenario) },
            shape = SegmentedButtonDefaults.itemShape(index, 3),
        ) { Text(stringResource(label)) }
    }
}

private fun debugScenarioAction(
    scope: CoroutineScope,
    c: AppContainer,
    demo: DemoControls,
    scenario: DemoScenario,
) {
    // onClick cannot suspend, so the settings update and reset run in a coroutine on the given
    // scope.
    scope.launch { debugScenarioCoroutine(c, demo, scenario) }
}

private suspend fun debugScenarioCoroutine(
    c: AppContainer,
    demo: DemoControls,
    scenario: DemoScenario,
) {
    // The scenario is stored before the demo world is rebuilt from it.
    c.settings.update { it.copy(demoScenario = scenario) }
    demo.reset(scenario)
}
