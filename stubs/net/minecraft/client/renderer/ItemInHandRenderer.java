// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ItemInHandRenderer (plain, working).
package net.minecraft.client.renderer;

import net.minecraft.world.InteractionHand;

/** First-person hands: nothing here reads how far each hand's item is raised, so nothing is kept. */
public class ItemInHandRenderer {
    /** Lowers the hand's item so that it rises again, as after using it. */
    public void itemUsed(InteractionHand hand) {
    }
}
