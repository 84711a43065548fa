// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityDimensions (plain, working).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks the game's attachments component, so only width, height, eye height and fixed are kept.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    private static float defaultEyeHeight(float height) {
        return height * 0.85F;
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, defaultEyeHeight(height), false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    /** The box standing on {@code pos}, centred on it horizontally. */
    public AABB makeBoundingBox(Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        float half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
