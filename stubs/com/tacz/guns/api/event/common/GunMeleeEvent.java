// Stand-in for TaCZ's com.tacz.guns.api.event.common.GunMeleeEvent (plain, working).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.LogicalSide;

/** Posted by TaCZ on the game bus when a gun's melee attack is about to hit; cancelling it stops that. */
public class GunMeleeEvent extends GunEvent {
    public GunMeleeEvent(LivingEntity shooter, LogicalSide side) {
        super(shooter, side);
    }

    public LivingEntity getShooter() {
        return shooter;
    }
}
