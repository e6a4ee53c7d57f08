package app.aldebex.family.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/** An entry of the tab bar: route, label and icon. */
internal data class Tab(val route: Any, val label: Int, val icon: ImageVector)
