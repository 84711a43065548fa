/*
 * Sends a countdown update for an "mgb" strike to clients: dimension, strike UUID, game time,
 * remaining count, position and caller name. The writer and reader handle the fields in the same
 * record order, so a field change must touch both lambdas.
 */
package net.zalvinex.universal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MgbCountdownPayload(
    ResourceLocation dimension, UUID strike, long gameTime, int remaining,
    double x, double y, double z, String caller
) implements CustomPacketPayload {
    public static final Type<MgbCountdownPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("zalvinex", "mgb_countdown")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MgbCountdownPayload> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
            buf.writeResourceLocation(v.dimension);
            buf.writeUUID(v.strike);
            buf.writeLong(v.gameTime);
            // A VarInt takes one byte for values 0 to 127, so small countdown numbers stay
            // compact.
            buf.writeVarInt(v.remaining);
            buf.writeDouble(v.x);
            buf.writeDouble(v.y);
            buf.writeDouble(v.z);
            // The 64-character cap applies both ways: a longer caller fails to encode, and the
            // reader rejects longer strings.
            buf.writeUtf(v.caller, 64);
        },
        buf -> new MgbCountdownPayload(
            buf.readResourceLocation(),
            buf.readUUID(),
            buf.readLong(),
            buf.readVarInt(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readUtf(64)
        )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
