// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft (plain, working).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.util.Mth;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.irisshaders.iris.api.v0.IrisApi;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The client. The host makes one, joins it to the integrated server's level and player
 * ({@link #joinWorld}), then calls {@link #tick()} 20 times a second and {@link #renderFrame(float)} for each
 * frame. What a frame drew (HUD and open screen) stays readable in {@link #lastFrame}.
 */
public class Minecraft {
    private static final int FULL_BRIGHT = 0xF000F0;
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final GameRenderer gameRenderer;
    /** What the last frame drew (host record for tests and the start). */
    public GuiGraphics lastFrame;
    /** Reload listeners that RegisterClientReloadListenersEvent collected (host list). */
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();

    private final Window window = new Window(1L, 854, 480, 2.0);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final SoundManager soundManager = new SoundManager(options);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher =
            new EntityRenderDispatcher(itemRenderer, entityModels);
    /** Custom geometry loaders by id that ModelEvent.RegisterGeometryLoaders collected (host map). */
    public final Map<ResourceLocation, IGeometryLoader<?>> geometryLoaders = new HashMap<>();
    private final RenderTarget mainRenderTarget = new MainTarget(window.getWidth(), window.getHeight());
    private ClientPacketListener connection;
    private TextureManager textureManager;
    private RenderBuffers renderBuffers;
    private Entity cameraEntity;
    private boolean windowActive = true;

    public Minecraft() {
        instance = this;
        gameRenderer = new GameRenderer();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Host: posts the client's mod-bus registration events in NeoForge's order and keeps what they collect:
     * client extensions, geometry loaders, key mappings (into the options), reload listeners, menu screens,
     * then, as the first resource load does, entity model layers, entity renderers (built), their extra layers
     * (the player renderers of both skin models get theirs too) and shaders, and finally runs the reload listeners
     * once.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadClient(IEventBus modBus) {
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new ModelEvent.RegisterGeometryLoaders(geometryLoaders));
        modBus.post(new RegisterKeyMappingsEvent(options.keyMappings));
        modBus.post(new RegisterClientReloadListenersEvent(reloadListeners));
        modBus.post(new RegisterMenuScreensEvent());
        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        layers.forEach((location, definition) -> entityModels.register(location, definition.get()));
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        providers.forEach((type, provider) -> entityRenderDispatcher.register((EntityType) type,
                (EntityRendererProvider) provider));
        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderDispatcher.renderers(),
                entityRenderDispatcher.skins()));
        modBus.post(new RegisterShadersEvent(resourceManager));
        reloadResourcePacks();
    }

    // ---- the world ----

    /** Host: joins the client to the integrated server's level as the given server player (logging in). */
    public void joinWorld(Level serverLevel, Player serverPlayer) {
        level = new ClientLevel(serverLevel);
        connection = new ClientPacketListener();
        player = new LocalPlayer(this, level, serverPlayer);
        level.addFreshEntity(player);
        cameraEntity = player;
        host.Network.clientPlayer = () -> player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    /** Host: the server replaced the player (respawn or dimension change); posts ClientPlayerNetworkEvent.Clone. */
    public void respawn(Level serverLevel, Player serverPlayer) {
        LocalPlayer old = player;
        if (level == null || level.serverLevel() != serverLevel) {
            level = new ClientLevel(serverLevel);
        } else if (old != null) {
            old.discard();
        }
        player = new LocalPlayer(this, level, serverPlayer);
        level.addFreshEntity(player);
        cameraEntity = player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, player));
    }

    /** Host: leaves the world (logging out); posts ClientPlayerNetworkEvent.LoggingOut and forgets the level. */
    public void leaveWorld() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        setScreen(null);
        soundManager.stopAll();
        player = null;
        level = null;
        connection = null;
        cameraEntity = null;
        host.Network.clientPlayer = null;
    }

    // ---- ticks and frames ----

    /**
     * One client tick: Pre event, queued tasks and client payload work, the screen (or the key actions), the
     * level (and so the player), sounds, Post event.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runAllTasks();
        host.Network.runQueued(false);
        if (screen != null) {
            screen.tick();
        } else if (player != null) {
            handleKeybinds();
        }
        if (level != null && !isPaused()) {
            level.tick();
        }
        soundManager.tick(isPaused());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The vanilla key actions of a tick without a screen: perspective, hotbar slot, attack (a swing) and use
     * (each use or attack posts InputEvent.InteractionKeyMappingTriggered first; cancelling it stops the
     * action). Item use runs on the integrated server's player, as the use packet would make it.
     */
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            CameraType[] types = CameraType.values();
            options.setCameraType(types[(options.getCameraType().ordinal() + 1) % types.length]);
        }
        for (int slot = 0; slot < 9; slot++) {
            while (options.keyHotbarSlots[slot].consumeClick()) {
                player.source.getInventory().selected = slot;
                player.getInventory().selected = slot;
            }
        }
        Player server = player.source;
        while (options.keyAttack.consumeClick()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
            if (event.shouldSwingHand()) {
                player.swing(InteractionHand.MAIN_HAND);
            }
        }
        while (options.keyUse.consumeClick()) {
            for (InteractionHand hand : InteractionHand.values()) {
                InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                        new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
                if (event.isCanceled()) {
                    if (event.shouldSwingHand()) {
                        player.swing(hand);
                    }
                    break;
                }
                ItemStack stack = server.getItemInHand(hand);
                if (!stack.isEmpty()) {
                    server.level().getServer().execute(
                            () -> server.getItemInHand(hand).use(server.level(), server, hand));
                    break;
                }
            }
        }
        if (!options.keyUse.isDown() && server.isUsingItem()) {
            server.level().getServer().execute(server::releaseUsingItem);
        }
    }

    /** One frame: the world pass, then the HUD and the open screen, recorded into {@link #lastFrame}. */
    public void renderFrame(float partialTick) {
        timer.advance(partialTick, isPaused());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(timer));
        if (level != null && getCameraEntity() != null) {
            renderLevel(timer.getGameTimeDeltaPartialTick(true));
        }
        GuiGraphics graphics = new GuiGraphics(this);
        if (level != null && player != null) {
            gui.render(graphics, timer);
        }
        if (screen != null) {
            int mouseX = (int) (mouseHandler.xpos() / window.getGuiScale());
            int mouseY = (int) (mouseHandler.ypos() / window.getGuiScale());
            float partial = timer.getGameTimeDeltaPartialTick(false);
            screen.render(graphics, mouseX, mouseY, partial);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partial));
        }
        graphics.flush();
        lastFrame = graphics;
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
    }

    /**
     * The world pass of a frame: sets the camera up at the camera entity (ComputeCameraAngles may turn it),
     * computes the FOV (ComputeFov), posts RenderLevelStageEvent for each stage (first as Iris's shadow pass when
     * Iris is loaded with a shader pack), then the first-person hands
     * (RenderHandEvent, and RenderArmEvent for an empty main hand). Nothing is drawn.
     */
    private void renderLevel(float partialTick) {
        Camera camera = gameRenderer.getMainCamera();
        CameraType cameraType = options.getCameraType();
        camera.setup(level, getCameraEntity(), !cameraType.isFirstPerson(), cameraType.isMirrored(), partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                camera, partialTick, camera.getYRot(), camera.getXRot(), camera.getRoll()));
        camera.setAnglesInternal(angles.getYaw(), angles.getPitch(), angles.getRoll());
        double fov = gameRenderer.getFov(camera, partialTick, true);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov),
                (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Frustum frustum = new Frustum(modelView, projection);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        if (ModList.get().isLoaded("iris") && IrisApi.getInstance().isShaderPackInUse()) {
            IrisApi.getInstance().renderShadowPass(() -> renderStages(camera, frustum, modelView, projection,
                    partialTick));
        }
        renderStages(camera, frustum, modelView, projection, partialTick);
        if (player != null && cameraType.isFirstPerson() && getCameraEntity() == player && !options.hideGui) {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = player.getItemInHand(hand);
                PoseStack poseStack = new PoseStack();
                if (NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, renderBuffers().bufferSource(),
                        FULL_BRIGHT, partialTick, stack)).isCanceled()) {
                    continue;
                }
                if (hand == InteractionHand.MAIN_HAND && stack.isEmpty()) {
                    NeoForge.EVENT_BUS.post(new RenderArmEvent(poseStack, renderBuffers().bufferSource(), FULL_BRIGHT,
                            player, player.getMainArm()));
                }
                itemRenderer.renderStatic(stack, hand == InteractionHand.MAIN_HAND
                        ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                        FULL_BRIGHT, OverlayTexture.NO_OVERLAY, poseStack, renderBuffers().bufferSource(), level,
                        player.getId());
            }
            renderBuffers().bufferSource().endBatch();
        }
    }

    /** Posts RenderLevelStageEvent for each stage, with the entity pass after the sky. */
    private void renderStages(Camera camera, Frustum frustum, Matrix4f modelView, Matrix4f projection,
                              float partialTick) {
        int renderTick = (int) level.getGameTime();
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY,
                RenderLevelStageEvent.Stage.AFTER_ENTITIES, RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderEntities(camera, frustum, partialTick);
            }
            PoseStack poseStack = new PoseStack();
            poseStack.mulPose(modelView);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, projection, renderTick,
                    timer, camera, frustum));
        }
    }

    /** The entity pass: each entity within 256 blocks whose renderer wants it drawn, relative to the camera. */
    private void renderEntities(Camera camera, Frustum frustum, float partialTick) {
        Vec3 eye = camera.getPosition();
        MultiBufferSource.BufferSource buffers = renderBuffers().bufferSource();
        for (Entity entity : level.getEntities((Entity) null, new AABB(eye, eye).inflate(256.0), e -> true)) {
            if (entity == camera.getEntity() && options.getCameraType().isFirstPerson()
                    || !entityRenderDispatcher.shouldRender(entity, frustum, eye.x, eye.y, eye.z)) {
                continue;
            }
            entityRenderDispatcher.render(entity, Mth.lerp(partialTick, entity.xOld, entity.getX()) - eye.x,
                    Mth.lerp(partialTick, entity.yOld, entity.getY()) - eye.y,
                    Mth.lerp(partialTick, entity.zOld, entity.getZ()) - eye.z,
                    entity.getViewYRot(partialTick), partialTick, new PoseStack(), buffers, FULL_BRIGHT);
        }
        buffers.endBatch();
    }

    /** Runs the tasks queued with {@link #execute(Runnable)}. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Host: runs every registered reload listener over the resource manager (a resource reload). */
    public void reloadResourcePacks() {
        for (PreparableReloadListener listener : reloadListeners) {
            listener.reload(resourceManager);
        }
    }

    // ---- state ----

    /** A single-player game pauses while a pausing screen is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    /** The connection to the server, or null outside a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    /** The entity renderers (host read: tests look at the model a renderer posed in the last frame). */
    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public TextureManager getTextureManager() {
        if (textureManager == null) {
            textureManager = new TextureManager();
        }
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        if (renderBuffers == null) {
            renderBuffers = new RenderBuffers(1);
        }
        return renderBuffers;
    }
}
