// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.WalkAnimationState (plain, working).
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

/** How far a living entity's limbs (or wheels) have travelled, eased toward the current ground speed. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float movement, float factor) {
        speedOld = speed;
        speed += (movement - speed) * factor;
        position += speed;
    }

    public float speed(float partialTick) {
        return Mth.lerp(partialTick, speedOld, speed);
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
