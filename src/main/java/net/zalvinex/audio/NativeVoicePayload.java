/*
 * Carries one radio event to a client. It names the dimension and the listener entity id it is
 * meant for, and the reward, phase and faction that select the voice clip. It also holds a gate
 * UUID that the client echoes back when done, and a start delay in ticks.
 */
package net.zalvinex.audio;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-authored radio presentation event. */
public record NativeVoicePayload(ResourceLocation dimension, int listenerId, String reward, String phase,
                                 UUID gate, int delay, String faction)
        implements CustomPacketPayload {
    /**
     * Marks an event without a gate: the client queues it behind gated clips and never
     * acknowledges it.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    public static final Type<NativeVoicePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "native_voice"));
    /**
     * Fields are written and read in the same order with the same length caps of 48, 24 and 16
     * characters, so any change must be made on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeVoicePayload> STREAM_CODEC =
            StreamCodec.of((b, p) -> {
                b.writeResourceLocation(p.dimension);
                b.writeVarInt(p.listenerId);
                b.writeUtf(p.reward, 48);
                b.writeUtf(p.phase, 24);
                b.writeUUID(p.gate);
                b.writeVarInt(p.delay);
                b.writeUtf(p.faction, 16);
            }, b -> new NativeVoicePayload(b.readResourceLocation(), b.readVarInt(), b.readUtf(48),
                    b.readUtf(24), b.readUUID(), b.readVarInt(), b.readUtf(16)));

    /**
     * Builds an ungated event with no delay and the faction "specgru".
     */
    public NativeVoicePayload(ResourceLocation dimension, int listenerId, String reward, String phase) {
        this(dimension, listenerId, reward, phase, NONE, 0, "specgru");
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
