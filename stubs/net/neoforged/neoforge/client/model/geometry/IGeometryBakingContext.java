// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext (plain, working).
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;

/** What the model JSON says around a custom geometry (its root transform). */
@FunctionalInterface
public interface IGeometryBakingContext {
    Transformation getRootTransform();
}
