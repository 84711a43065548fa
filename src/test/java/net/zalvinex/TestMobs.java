package net.zalvinex;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** A hostile mob for the tests that kill one (the stand-in has none). */
public final class TestMobs {
    public static final EntityType<Hostile> HOSTILE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("zalvinex_test", "hostile"),
            EntityType.Builder.of(Hostile::new, MobCategory.MONSTER).sized(0.6F, 1.95F).build("zalvinex_test:hostile"));

    private TestMobs() {
    }

    public static final class Hostile extends Mob implements Enemy {
        public Hostile(EntityType<? extends Hostile> type, Level level) {
            super(type, level);
        }
    }

    /** Spawns a hostile mob two blocks in front of the player. */
    public static Hostile spawn(ServerPlayer player) {
        Hostile mob = HOSTILE.create(player.level());
        mob.setPos(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(mob);
        return mob;
    }
}
