// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (plain, working).
package net.minecraft.client.renderer.blockentity;

/** The block-entity renderers; the mod registers none, so it only exists to be handed to item renderers. */
public class BlockEntityRenderDispatcher {
    public BlockEntityRenderDispatcher() {
    }
}
