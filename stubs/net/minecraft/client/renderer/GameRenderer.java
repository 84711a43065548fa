// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.GameRenderer (plain, working).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Camera;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Holds the frame's camera and the first-person item renderer, and computes the field of view. */
public class GameRenderer {
    /** The game's own core shaders (their sources ship inside the game; here they are named records). */
    private static final ShaderInstance RENDERTYPE_ENTITY_ALPHA =
            new ShaderInstance("rendertype_entity_alpha", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_TEXT =
            new ShaderInstance("rendertype_text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    private static final ShaderInstance RENDERTYPE_ENTITY_CUTOUT_NO_CULL =
            new ShaderInstance("rendertype_entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_ENTITY_TRANSLUCENT =
            new ShaderInstance("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE =
            new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance RENDERTYPE_EYES =
            new ShaderInstance("rendertype_eyes", DefaultVertexFormat.NEW_ENTITY);
    /** The options' default field of view. */
    private static final double DEFAULT_FOV = 70.0;

    public final ItemInHandRenderer itemInHandRenderer;
    private final Camera mainCamera = new Camera();

    public GameRenderer() {
        this.itemInHandRenderer = new ItemInHandRenderer();
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** The frame's field of view in degrees: the configured one, then what mods set through ComputeFov. */
    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        double fov = DEFAULT_FOV;
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(camera, partialTick, fov, useFovSetting);
        NeoForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    public static ShaderInstance getRendertypeEntityAlphaShader() {
        return RENDERTYPE_ENTITY_ALPHA;
    }

    public static ShaderInstance getRendertypeTextShader() {
        return RENDERTYPE_TEXT;
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return RENDERTYPE_ENTITY_CUTOUT_NO_CULL;
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return RENDERTYPE_ENTITY_TRANSLUCENT;
    }

    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() {
        return RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE;
    }

    public static ShaderInstance getRendertypeEyesShader() {
        return RENDERTYPE_EYES;
    }
}
