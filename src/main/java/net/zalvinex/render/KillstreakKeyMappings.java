/*
 * Declares the mod's client key mappings and registers every one of them with the game's key
 * mapping event. All of them use the translation key "key.zalvinex.<name>" in the category
 * "key.categories.zalvinex". The static fields are built when the class loads, so they exist
 * before the registration event hands them over.
 */
package net.zalvinex.render;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "zalvinex", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KillstreakKeyMappings {
    private KillstreakKeyMappings() {
    }

    /**
     * Fields built with key() take their translation key from the given name. For example, CYCLE
     * becomes "key.zalvinex.weapon", not a key named after the field.
     */
    public static final KeyMapping BONUS = key("bonus", InputConstants.KEY_6);
    public static final KeyMapping THERMAL = key("thermal", InputConstants.KEY_V);
    public static final KeyMapping BOOST = key("boost", InputConstants.KEY_R);
    public static final KeyMapping FLARES = key("flares", InputConstants.KEY_C);
    public static final KeyMapping WEAPON_1 = key("weapon_1", InputConstants.KEY_1);
    public static final KeyMapping WEAPON_2 = key("weapon_2", InputConstants.KEY_2);
    public static final KeyMapping WEAPON_3 = key("weapon_3", InputConstants.KEY_3);
    public static final KeyMapping WEAPON_4 = key("weapon_4", InputConstants.KEY_4);
    public static final KeyMapping WEAPON_5 = key("weapon_5", InputConstants.KEY_5);
    public static final KeyMapping CYCLE = key("weapon", InputConstants.KEY_X);
    public static final KeyMapping ZOOM = key("zoom", InputConstants.KEY_Z);
    /**
     * The three slot mappings and the terminal mapping are built inline, but they follow the same
     * key and category pattern as key(). Their defaults 5, 4 and 3 are the same keys as WEAPON_5,
     * WEAPON_4 and WEAPON_3.
     */
    public static final KeyMapping USE_SLOT_3 = new KeyMapping("key.zalvinex.use_slot_3", InputConstants.Type.KEYSYM, InputConstants.KEY_5, "key.categories.zalvinex");
    public static final KeyMapping USE_SLOT_2 = new KeyMapping("key.zalvinex.use_slot_2", InputConstants.Type.KEYSYM, InputConstants.KEY_4, "key.categories.zalvinex");
    public static final KeyMapping USE_SLOT_1 = new KeyMapping("key.zalvinex.use_slot_1", InputConstants.Type.KEYSYM, InputConstants.KEY_3, "key.categories.zalvinex");
    public static final KeyMapping OPEN_TERMINAL = new KeyMapping("key.zalvinex.open_terminal", InputConstants.Type.KEYSYM, InputConstants.KEY_K, "key.categories.zalvinex");
    public static final KeyMapping MGB = key("mgb", InputConstants.KEY_N);
    public static final KeyMapping EXIT = key("exit", InputConstants.KEY_G);
    public static final KeyMapping AUTO = key("autopilot", InputConstants.KEY_B);

    /**
     * Builds a keyboard mapping from a short name and a default key, using the mod's shared prefix
     * and category.
     */
    private static KeyMapping key(String name, int key) {
        return new KeyMapping("key.zalvinex." + name, InputConstants.Type.KEYSYM, key, "key.categories.zalvinex");
    }

    /**
     * Each of the 18 fields is registered here. A mapping left out of this list would not appear
     * in the controls menu.
     */
    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(USE_SLOT_1);
        event.register(USE_SLOT_2);
        event.register(USE_SLOT_3);
        event.register(OPEN_TERMINAL);
        event.register(BONUS);
        event.register(MGB);
        event.register(THERMAL);
        event.register(CYCLE);
        event.register(EXIT);
        event.register(AUTO);
        event.register(BOOST);
        event.register(FLARES);
        event.register(WEAPON_1);
        event.register(WEAPON_2);
        event.register(WEAPON_3);
        event.register(WEAPON_4);
        event.register(WEAPON_5);
        event.register(ZOOM);
    }
}
