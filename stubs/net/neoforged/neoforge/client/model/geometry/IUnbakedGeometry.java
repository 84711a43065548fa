// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry (plain, working).
package net.neoforged.neoforge.client.model.geometry;

/** Geometry read by a custom loader, baked into a model once textures are placed. */
public interface IUnbakedGeometry<T extends IUnbakedGeometry<T>> {
}
