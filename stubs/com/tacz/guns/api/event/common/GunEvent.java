// Stand-in: the shared part of the TaCZ gun event stand-ins in this package (plain, working).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;

/** A gun action of an entity, on one logical side; cancelling the event stops the action. */
public abstract class GunEvent extends Event implements ICancellableEvent {
    protected final LivingEntity shooter;
    private final LogicalSide side;

    protected GunEvent(LivingEntity shooter, LogicalSide side) {
        this.shooter = shooter;
        this.side = side;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }
}
