/*
 * Four style choices for a big button, with no extra data.
 */
package app.aldebex.designsystem.components

enum class BigButtonStyle { PRIMARY, SECONDARY, SUCCESS, DANGER }
