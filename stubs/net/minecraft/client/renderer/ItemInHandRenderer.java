// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ItemInHandRenderer (plain, working).
package net.minecraft.client.renderer;

import net.minecraft.world.InteractionHand;

/** First-person hands: keeps how far each hand's item is raised (1 = fully up, 0 = lowered). */
public class ItemInHandRenderer {
    private float mainHandHeight = 1.0F;
    private float offHandHeight = 1.0F;

    /** Lowers the hand's item so that it rises again, as after using it. */
    public void itemUsed(InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHandHeight = 0.0F;
        } else {
            offHandHeight = 0.0F;
        }
    }

    /** Called each client tick: raises both items back toward fully up. */
    public void tick() {
        mainHandHeight = Math.min(1.0F, mainHandHeight + 0.4F);
        offHandHeight = Math.min(1.0F, offHandHeight + 0.4F);
    }

    /** Host: how far a hand's item is raised. */
    public float height(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHandHeight : offHandHeight;
    }
}
