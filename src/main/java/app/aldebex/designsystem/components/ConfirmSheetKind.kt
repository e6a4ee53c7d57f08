/*
 * Two kinds of confirmation sheet: a yes/no choice or a cancel window.
 */
package app.aldebex.designsystem.components

enum class ConfirmSheetKind { YES_NO, CANCEL_WINDOW }
