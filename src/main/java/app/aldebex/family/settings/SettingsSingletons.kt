/*
 * Holds fixed composable lambdas that settings screens hand to Material and app components: button
 * labels, a dialog title and field label, a lock icon, an about footer, a circles notice and a
 * full privacy page. Each value is a property of a singleton object, so its lambda is built once
 * when the object is first used, and the same instance is passed on every call. The privacy page
 * builds on two card bodies defined here, wrapping each in FamilyCard before listing rule banners.
 * Each lambda's receiver type (RowScope, ColumnScope, LazyItemScope) matches the slot it fills, so
 * the compiler accepts it only where that scope exists.
 */
package app.aldebex.family.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.AldebexLockup
import app.aldebex.designsystem.edition.DedicationBlock
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.family.R
import app.aldebex.family.core.AppEdition
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyCard
import app.aldebex.family.ui.IconBadge
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.SectionHeader
import app.aldebex.family.ui.toneColors

/**
 * No property takes arguments except privacyPage. The rest read only string resources, theme
 * values or AppEdition.current.
 */
internal object SettingsSingletons {
    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_edit))
    }

    /**
     * Footer for the end of a lazy list. The lockup always shows, centred, and the dedication
     * shows only when an edition is set.
     */
    internal val aboutFooter: @Composable LazyItemScope.() -> Unit = {
        Column(
            Modifier.fillMaxWidth().padding(top = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AldebexLockup(Modifier, 34.dp, MaterialTheme.colorScheme.onSurfaceVariant, "", true)
            // Copying the value into a local lets the null check smart-cast it, so DedicationBlock
            // receives a non-null edition.
            val current = AppEdition.current
            // When AppEdition.current is null, both the 20 dp spacer and the dedication are
            // skipped, so the column ends right after the lockup.
            if (current != null) {
                Spacer(Modifier.height(20.dp))
                DedicationBlock(current, Modifier.fillMaxWidth())
            }
        }
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_save))
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_cancel))
    }

    internal val renameTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings_rename))
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.auth_name_label))
    }

    /**
     * The icon is decorative. With contentDescription set to null, accessibility services pass
     * over it.
     */
    internal val lockIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val channelsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.settings_channels))
    }

    internal val circlesNote: @Composable LazyItemScope.() -> Unit = {
        NoticeBanner(stringResource(R.string.circles_note), Tone.INFO)
    }

    /**
     * Card body built in ColumnScope. It has a header row with a badge and a title, then seven
     * bullet rows. Each row shows a check mark tinted with the OK tone's content color beside one
     * string. To add a line, add its resource to the list.
     */
    internal val privacySeeCard: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(AldebexIcons.eye, Tone.OK)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.privacy_see_title), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        listOf(R.string.privacy_see_1, R.string.privacy_see_2, R.string.privacy_see_3, R.string.privacy_see_4, R.string.privacy_see_5, R.string.privacy_see_6, R.string.privacy_see_7).forEach { res ->
            Row(Modifier.padding(vertical = 3.dp)) {
                Text("✓", color = toneColors(Tone.OK).content)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(res), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    /**
     * Follows the same layout as privacySeeCard. The badge is a shield in the INFO tone, and each
     * bullet is a cross in onSurfaceVariant instead of an OK-tinted check.
     */
    internal val privacyNeverCard: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(AldebexIcons.shield, Tone.INFO)
            Spacer(Modifier.width(10.dp))
            Text(stringResource(R.string.privacy_never_title), style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        listOf(R.string.privacy_never_1, R.string.privacy_never_2, R.string.privacy_never_3, R.string.privacy_never_4, R.string.privacy_never_5, R.string.privacy_never_6, R.string.privacy_never_7).forEach { res ->
            Row(Modifier.padding(vertical = 3.dp)) {
                Text("✕", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(res), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    /**
     * Takes the padding supplied by the host. Modifier order matters here. The host padding is
     * applied outside verticalScroll, so the page stays inside that inset. The 16 dp padding sits
     * inside the scroll and moves with the content. spacedBy puts 14 dp between every direct
     * child, including each rule banner.
     */
    internal val privacyPage: @Composable (PaddingValues) -> Unit = { pad ->
        val scroll = rememberScrollState()
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(scroll).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.privacy_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.privacy_lead), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // The card lambdas fill FamilyCard's content slot, so that slot must provide a
            // ColumnScope receiver for them to compile.
            FamilyCard(Modifier.fillMaxWidth(), content = privacySeeCard)
            FamilyCard(Modifier.fillMaxWidth(), content = privacyNeverCard)
            SectionHeader(stringResource(R.string.privacy_rules_title))
            // Each of the four rules becomes its own INFO banner and is spaced like any other
            // child of the column.
            listOf(R.string.privacy_rule_1, R.string.privacy_rule_2, R.string.privacy_rule_3, R.string.privacy_rule_4).forEach { res ->
                NoticeBanner(stringResource(res), Tone.INFO)
            }
            // Comes last, in smaller muted text, below the rule banners.
            Text(stringResource(R.string.privacy_why_no_hidden), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * Label for the base URL field. Its text comes from a resource under the debug prefix.
     */
    internal val baseUrlLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.debug_base_url))
    }
}
