// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelBaker (plain, working).
package net.minecraft.client.resources.model;

/** What geometry bakes with (other models to bake); the mod's geometry asks it for nothing. */
public interface ModelBaker {
}
