// Stand-in for Minecraft 1.21.1's net.minecraft.world.effect.MobEffect (plain, working).
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * An effect kind. Attribute modifiers (scaled by amplifier + 1) are added while an instance is active;
 * {@link #applyEffectTick} does the per-tick part (poison, wither).
 */
public class MobEffect {
    private final Map<Holder<Attribute>, AttributeModifier> modifiers = new LinkedHashMap<>();
    private int tickInterval;
    private TickAction tickAction;

    /** What an effect does to its bearer when its interval comes round. */
    interface TickAction {
        void apply(LivingEntity entity, int amplifier);
    }

    /**
     * Category and color are dropped here, while Minecraft's MobEffect keeps them.
     */
    protected MobEffect(MobEffectCategory category, int color) {
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
                                          AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    MobEffect ticking(int interval, TickAction action) {
        tickInterval = interval;
        tickAction = action;
        return this;
    }

    /**
     * Minecraft's base method returns false, and effect subclasses override it. Here one interval
     * serves all effects, halved per amplifier level: for example, 25 at amplifier 1 fires every
     * 12 ticks.
     */
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        if (tickAction == null) return false;
        int interval = Math.max(1, tickInterval >> amplifier);
        return duration % interval == 0;
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        if (tickAction != null) tickAction.apply(entity, amplifier);
        return true;
    }

    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        for (Map.Entry<Holder<Attribute>, AttributeModifier> entry : modifiers.entrySet()) {
            AttributeInstance instance = entity.getAttributes().getInstance(entry.getKey());
            if (instance == null) continue;
            AttributeModifier base = entry.getValue();
            instance.removeModifier(base.id());
            instance.addTransientModifier(new AttributeModifier(base.id(), base.amount() * (amplifier + 1),
                base.operation()));
        }
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (Map.Entry<Holder<Attribute>, AttributeModifier> entry : modifiers.entrySet()) {
            AttributeInstance instance = entity.getAttributes().getInstance(entry.getKey());
            if (instance != null) instance.removeModifier(entry.getValue().id());
        }
    }
}
