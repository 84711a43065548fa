// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSources (plain, working).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A level's damage sources, made from the damage types of its registry access. */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
    }

    /**
     * A source of the given type. Vanilla types come from vanilla's data pack, which the stand-in does not
     * carry; a type missing from the registry is made on the spot with its path as the message id.
     */
    public DamageSource source(ResourceKey<DamageType> key) {
        return source(key, null, null);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return source(key, entity, entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct,
                               Entity causing) {
        Holder<DamageType> holder;
        try {
            holder = damageTypes.getHolderOrThrow(key);
        } catch (RuntimeException missing) {
            holder = Holder.direct(new DamageType(key.location().getPath(), 0.0F));
            return new DamageSource(holder, direct, causing, null, key);
        }
        return new DamageSource(holder, direct, causing);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource wither() {
        return source(DamageTypes.WITHER);
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
