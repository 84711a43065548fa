/*
 * Draws short-lived bullet tracers and launch flashes in the client world from tracer payloads
 * handed to accept. accept checks a payload, stores it as a Shot in a bounded deque and ties the
 * deque to the current level, player and remote flag. tick expires old shots, and render turns the
 * live ones into camera-relative quads each frame, with one batched draw per texture. traces,
 * ribbon and billboard build that geometry through quad and vertex, sharing one MAX_QUADS budget
 * per texture pass. A change of level, player or remote flag, or a logout, empties everything
 * through clear, and a rendering failure stops drawing until the shader is registered again.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.universal.TracerDelivery;
import net.zalvinex.universal.TracerPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class TracerEffects {
    /**
     * Used for every profile that texture() does not map to its own image; quad lays u along a
     * trace, so the image runs from tail to head.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/effects/tracer_oval.png");
    // Profiles 4, 5 and 2 have their own textures; all other profiles use the oval.
    private static final ResourceLocation APACHE_TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/aircraft25/apache_tracer.png");
    private static final ResourceLocation GUNSHIP25_TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/aircraft25/gunship25_tracer.png");
    private static final ResourceLocation GUNSHIP40_TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/aircraft25/gunship40_tracer.png");
    /**
     * Caps the stored shots; MAX_QUADS allows six quads per shot, 192 * 6 = 1152 per texture pass,
     * and render stops adding geometry once a pass reaches it.
     */
    private static final int MAX_ACTIVE = 192;
    private static final int MAX_QUADS = MAX_ACTIVE * 6;
    /**
     * The per-profile arrays are indexed by profile number, so the SMALL to GUNSHIP25 range that
     * accept admits must stay inside their six entries; WIDTH and LENGTH are in blocks,
     * TRACE_DELAY is in game ticks between staggered copies, and RGB holds 24-bit colors whose top
     * byte quad fills with alpha.
     */
    private static final double[] WIDTH = {.10, .18, .26, .25, .18, .18};
    private static final double[] LENGTH = {2.4, 4.5, 6, 3.8, 4.5, 4.5};
    private static final int[] TRACE_COUNT = {4, 6, 3, 3, 6, 6};
    private static final double[] TRACE_DELAY = {.18, .12, .24, 0, .12, .12};
    /**
     * Ticks over which a trace fades after its head reaches the target.
     */
    private static final double END_FADE = .6;
    private static final int[] RGB = {0xFFD68C, 0xFFE6BA, 0xFFC378, 0xFFCD87, 0xFFFFFF, 0xFFFFFF};
    /**
     * Oldest shot first: accept evicts from the front when the deque is full, and render draws in
     * this order.
     */
    private static final ArrayDeque<Shot> SHOTS = new ArrayDeque<>();
    /**
     * The level, player and remote flag that the stored shots belong to; tick and render clear on
     * any mismatch, while accept clears and adopts the new values.
     */
    private static ClientLevel world;
    private static Player pawn;
    private static boolean remote;
    /**
     * Set by the shader registration callback and nulled on failure; render does nothing while it
     * is null.
     */
    private static ShaderInstance shader;
    /**
     * Vertex memory reused across frames, created on the first draw after clear and closed by
     * clear.
     */
    private static ByteBufferBuilder storage;

    private TracerEffects() {
    }

    /**
     * Drops payloads for another dimension, for a missing or dead player, with an out-of-range
     * profile, with non-finite endpoints, or with a segment under 0.05 or over 1024 blocks long
     * (both checks compare squared lengths).
     */
    public static void accept(TracerPayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !mc.player.isAlive() || !mc.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        if (payload.profile() < TracerDelivery.SMALL || payload.profile() > TracerDelivery.GUNSHIP25) {
            return;
        }
        Vec3 from = payload.from();
        Vec3 to = payload.to();
        if (!finite(from) || !finite(to) || from.distanceToSqr(to) < 0.0025
                || from.distanceToSqr(to) > 1024.0 * 1024.0) {
            return;
        }
        // The first payload after a context change drops the shots of the old level or player
        // before adopting the new context.
        if (world != mc.level || pawn != mc.player || remote != TacticalClient.remote()) {
            clear();
            world = mc.level;
            pawn = mc.player;
            remote = TacticalClient.remote();
        }
        if (payload.profile() == TracerDelivery.PROJECTILE) {
            // A projectile has one moving trace; supersede the previous one for the same entity.
            SHOTS.removeIf(s -> s.profile == TracerDelivery.PROJECTILE && s.source == payload.sourceId());
        }
        // At 192 stored shots the earliest ones are dropped to make room.
        while (SHOTS.size() >= MAX_ACTIVE) {
            SHOTS.removeFirst();
        }
        double distance = from.distanceTo(to);
        // Presentation timing only, derived from the segment length.
        double flight = payload.profile() == TracerDelivery.PROJECTILE ? 1.0 : Math.max(1.25, Math.min(6.0, distance / 48.0));
        // Life covers the last staggered copy plus its fade: a 96-block segment gives flight 96 /
        // 48 = 2.0 ticks, and with 4 copies 0.18 apart life is 2.0 + 3 * 0.18 + 0.6 = 3.14 ticks;
        // a projectile gets flight 1 and a fixed life of 2.5.
        SHOTS.addLast(new Shot(from, to, payload.sourceId(), payload.profile(),
                world.getGameTime(), flight, payload.profile() == TracerDelivery.PROJECTILE ? 2.5
                : flight + (TRACE_COUNT[payload.profile()] - 1) * TRACE_DELAY[payload.profile()] + END_FADE));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Nothing is tracked until accept has run at least once.
        if (world == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Same context check as render; shots of a level or player that is gone are discarded, not
        // kept.
        if (mc.level != world || mc.player != pawn || pawn == null || !pawn.isAlive() || remote != TacticalClient.remote()) {
            clear();
            return;
        }
        // Shots do not expire while the game is paused.
        if (mc.isPaused()) {
            return;
        }
        long time = world.getGameTime();
        // One tick of grace past life, since render already hides a shot once its fractional age
        // passes life.
        SHOTS.removeIf(s -> time - s.born > s.life + 1);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Skips other stages, an empty deque, a missing shader and the shadow passes reported by
        // the shader compatibility layer.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || SHOTS.isEmpty() || shader == null
                || OptionalShaderCompat.shadowPass()) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.level != world || mc.player != pawn || pawn == null || !pawn.isAlive()
                || remote != TacticalClient.remote()) {
            clear();
            return;
        }
        // While EntryScenes.active() is true the shots are kept but not drawn.
        if (EntryScenes.active()) {
            return;
        }
        if (storage == null) {
            storage = new ByteBufferBuilder(32768);
        }
        // Draw in deque (creation) order, with one draw per texture.
        LinkedHashSet<ResourceLocation> sessions = new LinkedHashSet<>();
        // LinkedHashSet keeps textures in first-seen order, so each texture gets exactly one pass
        // even when shots with different textures are interleaved.
        for (Shot shot : SHOTS) {
            sessions.add(texture(shot.profile));
        }
        for (ResourceLocation sessionTexture : sessions) {
            storage.discard();
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Fractional game time keeps ages, fades and the interpolated projectile position
            // smooth between ticks.
            double time = world.getGameTime() + partial;
            Vec3 eye = event.getCamera().getPosition();
            BufferBuilder out = new BufferBuilder(storage, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            int count = 0;
            for (Shot s : SHOTS) {
                if (!texture(s.profile).equals(sessionTexture)) {
                    continue;
                }
                // Clamped at zero, so a shot stamped later than the time read here counts as just
                // born.
                double age = Math.max(0.0, time - s.born);
                // Shots older than their life, or whose whole segment lies more than 512 blocks
                // from the camera, are skipped.
                if (age > s.life || TracerDelivery.distanceToSegmentSqr(eye, s.from, s.to) > 512.0 * 512.0) {
                    continue;
                }
                Vec3 direction = s.to.subtract(s.from).normalize();
                // traces gets what is left of the budget and returns how many quads it added.
                count += traces(out, eye, s, direction, age, partial, event, MAX_QUADS - count);
                // Flashes appear only for non-projectile profiles during the first 1.1 ticks, with
                // alpha falling linearly from 0.85 to zero.
                if (s.profile != TracerDelivery.PROJECTILE && age < 1.1 && count < MAX_QUADS) {
                    // A short camera-facing billboard marks the launch point.
                    Vec3 flashPos = s.from.add(direction.scale(Math.min(0.7, s.from.distanceTo(s.to) * 0.6)));
                    // Applies only to the player's own shots while the player is the camera entity
                    // and the view is first person.
                    if (s.source == mc.player.getId() && mc.getCameraEntity() == mc.player
                            && mc.options.getCameraType().isFirstPerson()) {
                        // Move the flash toward the visible first-person barrel.
                        Vector3f right = event.getCamera().rotation().transform(new Vector3f(1, 0, 0));
                        Vector3f up = event.getCamera().rotation().transform(new Vector3f(0, 1, 0));
                        if (mc.player.getMainHandItem().is(ZalvinexMod.M134_MINIGUN.get())) {
                            // Minigun barrel: further out and offset to the main-hand side.
                            double side = mc.options.mainHand().get()
                                    == HumanoidArm.LEFT ? -0.255 : 0.255;
                            flashPos = s.from.add(direction.scale(Math.min(1.57, s.from.distanceTo(s.to) * 0.6)))
                                    .add(right.x * side - up.x * 0.48, right.y * side - up.y * 0.48,
                                            right.z * side - up.z * 0.48);
                        } else {
                            flashPos = flashPos.add(right.x * .16 - up.x * .17, right.y * .16 - up.y * .17, right.z * .16 - up.z * .17);
                        }
                    }
                    double depth = flashPos.distanceTo(eye);
                    // Flashes shrink near the camera: at a depth of 1 block the width is 0.15,
                    // while far away it is 0.22 plus the profile width; flashes nearer than 0.45
                    // blocks or narrower than 0.025 are skipped.
                    double flashWidth = Math.min(0.22 + WIDTH[s.profile], depth * 0.15);
                    if (depth > 0.45 && flashWidth > 0.025
                            && event.getFrustum().isVisible(new AABB(flashPos, flashPos).inflate(flashWidth))) {
                        count += billboard(out, eye, flashPos, flashWidth, flashWidth * 0.6, RGB[s.profile],
                                (float) (0.85 * (1.0 - age / 1.1)), event);
                    }
                }
                // Once the budget is used up, the remaining shots for this texture are not drawn
                // this frame.
                if (count >= MAX_QUADS) {
                    break;
                }
            }
            MeshData mesh = out.build();
            // build gives null when no vertex was added, so an empty pass issues no draw.
            if (mesh == null) {
                storage.discard();
                continue;
            }
            // Rendering failures are logged instead of crashing the client.
            try (ThermalRenderState ignored = new ThermalRenderState()) {
                // Vertices are camera-relative; use the event's matrices for this pass, then restore the stack.
                Matrix4fStack transform = RenderSystem.getModelViewStack();
                transform.pushMatrix();
                try {
                    transform.set(event.getModelViewMatrix());
                    RenderSystem.applyModelViewMatrix();
                    RenderSystem.setProjectionMatrix(event.getProjectionMatrix(),
                            VertexSorting.DISTANCE_TO_ORIGIN);
                    RenderSystem.setShader(() -> shader);
                    shader.setSampler("DiffuseSampler", mc.getTextureManager().getTexture(sessionTexture).getId());
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthFunc(GL11.GL_LEQUAL);
                    // Tested against the scene's depth but writing none, so overlapping tracers do
                    // not cut into one another.
                    RenderSystem.depthMask(false);
                    // Reset inherited stencil, scissor, cull and polygon-offset state.
                    GL11.glDisable(GL11.GL_STENCIL_TEST);
                    RenderSystem.disableScissor();
                    RenderSystem.disableCull();
                    RenderSystem.disablePolygonOffset();
                    RenderSystem.enableBlend();
                    // Additive color: dst = src.rgb * srcA + dst; alpha blends normally.
                    RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE,
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                    RenderSystem.colorMask(true, true, true, true);
                    BufferUploader.drawWithShader(mesh);
                    // Once drawWithShader has the mesh, nulling it stops the finally block from
                    // closing it again; a mesh left over by a failure before the draw is still
                    // closed there.
                    mesh = null;
                } finally {
                    // The matrix push is undone even when a call above throws.
                    transform.popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
            } catch (RuntimeException | LinkageError throwable) {
                // Never retry every frame once GPU state is not trustworthy; resource reload retries it.
                shader = null;
                LogUtils.getLogger().warn("Killstreaks: tracer rendering disabled until resource reload", throwable);
            } finally {
                if (mesh != null) {
                    mesh.close();
                }
                // Leaves the storage empty for the next texture pass or frame.
                storage.discard();
            }
        }
    }

    /**
     * Equal textures share one render pass in render.
     */
    private static ResourceLocation texture(int profile) {
        return profile == TracerDelivery.APACHE ? APACHE_TEXTURE : profile == TracerDelivery.GUNSHIP25 ? GUNSHIP25_TEXTURE:profile == TracerDelivery.HEAVY ? GUNSHIP40_TEXTURE:TEXTURE;
    }

    /**
     * Adds up to TRACE_COUNT copies of one shot's trace, never more than remaining quads, and
     * returns how many it added. Projectile copies trail the entity's interpolated position, or
     * the segment end once the entity is gone or removed; other profiles launch staggered copies
     * along the fixed segment.
     */
    private static int traces(BufferBuilder out, Vec3 eye, Shot s, Vec3 direction, double age, float partial,
            RenderLevelStageEvent event, int remaining) {
        if (remaining <= 0) {
            return 0;
        }
        int quads = 0;
        int p = s.profile;
        int count = TRACE_COUNT[p];
        double total = s.from.distanceTo(s.to);
        // When a shot starts within 1.5 blocks of the camera, its first 0.75 blocks (or the whole
        // segment, if shorter) are left out so the trace does not begin inside the view.
        double start = s.from.distanceToSqr(eye) < 1.5 * 1.5 ? Math.min(0.75, total) : 0.0;
        Vec3 projectileHead = null;
        if (p == TracerDelivery.PROJECTILE) {
            Entity projectile = world.getEntity(s.source);
            projectileHead = projectile == null || projectile.isRemoved() ? s.to : projectile.getPosition(partial);
        }
        for (int i = 0; i < count && quads < remaining; i++) {
            Vec3 head;
            Vec3 tail;
            float alpha;
            if (projectileHead != null) {
                // Anchor the trace copies to the projectile's current position.
                double spacing = Math.min(LENGTH[p], total) / count;
                head = projectileHead.subtract(direction.scale(spacing * i));
                tail = head.subtract(direction.scale(spacing * .72));
                alpha = (float) Math.min(1, (s.life - age) / 1.5) * (1 - i * .15F);
            } else {
                // Copy i launches i * TRACE_DELAY ticks later and is left out before its launch
                // and after its flight plus fade.
                double traceAge = age - i * TRACE_DELAY[p];
                if (traceAge < 0 || traceAge > s.flight + END_FADE) {
                    continue;
                }
                // Alpha stays 1 until traceAge passes flight; with flight 2.0 and traceAge 2.3 it
                // is (2.6 - 2.3) / 0.6 = 0.5.
                alpha = (float) Math.min(1.0, (s.flight + END_FADE - traceAge) / END_FADE);
                // The head moves linearly from start to the segment end over flight ticks and then
                // stays there; the tail trails LENGTH behind but never before start, so a trace
                // grows from the start and then shrinks into the target.
                double travel = Math.max(start, Math.min(total, total * traceAge / s.flight));
                head = s.from.add(direction.scale(travel));
                tail = s.from.add(direction.scale(Math.max(start, travel - LENGTH[p])));
            }
            // Traces shorter than about 0.063 blocks, or whose box grown by one block is outside
            // the frustum, are skipped.
            if (head.distanceToSqr(tail) <= .004
                    || !event.getFrustum().isVisible(new AABB(tail, head).inflate(1))) {
                continue;
            }
            quads += ribbon(out, eye, tail, head, WIDTH[p], RGB[p], alpha, event);
        }
        return quads;
    }

    /**
     * Returns 0 or 1 quads: a flat strip from tail to head, turned about its own axis toward the
     * camera.
     */
    private static int ribbon(BufferBuilder out, Vec3 eye, Vec3 tail, Vec3 head, double baseWidth, int rgb, float alpha,
            RenderLevelStageEvent event) {
        // Nothing is drawn once alpha is spent or when the camera is within 0.45 blocks of the
        // segment.
        if (alpha <= 0 || TracerDelivery.distanceToSegmentSqr(eye, tail, head) < 0.45 * 0.45) {
            return 0;
        }
        Vec3 center = tail.lerp(head, 0.5);
        double radius = center.distanceTo(eye);
        if (radius < .45) {
            return 0;
        }
        // Widen with distance, capped at three times the base width.
        double width = Math.min(baseWidth * 3, Math.max(baseWidth, radius * .00075));
        Vec3 segment = head.subtract(tail);
        Vec3 viewer = eye.subtract(center).normalize();
        // Both vectors are unit length, so side is perpendicular to the segment and the view line,
        // and its length is the sine of the angle between them.
        Vec3 side = segment.normalize().cross(viewer);
        // A squared length under 0.01 means that sine is below 0.1, where the strip would collapse
        // to a sliver, so a camera-facing quad 1.8 times wider than high is drawn at the center
        // instead.
        if (side.lengthSqr() < .01) {
            return billboard(out, eye, center, width * 1.8, width, rgb, alpha, event);
        }
        side = side.normalize().scale(width * .5);
        // Corners go tail, head, head, tail, so quad's UVs run u from 0 at the tail to 1 at the
        // head.
        quad(out, eye, tail.subtract(side), head.subtract(side), head.add(side), tail.add(side), rgb, alpha);
        return 1;
    }

    /**
     * Returns 0 or 1 quads centered on a point and spanned by the camera's right and up axes, so
     * it always faces the screen; width and height are full extents.
     */
    private static int billboard(BufferBuilder out, Vec3 eye, Vec3 center, double width, double height, int rgb,
            float alpha, RenderLevelStageEvent event) {
        if (alpha <= 0) {
            return 0;
        }
        Vector3f right = event.getCamera().rotation().transform(new Vector3f(1, 0, 0));
        Vector3f up = event.getCamera().rotation().transform(new Vector3f(0, 1, 0));
        Vec3 side = new Vec3(right.x, right.y, right.z).scale(width * .5);
        Vec3 vertical = new Vec3(up.x, up.y, up.z).scale(height * .5);
        quad(out, eye, center.subtract(side).subtract(vertical), center.add(side).subtract(vertical),
                center.add(side).add(vertical), center.subtract(side).add(vertical), rgb, alpha);
        return 1;
    }

    /**
     * Writes the four corners relative to eye with one shared color; corners a, b, c, d get UVs
     * (0,1), (1,1), (1,0), (0,0).
     */
    private static void quad(BufferBuilder out, Vec3 eye, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alpha) {
        // Alpha is clamped to 0..1 and scaled into the top byte: 0.5 gives round(127.5) = 128, or
        // 0x80, so rgb must leave that byte empty.
        int color = (Math.round(Mth.clamp(alpha, 0, 1) * 255) << 24) | rgb;
        vertex(out, a.subtract(eye), 0, 1, color);
        vertex(out, b.subtract(eye), 1, 1, color);
        vertex(out, c.subtract(eye), 1, 0, color);
        vertex(out, d.subtract(eye), 0, 0, color);
    }

    private static void vertex(BufferBuilder out, Vec3 position, float u, float v, int color) {
        // Positions are already camera-relative, and the subtraction was done in double, so
        // narrowing to float keeps precision far from the world origin.
        out.addVertex((float) position.x, (float) position.y, (float) position.z).setUv(u, v)
                .setColor(color);
    }

    /**
     * Rejects NaN and infinite coordinates in a payload.
     */
    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Callable from any thread; off the render thread it reschedules itself there, so the storage
     * that render writes into is closed only on that thread.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(TracerEffects::clear);
            return;
        }
        SHOTS.clear();
        world = null;
        pawn = null;
        remote = false;
        if (storage != null) {
            storage.close();
            storage = null;
        }
    }

    /**
     * born is the game tick when the shot was accepted; flight and life are in ticks; source is
     * the entity id used for projectile replacement, projectile tracking and the first-person
     * flash check.
     */
    private record Shot(Vec3 from, Vec3 to, int source, int profile,
            long born, double flight, double life) {
    }

    /**
     * Registered on the mod bus, where the shader registration event is posted.
     */
    @EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        private Resources() {
        }

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) {
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("zalvinex", "tracer_glow"),
                        DefaultVertexFormat.POSITION_TEX_COLOR), loaded -> shader = loaded);
            } catch (IOException | RuntimeException | LinkageError throwable) {
                shader = null;
                LogUtils.getLogger().warn("Killstreaks: optional tracer shader unavailable", throwable);
            }
        }
    }
}
