/*
 * Compose screens for password sign-in, account registration and password change, plus a
 * placeholder shown while the sign-in method loads. Each screen gets its view model from a keyed
 * viewModel call whose factory draws on the session in LocalAppContainer. It renders only the
 * state flow, collected with the lifecycle. Each edit goes straight to a view-model handler, and
 * the submit button or the Done key calls submit. A LaunchedEffect keyed on the view model
 * collects one-off events and turns them into the screen's navigation callbacks. The private
 * PasswordField and PhoneField share a modifier that links them to the platform autofill service
 * by focus.
 */
package app.aldebex.family.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import app.aldebex.family.R
import app.aldebex.family.core.asString
import app.aldebex.family.timeline.Tone
import app.aldebex.family.ui.FamilyTopBar
import app.aldebex.family.ui.LocalAppContainer
import app.aldebex.family.ui.LocalSnackbar
import app.aldebex.family.ui.NoticeBanner
import app.aldebex.family.ui.PersianDigitsTransformation
import app.aldebex.family.ui.PrimaryButton
import app.aldebex.family.ui.SecondaryButton
import app.aldebex.model.FamilySignIn

/**
 * Links a field to platform autofill: a node holding the given types is added to the autofill
 * tree, its window bounds are kept current, and focus gain or loss starts or stops an autofill
 * request for it. A filled value comes back through onFill, the same path as typing.
 */
private fun Modifier.autofill(
    types: List<AutofillType>,
    onFill: (String) -> Unit,
): Modifier = composed {
    // The node is built once per type list, so its fill lambda reads through this state holder to
    // reach the newest onFill rather than the one captured when the node was made.
    val currentOnFill by rememberUpdatedState(onFill)
    // Keyed on types, so the node is rebuilt only when the type list changes, not on every
    // recomposition.
    val autofillNode = remember(types) {
        AutofillNode(autofillTypes = types, onFill = { currentOnFill(it) })
    }
    // May be null when no autofill service is available; the focus handler below then does
    // nothing.
    val autofill = LocalAutofill.current
    LocalAutofillTree.current += autofillNode

    // Bounds are taken in window coordinates so the autofill service can place its suggestion
    // popup next to the field.
    this
        .onGloballyPositioned { coordinates ->
            autofillNode.boundingBox = coordinates.boundsInWindow()
        }
        .onFocusChanged { focusState ->
            autofill?.run {
                // Only the focused field asks for suggestions; losing focus cancels any pending
                // request for this node.
                if (focusState.isFocused) {
                    requestAutofillForNode(autofillNode)
                } else {
                    cancelAutofillForNode(autofillNode)
                }
            }
        }
}

/** The 56dp minimum touch target. */
private val TARGET = 56.dp

/**
 * Shared password input. The visibility flag drives the masking, the accessibility password role
 * and the eye icon together. The Enter key always routes to onIme, whichever imeAction is set;
 * Next then moves on to the following field, as the keyboard's default does.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    show: Boolean,
    onToggleShow: () -> Unit,
    error: String?,
    newPassword: Boolean,
    imeAction: ImeAction,
    onIme: () -> Unit,
    supporting: String? = null,
) {
    // An error wins over the supporting hint. With error "too short" and a hint, only "too short"
    // shows and the field is marked as an error; with no error, the hint shows in normal colours.
    val supportText = error ?: supporting
    // The autofill type depends on newPassword, so the service can offer to generate or save a
    // password on registration and change, and offer saved ones on sign-in.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { if (!show) password() }
            .autofill(
                types = listOf(
                    if (newPassword) AutofillType.NewPassword else AutofillType.Password,
                ),
                onFill = onValueChange,
            ),
        shape = MaterialTheme.shapes.large,
        visualTransformation = if (show) {
            // When shown, the text is drawn as typed, and the semantics block above also drops the
            // password role so accessibility services read it out.
            VisualTransformation.None
        } else {
            // When hidden, each character is drawn as a mask glyph; the stored value passed to
            // onValueChange is unaffected.
            PasswordVisualTransformation()
        },
        trailingIcon = {
            // The eye icon sits in a 56dp touch target.
            IconButton(onClick = onToggleShow, modifier = Modifier.size(TARGET)) {
                // The icon shows the action a tap will perform: the crossed eye while the password
                // is visible, the open eye while it is masked, with a matching spoken description.
                Icon(
                    if (show) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                    contentDescription = stringResource(
                        if (show) R.string.pwd_hide else R.string.pwd_show,
                    ),
                )
            }
        },
        supportingText = supportText?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(
            // No autocorrect for a password.
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = imeAction,
        ),
        keyboardActions = KeyboardActions(
            onDone = { onIme() },
            onGo = { onIme() },
            onNext = {
                onIme()
                defaultKeyboardAction(ImeAction.Next)
            },
        ),
    )
}

/**
 * Phone input with phone autofill and a phone keyboard. Next calls onNext and then moves focus to
 * the following field; a non-null error both colours the field and shows as supporting text.
 */
