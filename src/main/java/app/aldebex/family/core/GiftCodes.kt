package app.aldebex.family.core

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.SetupPackCode

/**
 * The parent-facing presentation of an onboarding-gift code: its grouped display (by
 * [SetupPackCode.format]), its spoken form, and the QR payload rule.
 */
object GiftCodes {
    /** The deep-link prefix of a locally composed QR payload. */
    private const val QR_PREFIX = "aldebex://gift?code="

    /** The canonical grouped, LTR-isolated Persian display of [code]. */
    fun display(code: String): String = Formats.ltr(PersianDigits.toPersian(SetupPackCode.format(code)))

    /** The symbol-by-symbol spoken form for screen readers, each symbol separated by a space. */
    fun spoken(code: String): String =
        SetupPackCode.normalize(code).toList().joinToString(" ") { PersianDigits.toPersian(it.toString()) }

    /**
     * The QR payload for [code]: the server's own deep link when it is an `aldebex://` link whose
     * `code` parameter names the same token, else a locally composed `aldebex://gift?code=<normalized>`.
     * Both tokens are normalized before comparing, so casing or separators alone don't cause a
     * mismatch.
     */
    fun qrPayload(code: String, fromServer: String?): String {
        val normalized = SetupPackCode.normalize(code)
        val server = fromServer?.trim().orEmpty()
        // Text after the first "code=" up to the next '&'; without "code=" this is empty, which
        // forces the local payload.
        val carried = server.substringAfter("code=", "").substringBefore('&')
        // The server link is kept only when all three hold; a null or blank fromServer always
        // gives the local payload.
        return if (server.startsWith("aldebex://") &&
            carried.isNotEmpty() &&
            SetupPackCode.normalize(carried) == normalized
        ) {
            server
        } else {
            // The normalized token, not the caller's raw text, goes into the composed link.
            QR_PREFIX + normalized
        }
    }
}
