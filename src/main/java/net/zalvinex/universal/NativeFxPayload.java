/*
 * Carries one effect to clients: dimension, profile name, position, size and random seed. The
 * codec writes the fields in record order and reads them back in the same order. The compact
 * constructor rejects a null, empty or over-64-character profile. An invalid packet therefore
 * cannot be built for sending, and a decoded empty profile throws on arrival.
 */
package net.zalvinex.universal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record NativeFxPayload(
    ResourceLocation dimension,
    String profile,
    double x,
    double y,
    double z,
    float size,
    long seed
) implements CustomPacketPayload {
    public static final int MAX_PROFILE_LENGTH = 64;
    public static final CustomPacketPayload.Type<NativeFxPayload> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("zalvinex", "native_fx")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFxPayload> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeResourceLocation(packet.dimension);
            // MAX_PROFILE_LENGTH bounds the string on both write and read, matching the length
            // check in validProfile.
            buf.writeUtf(packet.profile, MAX_PROFILE_LENGTH);
            buf.writeDouble(packet.x);
            buf.writeDouble(packet.y);
            buf.writeDouble(packet.z);
            buf.writeFloat(packet.size);
            buf.writeLong(packet.seed);
        },
        buf -> new NativeFxPayload(
            buf.readResourceLocation(),
            buf.readUtf(MAX_PROFILE_LENGTH),
            buf.readDouble(),
            buf.readDouble(),
            buf.readDouble(),
            buf.readFloat(),
            buf.readLong()
        )
    );

    public NativeFxPayload {
        if (!validProfile(profile)) {
            throw new IllegalArgumentException("Invalid native effect profile");
        }
    }

    public static boolean validProfile(final String profile) {
        return profile != null && !profile.isEmpty() && profile.length() <= MAX_PROFILE_LENGTH;
    }

    /**
     * Builds a new Vec3 on every call.
     */
    public Vec3 at() {
        return new Vec3(x, y, z);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
