/*
 * Three states of the microphone control: idle, listening or thinking.
 */
package app.aldebex.designsystem.components

enum class MicState { IDLE, LISTENING, THINKING }
