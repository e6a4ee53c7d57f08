/*
 * Fixed name strings in native script and Latin letters, alone and joined with the HAMRAH word.
 */
package app.aldebex.designsystem.components

object Brand {
    const val NAME  = "فانوس"
    const val LATIN = "FANOOS"

    const val HAMRAH       = "همراه"
    const val NAME_HAMRAH   = "فانوس همراه"
    const val LATIN_HAMRAH  = "FANOOS HAMRAH"
}
