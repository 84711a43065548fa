/*
 * Blocks streak rewards and tactical units that fly while in the Nether and combines that check
 * with further aircraft checks in AircraftAirspace and ResearchEffects. Cluster mines, sentry guns
 * and Wheelsons are treated as ground rewards; every other reward counts as airborne.
 */
package net.zalvinex.universal;

import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Nether restrictions on airborne rewards and tactical units. */
public final class StreakAirspace {
    private StreakAirspace() {
    }

    public static boolean airborne(StreakReward reward) {
        if (reward == null) {
            return false;
        }
        return switch (reward) {
            case CLUSTER_MINE, SENTRY_GUN, WHEELSON -> false;
            default -> true;
        };
    }

    /**
     * When it refuses, it shows a translated message on the player's action bar.
     */
    public static boolean permitted(ServerPlayer player, StreakReward reward) {
        if (player.serverLevel().dimension().equals(Level.NETHER) && airborne(reward)) {
            player.displayClientMessage(Component.translatable("message.zalvinex.nether_aircraft"), true);
            return false;
        }
        return true;
    }

    /**
     * Outside the Nether every kind is allowed; inside it, the listed flying kinds are refused
     * without a message.
     */
    public static boolean permitted(ServerLevel level, TacticalUnitEntity.Kind kind) {
        if (!level.dimension().equals(Level.NETHER)) {
            return true;
        }
        return switch (kind) {
            case UAV, COUNTER_UAV, ADVANCED_UAV, BOMB_DRONE, CRUISE, GUNSHIP, CHOPPER, OVERWATCH, VTOL, PRECISION,
                 SAE, STEALTH, DELIVERY, BOMB, ROCKET -> false;
            default -> true;
        };
    }

    /** Gate for deploying a player-controlled aircraft reward. */
    public static boolean player(ServerPlayer player, StreakReward reward) {
        // The Nether check runs first and sends its message, so the aircraft checks run only when
        // it passes.
        return permitted(player, reward)
                && (ResearchEffects.noAircraft(player, reward) || AircraftAirspace.direct(player, reward));
    }

    /** Gate for a strike aimed at the given point and heading. */
    public static boolean target(ServerPlayer player, StreakReward reward, Vec3 point, float heading) {
        // The target is checked only after the Nether check passes.
        return permitted(player, reward) && AircraftAirspace.target(player, reward, point, heading);
    }
}
