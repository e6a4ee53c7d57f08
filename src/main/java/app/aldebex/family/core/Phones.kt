package app.aldebex.family.core

import app.aldebex.engine.text.PersianDigits

object Phones {
    // an Iranian mobile in 0-prefixed 11-digit form ("09…"), or null when the input is not one.
    fun normalizeIranMobile(input: String): String? {
        // '+' is kept so the +98 prefix can be seen; a '+' left anywhere else fails the digit
        // check below and gives null.
        val digits = PersianDigits.toLatin(input).filter { it.isDigit() || it == '+' }
        val local = when {
            digits.startsWith("+98") -> digits.removePrefix("+98")
            digits.startsWith("0098") -> digits.removePrefix("0098")
            // A bare 98 is stripped only at 12 digits, so a 10-digit local number starting 98
            // stays as it is.
            digits.startsWith("98") && digits.length == 12 -> digits.removePrefix("98")
            digits.startsWith("0") -> digits.removePrefix("0")
            else -> digits
        }
        // Example: "+98 912 345 6789" becomes "09123456789".
        return if (local.length == 10 && local.startsWith("9") && local.all { it.isDigit() }) "0$local" else null
    }

    // looser cleanup for any phone number: digits plus a leading '+', null with fewer than 3 digits.
    fun cleanAny(input: String): String? {
        val s = PersianDigits.toLatin(input).trim()
        val out = buildString {
            // '+' counts only as the first character after trimming; any later '+' is dropped.
            s.forEachIndexed { i, c -> if (c.isDigit() || (c == '+' && i == 0)) append(c) }
        }
        return if (out.count { it.isDigit() } >= 3) out else null
    }
}
