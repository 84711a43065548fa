// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.event.RenderArmEvent (plain, working).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a bare first-person arm is drawn; cancelling skips it. */
public class RenderArmEvent extends Event implements ICancellableEvent {
    private final AbstractClientPlayer player;
    private final HumanoidArm arm;

    /**
     * The pose stack, buffer source and packed light are dropped here, with no getters for them,
     * unlike NeoForge.
     */
    public RenderArmEvent(PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight,
                          AbstractClientPlayer player, HumanoidArm arm) {
        this.player = player;
        this.arm = arm;
    }

    public AbstractClientPlayer getPlayer() {
        return player;
    }

    public HumanoidArm getArm() {
        return arm;
    }
}
