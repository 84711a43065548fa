/*
 * Custom network payload under the id "zalvinex:bonus" carrying a queue string and the mgb flag.
 * The codec writes the string as UTF-8 and then the boolean, and reads them back in the same
 * order, so both sides must keep that order.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BonusStatePayload(String queue, boolean mgb) implements CustomPacketPayload {
    public static final Type<BonusStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "bonus"));
    public static final StreamCodec<ByteBuf, BonusStatePayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { ByteBufCodecs.STRING_UTF8.encode(b, p.queue); b.writeBoolean(p.mgb); },
            b -> new BonusStatePayload(ByteBufCodecs.STRING_UTF8.decode(b), b.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
