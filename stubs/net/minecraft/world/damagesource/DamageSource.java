// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource (plain, working).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    /** Key of a vanilla type that the level's registry does not hold (see DamageSources). */
    private final ResourceKey<DamageType> fallbackKey;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this(type, directEntity, causingEntity, position, null);
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null, null);
    }

    DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position,
                 ResourceKey<DamageType> fallbackKey) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.fallbackKey = fallbackKey;
    }

    /** The entity that caused the damage (the shooter, the attacker). */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that dealt the damage directly (the projectile, the unit). */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean isCreativePlayer() {
        return causingEntity instanceof Player player && player.getAbilities().instabuild;
    }

    public DamageType type() {
        return type.value();
    }

    public String getMsgId() {
        return type().msgId();
    }

    public boolean is(TagKey<DamageType> tag) {
        return type.is(tag) || fallbackKey != null && tag.includes(fallbackKey.location());
    }

    public boolean is(ResourceKey<DamageType> key) {
        return key.equals(fallbackKey) || type.is(key);
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
