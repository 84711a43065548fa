// Stand-in for TaCZ's com.tacz.guns.api.event.common.EntityKillByGunEvent (plain, working).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.LogicalSide;

/** Posted by TaCZ on the game bus when a gun's bullet killed an entity. */
public class EntityKillByGunEvent extends Event {
    private final LivingEntity killed;
    private final LivingEntity attacker;
    private final LogicalSide side;

    public EntityKillByGunEvent(LivingEntity killed, LivingEntity attacker, LogicalSide side) {
        this.killed = killed;
        this.attacker = attacker;
        this.side = side;
    }

    public LivingEntity getKilledEntity() {
        return killed;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }
}
