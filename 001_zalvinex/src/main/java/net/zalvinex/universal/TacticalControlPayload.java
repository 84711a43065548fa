/*
 * Serialises one mounted-camera control snapshot as four floats and two ints in a fixed order, 24
 * bytes in all, with key states packed as bit flags and a sequence number.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Mounted-camera control snapshot. */
public record TacticalControlPayload(float yaw, float pitch, float forward, float strafe, int flags, int sequence)
        implements CustomPacketPayload {
    /**
     * Each flag is a distinct power of two, so flags combine with OR and are tested with AND; for
     * example, FIRE | BOOST = 17.
     */
    public static final int FIRE = 1, SECONDARY = 2, UP = 4, DOWN = 8, BOOST = 16, THERMAL = 32, CYCLE = 64,
            EXIT = 128, AUTO = 256, FLARES = 512, WEAPON_1 = 1024, WEAPON_2 = 2048, WEAPON_3 = 4096,
            CYCLE_BACK = 8192;
    /** Continuous keys; all other flags are edge actions. */
    public static final int HELD_MASK = BOOST | UP | DOWN | FIRE | SECONDARY;
    /**
     * ACTION_MASK and HELD_MASK share no bit, and between them they cover all fourteen flags.
     */
    public static final int ACTION_MASK = THERMAL | CYCLE | EXIT | AUTO | FLARES | WEAPON_1 | WEAPON_2 | WEAPON_3
            | CYCLE_BACK;
    public static final CustomPacketPayload.Type<TacticalControlPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "control"));
    /**
     * The decoder reads fields in the order they are written, relying on Java's left-to-right
     * evaluation of constructor arguments; reordering either side would shift every later field.
     */
    public static final StreamCodec<ByteBuf, TacticalControlPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
        buffer.writeFloat(value.yaw);
        buffer.writeFloat(value.pitch);
        buffer.writeFloat(value.forward);
        buffer.writeFloat(value.strafe);
        buffer.writeInt(value.flags);
        buffer.writeInt(value.sequence);
    }, buffer -> new TacticalControlPayload(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
            buffer.readFloat(), buffer.readInt(), buffer.readInt()));

    /**
     * Sends sequence 0.
     */
    public TacticalControlPayload(float yaw, float pitch, float forward, float strafe, int flags) {
        this(yaw, pitch, forward, strafe, flags, 0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
