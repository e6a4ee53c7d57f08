/*
 * Builds the fixed catalogue of tools the assistant may call, one spec per tool with a name, risk
 * level, Persian label, English description for the model and a JSON Schema for its arguments. The
 * schemas are assembled at object initialisation by the private helpers at the end, which wrap
 * property objects into one closed object schema. A name map is then derived from the finished
 * list, so the spec for a called tool can be found by name, and the list can be cut down to what a
 * phone at a given contract version understands. The vocabulary lists and length ceilings sit
 * beside the tool names so callers can check arguments against the same values the schemas
 * advertise.
 */
package app.aldebex.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The intent-tool registry: the tools the AI can call and the names this phone acts on.
 */
object AiTools {

    /** The tool contract version this APK knows. */
    const val VERSION = 1

    /**
     * These strings are both the spec names sent to the model and the keys of the name lookup, so
     * a tool call is only matched when the model echoes one of them exactly.
     */
    const val GET_TIME_DATE = "get_time_date"
    const val GET_TODAY_PLAN = "get_today_plan"
    const val GET_MEDICATIONS = "get_medications"
    const val GET_UNREAD_MESSAGES = "get_unread_messages"
    const val GET_STATUS = "get_status"
    const val OPEN_SCREEN = "open_screen"
    const val OPEN_APP = "open_app"
    const val SPEAK_TEXT = "speak_text"
    const val SET_VOICE = "set_voice"
    const val START_READER = "start_reader"
    const val CALL_CONTACT = "call_contact"
    const val SEND_MESSAGE = "send_message"
    const val SET_REMINDER = "set_reminder"
    const val LOG_DOSE = "log_dose"
    const val ANSWER_PROPOSAL = "answer_proposal"
    const val START_SOS = "start_sos"
    const val RECORD_MOOD = "record_mood"

    /** The [OPEN_SCREEN] argument vocabulary. */
    val SCREENS = listOf("home", "meds", "messages", "today", "calls", "reader", "settings", "family")

    /** [SET_VOICE] arguments. */
    val VOICE_RATES = listOf("slower", "faster", "normal")
    /**
     * Used as the enum of the optional "volume" property; the SET_VOICE schema requires neither
     * rate nor volume, so a call may carry either, both or none.
     */
    val VOICE_VOLUMES = listOf("louder", "normal")

    /** [RECORD_MOOD] vocabulary. */
    val MOODS = listOf("good", "ok", "bad")

    /** [LOG_DOSE] vocabulary. */
    val DOSE_STATES = listOf("taken", "snoozed", "unsure")

    /** Length ceilings for tool arguments. */
    const val SPEAK_TEXT_MAX = 4000
    const val MESSAGE_TEXT_MAX = 500
    const val APP_LABEL_MAX = 60
    const val REMINDER_TEXT_MAX = 200

    /** Reminders carry a local datetime this format (no seconds). */
    const val WHEN_FORMAT = "yyyy-MM-ddTHH:mm"

    /** Tools whose results are read back to the person. */
    val READ_BACK = setOf(GET_TODAY_PLAN, GET_MEDICATIONS, GET_UNREAD_MESSAGES)

