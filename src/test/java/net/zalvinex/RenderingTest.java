/*
 * Drives a launched game client through real frames and checks what the mod's renderers produce:
 * item, Wheelson and tactical-light render types, hidden cube armour, minigun tracer draws, the
 * thermal overlay, and another player's suit and minigun pose. Before each test a fresh world
 * starts from the shared folder and ticks once; the test then spawns or equips what it needs and
 * calls frame(). frame() clears the buffer source's drawn-vertex tally, runs one frame and copies
 * the tally out, so assertions read vertex counts per render type.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Launcher;
import host.Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.zalvinex.killstreaks.ArmorKit;
import net.zalvinex.killstreaks.WheelsonEntity;
import net.zalvinex.render.KillstreakKeyMappings;
import net.zalvinex.universal.TracerPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher: renderers, models, layers and world passes on the plain renderer. */
class RenderingTest {
    /** One game folder a JVM (the mod loads once); every test opens a new world in it. */
    @TempDir
    static Path gameDir;
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        // The single tick runs a first frame before any test acts, so the player and client are
        // live when the test body starts.
        game = Launcher.start(gameDir);
        player = game.player();
        game.tick(1);
    }

    @AfterEach
    void stop() throws IOException {
        // The minigun test leaves the use key held, so it is released here before TestGame.stop
        // closes the world.
        game.minecraft().options.keyUse.setDown(false);
        TestGame.stop(game, gameDir);
    }

    @Test
    void unitWheelsonAndItemRenderersDrawThroughTheirModels() {
        // The controller texture is expected in the very first measured frame, before the test
        // puts anything in hand.
        assertTrue(frame().getOrDefault(cutout("item/killstreak_controller"), 0) > 0);
        use(new ItemStack(ZalvinexMod.WHEELSON_CONTROLLER.get()));
        WheelsonEntity wheelson = ZalvinexMod.WHEELSON.get().create(player.level());
        // The Wheelson is placed four blocks along +Z from the player, after the controller has
        // been used.
        wheelson.setPos(player.getX(), player.getY(), player.getZ() + 4);
        player.level().addFreshEntity(wheelson);

        Map<RenderType, Integer> drawn = frame();
        // All three types must appear in one frame: the shared tactical atlas, the light texture
        // drawn with the eyes type, and the Wheelson's own cutout texture.
        assertTrue(drawn.getOrDefault(cutout("entity/tactical_atlas"), 0) > 0);
        assertTrue(drawn.getOrDefault(RenderType.eyes(texture("entity/tactical_lights")), 0) > 0);
        assertTrue(drawn.getOrDefault(cutout("entity/wheelson"), 0) > 0);
    }

    /** With the imported suit's meshes present, the cube armour of every slot gives way to them: it shows no part. */
    @Test
    void juggernautArmourGivesWayToTheImportedSuit() {
        // Chest and legs are kept to compare their model instances after the loop, while helmet
        // and boots are only checked inside it.
        HumanoidModel<?> chest = armour(ArmorKit.CHEST.get(), EquipmentSlot.CHEST);
        HumanoidModel<?> legs = armour(ArmorKit.LEGS.get(), EquipmentSlot.LEGS);
        for (HumanoidModel<?> model : List.of(armour(ArmorKit.HELMET.get(), EquipmentSlot.HEAD), chest, legs,
                armour(ArmorKit.BOOTS.get(), EquipmentSlot.FEET))) {
            // Any one visible part fails the slot, so all seven HumanoidModel parts are tested for
            // each of the four slots.
            assertFalse(model.head.visible || model.hat.visible || model.body.visible || model.rightArm.visible
                    || model.leftArm.visible || model.rightLeg.visible || model.leftLeg.visible);
        }
        assertNotSame(chest, legs);
    }

    @Test
    void minigunTracersAreDrawnInTheWorldPass() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalvinexMod.M134_MINIGUN.get()));
        // Holding use for 30 ticks makes the minigun fire, and a TracerPayload among the packets
        // sent to the client shows that the shots produced tracers.
        game.minecraft().options.keyUse.setDown(true);
        game.tick(30);
        assertTrue(Network.sentToClient.stream().anyMatch(sent -> sent.payload() instanceof TracerPayload));
        // Draw calls are counted around one more tick, and the count must grow, which shows the
        // tracer pass uploads geometry during the world frame.
        int draws = BufferUploader.draws();
        game.tick(1);
        assertTrue(BufferUploader.draws() > draws);
    }

    @Test
    void thermalWhitensEntitiesOnlyWhileOn() {
        use(new ItemStack(ZalvinexMod.WHEELSON_CONTROLLER.get()));
        game.tick(60);
        WheelsonEntity wheelson = ZalvinexMod.WHEELSON.get().create(player.level());
        wheelson.setPos(player.getX(), player.getY(), player.getZ() + 4);
        player.level().addFreshEntity(wheelson);
        // Thermal starts off, and each press of the THERMAL key toggles it, so the white-heat type
        // appears after the first press and is gone again after the second.
        assertFalse(heat(frame()));
        press(KillstreakKeyMappings.THERMAL);
        assertTrue(heat(frame()));
        press(KillstreakKeyMappings.THERMAL);
        assertFalse(heat(frame()));
    }

    /**
     * Another player in the juggernaut suit is drawn with the suit's layer over a hidden body; when he spins the
     * M134 up, the frame poses his arms on it.
     */
    @Test
    void anotherJuggernautIsDrawnWithTheSuitLayerAndTheMinigunPose() {
        // The rival stands three blocks along +Z and must first be drawn with the default wide
        // player skin. That vertex count is the baseline that the suit later brings down to zero.
        ServerPlayer rival = game.server().logIn("Rival");
        rival.setPos(player.getX(), player.getY(), player.getZ() + 3);
        RenderType skin = RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace(
                "textures/entity/player/wide/steve.png"));
        assertTrue(frame().getOrDefault(skin, 0) > 0, "the other player is drawn");

        for (Item armour : List.of(ArmorKit.HELMET.get(), ArmorKit.CHEST.get(), ArmorKit.LEGS.get(),
                ArmorKit.BOOTS.get())) {
            // Each armour piece is used from the rival's hand, and the assertions that follow rely
            // on this equipping it.
            use(rival, new ItemStack(armour));
        }
        Map<RenderType, Integer> suited = frame();
        assertTrue(suited.getOrDefault(cutout("entity/juggernaut"), 0) > 0, "the suit's layer draws: " + suited);
        assertEquals(0, suited.getOrDefault(skin, 0), "the body under the suit is hidden");

        use(rival, new ItemStack(ZalvinexMod.M134_MINIGUN.get()));
        // After five ticks the rival must still be using the minigun, which means the spin-up is
        // in progress.
        game.tick(5);
        assertTrue(rival.isUsingItem(), "the minigun spins");
        // The renderer's model keeps the pose from the last frame, so its arm rotations can be
        // read after the ticks. An xRot below -0.5 radians on both arms means both are raised
        // forward.
        HumanoidModel<?> model = (HumanoidModel<?>) ((LivingEntityRenderer<?, ?>) game.minecraft()
                .getEntityRenderDispatcher().getRenderer(rival)).getModel();
        assertTrue(model.rightArm.xRot < -0.5F && model.leftArm.xRot < -0.5F,
                "the arms hold the minigun up: " + model.rightArm.xRot + ", " + model.leftArm.xRot);
    }

    private void press(KeyMapping key) {
        // Holds the key for one tick, then releases it and ticks twice more, so the key is up
        // again before the next frame is measured.
        key.setDown(true);
        game.tick(1);
        key.setDown(false);
        game.tick(2);
    }

    private void use(ItemStack stack) {
        // Puts the stack in the local player's hand and holds the client's use key for two ticks,
        // then releases it for one. The use therefore goes through the client's input path.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.minecraft().options.keyUse.setDown(true);
        game.tick(2);
        game.minecraft().options.keyUse.setDown(false);
        game.tick(1);
    }

    /** Another player uses the stack, as the use packet from his client makes the server do. */
    private void use(ServerPlayer other, ItemStack stack) {
        other.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // getMainHandItem() is called after setItemInHand so that use acts on the stack the rival
        // actually holds. The tick that follows lets the result take effect.
        other.getMainHandItem().use(other.level(), other, InteractionHand.MAIN_HAND);
        game.tick(1);
    }

    /** One tick and frame; what it drew, per render type. */
    private Map<RenderType, Integer> frame() {
        game.minecraft().renderBuffers().bufferSource().clearDrawn();
        game.tick(1);
        // The tally is copied so that later clearDrawn calls and frames cannot change a map a test
        // still holds.
        return new HashMap<>(game.minecraft().renderBuffers().bufferSource().drawnVertices());
    }

    private static boolean heat(Map<RenderType, Integer> drawn) {
        // Matches on the render type's text form, so any type whose description contains
        // zalvinex_white_heat counts, whatever texture it binds.
        return drawn.keySet().stream().anyMatch(type -> type.toString().contains("zalvinex_white_heat"));
    }

    /** The armour model the host's armour layer takes for the item in the slot. */
    private HumanoidModel<?> armour(Item item, EquipmentSlot slot) {
        return RegisterClientExtensionsEvent.of(item).getHumanoidArmorModel(player, new ItemStack(item), slot, null);
    }

    private static RenderType cutout(String path) {
        return RenderType.entityCutoutNoCull(texture(path));
    }

    private static ResourceLocation texture(String path) {
        // Mod textures resolve under zalvinex:textures/<path>.png, and cutout() wraps them in the
        // entityCutoutNoCull type the tally is keyed by. For example, "entity/wheelson" becomes
        // zalvinex:textures/entity/wheelson.png.
        return ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/" + path + ".png");
    }
}
