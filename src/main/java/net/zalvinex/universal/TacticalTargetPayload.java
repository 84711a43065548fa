/*
 * Serialises up to six point ints, up to three headings and a cancel flag. The convenience
 * constructor reads the points as pairs and gives every pair one shared heading.
 */
package net.zalvinex.universal;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** At most three target points, each with a heading. */
public record TacticalTargetPayload(int[] points, float[] headings, boolean cancel) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TacticalTargetPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("zalvinex", "target"));
    /**
     * Headings carry their own count, which decoding checks against 0 to 3; points are read with a
     * limit of six ints.
     */
    public static final StreamCodec<ByteBuf, TacticalTargetPayload> STREAM_CODEC = StreamCodec.of((buffer, value) -> {
        TacticalMapPayload.writeArray(buffer, value.points);
        buffer.writeInt(value.headings.length);
        for (float heading : value.headings) buffer.writeFloat(heading);
        buffer.writeBoolean(value.cancel);
    }, buffer -> {
        int[] points = TacticalMapPayload.readArray(buffer, 6);
        int count = buffer.readInt();
        if (count < 0 || count > 3) throw new IllegalArgumentException("Invalid heading count");
        float[] headings = new float[count];
        for (int i = 0; i < count; i++) headings[i] = buffer.readFloat();
        return new TacticalTargetPayload(points, headings, buffer.readBoolean());
    });

    /**
     * Makes one copy of heading per pair of ints in points: four ints give two headings, and five
     * ints also give two because the division truncates.
     */
    public TacticalTargetPayload(int[] points, float heading, boolean cancel) {
        this(points, uniform(points.length / 2, heading), cancel);
    }

    public TacticalTargetPayload {
        // Every construction, decoding included, throws beyond six ints or three headings; the
        // clones give the record its own arrays.
        if (points.length > 6 || headings.length > 3) throw new IllegalArgumentException("Too many targets");
        points = points.clone();
        headings = headings.clone();
    }

    private static float[] uniform(int count, float heading) {
        float[] values = new float[count];
        Arrays.fill(values, heading);
        return values;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
