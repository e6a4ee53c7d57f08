/*
 * Shows an edition's logo at 72 dp, centred above its dedication text with an 8 dp gap. Colours
 * and type come from MaterialTheme rather than AldebexTheme.
 */
package app.aldebex.designsystem.edition

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** An edition's logo above its dedication. */
@Composable
fun DedicationBlock(edition: Edition, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The logo's description is the edition's seniorDisplayName, so the image is read aloud as
        // that name. edition.logo goes to painterResource as a resource id.
        Image(painterResource(edition.logo), contentDescription = edition.seniorDisplayName, modifier = Modifier.size(72.dp))
        Text(
            edition.dedication,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
