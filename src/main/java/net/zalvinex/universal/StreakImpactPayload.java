/*
 * Sends a single float strength to the client under `zalvinex:impact`.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StreakImpactPayload(float strength) implements CustomPacketPayload {
    public static final Type<StreakImpactPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "impact"));
    public static final StreamCodec<ByteBuf, StreakImpactPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeFloat(value.strength), buf -> new StreakImpactPayload(buf.readFloat()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
