/*
 * Keeps each player's research progress, keyed by UUID, in a single SavedData named
 * "zalvinex_research" on the overworld. A newly created instance decides once whether the world is
 * legacy by checking online players' tags, a teammates.json marker and the saved player .dat
 * files. player() creates records lazily, seeding legacy access and streak mode. load normalises
 * tiers, equipped nodes, requisitions and the mode flag. save writes schema 4 and trims equipped
 * nodes to unlocked ones.
 */
package net.zalvinex.universal;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Per-world saved research progress for each player. */
final class HeadquartersResearchData extends SavedData {
    /**
     * Set once when the data is created and persisted as LegacyWorld; every player record created
     * afterwards gets legacy access when it is true.
     */
    private final boolean legacyWorld;

    /** Single mutable progress record for one player. */
    static final class Progress {
        int tier;
        ResearchMask unlocked = ResearchMask.EMPTY, equipped = ResearchMask.EMPTY, repairs = ResearchMask.EMPTY;
        final Map<String, Integer> requisitions = new LinkedHashMap<>();
        boolean streakMode, legacyAccess, modeUnlocked;

        /**
         * Needs tier 4 and an unlocked mask exactly equal to the catalog's full mask.
         */
        boolean complete() {
            return tier == 4 && unlocked.equals(ResearchCatalog.fullMask());
        }

        boolean canSwitch() {
            return legacyAccess || modeUnlocked || complete();
        }
    }

    private final Map<UUID, Progress> players = new LinkedHashMap<>();

    private HeadquartersResearchData(boolean legacyWorld) {
        this.legacyWorld = legacyWorld;
        // A fresh instance is dirty so it is written even before any player record exists; load
        // clears the flag after filling the instance.
        setDirty();
    }

