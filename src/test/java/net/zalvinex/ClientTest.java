package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.blaze3d.platform.InputConstants;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.render.KillstreakTerminalScreen;
import net.zalvinex.render.OperatorSkinScreen;
import net.zalvinex.render.OperatorSkins;
import net.zalvinex.universal.TacticalRuntime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the client the launcher starts: keys, payload handlers and screens. */
class ClientTest {
    /** The mod loads once a JVM, from one game folder. */
    @TempDir
    static Path gameDir;

    private Launcher game;

    @AfterEach
    void stop() {
        game.stop();
    }

    /** A world from before research mode, so the player keeps the killstreak mode. */
    private void start() throws IOException {
        game = TestGame.startLegacyWorld(gameDir, "");
        game.command("/killstreak loadout uav counter_uav advanced_uav");
        game.tick(5);
    }

    private void press(int key) {
        Minecraft minecraft = game.minecraft();
        // Press and release in one go make a single tap; the three ticks let the client act on it.
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), key, 0, GLFW.GLFW_PRESS, 0);
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), key, 0, GLFW.GLFW_RELEASE, 0);
        game.tick(3);
    }

    /** Clicks at a GUI point (the window's GUI scale is 2). */
    private void click(double x, double y) {
        TestGame.click(game, x, y, 3);
    }

    /** Clicks a point of the terminal's 820x450 panel, which the screen scales into the GUI. */
    private void clickTerminal(int x, int y) {
        var screen = game.minecraft().screen;
        // The panel keeps a 6-point margin on each side. On a 427 x 240 GUI, scale = min(415/820,
        // 228/450) = 0.506, so the panel starts near (6, 6).
        float scale = Math.min((screen.width - 12f) / 820, (screen.height - 12f) / 450);
        click((int) ((screen.width - 820 * scale) / 2f) + x * scale,
                (int) ((screen.height - 450 * scale) / 2f) + y * scale);
    }

    private String frame() {
        return String.join("\n", game.minecraft().lastFrame.drawnText);
    }

    @Test
    void terminalKeyShowsTheServerStateAndSavesTheLoadout() throws IOException {
        start();
        press(InputConstants.KEY_K);
        assertInstanceOf(KillstreakTerminalScreen.class, game.minecraft().screen);
        assertTrue(frame().contains(StreakReward.ADVANCED_UAV.displayName().getString()), frame());
        assertTrue(frame().contains("Kills: 0"), frame());

        // Slot 1 is selected: the reward grid's second card (Bomb Drone), then Save.
        clickTerminal(246 + 188 + 91, 106 + 19);
        // Save sits at (779, 428) of the panel, near its bottom-right corner.
        clickTerminal(779, 428);
        assertTrue(game.player().getTags().contains("zalvinex.loadout.1bomb_drone"), game.player().getTags().toString());
        assertTrue(frame().contains("Saved"), frame());
    }

    @Test
    void slotKeyDeploysAStockedReward() throws IOException {
        start();
        game.command("/killstreak give uav");
        press(InputConstants.KEY_3); // slot 1's key
        // Without the "stock.uav=1" tag the stocked UAV was spent, and busy shows it is running.
        assertFalse(game.player().getTags().contains("zalvinex.stock.uav=1"), game.player().getTags().toString());
        assertTrue(TacticalRuntime.busy(game.player()));
    }

    @Test
    void skinsScreenChangesARoleAndReturnsToTheTerminal() throws IOException {
        start();
        press(InputConstants.KEY_K);
        clickTerminal(564, 23); // Skins
        assertInstanceOf(OperatorSkinScreen.class, game.minecraft().screen);
        var before = OperatorSkins.skin(OperatorSkins.Role.CHOPPER_GUNNER);
        click(131, 196); // the chopper gunner's next skin
        assertNotEquals(before, OperatorSkins.skin(OperatorSkins.Role.CHOPPER_GUNNER));
        // Changing a skin writes the choice to the config file at once.
        assertTrue(Files.readString(gameDir.resolve("config/zalvinex-operator-skins.json")).contains("chopper_gunner"));
        click(359, 216); // Back
        assertInstanceOf(KillstreakTerminalScreen.class, game.minecraft().screen);
    }
}
