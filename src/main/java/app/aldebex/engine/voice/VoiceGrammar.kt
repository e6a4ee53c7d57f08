package app.aldebex.engine.voice

import app.aldebex.model.Contact

/**
 * What the recogniser is listening for: the fixed commands plus phrases built from contact names.
 */
object VoiceGrammar {

    /** Catch-all entry appended to the phrase list. */
    const val UNKNOWN = "[unk]"

    /** How many contacts the phrase list expands for. */
    const val MAX_CONTACTS = 12

    /**
     * Each name yields itself plus seven call and message templates, so a contact with two names
     * adds up to 16 phrases before duplicates are dropped.
     */
    fun phrases(contacts: List<Contact>): List<String> {
        // Contacts past the first MAX_CONTACTS, in list order, get no phrases.
        val known = contacts.take(MAX_CONTACTS).flatMap { contact ->
            names(contact).flatMap { name ->
                listOf(
                    name,
                    "به $name زنگ بزن",
                    "زنگ بزن به $name",
                    "$name رو بگیر",
                    "به $name بگو",
                    "به $name پیام بده",
                    "برای $name بنویس",
                    "با $name تماس بگیر",
                )
            }
        }
        val commands = COMMANDS.map(::lexicon)
        // distinct keeps first occurrences, so commands stay ahead of contact phrases; UNKNOWN is
        // added after it and is always the last entry.
        return (commands + known).distinct() + UNKNOWN
    }

    /** Names a contact can be called by. */
    fun names(contact: Contact): List<String> =
        (listOf(contact.name) + contact.aliases + listOfNotNull(contact.relation))
            .map(String::trim)
            .filter(String::isNotEmpty)
            .flatMap { name ->
                // With the half-space, without it, and with a space in its place.
                listOf(name, name.replace("\u200c", ""), name.replace('\u200c', ' '))
            }
            .map(::lexicon)
            .distinct()

    /** Normalises Arabic letter forms to Persian ones and collapses whitespace. */
    fun lexicon(text: String): String =
        text.replace('ي', 'ی')
            .replace('ك', 'ک')
            .replace('ى', 'ی')
            .replace("ۀ", "ه")
            .replace("\u0654", "")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled; a"b becomes "a\"b".
     */
    fun json(phrases: List<String>): String =
        phrases.joinToString(separator = ",", prefix = "[", postfix = "]") { phrase ->
            "\"" + phrase.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        }

    /** The assistant's fixed command phrases. */
    val COMMANDS = listOf(
        "بله", "آره", "نه", "نخیر", "باشه", "درسته",
        "بفرست", "نفرست",
        "بی\u200cخیال", "ولش کن", "لغو کن", "اون یکی", "همونو بفرست",
        "تکرار کن", "دوباره بگو", "یه بار دیگه بگو", "چی گفتی", "نفهمیدم",
        "بلندتر", "بلندتر بگو", "نمی\u200cشنوم",
        "آهسته\u200cتر", "آهسته\u200cتر بگو", "یواش\u200cتر", "یواش\u200cتر بگو", "آرومتر",
        "تندتر", "تندتر بگو", "سریع\u200cتر",
        "ساکت", "ساکت شو", "بس کن",
        "راهنما", "چی بگم", "چی می\u200cتونم بگم",

        "خانه", "خونه", "برو خونه", "برو خانه", "صفحه اصلی", "برگرد",
        "داروها", "برو داروها", "پیام\u200cها", "برو پیام\u200cها", "تماس", "تنظیمات", "خانواده",
        "برام بخون", "اینو برام بخون", "چی نوشته", "ساعت چنده", "ساعت چند است",
        "امروز چندمه", "امروز چند شنبه است", "امروز چه برنامه\u200cای دارم", "برنامه امروز",
        "امروز چیکار دارم", "پیام\u200cهام رو بخون", "پیام\u200cهام رو بگو", "پیامامو بخون",
        "چه پیامی دارم", "داروم رو خوردم", "قرصم رو خوردم", "خوردم", "نخوردم",
        "یادم نیست", "یادم نمیاد", "ده دقیقه دیگه", "پنج دقیقه دیگه", "یه ربع دیگه",
        "بعدا", "هنوز نه", "کمک", "کمکم کن", "حالم بده",
        "افتادم", "به دادم برسید",
        "زنگ بزن", "پیام بده", "یادم بنداز",
    )
}
