/*
 * Supplies labels, key bindings, ammo text and status lines for the gunship weapon list and the
 * cruise view. Which slots exist, and several of the readouts, depend on capability bits in the
 * client state.
 */
package net.zalvinex.render;

import java.util.stream.IntStream;

import net.zalvinex.universal.ResearchCombat;
import net.zalvinex.universal.StreakWeaponProfiles;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/** HUD labels, keys and ammo readouts for the research weapon slots. */
public final class ResearchWeaponHud {
    private ResearchWeaponHud() {}

    public static boolean capability(int flag) { return (TacticalClient.state.capabilities() & flag) != 0; }

    public static int[] gunshipSlots() {
        // Slots 0 to 2 are always present. Slot 3 needs the coordination bit and slot 4 the iron
        // maiden bit, so the array holds three to five entries.
        return IntStream.range(0, 5).filter(index -> index < 3 || index == 3 && capability(ResearchCombat.COORDINATION)
                || index == 4 && capability(ResearchCombat.IRON_MAIDEN)).toArray();
    }

    public static String name(int slot) {
        return switch (slot) {
            case 0 -> "25 MM";
            case 1 -> "40 MM";
            case 2 -> "105 MM";
            case 3 -> I18n.get("hud.zalvinex.research_designator");
            // Any slot past 3 is labelled as the rocket pod, and key likewise maps it to the fifth
            // weapon key.
            default -> I18n.get("hud.zalvinex.research_rocket_pod");
        };
    }

    public static KeyMapping key(int slot) {
        return switch (slot) {
            case 0 -> KillstreakKeyMappings.WEAPON_1;
            case 1 -> KillstreakKeyMappings.WEAPON_2;
            case 2 -> KillstreakKeyMappings.WEAPON_3;
            case 3 -> KillstreakKeyMappings.WEAPON_4;
            default -> KillstreakKeyMappings.WEAPON_5;
        };
    }

    public static String ammo(int slot) {
        // Cannon slots show the load text while reloading, and otherwise show current rounds over
        // that slot's magazine size.
        if (slot < 3) return TacticalClient.reload(slot) > 0 ? I18n.get("hud.zalvinex.load")
                : TacticalClient.state.ammo()[slot] + "/" + StreakWeaponProfiles.MAGAZINE[slot];
        if (slot == 4) return TacticalClient.state.rockets() + "/32";
        // Slot 3 shows a cooldown only while it is the selected weapon. The cooldown is given in
        // whole seconds rounded up from ticks, so 21 ticks reads 2.
        return TacticalClient.state.weapon() == slot && TacticalClient.cooldown() > 0
                ? I18n.get("hud.zalvinex.research_designator_cooldown",
                (int) Math.ceil(TacticalClient.cooldown() / 20.0))
                : I18n.get("hud.zalvinex.weapon_ready");
    }

    public static String rocketCount() {
        return capability(ResearchCombat.UNLIMITED_ROCKETS) ? I18n.get("hud.zalvinex.research_rockets_infinite")
                : I18n.get("hud.zalvinex.rockets_count", TacticalClient.state.rockets());
    }

    public static KeyMapping fireKey() {
        Options options = Minecraft.getInstance().options;
        // The gunship rocket pod fires with the use key, and every other case fires with attack.
        return TacticalClient.state.mode().equals("gunship") && TacticalClient.state.weapon() == 4
                ? options.keyUse : options.keyAttack;
    }

    public static void status(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (capability(ResearchCombat.DISABLED)) {
            String disabled = I18n.get("hud.zalvinex.research_disabled");
            graphics.drawString(mc.font, disabled, (graphics.guiWidth() - mc.font.width(disabled)) / 2, 44,
                    0xFFF07363, false);
        }
        // The secondary rocket hint, naming the current use key and rocket count, is drawn only in
        // cruise mode with the hellfire bit set.
        if (TacticalClient.state.mode().equals("cruise") && capability(ResearchCombat.HELLFIRE)) {
            String aerial = I18n.get("hud.zalvinex.research_secondary_rockets",
                    mc.options.keyUse.getTranslatedKeyMessage().getString(), TacticalClient.state.rockets());
            graphics.drawString(mc.font, aerial, 12, 48, 0xFFECF0E9, false);
        }
    }
}
