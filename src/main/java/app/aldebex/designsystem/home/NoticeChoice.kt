package app.aldebex.designsystem.home

import androidx.compose.ui.graphics.vector.ImageVector

/** A selectable answer inside an actionable notice. [icon] is optional. */
data class NoticeChoice(val id: String, val label: String, val icon: ImageVector? = null)
