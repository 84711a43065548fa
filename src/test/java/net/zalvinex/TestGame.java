package net.zalvinex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import host.Launcher;
import host.Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.UseKillstreakPayload;
import org.lwjgl.glfw.GLFW;

/**
 * The set-up and helpers the launcher tests share: worlds opened and deleted in the one game folder, clicks and keys,
 * the units in the world and the payloads sent.
 */
final class TestGame {
    private TestGame() {
    }

    /**
     * Opens a world the mod knew before research mode existed (its teammate file exists, with the teammate lists
     * given), so its players keep the killstreak mode.
     */
    static Launcher startLegacyWorld(Path gameDir, String teams) throws IOException {
        // teams is pasted as it is into the players object, so it must be JSON members, or empty
        // for no lists.
        write(gameDir, "world/zalvinex/teammates.json", "{\"players\":{" + teams + "}}");
        return Launcher.start(gameDir);
    }

    /** Writes a file of the game folder, making its folders. */
    static void write(Path gameDir, String file, String text) throws IOException {
        // This also works when the folders already exist.
        Files.createDirectories(gameDir.resolve(file).getParent());
        Files.writeString(gameDir.resolve(file), text);
    }

    /** Sets the loadout and stocks one of each reward given. */
    static void loadout(Launcher game, String loadout, String... rewards) {
        game.command("/killstreak loadout " + loadout);
        // One give per name, so a name given twice stocks two.
        for (String reward : rewards) game.command("/killstreak give " + reward);
    }

    /** Calls a bomb drone in from the first slot and waits until the player controls it. */
    static void controlBombDrone(Launcher game) {
        loadout(game, "bomb_drone cruise_missile gunship", "bomb_drone");
        Network.toServer(game.player(), new UseKillstreakPayload(0));
        // Waits a fixed 90 ticks; no condition is checked.
        game.tick(90);
    }

    /** Stops the game (if one runs) and deletes its world, so the next test opens a new one. */
    static void stop(Launcher game, Path gameDir) throws IOException {
        // game is null when start threw; only the world files are removed then.
        if (game != null) game.stop();
        Path world = gameDir.resolve("world");
        if (Files.exists(world)) {
            try (var files = Files.walk(world)) {
                // Reverse order removes each file before the folder that holds it, since a folder
                // must be empty to be deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Clicks at a GUI point (the window's GUI scale is 2), then runs some ticks. */
    static void click(Launcher game, double x, double y, int ticks) {
        Minecraft minecraft = game.minecraft();
        // GUI to window pixels: GUI (100, 50) is window (200, 100).
        minecraft.mouseHandler.onMove(x * 2, y * 2);
        // Press and release both happen before any tick runs.
        minecraft.mouseHandler.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        minecraft.mouseHandler.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        game.tick(ticks);
    }

    /** Presses the key for a tick, then lets it go for some ticks. */
    static void click(Launcher game, KeyMapping key, int ticks) {
        // Down for exactly one tick, so the mapping sees a single press.
        key.setDown(true);
        game.tick(1);
        key.setDown(false);
        game.tick(ticks);
    }

    /** Presses the hotbar key of the slot that holds the item. */
    static void select(Launcher game, ServerPlayer player, Item item) {
        // If no hotbar slot holds the item, no key is pressed, yet a tick still passes; if several
        // do, all their keys go down together.
        for (int slot = 0; slot < 9; slot++) {
            if (player.getInventory().getItem(slot).is(item)) Minecraft.getInstance().options.keyHotbarSlots[slot].setDown(true);
        }
        game.tick(1);
        // Lets go of all nine keys, whether pressed or not.
        for (var key : Minecraft.getInstance().options.keyHotbarSlots) key.setDown(false);
    }

    /** The player's world's units of the kind. */
    static List<TacticalUnitEntity> units(ServerPlayer player, TacticalUnitEntity.Kind kind) {
        List<TacticalUnitEntity> units = new ArrayList<>();
        for (var entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof TacticalUnitEntity unit && unit.kind() == kind) units.add(unit);
        }
        return units;
    }

    /** The last payload of the type sent to a client (null: none). */
    static <T extends CustomPacketPayload> T last(Class<T> type) {
        // The lock keeps the list from changing while it is walked from the end.
        synchronized (Network.sentToClient) {
            for (int i = Network.sentToClient.size() - 1; i >= 0; i--) {
                if (type.isInstance(Network.sentToClient.get(i).payload())) {
                    return type.cast(Network.sentToClient.get(i).payload());
                }
            }
        }
        return null;
    }
}
