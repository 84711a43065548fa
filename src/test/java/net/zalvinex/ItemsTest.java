/*
 * Tests drive the mod's items through a launched game and check what each use produces. Most tests
 * put a stack in the server player's main hand and hold the client's use key, so the use travels
 * from client to server. Block placement instead calls useOn on the server stack directly. Results
 * are read from stack counts, units found through TestGame.units, payloads captured in
 * Network.sentToClient, chat lines, the client's sound log and the first-person hand vertices.
 * start clears the captured payloads and stop releases the use key, so each test sees only its own
 * effects.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import host.Chat;
import host.Launcher;
import host.Network;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.zalvinex.killstreaks.ArmorKit;
import net.zalvinex.killstreaks.RewardCardItem;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.StreakPresentation;
import net.zalvinex.universal.KillstreakContent;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.StreakPresentationPayload;
import net.zalvinex.universal.TacticalRuntime;
import net.zalvinex.universal.TerminalStatePayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: the player holds each of the mod's items and uses it. */
class ItemsTest {
    /** One game folder a JVM (the mod loads once); every test opens a new world in it. */
    @TempDir
    static Path gameDir;
    /**
     * Per-test launcher handle; player is its server-side player, which the helpers give items to
     * and read tags, chat and units from.
     */
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start(gameDir);
        player = game.player();
        // Cleared so that getLast and the filtered lists only reflect payloads sent during this
        // test.
        Network.sentToClient.clear();
    }

    @AfterEach
    void stop() throws IOException {
        // A test that fails between pressUse and releaseUse would leave the key held, so it is
        // released before the world is stopped.
        game.minecraft().options.keyUse.setDown(false);
        TestGame.stop(game, gameDir);
    }

    @Test
    void controllerOpensTheLoadoutTerminal() {
        use(new ItemStack(ZalvinexMod.CONTROLLER.get()));
        assertTrue(sent(TerminalStatePayload.class).getLast().openScreen());
    }

    @Test
    void rewardItemsAreClaimedUnlessDisabled() {
        // A stack of 2 shows that exactly one is consumed per claim, leaving 1.
        ItemStack uav = new ItemStack(KillstreakContent.REWARDS.get("uav").get(), 2);
        use(uav);
        assertEquals(1, uav.getCount());
        assertTrue(player.getTags().contains("zalvinex.stock.uav=1"), player.getTags().toString());
        assertEquals("uav", sent(StreakEarnedPayload.class).getLast().reward());

        // A disabled reward is refused without taking the item, so the count stays 1 and the
        // refusal is the newest chat line.
        ItemStack mgb = new ItemStack(KillstreakContent.REWARDS.get("mgb").get());
        use(mgb);
        assertEquals(1, mgb.getCount());
        assertEquals("M.G.B. is disabled on this server.", said().getLast());
    }

    @Test
    void carePackageCardGrantsItsBonusReward() {
        // The card stack holds one item, so a successful claim empties it; the earned payload
        // reports slot 3.
        ItemStack card = RewardCardItem.card(StreakReward.SENTRY_GUN);
        use(card);
        assertTrue(card.isEmpty());
        StreakEarnedPayload earned = sent(StreakEarnedPayload.class).getLast();
        assertEquals("sentry_gun", earned.reward());
        assertEquals(3, earned.slot());
    }

    @Test
    void sentryGunStandsOnSturdyGroundWithRoomUnlessBusy() {
        // Two blocks along +x and one below the player's block position, so its top face is level
        // with the player's feet.
        BlockPos ground = player.blockPosition().offset(2, -1, 0);
        ItemStack sentry = new ItemStack(ZalvinexMod.SENTRY_GUN.get());
        // Stone two blocks above ground leaves one block of air over it, and with it there the
        // top-face attempt fails, as does the attempt on the stone's east face.
        player.level().setBlock(ground.above(2), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(InteractionResult.FAIL, useOn(sentry, ground, Direction.UP));
        assertEquals(InteractionResult.FAIL, useOn(sentry, ground.above(2), Direction.EAST));
        assertEquals(1, sentry.getCount());
        // Removing the stone restores the room, so the same top-face placement now succeeds.
        player.level().setBlock(ground.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        assertEquals(InteractionResult.CONSUME, useOn(sentry, ground, Direction.UP));
        assertTrue(sentry.isEmpty());
        assertEquals(1, units(TacticalUnitEntity.Kind.SENTRY).size());
        assertEquals("sentry_gun", sent(StreakPresentationPayload.class).getLast().reward());

        game.tick(20);
        // Driving a Wheelson makes the player busy, and a second sentry placed one block along x
        // is then refused without consuming it.
        use(new ItemStack(ZalvinexMod.WHEELSON_CONTROLLER.get()));
        assertTrue(TacticalRuntime.busy(player));
        ItemStack another = new ItemStack(ZalvinexMod.SENTRY_GUN.get());
        assertEquals(InteractionResult.FAIL, useOn(another, ground.offset(1, 0, 0), Direction.UP));
        assertEquals(1, another.getCount());
    }

    /** The server plays a placed sentry's plant sound at it: the player's client plays it. */
    @Test
    void placedSentryIsHeardOnTheClient() {
        // The client's log of played sounds; only entries after the recorded size are filtered, so
        // earlier sounds cannot match.
        List<SoundManager.Played> played = game.minecraft().getSoundManager().played;
        int before = played.size();
        ItemStack sentry = new ItemStack(ZalvinexMod.SENTRY_GUN.get());
        assertEquals(InteractionResult.CONSUME, useOn(sentry, player.blockPosition().offset(2, -1, 0), Direction.UP));
        // One tick lets the sound the server plays reach the client's log.
        game.tick(1);
        ResourceLocation plant = ResourceLocation.fromNamespaceAndPath("zalvinex", "mwii_sentry_plant");
        List<SoundManager.Played> plants = played.subList(before, played.size()).stream()
                .filter(sound -> sound.event().equals(plant)).toList();
        assertEquals(1, plants.size(), played.toString());
        assertEquals(SoundSource.PLAYERS, plants.getFirst().source());
        // Float comparison with a 1e-6 tolerance.
        assertEquals(0.8F, plants.getFirst().volume(), 1.0E-6F);
    }

    @Test
    void wheelsonControllerDrivesAWheelson() {
        ItemStack controller = new ItemStack(ZalvinexMod.WHEELSON_CONTROLLER.get());
        use(controller);
        assertTrue(controller.isEmpty());
        TacticalUnitEntity wheelson = units(TacticalUnitEntity.Kind.WHEELSON).getFirst();
        assertEquals("Wheelson", wheelson.getName().getString());
        assertTrue(TacticalRuntime.busy(player));
    }

    @Test
    void minigunSpinsUpThenHurtsTheMobInFront() {
        // Yaw -90 with pitch 0 faces the player level toward +x.
        look(-90F, 0F);
        TestMobs.Hostile mob = TestMobs.spawn(player);
        float health = mob.getHealth();
        pressUse(new ItemStack(ZalvinexMod.M134_MINIGUN.get()));
        // After these 5 ticks, plus the 2 in pressUse, the gun is still spinning up: the item is
        // in use but the mob is unhurt; ten more ticks must hurt or remove it.
        game.tick(5);
        assertTrue(player.isUsingItem());
        assertEquals(health, mob.getHealth());
        game.tick(10);
        assertTrue(mob.getHealth() < health || mob.isRemoved());
        releaseUse();
        assertFalse(player.isUsingItem());
    }

    @Test
    void designatorMarksAStrikeWhenReleased() {
        // Positive pitch looks down, here 60 degrees below level.
        look(0F, 60F);
        ItemStack designator = new ItemStack(ZalvinexMod.DESIGNATOR.get());
        pressUse(designator);
        // The strike is marked only on release, which consumes the designator and sends a
        // designator_fire stage.
        game.tick(10);
        releaseUse();
        assertTrue(designator.isEmpty());
        assertEquals("designator_fire", sent(StreakPresentationPayload.class).getLast().stage());
    }

    @Test
    void dropMarkerThrowsASmokeMarker() {
        ItemStack marker = new ItemStack(ZalvinexMod.DROP_MARKER.get());
        use(marker);
        assertTrue(marker.isEmpty());
        assertEquals(1, units(TacticalUnitEntity.Kind.SMOKE_MARKER).size());
    }

    /** The mine leaves the hand; in the first-person throw the hands then follow through forward to the end. */
    @Test
    void clusterMineIsThrown() {
        ItemStack mine = new ItemStack(ZalvinexMod.CLUSTER_MINE.get());
        use(mine);
        assertTrue(mine.isEmpty());
        assertEquals(1, units(TacticalUnitEntity.Kind.CLUSTER).size());
        List<Double> depths = new ArrayList<>();
        // Samples the hands once per tick until handDepth returns NaN, meaning no hand vertices
        // were drawn that frame.
        for (double depth = handDepth(); !Double.isNaN(depth); depth = handDepth()) {
            depths.add(depth);
            game.tick(1);
        }
        // More than 10 frames shows the throw is animated; each depth must be no greater than the
        // one before. For example -0.5, -0.6, -0.6 passes, but -0.6 then -0.5 fails.
        assertTrue(depths.size() > 10, depths.toString());
        for (int frame = 1; frame < depths.size(); frame++)
            assertTrue(depths.get(frame) <= depths.get(frame - 1), "the hands come back toward the camera: " + depths);
    }

    /** One first-person frame: the mean depth of the hands' vertices (more negative is farther ahead). */
    private double handDepth() {
        // Index 0 sums vertex z, index 1 counts vertices; an array lets the anonymous consumer
        // update them.
        double[] sum = new double[2];
        // Keeps only vertex positions and ignores colour, texture, light and normal data.
        VertexConsumer depth = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { sum[0] += z; sum[1]++; return this; }
            public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
        // Each sample begins a presentation frame before the hand event is posted.
        StreakPresentation.beginFrame();
        // Posts the main-hand render event with a fresh pose stack, a buffer source that returns
        // the same depth consumer for any render type, full brightness and partial tick 0.
        NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), type -> depth,
                LightTexture.FULL_BRIGHT, 0F, player.getMainHandItem()));
        // With no vertices this is 0.0 / 0.0, which yields NaN and ends the sampling loop.
        return sum[0] / sum[1];
    }

    @Test
    void juggernautArmourIsWorn() {
        // Using the chest piece from the hand moves it into the chest slot.
        use(new ItemStack(ArmorKit.CHEST.get()));
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).is(ArmorKit.CHEST.get()));
    }

    /** The creative tab lists the controller, every reward, then the rest; every item has a name. */
    @Test
    void creativeTabListsEveryNamedItem() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(
                ResourceLocation.fromNamespaceAndPath(ZalvinexMod.MODID, "killstreaks"));
        // Contents must be built before getDisplayItems returns anything; only vanilla feature
        // flags are enabled.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.VANILLA_SET, false));
        List<Item> items = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertEquals(ZalvinexMod.CONTROLLER.get(), items.getFirst());
        assertEquals(KillstreakContent.REWARDS.get("uav").get(), items.get(1));
        // The tab's item count must match the number of items the mod registers.
        assertEquals(ZalvinexMod.ITEMS.getEntries().size(), items.size());
        for (Item item : items) {
            // An untranslated name shows its raw key, which contains the namespace, so a name
            // containing zalvinex means a translation is missing.
            String name = new ItemStack(item).getHoverName().getString();
            assertFalse(name.contains("zalvinex"), name);
        }
        assertEquals("Zalvinex", tab.getDisplayName().getString());
        // The Wheelson entity type's description is checked alongside the item names.
        assertEquals("Wheelson", ZalvinexMod.WHEELSON.get().getDescription().getString());
    }

    /** The player holds the stack and clicks the use key. */
    private void use(ItemStack stack) {
        // A click is a press followed by a release, each given two ticks.
        pressUse(stack);
        releaseUse();
    }

    /** The player holds the stack and presses the use key down (the client sends the use to the server). */
    private void pressUse(ItemStack stack) {
        // The stack goes into the server player's hand; two ticks with the key down let the client
        // send the use to the server.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.minecraft().options.keyUse.setDown(true);
        game.tick(2);
    }

    private void releaseUse() {
        // Two ticks let the release reach the server, which ends any item being held in use.
        game.minecraft().options.keyUse.setDown(false);
        game.tick(2);
    }

    /** The player turns the camera (the client sends the rotation to the server). */
    private void look(float yaw, float pitch) {
        // Rotation is set on the client player; one tick lets it reach the server player.
        game.minecraft().player.setYRot(yaw);
        game.minecraft().player.setXRot(pitch);
        game.tick(1);
    }

    private InteractionResult useOn(ItemStack stack, BlockPos block, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Hits the middle of the chosen face: bottom centre, plus half the face normal, plus half
        // a block up. For UP on (x, y, z) that is (x+.5, y+1, z+.5); for EAST it is (x+1, y+.5,
        // z+.5).
        Vec3 at = Vec3.atBottomCenterOf(block).add(Vec3.atLowerCornerOf(face.getNormal()).scale(.5)).add(0, .5, 0);
        // Calls useOn on the server stack directly, without the client, and returns its result for
        // the test to check.
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(at, face, block, false)));
    }

    private List<TacticalUnitEntity> units(TacticalUnitEntity.Kind kind) {
        return TestGame.units(player, kind);
    }

    private <T extends CustomPacketPayload> List<T> sent(Class<T> type) {
        // Payloads of the given type in the order they were sent, so getLast is the most recent.
        return Network.sentToClient.stream().map(Network.Sent::payload).filter(type::isInstance).map(type::cast).toList();
    }

    private List<String> said() {
        // The player's chat messages as plain strings, in order.
        return Chat.messages(player).stream().map(Chat.Message::string).toList();
    }
}
