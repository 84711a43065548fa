// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList (plain, working).
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The players online, their operator levels, and their saves in {@code <world>/playerdata/<uuid>.dat}.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /**
     * Held in memory only. Minecraft keeps operators, with their levels, in ops.json.
     */
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUUID.get(uuid);
    }

    /** Tells every player the message, in chat or on the action bar. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // Minecraft also logs the message on the server console.
        for (ServerPlayer player : List.copyOf(players)) {
            host.Chat.received(player, message, overlay);
        }
    }

    /** Joins the player: loads its save, opens its connection, adds it to its level, posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = playerFile(player.getUUID());
        if (Files.isRegularFile(file)) {
            try {
                player.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            } catch (IOException exception) {
                LogUtils.getLogger().warn("Could not read player data {}", file, exception);
            }
        }
        new ServerGamePacketListenerImpl(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Leaves the player: posts PlayerLoggedOutEvent, saves it, takes it out of its level and closes its connection. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        players.remove(player);
        playersByUUID.remove(player.getUUID(), player);
        player.connection.onDisconnect();
    }

    /**
     * Replaces the player by a new one at the spawn (after a death, or keeping everything): posts
     * PlayerEvent.Clone, then PlayerRespawnEvent. The connection moves to the new player.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        // Always respawns at the overworld spawn. Minecraft uses the player's bed or anchor when
        // one is set.
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.setId(player.getId());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        players.set(players.indexOf(player), fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        level.addNewPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    /** Logs every player out (server stop). */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    /** Writes the player's save file. */
    public void save(ServerPlayer player) {
        Path file = playerFile(player.getUUID());
        try {
            Files.createDirectories(file.getParent());
            // This stub writes the file in place. Minecraft writes a temp file, swaps it in and
            // keeps a .dat_old copy.
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file);
        } catch (IOException exception) {
            LogUtils.getLogger().warn("Could not save player data {}", file, exception);
        }
    }

    /** Makes the profile an operator (level 4). */
    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    private Path playerFile(UUID uuid) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat");
    }
}
