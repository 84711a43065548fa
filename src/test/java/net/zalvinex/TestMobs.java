package net.zalvinex;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** A hostile mob for the tests that kill one (the stand-in has none). */
public final class TestMobs {
    /**
     * Registered when this class first loads, under its own namespace, apart from the mod's ids.
     */
    public static final EntityType<Hostile> HOSTILE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex_test", "hostile"),
            EntityType.Builder.of(Hostile::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("zalvinex_test:hostile"));
    /** A Superb Warfare vehicle (its stand-in; the mod is not here). */
    public static final EntityType<VehicleEntity> VEHICLE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex_test", "vehicle"),
            EntityType.Builder.<VehicleEntity>of(VehicleEntity::new, MobCategory.MISC).sized(3.0F, 2.0F)
                    .build("zalvinex_test:vehicle"));

    private TestMobs() {
    }

    /**
     * Enemy marks it as hostile; it adds no goals of its own.
     */
    public static final class Hostile extends Mob implements Enemy {
        public Hostile(EntityType<? extends Hostile> type, Level level) {
            super(type, level);
        }
    }

    /** Spawns a hostile mob two blocks in front of the player. */
    public static Hostile spawn(ServerPlayer player) {
        return spawn(player, HOSTILE);
    }

    /** Spawns an entity of the type two blocks in front of the player. */
    public static <T extends Entity> T spawn(ServerPlayer player, EntityType<T> type) {
        T entity = type.create(player.level());
        // Always two blocks along +X, whichever way the player faces, at the player's height.
        entity.setPos(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(entity);
        return entity;
    }
}
