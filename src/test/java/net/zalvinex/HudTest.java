/*
 * Runs client and server together through the launcher and checks what the HUD draws for
 * killstreak calls, the camera, FOV and movement during a remote session, and the tablet's target
 * map. Each test's start() stops the previous test's game, writes the server config, opens a
 * legacy world and clears the packet log. The game is static, so the last one is stopped once in
 * stopGame. Assertions read the text, fill and vertex counts of the last rendered frame, the
 * camera, and the newest payload of a type, while key(), tap() and click() feed input through the
 * client's keyboard and mouse handlers.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import host.Launcher;
import host.Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.audio.NativeVoiceFinishedPayload;
import net.zalvinex.audio.NativeVoicePayload;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.render.tablet.SceneTabletScreen;
import net.zalvinex.render.tablet.TabletTargeting;
import net.zalvinex.universal.TacticalTargetResultPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the launcher: what the client's HUDs draw, the remote view and the tablet map. */
class HudTest {
    /** The mod loads once a JVM, from one game folder; each test opens a new world in it. */
    @TempDir
    static Path gameDir;
    /**
     * Static because each start() stops the previous test's game before launching the next, which
     * leaves only the last one for stopGame.
     */
    private static Launcher game;

    @AfterAll
    static void stopGame() {
        game.stop();
    }

    @Test
    void normalHudShowsTheSlotsTheReadyNoticeAndRadarContacts() throws IOException {
        ServerPlayer player = start("");
        game.command("/killstreak loadout uav counter_uav advanced_uav");
        game.command("/killstreak give uav");
        game.tick(20);
        assertTrue(frame().contains("Press [3]"), frame());
        assertTrue(frame().contains("[3]  x1  0/4") && frame().contains("Advanced UAV"), frame());
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // The mob is put 10 blocks off on both x and z, within the radar's view.
        mob.setPos(player.getX() + 10, player.getY(), player.getZ() + 10);
        // Slot 0 is the loadout's first reward, the UAV just given.
        Network.toServer(player, new UseKillstreakPayload(0));
        game.tick(30);
        // The client reports that the last voice line finished by echoing its gate; after 220 more
        // ticks the HUD shows the UAV's 180° label.
        Network.toServer(player, new NativeVoiceFinishedPayload(last(NativeVoicePayload.class).gate()));
        game.tick(220);
        assertTrue(frame().contains("UAV / 180\u00b0"), frame());
        assertEquals(4, TacticalClient.radar.contacts().length);
        // The fill count with the mob on radar is the baseline: 61 ticks after the mob is
        // discarded, the radar's contact array is empty and exactly one fill fewer is drawn.
        int withContact = Minecraft.getInstance().lastFrame.fills;
        mob.discard();
        game.tick(61);
        assertEquals(0, TacticalClient.radar.contacts().length);
        assertEquals(withContact - 1, Minecraft.getInstance().lastFrame.fills, "the contact's blip is gone");
    }

    @Test
    void mgbCountdownShowsTheBanner() throws IOException {
        // The config is written before the world opens, so M.G.B. is enabled from the start.
        ServerPlayer player = start("[rewards]\nmgbEnabled = true\n");
        game.command("/killstreak give mgb");
        game.tick(1);
        assertTrue(frame().contains("M.G.B.\n[N]  x1"), "the MGB slot: " + frame());
        // Slot 4 is where the MGB slot line sits, under the [N] key label.
        Network.toServer(player, new UseKillstreakPayload(4));
        game.tick(60);
        // The same gate echo as for the UAV lets the call go on to its banner.
        Network.toServer(player, new NativeVoiceFinishedPayload(last(NativeVoicePayload.class).gate()));
        game.tick(20);
        assertTrue(frame().contains("MGB INBOUND") && frame().contains(Launcher.PLAYER_NAME), frame());
        // (?s) lets .* cross the frame's newlines, so the regex only asks for one whole line of
        // two digits, a dot and a digit, such as 12.5.
        assertTrue(frame().matches("(?s).*\\n\\d\\d\\.\\d\\n.*"), "the countdown: " + frame());
    }

