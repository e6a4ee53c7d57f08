/*
 * Reusable composable lambdas for the link screen: three text labels, a suggested-grants section
 * and a white close icon for the QR scanner. suggestedGrants draws a title, a body line and a
 * 10.dp spacer, then hands suggestedGrantPills to a FlowRow as its content. suggestedGrantPills
 * reads Grants.suggestedForNewMember and turns each grant into one TonePill. Keeping the lambdas
 * as vals of objects lets screens pass the same instances to slot parameters.
 */
package app.aldebex.family.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.aldebex.family.R
import app.aldebex.family.core.Problems
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.TonePill
import app.aldebex.model.EditMode
import app.aldebex.model.Grants
import app.aldebex.model.LocationMode
import app.aldebex.model.ScopeKind

@OptIn(ExperimentalLayoutApi::class)
internal object LinkSingletons {
  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.onboarding_later))
  }

  internal val relationLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.link_relation_label))
  }

  internal val noteLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.link_note_label))
  }

  /**
   * Draws one pill per suggested grant, in the order the list returns them; an empty list draws
   * nothing.
   */
  internal val suggestedGrantPills: @Composable FlowRowScope.() -> Unit = {
    val grants = Grants.suggestedForNewMember()
    for (g in grants) {
      val base = Problems.scopeLabel(g.scope).asString()
      // The when is used as a value with no else branch, so a new ScopeKind will not compile until
      // it gets a branch here.
      val suffix: String? =
          when (g.scope.kind) {
            ScopeKind.LOCATION -> {
              // A missing location mode is labelled as OFF rather than left out.
              val location = g.location ?: LocationMode.OFF
              Problems.locationModeLabel(location).asString()
            }
            ScopeKind.EDIT -> {
              // A missing edit mode is likewise labelled as OFF.
              val edit = g.edit ?: EditMode.OFF
              Problems.editModeLabel(edit).asString()
            }
            // Toggle scopes show only the scope label.
            ScopeKind.TOGGLE -> null
          }
      // For a scope label "A" and mode label "B" the text is "A · B"; with no suffix it is just
      // "A".
      val text = suffix?.let { "$base · $it" } ?: base
      // Only location grants get Tone.WAIT; edit and toggle grants get Tone.NEUTRAL.
      TonePill(
          text = text,
          tone = if (g.scope.kind == ScopeKind.LOCATION) Tone.WAIT else Tone.NEUTRAL,
      )
    }
  }

  internal val suggestedGrants: @Composable ColumnScope.() -> Unit = {
    Text(
        text = stringResource(R.string.link_grants_title),
        style = MaterialTheme.typography.titleSmall,
    )
    Text(
        text = stringResource(R.string.link_grants_body),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = suggestedGrantPills,
    )
  }
}

internal object QrScannerSingletons {
  /**
   * Tinted white, with its content description taken from action_close.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = stringResource(R.string.action_close),
        tint = Color.White,
    )
  }
}
