/*
 * Pins the wire format of the shared codec aldebexJson: sealed payloads are chosen by a "type"
 * field, a type the code does not know decodes to one shared Unknown object instead of throwing,
 * and an encoded payload reads back equal.
 */
package app.aldebex.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CodecTest {
    @Test
    fun realtimeEnvelopeCarriesATypedEventPayload() {
        // The envelope's "extra" key matches no field, so unknown keys are accepted. The outer
        // payload is picked by "event", and the event's own payload by "sos.raised".
        val env = aldebexJson.decodeFromString(
            RealtimeEnvelope.serializer(),
            """{"id":"e1","at":5,"seniorId":"s1","extra":1,"payload":{"type":"event","event":
               {"id":"ev1","seniorId":"s1","at":5,"actor":{"kind":"SENIOR"},
                "payload":{"type":"sos.raised","sosId":"x","trigger":"BUTTON","hasLocation":true}}}}""",
        )
        val event = (env.payload as RealtimePayload.EventAppended).event
        assertEquals(EventPayload.SosRaised("x", SosTrigger.BUTTON, true), event.payload)
        // The category is not sent in the JSON; it is derived from the payload, with sos.raised
        // giving SOS.
        assertEquals(EventCategory.SOS, event.category)
    }

    @Test
    fun unknownTypesFallBackToUnknown() {
        val env = aldebexJson.decodeFromString(
            RealtimeEnvelope.serializer(),
            """{"id":"e2","at":1,"payload":{"type":"brand.new","x":1}}""",
        )
        // This envelope also has no seniorId, so that field must be optional.
        assertSame(RealtimePayload.Unknown, env.payload)
        val ev = aldebexJson.decodeFromString(
            Event.serializer(),
            """{"id":"ev","seniorId":"s","at":1,"actor":{"kind":"SYSTEM"},"payload":{"type":"later.thing"}}""",
        )
        assertSame(EventPayload.Unknown, ev.payload)
        assertSame(TalkSignal.Unknown, aldebexJson.decodeFromString(TalkSignal.serializer(), """{"type":"zap"}"""))
    }

    @Test
    fun payloadRoundTripsUnderItsTypeTag() {
        val p: EventPayload = EventPayload.ZoneExited("z1", "Home")
        val text = aldebexJson.encodeToString(EventPayload.serializer(), p)
        // The tag is written first, ahead of the payload's own fields.
        assertEquals("""{"type":"zone.exited","zoneId":"z1","zoneName":"Home"}""", text)
        assertEquals(p, aldebexJson.decodeFromString(EventPayload.serializer(), text))
    }
}
