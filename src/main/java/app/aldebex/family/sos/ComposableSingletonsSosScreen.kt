/*
 * Holds fixed composable content for the SOS screen: a white back-arrow icon and the text labels
 * for the route, resolve and close buttons. Each is a top-level val, so the same lambda instance
 * is reused on every recomposition.
 */
package app.aldebex.family.sos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.aldebex.designsystem.theme.AldebexColors

/** Composable content lambdas for the SOS screen. */

@Suppress("ktlint:standard:property-naming")
val `closeIcon`: @Composable (() -> Unit) =
    @Composable {
        // The icon's content description is the close string, so screen readers announce it as
        // close even though it is drawn as a back arrow.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(app.aldebex.family.R.string.action_close), tint = Color.White)
    }

/**
 * The RowScope receiver matches the content slot of Material 3 buttons.
 */
val `routeTextButtonContent`: @Composable (RowScope.() -> Unit) =
    @Composable {
        // Bold firoozeh700 text sets the route label apart from the plain resolve and close
        // labels.
        Text(stringResource(app.aldebex.family.R.string.sos_route), color = AldebexColors.firoozeh700, fontWeight = FontWeight.Bold)
    }

val `resolveOutlinedButtonContent`: @Composable (RowScope.() -> Unit) =
    @Composable {
        Text(stringResource(app.aldebex.family.R.string.sos_resolve))
    }

val `closeButtonContent`: @Composable (RowScope.() -> Unit) =
    @Composable {
        Text(stringResource(app.aldebex.family.R.string.action_close))
    }
