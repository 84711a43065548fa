/*
 * Renders the hand-held minigun item. It first looks for an imported model chosen by view: a view
 * model in first person, otherwise a world model at a detail level set by the display context.
 * When that model exists it is scaled to a fixed length, posed by NativeArsenalView, and in first
 * person drawn with tracked hands. Without it, a box model built once in the constructor is drawn.
 * That model has spinning barrels and a blinking fullbright muzzle flash, and in the GUI a flat
 * icon quad is drawn instead. Whether the gun is firing depends on the wielder currently using
 * this exact stack.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.zalvinex.render.compat.OptionalShaderCompat;
import net.zalvinex.render.tablet.TabletHandModel;
import net.zalvinex.universal.NativeArsenalLibrary;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Hand-held minigun.
 *
 * <p>Renders the imported model when one is available. Otherwise a box-built fallback is used: six
 * rotating barrels are separate from the receiver, and the muzzle flash uses the fullbright pass while
 * firing. The GUI fallback is a flat icon.</p>
 */
public final class MinigunItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * A 512 × 512 atlas cut into 128-pixel material tiles, matching the texture size used when the
     * mesh is baked.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/entity/tactical_atlas.png");
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("zalvinex", "textures/item/m134_minigun.png");

    private final ModelPart root;
    private final ModelPart barrels;
    private final ModelPart muzzleFlash;
    /**
     * Created lazily on the first first-person render that needs hands.
     */
    private TabletHandModel nativeHands;

    /**
     * material picks a tile in a 4-column grid: column material % 4 and row material / 4. For
     * example, material 9 gives texture offset (128, 256), and 14 gives (256, 384).
     */
    private static void box(PartDefinition parent, String name, int material, float x, float y, float z, float w, float h, float d) {
        parent.addOrReplaceChild(name, CubeListBuilder.create().texOffs(material % 4 * 128, material / 4 * 128).addBox(x, y, z, w, h, d), PartPose.ZERO);
    }

    public MinigunItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        PartDefinition body = r.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);

        box(body, "receiver", 9, -3, -3, -3, 6, 6, 12);
        box(body, "motor", 1, -2.2F, -2.2F, 9, 4.4F, 4.4F, 3);
        box(body, "rear_cap", 3, -1.6F, -1.6F, 12, 3.2F, 3.2F, .7F);
        box(body, "receiver_cover", 1, -3.2F, -3.3F, -1, 6.4F, .6F, 8);
        box(body, "feed_box", 0, 3, -1.8F, 1, 5.8F, 6.8F, 8);
        box(body, "feed_lid", 8, 2.9F, -2.2F, .9F, 6, .6F, 8.2F);
        box(body, "feed_latch", 1, 8.8F, .2F, 4, .4F, 1.4F, 2);
        box(body, "carry_handle_a", 1, -1.4F, -6.2F, 2, 2.8F, 3.2F, 1);
        box(body, "carry_handle_b", 1, -1.4F, -6.2F, 7, 2.8F, 3.2F, 1);
        box(body, "carry_grip", 3, -1.6F, -6.7F, 2, 3.2F, .8F, 6);
        box(body, "trigger_grip", 3, -1.1F, 3, 4, 2.2F, 5, 2.8F);
        box(body, "trigger_guard_bottom", 1, -1.3F, 4.4F, 1.5F, 2.6F, .5F, 3);
        box(body, "trigger_guard_front", 1, -1.3F, 2.8F, 1.5F, 2.6F, 1.8F, .5F);
        for (int i = 0; i < 5; i++) {
            box(body, "cooling_vent" + i, 3, -3.15F, -1.7F, -.4F + i * 1.6F, .2F, 3.4F, .6F);
            box(body, "feed_round" + i, 1, 2.8F + i * .55F, 1.3F, -.3F + i * .65F, .8F, 1.5F, .6F);
            box(body, "feed_tip" + i, 4, 2.95F + i * .55F, 1.1F, -.15F + i * .65F, .5F, .35F, .3F);
        }
        box(body, "serial_plate", 14, -2.6F, -3.4F, 3, 2.6F, .15F, 1.5F);
        box(body, "safety", 4, -3.25F, 1.2F, 6, .25F, .7F, 1.2F);

        // A separate group pivoted at z = -3, so setting its zRot spins the tubes, rims, bores and
        // cage rings together while the body stays still.
        PartDefinition rotor = r.addOrReplaceChild("barrels", CubeListBuilder.create(), PartPose.offset(0, 0, -3));
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            // Six tubes spaced 60° apart on a radius of 2. For example, i = 1 gives (1, ≈1.73).
            float x = (float) Math.cos(angle) * 2, y = (float) Math.sin(angle) * 2;
            box(rotor, "tube" + i, 1, x - .55F, y - .55F, -24, 1.1F, 1.1F, 24);
            box(rotor, "muzzle_rim" + i, 9, x - .65F, y - .65F, -24.3F, 1.3F, 1.3F, .5F);
            box(rotor, "bore" + i, 3, x - .35F, y - .35F, -24.4F, .7F, .7F, .2F);
        }
        PartDefinition cage = rotor.addOrReplaceChild("ring", CubeListBuilder.create(), PartPose.ZERO);
        for (int ring = 0; ring < 2; ring++) {
            float z = ring == 0 ? -20 : -6;
            box(cage, "upper" + ring, 1, -3.2F, -3.2F, z, 6.4F, .75F, 1.1F);
            box(cage, "lower" + ring, 1, -3.2F, 2.45F, z, 6.4F, .75F, 1.1F);
            box(cage, "left" + ring, 1, -3.2F, -2.45F, z, .75F, 4.9F, 1.1F);
            box(cage, "right" + ring, 1, 2.45F, -2.45F, z, .75F, 4.9F, 1.1F);
        }

        // Sits at z = -28, past the bore faces, which reach z = -27.4 once the rotor's -3 offset
        // is added.
        PartDefinition flash = r.addOrReplaceChild("muzzle_flash", CubeListBuilder.create(), PartPose.offset(0, 0, -28));
        box(flash, "core", 4, -.5F, -.5F, -2, 1, 1, 3);
        box(flash, "cross_a", 4, -2, -.2F, -1, 4, .4F, .8F);
        box(flash, "cross_b", 4, -.2F, -2, -1, .4F, 4, .8F);

        // Baking must come after every child is added. The barrels and muzzle_flash handles are
        // looked up by the same names used above.
        root = LayerDefinition.create(mesh, 512, 512).bakeRoot();
        barrels = root.getChild("barrels");
        muzzleFlash = root.getChild("muzzle_flash");
    }

    @Override
    public void renderByItem(
        ItemStack stack,
        ItemDisplayContext context,
        PoseStack poseStack,
        MultiBufferSource buffer,
        int combinedLight,
        int combinedOverlay
    ) {
        // First person uses the view model; other contexts pick a world-model level of detail
        // (GUI, shadow pass, or default).
        String nativeId = context.firstPerson()
                ? "m13421_vm"
                : NativeArsenalLibrary
                        .lod("m13421_wm", context == ItemDisplayContext.GUI ? 1
                                : OptionalShaderCompat.shadowPass() ? 2
                                : 0);
        ImportedCastModel nativeGun = ImportedCastModel.get(nativeId);

        Minecraft mc = Minecraft.getInstance();
        // In first person the local player is the wielder. Otherwise the wielder is looked up from
        // the stack and may be null.
        LivingEntity wielder = context.firstPerson()
                ? mc.player
                : NativeMinigunPresentation.wielder(stack);
        // The reference comparison counts only this stack instance as being fired.
        boolean firing = wielder != null && wielder.isUsingItem() && wielder.getUseItem() == stack;
        // Game ticks plus the partial tick, falling back to 0 without a level. It drives barrel
        // spin, flash blinking and recoil.
        float time = mc.level == null ? 0.0F : mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(true);
        if (nativeGun != null) {
            poseStack.pushPose();
            try {
                poseStack.translate(.5, .5, .5);
                float nativeLength = nativeGun.boundsMax().z - nativeGun.boundsMin().z;
                // Scales the model so its z length becomes 0.95 in the GUI or 1.35 elsewhere. The
                // 0.1 floor keeps a flat or degenerate model from dividing by zero. For example, a
                // length of 2.7 outside the GUI gives a scale of 0.5.
                float nativeScale = (context == ItemDisplayContext.GUI
                        ? 0.95F
                        : 1.35F) / Math.max(.1F, nativeLength);
                if (context == ItemDisplayContext.GUI) {
                    poseStack.mulPose(Axis.YP.rotationDegrees(75));
                    poseStack.mulPose(Axis.XP.rotationDegrees(-15));
                }
                float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
                int usingTicks = firing ? wielder.getTicksUsingItem() : 0;
                Map<String, Matrix4f> nativeTransforms =
                        NativeArsenalView.gunPose(nativeGun, firing, usingTicks, partial);
                // The scale is confined to this inner push, so the hands are drawn in the unscaled
                // pose. The wrist positions get nativeScale passed to them explicitly instead.
                poseStack.pushPose();
                try {
                    poseStack.scale(nativeScale, nativeScale, nativeScale);
                    nativeGun.render(poseStack, buffer, combinedLight, combinedOverlay, nativeTransforms);
                } finally {
                    poseStack.popPose();
                }
                // Hands are drawn only in first person with a player present, and not while
                // StreakPresentation reports busy.
                if (context.firstPerson() && mc.player != null && !StreakPresentation.busy()) {
                    if (nativeHands == null) nativeHands = new TabletHandModel();
                    nativeHands.renderTrackedHands(poseStack, buffer, mc.player.getSkin().texture(),
                            combinedLight, NativeMinigunPresentation.wrists(nativeGun, nativeTransforms, nativeScale), false);
                }
            } finally {
                poseStack.popPose();
            }
            // Returning here skips the box fallback entirely whenever the imported model exists.
            return;
        }
        if (context == ItemDisplayContext.GUI) {
            // A unit square in the item's local space, with v flipped so the icon appears upright.
            VertexConsumer icon = buffer.getBuffer(RenderType.entityCutoutNoCull(ICON));
            iconVertex(icon, poseStack, 0, 0, 0, 1);
            iconVertex(icon, poseStack, 1, 0, 1, 1);
            iconVertex(icon, poseStack, 1, 1, 1, 0);
            iconVertex(icon, poseStack, 0, 1, 0, 0);
            return;
        }
        // The rotor angle is time multiplied by a rate: 0.3 radians per tick for the first 10
        // ticks of use, then 1.4. When not firing the barrels sit at 0.
        barrels.zRot = firing ? time * (wielder.getTicksUsingItem() < 10 ? .3F : 1.4F) : 0;
        // Shows the flash in the first half of each tick. At time 100.3, time × 2 truncates to
        // 200, which is even, so the flash is shown. At time 100.6 it gives 201, so the flash is
        // hidden.
        muzzleFlash.visible = firing && ((int) (time * 2) & 1) == 0;
        poseStack.pushPose();
        poseStack.translate(.5, .5, .5);
        // Model-part coordinates have Y pointing down, so the half turn about Z brings the box
        // model upright.
        poseStack.mulPose(Axis.ZP.rotationDegrees(180));
        poseStack.scale(1.05F, 1.05F, 1.05F);
        // Small fore-aft shake of ±0.015 while firing, giving a recoil look.
        if (firing) poseStack.translate(0, 0, Math.sin(time * 5) * .015);
        root.render(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), combinedLight, combinedOverlay, -1);
        // The flash is drawn again in the eyes render type at full brightness, so it glows no
        // matter the surrounding light.
        if (muzzleFlash.visible) muzzleFlash.render(poseStack, buffer.getBuffer(RenderType.eyes(TEXTURE)), LightTexture.FULL_BRIGHT, combinedOverlay, -1);
        poseStack.popPose();
    }

    /**
     * White, fullbright and at z = 0.5, so the flat icon sits midway through the item's unit cube.
     */
    private static void iconVertex(VertexConsumer consumer, PoseStack pose, float x, float y, float u, float v) {
        consumer.addVertex(pose.last().pose(), x, y, .5F).setColor(-1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(pose.last(), 0, 0, 1);
    }
}
