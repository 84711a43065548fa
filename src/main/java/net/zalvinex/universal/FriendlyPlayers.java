/*
 * Keeps per-player teammate lists for the running world and answers the teammate screen. All state
 * is static: TEAMS holds the lists of the last server seen, and teams() reloads them from that
 * world's JSON file when a different server instance is passed. allied checks both directions, so
 * one entry allies two players. uiRequest and uiAction end in send, which builds a sorted, paged
 * WhitelistStatePayload. A change is saved at once and undone in memory if saving fails. An
 * unreadable file makes that world's lists read-only, so edits are refused and the file is never
 * overwritten.
 */
package net.zalvinex.universal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Teammate lists. Each player keeps his own list, saved with the world in
 * {@code <world>/zalvinex/teammates.json}; two players are allied when either lists the other.
 * Allies are exempt from each other's streaks and give no kill credit.
 */
public final class FriendlyPlayers {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing indents the saved file by owner and teammate.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Most teammates one player can list. */
    private static final int LIMIT = 256;
    /**
     * These translation keys go to the client as the message; an empty message means success.
     */
    private static final String UNKNOWN = "screen.zalvinex.whitelist_unknown";
    private static final String SELF = "screen.zalvinex.whitelist_self";
    private static final String ALREADY = "screen.zalvinex.whitelist_already";
    private static final String NOT_TEAMMATE = "screen.zalvinex.whitelist_not_teammate";
    private static final String FULL = "screen.zalvinex.whitelist_full";
    private static final String SAVE_FAILED = "screen.zalvinex.whitelist_save_failed";
    private static final String READ_ONLY = "screen.zalvinex.whitelist_read_only";
    /**
     * Sorts by lower-case name, then by UUID, so players with equal names still keep a stable
     * order across pages.
     */
    private static final Comparator<WhitelistStatePayload.Member> ORDER = Comparator
            .comparing((WhitelistStatePayload.Member member) -> member.name().toLowerCase(Locale.ROOT))
            .thenComparing(WhitelistStatePayload.Member::uuid);

    /** Owner -> (teammate -> last known name), for the world of {@link #server}. */
    private static final Map<UUID, Map<UUID, String>> TEAMS = new HashMap<>();
    /**
     * Compared by identity in teams(); a new server instance triggers a reload.
     */
    private static MinecraftServer server;
    /**
     * The save path, set by load and written by save().
     */
    private static Path file;
    /** False while the saved file could not be read: it is then left untouched. */
    private static boolean writable = true;

    private FriendlyPlayers() {
    }

    /** A player is allied with himself, with the players on either's list, and with their units. */
    public static boolean allied(ServerPlayer player, Entity entity) {
        // A null player or entity is never allied.
        if (player == null || entity == null) {
            return false;
        }
        if (entity instanceof Player other) {
            return allied(player, other.getUUID());
        }
        // A unit counts through its owner's UUID; any other entity is not allied.
        return entity instanceof TacticalUnitEntity unit && allied(player, unit.ownerId);
    }

    public static boolean allied(ServerPlayer player, UUID other) {
        if (player == null || other == null) {
            return false;
        }
        UUID self = player.getUUID();
        // Checked before the lists are loaded, so a player's alliance with himself never depends
        // on the file.
        if (self.equals(other)) {
            return true;
        }
        Map<UUID, Map<UUID, String>> teams = teams(player.serverLevel().getServer());
        // One direction is enough: if A lists B, B is allied with A as well.
        return listed(teams, self, other) || listed(teams, other, self);
    }

    public static void uiRequest(ServerPlayer player, RequestWhitelistPayload request) {
        // Loads this world's lists first, so writable is current before send reports it.
        teams(player.serverLevel().getServer());
        send(player, request, writable ? "" : READ_ONLY, "");
    }

