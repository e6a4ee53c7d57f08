package app.aldebex.family.core

// generic view-state for an independently loading region
sealed interface Load<out T> {
    /**
     * Loading and Failed hold no value, so as Load<Nothing> they fit any Load<T>.
     */
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val message: UiText) : Load<Nothing>
}