@Composable
private fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    onNext: () -> Unit,
) {
    // Unlike PasswordField, there is no supporting hint here, only the error text when one is
    // given.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(R.string.auth_phone_label)) },
        placeholder = { Text(stringResource(R.string.auth_phone_placeholder)) },
        leadingIcon = { Icon(Icons.Rounded.Phone, contentDescription = null) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .autofill(
                types = listOf(AutofillType.PhoneNumber),
                onFill = onValueChange,
            ),
        shape = MaterialTheme.shapes.large,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        // Digits are shown in Persian; the raw value stays as typed.
        visualTransformation = PersianDigitsTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = {
            onNext()
            defaultKeyboardAction(ImeAction.Next)
        }),
    )
}

/** Placeholder shown while the sign-in method is loading. */
@Composable
fun SignInMethodLoading(
    onBack: () -> Unit,
) {
    // Uses the same top bar title as the phone sign-in screen, so the bar does not change when the
    // real content replaces this placeholder.
    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.auth_phone_bar), onBack = onBack) },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Three blocks with the height, width and shape of the real input fields stand in for
            // the form until the method is known.
            repeat(3) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant,
                            MaterialTheme.shapes.large,
                        ),
                )
            }
        }
    }
}

/**
 * Sign in with phone and password, with a forgot-password note and a link
 * to create an account. Outcomes arrive as `events`.
 */
