/*
 * Message card data holding the sender name and preview text, wrapped by HomeCard.Message.
 */
package app.aldebex.designsystem.home

data class MessageCard(val fromName: String, val preview: String)
