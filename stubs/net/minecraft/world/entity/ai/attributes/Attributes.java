// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.ai.attributes.Attributes (plain, working).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = create("attribute.name.generic.max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = create("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> FOLLOW_RANGE = create("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = create("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Holder<Attribute> STEP_HEIGHT = create("attribute.name.generic.step_height", 0.6, 0.0, 10.0);
    public static final Holder<Attribute> ARMOR = create("attribute.name.generic.armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> GRAVITY = create("attribute.name.generic.gravity", 0.08, -1.0, 1.0);

    private static Holder<Attribute> create(String id, double defaultValue, double min, double max) {
        // The holders here are direct ones, not registry entries as in Minecraft.
        return Holder.direct(new Attribute(id, defaultValue, min, max));
    }
}
