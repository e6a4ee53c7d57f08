/*
 * Builds the app's shared Json codec; aldebexJson plugs in these fallback deserializers, so
 * decoding picks a subclass by its "type" key and tolerates unknown keys, types and enum values.
 */
package app.aldebex.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/** Shared codec; unknown polymorphic types fall back to each hierarchy's Unknown case. */
val AldebexSerializersModule = SerializersModule {
    polymorphicDefaultDeserializer(EventPayload::class) { EventPayload.Unknown.serializer() }
    polymorphicDefaultDeserializer(RealtimePayload::class) { RealtimePayload.Unknown.serializer() }
    polymorphicDefaultDeserializer(RealtimeClientMessage::class) { RealtimeClientMessage.Unknown.serializer() }
    polymorphicDefaultDeserializer(ConfigChange::class) { ConfigChange.Unknown.serializer() }
    polymorphicDefaultDeserializer(BlueprintOp::class) { BlueprintOp.Unknown.serializer() }
    polymorphicDefaultDeserializer(CommandResult::class) { CommandResult.Unknown.serializer() }
    polymorphicDefaultDeserializer(AiBlock::class) { AiBlock.Unknown.serializer() }
    polymorphicDefaultDeserializer(TalkSignal::class) { TalkSignal.Unknown.serializer() }
}

val aldebexJson: Json = Json {
    ignoreUnknownKeys = true
    // A null or unrecognised value for a property with a default decodes as that default, so an
    // unknown Heartbeat network becomes null.
    coerceInputValues = true
    // Null properties are left out of output, while defaults such as pendingOutbox = 0 are still
    // written.
    explicitNulls = false
    encodeDefaults = true
    classDiscriminator = "type"
    serializersModule = AldebexSerializersModule
}
