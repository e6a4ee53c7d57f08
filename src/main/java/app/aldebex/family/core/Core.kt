package app.aldebex.family.core

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.aldebex.engine.text.PersianDigits
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Resolves a [UiText] token to a displayable string, wherever a Context is available. */
fun UiText.resolve(context: Context): String = when (this) {
    is UiText.Raw -> text
    is UiText.Res -> if (args.isEmpty()) {
        // With no args, getString(id) returns the text without formatting, so a literal % in it
        // needs no escaping.
        context.getString(id)
    } else {
        context.getString(id, *args.map { resolveArg(it, context) }.toTypedArray())
    }
}

/**
 * Int and Long args become Persian-digit strings before formatting, so their placeholders in the
 * resource must accept a string (%s), not %d.
 */
private fun resolveArg(arg: Any?, context: Context): Any? = when (arg) {
    is UiText -> arg.resolve(context)
    is Int -> PersianDigits.toPersian(arg)
    is Long -> PersianDigits.toPersian(arg)
    else -> arg
}

/** Resolves a [UiText] token to a string — the @Composable seam used in UI. */
@Composable
fun UiText.asString(): String {
    val context = LocalContext.current
    return resolve(context)
}

/** A number written with Persian (Eastern Arabic) digits. */
fun Int.fa(): String = PersianDigits.toPersian(this)

fun Long.fa(): String = PersianDigits.toPersian(this)

/** Converts the digits inside an already-formatted string (a clock, a distance) to Persian. */
fun String.faDigits(): String = PersianDigits.toPersian(this)

/** Emits [clock]'s current time immediately and then again every [periodMs], so time-relative
 *  readouts keep updating. */
fun tickerFlow(clock: Clock, periodMs: Long): Flow<Long> = flow {
    // Runs until the collecting coroutine is cancelled; emit and delay are the cancellation
    // points.
    while (true) {
        emit(clock.now())
        delay(periodMs)
    }
}
