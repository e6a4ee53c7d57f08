package app.aldebex.family.gift

/**
 * Where each block of the gift card sits, in pixels on a [WIDTH]-wide canvas.
 *
 * Walked top to bottom in drawing order: a title, a sub-line, the code block, the QR code,
 * a steps section, and an "expires" line. Card height is derived from the content, so a taller
 * sub-line just pushes the rest of the card down instead of overlapping it, and [height]
 * extends past the card by [MARGIN_BELOW_CARD].
 */
data class GiftCardLayout(
    val titleTop: Float,
    val subTop: Float,
    val codeTop: Float,
    val codeBottom: Float,
    val qrTop: Float,
    val stepsTop: Float,
    val expiresTop: Float,
    /** Bottom edge of the card. */
    val cardBottom: Float,
    /** The full card page height, derived via [of], so taller content grows the page. */
    val height: Int,
) {
    companion object {
        const val WIDTH = 1080

        /** The smallest page height [of] can produce. */
        const val MIN_HEIGHT = 1440

        /** The card's fixed top inset. */
        const val CARD_TOP = 190f + 40f

        /** The margin kept between the card's bottom edge and the end of the page. */
        const val MARGIN_BELOW_CARD = 100f + 10f

        const val PADDING_BELOW_TEXT = 40f

        /** Side length of the QR code. */
        const val QR = 380

        /**
         * With all four heights zero, titleTop is 290, codeTop 344, stepsTop 984 and expiresTop
         * 1002, so content ends at 1042 and the 1330 floor sets the card bottom.
         */
        fun of(titleHeight: Int, subHeight: Int, stepsHeight: Int, expiresHeight: Int): GiftCardLayout {
            val titleTop = CARD_TOP + 60f
            val subTop = titleTop + titleHeight + 14f

            // The code block is always 190 pixels tall; only the text heights move it.
            val codeTop = subTop + subHeight + 40f
            val codeBottom = codeTop + 190f
            val qrTop = codeBottom + 40f

            // Steps block begins after the QR with a little padding
            val stepsTop = qrTop + QR + 30f
            val expiresTop = stepsTop + stepsHeight + 18f

            // The card never ends above its short-content bottom edge
            val cardBottom = maxOf(1330f, expiresTop + expiresHeight + 40f)

            // Because cardBottom is at least 1330, this is at least 1440, equal to MIN_HEIGHT.
            // toInt drops any fraction.
            val height = (cardBottom + MARGIN_BELOW_CARD).toInt()

            return GiftCardLayout(
                titleTop = titleTop,
                subTop = subTop,
                codeTop = codeTop,
                codeBottom = codeBottom,
                qrTop = qrTop,
                stepsTop = stepsTop,
                expiresTop = expiresTop,
                cardBottom = cardBottom,
                height = height,
            )
        }
    }
}