    /**
     * The constructor supplier, and with it the legacy scan, runs only when no saved data exists
     * yet; all dimensions share this one overworld instance.
     */
    static HeadquartersResearchData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(
                () -> new HeadquartersResearchData(legacyWorld(server)),
                HeadquartersResearchData::load), "zalvinex_research");
    }

    /** Returns the server record for a player, creating it on first access. */
    Progress player(ServerPlayer player) {
        // Creates and marks dirty only on the first call for a UUID; later calls return the same
        // mutable record without marking anything dirty.
        return players.computeIfAbsent(player.getUUID(), id -> {
            Progress progress = new Progress();
            // Legacy worlds and players with old tags keep legacy access.
            progress.legacyAccess = legacyWorld || oldTags(player);
            // Legacy access implies streak mode, and creative players also start in streak mode.
            progress.streakMode = progress.legacyAccess || player.isCreative();
            setDirty();
            return progress;
        });
    }

    private static boolean oldTags(ServerPlayer player) {
        return player.getTags().stream().anyMatch(tag -> tag.startsWith("zalvinex."));
    }

    /**
     * Cheapest checks run first: online players' tags, then the teammates.json marker in the world
     * root, then each .dat file in the player data directory. The first tag starting with
     * "zalvinex." returns true.
     */
    private static boolean legacyWorld(MinecraftServer server) {
        if (server.getPlayerList().getPlayers().stream().anyMatch(HeadquartersResearchData::oldTags)
                || Files.isRegularFile(server.getWorldPath(LevelResource.ROOT)
                .resolve("zalvinex/teammates.json"))) {
            return true;
        }
        Path directory = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        if (!Files.isDirectory(directory)) {
            return false;
        }
        try (var files = Files.list(directory)) {
            for (var file : files.filter(path -> path.getFileName().toString().endsWith(".dat")).toList()) {
                try {
                    // Each file is read with a 16 MiB (16 * 1024 * 1024 byte) NBT accounting
                    // limit.
                    CompoundTag player = NbtIo.readCompressed(file, NbtAccounter.create(16 * 1024 * 1024));
                    for (var tag : player.getList("Tags", Tag.TAG_STRING)) {
                        if (tag.getAsString().startsWith("zalvinex.")) {
                            return true;
                        }
                    }
                } catch (IOException | RuntimeException exception) {
                    // An unreadable or malformed file is logged and skipped, and the scan
                    // continues with the next one.
                    LogUtils.getLogger().warn("Could not inspect legacy research defaults in {}", file, exception);
                }
            }
        } catch (IOException exception) {
            // If the directory cannot be listed, the world is treated as not legacy.
            LogUtils.getLogger().warn("Could not inspect legacy player directory {}", directory, exception);
        }
        return false;
    }

    /** Restores persistent data, clamps malformed tiers, and never infers access from tag history. */
    private static HeadquartersResearchData load(CompoundTag root, HolderLookup.Provider registries) {
        // A missing LegacyWorld key reads as false.
        HeadquartersResearchData data = new HeadquartersResearchData(root.getBoolean("LegacyWorld"));
        for (Tag value : root.getList("Players", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) value;
            // Entries without a Player UUID are dropped.
            if (!tag.hasUUID("Player")) {
                continue;
            }
            Progress progress = new Progress();
            // Out-of-range tiers are pulled into 0 to 4, so a stored 7 becomes 4 and -1 becomes 0.
            progress.tier = Math.clamp(tag.getInt("Tier"), 0, 4);
            progress.unlocked = ResearchCatalog.loadNodes(tag.getList("UnlockedNodes", Tag.TAG_STRING));
            // Without an EquippedNodes list everything unlocked counts as equipped; with one,
            // equipped is cut down to unlocked nodes.
            progress.equipped = tag.contains("EquippedNodes", Tag.TAG_LIST)
                    ? ResearchCatalog.loadNodes(tag.getList("EquippedNodes", Tag.TAG_STRING))
                    .intersect(progress.unlocked) : progress.unlocked;
            // Unlocked base nodes are always equipped.
            for (var node : ResearchCatalog.nodes()) {
                if (node.base()) {
                    progress.equipped = progress.equipped.union(progress.unlocked.intersect(node.bit()));
                }
            }
            progress.repairs = ResearchCatalog.loadNodes(tag.getList("Repairs", Tag.TAG_STRING));
            CompoundTag requisitions = tag.getCompound("Requisitions");
            for (var node : ResearchCatalog.nodes()) {
                // Only base nodes with a positive count keep requisitions; ids that are unknown or
                // not base are dropped.
                if (node.base() && requisitions.getInt(node.id()) > 0) {
                    progress.requisitions.put(node.id(), requisitions.getInt(node.id()));
                }
            }
            progress.streakMode = tag.getBoolean("StreakMode");
            progress.legacyAccess = tag.getBoolean("LegacyAccess");
            // Saves older than schema 3 unlock the mode at tier 4 when the
            // first 38 nodes are all unlocked.
            ResearchMask previousTree = ResearchMask.first(38);
            // A missing Schema reads as 0, so saves without it take the older-schema rule. A save
            // that is already complete gets the mode even without the stored flag.
            progress.modeUnlocked = tag.getBoolean("ModeUnlocked") || progress.complete()
                    || root.getInt("Schema") < 3 && progress.tier == 4
                    && progress.unlocked.intersect(previousTree).equals(previousTree);
            data.players.put(tag.getUUID("Player"), progress);
        }
        // Filling the instance from disk should not schedule another save, so the constructor's
        // dirty flag is cleared here.
        data.setDirty(false);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        root.putInt("Schema", 4);
        root.putBoolean("LegacyWorld", legacyWorld);
        ListTag entries = new ListTag();
        players.forEach((id, progress) -> {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", id);
            tag.putInt("Tier", progress.tier);
            tag.put("UnlockedNodes", ResearchCatalog.saveNodes(progress.unlocked));
            // Equipped nodes are trimmed to unlocked ones on write as well as on read.
            tag.put("EquippedNodes", ResearchCatalog.saveNodes(progress.equipped.intersect(progress.unlocked)));
            tag.put("Repairs", ResearchCatalog.saveNodes(progress.repairs));
            CompoundTag requisitions = new CompoundTag();
            progress.requisitions.forEach((reward, count) -> {
                if (count > 0) {
                    requisitions.putInt(reward, count);
                }
            });
            tag.put("Requisitions", requisitions);
            tag.putBoolean("StreakMode", progress.streakMode);
            tag.putBoolean("LegacyAccess", progress.legacyAccess);
            // Completion is written into ModeUnlocked, so the switch right it grants is stored as
            // a flag rather than only derived.
            tag.putBoolean("ModeUnlocked", progress.modeUnlocked || progress.complete());
            entries.add(tag);
        });
        root.put("Players", entries);
        return root;
    }
}
