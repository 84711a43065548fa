// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.SimpleUnbakedGeometry (plain, working).
package net.neoforged.neoforge.client.model.geometry;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.neoforged.neoforge.client.model.IModelBuilder;

/** Geometry that bakes by adding its quads to a plain model builder. */
public abstract class SimpleUnbakedGeometry<T extends SimpleUnbakedGeometry<T>> implements IUnbakedGeometry<T> {
    /**
     * There is no bake method here; in NeoForge, bake builds the model from addQuads.
     */
    protected abstract void addQuads(IGeometryBakingContext owner, IModelBuilder<?> modelBuilder, ModelBaker baker,
            Function<Material, TextureAtlasSprite> spriteGetter, ModelState modelTransform);
}