@Composable
fun PasswordSignInScreen(
    onBack: () -> Unit,
    onRegister: (phone: String) -> Unit,
    onSignedIn: (newAccount: Boolean) -> Unit,
    onUseMethod: (FamilySignIn) -> Unit,
    handedPhone: String = "",
) {
    // The container is read here because composition locals cannot be read inside the factory
    // lambda, which runs outside composition.
    val container = LocalAppContainer.current
    // The fixed key and the factory mean the view model is created only when none exists under
    // this key in the current store, so it survives recomposition and configuration changes.
    val vm: PasswordSignInViewModel = viewModel(
        key = "password-sign-in",
        factory = viewModelFactory {
            addInitializer(PasswordSignInViewModel::class) {
                PasswordSignInViewModel(container.session, createSavedStateHandle())
            }
        },
    )
    // Lifecycle-aware collection stops reading state while the screen is below the started state.
    val s by vm.state.collectAsStateWithLifecycle()

    // A phone handed in from the previous step prefills the field.
    val forgetHanded = prefillOnce(handedPhone, vm::onPhone)
    // Keyed on the view model, so events are collected once per view-model instance and the
    // collector restarts only if a different instance is returned.
    LaunchedEffect(vm) {
        // SignedIn passes on whether the account is new, so the caller can choose where to go
        // next; UseMethod hands off to another sign-in method.
        vm.events.collect { event ->
            when (event) {
                is AuthEvent.SignedIn -> onSignedIn(event.isNewUser)
                is AuthEvent.UseMethod -> onUseMethod(event.method)
                // Codes and names belong to the OTP flow.
                else -> Unit
            }
        }
    }

    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.auth_phone_bar), onBack = onBack) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                stringResource(R.string.pwd_signin_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                stringResource(R.string.pwd_signin_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // No error is ever shown on the phone field here; sign-in failures appear in the
            // general error text below the password.
            PhoneField(
                value = s.phone,
                onValueChange = vm::onPhone,
                error = null,
                onNext = {},
            )
            // Done on the password submits directly, the same as the button.
            PasswordField(
                value = s.password,
                onValueChange = vm::onPassword,
                label = stringResource(R.string.pwd_label),
                show = s.showPassword,
                onToggleShow = vm::toggleShow,
                error = null,
                newPassword = false,
                imeAction = ImeAction.Done,
                onIme = vm::submit,
            )

            // A general error from the view model is resolved to text at display time.
            s.error?.let {
                Text(
                    it.asString(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Enabled only when the view model reports canSubmit; loading shows progress on the
            // button while a request runs.
            PrimaryButton(
                text = stringResource(R.string.pwd_signin_button),
                onClick = vm::submit,
                modifier = Modifier.fillMaxWidth().heightIn(min = TARGET),
                enabled = s.canSubmit,
                loading = s.loading,
            )

            // Toggles the forgot-password note; it opens no new screen.
            TextButton(
                onClick = vm::toggleForgot,
                modifier = Modifier
                    .heightIn(min = TARGET)
                    .align(Alignment.CenterHorizontally),
            ) {
                Text(stringResource(R.string.pwd_forgot))
            }
            // The note stays until toggled again, because forgotOpen lives in view-model state.
            if (s.forgotOpen) {
                NoticeBanner(
                    text = stringResource(R.string.pwd_forgot_body),
                    tone = Tone.INFO,
                )
            }

            // Centred row: a short prompt followed by the link to registration.
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.pwd_no_account),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The current phone is passed on, so the registration screen starts with what was
                // typed here.
                TextButton(
                    // A phone handed back from registration is taken again, even the same one.
                    onClick = {
                        forgetHanded()
                        onRegister(s.phone)
                    },
                    modifier = Modifier.heightIn(min = TARGET),
                ) {
                    Text(stringResource(R.string.pwd_create_account))
                }
            }

            // Closing note, also shown at the foot of the registration screen.
            Text(
                stringResource(R.string.auth_phone_no_password),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Create an account with a password: name, phone (prefilled from the previous
 * step), password twice with a hint.
 */
@Composable
fun RegisterScreen(
    initialPhone: String,
    onBack: () -> Unit,
    onSignedIn: () -> Unit,
    onUseMethod: (FamilySignIn) -> Unit,
    onSignInInstead: (phone: String) -> Unit = { onBack() },
) {
    // Read outside the factory for the same reason as on the sign-in screen.
    val container = LocalAppContainer.current
    // initialPhone reaches the view model only when it is first created under the key "register";
    // a later call with a different phone reuses the existing instance.
    val vm: RegisterViewModel = viewModel(
        key = "register",
        factory = viewModelFactory {
            addInitializer(RegisterViewModel::class) {
                RegisterViewModel(container.session, initialPhone, createSavedStateHandle())
            }
        },
    )
    val s by vm.state.collectAsStateWithLifecycle()

    // Registration reports sign-in without the new-account flag; any other event type is ignored.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is AuthEvent.SignedIn -> onSignedIn()
                is AuthEvent.UseMethod -> onUseMethod(event.method)
                else -> Unit
            }
        }
    }

    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.pwd_register_bar), onBack = onBack) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.pwd_register_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                stringResource(R.string.pwd_register_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The name field has no keyboard actions, so Next uses the default and moves focus to
            // the phone field.
            OutlinedTextField(
                value = s.name,
                onValueChange = vm::onName,
                label = { Text(stringResource(R.string.auth_name_label)) },
                placeholder = { Text(stringResource(R.string.auth_name_placeholder)) },
                leadingIcon = { Icon(Icons.Rounded.Person, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                isError = s.nameError != null,
                supportingText = s.nameError?.let { { Text(it.asString()) } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            )
            PhoneField(
                value = s.phone,
                onValueChange = vm::onPhone,
                error = s.phoneError?.asString(),
                onNext = {},
            )
            // Offered only when the view model has found an account for this phone; it hands the
            // phone to the sign-in flow instead of registering.
            if (s.accountExists) {
                SecondaryButton(
                    text = stringResource(R.string.pwd_signin_instead),
                    onClick = { onSignInInstead(s.phone) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = TARGET),
                )
            }
            // Both password fields share showPassword, so tapping either eye reveals or masks
            // both. Next here only moves focus, because onIme does nothing.
            PasswordField(
                value = s.password,
                onValueChange = vm::onPassword,
                label = stringResource(R.string.pwd_label),
                show = s.showPassword,
                onToggleShow = vm::toggleShow,
                error = s.passwordError?.asString(),
                newPassword = true,
                imeAction = ImeAction.Next,
                onIme = {},
                supporting = stringResource(R.string.pwd_hint),
            )
            // Done on the repeat field submits.
            PasswordField(
                value = s.repeat,
                onValueChange = vm::onRepeat,
                label = stringResource(R.string.pwd_repeat_label),
                show = s.showPassword,
                onToggleShow = vm::toggleShow,
                error = s.repeatError?.asString(),
                newPassword = true,
                imeAction = ImeAction.Done,
                onIme = vm::submit,
            )

            s.error?.let {
                Text(
                    it.asString(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Unlike sign-in, the button is enabled whenever no request is running; field checks
            // are left to the view model, which reports them as the per-field errors above.
            PrimaryButton(
                text = stringResource(R.string.pwd_register_button),
                onClick = vm::submit,
                modifier = Modifier.fillMaxWidth().heightIn(min = TARGET),
                enabled = !s.loading,
                loading = s.loading,
            )
            Text(
                stringResource(R.string.auth_phone_no_password),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Change the password: current, new and repeat, with a hint. */
@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
) {
    val container = LocalAppContainer.current
    // Same keyed creation as the other screens, under its own key.
    val vm: ChangePasswordViewModel = viewModel(
        key = "change-password",
        factory = viewModelFactory {
            addInitializer(ChangePasswordViewModel::class) {
                createSavedStateHandle()
                ChangePasswordViewModel(container.session)
            }
        },
    )
    val s by vm.state.collectAsStateWithLifecycle()
    val snackbar = LocalSnackbar.current
    // Resolved here because stringResource is composable and cannot be called inside the coroutine
    // below.
    val done = stringResource(R.string.pwd_changed)

    // Every event is treated as a successful change, whatever its type.
    LaunchedEffect(vm) {
        vm.events.collect {
            // onBack runs only after showSnackbar returns, so the confirmation is requested before
            // the screen closes.
            snackbar.showSnackbar(done)
            onBack()
        }
    }

    Scaffold(
        topBar = { FamilyTopBar(stringResource(R.string.pwd_change_bar), onBack = onBack) },
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.pwd_change_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The current password uses the plain password autofill type, so saved passwords are
            // offered; the two fields below ask for new-password autofill.
            PasswordField(
                value = s.current,
                onValueChange = vm::onCurrent,
                label = stringResource(R.string.pwd_current_label),
                show = s.showPassword,
                onToggleShow = vm::toggleShow,
                error = s.currentError?.asString(),
                newPassword = false,
                imeAction = ImeAction.Next,
                onIme = {},
            )
            PasswordField(
                value = s.new,
                onValueChange = vm::onNew,
                label = stringResource(R.string.pwd_new_label),
                show = s.showPassword,
                onToggleShow = vm::toggleShow,
                error = s.newError?.asString(),
                newPassword = true,
                imeAction = ImeAction.Next,
                onIme = {},
                supporting = stringResource(R.string.pwd_hint),
            )
            // Done on the repeat field submits. Next on the two earlier fields moves on to the
            // following field.
            PasswordField(
                value = s.repeat,
                onValueChange = vm::onRepeat,
                label = stringResource(R.string.pwd_repeat_label),
                show = s.showPassword,
                onToggleShow = vm::toggleShow,
                error = s.repeatError?.asString(),
                newPassword = true,
                imeAction = ImeAction.Done,
                onIme = vm::submit,
            )

            // General errors not tied to a single field appear below the three inputs.
            s.error?.let {
                Text(
                    it.asString(),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Enabled whenever no request is running, as on registration.
            PrimaryButton(
                text = stringResource(R.string.pwd_change_button),
                onClick = vm::submit,
                modifier = Modifier.fillMaxWidth().heightIn(min = TARGET),
                enabled = !s.loading,
                loading = s.loading,
            )
        }
    }
}
