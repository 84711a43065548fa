/*
 * Maps research node indices 0 to 63 onto bits of low and 64 to 127 onto high. It offers set
 * operations that return new masks, and a fixed 16-byte network codec.
 */
package net.zalvinex.universal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Set of research nodes held as a 128-bit mask split into two longs. */
public record ResearchMask(long low, long high) {
    public static final int CAPACITY = 128;

    public static final ResearchMask EMPTY = new ResearchMask(0L, 0L);
    /**
     * Writes low then high, and reads them back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResearchMask> STREAM_CODEC =
            StreamCodec.of((buffer, mask) -> {
                buffer.writeLong(mask.low);
                buffer.writeLong(mask.high);
            }, buffer -> new ResearchMask(buffer.readLong(), buffer.readLong()));

    /**
     * For count 0, low is special-cased because Java masks a shift of 64 to 0, so -1L >>> 64 would
     * stay -1. Example: count 70 gives low -1 and high -1L >>> 58, the lowest 6 bits.
     */
    public static ResearchMask first(int count) {
        if (count < 0 || count > CAPACITY) {
            throw new IllegalArgumentException("Research node count outside capacity: " + count);
        }
        long low = count >= 64 ? -1L : count == 0 ? 0L : -1L >>> (64 - count);
        long high = count <= 64 ? 0L : -1L >>> (128 - count);
        return new ResearchMask(low, high);
    }

    public static ResearchMask single(int index) {
        if (index < 0 || index >= CAPACITY) {
            throw new IllegalArgumentException("Research node index outside capacity: " + index);
        }
        return index < 64
                ? new ResearchMask(1L << index, 0L)
                : new ResearchMask(0L, 1L << (index - 64));
    }

    /**
     * Out-of-range indices return false instead of throwing as single does.
     */
    public boolean contains(int index) {
        return index >= 0 && index < CAPACITY && (index < 64
                ? (low & (1L << index)) != 0L
                : (high & (1L << (index - 64))) != 0L);
    }

    public ResearchMask union(ResearchMask other) {
        return new ResearchMask(low | other.low, high | other.high);
    }

    public ResearchMask intersect(ResearchMask other) {
        return new ResearchMask(low & other.low, high & other.high);
    }

    /**
     * Keeps the bits of this mask that are not set in other.
     */
    public ResearchMask subtract(ResearchMask other) {
        return new ResearchMask(low & ~other.low, high & ~other.high);
    }

    public boolean isEmpty() {
        return low == 0L && high == 0L;
    }

    public int count() {
        return Long.bitCount(low) + Long.bitCount(high);
    }
}
