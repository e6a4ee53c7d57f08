package app.aldebex.family.gift

import app.aldebex.model.SetupPackCreated

/** Events from the gift screen. Sealed, so `when` over it is exhaustive. */
sealed interface GiftEvent {
    /** A setup pack was created. */
    data class Created(
        val pack: SetupPackCreated,
        /** How the recipient is addressed. */
        val addressAs: String,
    ) : GiftEvent
}
