/*
 * Sends an earned-reward notice to the client as a custom payload identified by `zalvinex:earned`.
 * The codec writes the reward, count, slot, package flag and faction in a fixed order. The decoder
 * reads them back in that same order, so the writer and reader must change together.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-to-client notice of an earned streak reward. */
public record StreakEarnedPayload(String reward, int count, int slot, boolean packageReward,
                                   String faction) implements CustomPacketPayload {
    public static final Type<StreakEarnedPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "earned"));
    public static final StreamCodec<ByteBuf, StreakEarnedPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, value.reward);
                // `writeInt` always takes four bytes, whatever the value of count and slot.
                buf.writeInt(value.count);
                buf.writeInt(value.slot);
                buf.writeBoolean(value.packageReward);
                ByteBufCodecs.STRING_UTF8.encode(buf, value.faction);
            },
            buf -> new StreakEarnedPayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readInt(),
                    buf.readInt(), buf.readBoolean(), ByteBufCodecs.STRING_UTF8.decode(buf)));

    /** Uses the default "specgru" faction. */
    public StreakEarnedPayload(String reward, int count, int slot, boolean packageReward) {
        this(reward, count, slot, packageReward, "specgru");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
