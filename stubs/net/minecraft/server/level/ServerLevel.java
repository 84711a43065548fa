// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel (plain, working).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/** The server's flat level: ticks its entities and players, keeps its chunk tickets and saved data. */
public class ServerLevel extends Level {
    /** View distance of every player, in chunks. */
    private static final int VIEW_DISTANCE = 10;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, VIEW_DISTANCE);
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve("data").toFile(),
                server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** A snapshot of every entity in the level (players included). */
    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** Particles for every player within 32 blocks; returns how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        int reached = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, type, false, x, y, z, count, xDist, yDist, zDist, speed)) {
                reached++;
            }
        }
        return reached;
    }

    /** Particles for one player: true when the player is in this level and in range (512 blocks when forced, else 32). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) {
            return false;
        }
        double range = longDistance ? 512.0D : 32.0D;
        return player.position().distanceToSqr(x, y, z) < range * range;
    }

    /** Sends the sound to every player in its range except {@code except}. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        double range = sound.getRange(volume);
        ClientboundSoundPacket packet = new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                source, x, y, z, volume, pitch, random.nextLong());
        for (ServerPlayer player : players()) {
            if (player != except && player.position().distanceToSqr(x, y, z) < range * range) {
                player.connection.send(packet);
            }
        }
    }

    /** Adds a joining player to the level and to the chunk tracking. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        chunkSource.chunkMap.move(player);
    }

    /** Takes a leaving (or replaced) player out of the level at once. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        if (entities.remove(player)) {
            chunkSource.chunkMap.removePlayer(player);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
        }
    }

    /**
     * One level tick: time, chunk tickets, every entity that is not removed (players too), the players'
     * chunk tracking, then every removed entity leaves the level (EntityLeaveLevelEvent).
     */
    public void tick() {
        gameTime++;
        chunkSource.tick();
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        for (ServerPlayer player : players()) {
            chunkSource.chunkMap.move(player);
        }
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved() && !(entity instanceof ServerPlayer)) {
                entities.remove(entity);
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            }
        }
    }
}
