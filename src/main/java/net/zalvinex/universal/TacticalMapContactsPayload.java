/*
 * Sends a reward id with a flat array of contact values in groups of five. It reuses the
 * length-prefixed int array format of TacticalMapPayload.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Small contact update kept separate from the large terrain image. */
public record TacticalMapContactsPayload(String reward, int[] contacts) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TacticalMapContactsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "target_contacts"));
    /**
     * Decoding caps the array at 1280 ints before allocating, and the constructor then demands a
     * multiple of five, so at most 256 contacts fit.
     */
    public static final StreamCodec<ByteBuf, TacticalMapContactsPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
        ByteBufCodecs.STRING_UTF8.encode(buffer, value.reward);
        TacticalMapPayload.writeArray(buffer, value.contacts);
    }, buffer -> new TacticalMapContactsPayload(ByteBufCodecs.STRING_UTF8.decode(buffer),
            TacticalMapPayload.readArray(buffer, 1280)));
    public TacticalMapContactsPayload {
        // Every decode ends here too, so both sides apply the check: 10 values pass, 12 throw. The
        // clone gives the record its own array.
        if (contacts.length > 1280 || contacts.length % 5 != 0) throw new IllegalArgumentException("Invalid map contacts");
        contacts = contacts.clone();
    }
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
