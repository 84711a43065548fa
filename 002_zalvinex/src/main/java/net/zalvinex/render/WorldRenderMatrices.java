package net.zalvinex.render;

import com.mojang.math.Axis;

import net.zalvinex.render.compat.OptionalShaderCompat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class WorldRenderMatrices {
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Quaternionf BILLBOARD = new Quaternionf();
    private static ClientLevel world;
    private static Camera camera;
    private static int tick;
    private static float partial;

    private WorldRenderMatrices() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            if (OptionalShaderCompat.shadowPass()) {
                return;
            }
            VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            billboardRotation(VIEW, BILLBOARD);
            world = Minecraft.m_91087_().f_91073_;
            camera = event.getCamera();
            tick = event.getRenderTick();
            partial = event.getPartialTick();
        }
    }

    static Quaternionf billboardRotation(RenderLevelStageEvent event) {
        Matrix4f view = view(event);
        return view == VIEW ? BILLBOARD : billboardRotation(view, new Quaternionf());
    }

    private static Quaternionf billboardRotation(Matrix4f view, Quaternionf rotation) {
        return view.getUnnormalizedRotation(rotation).conjugate().rotateY(3.1415927F).normalize();
    }

    static Matrix4f view(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return event.getPoseStack().m_85850_().m_252922_();
        }
        // Reuse the matrix captured earlier in this same frame, otherwise rebuild it from the camera angles.
        if (world == Minecraft.m_91087_().f_91073_
                && camera == event.getCamera()
                && tick == event.getRenderTick()
                && partial == event.getPartialTick()) {
            return VIEW;
        }
        return new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        world = null;
        camera = null;
    }
}
