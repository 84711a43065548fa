/*
 * Drives a launched game through the teammate whitelist: the client screen, the server's answers
 * to whitelist payloads, and what the list does to a sentry gun. Each test calls start() first,
 * which opens a legacy world and keeps its ServerPlayer in player, and stop() closes the game
 * after each test. send() is the server-side path: it clears the outgoing packet log, posts a
 * payload as the player, ticks, and returns the last WhitelistStatePayload sent back, so
 * assertions see only that request's answer. The screen test instead types and clicks at GUI
 * points and reads the drawn text through frame().
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;
import host.Launcher;
import host.Network;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.render.KillstreakWhitelistScreen;
import net.zalvinex.universal.RequestWhitelistPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import net.zalvinex.universal.WhitelistActionPayload;
import net.zalvinex.universal.WhitelistStatePayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the launcher: the whitelist screen, the teammate list's rules and allies' exemption. */
class FriendlyPlayersTest {
    /** One game folder a JVM (the mod loads once); each test opens a fresh world in it. */
    @TempDir
    static Path gameDir;

    private Launcher game;
    /**
     * Re-read from game.player() after a restart, so later payloads go out as the restarted
     * player.
     */
    private ServerPlayer player;

    @AfterEach
    void stop() throws IOException {
        TestGame.stop(game, gameDir);
    }

    /** A world from before research mode, so its players keep the killstreak mode. */
    private void start() throws IOException {
        game = TestGame.startLegacyWorld(gameDir, "");
        player = game.player();
        game.tick(5);
    }

    /** Clicks at a GUI point (the window's GUI scale is 2). */
    private void click(double x, double y) {
        TestGame.click(game, x, y, 6);
    }

    private String frame() {
        // Joins every string drawn in the last rendered frame, one per line, so assertions can
        // search it and print it whole when they fail.
        return String.join("\n", game.minecraft().lastFrame.drawnText);
    }

    /** Sends an action as the player's client would and returns the state the server answers with. */
    private WhitelistStatePayload send(int action, String target, int teammatePage, int pageSize) {
        // Cleared first so the search below finds only the state sent in answer to this payload,
        // not one left from an earlier action.
        Network.sentToClient.clear();
        // A negative action asks for the state without changing the list; otherwise the action and
        // target go along. Both kinds ask for the online list's first page, so only the teammate
        // page and the page size vary.
        Network.toServer(player, action < 0
                ? new RequestWhitelistPayload(UUID.randomUUID(), teammatePage, 0, pageSize)
                : new WhitelistActionPayload(UUID.randomUUID(), action, target, teammatePage, 0, pageSize));
        // Two ticks give the server time to handle the payload and answer.
        game.tick(2);
        synchronized (Network.sentToClient) {
            // Keeps the last state in the log; orElseThrow fails the test when the server sent
            // none.
            return Network.sentToClient.stream().map(Network.Sent::payload)
                    .filter(WhitelistStatePayload.class::isInstance).map(WhitelistStatePayload.class::cast)
                    .reduce((first, last) -> last).orElseThrow();
        }
    }

    private static List<String> names(List<WhitelistStatePayload.Member> members) {
        return members.stream().map(WhitelistStatePayload.Member::name).toList();
    }

