/*
 * Drives a launched client and its integrated server to check what the mod's mixins change during
 * remote killstreak views: render distance and far entity drawing, mouse turning, the wheelson
 * chase camera and server chunk tracking. Each test calls start to replace the previous world with
 * a fresh one in the shared static folder. It then calls remote to call in a reward by slot and
 * tick until the client reports a remote view. Most tests compare client or server state before
 * and after the EXIT key, pressed through click.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import host.Launcher;
import host.Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.render.WheelsonView;
import net.zalvinex.universal.UseKillstreakPayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: the mixins of zalvinex.mixins.json, applied by the stand-in's Mixin agent. */
class MixinTest {
    /**
     * Static so every test reuses one game folder; start stops the running game in it before
     * opening the next world.
     */
    @TempDir
    static Path gameDir;
    /**
     * Null before the first start call, then replaced on each one and read by the helpers.
     */
    private static Launcher game;

    @Test
    void aRemoteViewRaisesTheRenderDistanceAndDrawsFarTargetsUntilItEnds() throws IOException {
        ServerPlayer player = start();
        Minecraft minecraft = Minecraft.getInstance();
        // Read before any remote view so the later checks compare against the player's own
        // setting.
        int normal = minecraft.options.getEffectiveRenderDistance();
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // Slot 2 is the gunship; remote itself asserts that the remote view is running after these
        // ticks.
        remote(player, 2, 36 + 141);
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        // The camera is over 150 blocks from the mob, so the shouldRender check below shows
        // drawing well beyond normal range.
        assertTrue(camera.distanceTo(mob.position()) > 150, "the gunship's camera is far off: " + camera);
        assertTrue(minecraft.options.getEffectiveRenderDistance() > normal);
        assertTrue(mob.shouldRender(camera.x, camera.y, camera.z), "a living target in sight is drawn from afar");

        // Both effects must revert after EXIT, tested from the camera position captured while
        // remote.
        click(KillstreakKeyMappings.EXIT);
        assertEquals(normal, minecraft.options.getEffectiveRenderDistance());
        assertFalse(mob.shouldRender(camera.x, camera.y, camera.z));
    }

    @Test
    void theAnchoredPlayerDoesNotTurnWithTheMouseWhileRemote() throws IOException {
        ServerPlayer player = start();
        Minecraft minecraft = Minecraft.getInstance();
        // The first turn, before any remote view, confirms that onMove with the mouse grabbed does
        // turn the player.
        minecraft.mouseHandler.grabMouse();
        float yaw = minecraft.player.getYRot();
        moveMouse(200);
        assertNotEquals(yaw, minecraft.player.getYRot(), "the mouse turns the player");

        // Slot 0 is the bomb drone.
        remote(player, 0, 90);
        yaw = minecraft.player.getYRot();
        float view = TacticalClient.yaw();
        moveMouse(200);
        assertEquals(yaw, minecraft.player.getYRot());
        game.tick(1);
        assertNotEquals(view, TacticalClient.yaw(), "the mouse turns the remote view instead");
    }

    @Test
    void theWheelsonCameraChasesTheRover() throws IOException {
        ServerPlayer player = start();
        // Slot 1 is the wheelson.
        TacticalUnitEntity rover = remote(player, 1, 60);
        assertEquals("wheelson", TacticalClient.state.mode());
        // Recomputes the expected chase position from the client's current yaw and pitch with a
        // partial tick of 1.0; the main camera must match it within 1e-6.
        Vec3 chase = WheelsonView.position(rover, TacticalClient.yaw(), TacticalClient.pitch(), 1.0F);
        assertTrue(chase.distanceTo(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()) < 1.0E-6);
    }

    @Test
    void theServerTracksChunksAroundTheRemoteViewAndTheBodyAfterwards() throws IOException {
        ServerPlayer player = start();
        TacticalUnitEntity gunship = remote(player, 2, 36 + 141);
        ChunkPos body = player.chunkPosition(), camera = gunship.chunkPosition();
        // Signed chunk offset from body to gunship; the larger axis picks the direction, so for dx
        // 5 and dz -2 the far chunk is ten chunks past the camera on +x.
        int dx = camera.x - body.x, dz = camera.z - body.z;
        // The farthest chunk of the remote view, away from the body: outside the body's own view distance.
        ChunkPos far = Math.abs(dx) >= Math.abs(dz) ? new ChunkPos(camera.x + Integer.signum(dx) * 10, camera.z)
                : new ChunkPos(camera.x, camera.z + Integer.signum(dz) * 10);
        // getChunkNow returns only chunks already loaded, so a non-null result shows the server
        // loaded that far chunk for the view.
        ServerChunkCache chunks = player.serverLevel().getChunkSource();
        assertNotNull(chunks.getChunkNow(far.x, far.z));

        click(KillstreakKeyMappings.EXIT);
        // After EXIT the far chunk is gone, while one ten chunks east of the body is loaded.
        assertNull(chunks.getChunkNow(far.x, far.z));
        assertNotNull(chunks.getChunkNow(body.x + 10, body.z));
    }

    /** Calls in the bomb drone, wheelson or gunship (slot 0-2) and waits until its remote view runs on the client. */
    private static TacticalUnitEntity remote(ServerPlayer player, int slot, int ticks) {
        // One array both sets the loadout and names the reward to give, so slot indices in the
        // tests line up with it.
        String[] loadout = {"bomb_drone", "wheelson_hs", "gunship"};
        game.command("/killstreak loadout " + String.join(" ", loadout));
        game.command("/killstreak give " + loadout[slot]);
        // Uses the reward through the same payload the client would send for that slot.
        Network.toServer(player, new UseKillstreakPayload(slot));
        game.tick(ticks);
        assertTrue(TacticalClient.remote(), "remote view of " + loadout[slot]);
        // Resolves the client's remote-view entity id on the server level, giving the tests the
        // server-side unit.
        return (TacticalUnitEntity) player.serverLevel().getEntity(TacticalClient.state.entityId());
    }

    private static void moveMouse(double dx) {
        Minecraft minecraft = Minecraft.getInstance();
        // Moves the cursor dx pixels right of where it is, y unchanged, as one movement event.
        minecraft.mouseHandler.onMove(minecraft.mouseHandler.xpos() + dx, minecraft.mouseHandler.ypos());
    }

    private static void click(KeyMapping key) {
        TestGame.click(game, key, 1);
    }

    /** A new world from before research mode (its teammate file exists): its player calls killstreaks in directly. */
    private static ServerPlayer start() throws IOException {
        // Stops the previous test's game first, so only one world runs in the shared folder.
        TestGame.stop(game, gameDir);
        game = TestGame.startLegacyWorld(gameDir, "");
        game.tick(1);
        return game.player();
    }
}
