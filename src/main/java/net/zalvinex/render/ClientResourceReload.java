/*
 * Hooks two client mod-bus events. Client setup queues operator skin initialization as enqueued
 * work. A reload listener clears client caches, HUD and screen state, and sounds after each
 * resource reload. invalidate always runs on the render thread, either at once or as a recorded
 * render call.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.zalvinex.audio.DroneDeploymentSounds;
import net.zalvinex.audio.NativeMinigunSounds;
import net.zalvinex.audio.NativeRadioClient;
import net.zalvinex.audio.NativeRadioSubtitles;
import net.zalvinex.render.tablet.ScenePhoneScreen;
import net.zalvinex.render.tablet.SceneTabletScreen;
import net.zalvinex.render.tablet.TabletCanvas;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** Clears client resource caches after a resource reload. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientResourceReload {
    private ClientResourceReload() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(OperatorSkins::initialize);
    }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            // The listener may be called off the render thread; in that case invalidate is
            // recorded to run on the render thread instead of running directly.
            if (RenderSystem.isOnRenderThread()) {
                invalidate();
            } else {
                RenderSystem.recordRenderCall(ClientResourceReload::invalidate);
            }
        });
    }

    /**
     * Drops cached models, animations, HUD and screen state, skin textures and effects, and stops
     * the radio, minigun and drone audio.
     */
    private static void invalidate() {
        ImportedUnits.clearCache();
        ImportedCastModel.clearCache();
        OriginalStreakAnimations.clearCache();
        TargetingDeviceAnimations.reload();
        OriginalRewardUi.reload();
        NativeRemoteHud.reload();
        NativeRadioSubtitles.reload();
        NativeSceneUi.reset();
        TabletCanvas.reset();
        SceneTabletScreen.reset();
        ScenePhoneScreen.reset();
        NativeCruiseHud.reset();
        SceneEntryRenderer.reset();
        NativePrecisionScopeHud.reload();
        OperatorSkins.invalidateTextures();
        ThermalVision.invalidate();
        TracerEffects.clear();
        NativeFxRenderer.reload();
        NativeRadioClient.clear();
        NativeMinigunSounds.clear();
        DroneDeploymentSounds.stop();
    }
}
