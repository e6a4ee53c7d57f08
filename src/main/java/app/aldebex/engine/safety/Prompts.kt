package app.aldebex.engine.safety

import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.voice.ActionProposal
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.Questions
import app.aldebex.model.AddressForm

/** The spoken Persian lines of the safety gate, in the senior's form of address. */
object Prompts {
    private fun say(form: AddressForm) = if (form == AddressForm.TO) "بگو" else "بگویید"

    fun sos(seconds: Int, form: AddressForm) =
        "تا ${PersianDigits.toPersian(seconds)} ثانیهٔ دیگر کمک خبر می‌شود. برای لغو ${say(form)} «نه»."

    fun neverByVoice(form: AddressForm) =
        "این کار با صدا انجام نمی‌شود. از خانواده کمک ${if (form == AddressForm.TO) "بگیر" else "بگیرید"}."

    fun notUnderstood(form: AddressForm) = Questions.notUnderstood(form).prompt

    fun moduleOff() = "این بخش خاموش است."

    /** A cancel window: the action goes ahead unless the senior says no. */
    fun announce(p: ActionProposal, form: AddressForm) = "${what(p)}. برای لغو ${say(form)} «نه»."

    fun ask(p: ActionProposal, form: AddressForm) = "${what(p)}؟ ${say(form)} «بله» یا «نه»."

    fun areYouSure(form: AddressForm) = if (form == AddressForm.TO) "مطمئنی؟" else "مطمئن هستید؟"

    private fun what(p: ActionProposal): String {
        val s = p.slots
        val who = s.contactName ?: s.phoneNumber?.let { PersianDigits.toPersian(it) } ?: s.recipientPhrase.orEmpty()
        return when (p.intent) {
            Intent.CALL -> "تماس با $who"
            Intent.MESSAGE -> "پیام به $who"
            Intent.DOSE_TAKEN -> "داروی این نوبت خورده شد"
            Intent.DOSE_SNOOZE -> "یادآوری دارو ${PersianDigits.toPersian(s.minutes ?: 10)} دقیقهٔ دیگر"
            Intent.SET_REMINDER -> "یادآوری ${s.atText.orEmpty()}"
            Intent.OPEN_APP -> "باز کردن ${s.appLabel.orEmpty()}"
            else -> p.utterance
        }
    }
}
