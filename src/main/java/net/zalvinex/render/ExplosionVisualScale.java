/*
 * Maps an explosion profile name to a visual size multiplier: the aircraft 40 group is largest at
 * 3.25, the other listed groups get 2.25, 2.0, 1.8 or 1.75, and any unlisted name keeps 1.0.
 */
package net.zalvinex.render;

/** Visual size multiplier per explosion profile. */
public final class ExplosionVisualScale {
    private ExplosionVisualScale() {}

    /**
     * Matching is exact and case-sensitive, and a null profile throws because Java's string switch
     * rejects null.
     */
    static float multiplier(String profile) {
        return switch (profile) {
            case "aircraft25_25_gen", "aircraft25_25_dirt", "aircraft25_25_wood",
                    "aircraft25_25_metal", "aircraft25_25_glass", "aircraft25_25_water",
                    "aircraft25_gunship105_impact", "aircraft25_gunship105_water" -> 2.25f;
            case "aircraft25_40_gen", "aircraft25_40_dirt", "aircraft25_40_wood",
                    "aircraft25_40_metal", "aircraft25_40_water" -> 3.25f;
            case "aircraft25_apache_impact", "aircraft25_apache_water", "sae21_impact" -> 2.0f;
            case "crash_66417eeab994f07a", "crash_13ffee139ea96474",
                    "crash_19e82a440e9fe95d", "crash_1ffaacab51081351",
                    "sentry", "equipment", "helicopter", "mine",
                    "uav", "advanced_uav" -> 1.75f;
            case "explosion", "cruise" -> 1.8f;
            default -> 1.0f;
        };
    }
}
