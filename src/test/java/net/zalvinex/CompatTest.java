/*
 * Checks how the mod reacts to other mods' events and rendering once those mods are listed as
 * loaded. loadTheOtherMods adds four mod ids to the mod list and turns shaders on. Each test then
 * opens a fresh legacy world, posts events on the NeoForge bus or drives the client. It checks
 * kill tags, event cancellation, drawn sprites and draw counts per render pass.
 */
package net.zalvinex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atsuishio.superbwarfare.api.event.PreKillEvent;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunMeleeEvent;
import com.tacz.guns.api.event.common.GunReloadEvent;
import com.tacz.guns.api.event.common.GunShootEvent;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.zalvinex.render.TacticalClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Through the launcher with the stand-ins of TaCZ, Superb Warfare, GD656 Kill Icon and Iris (a pack on). */
class CompatTest {
    /** One game folder a JVM (the mod loads once); every test opens a new world in it. */
    @TempDir
    static Path gameDir;
    private Launcher game;
    private ServerPlayer player;

    @BeforeAll
    static void loadTheOtherMods() throws IOException {
        // Added once before any world starts, since the mod loads only once per JVM.
        for (String mod : List.of("tacz", "superbwarfare", "gd656killicon", "iris")) {
            ModList.get().add(new ModContainer(new ModInfo(mod, mod, "1.0")));
        }
        // Shaders are switched on with a pack named, which the shadow-pass test relies on.
        TestGame.write(gameDir, "config/iris.properties", "enableShaders=true\nshaderPack=plain.zip\n");
    }

    @BeforeEach
    void start() throws IOException {
        game = TestGame.startLegacyWorld(gameDir, "");
        player = game.player();
        game.tick(1);
    }

    @AfterEach
    void stop() throws IOException {
        TestGame.stop(game, gameDir);
    }

    @Test
    void taczGunKillsCountAndItsGunsAreHeldWhileAUnitIsControlled() {
        TestMobs.Hostile mob = TestMobs.spawn(player);
        // The mob is killed by generic damage; the posted gun-kill event then credits it as the
        // player's first kill.
        mob.hurt(player.level().damageSources().generic(), 1000.0F);
        NeoForge.EVENT_BUS.post(new EntityKillByGunEvent(mob, player, LogicalSide.SERVER));
        game.tick(1);
        assertTrue(player.getTags().contains("zalvinex.kills=1"), player.getTags().toString());
        // While no unit is controlled, the player's gun shots go through.
        assertFalse(NeoForge.EVENT_BUS.post(new GunShootEvent(player, LogicalSide.SERVER)).isCanceled());

        TestGame.controlBombDrone(game);
        assertTrue(TacticalClient.remote());
        for (Event event : List.of(new GunShootEvent(player, LogicalSide.SERVER),
                new GunFireEvent(player, LogicalSide.SERVER), new GunReloadEvent(player, LogicalSide.SERVER),
                new GunMeleeEvent(player, LogicalSide.SERVER))) {
            // While the bomb drone is controlled, every gun event in the list comes back
            // cancelled.
            assertTrue(((ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled(), event.toString());
        }
    }

    @Test
    void aDestroyedVehicleAndASuperbWarfareKillCreditTheirPlayer() {
        VehicleEntity vehicle = TestMobs.spawn(player, TestMobs.VEHICLE);
        vehicle.hurt(player.damageSources().playerAttack(player), 60.0F);
        game.tick(2);
        assertFalse(player.getTags().contains("zalvinex.kills=1"), "the vehicle still stands");
        // The first 60-point hit left the vehicle standing with no kill credited; this second hit
        // removes it and counts as the kill.
        vehicle.hurt(player.damageSources().playerAttack(player), 60.0F);
        game.tick(2);
        assertTrue(vehicle.isRemoved() && player.getTags().contains("zalvinex.kills=1"), player.getTags().toString());

        TestMobs.Hostile mob = TestMobs.spawn(player);
        mob.hurt(player.level().damageSources().generic(), 1000.0F);
        // The kill-message event credits the second kill.
        NeoForge.EVENT_BUS.post(new PreKillEvent.SendKillMessage(player, mob, player.damageSources().generic()));
        game.tick(1);
        assertTrue(player.getTags().contains("zalvinex.kills=2"), player.getTags().toString());
    }

    @Test
    void gd656OverlayIsDrawnOverTheRemoteView() {
        ResourceLocation killIcon = ResourceLocation.fromNamespaceAndPath("gd656killicon", "textures/kill_icon.png");
        assertFalse(Minecraft.getInstance().lastFrame.drawnSprites.contains(killIcon));
        TestGame.controlBombDrone(game);
        // The kill icon is missing from the frame before remote control and drawn once the bomb
        // drone's view is up.
        assertTrue(Minecraft.getInstance().lastFrame.drawnSprites.contains(killIcon));
    }

    @Test
    void irisShadowPassSkipsTheWorldPasses() {
        // One-element arrays let the listeners keep counts. The highest-priority listener records
        // the draw counter, and the lowest adds what was drawn since then: into slot 1 during the
        // shadow pass, slot 0 otherwise. For example, 40 then 46 adds 6.
        int[] before = new int[1];
        int[] draws = new int[2];
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderLevelStageEvent.class,
                event -> before[0] = BufferUploader.draws());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLevelStageEvent.class,
                event -> draws[IrisApi.getInstance().isRenderingShadowPass() ? 1 : 0] += BufferUploader.draws() - before[0]);
        // Holding use with the minigun for 30 ticks fires it, which gives tracers to draw.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ZalvinexMod.M134_MINIGUN.get()));
        game.minecraft().options.keyUse.setDown(true);
        game.tick(30);
        game.minecraft().options.keyUse.setDown(false);
        assertTrue(draws[0] > 0, "the tracers are drawn in the world pass");
        assertEquals(0, draws[1], "nothing is drawn in the shadow pass");
    }
}
