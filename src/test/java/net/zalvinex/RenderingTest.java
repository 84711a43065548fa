package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import host.Launcher;
import host.Network;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.RenderType;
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

/** J18 through the launcher: renderers, models, layers and world passes on the plain renderer. */
class RenderingTest {
    /** One game folder a JVM (the mod loads once); every test opens a new world in it. */
    @TempDir
    static Path gameDir;
    private Launcher game;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        game = Launcher.start(gameDir);
        player = game.player();
        game.tick(1);
    }

    @AfterEach
    void stop() throws IOException {
        game.minecraft().options.keyUse.setDown(false);
        TestGame.stop(game, gameDir);
    }

    @Test
    void unitWheelsonAndItemRenderersDrawThroughTheirModels() {
        assertTrue(frame().getOrDefault(cutout("item/killstreak_controller"), 0) > 0);
        use(new ItemStack(ZalvinexMod.WHEELSON_CONTROLLER.get()));
        WheelsonEntity wheelson = ZalvinexMod.WHEELSON.get().create(player.level());
        wheelson.setPos(player.getX(), player.getY(), player.getZ() + 4);
        player.level().addFreshEntity(wheelson);

        Map<RenderType, Integer> drawn = frame();
        assertTrue(drawn.getOrDefault(cutout("entity/tactical_atlas"), 0) > 0);
        assertTrue(drawn.getOrDefault(RenderType.eyes(texture("entity/tactical_lights")), 0) > 0);
        assertTrue(drawn.getOrDefault(cutout("entity/wheelson"), 0) > 0);
    }

    @Test
    void juggernautArmourShowsTheSlotsParts() {
        HumanoidModel<?> helmet = armour(ArmorKit.HELMET.get(), EquipmentSlot.HEAD);
        assertTrue(helmet.head.visible && !helmet.body.visible && !helmet.rightLeg.visible);
        HumanoidModel<?> chest = armour(ArmorKit.CHEST.get(), EquipmentSlot.CHEST);
        assertTrue(chest.body.visible && chest.leftArm.visible && !chest.head.visible && !chest.leftLeg.visible);
        HumanoidModel<?> legs = armour(ArmorKit.LEGS.get(), EquipmentSlot.LEGS);
        assertTrue(legs.body.visible && legs.rightLeg.visible && !legs.rightArm.visible);
        assertNotSame(chest, legs);
    }

    @Test
    void minigunTracersAreDrawnInTheWorldPass() {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalvinexMod.M134_MINIGUN.get()));
        game.minecraft().options.keyUse.setDown(true);
        game.tick(30);
        assertTrue(Network.sentToClient.stream().anyMatch(sent -> sent.payload() instanceof TracerPayload));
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
        assertFalse(heat(frame()));
        press(KillstreakKeyMappings.THERMAL);
        assertTrue(heat(frame()));
        press(KillstreakKeyMappings.THERMAL);
        assertFalse(heat(frame()));
    }

    private void press(KeyMapping key) {
        key.setDown(true);
        game.tick(1);
        key.setDown(false);
        game.tick(2);
    }

    private void use(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        game.minecraft().options.keyUse.setDown(true);
        game.tick(2);
        game.minecraft().options.keyUse.setDown(false);
        game.tick(1);
    }

    /** One tick and frame; what it drew, per render type. */
    private Map<RenderType, Integer> frame() {
        game.minecraft().renderBuffers().bufferSource().clearDrawn();
        game.tick(1);
        return new HashMap<>(game.minecraft().renderBuffers().bufferSource().drawnVertices());
    }

    private static boolean heat(Map<RenderType, Integer> drawn) {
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
        return ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/" + path + ".png");
    }
}
