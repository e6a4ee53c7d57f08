/*
 * Pairs a child's name with its relation label for an edition.
 */
package app.aldebex.designsystem.edition

data class EditionChild(val name: String, val relation: String)
