// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.api.event.PreKillEvent (plain, working).
package com.atsuishio.superbwarfare.api.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted by Superb Warfare on the game bus before a kill by its weapons is handled. */
public class PreKillEvent extends Event {
    private final Entity killer;
    private final LivingEntity target;
    private final DamageSource source;

    public PreKillEvent(Entity killer, LivingEntity target, DamageSource source) {
        this.killer = killer;
        this.target = target;
        this.source = source;
    }

    public Entity getEntity() {
        return killer;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public DamageSource getSource() {
        return source;
    }

    /** Posted before the kill message of such a kill is shown. */
    public static class SendKillMessage extends PreKillEvent {
        public SendKillMessage(Entity killer, LivingEntity target, DamageSource source) {
            super(killer, target, source);
        }
    }
}
