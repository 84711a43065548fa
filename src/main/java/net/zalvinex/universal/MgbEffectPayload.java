/*
 * Sends an "mgb" strike effect state to clients under the id zalvinex:nuclear_effect: dimension,
 * strike UUID, an age counter and a position. The fields are written and read in the same record
 * order, so both lambdas must change together.
 */
package net.zalvinex.universal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MgbEffectPayload(
        ResourceLocation dimension,
        UUID strike,
        int age,
        double x,
        double y,
        double z) implements CustomPacketPayload {
    public static final Type<MgbEffectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "nuclear_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MgbEffectPayload> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeResourceLocation(v.dimension);
                buf.writeUUID(v.strike);
                // As a VarInt, an age of 0 to 127 takes one byte.
                buf.writeVarInt(v.age);
                buf.writeDouble(v.x);
                buf.writeDouble(v.y);
                buf.writeDouble(v.z);
            },
            buf -> new MgbEffectPayload(
                    buf.readResourceLocation(), buf.readUUID(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
