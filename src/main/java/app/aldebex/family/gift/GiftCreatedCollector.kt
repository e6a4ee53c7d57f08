package app.aldebex.family.gift

import app.aldebex.family.core.GiftCodes
import kotlinx.coroutines.flow.FlowCollector

// Forwards a created gift pack's code, expiry, address form and QR payload to the caller.
internal class GiftCreatedCollector(
    private val onCreated: (String, Long, String, String) -> Unit,
) : FlowCollector<GiftEvent> {
    override suspend fun emit(value: GiftEvent) {
        // Every other event is ignored, so the callback runs only for created packs.
        if (value is GiftEvent.Created) {
            // The last argument comes from GiftCodes combining the code and pack payload.
            onCreated(
                value.pack.code,
                value.pack.expiresAt,
                value.addressAs,
                GiftCodes.qrPayload(value.pack.code, value.pack.qrPayload),
            )
        }
    }
}
