// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.builders.CubeDeformation (plain, working).
package net.minecraft.client.model.geom.builders;

/** How far a box grows on each axis beyond its size (armour layers grow over the body). */
public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation extend(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
