// Stand-in for Minecraft 1.21.1's net.minecraft.tags.DamageTypeTags (plain, working).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /**
     * Members written in code here; Minecraft's come from data packs.
     */
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.vanilla(Registries.DAMAGE_TYPE, "is_explosion",
            "explosion", "player_explosion", "fireworks", "bad_respawn_point", "wither_skull");

    private DamageTypeTags() {
    }
}
