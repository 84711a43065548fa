// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.Level (plain, working).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A world: the entities in it and a flat landscape. Every block below y=64 is stone and everything above is air,
 * unless a block was placed with {@link #setBlock}. Subclasses (ServerLevel, ClientLevel) tick it.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    /** First y above the flat ground. */
    public static final int GROUND_HEIGHT = 64;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();
    /** Every entity added and not yet taken out by the ticking subclass (host storage). */
    public final List<Entity> entities = new ArrayList<>();
    /** Placed blocks by column ((x, z) packed as a long), then by y. */
    private final Map<Long, NavigableMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private DamageSources damageSources;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        // This stub goes through getServer, which this class leaves null, so it reaches the
        // registries only where a subclass returns a server; Minecraft's Level keeps its own
        // registry access on both sides.
        return getServer().registryAccess();
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    public long getGameTime() {
        return gameTime;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int getMinBuildHeight() {
        // This stub fixes the range for every dimension, NETHER included, while Minecraft takes it
        // from the dimension type, and the nether's runs from 0 to 256.
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    // ---- blocks ----

    private static long column(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** The placed blocks of one column by y, or null when nothing was placed there (host access). */
    public NavigableMap<Integer, BlockState> placedColumn(int x, int z) {
        return columns.get(column(x, z));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) {
            // This stub gives plain air outside the build range, while Minecraft gives void air
            // there.
            return Blocks.AIR.defaultBlockState();
        }
        NavigableMap<Integer, BlockState> placed = columns.get(column(pos.getX(), pos.getZ()));
        BlockState state = placed == null ? null : placed.get(y);
        if (state != null) {
            return state;
        }
        return y < GROUND_HEIGHT ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Puts a block into the world. Unless flag 16 is set, each of the six neighbours then gets a shape update
     * (BlockState.updateShape) and takes the state it returns.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int y = pos.getY();
        if (y < getMinBuildHeight() || y >= getMaxBuildHeight()) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        BlockPos at = pos.immutable();
        columns.computeIfAbsent(column(at.getX(), at.getZ()), key -> new TreeMap<>()).put(y, state);
        // Neighbours get only shape updates here, recursing with the same flags and no depth
        // limit, while Minecraft also sends neighbour-changed updates, runs the blocks' place and
        // remove hooks, and updates light and clients as the flags ask.
        if ((flags & 16) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = at.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, at);
                if (!updated.equals(neighbor)) {
                    setBlock(neighborPos, updated, flags);
                }
            }
        }
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Whether the chunk holding the position exists; the flat world has every chunk inside the border. */
    public boolean hasChunkAt(BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ),
                key -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** One above the highest block of the column that the heightmap kind counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Predicate<BlockState> counts = type.isOpaque();
        NavigableMap<Integer, BlockState> placed = columns.get(column(x, z));
        if (placed != null) {
            for (Map.Entry<Integer, BlockState> entry : placed.descendingMap().entrySet()) {
                if (entry.getKey() < GROUND_HEIGHT) {
                    break;
                }
                if (counts.test(entry.getValue())) {
                    return entry.getKey() + 1;
                }
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = GROUND_HEIGHT - 1; y >= getMinBuildHeight(); y--) {
            if (counts.test(getBlockState(pos.set(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** Whether no block that stops movement overlaps the box. */
    public boolean noCollision(AABB box) {
        // This stub counts each cell as a full cube if it blocks motion, while Minecraft tests the
        // real collision shapes and also hard-colliding entities such as boats.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minX = Mth.floor(box.minX);
        int minY = Math.max(Mth.floor(box.minY), getMinBuildHeight());
        int minZ = Mth.floor(box.minZ);
        int maxX = Mth.ceil(box.maxX) - 1;
        int maxY = Math.min(Mth.ceil(box.maxY) - 1, getMaxBuildHeight() - 1);
        int maxZ = Mth.ceil(box.maxZ) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    if (getBlockState(pos.set(x, y, z)).blocksMotion()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** As {@link #noCollision(AABB)}; the moving entity itself never blocks. */
    public boolean noCollision(Entity entity, AABB box) {
        return noCollision(box);
    }

    /** Walks the ray cell by cell and stops at the first block (or fluid) the context counts. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        if (context.stopsAt(getBlockState(pos.set(x, y, z)))) {
            return new BlockHitResult(from, Direction.getNearest((float) -dx, (float) -dy, (float) -dz),
                    pos.immutable(), true);
        }
        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;
        double deltaX = dx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = dy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = dz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double nextX = dx == 0 ? Double.MAX_VALUE : deltaX * (dx > 0 ? x + 1 - from.x : from.x - x);
        double nextY = dy == 0 ? Double.MAX_VALUE : deltaY * (dy > 0 ? y + 1 - from.y : from.y - y);
        double nextZ = dz == 0 ? Double.MAX_VALUE : deltaZ * (dz > 0 ? z + 1 - from.z : from.z - z);
        while (true) {
            double t;
            Direction face;
            if (nextX <= nextY && nextX <= nextZ) {
                t = nextX;
                x += stepX;
                nextX += deltaX;
                face = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                t = nextY;
                y += stepY;
                nextY += deltaY;
                face = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = nextZ;
                z += stepZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) {
                break;
            }
            if (context.stopsAt(getBlockState(pos.set(x, y, z)))) {
                return new BlockHitResult(new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t), face,
                        pos.immutable(), false);
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest((float) -dx, (float) -dy, (float) -dz),
                BlockPos.containing(to));
    }

    // ---- entities ----

    /** Adds a newly made entity to the level; false when it is already in it. */
    public boolean addFreshEntity(Entity entity) {
        // This stub checks for the same object, while Minecraft's server level refuses any entity
        // whose UUID is already in use.
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /** The players in this level. */
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Entity entity : entities) {
            if (entity instanceof Player player && player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    /** Entities other than {@code except} whose box meets the area and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area)
                    && filter.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    result.add(typed);
                }
            }
        }
        return result;
    }
}
