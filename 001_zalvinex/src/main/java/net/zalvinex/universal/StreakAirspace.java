/*
 * Decides whether a streak reward or tactical unit kind may be used in the current dimension, and
 * only the Nether is ever restricted. `airborne` sorts rewards into ground and air, and the
 * player-facing `permitted` tells the player why a reward was refused. `player` and `target` run
 * that Nether check first and only then ask `AircraftAirspace`.
 */
package net.zalvinex.universal;

import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Airspace rules for streaks: aircraft are never permitted in the Nether.
 */
public final class StreakAirspace {

    private StreakAirspace() {
    }

    public static boolean airborne(StreakReward reward) {
        // A null reward counts as ground, so `permitted` lets it through.
        if (reward == null) return false;
        return switch (reward) {
            // Only these three rewards count as ground, and every other constant, including any
            // added later, falls to the airborne default.
            case SENTRY_GUN, CLUSTER_MINE, WHEELSON -> false;
            default -> true;
        };
    }

    public static boolean permitted(ServerPlayer player, StreakReward reward) {
        if (player.serverLevel().dimension().equals(Level.NETHER) && airborne(reward)) {
            // The `true` flag shows the translated text on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("message.zalvinex.nether_aircraft"), true);
            return false;
        }
        return true;
    }

    /** Airborne unit kinds are denied in the Nether; every other kind is allowed. */
    public static boolean permitted(ServerLevel level, TacticalUnitEntity.Kind kind) {
        if (!level.dimension().equals(Level.NETHER)) return true;
        return switch (kind) {
            case UAV, COUNTER_UAV, ADVANCED_UAV, BOMB_DRONE, CRUISE, GUNSHIP, CHOPPER, OVERWATCH, VTOL,
                    PRECISION, SAE, STEALTH, DELIVERY, BOMB, ROCKET -> false;
            // Unit kinds not listed above are allowed in the Nether.
            default -> true;
        };
    }

    public static boolean player(ServerPlayer player, StreakReward reward) {
        // The `&&` short-circuits, so a Nether denial skips `AircraftAirspace.direct` and the
        // player sees only the Nether message.
        return permitted(player, reward) && AircraftAirspace.direct(player, reward);
    }

    public static boolean target(ServerPlayer player, StreakReward reward, Vec3 destination, float yawDegrees) {
        return permitted(player, reward) && AircraftAirspace.target(player, reward, destination, yawDegrees);
    }
}
