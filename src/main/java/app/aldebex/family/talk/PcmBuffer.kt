/*
 * A fixed-capacity sample store: add appends until the buffer is full, toArray copies out the
 * filled prefix, and clear only resets the count.
 */
package app.aldebex.family.talk

/** PCM を容量まで同期して(@Synchronized)蓄積する。
 *  容量を超えた tail は捨てる。 */
class PcmBuffer(private val capacity: Int) {
    private val data = ShortArray(capacity)
    var size: Int = 0
        private set

    @Synchronized
    fun add(pcm: ShortArray) {
        // For example, with capacity 100 and size 90, adding 20 samples copies only 10.
        val n = minOf(pcm.size, capacity - size)
        if (n > 0) System.arraycopy(pcm, 0, data, size, n)
        size += n.coerceAtLeast(0)
    }

    @Synchronized
    fun toArray(): ShortArray = data.copyOf(size)

    @Synchronized
    fun clear() {
        size = 0
    }
}
