/*
 * Plays whole reward scenarios through the launcher. Each test writes a server config, opens a
 * legacy world, and sets a loadout and stock. It then triggers rewards with use payloads or client
 * keys and ticks until units, chat lines, player tags or payloads sent to clients show the
 * outcome. The launcher and player belong to one test and stop tears them down.
 * Network.sentToClient is cleared at the end of setup, so sent sees only what the test itself
 * caused.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import host.Chat;
import host.Launcher;
import host.Network;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.universal.MgbCountdownPayload;
import net.zalvinex.universal.RadarPayload;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.TacticalTargetPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import net.zalvinex.universal.WhitelistActionPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: the rewards that run by themselves once called in, and the rules they rest on. */
class CallInTest {
    /** One game folder a JVM (the mod loads once); each test opens a fresh world in it. */
    @TempDir
    static Path gameDir;

    private Launcher game;
    private ServerPlayer player;

    @AfterEach
    void stop() throws IOException {
        TestGame.stop(game, gameDir);
    }

    /**
     * Opens a world the mod knew before research mode existed (its players keep the killstreak mode), with
     * scorestreaks, the MGB and the juggernaut on; sets the loadout (three rewards of different tiers) and stocks
     * one of each reward given (one outside the loadout goes to the bonus slot).
     */
    private void start(String loadout, String... rewards) throws IOException {
        // The config is written into the world folder before the world opens, so the server finds
        // scorestreaks, the MGB and the juggernaut switched on when it loads.
        TestGame.write(gameDir, "world/serverconfig/zalvinex-server.toml",
                "[earning]\nscorestreaks = true\n[rewards]\nmgbEnabled = true\njuggernautEnabled = true\n");
        game = TestGame.startLegacyWorld(gameDir, "");
        player = game.player();
        game.tick(20);
        TestGame.loadout(game, loadout, rewards);
        // Without this clear, sent would also return the payloads from joining and stocking.
        Network.sentToClient.clear();
    }

    private void use(int slot, int ticks) {
        // The slot index follows the loadout's order; rewards stocked outside the loadout are
        // reached through the higher slots the tests use.
        Network.toServer(player, new UseKillstreakPayload(slot));
        game.tick(ticks);
    }

