// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (plain, working).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * The entity renderers by type, and a plain player renderer for each skin model. The game's own renderers of
 * other entities (vanilla mobs) do not exist in the stand-in: only those registered with {@link #register} are here.
 */
public class EntityRenderDispatcher {
    private final ItemRenderer itemRenderer;
    private final EntityModelSet entityModels;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new EnumMap<>(PlayerSkin.Model.class);

    public EntityRenderDispatcher(ItemRenderer itemRenderer, EntityModelSet entityModels) {
        this.itemRenderer = itemRenderer;
        this.entityModels = entityModels;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, itemRenderer, entityModels);
        skins.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        skins.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }

    /** Host: builds the type's renderer from its provider (what EntityRenderersEvent.RegisterRenderers collects). */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(new EntityRendererProvider.Context(this, itemRenderer, entityModels)));
    }

    /** Host: every registered renderer by type. */
    public Map<EntityType<?>, EntityRenderer<?>> renderers() {
        return Collections.unmodifiableMap(renderers);
    }

    /** Host: the player renderers by skin model (what EntityRenderersEvent.AddLayers hands out as skins). */
    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins() {
        return Collections.unmodifiableMap(skins);
    }

    /** A player's renderer is the one of its skin model (the default wide skin for players the client does not own). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof Player player) {
            PlayerSkin.Model model = player instanceof AbstractClientPlayer client ? client.getSkin().model()
                    : PlayerSkin.Model.WIDE;
            return (EntityRenderer<? super T>) skins.get(model);
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /** Whether the entity has a renderer that wants it drawn from the camera at (camX, camY, camZ). */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        return renderer != null && renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Draws the entity at (x, y, z) relative to the camera, with its renderer if it has one. */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffer, packedLight);
        poseStack.popPose();
    }

    /** A plain player renderer: the humanoid player model of the skin, with the skin's texture. */
    private static final class PlayerRenderer extends LivingEntityRenderer<Player, PlayerModel<Player>> {
        private final ResourceLocation texture;

        PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
            super(context, new PlayerModel<>(LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, slim),
                    64, 64).bakeRoot(), slim), 0.5F);
            texture = ResourceLocation.withDefaultNamespace("textures/entity/player/"
                    + (slim ? "slim/alex" : "wide/steve") + ".png");
        }

        @Override
        public ResourceLocation getTextureLocation(Player player) {
            return player instanceof AbstractClientPlayer client ? client.getSkin().texture() : texture;
        }
    }
}