    /** Adds (by UUID or name of an online player) or removes (by UUID or name) a teammate and saves the list. */
    public static void uiAction(ServerPlayer player, WhitelistActionPayload action) {
        MinecraftServer current = player.serverLevel().getServer();
        Map<UUID, Map<UUID, String>> teams = teams(current);
        UUID self = player.getUUID();
        // The input is trimmed; detail defaults to it, so an unknown name is echoed back.
        String target = action.target().trim();
        String message;
        String detail = target;
        if (!writable) {
            message = READ_ONLY;
        } else if (action.action() == WhitelistActionPayload.ADD) {
            // Only an online player can be added, so the stored name comes from a live profile.
            ServerPlayer mate = online(current, target);
            Map<UUID, String> mates = teams.getOrDefault(self, Map.of());
            if (mate == null) {
                message = UNKNOWN;
            } else if (mate.getUUID().equals(self)) {
                message = SELF;
                detail = name(mate);
            } else if (mates.containsKey(mate.getUUID())) {
                message = ALREADY;
                detail = name(mate);
            } else if (mates.size() >= LIMIT) {
                // Example: with 256 teammates listed, the add is refused and the detail is "256".
                message = FULL;
                detail = String.valueOf(LIMIT);
            } else {
                detail = name(mate);
                teams.computeIfAbsent(self, id -> new LinkedHashMap<>()).put(mate.getUUID(), detail);
                // The list is saved at once; if saving fails, the new entry is taken out again so
                // memory matches the file.
                message = save() ? "" : SAVE_FAILED;
                if (!message.isEmpty()) {
                    remove(teams, self, mate.getUUID());
                }
            }
        } else {
            // Removal also works for offline teammates, by UUID or by saved name.
            UUID mate = teammate(current, teams.getOrDefault(self, Map.of()), target);
            if (mate == null) {
                message = NOT_TEAMMATE;
            } else {
                // remove returns the saved name, which is both the reported detail and what is put
                // back if saving fails.
                detail = remove(teams, self, mate);
                message = save() ? "" : SAVE_FAILED;
                if (!message.isEmpty()) {
                    teams.computeIfAbsent(self, id -> new LinkedHashMap<>()).put(mate, detail);
                }
            }
        }
        // Every action answers with a fresh page, built from the page request that the action
        // carries.
        send(player, action.page(), message, detail);
    }

    private static void send(ServerPlayer player, RequestWhitelistPayload page, String message, String detail) {
        MinecraftServer current = player.serverLevel().getServer();
        Map<UUID, String> mates = teams(current).getOrDefault(player.getUUID(), Map.of());
        List<WhitelistStatePayload.Member> teammates = new ArrayList<>();
        mates.forEach((uuid, name) -> {
            ServerPlayer online = current.getPlayerList().getPlayer(uuid);
            // An online teammate is shown under his current name; an offline one keeps the name
            // saved when he was added.
            teammates.add(new WhitelistStatePayload.Member(uuid, online == null ? name : name(online), online != null));
        });
        // The online column lists the players that can still be added.
        List<WhitelistStatePayload.Member> candidates = new ArrayList<>();
        for (ServerPlayer other : current.getPlayerList().getPlayers()) {
            // Candidates leave out the requesting player and anyone already listed.
            if (!other.getUUID().equals(player.getUUID()) && !mates.containsKey(other.getUUID())) {
                candidates.add(new WhitelistStatePayload.Member(other.getUUID(), name(other), true));
            }
        }
        teammates.sort(ORDER);
        candidates.sort(ORDER);
        int size = page.pageSize();
        // Example: 25 teammates and a page size of 10 give 3 pages.
        int teammatePages = pages(teammates.size(), size);
        int onlinePages = pages(candidates.size(), size);
        // A page past the end is pulled back to the last one (page 5 of 3 becomes 2), so the view
        // stays valid after removals.
        int teammatePage = Math.min(page.teammatePage(), teammatePages - 1);
        int onlinePage = Math.min(page.onlinePage(), onlinePages - 1);
        StreakNetwork.send(player, new WhitelistStatePayload(page.request(), teammatePage, teammatePages,
                teammates.size(), onlinePage, onlinePages, candidates.size(), size, writable, message,
                clip(detail), slice(teammates, teammatePage, size), slice(candidates, onlinePage, size)));
    }

    private static int pages(int total, int size) {
        // Rounds up and never gives fewer than one page, so an empty list still has a page 0.
        return Math.max(1, (total + size - 1) / size);
    }

    private static List<WhitelistStatePayload.Member> slice(List<WhitelistStatePayload.Member> members, int page,
            int size) {
        // Example: 25 members, page 2 and size 10 give members 20 to 24; a page past the end gives
        // an empty list.
        int from = Math.min(members.size(), page * size);
        return members.subList(from, Math.min(members.size(), from + size));
    }

    private static String clip(String text) {
        // Names and details are cut to at most 64 characters.
        return text.length() > 64 ? text.substring(0, 64) : text;
    }

    private static String name(ServerPlayer player) {
        return clip(player.getGameProfile().getName());
    }

