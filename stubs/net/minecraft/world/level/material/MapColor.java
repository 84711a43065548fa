// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.MapColor (plain, working).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor METAL = new MapColor(6, 10987431);

    public final int col;

    /**
     * Drops the id, which vanilla keeps as a public field.
     */
    private MapColor(int id, int col) {
        this.col = col;
    }
}
