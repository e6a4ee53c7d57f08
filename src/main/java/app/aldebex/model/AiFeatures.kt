package app.aldebex.model

/** The AI capability ids a broker can advertise. */
object AiFeatures {
    const val AGENT = "agent"
    const val READ = "read"
    const val TRANSCRIBE = "transcribe"
    const val SPEAK = "speak"

    /**
     * Lists every capability id above; a new id must be added here too.
     */
    val ALL = listOf(AGENT, READ, TRANSCRIBE, SPEAK)
}
