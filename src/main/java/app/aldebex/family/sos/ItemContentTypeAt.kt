package app.aldebex.family.sos

// Top-level class parallel to ItemKeyAt for the content-type slot.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Like ItemKeyAt, the index must be within items or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
