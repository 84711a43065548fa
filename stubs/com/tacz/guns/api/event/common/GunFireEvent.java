// Stand-in for TaCZ's com.tacz.guns.api.event.common.GunFireEvent (plain, working).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.LogicalSide;

/** Posted by TaCZ on the game bus when a gun fires a round; cancelling it stops that. */
public class GunFireEvent extends GunEvent {
    public GunFireEvent(LivingEntity shooter, LogicalSide side) {
        super(shooter, side);
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