    @Test
    void remoteSessionDrawsTheModeHudFollowsTheUnitAndEndsOnExit() throws IOException {
        ServerPlayer player = start("");
        Minecraft minecraft = Minecraft.getInstance();
        game.command("/killstreak loadout bomb_drone cruise_missile gunship");
        game.command("/killstreak give bomb_drone");
        Network.toServer(player, new UseKillstreakPayload(0));
        // After 45 ticks the call presentation shows its tablet text.
        game.tick(45);
        assertTrue(frame().contains("Raising tablet..."), "the call presentation: " + frame());
        var buffers = minecraft.renderBuffers().bufferSource();
        // Clears the recorded vertices so the count after the next single tick holds only that
        // frame.
        buffers.clearDrawn();
        game.tick(1);
        // Both arms hold the tablet, each with its hand, three fingers, thumb and two-part index: 8 boxes of 24 vertices.
        assertEquals(2 * 8 * 24, buffers.drawnVertices().get(RenderType.entityCutoutNoCull(minecraft.player.getSkin().texture())));
        // 45 more ticks bring the remote view; its payload names the mode and the drone's entity
        // id, which is looked up on the server.
        game.tick(45);
        TacticalViewPayload view = last(TacticalViewPayload.class);
        assertEquals("bomb_drone", view.mode());
        var drone = player.serverLevel().getEntity(view.entityId());
        assertTrue(frame().contains("C4 armed - ") && frame().contains("detonate"), frame());
        assertTrue(camera().distanceTo(drone.position()) < 2, "the camera rides the drone: " + camera());
        // Bomb drone mode sets the field of view to 80.
        assertEquals(80, minecraft.gameRenderer.getFov(minecraft.gameRenderer.getMainCamera(), 1, true), 1e-3);
        KeyMapping forward = minecraft.options.keyUp;
        // Forward is held for one tick while the view is remote; the player's forward impulse must
        // stay 0, and the key is released so it does not carry into the exit.
        forward.setDown(true);
        game.tick(1);
        assertEquals(0, minecraft.player.input.forwardImpulse, "the player stands still");
        forward.setDown(false);

        // The exit key ends the session; after 20 ticks the mode HUD is gone and the camera is
        // back within 1e-3 of the player's eyes.
        click(KillstreakKeyMappings.EXIT);
        game.tick(20);
        assertFalse(TacticalClient.remote());
        assertFalse(frame().contains("C4 armed"), frame());
        assertTrue(camera().distanceTo(minecraft.player.getEyePosition()) < 1e-3, "back in the player's eyes: " + camera());
    }

    @Test
    void fovFollowsTheModeAndASilentServerEndsTheView() throws IOException {
        ServerPlayer player = start("");
        Minecraft minecraft = Minecraft.getInstance();
        game.command("/killstreak loadout bomb_drone cruise_missile gunship");
        game.command("/killstreak give gunship");
        Network.toServer(player, new UseKillstreakPayload(2));
        // 177 ticks bring the gunship view, whose field of view is 50.
        game.tick(36 + 141);
        assertEquals("gunship", TacticalClient.state.mode());
        assertEquals(50, minecraft.gameRenderer.getFov(minecraft.gameRenderer.getMainCamera(), 1, true), 1e-3);
        // Zoom scales the gunship's 50 by .55, giving 27.5.
        click(KillstreakKeyMappings.ZOOM);
        assertEquals(50 * .55, minecraft.gameRenderer.getFov(minecraft.gameRenderer.getMainCamera(), 1, true), 1e-3);

        for (int i = 0; i < 101; i++) {
            // minecraft.tick() runs only the client, so no view payload arrives; 101 ticks at 20 a
            // second is just over five seconds.
            minecraft.tick(); // the server sends no view for five seconds
        }
        assertFalse(TacticalClient.remote());
        // Two game ticks later, the newest view payload carries entity id -1, the client's notice
        // that it left.
        game.tick(2);
        assertEquals(-1, last(TacticalViewPayload.class).entityId(), "the client told the server it left");
    }

