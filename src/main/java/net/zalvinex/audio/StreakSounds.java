/*
 * Registers the mod's sound events in one deferred register under the "zalvinex" namespace, each
 * with its field's id as the registry path. Most events use variable range; those given an
 * explicit range are registered as fixed-range events. Static helpers map reward ids, unit kinds
 * and impact parameters to these events. They read them through `get()`, which only works once the
 * register has been bound.
 */
package net.zalvinex.audio;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class StreakSounds {
    /**
     * Every constant below is added here through `make`, so an id can appear only once.
     */
    public static final DeferredRegister<SoundEvent> REGISTER = DeferredRegister.create(Registries.SOUND_EVENT, "zalvinex");
    /**
     * AIRSTRIKE_FIRE and MORTAR_BLAST (256 blocks) and the three STEALTH events (512 blocks) use
     * fixed ranges; all others use variable range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent>
            ROTOR = make("rotor"), JET = make("jet"), SHOT = make("shot"), EXPLOSION = make("blast"), RADIO = make("radio"),
            ALARM = make("alarm"), SPIN = make("spin"), MOTOR = make("motor"), TABLET_ON = make("mwii_tablet_on"),
            TABLET_SELECT = make("mwii_tablet_select"), TABLET_CONFIRM = make("mwii_tablet_confirm"),
            PHONE_UI = make("mwii_phone"), TABLET_GEAR = make("mwii_tablet_gear"), EARNED = make("mwii_earned"),
            EARNED_AIR = make("mwii_earned_air"), EARNED_GUNSHIP = make("mwii_earned_gunship"),
            EARNED_VIP = make("mwii_earned_vip"), WHEELSON_START = make("mwii_wheelson_start"),
            WHEELSON_STOP = make("mwii_wheelson_stop"), WHEELSON_ENGINE = make("mwii_wheelson_engine"),
            SENTRY_PLANT = make("mwii_sentry_plant"), SENTRY_LOCK = make("mwii_sentry_lock"),
            SENTRY_SERVO = make("mwii_sentry_servo"), SENTRY_PICKUP = make("mwii_sentry_pickup"),
            BOMB_DRONE_ENGINE = make("mwii_bomb_drone_engine"), BOMB_DRONE_ACTIVATE = make("mwii_bomb_drone_activate"),
            BOMB_DRONE_BLAST = make("mwii_bomb_drone_blast"), CHOPPER_ENGINE = make("mwii_chopper_engine"),
            CHOPPER_APPROACH = make("mwii_chopper_approach"), DELIVERY_ENGINE = make("mwii_delivery_engine"),
            GUNSHIP_ENGINE = make("mwii_gunship_engine"), CRUISE_ENGINE = make("mwii_cruise_engine"),
            CRUISE_BOOST = make("mwii_cruise_boost"), CRUISE_BLAST = make("mwii_cruise_blast"),
            CRUISE_NATIVE_INTRO = make("iw9_cruise_missile_plr_intro"), CRUISE_NATIVE_PLAYER = make("iw9_cruise_missile_plr"), CRUISE_NATIVE_BLAST = make("iw9_cruise_missile_exp_static"),
            AIRSTRIKE_APPROACH = make("mwii_airstrike_approach"), AIRSTRIKE_FIRE = make("mwii_airstrike_fire", 256F),
            SAE_APPROACH = make("mwii_sae_approach"), SAE_RELEASE = make("mwii_sae_release"), SAE_BLAST = make("mwii_sae_blast"),
            STEALTH_APPROACH = make("mwii_stealth_approach", 512F), STEALTH_FLYBY = make("mwii_stealth_flyby", 512F), STEALTH_LEAVE = make("mwii_stealth_leave", 512F),
            IMPACT_40MM = make("mwii_40mm_impact"), IMPACT_105MM = make("mwii_105mm_impact"),
            CAREPACKAGE_RETRIEVE = make("mwii_carepackage_retrieve"), CAREPACKAGE_RELEASE = make("mwii_carepackage_release"),
            MGB_TABLET = make("mwii_mgb_tablet"), MGB_SIREN = make("mwii_mgb_siren"), MGB_IMPACT = make("mwii_mgb_impact"),
            MGB_COUNTDOWN = make("mwii_mgb_countdown"), MGB_DRONE = make("mwii_mgb_drone"), MGB_INCOMING = make("mwii_mgb_incoming"),
            MGB_BOMBS = make("mwii_mgb_bombs_incoming"), MGB_BASS = make("mwii_mgb_impact_bass"),
            MGB_SURROUND = make("mwii_mgb_impact_surround"), MGB_FIRE = make("mwii_mgb_fire"), MORTAR_BLAST = make("mwii_mortar_blast", 256F);

    /**
     * Matches either the registered mortar blast or the native mortar-incoming id, comparing by
     * full resource location.
     */
    public static boolean mortarOneShot(ResourceLocation id) {
        return id.equals(MORTAR_BLAST.get().getLocation()) || id.equals(ResourceLocation.fromNamespaceAndPath("zalvinex", "native.sfx.mortar_incoming"));
    }

    private StreakSounds() {}
    /**
     * Maps a reward id to its earned cue: air streaks and the gunship get their own cues, mgb and
     * juggernaut share the VIP cue, and any other id falls back to EARNED.
     */
    public static SoundEvent earned(String id) { return switch (id) { case "chopper_gunner", "overwatch_helo" -> EARNED_AIR.get(); case "gunship" -> EARNED_GUNSHIP.get(); case "mgb", "juggernaut" -> EARNED_VIP.get(); default -> EARNED.get(); }; }
    /**
     * Kinds not listed, such as MINE, return null, so callers must handle a missing engine sound.
     */
    public static SoundEvent engine(TacticalUnitEntity.Kind kind) { return switch (kind) { case WHEELSON -> WHEELSON_ENGINE.get(); case BOMB_DRONE -> BOMB_DRONE_ENGINE.get(); case SENTRY -> SENTRY_SERVO.get(); case CHOPPER, OVERWATCH -> CHOPPER_ENGINE.get(); case DELIVERY -> DELIVERY_ENGINE.get(); case GUNSHIP -> GUNSHIP_ENGINE.get(); case CRUISE -> CRUISE_ENGINE.get(); default -> null; }; }
    /**
     * Kind checks run before the cargo checks, so a cruise, bomb-drone or mine unit never consults
     * its cargo; a non-null cargo is required.
     */
    public static SoundEvent impact(TacticalUnitEntity unit, float radius) {
        if (unit.kind() == TacticalUnitEntity.Kind.CRUISE) return CRUISE_BLAST.get();
        if (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE) return BOMB_DRONE_BLAST.get();
        if (unit.kind() == TacticalUnitEntity.Kind.MINE) return NativeAudio.sfx("cluster_blast", EXPLOSION.get());
        if (unit.cargo.equals("mortar")) return MORTAR_BLAST.get();
        if (unit.cargo.equals("105mm")) return NativeAudio.sfx("aircraft105_impact", IMPACT_105MM.get());
        if (unit.cargo.equals("helo_rocket")) return NativeAudio.sfx("chopper_rocket_impact", EXPLOSION.get());
        if (unit.cargo.equals("sae")) return SAE_BLAST.get();
        // For example, a gunship impact with radius exactly 5 and unmatched cargo uses the 40mm
        // impact, while radius 6 or a non-gunship unit falls through to EXPLOSION.
        return unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && radius == 5F ? NativeAudio.sfx("aircraft40_impact", IMPACT_40MM.get()) : EXPLOSION.get();
    }

    /**
     * Variable-range events have an audible distance that follows the played volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> make(String id) {
        return REGISTER.register(id, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("zalvinex", id)));
    }

    /**
     * Fixed-range events stay audible to `range` blocks whatever their volume.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> make(String id, float range) {
        return REGISTER.register(id, () -> SoundEvent.createFixedRangeEvent(ResourceLocation.fromNamespaceAndPath("zalvinex", id), range));
    }
}
