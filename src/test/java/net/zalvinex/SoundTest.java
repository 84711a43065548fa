package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import host.Launcher;
import host.Network;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.NativePresentationConfig;
import net.zalvinex.universal.UseKillstreakPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Through the launcher's client: radio lines with their gate and captions, engine loops and named effects. */
class SoundTest {
    /**
     * Static, so every test of the class runs in one game folder; stop deletes only the world
     * inside it, so each test still opens a new world.
     */
    @TempDir
    static Path gameDir;

    private Launcher game;
    private ServerPlayer player;

    @AfterEach
    void stop() throws IOException {
        // This also runs when start threw before game was set; TestGame.stop skips a null game.
        TestGame.stop(game, gameDir);
    }

    /** A world from before research mode (the player keeps the killstreak mode), with the rewards given. */
    private void start(String loadout, String... rewards) throws IOException {
        // An empty teammate list: the file only has to exist for the player to keep the killstreak
        // mode.
        game = TestGame.startLegacyWorld(gameDir, "");
        player = game.player();
        game.tick(20);
        TestGame.loadout(game, loadout, rewards);
    }

    private SoundManager sounds() {
        return Minecraft.getInstance().getSoundManager();
    }

    /**
     * Compares the path alone, whatever the namespace, and sees only sounds still active at this
     * moment.
     */
    private boolean playing(String event) {
        return sounds().activeSounds().stream().anyMatch(s -> s.getLocation().getPath().equals(event));
    }

