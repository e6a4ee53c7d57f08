package app.aldebex.family.core

// a ui string that is either a string resource (carrying its format args) or a literal text.
sealed interface UiText {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText
    data class Raw(val text: String) : UiText

    companion object {
        /**
         * The vararg array is copied into a List so that two Res values with equal args compare
         * equal.
         */
        fun res(id: Int, vararg args: Any): UiText = Res(id, args.toList())
        fun raw(text: String): UiText = Raw(text)
    }
}
