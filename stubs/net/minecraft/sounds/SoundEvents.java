// Stand-in for Minecraft 1.21.1's net.minecraft.sounds.SoundEvents (plain, working).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * A direct, unregistered holder here; Minecraft's own is a reference holder from the sound
     * event registry.
     */
    public static final Holder<SoundEvent> ARMOR_EQUIP_NETHERITE = Holder.direct(
            SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("item.armor.equip_netherite")));

    private SoundEvents() {
    }
}
