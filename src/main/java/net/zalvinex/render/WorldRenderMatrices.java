/*
 * Captures the world view matrix and a matching billboard rotation at certain level render stages,
 * together with the level, camera, render tick and partial tick they came from. view returns the
 * stage's own pose for most stages. At AFTER_LEVEL it reuses the captured matrix only when all
 * four saved values match; otherwise it rebuilds one from the camera angles.
 */
package net.zalvinex.render;

import com.mojang.math.Axis;

import net.zalvinex.render.compat.OptionalShaderCompat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class WorldRenderMatrices {
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Quaternionf BILLBOARD = new Quaternionf();
    private static ClientLevel world;
    private static Camera camera;
    private static int tick;
    private static float partial;

    private WorldRenderMatrices() {
    }

    /**
     * HIGHEST priority makes this handler run before other listeners on the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Shadow passes are ignored so that their pose never replaces the captured view.
            if (OptionalShaderCompat.shadowPass()) {
                return;
            }
            VIEW.set(event.getPoseStack().last().pose());
            billboardRotation(VIEW, BILLBOARD);
            world = Minecraft.getInstance().level;
            camera = event.getCamera();
            tick = event.getRenderTick();
            partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        }
    }

    static Quaternionf billboardRotation(RenderLevelStageEvent event) {
        Matrix4f view = view(event);
        // When view returned VIEW itself, the shared cached BILLBOARD is returned, so callers must
        // not modify the result. Otherwise a fresh quaternion is computed.
        return view == VIEW ? BILLBOARD : billboardRotation(view, new Quaternionf());
    }

    private static Quaternionf billboardRotation(Matrix4f view, Quaternionf rotation) {
        // Conjugating the view rotation undoes the camera turn, and rotateY by pi adds a half
        // turn. normalize is needed because the rotation was extracted unnormalized.
        return view.getUnnormalizedRotation(rotation).conjugate().rotateY(3.1415927F).normalize();
    }

    static Matrix4f view(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return event.getPoseStack().last().pose();
        }
        // Reuse the matrix captured earlier in this same frame, otherwise rebuild it from the camera angles.
        if (world == Minecraft.getInstance().level
                && camera == event.getCamera()
                && tick == event.getRenderTick()
                && partial == event.getPartialTick().getGameTimeDeltaPartialTick(false)) {
            return VIEW;
        }
        // The rebuilt matrix applies pitch, then yaw plus 180 degrees, and has no translation.
        return new Matrix4f()
                .rotate(Axis.XP.rotationDegrees(event.getCamera().getXRot()))
                .rotate(Axis.YP.rotationDegrees(event.getCamera().getYRot() + 180.0F));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing these means the AFTER_LEVEL match in view cannot reuse a capture from the
        // previous session.
        world = null;
        camera = null;
    }
}