    @Test
    void screenAddsATeammateWhoseSentrySparesThePlayer() throws IOException {
        start();
        ServerPlayer mate = game.server().logIn("Mate");
        Minecraft minecraft = game.minecraft();
        long window = minecraft.getWindow().getWindow();
        // Pressing and releasing K opens the screen that is read back below as the terminal, three
        // ticks later.
        minecraft.keyboardHandler.keyPress(window, InputConstants.KEY_K, 0, GLFW.GLFW_PRESS, 0);
        minecraft.keyboardHandler.keyPress(window, InputConstants.KEY_K, 0, GLFW.GLFW_RELEASE, 0);
        game.tick(3);
        var terminal = minecraft.screen;
        // The terminal fits an 820x450 layout into the screen less 12 units and centres it. With
        // the 427x240 GUI: scale = min(415/820, 228/450) ≈ 0.5061, both edges truncate to 6, so
        // the click lands near x 6 + 727 × 0.5061 ≈ 373.9 and y 6 + 23 × 0.5061 ≈ 17.6.
        float scale = Math.min((terminal.width - 12f) / 820, (terminal.height - 12f) / 450);
        click((int) ((terminal.width - 820 * scale) / 2f) + 727 * scale,
                (int) ((terminal.height - 450 * scale) / 2f) + 23 * scale); // the terminal's Friendly players
        assertInstanceOf(KillstreakWhitelistScreen.class, minecraft.screen);
        // Online (1) counts only Mate, so the player is not offered as a candidate for their own
        // list.
        assertTrue(frame().contains("No teammates yet") && frame().contains("Online (1)"), frame());

        // The GUI is 427x240: one column, one row a page; the name field and Add sit at y 157.
        "Mate".chars().forEach(c -> minecraft.keyboardHandler.charTyped(window, c, 0));
        // The typed name went into the name field; this click on Add submits it.
        click(366, 167);
        assertTrue(frame().contains("Mate") && frame().contains("Teammates (1)"), frame());
        assertTrue(frame().contains("Teammates are saved with the world."), frame());

        // Mate, off to the side, places a sentry gun facing the player (-x): it leaves him alone.
        mate.setPos(player.getX() + 8, 64, player.getZ() + 8);
        mate.setYRot(90);
        game.command("/killstreak give Mate sentry_gun");
        // Mate calls loadout slot 3; the 30 ticks before the hotbar search let the sentry gun
        // reach his inventory.
        Network.toServer(mate, new UseKillstreakPayload(3));
        game.tick(30);
        // Selects the hotbar slot holding the sentry gun so the main-hand use below places it; if
        // several hold one, the last wins.
        for (int slot = 0; slot < 9; slot++) {
            if (mate.getInventory().getItem(slot).is(ZalvinexMod.SENTRY_GUN.get())) mate.getInventory().selected = slot;
        }
        // Clicks the top of the block at y 63, 6 blocks east of the player, so the sentry stands
        // at y 64.
        mate.getMainHandItem().useOn(new UseOnContext(mate, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(player.getX() + 6, 64, player.getZ()), Direction.UP,
                        BlockPos.containing(player.getX() + 6, 63, player.getZ()), false)));
        // A hundred ticks give the sentry time to act; full health shows it held fire while Mate
        // was on the player's list.
        game.tick(100);
        assertEquals(player.getMaxHealth(), player.getHealth());

        // Removing Mate from the list lets the same sentry hurt the player within the next hundred
        // ticks.
        click(382, 102); // the teammate row's Remove
        assertTrue(frame().contains("No teammates yet"), frame());
        game.tick(100);
        assertTrue(player.getHealth() < player.getMaxHealth());
    }

    @Test
    void listRefusesUnknownNamesKeepsPagesInBoundsAndRemoves() throws IOException {
        start();
        game.server().logIn("Mate");
        ServerPlayer ally = game.server().logIn("Ally");
        int add = WhitelistActionPayload.ADD;
        int remove = WhitelistActionPayload.REMOVE;

        // An unknown name is refused with the name as detail, dev (the launched player) is refused
        // as self, and lowercase mate is accepted with an empty message, so names match without
        // regard to case.
        WhitelistStatePayload state = send(add, "Nobody", 0, 4);
        assertEquals(List.of("screen.zalvinex.whitelist_unknown", "Nobody"), List.of(state.message(), state.detail()));
        assertEquals("screen.zalvinex.whitelist_self", send(add, "dev", 0, 4).message());
        assertEquals("", send(add, "mate", 0, 4).message());
        // A second add of the same player is refused rather than stored twice.
        assertEquals("screen.zalvinex.whitelist_already", send(add, "Mate", 0, 4).message());

        // Two teammates, one a page: page 5 is clamped to the last; no candidate left still makes one page.
        state = send(add, ally.getUUID().toString(), 5, 1);
        assertEquals(List.of(1, 2, 2, 0, 1, 0), List.of(state.teammatePage(), state.teammatePages(),
                state.teammateTotal(), state.onlinePage(), state.onlinePages(), state.onlineTotal()));
        assertEquals(List.of("Mate"), names(state.teammates()));

        // Removal also matches without case and reports the stored name Ally as detail; Ally moves
        // back to the online list.
        state = send(remove, "ALLY", 0, 4);
        assertEquals(List.of("", "Ally", List.of("Mate")), List.of(state.message(), state.detail(), names(state.teammates())));
        assertEquals(List.of("Ally"), names(state.online()));
        assertEquals("screen.zalvinex.whitelist_not_teammate", send(remove, "Ally", 0, 4).message());
    }

    @Test
    void teammatesSurviveARestart() throws IOException {
        start();
        ServerPlayer mate = game.server().logIn("Mate");
        // The list is set through the payload alone here, not the screen.
        send(WhitelistActionPayload.ADD, "Mate", 0, 4);
        game.restart();
        player = game.player();

        // An action of -1 sends a plain request, so the state comes back unchanged.
        WhitelistStatePayload state = send(-1, "", 0, 4);
        // Mate's UUID was read before the restart; the saved entry comes back with the same UUID
        // and name.
        assertEquals(List.of(new WhitelistStatePayload.Member(mate.getUUID(), "Mate", false)), state.teammates());
        assertTrue(state.writable());
    }
}
