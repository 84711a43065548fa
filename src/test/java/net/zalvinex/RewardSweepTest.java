/*
 * Runs killstreak rewards that use a remote view, a voice cue or research through a legacy world:
 * cruise missile, chopper gunner and its crash scene, stealth bomber, Wheelson, smart precision
 * airstrike and emergency airdrop. Each test calls start(), which opens the world, ticks 20, sets
 * the loadout and reward and clears outgoing packets. The test then sends UseKillstreakPayload
 * with a slot index and reads the newest TacticalViewPayload to find the unit it controls. Aiming
 * moves the client's mouse and firing holds the GLFW mouse button, so control goes through client
 * input, and until() bounds every wait.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import host.Chat;
import host.Launcher;
import host.Network;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.audio.NativeVoiceFinishedPayload;
import net.zalvinex.audio.NativeVoicePayload;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.AircraftCrashClient;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.render.TacticalClient;
import net.zalvinex.universal.KillstreakContent;
import net.zalvinex.universal.ResearchActionPayload;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.TacticalRuntime;
import net.zalvinex.universal.TacticalTargetPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the launcher: the reward paths that the other tests do not take. */
class RewardSweepTest {
    @TempDir
    static Path gameDir;
    private Launcher game;
    private ServerPlayer player;

    @AfterEach
    void stop() throws IOException {
        TestGame.stop(game, gameDir);
    }

    /** A world from before research mode (its teammate file exists): its players call killstreaks in directly. */
    private void start(String loadout, String reward) throws IOException {
        game = TestGame.startLegacyWorld(gameDir, "");
        player = game.player();
        game.tick(20);
        TestGame.loadout(game, loadout, reward);
        // Cleared so that last() finds only packets sent after the loadout is set.
        Network.sentToClient.clear();
    }

