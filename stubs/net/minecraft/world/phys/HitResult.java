// Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult (plain, working).
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    /**
     * Minecraft's HitResult.Type also has ENTITY.
     */
    public enum Type {
        MISS,
        BLOCK
    }
}
