/*
 * Renders the home-layout section of a family care card and supplies small handlers that turn a
 * senior summary into a callback argument. The composable builds one row: a weighted text column
 * describing the layout, theme and text scale, then a phone preview drawn only when a blueprint is
 * present. The handlers share no state, and each reads only the summary's seniorId.
 */
package app.aldebex.family.care

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.engine.blueprint.Labels
import app.aldebex.family.R
import app.aldebex.model.Blueprint
import app.aldebex.model.GrantSet
import app.aldebex.model.Scope
import app.aldebex.model.SeniorSummary

// Family card content for a senior, and the click handlers that forward the senior's id.
@Composable
internal fun ColumnScope.FamilyCardContent(
  blueprint: Blueprint?,
  summary: SeniorSummary,
  grants: GrantSet,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Weight 1f gives this column all the width the thumbnail leaves, so the 100.dp preview keeps
    // its size.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Text(stringResource(R.string.care_home_layout), style = MaterialTheme.typography.titleMedium)
      // A null blueprint shows the hidden label in place of the layout, theme and scale details.
      Text(
        blueprint?.let {
          "${Labels.layout(it.layout)} · ${Labels.theme(it.theme)} · " +
            stringResource(R.string.care_text_scale, Labels.decimal(it.type.scale))
        } ?: stringResource(R.string.care_hidden),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // The pill depends only on the grants, so it still shows when the blueprint is null.
      ModePill(grants.editMode(Scope.BLUEPRINT_PROPOSE))
      Text(
        stringResource(R.string.care_home_layout_body),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // Without a blueprint neither the spacer nor the thumbnail is drawn, so the column spans the
    // whole row.
    blueprint?.let {
      Spacer(Modifier.width(12.dp))
      PhoneThumbnail(it, homeState(summary), 100.dp)
    }
  }
}

/**
 * Callers receive only the id String, never the summary itself.
 */
private fun proposalsClick(
  onProposals: (String) -> Unit,
  s: SeniorSummary,
) {
  onProposals(s.seniorId)
}

private fun photoClick(
  onPhoto: (String) -> Unit,
  s: SeniorSummary,
) {
  onPhoto(s.seniorId)
}

private fun messagesClick(
  onMessages: (String) -> Unit,
  s: SeniorSummary,
) {
  onMessages(s.seniorId)
}

private fun voiceClick(
  onVoice: (String) -> Unit,
  s: SeniorSummary,
) {
  onVoice(s.seniorId)
}

private fun healthClick(
  onHealth: (String) -> Unit,
  s: SeniorSummary,
) {
  onHealth(s.seniorId)
}

private fun sosHistoryClick(
  onSosHistory: (String) -> Unit,
  s: SeniorSummary,
) {
  onSosHistory(s.seniorId)
}