    private boolean noUnit(TacticalUnitEntity.Kind kind) {
        for (var entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof TacticalUnitEntity unit && unit.kind() == kind) return false;
        }
        return true;
    }

    private void select(Item item) {
        TestGame.select(game, player, item);
    }

    /**
     * Checks before each tick: 0 if the condition already holds, else the number of ticks waited.
     * The state after the last tick is never checked before it fails.
     */
    private int until(BooleanSupplier condition, int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (condition.getAsBoolean()) return i;
            game.tick(1);
        }
        throw new AssertionError("not within " + ticks + " ticks");
    }

    /** The strike waits for the client's radio line to end (its finished payload), not for the server's deadline. */
    @Test
    void gatedCallInWaitsForTheRadioLine() throws IOException {
        start("uav precision_airstrike sentry_gun", "precision_airstrike");
        // Index 1 of the loadout: precision_airstrike.
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(5);
        select(ZalvinexMod.DESIGNATOR.get());
        Minecraft.getInstance().player.setXRot(1.5F);
        Minecraft.getInstance().options.keyUse.setDown(true);
        game.tick(10);
        Minecraft.getInstance().options.keyUse.setDown(false); // releasing the designator calls the strike in
        until(() -> playing("radio.precision_airstrike.response"), 20);
        SoundManager.Played line = sounds().played.stream()
                .filter(p -> p.event().getPath().equals("radio.precision_airstrike.response")).findFirst().orElseThrow();
        assertEquals(NativePresentationConfig.RADIO_VOLUME.get().floatValue(), line.volume());

        game.tick(100); // the one-shot clip has stopped; the client still waits out the line's length
        assertTrue(noUnit(TacticalUnitEntity.Kind.PRECISION));
        // Counted after the 100-tick wait above, not from the release.
        int waited = until(() -> !noUnit(TacticalUnitEntity.Kind.PRECISION), 300);
        assertTrue(waited < 100, "released " + waited + " ticks later"); // the server's deadline is far later
    }

    /** A phone call-in's parallel line plays ungated and shows its caption while radioSubtitles is on. */
    @Test
    void radioLineShowsItsCaption() throws IOException {
        start("uav counter_uav advanced_uav", "uav", "counter_uav");
        // Index 0: uav. It is not gated, so its line should start within 100 ticks.
        Network.toServer(player, new UseKillstreakPayload(0));
        until(() -> playing("radio.uav.response"), 100);
        // One more tick, so that a frame is drawn while the caption shows.
        game.tick(1);
        String frame = String.join("\n", Minecraft.getInstance().lastFrame.drawnText);
        assertTrue(frame.contains("Command: UAV on the way."), frame);

        // This config value outlives the test; the finally block puts it back for the tests after.
        NativePresentationConfig.SUBTITLES.set(false);
        try {
            // Lets the UAV caption fade first, since it too contains "on the way" and would fail
            // the check below.
            game.tick(200);
            Network.toServer(player, new UseKillstreakPayload(1));
            until(() -> playing("radio.counter_uav.response"), 100);
            game.tick(1);
            assertFalse(String.join("\n", Minecraft.getInstance().lastFrame.drawnText).contains("on the way"));
        } finally {
            NativePresentationConfig.SUBTITLES.set(true);
        }
    }

    /** A sentry's servo loop plays while the player is in its range and fades out once the player walks away. */
    @Test
    void engineLoopFollowsTheUnitsRange() throws IOException {
        start("uav sentry_gun wheelson_hs", "sentry_gun");
        // Index 1: sentry_gun.
        Network.toServer(player, new UseKillstreakPayload(1));
        game.tick(30);
        select(ZalvinexMod.SENTRY_GUN.get());
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, 3.5), Direction.UP, new BlockPos(0, 63, 3), false)));
        until(() -> playing("mwii_sentry_servo"), 40);
        // Still playing 60 ticks later: a loop, not a single clip.
        game.tick(60);
        assertTrue(playing("mwii_sentry_servo"));

        // Far outside the sentry's range; the loop must stop within 60 ticks.
        player.setPos(300.5, 64, 0.5);
        until(() -> !playing("mwii_sentry_servo"), 60);
    }

    // The routes of native-audio.json beyond the call-in responses: voice lines and named effects.

    /** Four kills earn a UAV: its notice plays the "ready" line and shows the line's caption. */
    @Test
    void earnedRewardPlaysItsReadyLineAndCaption() throws IOException {
        start("uav counter_uav advanced_uav");
        for (int i = 0; i < 4; i++) {
            // The damage comes from the player and is far above the mob's health, so each spawn
            // counts as one kill.
            TestMobs.spawn(player).hurt(player.damageSources().playerAttack(player), 1000.0F);
            game.tick(1);
        }
        until(() -> playing("radio.uav.ready"), 40);
        game.tick(1);
        String frame = String.join("\n", Minecraft.getInstance().lastFrame.drawnText);
        assertTrue(frame.contains("Command: UAV ready."), frame);
    }

    /** The gun of a chopper the player controls is heard through the client's sound manager. */
    @Test
    void controlledChopperShotReachesTheSoundManager() throws IOException {
        start("bomb_drone sae chopper_gunner", "chopper_gunner");
        // Index 2: chopper_gunner.
        Network.toServer(player, new UseKillstreakPayload(2));
        game.tick(34 + 110); // the call, then the entry scene
        long window = Minecraft.getInstance().getWindow().getWindow();
        // Holds the button down for 10 ticks through the host's GLFW, as a real mouse would.
        GLFW.hostSetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        game.tick(10);
        GLFW.hostSetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        // Checks the played list, so a shot whose clip has already ended still counts.
        assertTrue(sounds().played.stream().anyMatch(p -> p.event().getPath().equals("native.aircraft25.chopper_shot")));
    }

    /** A UAV shot down by a rival: its owner hears the "destroyed" line. */
    @Test
    void shotDownUnitReportsItsLoss() throws IOException {
        start("uav counter_uav advanced_uav", "uav");
        ServerPlayer rival = game.server().logIn("Rival");
        // Index 0: uav.
        Network.toServer(player, new UseKillstreakPayload(0));
        until(() -> !noUnit(TacticalUnitEntity.Kind.UAV), 100);
        // The wait above makes sure a UAV exists for getFirst; the damage is the rival's, so the
        // loss is a shot-down.
        TestGame.units(player, TacticalUnitEntity.Kind.UAV).getFirst().hurt(rival.damageSources().playerAttack(rival), 1000.0F);
        until(() -> playing("radio.uav.destroyed"), 400);
    }
}
