// Stand-in for TaCZ's com.tacz.guns.api.event.common.GunReloadEvent (plain, working).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.LogicalSide;

/** Posted by TaCZ on the game bus when a gun is about to reload; cancelling it stops that. */
public class GunReloadEvent extends GunEvent {
    public GunReloadEvent(LivingEntity shooter, LogicalSide side) {
        super(shooter, side);
    }

    public LivingEntity getEntity() {
        return shooter;
    }
}
