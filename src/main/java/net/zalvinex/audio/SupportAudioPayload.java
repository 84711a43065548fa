/*
 * Network message carrying one level's audio-source snapshot: the dimension id plus up to 128
 * per-unit sources. The codec writes each source's fields in a fixed order, and the reader must
 * consume them in exactly that order. Both the constructor and the decoder enforce the 128 limit.
 */
package net.zalvinex.audio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SupportAudioPayload(ResourceLocation dimension, List<SupportAudioPayload.Source> sources) implements CustomPacketPayload {
    /**
     * `kind` is a `Kind` ordinal, so both sides need the same enum order. As filled by
     * `SupportAudio`, `speed` is blocks per second while `vx`/`vy`/`vz` are blocks per tick.
     */
    public record Source(int entityId, int kind, double x, double y, double z, float aimYaw, float speed,
                         float flightYaw, float flightPitch, int clock, int stage, boolean departing,
                         float vx, float vy, float vz) {}
    /**
     * Copies the list so the record cannot change afterwards, and rejects more than 128 sources.
     */
    public SupportAudioPayload { sources = List.copyOf(sources); if (sources.size() > 128) throw new IllegalArgumentException("Too many audio sources"); }
    public static final Type<SupportAudioPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "support_audio"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SupportAudioPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
        buffer.writeResourceLocation(value.dimension()); buffer.writeVarInt(value.sources().size());
        for (Source s : value.sources()) { buffer.writeVarInt(s.entityId()); buffer.writeVarInt(s.kind()); buffer.writeDouble(s.x()); buffer.writeDouble(s.y()); buffer.writeDouble(s.z()); buffer.writeFloat(s.aimYaw()); buffer.writeFloat(s.speed()); buffer.writeFloat(s.flightYaw()); buffer.writeFloat(s.flightPitch()); buffer.writeVarInt(s.clock()); buffer.writeVarInt(s.stage()); buffer.writeBoolean(s.departing()); buffer.writeFloat(s.vx()); buffer.writeFloat(s.vy()); buffer.writeFloat(s.vz()); }
    }, buffer -> {
        ResourceLocation dimension = buffer.readResourceLocation(); int count = buffer.readVarInt();
        // The count is checked before the list is allocated, so a corrupt count fails fast instead
        // of reserving a huge list.
        if (count < 0 || count > 128) throw new IllegalArgumentException("Invalid audio source count");
        List<Source> sources = new ArrayList<>(count);
        // Constructor arguments follow the write order in the encoder; reordering either side
        // breaks decoding.
        for (int i = 0; i < count; i++) sources.add(new Source(buffer.readVarInt(), buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
        return new SupportAudioPayload(dimension, sources);
    });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
