// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.UnbakedGeometryHelper (plain, working).
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;

import net.minecraft.client.resources.model.ModelState;

public final class UnbakedGeometryHelper {
    private UnbakedGeometryHelper() {
    }

    /** Applies the model's root transform before the state's rotation (both about the block centre). */
    public static ModelState composeRootTransformIntoModelState(ModelState modelState, Transformation rootTransform) {
        if (rootTransform.isIdentity()) {
            return modelState;
        }
        Transformation composed = modelState.getRotation().compose(rootTransform);
        return () -> composed;
    }
}
