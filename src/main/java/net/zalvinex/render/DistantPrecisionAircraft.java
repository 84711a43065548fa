/*
 * Keeps a client-side model for each aircraft the server reports in a SupportAudioPayload, and
 * draws it when no local entity with that id exists. accept filters the reported sources and
 * merges them into PLANES, and tick drops entries that stop being reported. render extrapolates
 * each entry's position and pose and draws it after the entity pass, with its own buffer and fog
 * range. The level stored in world ties the entries to one level; a level change or logout clears
 * them, and a render failure turns the display off until then.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.audio.SupportAudioPayload;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.universal.AircraftFlight;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4fStack;

/** Displays aircraft that are known from the server but not present as local entities. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class DistantPrecisionAircraft {
    /**
     * Motion state for one reported aircraft, with a detached TacticalUnitEntity used only as the
     * render model; all times are game ticks.
     */
    private static final class Visual {
        final TacticalUnitEntity model;
        Vec3 at;
        Vec3 velocity = Vec3.ZERO;
        Vec3 correction = Vec3.ZERO;
        long updated;
        int clock;
        int stage;
        float fromYaw;
        float toYaw;
        float fromPitch;
        float toPitch;
        boolean departing;

        Visual(ClientLevel level, SupportAudioPayload.Source source) {
            model = new TacticalUnitEntity(ZalvinexMod.TACTICAL_UNIT.get(), level);
            // accept has already range-checked kind before any Visual is built.
            model.kind(TacticalUnitEntity.Kind.values()[source.kind()]);
            // Both ends of the yaw and pitch blend start at the reported angles, so the first
            // frame does not swing.
            fromYaw = toYaw = source.flightYaw();
            fromPitch = toPitch = source.flightPitch();
            update(level, source);
        }

        void update(ClientLevel level, SupportAudioPayload.Source source) {
            long now = level.getGameTime();
            // Fraction of the 10-tick angle blend done since the last report. fromYaw and
            // fromPitch move to that blended value, so the new blend starts from what is shown
            // now; a report 4 ticks after the last one starts 40 percent of the way along.
            float p = Mth.clamp((now - updated) / 10F, 0F, 1F);
            fromYaw = Mth.rotLerp(p, fromYaw, toYaw);
            fromPitch = Mth.lerp(p, fromPitch, toPitch);
            Vec3 next = new Vec3(source.x(), source.y(), source.z());
            // The correction is the gap between where the aircraft is drawn now and the new
            // report, and position fades it out over 10 ticks so the aircraft glides instead of
            // jumping. On the first report, at is null and no correction applies.
            correction = at == null ? Vec3.ZERO : position(now).subtract(next);
            // Gaps over 64 blocks (4096 when squared) are not smoothed; the aircraft snaps to the
            // report.
            if (correction.lengthSqr() > 64.0D * 64.0D) {
                correction = Vec3.ZERO;
            }
            at = next;
            velocity = new Vec3(source.vx(), source.vy(), source.vz());
            updated = now;
            toYaw = source.flightYaw();
            toPitch = source.flightPitch();
            clock = source.clock();
            stage = source.stage();
            departing = source.departing();
        }

        void pose(double time) {
            float p = (float) Math.max(0.0D, Math.min(1.0D, (time - updated) / 10.0D));
            // The animation clock advances by whole ticks since the report, and the angles blend
            // over the same 10-tick window as update.
            model.visualSnapshot(clock + (int) Math.max(0D, time - updated), stage,
                    Mth.rotLerp(p, fromYaw, toYaw), Mth.lerp(p, fromPitch, toPitch),
                    departing);
        }

        Vec3 position(double time) {
            // Extrapolates along the per-tick velocity for at most 15 ticks and then holds still,
            // while the correction weight falls from 1 to 0 over the first 10 ticks. For example,
            // 4 ticks after a report the result is at + 4 × velocity + 0.6 × correction.
            double elapsed = Math.max(0.0D, Math.min(15.0D, time - updated));
            return at.add(velocity.scale(elapsed))
                    .add(correction.scale(Math.max(0.0D, 1.0D - elapsed / 10.0D)));
        }
    }

    /**
     * Keyed by server entity id; holds entries for the level in world only.
     */
    private static final Map<Integer, Visual> PLANES = new HashMap<>();
    private static ClientLevel world;
    private static ByteBufferBuilder storage;
    /**
     * Cleared after a render failure; set again when accept sees a new level, or on logout.
     */
    private static boolean renderingEnabled = true;

    private DistantPrecisionAircraft() {
    }

    public static void accept(SupportAudioPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null
                || !minecraft.level.dimension().location().equals(payload.dimension())) {
            return;
        }
        // A new level invalidates every entry and turns rendering back on.
        if (world != minecraft.level) {
            PLANES.clear();
            world = minecraft.level;
            renderingEnabled = true;
        }
        Set<Integer> present = new HashSet<>();
        for (SupportAudioPayload.Source source : payload.sources()) {
            // Skips sources with an unknown kind, kinds AircraftFlight does not show, non-finite
            // values, or any velocity component above 16 per tick.
            if (source.kind() < 0 || source.kind() >= TacticalUnitEntity.Kind.values().length
                    || !AircraftFlight.visible(TacticalUnitEntity.Kind.values()[source.kind()])
                    || !Double.isFinite(source.x()) || !Double.isFinite(source.y())
                    || !Double.isFinite(source.z()) || !Float.isFinite(source.flightYaw())
                    || !Float.isFinite(source.flightPitch()) || !Float.isFinite(source.vx())
                    || !Float.isFinite(source.vy()) || !Float.isFinite(source.vz())
                    || Math.abs(source.vx()) > 16F || Math.abs(source.vy()) > 16F
                    || Math.abs(source.vz()) > 16F) {
                continue;
            }
            present.add(source.entityId());
            // When an id repeats later in the same payload, it updates the entry created earlier.
            Visual visual = PLANES.get(source.entityId());
            if (visual == null) {
                PLANES.put(source.entityId(), new Visual(world, source));
            } else {
                visual.update(world, source);
            }
        }
        // Aircraft missing from this payload are dropped at once.
        PLANES.keySet().retainAll(present);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the level or dying empties the table and resets world, so the next accept starts
        // fresh and turns rendering back on.
        if (minecraft.level != world || minecraft.player == null || !minecraft.player.isAlive()) {
            PLANES.clear();
            world = null;
            return;
        }
        if (world != null) {
            // Entries with no report for more than 30 ticks are removed; position has already
            // stopped moving them after 15.
            PLANES.values().removeIf(p -> world.getGameTime() - p.updated > 30L);
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Runs only at the after-entities stage, never when OptionalShaderCompat reports a shadow
        // pass, and not after a failure has turned the display off.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || PLANES.isEmpty()
                || !renderingEnabled || OptionalShaderCompat.shadowPass()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Also skipped while the player's eyes are in water or lava.
        if (minecraft.level != world || minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.isEyeInFluid(FluidTags.WATER)
                || minecraft.player.isEyeInFluid(FluidTags.LAVA)) {
            return;
        }
        // If every entry has a local entity, the normal entity pass draws them all and this pass
        // does nothing.
        if (PLANES.keySet().stream().allMatch(id -> world.getEntity(id) != null)) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double clock = world.getGameTime() + partial;
        Vec3 eye = event.getCamera().getPosition();
        // The 65536-byte buffer is created on first use, reused each frame and closed on logout.
        if (storage == null) {
            storage = new ByteBufferBuilder(65536);
        }
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(storage);
        PoseStack pose = new PoseStack();
        // The current fog range is saved so the finally block can restore it after this pass
        // widens it.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        try {
            try (ThermalRenderState ignored = new ThermalRenderState()) {
                Matrix4fStack matrix = RenderSystem.getModelViewStack();
                matrix.pushMatrix();
                try {
                    // Uses the event's model-view and projection matrices so the aircraft line up
                    // with the level already drawn.
                    matrix.set(event.getModelViewMatrix());
                    RenderSystem.applyModelViewMatrix();
                    RenderSystem.setProjectionMatrix(event.getProjectionMatrix(),
                            VertexSorting.DISTANCE_TO_ORIGIN);
                    // Fog from 512 to 768 blocks starts at the 512-block draw cutoff below, so no
                    // aircraft that is drawn is fogged.
                    RenderSystem.setShaderFogStart(512.0F);
                    RenderSystem.setShaderFogEnd(768.0F);
                    for (Map.Entry<Integer, Visual> entry : PLANES.entrySet()) {
                        // Tracked entities are drawn by the normal entity pass.
                        if (world.getEntity(entry.getKey()) != null) {
                            continue;
                        }
                        Visual visual = entry.getValue();
                        // The model is moved and posed before culling, because the frustum test
                        // uses its bounding box, inflated by 24 blocks.
                        Vec3 at = visual.position(clock);
                        visual.model.setPos(at);
                        visual.pose(clock);
                        // Aircraft farther than 512 blocks (compared squared) or outside the view
                        // frustum are skipped.
                        if (at.distanceToSqr(eye) > 512D * 512D
                                || !event.getFrustum().isVisible(
                                        visual.model.getBoundingBox().inflate(24.0D))) {
                            continue;
                        }
                        pose.pushPose();
                        try {
                            // Draws at the offset from the camera eye, with light sampled at the
                            // aircraft's own block.
                            Vec3 relative = at.subtract(eye);
                            pose.translate(relative.x, relative.y, relative.z);
                            ImportedUnits.render(visual.model, partial, pose, buffers,
                                    AircraftLighting.at(world, at));
                        } finally {
                            pose.popPose();
                        }
                    }
                    // Flush the batch before the render state is restored.
                    buffers.endBatch();
                } finally {
                    RenderSystem.setShaderFogStart(fogStart);
                    RenderSystem.setShaderFogEnd(fogEnd);
                    matrix.popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // Any runtime or linkage failure turns the display off until the next level or logout,
            // instead of failing on every frame.
            renderingEnabled = false;
            LogUtils.getLogger().warn("Distant aircraft display disabled until next world", failure);
        } finally {
            // Discarding the buffer contents on every frame, including after a failure, leaves it
            // empty for the next frame.
            storage.discard();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logout drops all entries, turns rendering back on and frees the buffer.
        PLANES.clear();
        world = null;
        renderingEnabled = true;
        if (storage != null) {
            storage.close();
            storage = null;
        }
    }
}
