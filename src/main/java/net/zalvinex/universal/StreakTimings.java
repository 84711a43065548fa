/*
 * Maps reward ids to tick delays for calling in, entering, exiting and confirming a reward, and
 * sorts ids into remote, scout and phone groups. Unlisted ids get the default delays.
 */
package net.zalvinex.universal;

/** Tablet-exit waits and reward-specific activation delays in ticks. */
public final class StreakTimings {
    /**
     * Shared by cruise_missile, chopper_gunner and gunship in call; wheelson_hs returns the same
     * 34 as a literal.
     */
    public static final int REMOTE_CALL = 34;
    public static final int BOMB_DEPLOY = 40;
    private StreakTimings() {}
    public static boolean remoteReward(String id) {
        return switch (id) { case "gunship", "chopper_gunner", "cruise_missile", "bomb_drone", "wheelson_hs" -> true; default -> false; };
    }
    public static boolean scoutReward(String id) {
        return switch (id) { case "uav", "counter_uav", "advanced_uav" -> true; default -> false; };
    }
    public static boolean phoneReward(String id) { return scoutReward(id) || id.equals("overwatch_helo"); }
    /**
     * Only bomb_drone gets an offset, BOMB_DEPLOY (40 ticks); every other id gets 0.
     */
    public static int remoteTabletOffset(String id) { return id.equals("bomb_drone") ? BOMB_DEPLOY : 0; }
    /**
     * Scout ids and overwatch_helo are checked first and return 30. For example, "uav" gives 30,
     * "gunship" gives 34, "bomb_drone" gives 74 and an unlisted id gives 48.
     */
    public static int call(String id) {
        if (scoutReward(id) || id.equals("overwatch_helo")) return 30;
        return switch (id) {
            case "wheelson_hs" -> 34; case "cruise_missile", "chopper_gunner", "gunship" -> REMOTE_CALL;
            case "bomb_drone" -> 74; case "mgb" -> 65; case "sae", "vtol_jet", "stealth_bomber" -> 23;
            case "sentry_gun" -> 24; case "cluster_mine" -> 16; default -> 48;
        };
    }
    public static int entry(String id) {
        return switch (id) { case "cruise_missile" -> 60; case "chopper_gunner" -> 100; case "gunship" -> 140; case "bomb_drone" -> 12; default -> 26; };
    }
    /**
     * Remote rewards wait 20 ticks; all others wait 16.
     */
    public static int exit(String id) { return remoteReward(id) ? 20 : 16; }
    public static int confirmed(String id) { return switch (id) { case "sae", "vtol_jet", "stealth_bomber" -> 25; default -> 18; }; }
}
