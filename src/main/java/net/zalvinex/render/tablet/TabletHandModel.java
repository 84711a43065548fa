/*
 * Draws first-person hand and device models: a tablet or radio with a stylus, a compact device,
 * lifted or thrown items, and hands posed by tracked bone matrices. The constructor builds every
 * part once from code-defined boxes into shared ModelPart trees. Each public render method pushes
 * a PoseStack entry and places the scene with eased curves driven by caller-supplied progress
 * values. It then writes pose fields on the shared arm and finger parts and renders them, so a
 * method must set every field it relies on, because parts keep the last pose written. Screen
 * overlays are flat full-bright quads built by quad and point.
 */
package net.zalvinex.render.tablet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.zalvinex.render.ImportedCastModel;
import net.zalvinex.render.NativeTargetingDevices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TabletHandModel {
    /**
     * Atlas for every device box, sampled at the texOffs offsets against the 512 by 512 layer size
     * set in the constructor.
     */
    private static final ResourceLocation MATERIAL = asset("textures/entity/tactical_atlas.png");
    /**
     * Texture stretched across each overlay quad, whose vertex colour supplies the shade; quad
     * maps u and v from 0 to 1, so the whole image covers each rectangle.
     */
    private static final ResourceLocation WHITE = asset("textures/entity/thermal_white.png");
    /**
     * compact, radio and stylus come from one 512 by 512 layer, the arms from a 64 by 64 skin
     * layer, and the two digits from a separate 64 by 64 layer used only by renderTrackedHands.
     */
    private final ModelPart compact;
    private final ModelPart radio;
    private final ModelPart stylus;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    /**
     * Handles to arm children so poses can be written without a getChild lookup per frame;
     * indexTip is a child of rightIndex and moves with it.
     */
    private final ModelPart rightIndex;
    private final ModelPart indexTip;
    private final ModelPart leftThumb;
    private final ModelPart rightThumb;
    private final ModelPart leftDigit;
    private final ModelPart rightDigit;

    public TabletHandModel() {
        MeshDefinition device = new MeshDefinition();
        PartDefinition deviceRoot = device.getRoot();
        // The last radio box spans x 4.2 to 5.7 and y -3.4 to -2.9 and ends at z 3.7; render draws
        // its glow quad over exactly this rectangle at z 3.75.
        PartDefinition receiver = deviceRoot.addOrReplaceChild("radio", CubeListBuilder.create()
                .texOffs(0, 0).addBox(2.8F, -4.0F, 1.5F, 4.5F, 8.0F, 2.0F)
                .texOffs(384, 0).addBox(3.3F, -2.0F, 3.55F, 3.5F, 3.0F, 0.15F)
                .addBox(3.5F, 1.5F, 3.55F, 1.0F, 1.1F, 0.2F)
                .texOffs(128, 0).addBox(3.4F, -10.0F, 2.2F, 0.45F, 6.0F, 0.5F)
                .addBox(6.0F, -5.0F, 2.0F, 0.8F, 1.2F, 1.0F)
                .texOffs(384, 128).addBox(4.2F, -3.4F, 3.55F, 1.5F, 0.5F, 0.15F), PartPose.ZERO);
        // ptt is a child of radio with a zero pose, so render can slide it by writing its x field
        // without moving the rest of the radio.
        receiver.addOrReplaceChild("ptt", CubeListBuilder.create()
                .texOffs(384, 0).addBox(2.45F, -1.0F, 1.8F, 0.45F, 2.2F, 1.2F), PartPose.ZERO);
        // The shaft runs 5.4 units along +x from the part origin, with a thin box just behind it,
        // so render places the stylus by its origin and turns it with yRot and zRot.
        deviceRoot.addOrReplaceChild("stylus", CubeListBuilder.create()
                .texOffs(384, 0).addBox(0.0F, -0.16F, -0.16F, 5.4F, 0.32F, 0.32F)
                .texOffs(128, 0).addBox(-0.65F, -0.09F, -0.09F, 0.7F, 0.18F, 0.18F), PartPose.ZERO);
        // compact is centred on its origin: a 6.3 by 12.7 plate with its front at z 0.45, rails
        // around it and a strip out to z 0.65; screen quads drawn later sit at z 0.51 to 0.55,
        // just in front of the plate.
        deviceRoot.addOrReplaceChild("compact", CubeListBuilder.create()
                .texOffs(384, 0).addBox(-3.15F, -6.35F, -0.45F, 6.3F, 12.7F, 0.9F)
                .texOffs(128, 0).addBox(-3.45F, -6.65F, -0.35F, 0.5F, 13.3F, 0.85F)
                .addBox(2.95F, -6.65F, -0.35F, 0.5F, 13.3F, 0.85F)
                .addBox(-3.1F, -6.8F, -0.35F, 6.2F, 0.6F, 0.85F)
                .addBox(-3.1F, 6.2F, -0.35F, 6.2F, 0.6F, 0.85F)
                .texOffs(384, 128).addBox(-1.25F, -6.2F, 0.5F, 2.5F, 0.24F, 0.15F), PartPose.ZERO);
        // getChild looks parts up by name, so these strings must match those passed to
        // addOrReplaceChild.
        ModelPart baked = LayerDefinition.create(device, 512, 512).bakeRoot();
        this.compact = baked.getChild("compact");
        this.radio = baked.getChild("radio");
        this.stylus = baked.getChild("stylus");

        MeshDefinition hands = new MeshDefinition();
        PartDefinition handsRoot = hands.getRoot();
        // Both arms share geometry; only the skin offsets and the thumb side and tilt differ.
        hand(handsRoot, "left", true);
        hand(handsRoot, "right", false);
        ModelPart skin = LayerDefinition.create(hands, 64, 64).bakeRoot();
        this.leftArm = skin.getChild("left");
        this.rightArm = skin.getChild("right");
        this.rightIndex = rightArm.getChild("index");
        this.indexTip = rightIndex.getChild("tip");
        this.rightThumb = rightArm.getChild("thumb");
        this.leftThumb = leftArm.getChild("thumb");
        // Each digit is one box 2.2 units tall growing along +y from its origin, so a joint matrix
        // at a segment's root lays the box along the bone; the offsets fall inside each arm's skin
        // region.
        MeshDefinition digits = new MeshDefinition();
        digits.getRoot().addOrReplaceChild("left", CubeListBuilder.create()
                .texOffs(34, 52).addBox(-0.45F, 0.0F, -0.45F, 0.9F, 2.2F, 0.9F), PartPose.ZERO);
        digits.getRoot().addOrReplaceChild("right", CubeListBuilder.create()
                .texOffs(42, 20).addBox(-0.45F, 0.0F, -0.45F, 0.9F, 2.2F, 0.9F), PartPose.ZERO);
        ModelPart digitModel = LayerDefinition.create(digits, 64, 64).bakeRoot();
        this.leftDigit = digitModel.getChild("left");
        this.rightDigit = digitModel.getChild("right");
    }

    /**
     * fromNamespaceAndPath rejects characters not allowed in resource paths, which matters where
     * the path includes a caller's reward string.
     */
    private static ResourceLocation asset(String path) {
        return ResourceLocation.fromNamespaceAndPath("zalvinex", path);
    }

    /**
     * Draws forearms and finger segments from bones named j_wrist_<side> and
     * j_<finger>_<side>_<joint>, with side le or ri; leftOnly limits it to le. A side with no
     * wrist matrix is skipped whole, its finger bones included.
     */
    public void renderTrackedHands(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin, int light,
                                   Map<String, Matrix4f> cameraBones, boolean leftOnly) {
        for (String side : leftOnly ? new String[]{"le"} : new String[]{"le", "ri"}) {
            ModelPart arm = side.equals("le") ? leftArm : rightArm;
            ModelPart digit = side.equals("le") ? leftDigit : rightDigit;
            Matrix4f wrist = cameraBones.get("j_wrist_" + side);
            if (wrist == null)
                continue;
            // Hides the baked finger children so only the forearm and palm boxes show; the tracked
            // digits below take their place.
            for (String child : new String[]{"finger0", "finger1", "finger2", "thumb", "index"})
                arm.getChild(child).visible = false;
            // Clears any pose left by other render methods, since the wrist matrix alone must
            // place the arm.
            arm.zRot = arm.yRot = arm.xRot = arm.z = arm.y = arm.x = 0.0F;
            pose.pushPose();
            pose.mulPose(cameraMatrix(wrist, true));
            pose.scale(0.45F, 0.45F, 0.45F);
            try {
                arm.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(skin)),
                        light, OverlayTexture.NO_OVERLAY);
            } finally {
                // The finally block restores visibility even if rendering throws, because the
                // other render methods draw these same children.
                pose.popPose();
                for (String child : new String[]{"finger0", "finger1", "finger2", "thumb", "index"})
                    arm.getChild(child).visible = true;
            }

            // Joints 1 to 3 per finger; each segment's length is the distance to the next joint,
            // so joint 3 uses joint 4 when the map holds it.
            for (String finger : new String[]{"index", "mid", "ring", "pinky", "thumb"})
                for (int joint = 1; joint <= 3; joint++) {
                    Matrix4f matrix = cameraBones.get("j_" + finger + '_' + side + '_' + joint);
                    if (matrix == null)
                        continue;
                    Matrix4f next = cameraBones.get("j_" + finger + '_' + side + '_' + (joint + 1));
                    // Lengths use the same 0.01 unit scale as sourceCameraMatrix; with no next
                    // joint a fixed 0.025 is used.
                    float length = next == null ? 0.025F
                            : next.getTranslation(new Vector3f()).distance(
                            matrix.getTranslation(new Vector3f())) * 0.01F;
                    pose.pushPose();
                    pose.mulPose(cameraMatrix(matrix, false));
                    // The digit box is 2.2 sixteenths, 0.1375 blocks, tall, so dividing by 0.1375
                    // stretches it to the bone length: joints 3 source units apart give 0.03, a y
                    // scale near 0.218. The clamp holds lengths between 0.01 and 0.12.
                    pose.scale(0.45F, Mth.clamp(length, 0.01F, 0.12F) / 0.1375F, 0.45F);
                    digit.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(skin)),
                            light, OverlayTexture.NO_OVERLAY);
                    pose.popPose();
                }
        }
    }

    /**
     * Converts with sourceCameraMatrix, then turns a quarter turn about the local Z axis: positive
     * for the forearm, negative for finger joints.
     */
    private static Matrix4f cameraMatrix(Matrix4f source, boolean forearm) {
        return sourceCameraMatrix(source).rotateZ(forearm
                ? Mth.HALF_PI : -Mth.HALF_PI);
    }

    /**
     * Remaps a source-rig bone matrix into the camera basis and scales its
     * translation by 0.01 into Minecraft units.
     */
    public static Matrix4f sourceCameraMatrix(Matrix4f source) {
        // JOML names entries m<column><row>, so this basis sends source x to camera -z, source y
        // to camera -x and source z to camera +y.
        Matrix4f basis = new Matrix4f().m00(0).m01(0).m02(-1)
                .m10(-1).m11(0).m12(0)
                .m20(0).m21(1).m22(0);
        // basis.mul(source) forms basis times source, applying the source transform first and the
        // remap last. A source translation (0, 0, 150) thus becomes (0, 150, 0), then (0, 1.5, 0)
        // after the 0.01 scale.
        Matrix4f mapped = basis.mul(source);
        return mapped.m30(mapped.m30() * 0.01F).m31(mapped.m31() * 0.01F)
                .m32(mapped.m32() * 0.01F);
    }

    /**
     * Renders the compact device at a tracked source-rig anchor, converted
     * into camera space and aligned by the given bind rotation.
     */
    public void renderTrackedCompact(PoseStack pose, MultiBufferSource buffers, int light, Matrix4f anchor,
                                     Quaternionf bindAlignment, float ticks, String reward) {
        pose.pushPose();
        // bindAlignment multiplies on the right, so it turns the device within the anchor's own
        // converted frame.
        pose.mulPose(sourceCameraMatrix(anchor).rotate(bindAlignment));
        // The negative y scale flips into model space, and the overlay quads after it share that
        // flip.
        pose.scale(0.3F, -0.3F, 0.3F);
        compact.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(MATERIAL)),
                light, OverlayTexture.NO_OVERLAY);
        pose.pushPose();
        // Returns to the 1/16 box unit so quad coordinates match the compact's box coordinates.
        pose.scale(.0625F, .0625F, .0625F);
        VertexConsumer screen = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        // Overlays stack by depth: background at 0.51, grid at 0.53, scan line at 0.54, bars and
        // reward icon at 0.55.
        quad(screen, pose, -2.6F, -5.5F, 2.6F, 5.5F, .51F, 0xFF03110B);
        // Five vertical lines from x -2.3 to 2.3 in steps of 1.15 and five horizontal lines from y
        // -5.1 to 3.5 in steps of 2.15, each 0.045 wide.
        for (int n = 0; n < 5; n++) {
            float x = -2.3F + n * 1.15F, y = -5.1F + n * 2.15F;
            quad(screen, pose, x, -5.1F, x + .045F, 3.7F, .53F, 0xFF1A3427);
            quad(screen, pose, -2.3F, y, 2.3F, y + .045F, .53F, 0xFF1A3427);
        }
        // The scan line sweeps 8.4 units every 8.4 / 0.22, about 38.2 ticks: at 50 ticks, 11 mod
        // 8.4 is 2.6, so it sits at y -2.45.
        float scan = -5.05F + (ticks * .22F) % 8.4F;
        quad(screen, pose, -2.4F, scan, 2.4F, scan + .1F, .54F, 0xFF5A9A67);
        // The status bar brightens only while ticks is strictly between 15 and 25.
        quad(screen, pose, -2.4F, 4.3F, 2.4F, 5.18F, .55F,
                ticks > 15 && ticks < 25 ? 0xFFA0D68B : 0xFF306749);
        // The progress bar grows from tick 24 to 32 through ease, reaching its full 4.8 width at
        // 32 and staying there.
        quad(screen, pose, -2.4F, 3.82F,
                -2.4F + 4.8F * ease((ticks - 24.0F) / 8.0F), 3.94F, .55F, 0xFFB8E5A0);
        quad(buffers.getBuffer(RenderType.entityCutoutNoCull(
                        asset("textures/gui/streaks/" + reward + ".png"))), pose,
                -1.5F, -1.3F, 1.5F, 1.7F, .55F, 0xFFFFFFFF);
        pose.popPose();
        // Two pops match the two pushes, leaving the caller's stack depth unchanged.
        pose.popPose();
    }

    private static void hand(PartDefinition parent, String name, boolean left) {
        // 32,48 and 40,16 are the left and right arm regions of the standard 64 by 64 player skin.
        int u = left ? 32 : 40, v = left ? 48 : 16;
        PartDefinition arm = parent.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs(u, v).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F)
                .texOffs(u, v + 4).addBox(-1.9F, -3.0F, -1.65F, 3.8F, 3.2F, 3.3F), PartPose.ZERO);
        // Three fingers 0.95 apart at x -0.25, 0.7 and 1.65, set forward of the palm.
        for (int n = 0; n < 3; n++)
            arm.addOrReplaceChild("finger" + n, CubeListBuilder.create()
                    .texOffs(u + 3, v + 4).addBox(-.45F, -2.2F, -.5F, .9F, 2.4F, 1.0F),
                    PartPose.offset(-.25F + n * .95F, -2.5F, -1.1F));
        arm.addOrReplaceChild("thumb", CubeListBuilder.create()
                .texOffs(u, v + 3).addBox(-.5F, -2.0F, -.55F, 1.0F, 2.4F, 1.1F),
                PartPose.offsetAndRotation(left ? 2.15F : -2.15F, -.7F, .1F, 0.0F, 0.0F, left ? -.5F : .5F));
        // tip hangs 1.9 units above index, so bending index by xRot carries the tip, and the tip's
        // own xRot adds a second bend.
        PartDefinition index = arm.addOrReplaceChild("index", CubeListBuilder.create()
                .texOffs(u + 2, v + 4).addBox(-.5F, -2.0F, -.5F, 1.0F, 2.2F, 1.0F),
                PartPose.offset(-1.35F, -2.5F, -1.05F));
        index.addOrReplaceChild("tip", CubeListBuilder.create()
                .texOffs(u + 2, v + 5).addBox(-.45F, -1.7F, -.45F, .9F, 1.8F, .9F), PartPose.offset(0, -1.9F, 0));
    }

    public void render(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin, int light,
                       float visibility, float tap, float age, float stow, float movement, float transmit,
                       boolean radioCall, boolean confirmed, String reward) {
        // ready stays 0 until appear passes 0.25, then eases to 1: appear 0.625 maps to 0.5, which
        // ease leaves at 0.5.
        float appear = Mth.clamp(visibility, 0, 1), ready = ease((appear - .25F) / .75F);
        // render never writes the left thumb, so this undoes the offsets renderCompact leaves on
        // it.
        leftThumb.resetPose();
        pose.pushPose();
        // Sway vanishes when appear is 0 or stow is 1.
        float sway = (float) Math.sin(age * .66F) * movement * .006F * appear * (1 - stow);
        // At appear 1 and stow 0 the tablet sits at (0, -0.12, -0.96) and the radio at (0.03,
        // -0.24, -0.96); at appear 0 both start lower, the tablet also 0.16 further left.
        pose.translate((radioCall ? .03 : -.16 * (1 - appear)) + stow * .16,
                -1.03 + appear * (radioCall ? .79 : .91) + sway, -1.1 + appear * .14 - stow * .1);
        pose.mulPose(Axis.XP.rotationDegrees((1 - appear) * 42 + (radioCall ? -3 : -17) + stow * 13));
        pose.mulPose(Axis.YP.rotationDegrees((1 - appear) * -20 + stow * 23));
        if (!radioCall)
            pose.mulPose(Axis.ZP.rotationDegrees(appear * 2.5F + stow * 7));
        pose.scale(.94F, -.94F, .94F);

        VertexConsumer material = buffers.getBuffer(RenderType.entityCutoutNoCull(MATERIAL));
        if (radioCall) {
            // The key slides 0.3 units along x at full tap.
            radio.getChild("ptt").x = tap * .3F;
            radio.render(pose, material, light, OverlayTexture.NO_OVERLAY);
            pose.pushPose();
            pose.scale(.0625F, .0625F, .0625F);
            // Emissive glow just in front of the indicator box face at 3.7; it brightens once tap
            // exceeds 0.1.
            quad(buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE, false)),
                    pose, 4.2F, -3.4F, 5.7F, -2.95F, 3.75F,
                    tap > .1F ? 0xFFC8F199 : 0xFF52856C);
            pose.popPose();
        } else {
            ImportedCastModel original = ImportedCastModel.get(TabletScreens.modelId(reward));
            // With no model for reward no device is drawn, but the stylus and arms below still
            // render.
            if (original != null) {
                // Flip the imported model upright and turn it to face the viewer.
                pose.pushPose();
                try {
                    pose.scale(1, -1, 1);
                    pose.mulPose(Axis.YP.rotationDegrees(180));
                    original.render(pose, buffers, light, OverlayTexture.NO_OVERLAY,
                            Map.of(), TabletScreens.materialTextures(reward));
                } finally {
                    pose.popPose();
                }
            }
        }

        // withdraw reaches 1 at stow 0.55; handLag lowers the pen and right arm by up to 5 units
        // until ready reaches 1.
        float withdraw = ease(stow / .55F), handLag = (1 - ready) * 5.0F;
        // At tap 1 the pen rests at (3.6, 1.9, 0.67) plus lag; tap 0.5 moves x to 5.45, and tap 0
        // pulls it back by (3.7, 1.4, 2.8).
        float penX = 3.6F + (1 - tap) * 3.7F + withdraw * 2.0F;
        float penY = 1.9F + (1 - tap) * 1.4F + handLag + withdraw * 3.0F;
        float penZ = .67F + (1 - tap) * 2.8F + withdraw * 1.5F;
        // The pen values also place the right arm, even when the stylus itself is not drawn.
        if (!radioCall) {
            stylus.x = penX;
            stylus.y = penY;
            stylus.z = penZ;
            stylus.yRot = -.42F;
            stylus.zRot = .12F;
            stylus.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(MATERIAL)), light, OverlayTexture.NO_OVERLAY);
        }

        // Each arm field used is written on both paths, since the shared parts keep whatever an
        // earlier method set.
        leftArm.x = radioCall ? 1.2F : -7.5F;
        leftArm.y = radioCall ? 5.8F : 1.9F;
        leftArm.z = 2.4F;
        leftArm.xRot = radioCall ? .65F : .48F;
        leftArm.zRot = radioCall ? .2F : .22F;
        leftArm.yRot = radioCall ? -.2F : .15F;
        // Without radioCall the right arm keeps a fixed (4.6, 2.5, 3.2) offset from the pen, so it
        // moves with the stylus.
        rightArm.x = radioCall ? 5.8F : penX + 4.6F;
        rightArm.y = radioCall ? 3.9F : penY + 2.5F;
        rightArm.z = radioCall ? 4.2F : penZ + 3.2F;
        rightArm.xRot = .65F;
        rightArm.zRot = radioCall ? -.08F : -.15F;
        rightArm.yRot = radioCall ? .06F : -.2F;
        // With the tablet the index is held bent; on the radio, the index, tip and thumb curl
        // further as tap rises.
        rightIndex.xRot = radioCall ? .85F + tap * .4F : 1.5F;
        indexTip.xRot = radioCall ? tap * .6F : .8F;
        rightThumb.xRot = radioCall ? tap * .4F : 0;
        rightThumb.zRot = .5F + (radioCall ? tap * .2F : 0);
        VertexConsumer player = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        leftArm.render(pose, player, light, OverlayTexture.NO_OVERLAY);
        rightArm.render(pose, player, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Renders the compact device held in the left hand, with the left thumb
     * pressing its screen as {@code tap} rises.
     */
    public void renderCompact(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin, int light,
                              float visibility, float tap, float age, float stow, float movement,
                              float transmit, String reward) {
        // Same clamped appear as render, though sway here does not fade with stow.
        float appear = Mth.clamp(visibility, 0, 1);
        float sway = (float) Math.sin(age * .68F) * movement * .005F * appear;
        pose.pushPose();
        // At appear 1 and stow 0 the device sits at (-0.34, -0.19, -0.84); lower appear or higher
        // stow push it left, down and back.
        pose.translate(-.34 - (1 - appear) * .18 - stow * .12, -1.02 + appear * .83 + sway,
                -.93 + appear * .09 - stow * .1);
        pose.mulPose(Axis.XP.rotationDegrees(34 * (1 - appear) - 12 + stow * 11));
        pose.mulPose(Axis.YP.rotationDegrees(-7 - (1 - appear) * 18 - stow * 12));
        pose.mulPose(Axis.ZP.rotationDegrees(4 + (1 - appear) * -18 - stow * 9));
        pose.scale(.91F, -.91F, .91F);
        compact.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(MATERIAL)), light, OverlayTexture.NO_OVERLAY);

        pose.pushPose();
        pose.scale(.0625F, .0625F, .0625F);
        VertexConsumer screen = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        quad(screen, pose, -2.6F, -5.5F, 2.6F, 5.5F, .51F, 0xFF03110B);
        for (int n = 0; n < 5; n++) {
            float x = -2.3F + n * 1.15F, y = -5.1F + n * 2.15F;
            quad(screen, pose, x, -5.1F, x + .045F, 3.7F, .53F, 0xFF1A3427);
            quad(screen, pose, -2.3F, y, 2.3F, y + .045F, .53F, 0xFF1A3427);
        }
        float scan = -5.05F + (age * .22F) % 8.4F;
        quad(screen, pose, -2.4F, scan, 2.4F, scan + .1F, .54F, 0xFF5A9A67);
        // The status bar lights once tap passes 0.35.
        quad(screen, pose, -2.4F, 4.3F, 2.4F, 5.18F, .55F, tap > .35F ? 0xFFA0D68B : 0xFF306749);
        // Progress bar width is 4.8 times transmit, so 0.5 fills half.
        quad(screen, pose, -2.4F, 3.82F, -2.4F + 4.8F * transmit, 3.94F, .55F, 0xFFB8E5A0);
        // Three thin bars at y -4.6, -4.37 and -4.14, lit once transmit passes 0.65.
        for (int n = 0; n < 3; n++) {
            float y = -4.6F + n * .23F;
            quad(screen, pose, -1.5F, y, 1.5F, y + .08F, .55F, transmit > .65F ? 0xFF86CF82 : 0xFF426D51);
        }
        quad(buffers.getBuffer(RenderType.entityCutoutNoCull(asset("textures/gui/streaks/" + reward + ".png"))),
                pose, -1.5F, -1.3F, 1.5F, 1.7F, .55F, 0xFFFFFFFF);
        pose.popPose();

        leftArm.x = -3.65F;
        leftArm.y = 5.6F;
        leftArm.z = 2.2F;
        leftArm.xRot = .26F;
        leftArm.yRot = .04F;
        leftArm.zRot = -.045F;
        // Restores the built thumb pose so fields not written below, such as yRot, keep no value
        // from another method.
        leftThumb.resetPose();
        // At tap 1 the thumb reaches (2.25, 0.25, -1.6) with xRot 0.77 and zRot -0.03.
        leftThumb.x = 2.8F - tap * .55F;
        leftThumb.y = -.05F + tap * .3F;
        leftThumb.z = -.95F - tap * .65F;
        leftThumb.xRot = .12F + tap * .65F;
        leftThumb.zRot = -.55F + tap * .52F;
        leftArm.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(skin)), light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    public void renderTakeEquipment(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin,
                                    int light, ItemStack equipment, float progress) {
        // lift eases to 1 by progress 0.45 and holds there.
        float lift = ease(progress / .45F);
        pose.pushPose();
        pose.translate(0, -.92 + lift * .53, -.9 + lift * .08);
        pose.mulPose(Axis.XP.rotationDegrees((1 - lift) * 32 - 8));
        pose.pushPose();
        // The item is drawn before the y flip below, so it renders upright in the unflipped frame.
        pose.scale(.57F, .57F, .57F);
        Minecraft.getInstance().getItemRenderer().renderStatic(equipment, ItemDisplayContext.NONE,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
        pose.scale(.92F, -.92F, .92F);
        // release 0 gives the resting two-handed hold.
        equipmentHands(pose, buffers, skin, light, 0.0F);
        pose.popPose();
    }

    /* Raises a designator into view; with pen set, only the right arm holds it, otherwise both hands. */
    public void renderTakeDesignator(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin,
                                     int light, ItemStack equipment, float progress, boolean pen) {
        // lift reaches 1 at progress 0.55; pen draws the item smaller and places it higher and
        // further right.
        float lift = ease(progress / .55F);
        pose.pushPose();
        try {
            // At lift 1, pen puts the item at (0.28, -0.31, -0.69); otherwise it sits at (0,
            // -0.39, -0.69).
            pose.translate(pen ? .28 : 0, -.88 + lift * (pen ? .57 : .49), -.75 + lift * .06);
            pose.mulPose(Axis.XP.rotationDegrees((1 - lift) * 28 - 5));
            pose.pushPose();
            float scaleX = pen ? .6F : .72F, scaleY = pen ? .6F : .72F, scaleZ = pen ? .6F : .72F;
            try {
                pose.scale(scaleX, scaleY, scaleZ);
                // When renderFirstPerson returns false, the standard static item render is used;
                // the nested try blocks keep the stack balanced if either throws.
                if (!NativeTargetingDevices.renderFirstPerson(equipment, pose, buffers, light,
                        OverlayTexture.NO_OVERLAY))
                    Minecraft.getInstance().getItemRenderer().renderStatic(equipment, ItemDisplayContext.NONE,
                            light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
            } finally {
                pose.popPose();
            }
            pose.scale(.92F, -.92F, .92F);
            if (pen) {
                rightArm.x = 2.0F;
                rightArm.y = 3.5F;
                rightArm.z = 3.0F;
                rightArm.xRot = .86F;
                rightArm.yRot = -.12F;
                rightArm.zRot = -.16F;
                rightArm.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(skin)), light, OverlayTexture.NO_OVERLAY);
            } else
                equipmentHands(pose, buffers, skin, light, 0.0F);
        } finally {
            pose.popPose();
        }
    }

    public void renderThrowEquipment(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin,
                                     int light, ItemStack equipment, float progress) {
        // throwOut runs from progress 0.14 to 0.72 and release from 0.42 to 1.0: at 0.43, throwOut
        // is ease(0.5) = 0.5 while release is near 0.
        float throwOut = ease((progress - .14F) / .58F), release = ease((progress - .42F) / .58F);
        pose.pushPose();
        // This translation carries both item and hands, reaching 0.28 lower and 1.65 further
        // forward at full throwOut.
        pose.translate(.11, -.39 - throwOut * .28, -.7 - throwOut * 1.65);
        // The item is drawn only below progress 0.73, just after throwOut completes at 0.72,
        // turning about X from -15 to 80 degrees.
        if (progress < .73F) {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(-15 + throwOut * 95));
            pose.scale(.63F, .63F, .63F);
            Minecraft.getInstance().getItemRenderer().renderStatic(equipment, ItemDisplayContext.NONE,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
            pose.popPose();
        }
        // After release the hands drop slightly and follow through forward.
        pose.translate(0.0, -release * 0.25, -release * 1.2);
        pose.scale(.92F, -.92F, .92F);
        equipmentHands(pose, buffers, skin, light, release);
        pose.popPose();
    }

    /**
     * release moves each arm 3 units outward and turns them apart; only arm fields are written, so
     * finger children keep their current pose.
     */
    private void equipmentHands(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin,
                                int light, float release) {
        leftArm.x = -5.4F - release * 3.0F;
        leftArm.y = 4.3F;
        leftArm.z = 4.0F;
        leftArm.xRot = .8F;
        leftArm.yRot = .1F - release * .3F;
        leftArm.zRot = .3F + release * .2F;
        rightArm.x = 5.4F + release * 3.0F;
        rightArm.y = 4.3F;
        rightArm.z = 4.0F;
        rightArm.xRot = .8F;
        rightArm.yRot = -.1F + release * .3F;
        rightArm.zRot = -.3F - release * .2F;
        VertexConsumer player = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        leftArm.render(pose, player, light, OverlayTexture.NO_OVERLAY);
        rightArm.render(pose, player, light, OverlayTexture.NO_OVERLAY);
    }

    public void renderDeployment(PoseStack pose, MultiBufferSource buffers, ResourceLocation skin, int light,
                                 ItemStack equipment, float progress) {
        // Undoes the thumb offsets renderCompact leaves, as render does.
        leftThumb.resetPose();
        // reach completes at 0.72, the same point after which the item is no longer drawn; release
        // runs from 0.58 to 1, overlapping the end of the reach.
        float reach = ease(progress / .72F);
        float release = ease((progress - .58F) / .42F);
        pose.pushPose();
        // At full reach the scene sits at (0, -0.64, -1.04).
        pose.translate(0, -.34 - reach * .3, -.66 - reach * .38);
        if (progress < .72F) {
            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(8 + reach * 16));
            pose.scale(.66F, .66F, .66F);
            Minecraft.getInstance().getItemRenderer().renderStatic(equipment, ItemDisplayContext.NONE,
                    light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
            pose.popPose();
        }
        // After release the hands drop up to 0.22 and move 0.3 toward +z.
        pose.translate(0, -release * .22, release * .3);
        pose.scale(.92F, -.92F, .92F);

        // Same arm pose as equipmentHands, written inline because the right index and thumb are
        // also set here.
        leftArm.x = -5.4F - release * 3.0F;
        leftArm.y = 4.3F;
        leftArm.z = 4.0F;
        leftArm.xRot = .8F;
        leftArm.yRot = .1F - release * .3F;
        leftArm.zRot = .3F + release * .2F;
        rightArm.x = 5.4F + release * 3.0F;
        rightArm.y = 4.3F;
        rightArm.z = 4.0F;
        rightArm.xRot = .8F;
        rightArm.yRot = -.1F + release * .3F;
        rightArm.zRot = -.3F - release * .2F;
        // Index and tip start curled by 0.45 and 0.35 and straighten as release reaches 1.
        rightIndex.xRot = .45F * (1 - release);
        indexTip.xRot = .35F * (1 - release);
        rightThumb.xRot = 0;
        rightThumb.zRot = .5F;
        VertexConsumer player = buffers.getBuffer(RenderType.entityCutoutNoCull(skin));
        leftArm.render(pose, player, light, OverlayTexture.NO_OVERLAY);
        rightArm.render(pose, player, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Smoothstep of the input clamped to 0..1: 0.25 gives 0.0625 × 2.5 = 0.156 and 0.5 gives 0.5.
     * Callers offset and divide progress to choose when each motion starts and ends.
     */
    private static float ease(float value) {
        float n = Mth.clamp(value, 0, 1);
        return n * n * (3 - 2 * n);
    }

    /**
     * Emits one four-vertex face at depth z in the current pose, corners ordered (x1,y2), (x2,y2),
     * (x2,y1), (x1,y1), with u and v spanning the whole texture.
     */
    private static void quad(VertexConsumer vertices, PoseStack pose, float x1, float y1, float x2,
                             float y2, float z, int color) {
        point(vertices, pose, x1, y2, z, 0, 1, color);
        point(vertices, pose, x2, y2, z, 1, 1, color);
        point(vertices, pose, x2, y1, z, 1, 0, color);
        point(vertices, pose, x1, y1, z, 0, 0, color);
    }

    private static void point(VertexConsumer vertices, PoseStack pose, float x, float y, float z,
                              float u, float v, int color) {
        // Every vertex is full-bright with no overlay and a +z normal, so overlays ignore the
        // light value passed to the render methods.
        vertices.addVertex(pose.last().pose(), x, y, z).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose.last(), 0, 0, 1);
    }
}