    /** A creative player places a headquarters terminal, unlocks every research with it and closes it. */
    private void unlockAll() {
        // Creative mode comes first because UNLOCK_ALL is refused with "creative" for other
        // players.
        player.setGameMode(GameType.CREATIVE);
        BlockPos terminal = new BlockPos(0, 64, -3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(KillstreakContent.HEADQUARTERS_TERMINAL_ITEM.get()));
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(terminal.below())));
        player.level().getBlockState(terminal.above()).useWithoutItem(player.level(), player, hit(terminal.above()));
        // Ten ticks let the opened menu settle before its containerId is read for the action.
        game.tick(10);
        Network.toServer(player, new ResearchActionPayload(player.containerMenu.containerId, ResearchActionPayload.UNLOCK_ALL, ""));
        game.tick(2);
        Minecraft minecraft = Minecraft.getInstance();
        // Escape goes through the keyboard handler as a real key press, closing the terminal
        // screen so later key and mouse input reach the game.
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
        game.tick(2);
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
    }

    private TestMobs.Hostile mob(Vec3 at) {
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // Only x and z come from the point, and y is fixed at 64.
        mob.setPos(at.x, 64, at.z);
        return mob;
    }

    private TacticalUnitEntity controlled() {
        // The controlled unit is the entity id in the newest TacticalViewPayload. An ended view
        // reports -1, as the tests check.
        return (TacticalUnitEntity) player.serverLevel().getEntity(last(TacticalViewPayload.class).entityId());
    }

    private void click(KeyMapping key) {
        TestGame.click(game, key, 2);
    }

    /** Holds fire while the mouse keeps the remote view on the mob, until it dies or the ticks run out. */
    private void fireAt(TacticalUnitEntity unit, TestMobs.Hostile mob, int ticks) {
        long window = Minecraft.getInstance().getWindow().getWindow();
        GLFW.hostSetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        for (int i = 0; i < ticks && mob.isAlive() && !unit.isRemoved(); i++) aim(unit, mob.position());
        // The button is released whatever ended the loop: the ticks ran out, the mob died or the
        // unit was removed.
        GLFW.hostSetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
    }

    /** Moves the mouse so that the remote view turns towards the point, then ticks once. */
    private void aim(TacticalUnitEntity unit, Vec3 at) {
        Vec3 aim = at.subtract(unit.getEyePosition());
        // Yaw is 0 for a target along +Z and 90 for one along −X, and a target above gives
        // negative pitch. The mouse moves by the angle error divided by degrees per pixel, which
        // is raw cubed times 1.2. At sensitivity 0.5, raw is 0.5 and degrees is 0.15, so a 30
        // degree yaw error moves the mouse 200 pixels.
        float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance()));
        double raw = Minecraft.getInstance().options.sensitivity().get() * .6 + .2, degrees = raw * raw * raw * 8 * .15;
        var mouse = Minecraft.getInstance().mouseHandler;
        // wrapDegrees keeps the yaw error within −180 to 180 so the view turns the short way. The
        // current angles come from TacticalClient.
        mouse.onMove(mouse.xpos() + Mth.wrapDegrees(yaw - TacticalClient.yaw()) / degrees,
                mouse.ypos() + (pitch - TacticalClient.pitch()) / degrees);
        game.tick(1);
    }

    private void until(BooleanSupplier condition, int ticks) {
        // The condition is checked before each tick and once more after the loop. It passes
        // without ticking when already true and fails with the limit in its message.
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) game.tick(1);
        assertTrue(condition.getAsBoolean(), "not within " + ticks + " ticks");
    }

    private <T extends CustomPacketPayload> T last(Class<T> type) {
        return TestGame.last(type);
    }

    private String status() {
        game.command("/killstreak");
        // All of the player's chat messages so far are joined, so a contains check also matches
        // earlier lines.
        return String.join("\n", Chat.messages(player).stream().map(Chat.Message::string).toList());
    }

    @Test
    void cruiseMissileFallsThroughItsLaunchClipThenFliesWhereAimedAndExplodes() throws IOException {
        start("bomb_drone cruise_missile gunship", "cruise_missile");
        // Index 1 picks cruise_missile, the second name in the loadout. Every test here pairs the
        // index with the loadout position counted from zero.
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(36);
        assertEquals("cruise", last(TacticalViewPayload.class).mode());
        TacticalUnitEntity missile = controlled();
        Vec3 launch = missile.position();
        game.tick(30);
        // Thirty ticks into the view, the missile must be more than 50 blocks below its launch
        // point.
        assertTrue(launch.y - missile.getY() > 50, "the launch clip carries the missile down: " + missile.position());
        game.tick(31);
        TestMobs.Hostile target = mob(player.position().add(20, 0, 100)); // hostiles farther than 128 blocks despawn
        fireAt(missile, target, 200);
        assertTrue(missile.isRemoved());
        assertFalse(target.isAlive());
        // The view ends with entity id −1, and the runtime no longer counts the player as busy.
        assertEquals(-1, last(TacticalViewPayload.class).entityId());
        assertFalse(TacticalRuntime.busy(player));
    }

    @Test
    void chopperGunnerFliesInShootsWhereAimedAndLeavesOnExit() throws IOException {
        start("bomb_drone chopper_gunner gunship", "chopper_gunner");
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(36);
        assertEquals("chopper", last(TacticalViewPayload.class).mode());
        TacticalUnitEntity chopper = controlled();
        Vec3 start = chopper.position();
        game.tick(100);
        assertTrue(chopper.position().distanceTo(start) > 100, "the ingress flies it over the player");
        TestMobs.Hostile target = mob(player.position().add(4, 0, 0));
        fireAt(chopper, target, 30);
        assertFalse(target.isAlive());
        // The chat status must show a score of 25 after the kill.
        assertTrue(status().contains("score: 25"));
        click(KillstreakKeyMappings.EXIT);
        assertEquals(-1, last(TacticalViewPayload.class).entityId());
        assertTrue(chopper.departing());
        // Exit ends the view at once, but the chopper departs instead of vanishing, so its removal
        // is awaited for up to 1200 ticks.
        until(chopper::isRemoved, 1200);
    }

    @Test
    void shotDownChopperGunnerPlaysItsCrashSceneToTheEnd() throws IOException {
        start("bomb_drone chopper_gunner gunship", "chopper_gunner");
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(136);
        TacticalUnitEntity chopper = controlled();
        chopper.hurt(player.level().damageSources().generic(), 10000.0F); // shot down
        game.tick(2);
        assertTrue(AircraftCrashClient.active(), "the crash scene takes over the view");
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // The camera position is taken when the scene starts and compared once it ends, within 80
        // ticks.
        Vec3 first = camera.getPosition();
        until(() -> !AircraftCrashClient.active(), 80);
        assertTrue(camera.getPosition().distanceTo(first) > 1, "the crash camera follows the falling chopper");
    }

    @Test
    void stealthBomberBombsTheMarkedPointAfterTheVoice() throws IOException {
        start("bomb_drone sae stealth_bomber", "stealth_bomber");
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(30);
        TestMobs.Hostile target = mob(player.position().add(0, 0, 30));
        Network.toServer(player, new TacticalTargetPayload(new int[] {0, 30}, new float[] {0}, false));
        game.tick(30);
        // The reply carries the gate of the newest voice line the server sent, and the bombing
        // follows it.
        Network.toServer(player, new NativeVoiceFinishedPayload(last(NativeVoicePayload.class).gate()));
        until(() -> !target.isAlive(), 1200);
    }

    @Test
    void wheelsonDrivesAndShootsUnderControlAndIsRefundedWithoutRoom() throws IOException {
        start("bomb_drone sae wheelson_hs", "wheelson_hs");
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(36 + 28);
        assertEquals("wheelson", last(TacticalViewPayload.class).mode());
        TacticalUnitEntity rover = controlled();
        Vec3 start = rover.position();
        long window = Minecraft.getInstance().getWindow().getWindow();
        // The forward key is read from the options and held through GLFW for 20 ticks, so the
        // rover is driven through keyboard input.
        int forward = Minecraft.getInstance().options.keyUp.getKey().getValue();
        GLFW.hostSetKey(window, forward, true);
        game.tick(20);
        GLFW.hostSetKey(window, forward, false);
        assertTrue(rover.position().distanceTo(start) > 2);
        // directionFromRotation with pitch 0 gives a level vector along the rover's yaw, placing
        // the mob six blocks ahead of it.
        TestMobs.Hostile target = mob(rover.position().add(Vec3.directionFromRotation(0, rover.getYRot()).scale(6)));
        fireAt(rover, target, 60);
        assertFalse(target.isAlive());
        click(KillstreakKeyMappings.EXIT);
        assertFalse(TacticalRuntime.busy(player));
        assertTrue(rover.autopilot, "an exit leaves it on autopilot");

        game.command("/killstreak give wheelson_hs");
        player.setPos(-300.5, 20, 0.5); // buried: no room for it
        game.tick(2);
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(5);
        // The use without room leaves the reward in stock, so status still reports one ready.
        assertTrue(status().contains("Wheelson-HS - ready 1"));
    }

    @Test
    void smartPrecisionAirstrikeHandsTheFirstPlaneToThePlayer() throws IOException {
        start("uav precision_airstrike sentry_gun", "precision_airstrike");
        // unlockAll runs before the call so that every research is in place when the airstrike is
        // used.
        unlockAll();
        Minecraft minecraft = Minecraft.getInstance();
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(5);
        // The hotbar key of whichever slot holds the designator is held for one tick, selecting
        // it, and then every hotbar key is released.
        for (int slot = 0; slot < 9; slot++) {
            minecraft.options.keyHotbarSlots[slot].setDown(player.getInventory().getItem(slot).is(ZalvinexMod.DESIGNATOR.get()));
        }
        game.tick(1);
        for (var key : minecraft.options.keyHotbarSlots) key.setDown(false);
        minecraft.player.setXRot(1.5F);
        // Holding use for ten ticks with the set pitch marks a point with the designator.
        minecraft.options.keyUse.setDown(true);
        game.tick(10);
        minecraft.options.keyUse.setDown(false);
        game.tick(2);
        Network.toServer(player, new NativeVoiceFinishedPayload(last(NativeVoicePayload.class).gate()));
        until(() -> last(TacticalViewPayload.class) != null, 80);
        assertEquals("precision", last(TacticalViewPayload.class).mode());
        TacticalUnitEntity plane = controlled();
        TestMobs.Hostile target = mob(player.position().add(0, 0, 40));
        fireAt(plane, target, 40);
        assertFalse(target.isAlive());
        // busy clears when control ends, but the plane stays in the world on autopilot to finish
        // its run.
        until(() -> !TacticalRuntime.busy(player), 200);
        assertEquals(-1, last(TacticalViewPayload.class).entityId());
        assertTrue(plane.autopilot && !plane.isRemoved(), "the plane finishes its run by itself");
    }

    @Test
    void teleportedEmergencyAirdropGrantsThreePackagesAndAnEscort() throws IOException {
        start("uav emergency_airdrop sentry_gun", "emergency_airdrop");
        unlockAll();
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(5);
        // The shared list is streamed only while holding its lock.
        synchronized (Network.sentToClient) {
            // Exactly three StreakEarnedPayloads flagged as package rewards must have been sent.
            assertEquals(3, Network.sentToClient.stream().filter(sent -> sent.payload() instanceof StreakEarnedPayload earned
                    && earned.packageReward()).count());
        }
        // The escort is counted as OVERWATCH units within 500 blocks of the player's bounding box,
        // and there must be exactly one.
        assertEquals(1, player.serverLevel().getEntitiesOfClass(TacticalUnitEntity.class, player.getBoundingBox().inflate(500),
                unit -> unit.kind() == TacticalUnitEntity.Kind.OVERWATCH).size());
    }
}
