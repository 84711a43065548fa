// Stand-in for Minecraft 1.21.1's net.minecraft.client.Camera (plain, working).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The point of view of a frame: placed at the camera entity's eyes (or behind them when detached). */
public class Camera {
    private static final float DETACHED_DISTANCE = 4.0F;

    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private float roll;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(entity.getEyePosition(partialTick));
        if (detached) {
            if (mirrored) {
                setRotation(yRot + 180.0F, -xRot);
            }
            Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
            // This always backs off exactly four blocks and leaves the level argument unused.
            // Minecraft instead shortens the distance where blocks are in the way and scales it by
            // a living entity's size.
            setPosition(position.subtract(forward.x * DETACHED_DISTANCE, forward.y * DETACHED_DISTANCE,
                    forward.z * DETACHED_DISTANCE));
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180.0F),
                -xRot * ((float) Math.PI / 180.0F), -roll * ((float) Math.PI / 180.0F));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Sets the roll that a ComputeCameraAngles listener asked for (host, after the event). */
    public void setAnglesInternal(float yRot, float xRot, float roll) {
        this.roll = roll;
        setRotation(yRot, xRot);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getRoll() {
        return roll;
    }

    public Entity getEntity() {
        return entity;
    }
}