    /** Turns the client's view (the server player follows it) and holds the use key for some ticks. */
    private void holdUse(float yaw, float pitch, int ticks) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
        minecraft.options.keyUse.setDown(true);
        game.tick(ticks);
        minecraft.options.keyUse.setDown(false);
        // The two ticks after the release let it take effect before the caller checks anything.
        game.tick(2);
    }

    /** Presses the hotbar key of the slot that holds the item. */
    private void select(Item item) {
        TestGame.select(game, player, item);
    }

    private TestMobs.Hostile mob(double dx, double dz) {
        TestMobs.Hostile mob = TestMobs.spawn(player);
        mob.setPos(player.getX() + dx, player.getY(), player.getZ() + dz);
        return mob;
    }

    private List<TacticalUnitEntity> units(TacticalUnitEntity.Kind kind) {
        return TestGame.units(player, kind);
    }

    private <T> List<T> sent(ServerPlayer to, Class<T> type) {
        // Synchronizes on the shared list and copies the matches with toList, so the caller gets a
        // snapshot that later sends don't change.
        synchronized (Network.sentToClient) {
            return Network.sentToClient.stream().filter(s -> s.player() == to && type.isInstance(s.payload()))
                    .map(s -> type.cast(s.payload())).toList();
        }
    }

    private String status() {
        game.command("/killstreak");
        // The last line starting with Kills: is the one this command printed; orElseThrow fails
        // the test if no status line appeared.
        return Chat.messages(player).stream().map(Chat.Message::string).filter(line -> line.startsWith("Kills:"))
                .reduce((first, last) -> last).orElseThrow();
    }

    private boolean told(String text) {
        return Chat.messages(player).stream().anyMatch(m -> m.string().contains(text));
    }

    private int score() {
        // For a line like Kills: 0 ... score: 150 the replacement leaves 150; if the line has no
        // score, replaceAll returns it unchanged and parseInt throws.
        return Integer.parseInt(status().replaceAll(".*score: (\\d+).*", "$1"));
    }

    /** Walks the player (and so where its next reward goes) to x, far from the last one. */
    private void walkTo(double x) {
        // The +0.5 centres the player on block x, and the two ticks let the move settle before the
        // next call-in.
        player.setPos(x + 0.5, 64, 0.5);
        game.tick(2);
    }

    /** Ticks until the condition holds (at most the given ticks). */
    private void until(BooleanSupplier condition, int ticks) {
        // The loop stops as soon as the condition holds. The assert rechecks it so that a timeout
        // fails with the tick budget in the message.
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) game.tick(1);
        assertTrue(condition.getAsBoolean(), "not within " + ticks + " ticks");
    }

    @Test
    void scoutsSendTheRadarAndTheCounterUavJamsRivals() throws IOException {
        start("uav counter_uav advanced_uav", "uav", "counter_uav", "advanced_uav");
        TestMobs.Hostile mob = mob(10, 0);
        use(0, 200);
        RadarPayload radar = sent(player, RadarPayload.class).getLast();
        assertTrue(radar.active() && !radar.advanced() && !radar.jammed(), radar.toString());
        // Contacts carry x times ten as an int: a mob at x 10.5 gives 105. This mob was spawned 10
        // blocks along x from the player.
        assertEquals((int) (mob.getX() * 10), radar.contacts()[0]);

        ServerPlayer rival = game.server().logIn("Rival");
        // Slot 1 is the counter UAV: the second player's radar becomes jammed while the caller's
        // own radar stays clear.
        use(1, 100);
        assertTrue(sent(rival, RadarPayload.class).getLast().jammed());
        assertFalse(sent(player, RadarPayload.class).getLast().jammed());
        use(2, 200);
        assertTrue(sent(player, RadarPayload.class).getLast().advanced());

        // After 700 more ticks the UAV unit is gone and the last radar payload reports the radar
        // inactive.
        game.tick(700);
        assertTrue(units(TacticalUnitEntity.Kind.UAV).isEmpty());
        assertFalse(sent(player, RadarPayload.class).getLast().active());
    }

    @Test
    void automaticShootersKillHostilesForSupportScore() throws IOException {
        start("uav sentry_gun wheelson_hs", "sentry_gun", "wheelson_hs", "vtol_jet", "overwatch_helo");
        use(1, 30);
        select(ZalvinexMod.SENTRY_GUN.get());
        // Places the sentry on top of block (0, 63, 3), as a click at (0.5, 64, 3.5) on its upper
        // face would.
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, 3.5), Direction.UP, new BlockPos(0, 63, 3), false)));
        TestMobs.Hostile first = mob(12, 3);
        game.tick(100);
        assertEquals(1, units(TacticalUnitEntity.Kind.SENTRY).size());
        assertFalse(first.isAlive());
        int score = score();
        // Kills stay at 0 while score rises: a kill made by the sentry earns score but no kill for
        // the player.
        assertTrue(score > 0 && status().startsWith("Kills: 0"), status());

        walkTo(200);
        use(2, 80);
        // A two-tick press of the AUTO key sets the wheelson's autopilot, which the check below
        // reads.
        KillstreakKeyMappings.AUTO.setDown(true);
        game.tick(2);
        KillstreakKeyMappings.AUTO.setDown(false);
        TestMobs.Hostile rover = mob(10, 0);
        game.tick(100);
        assertTrue(units(TacticalUnitEntity.Kind.WHEELSON).getFirst().autopilot);
        assertFalse(rover.isAlive());
        assertTrue(score() > score);
        score = score();

        walkTo(400);
        // Slot 3 holds the rewards stocked outside the loadout; the OVERWATCH lookup after its
        // second use shows the helicopter comes second.
        use(3, 40);
        // The patrol point (400, 40) is where the next mob stands: with the player at x 400.5,
        // mob(0, 40) lands at about (400.5, 40.5).
        Network.toServer(player, new TacticalTargetPayload(new int[] {400, 40}, new float[] {0}, false));
        TestMobs.Hostile patrolled = mob(0, 40);
        until(() -> !patrolled.isAlive(), 2400);
        assertTrue(score() > score);
        score = score();

        walkTo(600);
        use(3, 40);
        TacticalUnitEntity helo = units(TacticalUnitEntity.Kind.OVERWATCH).getFirst();
        // The helicopter's box comes from AircraftBounds, not the entity's default box, so its x
        // size falls between 10 and 40 blocks.
        assertTrue(helo.getBoundingBox().getXsize() > 10 && helo.getBoundingBox().getXsize() < 40,
                helo.getBoundingBox().toString());
        TestMobs.Hostile guarded = mob(12, 0);
        until(() -> !guarded.isAlive(), 600);
        assertTrue(score() > score);
    }

    @Test
    void explosiveStrikesKillWhatIsInTheirRadius() throws IOException {
        // The mortar strike and the cluster mine are outside the loadout, so slot 3 calls in the
        // mortar first and the cluster mine later.
        start("uav precision_airstrike sentry_gun", "precision_airstrike", "mortar_strike", "cluster_mine");
        TestMobs.Hostile first = mob(0, 18.5);
        use(3, 5);
        // Yaw 0 faces +z, so with a pitch of 5 the designator aims along +z toward the mob 18.5
        // blocks out, the column that setAirspace keeps open.
        holdUse(0, 5, 10);
        until(() -> !first.isAlive(), 400);
        int score = score();
        assertTrue(score > 0, status());

        walkTo(300);
        use(1, 5);
        select(ZalvinexMod.DESIGNATOR.get());
        TestMobs.Hostile second = mob(0, 62);
        // A flatter pitch of 1.5 reaches the mob 62 blocks out. The wait first sees the precision
        // unit appear, then the kill.
        holdUse(0, 1.5F, 10);
        until(() -> !units(TacticalUnitEntity.Kind.PRECISION).isEmpty(), 600);
        until(() -> !second.isAlive(), 400);
        assertTrue(score() > score);
        score = score();

        walkTo(600);
        use(3, 5);
        select(ZalvinexMod.CLUSTER_MINE.get());
        // One tick of use throws the mine, and 100 ticks let it settle before a mob is spawned 4
        // blocks ahead.
        holdUse(0, 30, 1);
        game.tick(100);
        TestMobs.Hostile third = mob(0, 4);
        until(() -> !third.isAlive(), 400);
        assertTrue(score() > score);
    }

    @Test
    void cratesOpenForWhoeverHoldsUseOnThem() throws IOException {
        start("uav care_package juggernaut", "care_package", "juggernaut", "emergency_airdrop");
        use(1, 5);
        select(ZalvinexMod.DROP_MARKER.get());
        holdUse(0, 30, 1);
        until(() -> units(TacticalUnitEntity.Kind.CRATE).stream().anyMatch(TacticalUnitEntity::onGround), 800);
        TacticalUnitEntity crate = units(TacticalUnitEntity.Kind.CRATE).getFirst();
        // Standing one block from the crate keeps the player close while the opening runs.
        player.setPos(crate.getX() + 1, crate.getY(), crate.getZ());
        crate.interact(player, InteractionHand.MAIN_HAND);
        game.tick(20);
        assertTrue(crate.stage() > 0);
        player.setPos(crate.getX() + 10, crate.getY(), crate.getZ()); // walking away resets the opening
        game.tick(1);
        assertEquals(0, crate.stage());
        player.setPos(crate.getX() + 1, crate.getY(), crate.getZ());
        // Cleared so that the first StreakEarnedPayload below is the one the crate sends on
        // opening.
        Network.sentToClient.clear();
        crate.interact(player, InteractionHand.MAIN_HAND);
        until(crate::isRemoved, 60);
        assertTrue(told("Opening: 100%"));
        assertTrue(sent(player, StreakEarnedPayload.class).getFirst().packageReward());

        walkTo(300);
        use(3, 5);
        select(ZalvinexMod.DROP_MARKER.get());
        holdUse(0, 30, 1);
        // The first crate has already been removed, so the three crates here come from the
        // emergency airdrop.
        until(() -> units(TacticalUnitEntity.Kind.CRATE).size() == 3, 800);

        walkTo(-300);
        use(2, 5);
        select(ZalvinexMod.DROP_MARKER.get());
        holdUse(0, 30, 1);
        until(() -> units(TacticalUnitEntity.Kind.JUGG_CRATE).stream().anyMatch(TacticalUnitEntity::onGround), 800);
        TacticalUnitEntity armour = units(TacticalUnitEntity.Kind.JUGG_CRATE).getFirst();
        player.setPos(armour.getX() + 1, armour.getY(), armour.getZ());
        armour.interact(player, InteractionHand.MAIN_HAND);
        until(armour::isRemoved, 60);
        assertTrue(player.getTags().contains("zalvinex.juggernaut"));
        assertTrue(player.getInventory().items.stream().anyMatch(stack -> stack.is(ZalvinexMod.M134_MINIGUN.get())));
    }

    @Test
    void mgbCountsDownThenEndsThePlayersAndEnemiesOfTheLevel() throws IOException {
        start("uav counter_uav advanced_uav", "mgb");
        TestMobs.Hostile mob = mob(30, 0);
        ServerPlayer rival = game.server().logIn("Rival");
        use(4, 1);
        // Waits for the launch announcement in chat, then for the second player to receive a
        // countdown payload with 100 remaining; at that point everyone is still alive.
        until(() -> told("Dev launched an M.G.B.!"), 600);
        until(() -> !sent(rival, MgbCountdownPayload.class).isEmpty()
                && sent(rival, MgbCountdownPayload.class).getLast().remaining() == 100, 400);
        assertTrue(mob.isAlive() && rival.isAlive());
        // By the time the mob dies, both players are dead too.
        until(() -> !mob.isAlive(), 200);
        assertFalse(rival.isAlive());
        assertFalse(player.isAlive());
    }

    @Test
    void alliesAreExemptFromTheShooters() throws IOException {
        start("uav sentry_gun wheelson_hs", "sentry_gun");
        ServerPlayer rival = game.server().logIn("Rival");
        // The second player stands 6 blocks along x from the sentry's spot, on the same z.
        rival.setPos(6.5, 64, 3.5);
        Network.toServer(player, new WhitelistActionPayload(UUID.randomUUID(),
                WhitelistActionPayload.ADD, "Rival", 0, 0, 8));
        use(1, 30);
        select(ZalvinexMod.SENTRY_GUN.get());
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 64, 3.5), Direction.UP, new BlockPos(0, 63, 3), false)));
        game.tick(100);
        // The second player keeps full health while whitelisted, and loses health once the REMOVE
        // is sent.
        assertEquals(rival.getMaxHealth(), rival.getHealth());

        Network.toServer(player, new WhitelistActionPayload(UUID.randomUUID(),
                WhitelistActionPayload.REMOVE, "Rival", 0, 0, 8));
        game.tick(100);
        assertTrue(rival.getHealth() < rival.getMaxHealth());
    }

    /** Stone around the air over the designated point (the mortar's airspace) refuses the strike or gives it back. */
    @Test
    void blockedAirspaceRefusesOrRefundsTheStrike() throws IOException {
        start("uav precision_airstrike sentry_gun", "mortar_strike");
        use(3, 5);
        // Stone around the target column refuses the strike and leaves the designator in hand.
        setAirspace(true);
        holdUse(0, 5, 10);
        assertTrue(told("No free airspace here."));
        assertTrue(player.getMainHandItem().is(ZalvinexMod.DESIGNATOR.get()));

        setAirspace(false);
        // With the air clear, the strike is accepted and the designator is used up. Putting the
        // stone back while the strike is under way returns the designator, and no BOMB unit
        // remains.
        holdUse(0, 5, 10);
        assertTrue(player.getMainHandItem().isEmpty());
        setAirspace(true);
        until(() -> player.getInventory().items.stream().anyMatch(stack -> stack.is(ZalvinexMod.DESIGNATOR.get())), 600);
        assertTrue(units(TacticalUnitEntity.Kind.BOMB).isEmpty());
    }

    /** Fills (or clears) the air around the column over the mortar's target, leaving that column open. */
    private void setAirspace(boolean blocked) {
        var state = blocked ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        // The box is x -2 to 2, y 116 to 122, z 16 to 22: 5 x 7 x 7 = 245 blocks. Leaving out the
        // 14 of column x 0, z 18 to 19 gives 231 blocks set.
        for (int x = -2; x <= 2; x++) for (int y = 116; y <= 122; y++) for (int z = 16; z <= 22; z++) {
            if (x != 0 || z < 18 || z > 19) player.serverLevel().setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
        }
    }
}
