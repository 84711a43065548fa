// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel (plain, working).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.function.Predicate;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The client's view of a level. In this single-JVM host it looks straight through to the integrated server's
 * level (blocks, game time and entities by id) and holds only the client's own players; particles added here
 * are kept in {@link #particles} for the current tick.
 */
public class ClientLevel extends Level {
    /** A particle spawned on the client (host record). */
    public record Particle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
    }

    private final Level server;
    /** Particles added since the last client tick (host list; cleared by {@link #tick()}). */
    public final List<Particle> particles = new ArrayList<>();

    public ClientLevel(Level server) {
        super(server.dimension(), true);
        this.server = server;
    }

    /** The integrated server level this client level shows (host access). */
    public Level serverLevel() {
        return server;
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public NavigableMap<Integer, BlockState> placedColumn(int x, int z) {
        return server.placedColumn(x, z);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return server.getHeight(type, x, z);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return hasChunkAt(new BlockPos(chunkX << 4, 0, chunkZ << 4));
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        return own != null ? own : server.getEntity(id);
    }

    /** The client's own entities plus the server level's (a server entity shown by an own one is left out). */
    @Override
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> result = super.getEntities(except, area, filter);
        for (Entity entity : server.getEntities(except, area, filter)) {
            if (super.getEntity(entity.getId()) == null) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> result = super.getEntitiesOfClass(type, area, filter);
        for (T entity : server.getEntitiesOfClass(type, area, filter)) {
            if (super.getEntity(entity.getId()) == null) {
                result.add(entity);
            }
        }
        return result;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public void addParticle(ParticleOptions options, boolean force, double x, double y, double z,
                            double xd, double yd, double zd) {
        particles.add(new Particle(options, x, y, z, xd, yd, zd));
    }

    /** Client tick of the level: ticks the client's own entities and drops last tick's particles (host). */
    public void tick() {
        particles.clear();
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) {
                entities.remove(entity);
            } else {
                entity.tick();
            }
        }
    }
}
