// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.IModelBuilder (plain, working).
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.model.BakedQuad;

/** Collects baked faces into a model. */
public interface IModelBuilder<T extends IModelBuilder<T>> {
    /**
     * NeoForge also declares addCulledFace and build.
     */
    T addUnculledFace(BakedQuad quad);
}
