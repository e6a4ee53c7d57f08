/*
 * Keeps the dashboard's title, settings icon and loading placeholder as composable lambdas in vals
 * of one object. Each lambda is created once, when the object is first used, and the same instance
 * is then passed on every recomposition.
 */
package app.aldebex.family.home

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.aldebex.family.R
import app.aldebex.family.ui.BrandTitle
import app.aldebex.family.ui.SkeletonCard

/**
 * タイトル・設定アイコン・読み込み中の skeleton に渡す composable を 1 インスタンスに固定する。
 */
@Suppress("TestFunctionName")
internal object DashboardSingletons {
    internal val brandTitle: @Composable () -> Unit =
        @Composable {
            BrandTitle()
        }

    /**
     * Typed as a LazyItemScope extension so it can serve as lazy list item content, showing two
     * placeholder cards 12 dp apart inside 16 dp side padding.
     */
    internal val loadingSkeleton: @Composable LazyItemScope.() -> Unit =
        {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The first card gets an explicit 220 dp height; the second uses SkeletonCard's
                // default.
                SkeletonCard(height = 220.dp)
                SkeletonCard()
            }
        }

    internal val settingsIcon: @Composable () -> Unit =
        @Composable {
            // The description is read from a string resource during composition, so it follows the
            // current locale.
            Icon(
                imageVector = Icons.Rounded.Settings,
                contentDescription = stringResource(R.string.action_settings),
            )
        }
}
