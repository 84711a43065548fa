// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.model.ModelState (plain, working).
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

/** The rotation a model is baked with (blockstate variants rotate models). */
@FunctionalInterface
public interface ModelState {
    Transformation getRotation();
}
