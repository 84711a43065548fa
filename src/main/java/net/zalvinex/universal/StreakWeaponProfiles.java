package net.zalvinex.universal;

/** Shared weapon values for streak vehicles. */
public final class StreakWeaponProfiles {
    /**
     * The three arrays share an index per weapon. For example, index 0 holds 30 rounds, reloads in
     * 60 ticks and fires every 2 ticks.
     */
    public static final int[] MAGAZINE = {30, 5, 1};
    public static final int[] RELOAD_TICKS = {60, 80, 120};
    /** Ticks between shots; higher is slower. */
    public static final int[] FIRE_INTERVAL = {2, 12, 1};
    public static final int CHOPPER_FIRE_INTERVAL = 3;
    public static final float CHOPPER_DIRECT_DAMAGE = 14F;
    public static final float CHOPPER_BLAST_DAMAGE = 20F;
    private StreakWeaponProfiles() {}
}
