/*
 * Client-side sprite and debris effects spawned from server payloads. accept validates a payload,
 * loads the JSON profile catalogs on first use, seeds a Random from the payload and queues sprites
 * and debris pieces in shared static collections. tick expires entries by game time and moves
 * debris with block collision. render draws sprites as camera-facing quads in far-to-near order,
 * grouped by texture and blend mode, then draws debris models. All state belongs to one level and
 * player; a change of either, death, logout or reload calls clear, which also frees the vertex
 * buffers, and nothing is drawn until the shader registration callback has set the shader.
 */
package net.zalvinex.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.universal.NativeFxPayload;
import net.zalvinex.universal.NativePresentationConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Client-projected CoD M.W. importer output. */
@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class NativeFxRenderer {
    /**
     * One catalog layer after clamping: columns and rows 1..16, life in seconds 0.1..6, delay in
     * ticks 0..400, texture size 1..8192 (default 2048), tint a 24-bit RGB value. When variants is
     * true, quad picks a fixed frame from the sprite's rotation instead of animating it over the
     * sprite's life.
     */
    private record Layer(ResourceLocation texture, boolean glow, int columns, int rows, float minLife, float maxLife, String material, int delay, int textureWidth, int textureHeight, int tint, boolean variants) {}

    /**
     * Record equality makes this a map key, so sprites with the same texture and blend mode share
     * one mesh and one draw call.
     */
    private record Batch(ResourceLocation texture, boolean glow) {}

    /**
     * Never mutated: quad computes the position as origin plus velocity times age, with no
     * stepping. born can be later than the spawn tick when the layer has a delay. groundDust turns
     * off spin and flattens the quad.
     */
    private record Sprite(Vec3 origin, Vec3 velocity, Layer layer, long born, int life, float size, float rotation, int tint, float opacity, boolean groundDust) {}

    /**
     * Mutable because tick steps it every tick. previous holds the position before the last step
     * so renderDebris can interpolate. A negative scale means the model is drawn at its own size.
     */
    private static final class Debris {
        final String model;
        final long born;
        final int life;
        final float scale;
        final float spin;
        Vec3 previous;
        Vec3 at;
        Vec3 velocity;

        Debris(String model, Vec3 at, Vec3 velocity, long born, int life, float scale, float spin) {
            this.model = model;
            this.at = at;
            this.previous = at;
            this.velocity = velocity;
            this.born = born;
            this.life = life;
            this.scale = scale;
            this.spin = spin;
        }
    }

    /**
     * Profile name to its layers. A profile name that appears in a later catalog file replaces the
     * earlier entry.
     */
    private static final Map<String, List<Layer>> PROFILES = new HashMap<>();
    private static final Map<String, List<String>> CRASH_DEBRIS = new HashMap<>();
    /**
     * Insertion order, so removeFirst always evicts the oldest sprite when the configured limit is
     * reached.
     */
    private static final ArrayDeque<Sprite> SPRITES = new ArrayDeque<>();
    /**
     * Capped at 24 entries in accept, with the oldest removed first.
     */
    private static final ArrayList<Debris> DEBRIS = new ArrayList<>();
    /**
     * The level and player the current effects belong to. Any mismatch with the client's current
     * level or player triggers clear.
     */
    private static ClientLevel world;
    private static Player pawn;
    private static ShaderInstance shader;
    /**
     * Allocated lazily in render and renderDebris, closed in clear.
     */
    private static ByteBufferBuilder storage;
    private static ByteBufferBuilder debrisStorage;
    /**
     * Set before any file is read, so a failed load is not retried until reload resets it.
     */
    private static boolean loaded;

    private NativeFxRenderer() {}

    /**
     * Files that are missing are skipped. Profiles are stored one by one as they are parsed, so if
     * one file fails partway through, the profiles read before the failure are kept.
     */
    private static void load() {
        if (loaded) return;
        loaded = true;
        for (String file : new String[] { "native-fx", "aircraft-crash-fx", "csj21-fx", "aircraft-fire-fx" }) {
            var resource = Minecraft.getInstance().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath("zalvinex", "mw/" + file + ".json"));
            if (resource.isEmpty()) continue;
            try (var stream = resource.get().open(); var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                var root = JsonParser.parseReader(reader).getAsJsonObject();
                root.getAsJsonObject("profiles").entrySet().forEach(entry -> {
                    List<Layer> layers = new ArrayList<>();
                    for (JsonElement item : entry.getValue().getAsJsonObject().getAsJsonArray("layers")) {
                        JsonObject row = item.getAsJsonObject();
                        JsonArray life = row.getAsJsonArray("lifeSeconds");
                        // Layers whose material contains "debug", ignoring case, are dropped.
                        if (row.has("material") && row.get("material").getAsString().toLowerCase(Locale.ROOT).contains("debug")) continue;
                        // grid is required and sets both axes. The optional columns and rows
                        // override it.
                        int grid = Mth.clamp(row.get("grid").getAsInt(), 1, 16);
                        int columns = row.has("columns") ? Mth.clamp(row.get("columns").getAsInt(), 1, 16) : grid;
                        int rows = row.has("rows") ? Mth.clamp(row.get("rows").getAsInt(), 1, 16) : grid;
                        // The delay is converted to ticks, for example 0.5 s gives round(10) = 10.
                        // The tint is masked to 24 bits so quad can add alpha in the top byte.
                        layers.add(new Layer(
                                ResourceLocation.parse(row.get("texture").getAsString()),
                                row.get("blend").getAsString().equals("glow"),
                                columns,
                                rows,
                                Mth.clamp(life.get(0).getAsFloat(), 0.1F, 6.0F),
                                Mth.clamp(life.get(1).getAsFloat(), 0.1F, 6.0F),
                                row.has("material") ? row.get("material").getAsString() : "",
                                row.has("sourceDelaySeconds") ? Mth.clamp(Math.round(row.get("sourceDelaySeconds").getAsFloat() * 20F), 0, 400) : 0,
                                row.has("textureWidth") ? Mth.clamp(row.get("textureWidth").getAsInt(), 1, 8192) : 2048,
                                row.has("textureHeight") ? Mth.clamp(row.get("textureHeight").getAsInt(), 1, 8192) : 2048,
                                row.has("tint") ? row.get("tint").getAsInt() & 0xFFFFFF : 0xFFFFFF,
                                row.has("staticVariant") && row.get("staticVariant").getAsBoolean()));
                    }
                    PROFILES.put(entry.getKey(), List.copyOf(layers));
                });
                // The debris section is optional and maps a profile to model names.
                if (root.has("debris")) root.getAsJsonObject("debris").entrySet().forEach(entry -> {
                    List<String> pieces = new ArrayList<>();
                    for (JsonElement item : entry.getValue().getAsJsonArray()) pieces.add(item.getAsString());
                    CRASH_DEBRIS.put(entry.getKey(), List.copyOf(pieces));
                });
            } catch (Exception failure) {
                LogUtils.getLogger().warn("Recovered FX catalog unavailable", failure);
            }
        }
    }

    /**
     * Drops the payload when there is no living player, the dimension differs, or the position or
     * size is not finite.
     */
    public static void accept(NativeFxPayload payload) {
        var mc = Minecraft.getInstance();
        Vec3 at = payload.at();
        if (mc.level == null || mc.player == null || !mc.player.isAlive()
                || !mc.level.dimension().location().equals(payload.dimension())
                || !Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z)
                || !Float.isFinite(payload.size())) return;
        // A new level or player invalidates every queued effect.
        if (world != mc.level || pawn != mc.player) {
            clear();
            world = mc.level;
            pawn = mc.player;
        }
        load();
        List<Layer> layers = PROFILES.get(payload.profile());
        if (layers == null) return;
        // Seeding from the payload gives the same layout for the same payload.
        Random random = new Random(payload.seed());
        long born = world.getGameTime();
        float size = Mth.clamp(payload.size(), 0.2F, 24.0F);
        // Landing uses only the swirl-smoke layers. Each is rebuilt as a non-glow 8x8 flipbook
        // with no delay and a per-age frame, and spawns three ground-dust sprites. This branch
        // returns before any debris is made.
        if (payload.profile().equals("landing")) {
            for (Layer recovered : layers) {
                if (!recovered.material.contains("vfx_vol_smoke_wispy_swirl_loop_1")) continue;
                Layer layer = new Layer(recovered.texture, false, 8, 8, recovered.minLife, recovered.maxLife, recovered.material, 0, recovered.textureWidth, recovered.textureHeight, recovered.tint, false);
                for (int i = 0; i < 3; i++) {
                    while (SPRITES.size() >= NativePresentationConfig.FX_LIMIT.get()) SPRITES.removeFirst();
                    // Angle i spans [i, i+1) thirds of a full turn, so each sprite lands in its
                    // own third of the circle.
                    double angle = (i + random.nextDouble()) * Math.PI * 2D / 3D;
                    Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    // With size 5 the ring radius is 0.9 blocks, lifted 0.12 blocks.
                    Vec3 atGround = at.add(radial.scale(size * 0.18D)).add(0, 0.12D, 0);
                    // Life in ticks. With lifeSeconds 1..2 and a random value of 0.5, this gives
                    // 1.5 s, which is 30 ticks.
                    int life = (int) (Mth.lerp(random.nextFloat(), layer.minLife, layer.maxLife) * 20F);
                    SPRITES.addLast(new Sprite(atGround, radial.scale(0.035D).add(0, 0.008D, 0), layer, born, life, size * 0.8F, 0, 0xD1C3AB, 0.48F, true));
                }
            }
            return;
        }
        boolean smoke = payload.profile().equals("smoke");
        boolean flares = payload.profile().equals("flares");
        float spriteSize = size * ExplosionVisualScale.multiplier(payload.profile());
        for (Layer layer : layers) {
            boolean aircraftFire = payload.profile().startsWith("aircraft25_");
            // Sprites per layer: one for aircraft25_ and smoke, five for flares, two for glow
            // layers, three otherwise.
            int count = aircraftFire ? 1 : smoke ? 1 : flares ? 5 : layer.glow ? 2 : 3;
            for (int i = 0; i < count; i++) {
                while (SPRITES.size() >= NativePresentationConfig.FX_LIMIT.get()) SPRITES.removeFirst();
                // Horizontal spread is ±0.3·size (±0.1·size for aircraft25_). Height is
                // 0..0.3·size (0..0.12·size for aircraft25_).
                Vec3 offset = new Vec3(
                        (random.nextDouble() - 0.5D) * size * (aircraftFire ? 0.2D : 0.6D),
                        random.nextDouble() * size * (aircraftFire ? 0.12D : 0.3D),
                        (random.nextDouble() - 0.5D) * size * (aircraftFire ? 0.2D : 0.6D));
                // Flares spread quickly and sink. Everything else drifts slowly upward, glow
                // layers more slowly.
                Vec3 velocity = flares
                        ? new Vec3((random.nextDouble() - 0.5D) * 0.8D, -0.05D, (random.nextDouble() - 0.5D) * 0.8D)
                        : new Vec3((random.nextDouble() - 0.5D) * 0.025D, layer.glow ? 0.01D : 0.025D, (random.nextDouble() - 0.5D) * 0.025D);
                int life = (int) (Mth.lerp(random.nextFloat(), layer.minLife, layer.maxLife) * 20F);
                // Life is at least 2 ticks. born is moved by the layer delay, and quad skips
                // sprites whose age is still negative. The start rotation is 0..2π.
                SPRITES.addLast(new Sprite(at.add(offset), velocity, layer, born + layer.delay, Math.max(2, life), spriteSize * (smoke ? 0.65F : layer.glow ? 0.8F : 0.55F), random.nextFloat() * 6.2832F, layer.tint, 1F, false));
            }
        }
        // Smoke, flares and tracer never produce debris.
        if (smoke || flares || payload.profile().equals("tracer")) return;
        // Blasts smaller than 3 produce no debris unless the profile is a crash or brass profile.
        if (size < 3F && !payload.profile().startsWith("crash_") && !payload.profile().equals("m13421_brass") && !payload.profile().equals("aircraft25_apache_brass")) return;

        boolean canopy = payload.profile().equals("crash_1ca4755f343f089c");
        boolean apacheBrass = payload.profile().equals("aircraft25_apache_brass");
        boolean brass = payload.profile().equals("m13421_brass") || apacheBrass;
        // Piece count: one for Apache brass, two for other brass, one for the canopy profile,
        // otherwise size truncated and clamped to 1..6. For example, size 4.7 gives 4.
        for (int i = 0; i < (apacheBrass ? 1 : brass ? 2 : canopy ? 1 : Math.min(6, Math.max(1, (int) size))); i++) {
            if (DEBRIS.size() >= 24) DEBRIS.remove(0);
            String model = debrisModel(payload.profile(), random);
            // A profile with no model list loses this piece, but the loop counter still advances.
            if (model == null) continue;
            // Brass starts at the point itself, other pieces 0.25 blocks higher. The canopy goes
            // straight up at 0.75 per tick, lives 80 ticks and has scale 4.2. Brass uses scale -1,
            // so it keeps its native size. Other pieces live 30..64 ticks.
            DEBRIS.add(new Debris(model, at.add(0, brass ? 0.0D : 0.25D, 0), new Vec3((random.nextDouble() - 0.5D) * 0.6D, canopy ? 0.75D : 0.18D + random.nextDouble() * 0.4D, (random.nextDouble() - 0.5D) * 0.6D), born, canopy ? 80 : 30 + random.nextInt(35), brass ? -1F : canopy ? 4.2F : 0.35F + random.nextFloat() * 0.4F, random.nextFloat() * 360F));
        }
    }

    /**
     * Catalog-backed profiles pick a name uniformly from CRASH_DEBRIS and return null when there
     * is no list. Other profiles build a name from a fixed pattern; for example, the default case
     * with a random value of 3 gives suffix "04", and the sentry scrap numbers run 07..11.
     */
    private static String debrisModel(String profile, Random random) {
        if (profile.startsWith("crash_") || profile.equals("sae21_impact") || profile.equals("m13421_brass") || profile.startsWith("aircraft25_")) {
            List<String> pieces = CRASH_DEBRIS.get(profile);
            return pieces == null || pieces.isEmpty() ? null : pieces.get(random.nextInt(pieces.size()));
        }
        return switch (profile) {
            case "helicopter" -> "fx_veh8_mil_air_ahotel64_" + new String[] { "blade_1", "dst_engine", "dst_landing_gear", "dst_rear_rotor", "dst_sensor" }[random.nextInt(5)];
            case "sentry", "equipment" -> random.nextBoolean() ? "fx_metal_piece0" + (1 + random.nextInt(2)) : "fx_metal_scrap_debris_" + String.format(Locale.ROOT, "%02d", 7 + random.nextInt(5));
            case "cruise" -> random.nextInt(3) == 0 ? "fx_vfx_detachable_missile_shell" : "fx_vfx_debris_metal_shrapnel_a_0" + (1 + random.nextInt(4));
            case "mine" -> "fx_vfx_debris_metal_shrapnel_a_0" + (1 + random.nextInt(4));
            default -> "fx_vfx_debris_metal_a_" + String.format(Locale.ROOT, "%02d", 1 + random.nextInt(10));
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Nothing is bound yet, so there is nothing to expire.
        if (world == null) return;
        var mc = Minecraft.getInstance();
        if (mc.level != world || mc.player != pawn || !pawn.isAlive()) {
            clear();
            return;
        }
        // Physics is skipped while paused.
        if (mc.isPaused()) return;
        long now = world.getGameTime();
        // Delayed sprites have a negative age here, so they are not removed early.
        SPRITES.removeIf(p -> now - p.born >= p.life);
        DEBRIS.removeIf(p -> now - p.born >= p.life);
        for (Debris piece : DEBRIS) {
            // Saved before the move so rendering can interpolate between the two positions.
            piece.previous = piece.at;
            Vec3 next = piece.at.add(piece.velocity);
            // A ray along this tick's motion against block colliders stops the piece at the first
            // surface.
            BlockHitResult hit = world.clip(new ClipContext(piece.at, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, pawn));
            if (hit.getType() == HitResult.Type.MISS) {
                piece.at = next;
                // Free flight loses 4% of its speed each tick, and gravity adds 0.035 downward.
                piece.velocity = piece.velocity.scale(0.96D).add(0, -0.035D, 0);
            } else {
                // The piece is pushed 0.025 out along the face normal so it rests outside the
                // block. Zero velocity keeps it there until it expires.
                piece.at = hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.025D));
                piece.velocity = Vec3.ZERO;
            }
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only after the level stage, once a shader exists and outside the shadow pass that
        // OptionalShaderCompat reports. It is also skipped while EntryScenes is active unless
        // AircraftCrashClient is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || shader == null || OptionalShaderCompat.shadowPass() || world == null || EntryScenes.active() && !AircraftCrashClient.active()) return;
        if (SPRITES.isEmpty() && DEBRIS.isEmpty()) return;
        var mc = Minecraft.getInstance();
        if (mc.level != world || mc.player != pawn || !pawn.isAlive()) {
            clear();
            return;
        }
        // Fractional game time keeps motion and fading smooth between ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = world.getGameTime() + partial;
        Vec3 eye = event.getCamera().getPosition();
        List<Sprite> ordered = new ArrayList<>(SPRITES);
        // Farthest sprites come first for back-to-front blending. Within each batch this order is
        // kept, and the batches follow the order of their farthest sprite.
        ordered.sort(Comparator.comparingDouble((Sprite p) -> p.origin.distanceToSqr(eye)).reversed());
        Map<Batch, List<Sprite>> batches = new LinkedHashMap<>();
        for (Sprite p : ordered) batches.computeIfAbsent(new Batch(p.layer.texture, p.layer.glow), k -> new ArrayList<>()).add(p);

        if (storage == null) storage = new ByteBufferBuilder(65536);
        try (var ignored = new ThermalRenderState()) {
            var matrix = RenderSystem.getModelViewStack();
            matrix.pushMatrix();
            try {
                // Vertices are camera-relative, so the event's model-view matrix is used
                // unchanged.
                matrix.set(event.getModelViewMatrix());
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.DISTANCE_TO_ORIGIN);
                RenderSystem.setShader(() -> shader);
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                // The depth test stays on, so terrain hides sprites, but depth writes are off, so
                // translucent sprites do not cut into each other.
                RenderSystem.depthMask(false);
                GL11.glDisable(GL11.GL_STENCIL_TEST);
                RenderSystem.disableScissor();
                RenderSystem.disableCull();
                RenderSystem.disablePolygonOffset();
                RenderSystem.enableBlend();
                RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
                RenderSystem.colorMask(true, true, true, true);
                for (var group : batches.entrySet()) {
                    // One storage block is reused for every batch.
                    storage.discard();
                    BufferBuilder out = new BufferBuilder(storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                    for (Sprite p : group.getValue()) quad(out, p, now, eye, event);
                    MeshData mesh = out.build();
                    try {
                        // build returns null when every sprite in the batch was culled and no
                        // vertex was written.
                        if (mesh == null) continue;
                        shader.setSampler("DiffuseSampler", mc.getTextureManager().getTexture(group.getKey().texture).getId());
                        // Glow layers add their colour, and other layers use standard alpha
                        // blending. Alpha accumulates the same way for both.
                        RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, group.getKey().glow ? GL11.GL_ONE : GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                        BufferUploader.drawWithShader(mesh);
                        // Cleared after the hand-off so the finally block only closes a mesh that
                        // was never drawn.
                        mesh = null;
                    } finally {
                        if (mesh != null) mesh.close();
                    }
                }
                // Depth writes and the default blend are restored before the debris models are
                // drawn.
                RenderSystem.depthMask(true);
                RenderSystem.defaultBlendFunc();
                renderDebris(event, eye, partial);
            } finally {
                matrix.popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
        } catch (RuntimeException | LinkageError failure) {
            shader = null;
            LogUtils.getLogger().warn("Recovered FX renderer disabled until resource reload", failure);
        } finally {
            storage.discard();
        }
    }

    /**
     * Writes one quad for the sprite, or nothing when it is not yet born, expired, too near, too
     * far or outside the frustum.
     */
    private static void quad(BufferBuilder out, Sprite p, double now, Vec3 eye, RenderLevelStageEvent event) {
        double age = now - p.born;
        if (age < 0 || age >= p.life) return;
        float progress = (float) (age / p.life);
        Vec3 center = p.origin.add(p.velocity.scale(age));
        double distance = center.distanceTo(eye);
        // Sprites closer than 0.6 blocks or farther than 512 are skipped.
        if (distance < 0.6D || distance > 512D) return;
        // Glow grows from 1x to 1.4x its size over its life, and other sprites from 0.55x to
        // 1.55x. The result is capped at 0.45 times the distance. For example, size 2 at progress
        // 0.5 gives 2.1, and at distance 4 it is capped to 1.8.
        float width = (float) Math.min(p.size * (p.layer.glow ? 1D + progress * 0.4D : 0.55D + progress), distance * 0.45D);
        if (!event.getFrustum().isVisible(new AABB(center, center).inflate(width))) return;
        // Fades in over the first 3 ticks, unless the life is that short, and fades out over the
        // last fifth. Glow peaks at 0.9, others at 0.5, scaled by opacity. At progress 0.9 a
        // non-glow sprite has 0.25·opacity.
        float fade = (p.life <= 3 ? 1F : Math.min(1F, (float) age / 3F)) * Math.min(1F, (1F - progress) * 5F) * (p.layer.glow ? 0.9F : 0.5F) * p.opacity;
        int frames = p.layer.columns * p.layer.rows;
        // For a 4x4 grid at progress 0.5, frame is 8, which gives u = 0 and v = 0.5. The min stops
        // progress near 1 from reaching frame 16.
        int frame = Math.min(frames - 1, (int) ((p.layer.variants ? p.rotation / 6.2832F : progress) * frames));
        float cellU = 1F / p.layer.columns;
        float cellV = 1F / p.layer.rows;
        float u = frame % p.layer.columns * cellU;
        float v = frame / p.layer.columns * cellV;
        // Inset the UVs slightly so neighbouring atlas cells are not sampled.
        float insetU = Math.min(cellU * 0.10F, 0.75F / p.layer.textureWidth);
        // With a 2048-pixel texture and 4 columns, 0.75/2048 is far below a tenth of a cell, so
        // the texel-based inset applies.
        float insetV = Math.min(cellV * 0.10F, 0.75F / p.layer.textureHeight);

        // The camera's right and up axes make the quad face the viewer.
        Vector3f right = event.getCamera().rotation().transform(new Vector3f(1F, 0F, 0F));
        Vector3f up = event.getCamera().rotation().transform(new Vector3f(0F, 1F, 0F));
        // Non-dust sprites turn 0.3 radians over their life, starting from their random rotation.
        float angle = p.groundDust ? 0F : p.rotation + progress * 0.3F;
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        // a and b are the half-extents of the quad, rotated within the camera plane.
        Vector3f a = new Vector3f(right).mul(c).add(new Vector3f(up).mul(s)).mul(width * 0.5F);
        Vector3f b = new Vector3f(up).mul(c).sub(new Vector3f(right).mul(s)).mul(width * 0.5F);
        // The quad follows the cell's proportions, keeping the longer side at width. A 512x256
        // cell has aspect 2, so b is halved.
        float aspect = (p.layer.textureWidth * cellU) / (p.layer.textureHeight * cellV);
        a.mul(Math.min(1F, aspect));
        b.mul(Math.min(1F, 1F / aspect));
        // Ground dust is flattened to 35% of its height.
        if (p.groundDust) b.mul(0.35F);
        Vec3 origin = center.subtract(eye);
        Vec3 r = new Vec3(a.x, a.y, a.z);
        Vec3 t = new Vec3(b.x, b.y, b.z);
        // fade is at most 1, so the alpha byte stays within 255 above the 24-bit tint.
        int color = Math.round(fade * 255F) << 24 | p.tint;
        // The corners run bottom-left, bottom-right, top-right, top-left. v grows downward, so the
        // bottom edge uses v plus cellV.
        vertex(out, origin.subtract(r).subtract(t), u + insetU, v + cellV - insetV, color);
        vertex(out, origin.add(r).subtract(t), u + cellU - insetU, v + cellV - insetV, color);
        vertex(out, origin.add(r).add(t), u + cellU - insetU, v + insetV, color);
        vertex(out, origin.subtract(r).add(t), u + insetU, v + insetV, color);
    }

    /**
     * Positions are camera-relative, so narrowing to float keeps them small.
     */
    private static void vertex(BufferBuilder out, Vec3 p, float u, float v, int color) {
        out.addVertex((float) p.x, (float) p.y, (float) p.z).setUv(u, v).setColor(color);
    }

    private static void renderDebris(RenderLevelStageEvent event, Vec3 eye, float partial) {
        if (DEBRIS.isEmpty()) return;
        if (debrisStorage == null) debrisStorage = new ByteBufferBuilder(131072);
        var buffers = MultiBufferSource.immediate(debrisStorage);
        var pose = new PoseStack();
        for (Debris piece : DEBRIS) {
            Vec3 at = piece.previous.lerp(piece.at, partial);
            // Pieces farther than 96 blocks or outside a one-block box in the frustum are skipped.
            if (at.distanceToSqr(eye) > 96D * 96D || !event.getFrustum().isVisible(new AABB(at, at).inflate(1D))) continue;
            // Uses the "_lod_far" model name when one exists and falls back to the base name.
            // Pieces with neither are not drawn.
            ImportedCastModel model = ImportedCastModel.get(piece.model + "_lod_far");
            if (model == null) model = ImportedCastModel.get(piece.model);
            if (model == null) continue;
            pose.pushPose();
            try {
                Vec3 relative = at.subtract(eye);
                pose.translate(relative.x, relative.y, relative.z);
                // Spins 6 degrees per tick from its random start angle.
                pose.mulPose(Axis.YP.rotationDegrees(piece.spin + ((world.getGameTime() - piece.born) + partial) * 6F));
                float span = model.boundsMax().sub(model.boundsMin()).length();
                // Scales the model so its bounding-box diagonal equals piece.scale. For example, a
                // diagonal of 2 with scale 0.5 gives 0.25. A negative scale keeps a fit of 1.
                float fit = piece.scale < 0F ? 1F : piece.scale / Math.max(0.1F, span);
                pose.scale(fit, fit, fit);
                // Lighting is sampled at the block containing the interpolated position.
                model.render(pose, buffers, LevelRenderer.getLightColor(world, BlockPos.containing(at)), OverlayTexture.NO_OVERLAY, Map.of());
            } finally {
                pose.popPose();
            }
        }
        // All buffered geometry is flushed once, after every piece has been queued.
        buffers.endBatch();
        debrisStorage.discard();
    }

    /**
     * Drops every effect and the level and player binding, and frees both buffers, which are
     * reallocated when next needed. The catalogs are kept.
     */
    public static void clear() {
        SPRITES.clear();
        DEBRIS.clear();
        world = null;
        pawn = null;
        if (storage != null) {
            storage.close();
            storage = null;
        }
        if (debrisStorage != null) {
            debrisStorage.close();
            debrisStorage = null;
        }
    }

    /**
     * Also empties the catalogs and resets loaded, so the next accept reads the files again.
     */
    static void reload() {
        clear();
        PROFILES.clear();
        CRASH_DEBRIS.clear();
        loaded = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Shader registration is a mod-bus event, so this listener is separate from the game-bus ones
     * above.
     */
    @EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Resources {
        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) {
            // The callback stores the compiled shader. If construction fails, the shader stays
            // null and render returns early.
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("zalvinex", "native_fx"), DefaultVertexFormat.POSITION_TEX_COLOR), loadedShader -> NativeFxRenderer.shader = loadedShader);
            } catch (IOException | RuntimeException | LinkageError failure) {
                NativeFxRenderer.shader = null;
                LogUtils.getLogger().warn("Recovered FX shader unavailable; vanilla effects remain active", failure);
            }
        }
    }
}