    /**
     * Read-only R0 tools come first, then R1, R2 and SOS; offeredTo filters without reordering, so
     * callers see this order. Every spec here keeps the default since = 1, so offeredTo(1) returns
     * all 17 and offeredTo(0) returns none.
     */
    val ALL: List<AiToolSpec> = listOf(
        AiToolSpec(
            GET_TIME_DATE, AiToolRisk.R0,
            "ساعت و تاریخ",
            "Current local time, weekday and date on the phone (Persian and Gregorian calendar). Use it for any question about the time, day or date.",
            schema(),
        ),
        AiToolSpec(
            GET_TODAY_PLAN, AiToolRisk.R0,
            "برنامهٔ امروز",
            "Today's plan on the phone: reminders, medication times with today's state (taken / due / missed), and changes the family proposed that wait for an answer, each with its proposalId.",
            schema(),
        ),
        AiToolSpec(
            GET_MEDICATIONS, AiToolRisk.R0,
            "داروها",
            "The person's medications as the family entered them: planId, name, dose as written, times, and today's state of each dose (taken / due / missed / snoozed).",
            schema(),
        ),
        AiToolSpec(
            GET_UNREAD_MESSAGES, AiToolRisk.R0,
            "پیام‌های تازه",
            "Unread messages from family members: sender name and text (or that it is a voice message or a photo).",
            schema(),
        ),
        AiToolSpec(
            GET_STATUS, AiToolRisk.R0,
            "وضعیت گوشی",
            "Phone status: battery percent, whether it is charging, and whether the phone is connected to the internet.",
            schema(),
        ),
        AiToolSpec(
            OPEN_SCREEN, AiToolRisk.R1,
            "باز کردن صفحه",
            "Open a screen of the Fanoos launcher: home, meds (medicines), messages, today (today's plan), calls, reader (read a page with the camera), settings, family (family circle).",
            schema("screen" to enumProp("The screen to open.", SCREENS)),
        ),
        AiToolSpec(
            OPEN_APP, AiToolRisk.R1,
            "باز کردن برنامه",
            "Open an installed app by the name the person said, e.g. «تلگرام» or «واتساپ». The phone finds the app and says so if it is not installed.",
            schema("label" to stringProp("The app name as the person said it.")),
        ),
        AiToolSpec(
            SPEAK_TEXT, AiToolRisk.R1,
            "خواندن متن",
            "Read a text aloud word for word: a message, today's plan, or anything longer than two short sentences from a tool result.",
            schema("text" to stringProp("The exact text to read aloud, in Persian.")),
        ),
        AiToolSpec(
            SET_VOICE, AiToolRisk.R1,
            "صدای گوشی",
            "Make the assistant's voice slower, faster or normal, and/or louder or normal, when the person asks for it.",
            schema(
                "rate" to enumProp("Speaking speed.", VOICE_RATES),
                "volume" to enumProp("Loudness.", VOICE_VOLUMES),
                required = emptyList(),
            ),
        ),
        AiToolSpec(
            START_READER, AiToolRisk.R1,
            "خواندن کاغذ",
            "Open the camera reader so the person can photograph a page, a label or a letter and hear it read aloud.",
            schema(),
        ),
        AiToolSpec(
            RECORD_MOOD, AiToolRisk.R1,
            "ثبت حال",
            "Record how the person feels today when they tell you (good / ok / bad). Not for emergencies: danger or feeling very unwell is start_sos.",
            schema("mood" to enumProp("How they feel.", MOODS)),
        ),
        AiToolSpec(
            CALL_CONTACT, AiToolRisk.R2,
            "تماس",
            "Call one of the person's contacts. The phone confirms by voice before dialing.",
            schema("contactId" to stringProp("The id of the contact from the contact list, copied exactly.")),
        ),
        AiToolSpec(
            SEND_MESSAGE, AiToolRisk.R2,
            "فرستادن پیام",
            "Send a text message to one contact. The phone reads it back and waits for a «بله» before sending.",
            schema(
                "contactId" to stringProp("The id of the contact from the contact list, copied exactly."),
                "text" to stringProp("The message in the person's own words, written to the recipient, e.g. «دیر میام»."),
            ),
        ),
        AiToolSpec(
            SET_REMINDER, AiToolRisk.R2,
            "یادآوری",
            "Set a one-time reminder on the phone. The phone reads it back and waits for a «بله».",
            schema(
                "text" to stringProp("What to remind, short Persian, e.g. «قرص فشار»."),
                "when" to stringProp("Local date and time in the future, format yyyy-MM-ddTHH:mm (24-hour)."),
            ),
        ),
        AiToolSpec(
            LOG_DOSE, AiToolRisk.R2,
            "ثبت دارو",
            "Record today's dose of one medication: taken, snoozed (remind again later) or unsure. planId comes from get_medications or get_today_plan.",
            schema(
                "planId" to stringProp("The planId from an earlier tool result."),
                "state" to enumProp("What happened with the dose.", DOSE_STATES),
            ),
        ),
        AiToolSpec(
            ANSWER_PROPOSAL, AiToolRisk.R2,
            "پاسخ به پیشنهاد خانواده",
            "Accept or decline a change the family proposed (listed by get_today_plan). The phone confirms first.",
            schema(
                "proposalId" to stringProp("The proposalId from an earlier tool result."),
                "accept" to buildJsonObject {
                    // Built inline because stringProp and enumProp only produce string types; it
                    // is still required, since the schema call lists both properties and passes no
                    // required list.
                    put("type", "boolean")
                    put("description", "true = accept, false = decline.")
                },
            ),
        ),
        AiToolSpec(
            START_SOS, AiToolRisk.SOS,
            "کمک فوری",
            "Start the emergency help flow: the phone shows a countdown the person can cancel, then alerts the family. Use it when they ask for urgent help or describe danger, a fall, pain, trouble breathing or feeling very unwell.",
            schema(),
        ),
    )

    /**
     * Must stay below ALL: object properties initialise top to bottom, and ALL would still be null
     * if this ran first. On a duplicate name associateBy keeps the later spec.
     */
    private val byName = ALL.associateBy { it.name }

    /** The spec for [name], or null for an unknown tool. */
    fun byName(name: String): AiToolSpec? = byName[name]

    /** The tools available to a phone at [phoneVersion]. */
    fun offeredTo(phoneVersion: Int): List<AiToolSpec> = ALL.filter { it.since <= phoneVersion }

    /**
     * Produces {"type":"string","description":…} with no length or pattern limit, so the
     * WHEN_FORMAT layout and the length ceilings reach the model only as wording in descriptions.
     */
    private fun stringProp(description: String): JsonObject = buildJsonObject {
        put("type", "string")
        put("description", description)
    }

    /**
     * Values go into "enum" in list order; enumProp("How they feel.", MOODS) gives
     * {"type":"string","description":"How they feel.","enum":["good","ok","bad"]}.
     */
    private fun enumProp(description: String, values: List<String>): JsonObject = buildJsonObject {
        put("type", "string")
        put("description", description)
        putJsonArray("enum") { values.forEach { add(it) } }
    }

    /** Every property is required unless [required] says otherwise. */
    private fun schema(
        vararg properties: Pair<String, JsonObject>,
        required: List<String> = properties.map { it.first },
    ): JsonObject = buildJsonObject {
        // The required default is computed from the vararg names, so SEND_MESSAGE yields required
        // ["contactId","text"], while SET_VOICE overrides it with an empty list.
        put("type", "object")
        // Properties keep their argument order; a repeated name would overwrite the earlier entry
        // in the built object.
        putJsonObject("properties") { properties.forEach { (name, prop) -> put(name, prop) } }
        // A no-argument call such as schema() writes an empty properties object and an empty
        // required array rather than omitting them.
        putJsonArray("required") { required.forEach { add(it) } }
        // Closes the object, so a validator following the schema rejects any argument key not
        // declared above, including any argument at all for the parameterless tools.
        put("additionalProperties", false)
    }
}