    @Test
    void tabletClicksPlaceATargetAndLaunchSendsIt() throws IOException {
        ServerPlayer player = start("");
        game.command("/killstreak loadout bomb_drone vtol_jet stealth_bomber");
        game.command("/killstreak give vtol_jet");
        // Slot 1 holds the VTOL jet, whose call opens the target map on the tablet after 45 ticks.
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(45);
        assertTrue(TabletTargeting.active(), "the map opens on the tablet");
        tap(474, 248); // the middle of the map: the player's position
        tap(698, 506); // Launch
        assertTrue(last(TacticalTargetResultPayload.class).accepted());
        assertFalse(TabletTargeting.active());
    }

    @Test
    void tabletKeysCancelUndoAndSubmit() throws IOException {
        ServerPlayer player = start("");
        game.command("/killstreak loadout bomb_drone vtol_jet stealth_bomber");
        game.command("/killstreak give vtol_jet");
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(45);
        // Escape closes the map without a target, and the call is refunded to stock.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(TabletTargeting.active());
        assertTrue(player.getTags().contains("zalvinex.stock.vtol_jet=1"), "refunded: " + player.getTags());

        // 40 ticks pass before the second call.
        game.tick(40);
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(45);
        tap(474, 248);
        // Backspace removes the placed target, so Enter has nothing to send and no result payload
        // is logged; start() cleared the log, so last() finds none.
        key(GLFW.GLFW_KEY_BACKSPACE);
        key(GLFW.GLFW_KEY_ENTER);
        assertNull(last(TacticalTargetResultPayload.class), "no target left to send");
        tap(474, 248);
        key(GLFW.GLFW_KEY_ENTER);
        assertTrue(last(TacticalTargetResultPayload.class).accepted());
    }

    private static void key(int key) {
        Minecraft minecraft = Minecraft.getInstance();
        // Presses and releases through the keyboard handler, then ticks twice so the reaction
        // reaches the screen and the log.
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), key, 0, GLFW.GLFW_PRESS, 0);
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), key, 0, GLFW.GLFW_RELEASE, 0);
        game.tick(2);
    }

    /** Taps a point of the tablet's 768x524 screen, which fills the middle of the view. */
    private static void tap(double x, double y) {
        Minecraft minecraft = Minecraft.getInstance();
        // Maps a tablet point into the middle 80% of the window. With the 768x524 size, 474
        // becomes 0.1 + 0.8 × 474/768 ≈ 0.594 of the screen width and 248 becomes 0.1 + 0.8 ×
        // 248/524 ≈ 0.479 of its height.
        minecraft.mouseHandler.onMove((.1 + .8 * x / SceneTabletScreen.WIDTH) * minecraft.getWindow().getScreenWidth(),
                (.1 + .8 * y / SceneTabletScreen.HEIGHT) * minecraft.getWindow().getScreenHeight());
        // The move is ticked before the button goes down and up, so the click lands at the new
        // cursor place.
        game.tick(1);
        minecraft.mouseHandler.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        minecraft.mouseHandler.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        game.tick(1);
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private static void click(KeyMapping key) {
        TestGame.click(game, key, 1);
    }

    private static String frame() {
        return String.join("\n", Minecraft.getInstance().lastFrame.drawnText);
    }

    /** A new world from before research mode (its teammate file exists): its players call killstreaks in directly. */
    private static ServerPlayer start(String serverConfig) throws IOException {
        // Stops the previous test's game before its config file is rewritten in the same folder.
        TestGame.stop(game, gameDir);
        // Written before the world starts so the server reads it on load; the tests without
        // settings pass an empty string.
        TestGame.write(gameDir, "world/serverconfig/zalvinex-server.toml", serverConfig);
        game = TestGame.startLegacyWorld(gameDir, "");
        game.tick(1);
        // Cleared so last() in the test finds only payloads sent after the world opened.
        Network.sentToClient.clear();
        return game.player();
    }

    private static <T extends CustomPacketPayload> T last(Class<T> type) {
        return TestGame.last(type);
    }
}