    private static boolean listed(Map<UUID, Map<UUID, String>> teams, UUID owner, UUID mate) {
        Map<UUID, String> mates = teams.get(owner);
        return mates != null && mates.containsKey(mate);
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException exception) {
            // Text that is not a UUID is then tried as a name by the callers.
            return null;
        }
    }

    /** The online player with this UUID, or else with this name (ignoring case). */
    private static ServerPlayer online(MinecraftServer current, String target) {
        UUID id = uuid(target);
        if (id != null) {
            // A UUID target is looked up only by UUID; if that player is offline, the name search
            // is skipped and null is returned.
            return current.getPlayerList().getPlayer(id);
        }
        for (ServerPlayer other : current.getPlayerList().getPlayers()) {
            if (name(other).equalsIgnoreCase(target)) {
                return other;
            }
        }
        return null;
    }

    /** The listed teammate with this UUID, or else with this saved or current name (ignoring case). */
    private static UUID teammate(MinecraftServer current, Map<UUID, String> mates, String target) {
        UUID id = uuid(target);
        if (id != null) {
            return mates.containsKey(id) ? id : null;
        }
        for (Map.Entry<UUID, String> entry : mates.entrySet()) {
            ServerPlayer online = current.getPlayerList().getPlayer(entry.getKey());
            // Matches either the name saved in the list or, when the teammate is online, his
            // current name; the first match in list order wins.
            if (entry.getValue().equalsIgnoreCase(target) || online != null && name(online).equalsIgnoreCase(target)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String remove(Map<UUID, Map<UUID, String>> teams, UUID owner, UUID mate) {
        Map<UUID, String> mates = teams.get(owner);
        String name = mates == null ? null : mates.remove(mate);
        // An owner with no teammates left is dropped, so empty lists are not written.
        if (mates != null && mates.isEmpty()) {
            teams.remove(owner);
        }
        // Falls back to the UUID text when no name was stored.
        return name == null ? mate.toString() : name;
    }

    /** The lists of the given server's world, read again when the server changes. */
    private static Map<UUID, Map<UUID, String>> teams(MinecraftServer current) {
        // The same server instance keeps the loaded lists; any other instance reloads them.
        if (current != server) {
            load(current);
        }
        return TEAMS;
    }

    private static void load(MinecraftServer current) {
        server = current;
        file = current.getWorldPath(LevelResource.ROOT).resolve("zalvinex/teammates.json");
        TEAMS.clear();
        // Each world starts writable; a missing file means empty lists, and the first save creates
        // the file.
        writable = true;
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Expects a root object whose players object maps owner UUID strings to objects of
            // teammate UUID to name; any other shape or a malformed UUID throws and is handled by
            // the catch below.
            JsonObject players = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("players");
            for (Map.Entry<String, JsonElement> owner : players.entrySet()) {
                UUID ownerId = UUID.fromString(owner.getKey());
                Map<UUID, String> mates = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> mate : owner.getValue().getAsJsonObject().entrySet()) {
                    UUID mateId = UUID.fromString(mate.getKey());
                    // Entries listing the owner himself are dropped, and at most 256 teammates per
                    // owner are kept, in file order.
                    if (!mateId.equals(ownerId) && mates.size() < LIMIT) {
                        mates.put(mateId, clip(mate.getValue().getAsString()));
                    }
                }
                // Owners with nothing left are not kept.
                if (!mates.isEmpty()) {
                    TEAMS.put(ownerId, mates);
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Entries read before the failure are discarded, and writable false stops uiAction
            // from ever saving over the file.
            TEAMS.clear();
            writable = false;
            LOGGER.error("Could not read the teammate lists in {}; they stay read-only", file, exception);
        }
    }

    private static boolean save() {
        // Research data must exist before this file does: it takes a world with the file for a legacy world.
        HeadquartersResearchData.get(server);
        // Uses the server and file set by the teams() call that uiAction makes first; the whole
        // map is rewritten on every save.
        JsonObject players = new JsonObject();
        TEAMS.forEach((owner, mates) -> {
            JsonObject list = new JsonObject();
            mates.forEach((mate, name) -> list.addProperty(mate.toString(), name));
            players.add(owner.toString(), list);
        });
        JsonObject root = new JsonObject();
        root.add("players", players);
        try {
            Files.createDirectories(file.getParent());
            // Writes to a temporary file beside the target first, so a failed write leaves the
            // previous file in place.
            Path temporary = file.resolveSibling("teammates.json.tmp");
            Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                // The atomic move replaces the file in one step; where the file system cannot do
                // that, a plain replacing move follows.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            LOGGER.error("Could not save the teammate lists to {}", file, exception);
            // Returning false makes uiAction undo its change in memory and report the failure.
            return false;
        }
    }
}
