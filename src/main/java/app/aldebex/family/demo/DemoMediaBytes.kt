/*
 * Voice or reply ids give a chime, med_demo ids a photo from the id's hash, others null.
 */
package app.aldebex.family.demo

fun demoMediaBytes(mediaId: String): ByteArray? = when {
    mediaId.contains("voice") || mediaId.contains("reply") -> DemoArt.chime()
    mediaId.startsWith("med_demo") -> DemoArt.photo(mediaId.hashCode())
    else -> null
}
