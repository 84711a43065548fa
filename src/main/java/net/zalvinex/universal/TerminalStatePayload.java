/*
 * Carries the state of the killstreak terminal to the client. This covers the three chosen slot
 * ids, the score-or-kills mode with both counters, a bitmask of ready slots and a flag to open the
 * screen. It also carries per-slot counts and progress, an editable flag, an mgbCount, the faction
 * id and the juggernaut flag. The codec writes the strings with STRING_UTF8 and the rest as
 * fixed-width values, all in declaration order, and decodes them in the same order. The array
 * lengths are not sent, so the compact constructor's rule of three entries per array keeps the two
 * sides in step.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TerminalStatePayload(String slot1, String slot2, String slot3, boolean scoreMode,
                                   int kills, int score, int readyMask, boolean openScreen,
                                   int[] counts, int[] progress, boolean editable, int mgbCount,
                                   String faction, boolean juggernautEnabled)
        implements CustomPacketPayload {
    public static final Type<TerminalStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "terminal_state"));

    /**
     * Any field added to the record must be written and read at the same position in both lambdas.
     * A mismatch would shift every later field.
     */
    public static final StreamCodec<ByteBuf, TerminalStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.slot1());
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.slot2());
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.slot3());
                buffer.writeBoolean(payload.scoreMode());
                buffer.writeInt(payload.kills());
                buffer.writeInt(payload.score());
                buffer.writeInt(payload.readyMask());
                buffer.writeBoolean(payload.openScreen());
                for (int value : payload.counts()) buffer.writeInt(value);
                for (int value : payload.progress()) buffer.writeInt(value);
                buffer.writeBoolean(payload.editable());
                buffer.writeInt(payload.mgbCount());
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.faction());
                buffer.writeBoolean(payload.juggernautEnabled());
            },
            buffer -> new TerminalStatePayload(
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    new int[]{buffer.readInt(), buffer.readInt(), buffer.readInt()},
                    new int[]{buffer.readInt(), buffer.readInt(), buffer.readInt()},
                    buffer.readBoolean(),
                    buffer.readInt(),
                    ByteBufCodecs.STRING_UTF8.decode(buffer),
                    buffer.readBoolean()));

    public TerminalStatePayload(String slot1, String slot2, String slot3,
                                boolean scoreMode, int kills, int score,
                                int readyMask, boolean openScreen) {
        // Derives counts from the low three bits of readyMask, one per slot. For example,
        // readyMask 5 (binary 101) gives counts {1,0,1}. Bits above the third are dropped. The
        // other defaults are zero progress, editable true, mgbCount 0, faction "specgru" and
        // juggernaut off.
        this(slot1,slot2,slot3,scoreMode,kills,score,readyMask,openScreen,
                new int[]{readyMask&1,(readyMask>>1)&1,(readyMask>>2)&1},new int[3],true,0,"specgru",false);
    }
    public TerminalStatePayload {
        // Rejects any other length before the codec can encode it. The decoder always reads
        // exactly three values per array.
        if (counts.length != 3 || progress.length != 3)
            throw new IllegalArgumentException("Three streak slots required");
        // Copies the arrays, so later changes to the caller's arrays do not alter a payload that
        // has already been built.
        counts = counts.clone();
        progress = progress.clone();
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
