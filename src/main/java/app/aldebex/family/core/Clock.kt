package app.aldebex.family.core

/** The product's clock, injected rather than read from the system directly. */
fun interface Clock {
    fun now(): Long

    companion object {
        /**
         * Epoch milliseconds from the wall clock, which can jump when the device time changes.
         */
        val System = Clock { java.lang.System.currentTimeMillis() }
    }
}
