// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.BufferUploader (plain, working: counts draws, draws nothing).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

public class BufferUploader {
    private static int draws;

    private BufferUploader() {
    }

    /** "Draws" the mesh with the current shader: counts it, then releases it as the game does. */
    public static void drawWithShader(MeshData mesh) {
        if (mesh.isClosed()) {
            throw new IllegalStateException("Mesh was already drawn or closed");
        }
        if (RenderSystem.getShader() == null) {
            mesh.close();
            throw new IllegalStateException("No shader set for the draw");
        }
        draws++;
        mesh.close();
    }

    /** Host: meshes drawn so far. */
    public static int draws() {
        return draws;
    }
}
