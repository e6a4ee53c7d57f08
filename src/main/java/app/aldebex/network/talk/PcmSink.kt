/*
 * Playback target; each written PCM block carries its own sample rate.
 */
package app.aldebex.network.talk

interface PcmSink {
    fun start()
    fun stop()
    fun write(pcm: ShortArray, rate: Int)
}
