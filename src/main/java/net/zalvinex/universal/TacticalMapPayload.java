/*
 * Serialises a square terrain image for a reward: origin coordinates, side width, and colour and
 * height arrays of width times width ints each. It also holds the length-prefixed int array
 * helpers that the contacts and target payloads reuse; their read limit rejects a bad length
 * before allocating.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Square terrain image with colours and heights. */
public record TacticalMapPayload(String reward, int originX, int originZ, int width, int[] colors, int[] heights)
        implements CustomPacketPayload {
    /**
     * WIDTH equals 2 * RADIUS + 1, a centre cell with 66 cells on each side. It is the largest
     * width accepted and makes the decode limit 133 * 133 = 17689 ints per array.
     */
    public static final int WIDTH = 133;
    public static final int RADIUS = 66;
    public static final CustomPacketPayload.Type<TacticalMapPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "target_map"));
    public static final StreamCodec<ByteBuf, TacticalMapPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
        ByteBufCodecs.STRING_UTF8.encode(buffer, value.reward);
        buffer.writeInt(value.originX);
        buffer.writeInt(value.originZ);
        buffer.writeInt(value.width);
        writeArray(buffer, value.colors);
        writeArray(buffer, value.heights);
    }, buffer -> new TacticalMapPayload(ByteBufCodecs.STRING_UTF8.decode(buffer), buffer.readInt(), buffer.readInt(),
            buffer.readInt(), readArray(buffer, WIDTH * WIDTH), readArray(buffer, WIDTH * WIDTH)));

    /**
     * Derives width from the colour count and fills heights with zeros, so 100 colours give width
     * 10. A count that is not a perfect square, such as 101, truncates to width 10, and the
     * compact constructor then throws because 100 is not 101.
     */
    public TacticalMapPayload(String reward, int originX, int originZ, int[] colors) {
        this(reward, originX, originZ, (int) Math.sqrt(colors.length), colors, new int[colors.length]);
    }

    public TacticalMapPayload {
        // Width must be 2 to 133, and both arrays must be exactly width squared long.
        if (width < 2 || width > WIDTH || colors.length != width * width || heights.length != colors.length) {
            throw new IllegalArgumentException("Invalid terrain image");
        }
        colors = colors.clone();
        heights = heights.clone();
    }

    /**
     * The length goes first so readArray knows how many ints follow.
     */
    static void writeArray(ByteBuf buffer, int[] values) {
        buffer.writeInt(values.length);
        for (int value : values) buffer.writeInt(value);
    }

    /**
     * A negative or over-limit length throws before any allocation.
     */
    static int[] readArray(ByteBuf buffer, int limit) {
        int length = buffer.readInt();
        if (length < 0 || length > limit) throw new IllegalArgumentException("Invalid tactical array");
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = buffer.readInt();
        return values;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
