/*
 * Hands the app container and a snackbar host to composables through static composition locals,
 * and builds view models from a lambda given that container and the owner's SavedStateHandle.
 */
package app.aldebex.family.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.aldebex.family.AppContainer

/**
 * With no provider above the caller, reading this throws instead of falling back to a default.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("AppContainer not provided")
}

val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/** ViewModel, создаваемая из AppContainer и SavedStateHandle текущего владельца. */
@Composable
inline fun <reified VM : ViewModel> familyViewModel(
    key: String? = null,
    crossinline create: (AppContainer, SavedStateHandle) -> VM,
): VM {
    val container = LocalAppContainer.current
    val factory = viewModelFactory {
        initializer { create(container, createSavedStateHandle()) }
    }
    // The factory runs only when the owner holds no instance for this type and key, so create is
    // not rerun on recomposition.
    return androidx.lifecycle.viewmodel.compose.viewModel(key = key, factory = factory)
}
