package app.aldebex.family.demo

import app.aldebex.designsystem.edition.Edition

/**
 * بازیگران و مقصدهای نمایشی.
 */
class DemoCast(
    /** مقصدِ سالمندِ خانواده. */
    val address: String,       // مادرجان
    val displayName: String,   // ملوک رضایی
    val relation: String,      // مادرم
    /** عضوِ دیگرِ خانواده. */
    val otherMember: String,   // سارا
    val doctor: String,        // دکتر رضایی
    val visitZone: String,     // خانهٔ مریم
    val secondAddress: String, // باباجون
    val secondRelation: String,// پدرم
    val memberToSecond: String,// پسرم
) {
    /**
     * A child is looked up by exact name, so renamed children fall through to the next choice.
     */
    companion object {
        /** عضوِ پیش‌فرضِ هر خانواده. */
        const val DEFAULT_MEMBER = "علی"

        /** «وحید» اگر در خانواده باشد، وگرنه نخستین کودک، وگرنه «علی». */
        fun defaultMember(edition: Edition?): String =
            edition?.child("وحید")?.name ?: edition?.children?.firstOrNull()?.name ?: DEFAULT_MEMBER

        /** نسخهٔ دنیای نمایش. */
        const val EDITION_WORLD_VERSION = 2

        /** نسخهٔ استاندارد، وقتی نسخه‌ای در کار نیست. */
        private val standard = DemoCast(
            address = "مادرجان",
            displayName = "ملوک رضایی",
            relation = "مادرم",
            otherMember = "سارا",
            doctor = "دکتر رضایی",
            visitZone = "خانه\u0654 مریم",
            secondAddress = "باباجون",
            secondRelation = "پدرم",
            memberToSecond = "پسرم",
        )

        /**
         * بازیگرانِ نمایش از روی نسخهٔ فعال؛ بدونِ نسخه، نسخهٔ استاندارد.
         */
        fun of(edition: Edition?, myName: String): DemoCast {
            // Every caller without an edition gets the same shared instance.
            if (edition == null) return standard
            val kids = edition.children
            // names keeps the order of edition.children. Preferred names are listed again in
            // front, so the first entry that is not myName wins and duplicates do no harm.
            val names = kids.map { it.name }
            // عضوِ دیگر: «علی» یا «وحید» اگر در خانواده باشند، وگرنه نخستین کودکی که خودِ کاربر نیست.
            val other = (listOf(DEFAULT_MEMBER, "وحید").filter { it in names } + names).firstOrNull { it != myName }
                ?: DEFAULT_MEMBER
            // «نرگس» اگر باشد، وگرنه آخرین کودک، وگرنه «دخترم».
            val doughter = edition.child("نرگس")?.name ?: names.lastOrNull() ?: "دخترم"
            // Only the senior's address and name come from the edition. The relation, doctor and
            // second-senior fields are fixed for every edition.
            return DemoCast(
                address = edition.seniorAddress,
                displayName = edition.seniorDisplayName,
                relation = "پدرم",
                otherMember = other,
                doctor = "دکتر امینی",
                visitZone = "خانه\u0654 $doughter",
                secondAddress = "عموجان",
                secondRelation = "عمویم",
                memberToSecond = "برادرزاده\u200cام",
            )
        }
    }
}
