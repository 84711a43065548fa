// Stand-in for GD656 Kill Icon's org.mods.gd656killicon.client.config.ConfigManager (plain, working).
package org.mods.gd656killicon.client.config;

/** The client settings: which HUD preset is in use (always the default preset here). */
public final class ConfigManager {
    private static final String CURRENT_PRESET_ID = "00001";

    private ConfigManager() {
    }

    public static String getCurrentPresetId() {
        return CURRENT_PRESET_ID;
    }
}
