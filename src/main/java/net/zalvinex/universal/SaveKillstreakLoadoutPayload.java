/*
 * Network payload that carries three killstreak reward ids and a faction name, encoded as four
 * UTF-8 strings.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Three-slot killstreak loadout together with a faction. */
public record SaveKillstreakLoadoutPayload(String slot1, String slot2, String slot3, String faction) implements CustomPacketPayload {
    /** Uses the "specgru" faction. */
    public SaveKillstreakLoadoutPayload(String slot1, String slot2, String slot3) {
        // Callers that send only the three slots get this fixed faction value.
        this(slot1, slot2, slot3, "specgru");
    }
    public static final CustomPacketPayload.Type<SaveKillstreakLoadoutPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "save_killstreak_loadout"));
    /**
     * Fields are written and read in the order slot1, slot2, slot3, faction; both ends must agree
     * on this order.
     */
    public static final StreamCodec<ByteBuf, SaveKillstreakLoadoutPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SaveKillstreakLoadoutPayload::slot1,
            ByteBufCodecs.STRING_UTF8, SaveKillstreakLoadoutPayload::slot2,
            ByteBufCodecs.STRING_UTF8, SaveKillstreakLoadoutPayload::slot3,
            ByteBufCodecs.STRING_UTF8, SaveKillstreakLoadoutPayload::faction,
            SaveKillstreakLoadoutPayload::new);
    /**
     * Returns the shared TYPE so the networking layer can match this payload to its id.
     */
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
