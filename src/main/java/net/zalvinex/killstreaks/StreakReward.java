/*
 * Lists each killstreak reward with a string id, a kill count and a score cost, and finds rewards
 * by id regardless of case. Display names are translation keys built from the id.
 */
package net.zalvinex.killstreaks;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

public enum StreakReward {
    /**
     * In this table score equals kills × 125, so 4 kills give 500 and 15 give 1875. An id can
     * differ from its constant name, as WHEELSON's id is wheelson_hs.
     */
    UAV("uav", 4, 500), BOMB_DRONE("bomb_drone", 4, 500),
    COUNTER_UAV("counter_uav", 5, 625), CLUSTER_MINE("cluster_mine", 5, 625),
    CARE_PACKAGE("care_package", 5, 625),
    PRECISION_AIRSTRIKE("precision_airstrike", 6, 750),
    CRUISE_MISSILE("cruise_missile", 6, 750), MORTAR_STRIKE("mortar_strike", 6, 750),
    SENTRY_GUN("sentry_gun", 7, 875), SAE("sae", 7, 875),
    VTOL_JET("vtol_jet", 8, 1000), OVERWATCH_HELO("overwatch_helo", 8, 1000),
    WHEELSON("wheelson_hs", 8, 1000), STEALTH_BOMBER("stealth_bomber", 10, 1250),
    CHOPPER_GUNNER("chopper_gunner", 10, 1250),
    EMERGENCY_AIRDROP("emergency_airdrop", 10, 1250),
    GUNSHIP("gunship", 12, 1500), ADVANCED_UAV("advanced_uav", 12, 1500),
    JUGGERNAUT("juggernaut", 15, 1875);

    /**
     * Every constant, in declaration order.
     */
    public static final List<StreakReward> SELECTABLE = List.of(values());
    /**
     * Throws when the class loads if two ids are the same.
     */
    private static final Map<String, StreakReward> BY_ID = SELECTABLE.stream()
            .collect(Collectors.toUnmodifiableMap(StreakReward::id, reward -> reward));

    private final String id; private final int kills; private final int score;
    StreakReward(String id, int kills, int score) {
        this.id = id; this.kills = kills; this.score = score;
    }

    public String id() { return id; } public int kills() { return kills; }
    public int score() { return score; }
    public Component displayName() {
        return Component.translatable("streak.zalvinex." + id);
    }
    public static Optional<StreakReward> byId(String id) {
        // A null or unknown id gives empty; input is lowercased with the root locale, so "UAV"
        // finds UAV.
        return id == null ? Optional.empty()
                : Optional.ofNullable(BY_ID.get(id.toLowerCase(Locale.ROOT)));
    }
}
