/*
 * Tells a client that an aircraft crash has started. It carries the dimension, the entity id, the
 * variant code, the origin, yaw and pitch, and a duration in ticks. The codec writes and reads the
 * fields in one fixed order, so any field change must update both lambdas together.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AircraftCrashPayload(ResourceLocation dimension, int entityId, int variant,
        double x, double y, double z, float yaw, float pitch, int duration) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<AircraftCrashPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "aircraft_crash"));

    /**
     * The decoder reads fields in exactly the order this encoder writes them, with one int, three
     * doubles and two floats after the id.
     */
    public static final StreamCodec<ByteBuf, AircraftCrashPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> {
        ResourceLocation.STREAM_CODEC.encode(buffer, payload.dimension);
        buffer.writeInt(payload.entityId);
        buffer.writeInt(payload.variant);
        buffer.writeDouble(payload.x);
        buffer.writeDouble(payload.y);
        buffer.writeDouble(payload.z);
        buffer.writeFloat(payload.yaw);
        buffer.writeFloat(payload.pitch);
        buffer.writeInt(payload.duration);
    }, buffer -> new AircraftCrashPayload(
            ResourceLocation.STREAM_CODEC.decode(buffer), buffer.readInt(), buffer.readInt(),
            buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
            buffer.readFloat(), buffer.readFloat(), buffer.readInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
