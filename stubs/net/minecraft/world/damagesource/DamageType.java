// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageType (plain, working).
package net.minecraft.world.damagesource;

/** A damage type as read from {@code data/<ns>/damage_type/<name>.json} ("message_id", "exhaustion"). */
public record DamageType(String msgId, float exhaustion) {
}
