/*
 * Carries one positioned sound from server to client: the dimension it belongs to, the sound id,
 * world coordinates, volume, pitch and a radius. The codec writes the record's fields and reads
 * them back into the constructor, and type() returns the single shared TYPE id
 * "zalvinex:support_sound" that identifies this payload.
 */
package net.zalvinex.audio;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SupportSoundPayload(ResourceLocation dimension, ResourceLocation sound, double x, double y, double z, float volume, float pitch, float radius)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SupportSoundPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "support_sound"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SupportSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Field order here must match the read lambda below exactly (two resource
                // locations, three doubles, three floats); reordering only one side shifts every
                // later field and corrupts the values.
                buffer.writeResourceLocation(payload.dimension);
                buffer.writeResourceLocation(payload.sound);
                buffer.writeDouble(payload.x);
                buffer.writeDouble(payload.y);
                buffer.writeDouble(payload.z);
                buffer.writeFloat(payload.volume);
                buffer.writeFloat(payload.pitch);
                buffer.writeFloat(payload.radius);
            },
            buffer -> new SupportSoundPayload(
                    buffer.readResourceLocation(),
                    buffer.readResourceLocation(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readFloat()
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
