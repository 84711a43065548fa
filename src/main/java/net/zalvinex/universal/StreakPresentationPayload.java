/*
 * Sends the reward name, stage name and duration to the client under `zalvinex:presentation`.
 * These are encoded as two UTF-8 strings followed by an int.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client presentation stage of a streak reward. */
public record StreakPresentationPayload(String reward, String stage, int duration) implements CustomPacketPayload {
    public static final Type<StreakPresentationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "presentation"));
    public static final StreamCodec<ByteBuf, StreakPresentationPayload> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, packet.reward);
                ByteBufCodecs.STRING_UTF8.encode(buf, packet.stage);
                buf.writeInt(packet.duration);
            },
            buf -> new StreakPresentationPayload(ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.STRING_UTF8.decode(buf), buf.readInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
