/*
 * Carries one client input sample: look angles, two movement axes, a bitmask of flags and a
 * sequence number. The codec writes four floats then two ints in declaration order, 24 bytes in
 * all, and reads them back in that same order.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client-predicted kinematics plus edge actions. */
public record TacticalControlPayload(float yaw, float pitch, float forward, float strafe, int flags, int sequence)
    implements CustomPacketPayload {

    /**
     * Each flag is a distinct power of two, bits 0 through 15, and the flags combine with OR.
     * `WEAPON_4` and `WEAPON_5` take bits 14 and 15, after `CYCLE_BACK`.
     */
    public static final int FIRE = 1;
    public static final int SECONDARY = 2;
    public static final int UP = 4;
    public static final int DOWN = 8;
    public static final int BOOST = 16;
    public static final int THERMAL = 32;
    public static final int CYCLE = 64;
    public static final int EXIT = 128;
    public static final int AUTO = 256;
    public static final int FLARES = 512;
    public static final int WEAPON_1 = 1 << 10;
    public static final int WEAPON_2 = 1 << 11;
    public static final int WEAPON_3 = 1 << 12;
    public static final int CYCLE_BACK = 1 << 13;
    public static final int WEAPON_4 = 1 << 14;
    public static final int WEAPON_5 = 1 << 15;

    /**
     * The held and action masks are disjoint and together cover all sixteen flags: four held
     * inputs and twelve actions.
     */
    public static final int HELD_MASK = FIRE | UP | DOWN | BOOST;
    public static final int ACTION_MASK =
            SECONDARY | THERMAL | CYCLE | CYCLE_BACK | EXIT | AUTO | FLARES
            | WEAPON_1 | WEAPON_2 | WEAPON_3 | WEAPON_4 | WEAPON_5;

    /**
     * The payload is identified on the network by this id.
     */
    public static final Type<TacticalControlPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("zalvinex", "control_v2"));

    public static final StreamCodec<ByteBuf, TacticalControlPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeFloat(value.yaw);
                buffer.writeFloat(value.pitch);
                buffer.writeFloat(value.forward);
                buffer.writeFloat(value.strafe);
                buffer.writeInt(value.flags);
                buffer.writeInt(value.sequence);
            },
            buffer -> new TacticalControlPayload(
                    buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                    buffer.readInt(), buffer.readInt())
    );

    /** Creates a payload with sequence 0. */
    public TacticalControlPayload(float yaw, float pitch, float forward, float strafe, int flags) {
        // Delegates with sequence 0.
        this(yaw, pitch, forward, strafe, flags, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
