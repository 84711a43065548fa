/*
 * Tells the server that the client finished or dropped the radio clip tied to a gate; the codec
 * writes and reads only the gate UUID.
 */
package net.zalvinex.audio;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record NativeVoiceFinishedPayload(UUID gate) implements CustomPacketPayload {
    public static final Type<NativeVoiceFinishedPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "native_voice_finished"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeVoiceFinishedPayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> b.writeUUID(p.gate), b -> new NativeVoiceFinishedPayload(b.readUUID()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
