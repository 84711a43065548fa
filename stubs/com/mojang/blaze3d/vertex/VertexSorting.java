// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.VertexSorting (plain, working).
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

/** Orders primitives by a distance key (back to front). */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = centre -> centre.lengthSquared();

    float distance(Vector3f centre);
}
