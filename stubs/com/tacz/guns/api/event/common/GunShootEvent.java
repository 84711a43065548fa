// Stand-in for TaCZ's com.tacz.guns.api.event.common.GunShootEvent (plain, working).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.LogicalSide;

/** Posted by TaCZ on the game bus when a gun is about to shoot; cancelling it stops that. */
public class GunShootEvent extends GunEvent {
    public GunShootEvent(LivingEntity shooter, LogicalSide side) {
        super(shooter, side);
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
