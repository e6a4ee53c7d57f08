/*
 * Converts a TimeOfDay to and from a single string, so it appears in serialized data as text like
 * "14:15" rather than an object with hour and minute fields. Writing uses TimeOfDay.toString and
 * reading uses TimeOfDay.parse, so any written value reads back.
 */
package app.aldebex.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Encodes a [TimeOfDay] as its "HH:mm" string. */
object TimeOfDaySerializer : KSerializer<TimeOfDay> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("app.aldebex.model.TimeOfDay", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: TimeOfDay) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): TimeOfDay = try {
        TimeOfDay.parse(decoder.decodeString())
    } catch (e: IllegalArgumentException) {
        // Malformed or out-of-range text such as "24:00" becomes a SerializationException, the
        // error type decoding callers expect.
        throw SerializationException(e.message, e)
    }
}
