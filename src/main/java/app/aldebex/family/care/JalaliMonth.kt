package app.aldebex.family.care

/** A year and month in the Jalali calendar. */
data class JalaliMonth(val year: Int, val month: Int) {
    /**
     * Month is taken as 1..12. For example, month 1 of year Y steps back to month 12 of Y-1.
     */
    fun previous(): JalaliMonth = if (month == 1) JalaliMonth(year - 1, 12) else JalaliMonth(year, month - 1)
    fun next(): JalaliMonth = if (month == 12) JalaliMonth(year + 1, 1) else JalaliMonth(year, month + 1)
}
