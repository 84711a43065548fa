// Stand-in for Minecraft 1.21.1's net.minecraft.util.RandomSource (plain, working).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers (a java.util.Random underneath). */
public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime() ^ Double.doubleToLongBits(Math.random()));
    }

    /**
     * Wraps java.util.Random; Minecraft gives a LegacyRandomSource, and its interface adds bounded
     * nextInt, nextBoolean and more.
     */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt();

    long nextLong();

    float nextFloat();

    double nextDouble();
}
