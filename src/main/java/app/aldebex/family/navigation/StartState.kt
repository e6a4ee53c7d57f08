package app.aldebex.family.navigation

/**
 * Sign-in state while the app starts up.
 */
enum class StartState { LOADING, SIGNED_OUT, SIGNED_IN }
