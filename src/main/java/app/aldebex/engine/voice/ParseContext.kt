package app.aldebex.engine.voice

import app.aldebex.engine.text.PersianTime
import app.aldebex.model.AddressForm
import app.aldebex.model.Contact
import java.time.LocalDateTime
import java.time.ZoneId

/** Everything the parser resolves against. */
data class ParseContext(
    val now: LocalDateTime,
    val contacts: List<Contact> = emptyList(),
    val apps: List<InstalledApp> = emptyList(),
    val meals: MealTimes = MealTimes(),
    val addressForm: AddressForm = AddressForm.SHOMA,
    val zone: ZoneId = PersianTime.TEHRAN,
    // What Aldebex just asked: a confirmation or a dose answer.
    val expectingConfirmation: Boolean = false,
    val expectingDoseAnswer: Boolean = false,
    // The turn is inside an open "say whatever".
    val expectingTalk: Boolean = false,
)
