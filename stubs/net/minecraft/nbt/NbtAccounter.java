// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtAccounter (plain, working).
package net.minecraft.nbt;

/** Counts the bytes a read takes and stops it past the quota. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    /** No quota (the host's own player saves). */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage = usage + bytes < usage ? Long.MAX_VALUE : usage + bytes;
        if (usage > quota) {
            // This stub throws a plain RuntimeException, while Minecraft throws
            // NbtAccounterException.
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: "
                    + usage + " bytes where max allowed: " + quota);
        }
    }
}
