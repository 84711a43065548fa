// Stand-in for Minecraft 1.21.1's net.minecraft.core.Direction (plain, working).
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) {
        this.normal = new Vec3i(x, y, z);
    }

    public Vec3i getNormal() {
        return normal;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The direction whose normal lies closest to the given vector. */
    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        // Starting below every possible dot product makes a zero vector give DOWN here; the game
        // starts at Float.MIN_VALUE and gives NORTH.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            float dot = x * direction.normal.getX() + y * direction.normal.getY() + z * direction.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }
}
