package app.aldebex.family.sos

// Default per-item value for the history list: none.
object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, null included, whatever the argument.
     */
    override fun invoke(item: Any?) = null
}
