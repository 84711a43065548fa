/*
 * Describes one tracer for clients: the dimension it belongs to, the id of the source entity, a
 * start point and an offset to the end point, and a profile id. The start is sent as doubles to
 * keep world precision. The offset is sent as floats, and the profile as one byte. from and to
 * rebuild the segment's endpoints from these fields.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record TracerPayload(ResourceLocation dimension, int sourceId, double x, double y, double z,
                            float dx, float dy, float dz, int profile) implements CustomPacketPayload {
    public static final Type<TracerPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "tracer"));
    public static final StreamCodec<ByteBuf, TracerPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The dimension travels as its text form and is parsed back with
                // ResourceLocation.parse on receipt.
                ByteBufCodecs.STRING_UTF8.encode(buffer, payload.dimension().toString());
                buffer.writeInt(payload.sourceId());
                buffer.writeDouble(payload.x()); buffer.writeDouble(payload.y()); buffer.writeDouble(payload.z());
                buffer.writeFloat(payload.dx()); buffer.writeFloat(payload.dy()); buffer.writeFloat(payload.dz());
                // Only the low byte is written and it is read back unsigned. Profiles therefore
                // round-trip only within 0 to 255, a range that TracerDelivery's 0–5 clamp stays
                // inside.
                buffer.writeByte(payload.profile());
            },
            buffer -> new TracerPayload(ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(buffer)),
                    buffer.readInt(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readUnsignedByte()));

    public Vec3 from() { return new Vec3(x, y, z); }
    /**
     * Adds the float offset to the double start. For example, x = 100.0 with dx = 2.5f gives an
     * end x of 102.5.
     */
    public Vec3 to() { return new Vec3(x + dx, y + dy, z + dz); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
