// Stand-in for Minecraft 1.21.1's net.minecraft.world.effect.MobEffects (plain, working).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Eight effects only; Minecraft's MobEffects holds many more, such as speed, regeneration and
 * night vision.
 */
public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = Holder.direct(
        new MobEffect(MobEffectCategory.HARMFUL, 0x8bafe0).addAttributeModifier(Attributes.MOVEMENT_SPEED,
            ResourceLocation.withDefaultNamespace("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /** Damage is lowered by a fifth per level (see LivingEntity.hurt). */
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = Holder.direct(
        new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146f0));
    public static final Holder<MobEffect> CONFUSION = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x551d4a));
    public static final Holder<MobEffect> BLINDNESS = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x1f1f23));
    public static final Holder<MobEffect> POISON = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x87a363)
        .ticking(25, (entity, amplifier) -> {
            if (entity.getHealth() > 1.0F) entity.hurt(entity.damageSources().magic(), 1.0F);
        }));
    public static final Holder<MobEffect> WITHER = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x736156)
        .ticking(40, (entity, amplifier) -> entity.hurt(entity.damageSources().wither(), 1.0F)));
    public static final Holder<MobEffect> HEALTH_BOOST = Holder.direct(
        new MobEffect(MobEffectCategory.BENEFICIAL, 0xf87d23).addAttributeModifier(Attributes.MAX_HEALTH,
            ResourceLocation.withDefaultNamespace("effect.health_boost"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> GLOWING = Holder.direct(new MobEffect(MobEffectCategory.NEUTRAL, 0x94a061));

    private MobEffects() {
    }
}
