/*
 * Five tones for a status display: neutral, ok, warn, danger and info.
 */
package app.aldebex.designsystem.components

enum class StatusTone { NEUTRAL, OK, WARN, DANGER, INFO }
