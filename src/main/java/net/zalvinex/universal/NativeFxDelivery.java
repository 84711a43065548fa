/*
 * Maps unit kinds to destruction effect profiles and broadcasts effect packets to a level's
 * players. emit drops invalid input, then sends one shared packet to each living player whose
 * RemoteViewSubscriptions origin is within 512 blocks. Each player receives at most 12 packets per
 * level per game tick. The WeakHashMap does not keep a level alive.
 */
package net.zalvinex.universal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class NativeFxDelivery {
    private static final class Budget {
        long tick;
        final Map<UUID, Integer> sent = new HashMap<>();
    }

    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();

    private NativeFxDelivery() {
    }

    public static String destruction(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV, COUNTER_UAV -> "uav";
            case ADVANCED_UAV -> "advanced_uav";
            case CHOPPER, OVERWATCH, DELIVERY -> "helicopter";
            case SENTRY -> "sentry";
            // Every kind not named above gets "equipment".
            default -> "equipment";
        };
    }

    public static void emit(final ServerLevel level, final String profile, final Vec3 at, final float size) {
        // Checked here because the payload constructor throws on an invalid profile, so a bad call
        // is dropped silently instead.
        if (!NativeFxPayload.validProfile(profile)) {
            return;
        }
        if (!Double.isFinite(at.x) || !Double.isFinite(at.y) || !Double.isFinite(at.z) || !Float.isFinite(size)) {
            return;
        }
        // Per-player packet budget, reset every game tick
        Budget budget = BUDGETS.computeIfAbsent(level, l -> new Budget());
        long now = level.getGameTime();
        if (budget.tick != now) {
            budget.tick = now;
            budget.sent.clear();
        }
        // Size is clamped to 0.2..24, so 30 becomes 24. One seed is drawn, so every recipient gets
        // the same one.
        var packet = new NativeFxPayload(
                level.dimension().location(),
                profile,
                at.x,
                at.y,
                at.z,
                Math.max(0.2f, Math.min(24f, size)),
                level.random.nextLong());
        for (ServerPlayer player : level.players()) {
            // Comparing squared distances avoids a square root: 512 * 512 = 262144.
            if (!player.isAlive() || RemoteViewSubscriptions.origin(player).distanceToSqr(at) > 512d * 512d) {
                continue;
            }
            int used = budget.sent.getOrDefault(player.getUUID(), 0);
            // Skipped players never reach the counter, so they use none of their budget.
            if (used >= 12) {
                continue;
            }
            budget.sent.put(player.getUUID(), used + 1);
            StreakNetwork.send(player, packet);
        }
    }
}
