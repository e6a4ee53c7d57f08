/*
 * A home notice with id and text; tone defaults to INFO, icon to none, choices to empty, and
 * clickable is true unless set false.
 */
package app.aldebex.designsystem.home

import androidx.compose.ui.graphics.vector.ImageVector

data class HomeNotice(
  val id: String,
  val text: String,
  val tone: NoticeTone = NoticeTone.INFO,
  val icon: ImageVector? = null,
  val choices: List<NoticeChoice> = emptyList(),
  val clickable: Boolean = true,
)
