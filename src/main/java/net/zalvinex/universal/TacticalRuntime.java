/*
 * Runs the server side of killstreak rewards and turns each activation into one of five things: an
 * equipment item, a delayed call-in, a targeting map, a remote-control session or a level-wide
 * nuclear countdown. Per-player state sits in three static maps keyed by player UUID, plus one map
 * of strikes keyed by level, and the server's tick method advances all of them in a fixed order.
 * Entry points such as deploy, openMap/target, designate, airdrop and launchMgb queue CallIn
 * records, and tick runs them once they are due. endSession is the one teardown path: it restores
 * the player's body, releases or discards the unit and refunds anything unfinished.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.audio.NativeAudio;
import net.zalvinex.audio.StreakSounds;
import net.zalvinex.audio.StrikeRadioReports;
import net.zalvinex.audio.SupportAudio;
import net.zalvinex.audio.SupportSoundPayload;
import net.zalvinex.audio.VoiceFaction;
import net.zalvinex.killstreaks.ArmorKit;
import net.zalvinex.killstreaks.ChopperIngress;
import net.zalvinex.killstreaks.GunshipFlight;
import net.zalvinex.killstreaks.NativeCruiseFlight;
import net.zalvinex.killstreaks.PrecisionCannonMount;
import net.zalvinex.killstreaks.PrecisionFlight;
import net.zalvinex.killstreaks.SaeEffects;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.SupportHelicopterEntity;
import net.zalvinex.killstreaks.TacticalEquipmentItem;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.killstreaks.WheelsonMount;
import net.zalvinex.render.WheelsonView;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder: all state lives in the static maps below and is shared by every level and
 * player on the server.
 */
public final class TacticalRuntime {
    /**
     * Active remote-control sessions, at most one per player UUID. tick drives each one, control
     * writes client input into it, and blast and updateRadar read it to find who is riding a unit.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Open map selections waiting for a TacticalTargetPayload. An entry is removed on confirm,
     * cancel, expiry after 1200 ticks or session end, and every removal path except a confirmed
     * target refunds the reward.
     */
    private static final Map<UUID, Pending> TARGETS = new HashMap<>();
    /**
     * Delayed call-ins, one per player UUID. Because this is a HashMap, queueCall for a player who
     * already has an entry replaces the older call without refunding it.
     */
    private static final Map<UUID, CallIn> CALLS = new HashMap<>();
    /**
     * At most one nuclear countdown per level. The value's remaining counter drives the countdown,
     * detonation and damage phases in tick.
     */
    private static final Map<ServerLevel, NuclearStrike> NUKES = new HashMap<>();
    /**
     * Server seen on the previous tick. When tick receives a different instance it wipes all
     * static state left by the old one; stop sets this back to null.
     */
    private static MinecraftServer lastServer;
    /**
     * Region ticket type keyed by unit UUID with a 40-tick timeout. tick renews the tickets every
     * 10 ticks, so a live unit's chunks stay loaded until it dies or is removed.
     */
    private static final TicketType<UUID> UNIT_TICKET = TicketType.create("zalvinex_support", UUID::compareTo, 40);

    private TacticalRuntime() {
    }

    /**
     * True while the player has a session, an open map or a queued call. linkControl,
     * startPrecisionControl and startSession refuse to start while this holds.
     */
    public static boolean busy(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID()) || TARGETS.containsKey(player.getUUID())
                || CALLS.containsKey(player.getUUID());
    }

    /**
     * Counts a nuclear call still in its call-in delay as well as a running countdown, so
     * launchMgb cannot queue a second strike on a level before the first one has begun.
     */
    public static boolean mgbActive(ServerLevel level) {
        return NUKES.containsKey(level)
                || CALLS.values().stream().anyMatch(call -> call.nuclear && call.level == level);
    }

    /**
     * remaining reaches 0 on the detonation tick and keeps going negative until damage at -20.
     * This stays true across that window, which blocks new sessions.
     */
    public static boolean mgbDetonating(ServerLevel level) {
        NuclearStrike strike = NUKES.get(level);
        return strike != null && strike.remaining <= 0;
    }

    /**
     * Checks identity against the owner's current session. A unit whose owner is steering a
     * different unit, or has no session, is not controlled.
     */
    public static boolean controlled(TacticalUnitEntity unit) {
        Session session = SESSIONS.get(unit.ownerId);
        return session != null && session.unit == unit;
    }

    /**
     * Entry point for activating a reward from the streak menu. After the config check, equipment
     * rewards deploy at once, and everything else is queued as a CallIn due StreakTimings.call
     * ticks from now while the client plays the matching call animation.
     */
    public static void deploy(ServerPlayer player, StreakReward reward, boolean bonus) {
        if (!StreakServerConfig.requireReward(player, reward.id())) return;
        // A Wheelson needs open ground next to the player. Checking here refunds before any delay
        // starts; deployNow checks again because the spot can become blocked while the call is
        // pending.
        if (reward == StreakReward.WHEELSON && wheelsonPlacement(player) == null) {
            KillstreakService.refund(player, reward, bonus);
            player.displayClientMessage(Component.translatable("message.zalvinex.wheelson_blocked"), true);
            return;
        }
        // Instant rewards skip the call-in phase, so the client presentation is reset first to
        // clear any animation that was already showing.
        if (instantEquipment(reward)) {
            player.stopUsingItem();
            StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
            deployNow(player, reward, bonus);
            return;
        }
        // Example: with a call time of 40 and game time 1000, due is 1040. tick fires the call on
        // the first tick at or after 1040 once its voice gate is done or its deadline has passed.
        int duration = StreakTimings.call(reward.id());
        queueCall(new CallIn(player, player.serverLevel(), reward, bonus, false, player.serverLevel().getGameTime() + duration));
        player.stopUsingItem();
        StreakNetwork.send(player, new StreakPresentationPayload(reward.id(), "call", duration));
    }

    /**
     * Rewards that become an item the moment they are deployed. refundUnavailableCall also uses
     * this set to decide whether a failed call returns an item or refunds the streak.
     */
    private static boolean instantEquipment(StreakReward reward) {
        return switch (reward) {
            case CLUSTER_MINE, CARE_PACKAGE, EMERGENCY_AIRDROP, MORTAR_STRIKE, JUGGERNAUT, PRECISION_AIRSTRIKE -> true;
            default -> false;
        };
    }

    /**
     * A wider set than instantEquipment: it adds sentry, Wheelson, SAE, VTOL and stealth bomber.
     * queueCall starts no voice gate for these when the call carries no action.
     */
    private static boolean equipmentOnly(StreakReward reward) {
        return reward == StreakReward.PRECISION_AIRSTRIKE || reward == StreakReward.MORTAR_STRIKE
                || reward == StreakReward.CARE_PACKAGE || reward == StreakReward.EMERGENCY_AIRDROP
                || reward == StreakReward.JUGGERNAUT || reward == StreakReward.SENTRY_GUN
                || reward == StreakReward.WHEELSON || reward == StreakReward.CLUSTER_MINE
                || reward == StreakReward.SAE || reward == StreakReward.VTOL_JET
                || reward == StreakReward.STEALTH_BOMBER;
    }

    /**
     * Stores the call, then decides whether its timing also waits on a voice line. Remote, phone
     * and plain equipment calls keep audioDone true and deadline equal to due, so they fire
     * exactly at due. The others start a NativeAudio gate and then wait for voiceFinished or the
     * deadline, whichever comes first.
     */
    private static void queueCall(CallIn call) {
        CALLS.put(call.player.getUUID(), call);
        // && binds tighter than ||, so this reads: a unit is attached, or a reward exists and is a
        // remote reward.
        boolean remote = call.unit != null || call.reward != null && StreakTimings.remoteReward(call.reward.id());
        boolean phone = call.reward != null && StreakTimings.phoneReward(call.reward.id());
        // The equipment test applies only when there is no action and the call is not nuclear.
        // Calls built by designate, airdrop and target carry an action, so they still go through
        // the voice gate.
        if (remote || phone || call.action == null && !call.nuclear && equipmentOnly(call.reward)) {
            return;
        }
        // Nuclear calls have no reward, so "mgb" is used as the audio key.
        String reward = call.nuclear ? "mgb" : call.reward.id();
        // Clamped at zero so a call whose due time has already passed asks for no negative delay.
        int delay = (int) Math.max(0, call.due - call.level.getGameTime());
        // audioDone becomes false only when gate returns true. The call then waits for
        // voiceFinished with the matching gate UUID.
        call.audioDone = !NativeAudio.gate(call.player, reward, call.gate, delay);
        // Fallback deadline: due plus the length of the response voice plus 300 ticks. Example:
        // due 1040 and a 60-tick voice give 1400, so a client that never reports still gets its
        // call by then.
        call.deadline = call.due + NativeAudio.voiceTicks(reward, "response", VoiceFaction.get(call.player)) + 300L;
    }

    /**
     * Client report that a gated voice line has finished. The gate UUID, player instance and level
     * must all match, so a late report for an older call cannot release a newer one.
     */
    public static void voiceFinished(ServerPlayer player, UUID gate) {
        CallIn call = CALLS.get(player.getUUID());
        if (call != null && call.player == player && call.level == player.serverLevel() && call.gate.equals(gate)) {
            call.audioDone = true;
        }
    }

    /**
     * Called when the airspace check fails on the due tick. Calls that carry a unit and calls
     * without a reward have nothing to return here. Instant equipment that came through an action
     * (designate or airdrop) gets its designator or drop marker back; everything else gets a
     * streak refund.
     */
    private static void refundUnavailableCall(CallIn call) {
        if (call.unit != null || call.reward == null) {
            return;
        }
        if (call.action != null && instantEquipment(call.reward)) {
            KillstreakService.giveItem(call.player, TacticalEquipmentItem.stack(
                    call.reward == StreakReward.PRECISION_AIRSTRIKE || call.reward == StreakReward.MORTAR_STRIKE
                            ? "designator" : "drop_marker",
                    call.reward.id()));
        } else {
            KillstreakService.refund(call.player, call.reward, call.bonus);
        }
        KillstreakService.sendTerminalState(call.player, false);
    }

    /**
     * Maps a unit kind to the reward id used for timing, voice and presentation keys. Kinds not
     * listed fall back to their lowercase enum name.
     */
    private static String rewardId(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case CRUISE -> "cruise_missile";
            case CHOPPER -> "chopper_gunner";
            case WHEELSON -> "wheelson_hs";
            case PRECISION -> "precision_airstrike";
            default -> kind.name().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * Carries out a reward once its call delay is over, or right away for instant rewards.
     */
    private static void deployNow(ServerPlayer player, StreakReward reward, boolean bonus) {
        // The listed rewards do not play their call audio here. For these, a later step plays it:
        // the confirmed action in target, designate or airdrop, or spawnConfigured for WHEELSON.
        if (reward != StreakReward.SAE && reward != StreakReward.VTOL_JET
                && reward != StreakReward.STEALTH_BOMBER && reward != StreakReward.PRECISION_AIRSTRIKE
                && reward != StreakReward.MORTAR_STRIKE && reward != StreakReward.CARE_PACKAGE
                && reward != StreakReward.EMERGENCY_AIRDROP && reward != StreakReward.JUGGERNAUT
                && reward != StreakReward.SENTRY_GUN && reward != StreakReward.WHEELSON
                && reward != StreakReward.CLUSTER_MINE) {
            NativeAudio.call(player, reward.id());
        }
        player.displayClientMessage(Component.translatable("message.zalvinex.called_in", reward.displayName()), true);
        switch (reward) {
            case CLUSTER_MINE -> {
                // The research upgrade doubles the grant: two mine items instead of one.
                int count = ResearchSystem.upgraded(player, "cluster_mine.extra") ? 2 : 1;
                for (int i = 0; i < count; i++) {
                    KillstreakService.giveItem(player, TacticalEquipmentItem.stack("cluster_mine", reward.id()));
                }
            }
            case CARE_PACKAGE, EMERGENCY_AIRDROP -> {
                // instantPackage may deliver the package by itself; a drop marker is given only
                // when it returns false.
                if (!ResearchEffects.instantPackage(player, reward)) {
                    KillstreakService.giveItem(player, TacticalEquipmentItem.stack("drop_marker", reward.id()));
                }
            }
            case MORTAR_STRIKE -> equipMortarDesignator(player);
            case JUGGERNAUT -> KillstreakService.giveItem(player, TacticalEquipmentItem.stack("drop_marker", reward.id()));
            case PRECISION_AIRSTRIKE -> KillstreakService.giveItem(player, TacticalEquipmentItem.stack("designator", reward.id()));
            // A research survey can replace the physical UAV. Otherwise the UAV spawns 120 blocks
            // above the player, centred on them, with a 600-tick life.
            case UAV -> { if (!ResearchEffects.startSurvey(player, reward)) {
                spawn(player, TacticalUnitEntity.Kind.UAV, player.position().add(0, 120, 0), player.position(), 600);
            } }
            case COUNTER_UAV -> spawn(player, TacticalUnitEntity.Kind.COUNTER_UAV, player.position().add(0, 100, 0), player.position(), 600);
            case ADVANCED_UAV -> { if (!ResearchEffects.startSurvey(player, reward)) {
                spawn(player, TacticalUnitEntity.Kind.ADVANCED_UAV, player.position().add(0, 160, 0), player.position(), 600);
            } }
            // Spawns 55 blocks toward negative x and 30 blocks up from the player, circling the
            // player's position for 1200 ticks.
            case OVERWATCH_HELO -> {
                spawn(player, TacticalUnitEntity.Kind.OVERWATCH,
                        player.position().add(-55, 30, 0), player.position(), 1200);
            }
            // The drone appears 2 blocks ahead of the player's eyes and control starts on the same
            // tick, with no further call delay.
            case BOMB_DRONE -> startSession(player, spawn(player, TacticalUnitEntity.Kind.BOMB_DRONE,
                    player.getEyePosition().add(player.getLookAngle().scale(2)), player.position(), 600));
            // Spawned from NativeCruiseFlight's launch origin and tilted 60 degrees nose-down,
            // which is downward in Minecraft's pitch convention. startSession then replaces the
            // pitch with the intro pitch it works out from the height above ground.
            case CRUISE_MISSILE -> {
                TacticalUnitEntity unit = spawn(player, TacticalUnitEntity.Kind.CRUISE,
                        NativeCruiseFlight.launchOrigin(player, player.position()), player.position(), 300);
                unit.setYRot(player.getYRot());
                unit.setXRot(60.0F);
                startSession(player, unit);
            }
            case CHOPPER_GUNNER -> startSession(player, spawn(player, TacticalUnitEntity.Kind.CHOPPER,
                    ChopperIngress.spawnPoint(player), player.position(), 1200));
            case GUNSHIP -> {
                TacticalUnitEntity gunship = spawn(player, TacticalUnitEntity.Kind.GUNSHIP,
                        GunshipFlight.position(player.position(), player.getYRot(), 0), player.position(), 1200);
                startSession(player, gunship);
            }
            case SENTRY_GUN -> KillstreakService.giveItem(player, ZalvinexMod.SENTRY_GUN.get().getDefaultInstance());
            // Placement is checked again because the player may have moved during the call delay.
            case WHEELSON -> {
                Vec3 at = wheelsonPlacement(player);
                if (at == null) {
                    KillstreakService.refund(player, reward, bonus);
                    StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
                    player.displayClientMessage(Component.translatable("message.zalvinex.wheelson_blocked"), true);
                    // break leaves only the switch, so the phone-reward check below still runs for
                    // a refunded Wheelson.
                    break;
                }
                // The 2400-tick life is the longest of the spawns here. The tag marks the entity
                // as a Wheelson unit for other code that reads tags.
                TacticalUnitEntity rover = spawn(player, TacticalUnitEntity.Kind.WHEELSON, at, player.position(), 2400);
                rover.addTag("zalvinex.wheelson_unit");
                startSession(player, rover);
            }
            // Map rewards open the targeting map. The reward is spent only when target confirms;
            // cancel, expiry or session end refund it.
            case SAE, VTOL_JET, STEALTH_BOMBER -> openMap(player, reward, bonus);
        }
        // Phone rewards skipped the voice gate in queueCall, so their response voice plays here in
        // parallel, after a snapshot of support audio is sent.
        if (StreakTimings.phoneReward(reward.id())) {
            SupportAudio.sendSnapshot(player);
            NativeAudio.voice(player, reward.id(), "response_parallel");
        }
    }

    /**
     * Shortcut for player-owned spawns: the player's yaw as heading, no delay, no cargo, no
     * initial velocity. Only OVERWATCH opens its own radio report here.
     */
    public static TacticalUnitEntity spawn(ServerPlayer player, TacticalUnitEntity.Kind kind, Vec3 pos, Vec3 center, int life) {
        TacticalUnitEntity unit = spawnConfigured(player, kind, pos, center, life, player.getYRot(), 0, "", Vec3.ZERO);
        if (kind == TacticalUnitEntity.Kind.OVERWATCH) {
            StrikeRadioReports.track(unit, StrikeRadioReports.begin(player, "overwatch_helo"));
        }
        return unit;
    }

    /**
     * Child units such as shells and bombs belong to the parent's owner, copy its research and
     * join its radio strike, so their hits are reported with the parent's.
     */
    public static TacticalUnitEntity spawnChild(TacticalUnitEntity parent, TacticalUnitEntity.Kind kind, Vec3 pos,
                                                Vec3 center, int life, float heading, int delay, String cargo, Vec3 velocity) {
        TacticalUnitEntity child = spawnConfigured(parent.owner(), kind, pos, center, life, heading, delay, cargo, velocity);
        ResearchEffects.inherit(parent, child);
        return StrikeRadioReports.track(child, parent.radioStrike);
    }

    /**
     * Gives a mortar designator and puts it in the player's hand. It finds the first matching
     * stack in the main inventory: a hotbar slot (0–8) is selected directly, and any other slot is
     * swapped with the selected hotbar slot. It then syncs the inventory and selected slot to the
     * client.
     */
    private static void equipMortarDesignator(ServerPlayer player) {
        KillstreakService.giveItem(player, TacticalEquipmentItem.stack("designator", "mortar_strike"));
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Matches on both the item type and the "Reward" tag in custom data, so designators
            // for other rewards are skipped.
            if (!stack.is(ZalvinexMod.DESIGNATOR.get())
                    || !stack.getOrDefault(DataComponents.CUSTOM_DATA,
                    CustomData.EMPTY).copyTag().getString("Reward").equals("mortar_strike")) {
                continue;
            }
            if (slot < 9) {
                inventory.selected = slot;
            } else {
                ItemStack previous = inventory.getItem(inventory.selected);
                inventory.setItem(slot, previous);
                inventory.setItem(inventory.selected, stack);
            }
            inventory.setChanged();
            player.inventoryMenu.broadcastChanges();
            // Selecting a slot on the server does not move the client's hotbar highlight, so the
            // new selected index is sent explicitly.
            player.connection.send(new ClientboundSetCarriedItemPacket(inventory.selected));
            return;
        }
    }

    /**
     * Aircraft and cruise missiles get an altitude layer from AircraftAirspace; all other kinds
     * get lift 0. A negative lift means no layer was free, and the overload below then rejects the
     * spawn.
     */
    public static TacticalUnitEntity spawnConfigured(ServerPlayer player, TacticalUnitEntity.Kind kind, Vec3 pos,
                                                     Vec3 center, int life, float heading, int delay, String cargo, Vec3 velocity) {
        int lift = AircraftFlight.aircraft(kind) || kind == TacticalUnitEntity.Kind.CRUISE
                ? AircraftAirspace.selectLift(player, kind, center, heading) : 0;
        return spawnConfigured(player, kind, pos, center, life, heading, delay, cargo, velocity, lift);
    }

    /**
     * Builds, configures and places a unit. When airspace rules refuse the kind or lift is
     * negative, the unit is discarded before it is ever added to the level, and that removed
     * entity is returned. Callers must therefore check isRemoved; startSession does so before use.
     */
    public static TacticalUnitEntity spawnConfigured(ServerPlayer player, TacticalUnitEntity.Kind kind, Vec3 pos,
                                                     Vec3 center, int life, float heading, int delay, String cargo,
                                                     Vec3 velocity, int lift) {
        ServerLevel level = player.serverLevel();
        TacticalUnitEntity unit = new TacticalUnitEntity(ZalvinexMod.TACTICAL_UNIT.get(), level);
        unit.kind(kind);
        // The stored value is floored at zero, but the raw lift is what is tested below.
        unit.flightLift = Math.max(0, lift);
        unit.ownerId = player.getUUID();
        unit.center = center;
        unit.lifetime = life;
        unit.heading = heading;
        unit.delay = delay;
        unit.cargo = cargo;
        // Research configuration runs before the airspace check, so even a rejected unit carries
        // the player's upgrades.
        ResearchEffects.configure(unit, player);
        if (!StreakAirspace.permitted(level, kind)) {
            unit.discard();
            return unit;
        }
        if (lift < 0) {
            unit.discard();
            return unit;
        }
        // Bomb stage follows cargo: mortar 3, sae_parent 4, sae_bomblet 5, stealth 6. Other cargo
        // keeps the default stage.
        if (kind == TacticalUnitEntity.Kind.BOMB && cargo.equals("mortar")) unit.stage(3);
        if (kind == TacticalUnitEntity.Kind.BOMB && cargo.equals("sae_parent")) unit.stage(4);
        if (kind == TacticalUnitEntity.Kind.BOMB && cargo.equals("sae_bomblet")) unit.stage(5);
        if (kind == TacticalUnitEntity.Kind.BOMB && cargo.equals("stealth")) unit.stage(6);
        // A delayed bomb keeps the size of its stage but flips the sign. Example: a stealth bomb
        // spawned with delay 20 ends with stage -6.
        if (kind == TacticalUnitEntity.Kind.BOMB && delay > 0 && unit.stage() >= 3) unit.stage(-unit.stage());
        // A delayed precision unit gets stage -9.
        if (kind == TacticalUnitEntity.Kind.PRECISION && delay > 0) unit.stage(-9);
        // Rockets take stage 8 for "105mm" cargo, 10 for "vtol_rocket" and 7 for anything else,
        // including an empty string.
        if (kind == TacticalUnitEntity.Kind.ROCKET) {
            unit.stage(cargo.equals("105mm") ? 8 : cargo.equals("vtol_rocket") ? 10 : 7);
        }
        // Cruise missiles use their own altitude clamp. Every other kind is kept between min build
        // height + 1 and max build height - 3; for a -64..320 world that is y from -63 to 317.
        unit.moveTo(pos.x, kind == TacticalUnitEntity.Kind.CRUISE
                ? NativeCruiseFlight.clamp(level, pos).y
                : Mth.clamp(pos.y, level.getMinBuildHeight() + 1, level.getMaxBuildHeight() - 3),
                pos.z, heading, 0.0F);
        unit.setDeltaMovement(velocity);
        unit.initializeFlight();
        unit.setOldPosAndRot();
        // Base health by kind, scaled by research. Example: a chopper at 300 with a 1.5 multiplier
        // gets 450 max health and spawns at full health.
        double baseHealth = switch (kind) {
            case CHOPPER -> 300.0;
            case GUNSHIP -> 450.0;
            case WHEELSON -> 160.0;
            case SENTRY -> 100.0;
            case VTOL, OVERWATCH -> 180.0;
            case UAV, COUNTER_UAV -> 40.0;
            case BOMB_DRONE, CLUSTER, MINE -> 12.0;
            default -> 80.0;
        };
        double health = baseHealth * ResearchCombat.healthMultiplier(kind, unit.researchUpgrades);
        unit.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        unit.setHealth((float) health);
        ResearchCombat.ammunition(unit);
        // The chunk ticket is taken before addFreshEntity, so the unit's chunk is loaded when the
        // entity joins the level.
        keepLoaded(unit, unit.position());
        level.addFreshEntity(unit);
        // Spawn-time call audio and sounds for kinds placed as equipment; all other kinds play
        // nothing here.
        switch (kind) {
            case WHEELSON -> { NativeAudio.call(player, "wheelson_hs"); sound(level, unit.position(), StreakSounds.WHEELSON_START.get(), .7f, 1); }
            case CLUSTER -> NativeAudio.call(player, "cluster_mine");
            case SENTRY -> { NativeAudio.call(player, "sentry_gun"); sound(level, unit.position(), StreakSounds.SENTRY_PLANT.get(), .8f, 1); }
            default -> { }
        }
        return unit;
    }

    /**
     * Keeps the chunks around a position loaded for this unit. It adds a radius-3 region ticket
     * keyed by the unit's UUID, then loads the chunk at once with getChunk. The ticket times out
     * after 40 ticks unless tick renews it.
     */
    public static void keepLoaded(TacticalUnitEntity unit, Vec3 at) {
        if (unit.level() instanceof ServerLevel level) {
            ChunkPos chunk = new ChunkPos(BlockPos.containing(at));
            level.getChunkSource().addRegionTicket(UNIT_TICKET, chunk, 3, unit.getUUID(), true);
            level.getChunk(chunk.x, chunk.z);
        }
    }

    /**
     * Finds ground for a Wheelson 2.5 blocks from the player. It tries eight directions relative
     * to the player's yaw (ahead, the two sides, behind, then the diagonals) and five height
     * offsets for each. A spot is accepted when a 1.7 x 1.05 x 1.7 hull is empty, something solid
     * lies within 0.15 below it, and the block there is not liquid. Returns null when all 40
     * candidates fail.
     */
    private static Vec3 wheelsonPlacement(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (int offset : new int[]{0, 90, -90, 180, 45, -45, 135, -135}) {
            Vec3 horizontal = player.position().add(Vec3.directionFromRotation(0.0F, player.getYRot() + offset).scale(2.5));
            for (double dy : new double[]{0.0, 0.5, -0.5, 1.0, -1.0}) {
                Vec3 at = horizontal.add(0.0, dy, 0.0);
                AABB hull = new AABB(at.add(-0.85, 0.0, -0.85), at.add(0.85, 1.05, 0.85));
                // The second test moves the hull 0.15 down and demands a collision, so spots
                // floating in the air are rejected.
                if (level.noCollision(hull) && !level.noCollision(hull.move(0.0, -0.15, 0.0))
                        && !level.getBlockState(BlockPos.containing(at)).liquid()) {
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * Takes back manual control of the player's own existing unit. Autopilot is turned off at
     * once, and a 34-tick call carrying the unit is queued; when it comes due, tick calls
     * startSession. Because a unit is attached, queueCall starts no voice gate and endSession
     * issues no refund for it.
     */
    public static void linkControl(ServerPlayer player, TacticalUnitEntity unit) {
        if (!player.isAlive() || player.isSpectator() || mgbDetonating(player.serverLevel()) || busy(player)
                || unit == null || unit.isRemoved() || unit.level() != player.level()
                || !player.getUUID().equals(unit.ownerId)) {
            return;
        }
        unit.autopilot = false;
        player.stopUsingItem();
        queueCall(new CallIn(player, player.serverLevel(), StreakReward.WHEELSON, false, false,
                player.serverLevel().getGameTime() + 34L, unit));
        StreakNetwork.send(player, new StreakPresentationPayload("wheelson_hs", "call", 34));
    }

    /**
     * Starts manual control of a precision strike. The call is put into CALLS directly rather than
     * through queueCall, so no voice gate or deadline is set and it fires exactly 34 ticks later.
     * The remote view begins at once so the client can show the aircraft during the wait.
     */
    public static void startPrecisionControl(ServerPlayer player, TacticalUnitEntity unit) {
        if (busy(player) || !player.isAlive() || unit.isRemoved()) {
            return;
        }
        player.stopUsingItem();
        CALLS.put(player.getUUID(), new CallIn(player, player.serverLevel(), StreakReward.PRECISION_AIRSTRIKE,
                false, false, player.serverLevel().getGameTime() + 34L, unit));
        RemoteViewSubscriptions.begin(player, unit);
        StreakNetwork.send(player, new StreakPresentationPayload("precision_airstrike", "remote_call", 34));
    }

    /**
     * Turns a unit into a player-driven session. It snapshots the player's body, sets the starting
     * camera angles for the unit kind, registers the session, and then starts the remote view,
     * voice, entry animation and first HUD frame. It does nothing if the player cannot control
     * right now or the unit is missing or removed.
     */
    public static void startSession(ServerPlayer player, TacticalUnitEntity unit) {
        if (!player.isAlive() || player.isSpectator() || mgbDetonating(player.serverLevel()) || busy(player) || unit == null || unit.isRemoved()) {
            return;
        }
        // Precision aircraft can be steered only with the smart upgrade. Without it the remote
        // view opened by startPrecisionControl is closed and the client presentation reset.
        if (unit.kind() == TacticalUnitEntity.Kind.PRECISION && !ResearchEffects.has(unit, "precision_airstrike.smart")) {
            unit.remotePrecision(false);
            RemoteViewSubscriptions.end(player);
            StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
            return;
        }
        // The player's current position becomes the anchor the body is pinned to for the rest of
        // the session.
        Session session = new Session(player, unit, player.position());
        session.yaw = player.getYRot();
        session.pitch = unit.kind() == TacticalUnitEntity.Kind.CRUISE ? 60.0F
                : unit.kind() == TacticalUnitEntity.Kind.WHEELSON ? 15.0F : 0.0F;
        // Aims the camera from the unit's eyes at its centre point, using Minecraft's yaw
        // convention atan2(-dx, dz). Example: offset (0, -10, 10) gives yaw 0 and pitch
        // -atan2(-10, 10) = 45, which looks down toward the target.
        if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP || unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                || unit.kind() == TacticalUnitEntity.Kind.PRECISION) {
            Vec3 aim = unit.center.subtract(unit.getEyePosition());
            session.yaw = (float) (Math.atan2(-aim.x, aim.z) * 180.0 / Math.PI);
            session.pitch = (float) -(Math.atan2(aim.y, aim.horizontalDistance()) * 180.0 / Math.PI);
        }
        // The gunship's camera is set to its side-mount yaw, and pitch is kept within the mount's
        // limits.
        if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) {
            session.yaw = GunshipFlight.mountYaw(unit.flightYaw());
            session.pitch = GunshipFlight.clampPitch(session.pitch);
        }
        // The Wheelson's 128-block leash in tick is measured from this point.
        if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON) unit.center = player.position();
        // Precision control has no entry intro; other kinds take their entry length from
        // StreakTimings.
        int intro = unit.kind() == TacticalUnitEntity.Kind.PRECISION ? 0 : StreakTimings.entry(rewardId(unit.kind()));
        if (unit.kind() == TacticalUnitEntity.Kind.CRUISE) {
            // Height above ground, less 18 blocks, sets the intro dive pitch. The clock starts at
            // zero so the scripted launch path begins with the session.
            double room = unit.getY() - ground(player.serverLevel(), unit.position()).y - 18.0;
            session.cruiseIntroPitch = NativeCruiseFlight.pitch(room);
            session.yaw = unit.heading;
            session.pitch = session.cruiseIntroPitch;
            unit.flightOrientation(unit.heading, session.cruiseIntroPitch);
            unit.cruiseClock(0);
        }
        // Until introUntil, tick discards all player input for this session.
        session.introUntil = player.serverLevel().getGameTime() + intro;
        // Must come before sendView, which sends nothing unless SESSIONS holds this exact session.
        SESSIONS.put(player.getUUID(), session);
        unit.autopilot = false;
        unit.getNavigation().stop();
        // Units that did not already get a radio report (for example from spawnChild or target)
        // start one here.
        if (unit.radioStrike == null) {
            StrikeRadioReports.track(unit, StrikeRadioReports.begin(player, NativeAudio.reward(unit)));
        }
        RemoteViewSubscriptions.begin(player, unit);
        NativeAudio.voice(player, rewardId(unit.kind()), "response_parallel");
        StreakNetwork.send(player, new StreakPresentationPayload(rewardId(unit.kind()), "entry", intro));
        sendView(session);
        player.stopUsingItem();
        // The body is frozen in place while the camera is elsewhere. endSession restores the
        // gravity flag and the offhand item saved in the Session.
        player.setNoGravity(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.setItemSlot(EquipmentSlot.OFFHAND, ZalvinexMod.CONTROLLER.get().getDefaultInstance());
    }

    /**
     * Takes one client input packet for the player's session. Non-finite numbers are dropped. A
     * session owned by a different ServerPlayer instance with the same UUID is aborted rather than
     * fed input.
     */
    public static void control(ServerPlayer player, TacticalControlPayload in) {
        if (!Float.isFinite(in.yaw()) || !Float.isFinite(in.pitch()) || !Float.isFinite(in.forward())
                || !Float.isFinite(in.strafe())) {
            return;
        }
        Session session = SESSIONS.get(player.getUUID());
        if (session != null && session.player != player) {
            abortSession(session.player);
            return;
        }
        // With no session, a first packet (sequence 0) with BOOST set moves the centre of every
        // on-station VTOL the player owns to the player's position.
        if (session == null) {
            if (in.sequence() != 0 || (in.flags() & TacticalControlPayload.BOOST) == 0) return;
            for (Entity entity : player.serverLevel().getAllEntities()) {
                if (entity instanceof TacticalUnitEntity e && e.kind() == TacticalUnitEntity.Kind.VTOL
                        && e.onStation() && player.getUUID().equals(e.ownerId)) {
                    e.center = player.position();
                    player.displayClientMessage(Component.translatable("message.zalvinex.vtol_move"), true);
                }
            }
            return;
        }
        // Packets are ordered by sequence: a repeated or older sequence is ignored, while sequence
        // 0 skips the ordering check.
        if (in.sequence() != 0 && in.sequence() <= session.lastSequence) return;
        if (in.sequence() != 0) session.lastSequence = in.sequence();
        session.lastInput = player.serverLevel().getGameTime();
        // Angle limits depend on the kind. The gunship is clamped around its flight yaw, the
        // cruise missile's pitch only wraps, the Wheelson is held to -45..60 and everything else
        // to -85..88 degrees.
        session.yaw = session.unit.kind() == TacticalUnitEntity.Kind.GUNSHIP
                ? GunshipFlight.clampYaw(in.yaw(), session.unit.flightYaw())
                : Mth.wrapDegrees(in.yaw());
        session.pitch = session.unit.kind() == TacticalUnitEntity.Kind.GUNSHIP ? GunshipFlight.clampPitch(in.pitch())
                : session.unit.kind() == TacticalUnitEntity.Kind.CRUISE ? Mth.wrapDegrees(in.pitch()) :
                Mth.clamp(in.pitch(), session.unit.kind() == TacticalUnitEntity.Kind.WHEELSON ? -45.0F : -85.0F,
                        session.unit.kind() == TacticalUnitEntity.Kind.WHEELSON ? 60.0F : 88.0F);
        // Movement axes are clamped to [-1, 1], so a client cannot ask for more than full speed.
        session.forward = Mth.clamp(in.forward(), -1, 1);
        session.strafe = Mth.clamp(in.strafe(), -1, 1);
        // Held inputs are replaced each packet; one-shot presses accumulate until the next tick consumes them.
        session.flags = in.flags() & TacticalControlPayload.HELD_MASK;
        session.actions |= in.flags() & TacticalControlPayload.ACTION_MASK;
    }

    /**
     * Normal end with the exit animation; auto asks a Wheelson to continue on autopilot.
     */
    public static void endSession(ServerPlayer player, boolean auto) {
        endSession(player, auto, true);
    }

    /**
     * Immediate end with no animation. Used for death, level changes, disabled rewards and server
     * stop.
     */
    public static void abortSession(ServerPlayer player) {
        endSession(player, false, false);
    }

    /**
     * Ends every session riding the given unit. It iterates a copy because endSession removes
     * entries from SESSIONS.
     */
    static void releaseDestroyedControl(TacticalUnitEntity unit, boolean animate) {
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (session.unit == unit) {
                endSession(session.player, false, animate);
            }
        }
    }

    /**
     * The single teardown for all three per-player maps. It removes the player's call, session and
     * pending target, restores the body, clears the HUD, plays or skips the exit animation, then
     * releases or discards the unit and refunds any call or map that was never used.
     */
    private static void endSession(ServerPlayer player, boolean auto, boolean animate) {
        Session existing = SESSIONS.get(player.getUUID());
        // When the stored session or call belongs to another player instance, only the instance
        // the player list currently holds may tear it down, so a stale object cannot end the live
        // player's state.
        if (existing != null && existing.player != player
                && player.serverLevel().getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        CallIn activeCall = CALLS.get(player.getUUID());
        if (activeCall != null && activeCall.player != player
                && player.serverLevel().getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
            return;
        }
        CallIn call = CALLS.remove(player.getUUID());
        Session session = SESSIONS.remove(player.getUUID());
        Pending pending = TARGETS.remove(player.getUUID());
        // Restores the instance that started the session, which can differ from the argument after
        // the guard above lets the current instance through.
        ServerPlayer body = session == null ? player : session.player;
        // Animations run only for a connected, living, non-spectator player who is still in the
        // level of every removed record; anything else falls back to a reset.
        animate &= player.isAlive() && !player.isSpectator()
                && player.connection != null && player.connection.isAcceptingMessages()
                && (call == null || call.level == player.serverLevel())
                && (session == null || session.unit.level() == player.serverLevel())
                && (pending == null || pending.level == player.serverLevel());
        if (!animate) StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
        if (session != null) {
            body.stopUsingItem();
            body.setNoGravity(session.previousGravity);
            body.setDeltaMovement(Vec3.ZERO);
            body.setItemSlot(EquipmentSlot.OFFHAND, session.previousOffhand);
        }
        // View id -1 tells the client to drop the tactical HUD.
        StreakNetwork.send(player, new TacticalViewPayload(-1, "", 0, 0, 0, false));
        if (animate && session != null) {
            String presentation = rewardId(session.unit.kind());
            StreakNetwork.send(player, new StreakPresentationPayload(
                    presentation, "exit", StreakTimings.exit(session.unit.kind() == TacticalUnitEntity.Kind.PRECISION
                    ? "wheelson_hs" : presentation)));
        } else if (animate && call != null) {
            StreakNetwork.send(player, new StreakPresentationPayload(call.nuclear ? "mgb" : call.reward.id(), "exit", 6));
        }
        try {
            RemoteViewSubscriptions.end(body);
        } finally {
            // In a finally block, so the unit is dealt with even if ending the remote view throws.
            if (session != null && !session.unit.isRemoved()) {
                // A crashing unit is only stopped. A Wheelson goes to autopilot only when auto was
                // requested and the body is alive. Precision always resumes autopilot. Chopper and
                // gunship fly away only on an animated end. Every other kind is discarded.
                if (session.unit.crashing()) {
                    session.unit.setDeltaMovement(Vec3.ZERO);
                } else if (session.unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                    session.unit.autopilot = auto && body.isAlive();
                    session.unit.setDeltaMovement(Vec3.ZERO);
                } else if (session.unit.kind() == TacticalUnitEntity.Kind.PRECISION) {
                    session.unit.autopilot = true;
                } else if (animate && (session.unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                        || session.unit.kind() == TacticalUnitEntity.Kind.GUNSHIP)) {
                    session.unit.beginDeparture();
                } else {
                    try {
                        // An animated end detonates a bomb drone (radius 5, damage 32) before it
                        // is removed. The inner finally still discards it if the blast throws.
                        if (animate && session.unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE) {
                            blast(session.unit, session.unit.position(), 5.0F, 32.0F);
                        }
                    } finally {
                        session.unit.discard();
                    }
                }
            }
        }
        // Calls that carry a unit only re-link an existing unit and are not refunded. tick removes
        // fired calls from CALLS before running them, so this refund reaches only calls that never
        // fired.
        if (call != null && call.unit == null) {
            if (call.nuclear) KillstreakService.refundMgb(player);
            else KillstreakService.refund(player, call.reward, call.bonus);
        }
        if (pending != null) {
            clearMapContacts(player, pending);
            KillstreakService.refund(player, pending.reward, pending.bonus);
        }
        // A departing unit keeps its radio report open.
        if (session != null && !session.unit.departing()) StrikeRadioReports.endControl(session.unit);
    }

    /**
     * Moves the gunship weapon selection one step at a time in the given direction, wrapping over
     * five slots. Slots 0–2 always qualify; 3 and 4 need research. Example: from slot 2 going
     * forward with no research, 3 and 4 are skipped and 0 is returned. From 0 going back,
     * floorMod(-1, 5) = 4 and 3 are skipped and 2 is returned.
     */
    private static int nextGunshipWeapon(TacticalUnitEntity unit, int selected, int direction) {
        for (int step = 1; step <= 5; step++) {
            int candidate = Math.floorMod(selected + step * direction, 5);
            if (candidate < 3 || candidate == 3 && ResearchEffects.has(unit, "gunship.coordination")
                    || candidate == 4 && ResearchEffects.has(unit, "gunship.iron_maiden")) {
                return candidate;
            }
        }
        return 0;
    }

    /**
     * Sends one HUD frame for a live session. Nothing is sent unless the session is still
     * registered, the player is alive and current in the player list, and the unit is not removed.
     */
    private static void sendView(Session session) {
        if (SESSIONS.get(session.player.getUUID()) != session || !session.player.isAlive()
                || session.unit.isRemoved()
                || session.player.serverLevel().getServer().getPlayerList()
                .getPlayer(session.player.getUUID()) != session.player) {
            return;
        }
        long now = session.player.serverLevel().getGameTime();
        int[] reloads = new int[3];
        // Ticks left on each of the three magazine reloads, never negative.
        for (int i = 0; i < 3; i++) reloads[i] = (int) Math.max(0, session.gunshipReload[i] - now);
        // For the gunship, cooldown is the larger of the selected weapon's reload (slots 0–2 only)
        // and its own next-shot time. Other kinds use the single nextShot.
        int cooldown = session.unit.kind() == TacticalUnitEntity.Kind.GUNSHIP
                ? Math.max(session.weapon < 3 ? reloads[session.weapon] : 0,
                (int) Math.max(0, session.gunshipNextShot[session.weapon] - now))
                : (int) Math.max(0, session.nextShot - now);
        // Precision shows time left in its attack window, counted from the end of its delay. Other
        // kinds show lifetime minus age.
        int remaining = session.unit.kind() == TacticalUnitEntity.Kind.PRECISION
                ? Math.max(0, PrecisionFlight.ATTACK_END - (session.unit.age - session.unit.delay)) : Math.max(0, session.unit.lifetime - session.unit.age);
        StreakNetwork.send(session.player, new TacticalViewPayload(session.unit.getId(),
                session.unit.kind().name().toLowerCase(Locale.ROOT), remaining, session.weapon,
                (int) (session.unit.getHealth() * 100f / session.unit.getMaxHealth()), session.thermal,
                session.unit.rockets, session.flares, session.yaw, session.pitch, cooldown,
                (int) Math.max(0, session.nextRocket - now), session.speed, reloads, session.gunshipAmmo,
                ResearchCombat.capabilities(session.unit)));
    }

    /**
     * Main per-tick driver. In order it resets state left by an old server, fires due calls,
     * renews chunk tickets, drives sessions, expires map selections, counts down nuclear strikes,
     * and every 20 ticks refreshes radar and every 10 ticks map contacts before ticking radio
     * reports.
     */
    public static void tick(MinecraftServer server) {
        if (lastServer != server) {
            SESSIONS.clear();
            TARGETS.clear();
            CALLS.clear();
            NUKES.clear();
            StrikeRadioReports.clear();
            AircraftAirspace.clear();
            lastServer = server;
        }
        // Iterates a copy because aborting or firing a call changes CALLS.
        for (CallIn call : List.copyOf(CALLS.values())) {
            ServerPlayer player = call.player;
            // Calls whose player died, turned spectator, changed level or was replaced, or whose
            // attached unit is gone, are aborted, which refunds unit-less calls.
            if (!player.isAlive() || player.isSpectator() || player.serverLevel() != call.level
                    || server.getPlayerList().getPlayer(player.getUUID()) != player
                    || call.unit != null && call.unit.isRemoved()) {
                abortSession(player);
                continue;
            }
            String reward = call.nuclear ? "mgb" : call.reward == null ? "" : call.reward.id();
            // A reward disabled in config while its call is pending is aborted and refunded.
            if (!StreakServerConfig.requireReward(player, reward)) {
                abortSession(player);
            } else if (call.level.getGameTime() >= call.due
                    && (call.audioDone || call.level.getGameTime() >= call.deadline)) {
                // Removed before running: startSession refuses a busy player, so the entry must be
                // gone for the Wheelson re-link and deployNow's session rewards to start. It also
                // keeps endSession from refunding a call that has already fired.
                CALLS.remove(player.getUUID());
                // The airspace check is repeated for new calls on the due tick; if it fails the
                // call is returned or refunded and the client reset.
                if (call.unit == null && !StreakAirspace.player(player, call.reward)) {
                    refundUnavailableCall(call);
                    StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
                    continue;
                }
                // The four dispatch cases are: a confirmed target action, a nuclear strike, a
                // re-link to an existing unit, or a plain reward deployment.
                if (call.action != null) {
                    call.action.run();
                } else if (call.nuclear) {
                    beginMgb(player);
                } else if (call.unit != null) {
                    startSession(player, call.unit);
                } else {
                    deployNow(player, call.reward, call.bonus);
                }
                KillstreakService.sendTerminalState(player, false);
            }
        }
        // Every 10 ticks, renews the chunk ticket of each live unit in every level, well inside
        // the ticket's 40-tick timeout.
        if (server.getTickCount() % 10 == 0) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof TacticalUnitEntity e && e.isAlive()) keepLoaded(e, e.position());
                }
            }
        }
        // Iterates a copy because ending a session removes it from SESSIONS.
        for (Session session : List.copyOf(SESSIONS.values())) {
            // Skips sessions that an earlier step in this tick ended or replaced.
            if (SESSIONS.get(session.player.getUUID()) != session) continue;
            ServerPlayer player = session.player;
            TacticalUnitEntity unit = session.unit;
            ServerLevel level = player.serverLevel();
            long time = level.getGameTime();
            // Death, spectating, a level change, a closed connection or a replaced player instance
            // aborts the session without animation.
            if (!player.isAlive() || player.isSpectator() || unit.level() != level || !player.connection.isAcceptingMessages()
                    || server.getPlayerList().getPlayer(player.getUUID()) != player) {
                abortSession(player);
                continue;
            }
            // A removed or departing unit ends the session with the normal exit animation.
            if (unit.isRemoved() || unit.departing()) {
                endSession(player, false); continue;
            }
            // A crashing unit takes no input; the HUD keeps updating every other tick until it is
            // removed.
            if (unit.crashing()) {
                if (time % 2 == 0) sendView(session);
                continue;
            }
            // More than 60 ticks without any input packet, three seconds at 20 ticks per second,
            // ends the session.
            if (time - session.lastInput > 60) { endSession(player, false); continue; }
            // The body is teleported back if it drifted more than 0.2 blocks (0.04 squared) from
            // the anchor. Its rotation is then forced back to the saved pose every tick.
            if (player.position().distanceToSqr(session.anchor) > 0.04) {
                player.connection.teleport(session.anchor.x, session.anchor.y, session.anchor.z, session.bodyYaw, session.bodyPitch);
            }
            player.setYRot(session.bodyYaw);
            player.setXRot(session.bodyPitch);
            player.yRotO = session.bodyYaw;
            player.xRotO = session.bodyPitch;
            player.yHeadRot = player.yHeadRotO = session.bodyHeadYaw;
            player.yBodyRot = player.yBodyRotO = session.bodyTorsoYaw;
            player.setDeltaMovement(Vec3.ZERO);
            // One-shot actions are taken for this tick and cleared, so each press acts once.
            int edge = session.actions;
            session.actions = 0;
            // If input has been silent for more than 4 ticks, held movement and flags are dropped
            // so the unit does not keep going on stale input.
            if (time - session.lastInput > 4) {
                session.flags = 0; session.forward = 0; session.strafe = 0;
            }
            // EXIT always ends the session. AUTO ends it only for a Wheelson, which is then handed
            // to autopilot.
            if ((edge & TacticalControlPayload.EXIT) != 0 || (edge & TacticalControlPayload.AUTO) != 0 && unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                endSession(player, unit.kind() == TacticalUnitEntity.Kind.WHEELSON);
                continue;
            }
            // While research combat has the unit disabled, introUntil moves forward one tick per
            // tick, so the intro time left is kept rather than used up.
            if (ResearchCombat.disabled(unit)) {
                session.introUntil += 1L;
                if (time % 2 == 0) sendView(session);
                continue;
            }
            // During the intro, held and one-shot input are both discarded.
            if (time < session.introUntil) {
                session.flags = 0; session.forward = 0; session.strafe = 0; edge = 0;
            }
            if ((edge & TacticalControlPayload.THERMAL) != 0 && unit.kind() != TacticalUnitEntity.Kind.CRUISE) session.thermal = !session.thermal;
            // Finished reloads refill that magazine from the weapon profile and play the caliber
            // callout (25, 40 or 105).
            for (int i = 0; i < 3; i++) {
                if (session.gunshipReload[i] > 0 && time >= session.gunshipReload[i]) {
                    session.gunshipAmmo[i] = StreakWeaponProfiles.MAGAZINE[i];
                    session.gunshipReload[i] = 0;
                    NativeAudio.voice(player, "gunship", "reload" + (i == 0 ? "25" : i == 1 ? "40" : "105"));
                }
            }
            if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) {
                // Drops back to slot 0 if the research for the selected slot 3 or 4 is no longer
                // present.
                if (session.weapon == 3 && !ResearchEffects.has(unit, "gunship.coordination")
                        || session.weapon == 4 && !ResearchEffects.has(unit, "gunship.iron_maiden")) session.weapon = 0;
                if ((edge & TacticalControlPayload.CYCLE) != 0) session.weapon = nextGunshipWeapon(unit, session.weapon, 1);
                if ((edge & TacticalControlPayload.CYCLE_BACK) != 0) session.weapon = nextGunshipWeapon(unit, session.weapon, -1);
                if ((edge & TacticalControlPayload.WEAPON_1) != 0) session.weapon = 0;
                if ((edge & TacticalControlPayload.WEAPON_2) != 0) session.weapon = 1;
                if ((edge & TacticalControlPayload.WEAPON_3) != 0) session.weapon = 2;
                if ((edge & TacticalControlPayload.WEAPON_4) != 0 && ResearchEffects.has(unit, "gunship.coordination")) session.weapon = 3;
                if ((edge & TacticalControlPayload.WEAPON_5) != 0 && ResearchEffects.has(unit, "gunship.iron_maiden")) session.weapon = 4;
            }
            // Chopper flares: three per session with a 100-tick cooldown. Rockets from other
            // owners within 48 blocks are sent toward a point 30 blocks along +x and +z and 20
            // blocks below the chopper.
            if ((edge & TacticalControlPayload.FLARES) != 0 && session.flares > 0 && time >= session.nextFlare
                    && unit.kind() == TacticalUnitEntity.Kind.CHOPPER) {
                session.flares--; session.nextFlare = time + 100L;
                NativeAudio.voice(player, "chopper_gunner", "flares");
                NativeFxDelivery.emit(level, "flares", unit.position(), 8);
                level.sendParticles(ParticleTypes.END_ROD, unit.getX(), unit.getY(), unit.getZ(), 20, 8.0, 3.0, 8.0, 0.12);
                level.sendParticles(ParticleTypes.FLAME, unit.getX(), unit.getY(), unit.getZ(), 15, 5.0, 3.0, 5.0, 0.15);
                for (Entity ent : level.getAllEntities()) {
                    if (ent instanceof TacticalUnitEntity rocket && rocket.kind() == TacticalUnitEntity.Kind.ROCKET
                            && !player.getUUID().equals(rocket.ownerId) && rocket.distanceToSqr(unit) < 48.0 * 48.0)
                        rocket.center = unit.position().add(30, -20, 30);
                }
            }
            if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) {
                // During the gunship intro the camera pitch points at the player's body while yaw
                // stays on the mount. Afterwards both are kept within the mount limits.
                if (time < session.introUntil) {
                    Vec3 aim = player.position().subtract(unit.getEyePosition());
                    session.yaw = GunshipFlight.mountYaw(unit.flightYaw());
                    session.pitch = (float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance()));
                }
                session.yaw = GunshipFlight.clampYaw(session.yaw, unit.flightYaw());
                session.pitch = GunshipFlight.clampPitch(session.pitch);
            }
            // The Wheelson aims its turret at the point under the crosshair, not along the raw
            // view ray.
            Vec3 wheelsonAim = unit.kind() == TacticalUnitEntity.Kind.WHEELSON ? wheelsonDirection(session) : null;
            if (wheelsonAim != null) {
                unit.aim((float) Math.toDegrees(Math.atan2(-wheelsonAim.x, wheelsonAim.z)),
                        (float) -Math.toDegrees(Math.atan2(wheelsonAim.y, wheelsonAim.horizontalDistance())));
            } else unit.aim(session.yaw, session.pitch);
            session.speed = 0.0F;
            Vec3 forward = Vec3.directionFromRotation(0, session.yaw);
            Vec3 side = Vec3.directionFromRotation(0, session.yaw + 90);
            // During entry the chopper follows a scripted path. Example: introUntil 1100 and a
            // 100-tick entry at time 1030 give elapsed tick 30.
            boolean chopperEntering = unit.kind() == TacticalUnitEntity.Kind.CHOPPER && time < session.introUntil;
            if (chopperEntering) {
                int duration = StreakTimings.entry("chopper_gunner");
                session.speed = ChopperIngress.tick(unit,
                        (int) (time - (session.introUntil - duration)), duration);
            }
            // Free movement for bomb drones, choppers after entry, and Wheelsons. Base speeds are
            // 0.65, 0.55 and 0.23 blocks per tick, multiplied by 1.6 with BOOST.
            if (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE || unit.kind() == TacticalUnitEntity.Kind.CHOPPER && !chopperEntering
                    || unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                double speed = unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE ? .65
                        : unit.kind() == TacticalUnitEntity.Kind.WHEELSON ? .23 : .55;
                if ((session.flags & TacticalControlPayload.BOOST) != 0) speed *= 1.6;
                Vec3 motion = forward.scale(session.forward * speed).add(side.scale(session.strafe * speed));
                // Caps diagonal input. Full forward plus full strafe would be about 1.41 times
                // speed, so the vector is scaled back to speed.
                if (motion.lengthSqr() > speed * speed) motion = motion.normalize().scale(speed);
                // The Wheelson steers like a vehicle: strafe turns the heading by up to 4 degrees
                // per tick and forward drives along that heading.
                if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                    unit.getNavigation().stop();
                    unit.heading = Mth.wrapDegrees(unit.heading + session.strafe * 4.0F);
                    motion = Vec3.directionFromRotation(0, unit.heading).scale(session.forward * speed);
                }
                if (unit.kind() != TacticalUnitEntity.Kind.WHEELSON) {
                    // Vertical lift is added after the horizontal cap: 0.45 per tick for the drone
                    // (times 1.6 with BOOST) and 0.32 for the chopper.
                    double lift = unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE ? .45 : .32;
                    if (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE && (session.flags & TacticalControlPayload.BOOST) != 0) lift *= 1.6;
                    motion = motion.add(0, ((session.flags & TacticalControlPayload.UP) != 0 ? lift : 0) - ((session.flags & TacticalControlPayload.DOWN) != 0 ? lift : 0), 0);
                }
                Vec3 next = unit.position().add(motion);
                // Motion is zeroed when the step would end more than 128 blocks from the unit's
                // centre; for the chopper the centre is taken at its flight altitude.
                if (next.distanceToSqr(unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                        ? unit.airPosition(unit.center) : unit.center) > 128.0 * 128.0) motion = Vec3.ZERO;
                if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON) {
                    // The Wheelson keeps its own vertical velocity so it stays on the ground;
                    // speed is reported in blocks per second, per-tick length times 20.
                    unit.setDeltaMovement(motion.x, unit.getDeltaMovement().y, motion.z);
                    unit.setYRot(unit.heading);
                    session.speed = (float) motion.length() * 20.0F;
                } else if (level.noCollision(unit, unit.getBoundingBox().move(motion))
                        && next.y > level.getMinBuildHeight() + 2 && next.y < level.getMaxBuildHeight() - 3) {
                    unit.flight(next);
                    if (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE) unit.setYRot(session.yaw);
                    session.speed = (float) motion.length() * 20.0F;
                }
            }
            // Cruise missile flight. While the intro runs, the missile follows a scripted path
            // from the launch point; afterwards it flies straight along the camera at 1.5 blocks
            // per tick, or 2.8 once boosted. The first FIRE after the intro starts the one-time
            // boost.
            if (unit.kind() == TacticalUnitEntity.Kind.CRUISE) {
                boolean entering = time < session.introUntil;
                if (!entering && !session.cruiseBoosting && (session.flags & TacticalControlPayload.FIRE) != 0) {
                    session.cruiseBoosting = true;
                    sound(level, unit.position(), StreakSounds.CRUISE_BOOST.get(), .8f, 1);
                    StreakNetwork.send(player, new StreakImpactPayload(.75f));
                }
                float flightPitch = entering ? session.cruiseIntroPitch : session.pitch;
                float flightYaw = entering ? unit.heading : session.yaw;
                // Counts from 1 over the last 60 ticks before introUntil. With a 60-tick intro the
                // first session tick reads 1.
                int introClock = (int) (time - (session.introUntil - 60L)) + 1;
                Vec3 step = entering
                        ? NativeCruiseFlight.position(session.cruiseLaunch, unit.heading,
                        session.cruiseIntroPitch, introClock).subtract(unit.position())
                        : Vec3.directionFromRotation(flightPitch, flightYaw).scale(session.cruiseBoosting ? 2.8 : 1.5);
                unit.cruiseClock(entering ? introClock : NativeCruiseFlight.DURATION);
                // The launch shell is released once, at intro clock 24, the first whole tick at or
                // past 23.33.
                if (entering && !session.cruiseShellReleased
                        && introClock >= 23.333334F) {
                    session.cruiseShellReleased = true;
                    NativeFxDelivery.emit(level, "cruise", unit.position().add(step), 1.8F);
                }
                session.speed = (float) step.length() * 20.0F;
                // Any block or fluid on the next step, or falling below min build height + 2,
                // detonates the missile (radius 22, damage 180) and ends the session.
                BlockHitResult hit = level.clip(new ClipContext(unit.position(), unit.position().add(step),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, unit));
                if (hit.getType() != HitResult.Type.MISS || unit.getY() < level.getMinBuildHeight() + 2) {
                    blast(unit, impactPosition(hit), 22.0F, 180.0F);
                    unit.discard();
                    endSession(player, false);
                    continue;
                }
                Vec3 previous = unit.position();
                unit.flight(previous.add(step));
                unit.aim(flightYaw, flightPitch);
                unit.flightOrientation(flightYaw, flightPitch);
                Vec3 exhaust = previous.subtract(step.normalize().scale(1.3));
                // Exhaust is drawn after the intro and during intro clocks up to 23 and from 33 to
                // 58.
                if (!entering || introClock < 23.333334F
                        || introClock >= 32.666668F && introClock < 59.0F) {
                    level.sendParticles(ParticleTypes.FLAME, exhaust.x, exhaust.y, exhaust.z, 2, .06, .06, .06, 0.015);
                    level.sendParticles(ParticleTypes.SMOKE, exhaust.x, exhaust.y, exhaust.z, 2, .1, .1, .1, 0);
                }
            }
            // Movement code above can remove the unit, so this is checked again before firing.
            if (unit.isRemoved()) { endSession(player, false); continue; }
            // The gunship keeps one cooldown per weapon slot; every other kind shares a single
            // nextShot.
            if ((session.flags & TacticalControlPayload.FIRE) != 0 && time >= (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP
                    ? session.gunshipNextShot[session.weapon] : session.nextShot)) {
                Vec3 direction = wheelsonAim != null ? wheelsonAim : Vec3.directionFromRotation(session.pitch, session.yaw);
                // For a bomb drone, FIRE detonates it on the spot and ends the session.
                if (unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE) {
                    blast(unit, unit.position(), 5.0F, 32.0F);
                    unit.discard();
                    endSession(player, false);
                    continue;
                }
                // Explosive rounds out to 180 blocks. The Wheelson fires every 2 ticks; the
                // chopper fires every 2 ticks with the shadow upgrade and at the profile interval
                // otherwise.
                if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON
                        || unit.kind() == TacticalUnitEntity.Kind.CHOPPER) {
                    boolean rover = unit.kind() == TacticalUnitEntity.Kind.WHEELSON;
                    session.nextShot = time + (rover ? 2 : ResearchEffects.has(unit, "chopper_gunner.shadow") ? 2 : StreakWeaponProfiles.CHOPPER_FIRE_INTERVAL);
                    Vec3 muzzle = rover ? WheelsonMount.muzzle(unit, unit.aimYaw(), unit.aimPitch()) : unit.getEyePosition();
                    explosiveFire(unit, muzzle, direction, 180.0, rover ? 6.0F : StreakWeaponProfiles.CHOPPER_DIRECT_DAMAGE,
                            rover ? 2.2F : 2.5F, rover ? 8.0F : StreakWeaponProfiles.CHOPPER_BLAST_DAMAGE);
                }
                // Precision fire every 3 ticks out to 1024 blocks. Rounds leave the cannon muzzle
                // aimed at the point under the camera crosshair, and all damage comes from the
                // radius-4 blast.
                if (unit.kind() == TacticalUnitEntity.Kind.PRECISION) {
                    session.nextShot = time + 3;
                    Vec3 muzzle = PrecisionCannonMount.muzzle(unit);
                    explosiveFire(unit, muzzle, convergedDirection(session, unit.getEyePosition(), muzzle, 1024.0),
                            1024.0, 0.0F, 4.0F, 24.0F);
                }
                // Slot 3 traces up to 768 blocks. A trace that stops short of that range is a real
                // hit; a successful coordination sets a 200-tick cooldown and anything else sets
                // 20.
                if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && session.weapon == 3) {
                    Vec3 target = trace(level, unit.getEyePosition(), direction, 768.0, unit);
                    boolean valid = target.distanceToSqr(unit.getEyePosition()) < 768.0 * 768.0 - 0.01;
                    session.gunshipNextShot[3] = time + (valid && ResearchOrdnance.coordinate(unit, target, session.yaw)
                            ? 200L : 20L);
                }
                // Magazine weapons fire only while ammo is left and no reload is running. Slot 0
                // fires explosive rounds, slot 1 a zero-damage hitscan followed by a blast where
                // it hits, and slot 2 spawns a gravity-free 105mm shell.
                if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && session.weapon < 3
                        && session.gunshipReload[session.weapon] == 0 && session.gunshipAmmo[session.weapon] > 0) {
                    int weapon = session.weapon;
                    session.gunshipNextShot[weapon] = time + StreakWeaponProfiles.FIRE_INTERVAL[weapon];
                    if (weapon == 0) {
                        explosiveFire(unit, unit.getEyePosition(), direction, 256.0, 8.0F, 3.0F, 12.0F);
                    } else if (weapon == 1) {
                        unit.noteShot();
                        Vec3 impact = hitscan(player, unit, unit.getEyePosition(), direction, 256.0, 0.0F, false);
                        // Only a hit short of the full 256 blocks gets a blast; a shot into empty
                        // air gets none.
                        if (unit.getEyePosition().distanceToSqr(impact) < 256.0 * 256.0 - 0.01) blast(unit, impact, 5.0F, 45.0F);
                    } else {
                        Vec3 impact = trace(level, unit.getEyePosition(), direction, 320.0, unit);
                        // The shell starts 4 blocks ahead of the eyes, moves 5 blocks per tick
                        // toward the traced point and lives 120 ticks.
                        TacticalUnitEntity shell = spawnChild(unit, TacticalUnitEntity.Kind.ROCKET,
                                unit.getEyePosition().add(direction.scale(4.0)), impact, 120, session.yaw, 0,
                                "105mm", direction.scale(5.0));
                        shell.setNoGravity(true);
                        unit.noteShot();
                        AircraftFireEffects.shot(unit, unit.getEyePosition(), 2);
                        AircraftFireEffects.rocketLaunch(shell);
                    }
                    // Emptying the magazine starts that weapon's reload timer; tick refills it
                    // when the timer runs out.
                    if (--session.gunshipAmmo[weapon] == 0) {
                        session.gunshipReload[weapon] = time + StreakWeaponProfiles.RELOAD_TICKS[weapon];
                        String caliber = weapon == 0 ? "25" : weapon == 1 ? "40" : "105";
                        sound(level, unit.position(), NativeAudio.sfx("gunship" + caliber + "_reload",
                                StreakSounds.RADIO.get()), .65f, 1);
                    }
                }
            }
            // The charlie upgrade makes chopper rockets unlimited. Other kinds spend one rocket
            // per shot.
            boolean unlimited = unit.kind() == TacticalUnitEntity.Kind.CHOPPER && ResearchEffects.has(unit, "chopper_gunner.charlie");
            // Rockets are a one-shot action: the chopper always qualifies, the cruise missile
            // needs hellfire, and the gunship needs slot 4 selected with iron_maiden.
            if ((edge & TacticalControlPayload.SECONDARY) != 0 && time >= session.nextRocket && (unit.kind() == TacticalUnitEntity.Kind.CHOPPER
                    || unit.kind() == TacticalUnitEntity.Kind.CRUISE && ResearchEffects.has(unit, "cruise_missile.hellfire")
                    || unit.kind() == TacticalUnitEntity.Kind.GUNSHIP && session.weapon == 4
                    && ResearchEffects.has(unit, "gunship.iron_maiden"))
                    && (unlimited || unit.rockets > 0)) {
                session.nextRocket = time;
                if (!unlimited) unit.rockets--;
                ResearchOrdnance.rocket(unit, session.yaw, session.pitch);
            }
            if (unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) session.speed = GunshipFlight.speed();
            // The HUD is sent every other tick, and also on any tick with a button press so the
            // press shows at once.
            if (time % 2 == 0 || edge != 0) sendView(session);
        }
        // Map selections: an offline player's entry is dropped without refund, a dead, spectating
        // or moved player is aborted with a refund, and an entry older than 1200 ticks is refunded
        // and closed.
        for (Map.Entry<UUID, Pending> entry : List.copyOf(TARGETS.entrySet())) {
            Pending pending = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                TARGETS.remove(entry.getKey());
            } else if (!player.isAlive() || player.isSpectator() || player.serverLevel() != pending.level) {
                abortSession(player);
            } else if (player.serverLevel().getGameTime() - pending.created > 1200L) {
                TARGETS.remove(entry.getKey());
                StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
                clearMapContacts(player, pending);
                KillstreakService.refund(player, pending.reward, pending.bonus);
            }
        }
        for (Map.Entry<ServerLevel, NuclearStrike> entry : List.copyOf(NUKES.entrySet())) {
            NuclearStrike strike = entry.getValue();
            // A strike still counting down is cancelled if MGB is disabled in config. syncMgb then
            // tells every player in the level there is no strike.
            if (strike.remaining > 0 && !StreakServerConfig.rewardEnabled(server, "mgb")) {
                NUKES.remove(entry.getKey(), strike);
                for (ServerPlayer player : List.copyOf(entry.getKey().players())) syncMgb(player);
                continue;
            }
            // remaining starts at 200. The countdown goes out every 10 ticks down to zero; at zero
            // controls are interrupted and the detonation effect plays; at -20 the damage lands.
            // From launch to damage is 220 ticks.
            int left = --strike.remaining;
            ServerLevel level = entry.getKey();
            if (left >= 0 && left % 10 == 0) {
                for (ServerPlayer player : List.copyOf(level.players())) sendMgb(player, strike);
            }
            if (left == 0) {
                interruptLevelControls(level);
                for (ServerPlayer player : List.copyOf(level.players())) {
                    StreakNetwork.send(player, new MgbEffectPayload(level.dimension().location(), strike.id, 0,
                            strike.center.x, strike.center.y, strike.center.z));
                    StreakNetwork.send(player, new StreakImpactPayload(3));
                }
            }
            // Removed in finally so a strike cannot stay stuck if damage throws. remove(key,
            // value) leaves the entry alone if a different strike has already replaced it.
            if (left <= -20) {
                try {
                    applyMgbDamage(level);
                } finally {
                    NUKES.remove(level, strike);
                }
            }
        }
        if (server.getTickCount() % 20 == 0) updateRadar(server);
        if (server.getTickCount() % 10 == 0) updateMapContacts(server);
        StrikeRadioReports.tick(server);
    }

    /**
     * Aborts every session, call and map selection of players in the level, without animation.
     */
    private static void interruptLevelControls(ServerLevel level) {
        for (ServerPlayer player : List.copyOf(level.players())) abortSession(player);
    }

    /**
     * Kills every living player and Enemy in the level with 100000 generic damage. Victims are
     * gathered first, then sessions are ended, then each victim is checked again so that anything
     * the teardown removed or killed is skipped.
     */
    private static void applyMgbDamage(ServerLevel level) {
        List<LivingEntity> victims = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living && living.isAlive()
                    && (entity instanceof ServerPlayer || entity instanceof Enemy)) {
                victims.add(living);
            }
        }
        interruptLevelControls(level);
        for (LivingEntity victim : victims) {
            if (victim.level() == level && !victim.isRemoved() && victim.isAlive()) {
                victim.hurt(level.damageSources().genericKill(), 100000.0F);
            }
        }
    }

    /**
     * Clears tactical state after respawn and returns the client's view to the player's own body.
     */
    public static void resetAfterRespawn(ServerPlayer player) {
        abortSession(player);
        RemoteViewSubscriptions.restoreBodyView(player);
    }

    /**
     * Aborts the players stored in sessions first, since they may be instances the player list no
     * longer holds, then every online player, and then clears all shared state.
     */
    public static void stop(MinecraftServer server) {
        for (Session session : List.copyOf(SESSIONS.values())) abortSession(session.player);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) abortSession(player);
        SESSIONS.clear();
        TARGETS.clear();
        CALLS.clear();
        NUKES.clear();
        StrikeRadioReports.clear();
        AircraftAirspace.clear();
        lastServer = null;
    }

    /**
     * Opens the targeting map. The selection is registered first so sendMapContacts can read it. A
     * width x width grid centred on the player is sampled; cells in unloaded chunks or outside the
     * world border get height Integer.MIN_VALUE and no colour.
     */
    public static void openMap(ServerPlayer player, StreakReward reward, boolean bonus) {
        TARGETS.put(player.getUUID(), new Pending(reward, bonus, player.serverLevel(), player.serverLevel().getGameTime(), player.blockPosition()));
        int width = TacticalMapPayload.WIDTH;
        int[] colors = new int[width * width];
        int[] heights = new int[width * width];
        ServerLevel level = player.serverLevel();
        for (int z = 0; z < width; z++) for (int x = 0; x < width; x++) {
            int bx = player.getBlockX() + x - TacticalMapPayload.RADIUS;
            int bz = player.getBlockZ() + z - TacticalMapPayload.RADIUS;
            int i = z * width + x;
            BlockPos at = new BlockPos(bx, 0, bz);
            if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)) {
                heights[i] = Integer.MIN_VALUE;
                continue;
            }
            // The heightmap gives the first free y above the surface; minus 1 is the surface
            // block, whose map colour fills the cell.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1;
            at = new BlockPos(bx, y, bz);
            heights[i] = y;
            colors[i] = level.getBlockState(at).getMapColor(level, at).col;
        }
        StreakNetwork.send(player, new TacticalMapPayload(reward.id(), player.getBlockX(), player.getBlockZ(), width, colors, heights));
        sendMapContacts(player, TARGETS.get(player.getUUID()));
    }

    /**
     * Checks a map confirmation. Bad input answers false and leaves the map open for another try;
     * only cancel or success close it. On success a CallIn is queued whose action checks airspace
     * again when it fires and then spawns the aircraft.
     */
    public static void target(ServerPlayer player, TacticalTargetPayload in) {
        Pending pending = TARGETS.get(player.getUUID());
        if (pending == null) {
            StreakNetwork.send(player, new TacticalTargetResultPayload(false));
            return;
        }
        if (in.cancel()) {
            TARGETS.remove(player.getUUID());
            StreakNetwork.send(player, new StreakPresentationPayload("", "reset", 0));
            clearMapContacts(player, pending);
            KillstreakService.refund(player, pending.reward, pending.bonus);
            return;
        }
        if (!player.isAlive() || player.level() != pending.level) {
            StreakNetwork.send(player, new TacticalTargetResultPayload(false));
            return;
        }
        // SAE takes three points and headings; every other map reward takes one. Points arrive as
        // flat x, z pairs.
        int count = pending.reward == StreakReward.SAE ? 3 : 1;
        if (in.points().length != count * 2 || in.headings().length != count) {
            StreakNetwork.send(player, new TacticalTargetResultPayload(false));
            return;
        }
        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int x = in.points()[i * 2], z = in.points()[i * 2 + 1];
            // Each point must be within RADIUS of the map origin on both axes. The long cast keeps
            // the subtraction from overflowing on extreme ints.
            if (!Float.isFinite(in.headings()[i]) || Math.abs((long) x - pending.origin.getX()) > TacticalMapPayload.RADIUS || Math.abs((long) z - pending.origin.getZ()) > TacticalMapPayload.RADIUS) {
                StreakNetwork.send(player, new TacticalTargetResultPayload(false));
                return;
            }
            BlockPos at = new BlockPos(x, 0, z);
            if (!pending.level.hasChunkAt(at) || !pending.level.getWorldBorder().isWithinBounds(at)) {
                StreakNetwork.send(player, new TacticalTargetResultPayload(false));
                return;
            }
            // Points snap to the centre of their block column at ground height.
            points.add(ground(pending.level, new Vec3(x + .5, 0, z + .5)));
        }
        for (int i = 0; i < points.size(); i++) {
            if (!StreakAirspace.target(player, pending.reward, points.get(i), in.headings()[i])) {
                StreakNetwork.send(player, new TacticalTargetResultPayload(false));
                return;
            }
        }
        TARGETS.remove(player.getUUID());
        // Headings and the research mask are captured now, so the action spawns with the state at
        // confirmation rather than at firing.
        float[] headings = in.headings().clone();
        ResearchMask upgrades = ResearchSystem.activeUpgrades(player);
        queueCall(new CallIn(player, player.serverLevel(), pending.reward, pending.bonus, false,
                player.serverLevel().getGameTime() + StreakTimings.confirmed(pending.reward.id()), null, () -> {
            for (int i = 0; i < points.size(); i++) {
                // Airspace can change during the confirm delay, so each point is checked again and
                // the streak is refunded if any fails.
                if (!StreakAirspace.target(player, pending.reward, points.get(i), headings[i])) {
                    KillstreakService.refund(player, pending.reward, pending.bonus);
                    return;
                }
            }
            NativeAudio.call(player, pending.reward.id());
            UUID report = StrikeRadioReports.begin(player, pending.reward.id());
            if (pending.reward == StreakReward.SAE || pending.reward == StreakReward.STEALTH_BOMBER) {
                ResearchOrdnance.squadron(player, pending.reward == StreakReward.SAE
                                ? TacticalUnitEntity.Kind.SAE : TacticalUnitEntity.Kind.STEALTH,
                        points, headings, report, upgrades);
            } else {
                // VTOLs spawn 40 blocks above ground and are staggered 20 ticks apart by index.
                for (int i = 0; i < points.size(); i++) {
                    Vec3 c = ground(player.serverLevel(), points.get(i));
                    TacticalUnitEntity unit = spawnConfigured(player, TacticalUnitEntity.Kind.VTOL,
                            c.add(0, 40, 0), c, 1200, Mth.wrapDegrees(headings[i]), i * 20, "", Vec3.ZERO);
                    ResearchEffects.select(unit, upgrades);
                    StrikeRadioReports.track(unit, report);
                }
            }
        }));
        clearMapContacts(player, pending);
        StreakNetwork.send(player, new StreakPresentationPayload(pending.reward.id(), "confirmed",
                StreakTimings.confirmed(pending.reward.id())));
        StreakNetwork.send(player, new TacticalTargetResultPayload(true));
        KillstreakService.sendTerminalState(player, false);
    }

    /**
     * Designator use for precision and mortar strikes. It returns false without queuing when
     * activation or airspace refuses. When the one-tick call fires, the action checks airspace
     * again and hands the designator back if it fails.
     */
    public static boolean designate(ServerPlayer player, StreakReward reward, Vec3 point) {
        if (!ResearchEffects.allowActivation(player)) return false;
        if (!StreakAirspace.target(player, reward, point, player.getYRot())) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        Vec3 c = ground(level, point);
        float heading = player.getYRot();
        ResearchMask upgrades = ResearchSystem.activeUpgrades(player);
        queueCall(new CallIn(player, level, reward, false, false, level.getGameTime() + 1L, null, () -> {
            if (!StreakAirspace.target(player, reward, point, heading)) {
                KillstreakService.giveItem(player, TacticalEquipmentItem.stack("designator", reward.id()));
                return;
            }
            NativeAudio.call(player, reward.id());
            UUID report = StrikeRadioReports.begin(player, reward.id());
            // Ground height is read again when firing, in case terrain changed during the delay.
            Vec3 actualCenter = ground(level, point);
            if (reward == StreakReward.PRECISION_AIRSTRIKE) {
                ResearchOrdnance.precision(player, actualCenter, heading, report, upgrades, true);
            } else if (reward == StreakReward.MORTAR_STRIKE) {
                ResearchOrdnance.mortar(player, actualCenter, heading, report, upgrades);
            }
        }));
        level.sendParticles(ParticleTypes.DUST_PLUME, c.x, c.y, c.z, 15, 0.5, 0.3, 0.5, 0.03);
        return true;
    }

    /**
     * Throws a smoke marker from 0.4 blocks ahead of the eyes with 1.15 times the look vector plus
     * 0.12 upward. The reward id rides as cargo, and the thrower's entity id is recorded on the
     * marker.
     */
    public static void throwMarker(ServerPlayer player, StreakReward reward) {
        if (!StreakServerConfig.requireReward(player, reward.id())) return;
        Vec3 direction = player.getLookAngle();
        TacticalUnitEntity marker = spawnConfigured(player, TacticalUnitEntity.Kind.SMOKE_MARKER,
                player.getEyePosition().add(direction.scale(.4)), player.position(), 640,
                player.getYRot(), 0, reward.id(), direction.scale(1.15).add(0, .12, 0));
        marker.markerOwnerEntityId = player.getId();
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Care package, emergency airdrop and juggernaut drop. A refused target gives the marker back.
     * Otherwise a one-tick call spawns a delivery aircraft 300 blocks toward negative x and 48
     * above the ground point, with a 260-tick life and cargo chosen by reward.
     */
    public static void airdrop(ServerPlayer player, StreakReward reward, Vec3 at) {
        if (!StreakServerConfig.requireReward(player, reward.id())) return;
        if (!StreakAirspace.target(player, reward, at, player.getYRot())) {
            KillstreakService.giveItem(player, TacticalEquipmentItem.stack("drop_marker", reward.id()));
            return;
        }
        float heading = player.getYRot();
        queueCall(new CallIn(player, player.serverLevel(), reward, false, false,
                player.serverLevel().getGameTime() + 1L, null, () -> {
            if (!StreakAirspace.target(player, reward, at, heading)) {
                KillstreakService.giveItem(player, TacticalEquipmentItem.stack("drop_marker", reward.id()));
                return;
            }
            NativeAudio.call(player, reward.id());
            Vec3 c = ground(player.serverLevel(), at);
            TacticalUnitEntity delivery = spawnConfigured(player, TacticalUnitEntity.Kind.DELIVERY,
                    c.add(-300.0, 48.0, 0.0), c, 260, heading, 0,
                    reward == StreakReward.EMERGENCY_AIRDROP ? "emergency"
                            : reward == StreakReward.JUGGERNAUT ? "juggernaut" : "care", Vec3.ZERO);
            ResearchEffects.escort(delivery);
        }));
    }

    /**
     * Picks a random reward for a package, leaving out the packages themselves and disabled
     * rewards. Each reward weighs max(1, 20 - kills): a 5-kill reward weighs 15 and a 25-kill one
     * weighs 1.
     */
    public static StreakReward randomPackage(MinecraftServer server, boolean lucky) {
        List<StreakReward> pool = StreakReward.SELECTABLE.stream()
                .filter(reward -> reward != StreakReward.CARE_PACKAGE
                        && reward != StreakReward.EMERGENCY_AIRDROP)
                .filter(reward -> StreakServerConfig.rewardEnabled(server, reward.id())).toList();
        // Lucky packages first choose between the kills >= 10 group and the rest, favouring the
        // advanced group by 1.25. Example: high weight 10 of 40 gives 0.3125. The split is skipped
        // when either group is empty.
        if (lucky) {
            int high = pool.stream().filter(reward -> reward.kills() >= 10)
                    .mapToInt(reward -> Math.max(1, 20 - reward.kills())).sum();
            int all = pool.stream().mapToInt(reward -> Math.max(1, 20 - reward.kills())).sum();
            if (high > 0 && high < all) {
                boolean advanced = new Random().nextDouble() < Math.min(1.0, high * 1.25 / all);
                pool = pool.stream().filter(reward -> (reward.kills() >= 10) == advanced).toList();
            }
        }
        int total = pool.stream().mapToInt(reward -> Math.max(1, 20 - reward.kills())).sum();
        // Weighted draw: n falls in [0, total) and weights are subtracted in pool order until n
        // goes negative.
        int n = new Random().nextInt(total);
        for (StreakReward reward : pool) if ((n -= Math.max(1, 20 - reward.kills())) < 0) return reward;
        return StreakReward.UAV;
    }

    /**
     * Juggernaut: armor, endless effects (health boost amplifier 9 for +40 max health, resistance
     * III, slowness I), health refilled to the new maximum, a tag and a minigun.
     */
    public static boolean equipJuggernaut(ServerPlayer player) {
        if (!StreakServerConfig.requireReward(player, "juggernaut")) return false;
        ArmorKit.equip(player);
        player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, Integer.MAX_VALUE, 9, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, Integer.MAX_VALUE, 2, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Integer.MAX_VALUE, 0, false, false));
        player.setHealth(player.getMaxHealth());
        player.addTag("zalvinex.juggernaut");
        KillstreakService.giveItem(player, ZalvinexMod.M134_MINIGUN.get().getDefaultInstance());
        return true;
    }

    /**
     * Queues the nuclear call unless MGB is disabled or already active in this level. The call
     * goes through the voice gate in queueCall.
     */
    public static void launchMgb(ServerPlayer player) {
        if (!StreakServerConfig.requireReward(player, "mgb")) return;
        if (mgbActive(player.serverLevel())) return;
        int duration = StreakTimings.call("mgb");
        queueCall(new CallIn(player, player.serverLevel(), null, false, true,
                player.serverLevel().getGameTime() + duration));
        player.stopUsingItem();
        StreakNetwork.send(player, new StreakPresentationPayload("mgb", "call", duration));
    }

    /**
     * Sets the strike centre at ground level 70 blocks ahead of the player along the horizontal
     * look direction. A look straight up or down falls back to +z.
     */
    private static void beginMgb(ServerPlayer player) {
        NativeAudio.call(player, "mgb");
        Vec3 horizontal = player.getLookAngle().multiply(1, 0, 1).normalize();
        if (horizontal.lengthSqr() < .01) horizontal = new Vec3(0, 0, 1);
        NuclearStrike strike = new NuclearStrike(ground(player.serverLevel(), player.position().add(horizontal.scale(70.0))),
                player.getGameProfile().getName());
        NUKES.put(player.serverLevel(), strike);
        for (ServerPlayer observer : List.copyOf(player.serverLevel().players())) sendMgb(observer, strike);
        player.serverLevel().getServer().getPlayerList().broadcastSystemMessage(Component.translatable("message.zalvinex.mgb", player.getDisplayName()), false);
    }

    /**
     * Sends the strike's position, id, caller and ticks remaining, stamped with the current game
     * time so clients can run the countdown locally.
     */
    private static void sendMgb(ServerPlayer player, NuclearStrike strike) {
        StreakNetwork.send(player, new MgbCountdownPayload(player.serverLevel().dimension().location(), strike.id,
                player.serverLevel().getGameTime(), strike.remaining, strike.center.x, strike.center.y, strike.center.z, strike.caller));
    }

    /**
     * Brings one player up to date: a running or detonated strike is resent, with the detonation
     * effect and ticks since zero once remaining is at or below zero. With no strike, a countdown
     * with Integer.MIN_VALUE remaining is sent.
     */
    public static void syncMgb(ServerPlayer player) {
        NuclearStrike strike = NUKES.get(player.serverLevel());
        if (strike != null) {
            sendMgb(player, strike);
            if (strike.remaining <= 0) StreakNetwork.send(player, new MgbEffectPayload(player.serverLevel().dimension().location(), strike.id, -strike.remaining, strike.center.x, strike.center.y, strike.center.z));
        } else {
            StreakNetwork.send(player, new MgbCountdownPayload(player.serverLevel().dimension().location(), new UUID(0, 0), player.serverLevel().getGameTime(), Integer.MIN_VALUE, 0, 0, 0, ""));
        }
    }

    /**
     * Keeps x and z unchanged and sets y to the first free block above the highest
     * motion-blocking, non-leaf block of that column.
     */
    public static Vec3 ground(ServerLevel level, Vec3 at) {
        int x = Mth.floor(at.x), z = Mth.floor(at.z);
        return new Vec3(at.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), at.z);
    }

    /**
     * An enemy is a living Enemy mob, boss or non-spectator player that is not the owner, not a
     * tactical or support unit, and not an ally of the owner.
     */
    public static boolean enemy(ServerPlayer owner, LivingEntity livingEntity) {
        return livingEntity != owner
                && livingEntity.isAlive() && !(livingEntity instanceof TacticalUnitEntity)
                && !(livingEntity instanceof SupportHelicopterEntity)
                && (livingEntity instanceof Enemy || StreakCombat.boss(livingEntity)
                || livingEntity instanceof ServerPlayer && !livingEntity.isSpectator())
                && !StreakCombat.allied(owner, livingEntity);
    }

    /**
     * Range is measured from a point targetingLift below the unit, so high-flying units can reach
     * targets on the ground.
     */
    public static boolean inTargetRange(TacticalUnitEntity unit, LivingEntity target, double range) {
        return target.position().distanceToSqr(unit.position().add(0, -unit.targetingLift(), 0)) <= range * range;
    }

    /**
     * Closest enemy within range with line of sight from the unit's eyes. With arc set, only
     * targets in the horizontal half-plane in front of the unit's heading count (dot product >=
     * 0).
     */
    public static LivingEntity nearest(TacticalUnitEntity unit, double range, boolean arc) {
        ServerPlayer player = unit.owner();
        if (player == null) return null;
        Vec3 direction = Vec3.directionFromRotation(0, unit.heading);
        return unit.level().getEntitiesOfClass(LivingEntity.class,
                unit.getBoundingBox().move(0, -unit.targetingLift(), 0).inflate(range), e -> enemy(player, e)
                        && inTargetRange(unit, e, range)
                        && (!arc || e.position().subtract(unit.position()).multiply(1, 0, 1).normalize().dot(direction) >= 0)
                        && clear(unit.level(), unit.getEyePosition(), e.getEyePosition(), unit)).stream()
                .min(Comparator.comparingDouble(e -> e.distanceToSqr(unit))).orElse(null);
    }

    /**
     * Line of sight that stops at block colliders and ignores fluids.
     */
    public static boolean clear(Level level, Vec3 from, Vec3 to, Entity owner) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner)).getType() == HitResult.Type.MISS;
    }

    /**
     * Moves a block hit 0.08 blocks out along the hit face, so effects appear outside the block
     * rather than inside it.
     */
    public static Vec3 impactPosition(BlockHitResult hit) {
        return hit.getType() == HitResult.Type.MISS ? hit.getLocation()
                : hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(.08));
    }

    /**
     * Returns the first block hit along the ray, or the ray's end point at full range on a miss.
     */
    public static Vec3 trace(ServerLevel level, Vec3 from, Vec3 direction, double range, Entity entity) {
        return level.clip(new ClipContext(from, from.add(direction.scale(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity)).getLocation();
    }

    public static void fire(TacticalUnitEntity unit, Vec3 from, Vec3 direction, double range, float damage, boolean incendiary) {
        ServerPlayer player = unit.owner();
        if (player == null) return;
        unit.noteShot();
        hitscan(player, unit, from, direction, range, damage, incendiary);
    }

    /**
     * The blast happens only when the shot stopped short of full range, meaning it hit a block or
     * entity. The 0.01 margin allows for floating-point error.
     */
    public static void explosiveFire(TacticalUnitEntity unit, Vec3 from, Vec3 direction, double range,
                                     float directDamage, float radius, float splashDamage) {
        ServerPlayer player = unit.owner();
        if (player == null) return;
        unit.noteShot();
        Vec3 impact = hitscan(player, unit, from, direction, range, directDamage, false);
        if (from.distanceToSqr(impact) < range * range - 0.01) blast(unit, impact, radius, splashDamage);
    }

    /**
     * Fires a hitscan ray. Blocks are clipped first, then candidate entities in the box along the
     * ray are tested and the nearest intercept shortens the ray. Damage is dealt only when it is
     * positive, and a hit counts as confirmed only when the hurt succeeds and the target is
     * hostile.
     */
    public static Vec3 hitscan(ServerPlayer player, Entity emitter, Vec3 from, Vec3 direction, double range, float damage, boolean incendiary) {
        ServerLevel level = player.serverLevel();
        BlockHitResult block = level.clip(new ClipContext(from, from.add(direction.scale(range)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, emitter));
        Vec3 end = block.getLocation();
        double nearest = from.distanceToSqr(end);
        Entity hit = null;
        for (Entity entity : StreakCombat.targets(level, player, emitter, new AABB(from, end).inflate(1), false)) {
            Optional<Vec3> intercept = StreakCombat.intercept(entity, from, end, .12);
            if (intercept.isPresent() && from.distanceToSqr(intercept.get()) < nearest) {
                nearest = from.distanceToSqr(intercept.get());
                end = intercept.get();
                hit = entity;
            }
        }
        boolean confirmed = false;
        if (hit != null && damage > 0) {
            boolean hostile = StreakCombat.hostile(player, hit);
            confirmed = StreakCombat.hurt(player, emitter, hit, damage, false, from) && hostile;
            if (incendiary) hit.igniteForSeconds(2f);
        }
        // Zero-damage gunship shots (the 40mm, whose damage comes from its blast) draw the heavy
        // tracer.
        if (emitter instanceof TacticalUnitEntity unit
                && damage == 0 && unit.kind() == TacticalUnitEntity.Kind.GUNSHIP) {
            TracerDelivery.shot(level, emitter, from, end, TracerDelivery.HEAVY);
        } else {
            TracerDelivery.shot(level, emitter, from, end);
        }
        // Default muzzle flash and sound are used only when AircraftFireEffects did not handle the
        // shot.
        if (!AircraftFireEffects.shot(emitter, from, damage)) {
            level.sendParticles(ParticleTypes.FLAME, from.x, from.y, from.z, 3, .05, .05, .05, .02);
            sound(level, from, NativeAudio.shot(emitter, damage), .55f, 1);
        }
        level.sendParticles(ParticleTypes.SMOKE, end.x, end.y, end.z, 3, .05, .05, .05, .03);
        if (emitter instanceof TacticalUnitEntity unit) StrikeRadioReports.impact(unit, confirmed);
        // A block impact is pushed off the face; an entity hit or a miss returns the ray end as it
        // is.
        return hit == null && block.getType() != HitResult.Type.MISS ? impactPosition(block) : end;
    }

    /**
     * The ray starts at the Wheelson's camera position, so the turret converges on what the player
     * sees.
     */
    private static Vec3 wheelsonDirection(Session session) {
        TacticalUnitEntity unit = session.unit;
        return convergedDirection(session,
                WheelsonView.position(unit, session.yaw, session.pitch, 1.0F),
                WheelsonMount.muzzle(unit, session.yaw, session.pitch), 180.0);
    }

    /**
     * Aims a muzzle at whatever lies under the camera ray, either the first block or the nearest
     * enemy intercept, so shots converge on the crosshair despite the muzzle offset. When the
     * muzzle is within 0.01 blocks of that point, the raw view direction is used.
     */
    private static Vec3 convergedDirection(Session session, Vec3 from, Vec3 muzzle, double range) {
        TacticalUnitEntity unit = session.unit;
        ServerLevel level = session.player.serverLevel();
        Vec3 direction = Vec3.directionFromRotation(session.pitch, session.yaw);
        Vec3 target = trace(level, from, direction, range, unit);
        double closest = from.distanceToSqr(target);
        for (Entity enemy : StreakCombat.targets(level, session.player, unit,
                new AABB(from, target).inflate(0.2), false)) {
            Optional<Vec3> intercept = StreakCombat.intercept(enemy, from, target, .12);
            if (intercept.isPresent() && from.distanceToSqr(intercept.get()) < closest) {
                target = intercept.get();
                closest = from.distanceToSqr(target);
            }
        }
        Vec3 aim = target.subtract(muzzle);
        return aim.lengthSqr() < 1.0E-4 ? direction : aim.normalize();
    }

    /**
     * Scales radius and damage by research, then plays effects and applies area damage. SAE
     * bomblets use SaeEffects instead of the usual particles and shake. Without a living owner the
     * effects still play but no damage is dealt.
     */
    public static void blast(TacticalUnitEntity emitter, Vec3 center, float radius, float damage) {
        float scale = ResearchEffects.blastScale(emitter);
        radius *= scale * ResearchCombat.radiusScale(emitter);
        damage *= scale * ResearchCombat.damageScale(emitter);
        ResearchCombat.chemical(emitter, center);
        ServerLevel level = (ServerLevel) emitter.level();
        ServerPlayer player = emitter.owner();
        // Only a rider currently steering this cruise missile hears the cruise blast sound.
        if (emitter.kind() == TacticalUnitEntity.Kind.CRUISE && player != null) {
            Session rider = SESSIONS.get(player.getUUID());
            if (rider != null && rider.unit == emitter) {
                StreakNetwork.send(player, new SupportSoundPayload(level.dimension().location(),
                        StreakSounds.CRUISE_NATIVE_BLAST.get().getLocation(),
                        center.x, center.y, center.z, .8F, 1.0F, 1.0F));
            }
        }
        boolean nativeAircraftImpact = !emitter.cargo.equals("sae_bomblet")
                && AircraftFireEffects.impact(emitter, center, radius);
        if (!emitter.cargo.equals("sae_bomblet") && !nativeAircraftImpact) {
            NativeFxDelivery.emit(level, emitter.kind() == TacticalUnitEntity.Kind.CRUISE ? "cruise"
                    : emitter.kind() == TacticalUnitEntity.Kind.MINE ? "mine"
                    : emitter.kind() == TacticalUnitEntity.Kind.BOMB_DRONE ? "equipment" : "explosion", center, radius);
        }
        if (emitter.cargo.equals("sae_bomblet")) {
            SaeEffects.impact(level, emitter, center, radius);
        } else {
            // Blasts of radius 3 or less use the small particle, smoke and volume set.
            boolean small = radius <= 3.0f;
            if (!nativeAircraftImpact) {
                level.sendParticles(small ? ParticleTypes.EXPLOSION : ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.2, center.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 0.2, center.z, small ? 6 : 40, radius * .25, small ? .15 : .9, radius * .25, .06);
                level.sendParticles(small ? ParticleTypes.SMOKE : ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        center.x, center.y + 0.4, center.z, small ? 5 : 30, radius * .2, small ? .2 : 1, radius * .2, .02);
            }
            SoundEvent impact = StreakSounds.impact(emitter, radius);
            sound(level, center, impact, small ? .65f : 1.3f, impact == StreakSounds.EXPLOSION.get() ? (small ? 1.2f : .8f) : 1f);
            // Screen shake for every player whose view origin is within 64 blocks: min(3, 0.3 *
            // radius) * (1 - distance/64). Example: radius 22 at 32 blocks gives 1.5.
            for (ServerPlayer receiver : level.players()) {
                double distance = RemoteViewSubscriptions.origin(receiver).distanceTo(center);
                if (distance < 64) {
                    StreakNetwork.send(receiver, new StreakImpactPayload((float) (Math.min(3, radius * .3) * (1 - distance / 64))));
                }
            }
        }
        if (player == null) return;
        boolean hitEnemy = StreakCombat.blast(level, player, emitter, center, radius, damage);
        StrikeRadioReports.impact(emitter, hitEnemy);
    }

    /**
     * Every support sound goes through SupportAudio.broadcast.
     */
    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        SupportAudio.broadcast(level, at, sound, volume, pitch);
    }

    /**
     * Builds radar contacts for each player. A player's radar is on when an allied on-station
     * radar aircraft or a virtual survey covers them, or when they are steering a unit. A hostile
     * counter-UAV within 192 blocks horizontally (36864 = 192 squared) jams it and clears the
     * contacts.
     */
    private static void updateRadar(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            List<TacticalUnitEntity> units = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof TacticalUnitEntity u && u.isAlive() && u.onStation()) units.add(u);
            }
            for (ServerPlayer player : level.players()) {
                List<TacticalUnitEntity> friendlySurveys = units.stream()
                        .filter(ResearchEffects::radar).filter(aircraft -> aircraft.owner() != null
                                && FriendlyPlayers.allied(player, aircraft.owner())).toList();
                List<ResearchEffects.Survey> virtualSurveys = ResearchEffects.surveys(player);
                boolean active = !friendlySurveys.isEmpty() || !virtualSurveys.isEmpty();
                boolean advanced = friendlySurveys.stream()
                        .anyMatch(aircraft -> aircraft.kind() == TacticalUnitEntity.Kind.ADVANCED_UAV)
                        || virtualSurveys.stream().anyMatch(ResearchEffects.Survey::advanced);
                boolean jammed = false;
                for (TacticalUnitEntity unit : units) {
                    ServerPlayer owner = unit.owner();
                    if (owner == null) continue;
                    boolean ally = FriendlyPlayers.allied(player, owner);
                    if (!ally && unit.kind() == TacticalUnitEntity.Kind.COUNTER_UAV
                            && player.position().subtract(unit.position()).horizontalDistanceSqr() < 36864.0) jammed = true;
                }
                Session session = SESSIONS.get(player.getUUID());
                boolean sensor = session != null;
                Entity observer = sensor ? session.unit : player;
                // In a session the controlled unit is the observer and searches 256 blocks;
                // otherwise the player searches 160. A contact must be under open sky and in line
                // of sight of the observer or of some allied survey source.
                List<LivingEntity> targets = active || sensor ? jammed ? List.of()
                        : level.getEntitiesOfClass(LivingEntity.class,
                        observer.getBoundingBox().inflate(sensor ? 256 : 160),
                        e -> enemy(player, e) && surfaceVisible(e)
                                && (sensor ? clear(level, observer.getEyePosition(), e.getEyePosition(), observer)
                                : friendlySurveys.stream().anyMatch(aircraft -> clear(level,
                                aircraft.getEyePosition(), e.getEyePosition(), aircraft))
                                || virtualSurveys.stream().anyMatch(survey -> clear(level,
                                survey.origin(), e.getEyePosition(), player)))) : List.of();
                // Runs every 20 ticks. Advanced radar, sessions and jammed or inactive states
                // update each time; basic radar sends only on multiples of 60, and is otherwise
                // left unrefreshed.
                if (advanced || sensor || server.getTickCount() % 60 == 0 || !active || jammed) {
                    boolean xray = friendlySurveys.stream()
                            .anyMatch(aircraft -> aircraft.kind() == TacticalUnitEntity.Kind.UAV
                                    && ResearchEffects.has(aircraft, "uav.xray"))
                            || virtualSurveys.stream().anyMatch(ResearchEffects.Survey::xray);
                    ResearchEffects.detected(targets, xray);
                    // Up to 128 contacts, four ints each: position times 10 (0.1-block precision)
                    // and yaw truncated to whole degrees.
                    int size = Math.min(128, targets.size());
                    int[] contacts = new int[size * 4];
                    for (int i = 0; i < size; i++) {
                        LivingEntity e = targets.get(i);
                        contacts[i * 4] = (int) (e.getX() * 10);
                        contacts[i * 4 + 1] = (int) (e.getEyeY() * 10);
                        contacts[i * 4 + 2] = (int) (e.getZ() * 10);
                        contacts[i * 4 + 3] = (int) e.getYRot();
                    }
                    boolean radarActive = active || sensor;
                    boolean radarAdvanced = advanced || sensor;
                    StreakNetwork.send(player, new RadarPayload(radarActive, radarAdvanced, jammed, contacts));
                }
            }
        }
    }

    /**
     * An entity counts as visible from above when a ray from at least two blocks over its column's
     * surface down to its eyes hits no block, so mobs in caves or under roofs are hidden.
     */
    private static boolean surfaceVisible(LivingEntity entity) {
        Level level = entity.level();
        Vec3 eye = entity.getEyePosition();
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, entity.getBlockX(), entity.getBlockZ());
        return clear(level, new Vec3(eye.x, Math.max(eye.y + .1, top + 2), eye.z), eye, entity);
    }

    /**
     * Refreshes map contacts for open selections whose player is online, alive and still in the
     * selection's level.
     */
    private static void updateMapContacts(MinecraftServer server) {
        for (Map.Entry<UUID, Pending> entry : List.copyOf(TARGETS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Pending pending = entry.getValue();
            if (player != null && player.isAlive() && player.serverLevel() == pending.level)
                sendMapContacts(player, pending);
        }
    }

    /**
     * Enemies and allies in a 133-block square around the map origin, from min build height to 128
     * above max, under open sky. Sorted by distance to the player, capped at 256, five ints each,
     * with the last set to 1 for an enemy and 0 for an ally.
     */
    private static void sendMapContacts(ServerPlayer player, Pending pending) {
        ServerLevel level = pending.level;
        BlockPos origin = pending.origin;
        AABB area = new AABB(origin.getX() - 66, level.getMinBuildHeight(), origin.getZ() - 66,
                origin.getX() + 67, level.getMaxBuildHeight() + 128.0, origin.getZ() + 67);
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && entity.isAlive() && !entity.isSpectator()
                        && !(entity instanceof TacticalUnitEntity) && !(entity instanceof SupportHelicopterEntity)
                        && (enemy(player, entity) || StreakCombat.allied(player, entity))
                        && surfaceVisible(entity));
        entities.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(player)));
        int size = Math.min(256, entities.size());
        int[] contacts = new int[size * 5];
        for (int i = 0; i < size; i++) {
            LivingEntity e = entities.get(i);
            contacts[i * 5] = (int) (e.getX() * 10);
            contacts[i * 5 + 1] = (int) (e.getEyeY() * 10);
            contacts[i * 5 + 2] = (int) (e.getZ() * 10);
            contacts[i * 5 + 3] = (int) e.getYRot();
            contacts[i * 5 + 4] = enemy(player, e) ? 1 : 0;
        }
        StreakNetwork.send(player, new TacticalMapContactsPayload(pending.reward.id(), contacts));
    }

    /**
     * An empty contact array clears the client's markers for that reward.
     */
    private static void clearMapContacts(ServerPlayer player, Pending pending) {
        StreakNetwork.send(player, new TacticalMapContactsPayload(pending.reward.id(), new int[0]));
    }

    /**
     * Per-player control state. The final fields are captured at start so the body can be restored
     * on exit; the mutable fields carry input, weapons and timers from tick to tick.
     */
    private static final class Session {
        final ServerPlayer player;
        final TacticalUnitEntity unit;
        final Vec3 anchor;
        /**
         * Where the unit stood at session start; the cruise intro path is worked out from this
         * point.
         */
        final Vec3 cruiseLaunch;
        final float bodyYaw, bodyPitch, bodyHeadYaw, bodyTorsoYaw;
        final ItemStack previousOffhand;
        final boolean previousGravity;
        /**
         * Reload-finish times for the three magazine weapons (0 while none is running) and
         * next-shot times for all five gunship slots.
         */
        final long[] gunshipReload = new long[3];
        final long[] gunshipNextShot = new long[5];
        /**
         * Cloned so firing in one session does not drain the shared magazine profile.
         */
        final int[] gunshipAmmo = StreakWeaponProfiles.MAGAZINE.clone();
        float yaw, pitch, forward, strafe, speed;
        float cruiseIntroPitch;
        /**
         * flags holds held inputs and actions holds one-shot presses. lastSequence orders packets,
         * and flares starts with three.
         */
        int flags, actions, lastSequence, weapon, flares = 3;
        boolean thermal, cruiseBoosting, cruiseShellReleased;
        long lastInput, nextShot, nextRocket, nextFlare, introUntil;

        Session(ServerPlayer player, TacticalUnitEntity unit, Vec3 anchor) {
            this.player = player;
            this.unit = unit;
            this.anchor = anchor;
            cruiseLaunch = unit.position();
            bodyYaw = player.getYRot();
            bodyPitch = player.getXRot();
            bodyHeadYaw = player.yHeadRot;
            bodyTorsoYaw = player.yBodyRot;
            previousOffhand = player.getOffhandItem().copy();
            previousGravity = player.isNoGravity();
            lastInput = player.serverLevel().getGameTime();
        }
    }

    /**
     * A delayed activation. due is the earliest game tick it may fire; audioDone and deadline let
     * a voice line hold it past due up to a limit. Exactly one of nuclear, unit, action or a plain
     * reward decides what tick does when it fires.
     */
    private static final class CallIn {
        final ServerPlayer player;
        final ServerLevel level;
        final StreakReward reward;
        final boolean bonus;
        final boolean nuclear;
        final long due;
        final TacticalUnitEntity unit;
        final Runnable action;
        /**
         * Fresh per call, so a voiceFinished report can be matched to the call that started the
         * voice.
         */
        final UUID gate = UUID.randomUUID();
        /**
         * Starts true, so calls that never open a voice gate fire as soon as they are due.
         */
        boolean audioDone = true;
        long deadline;

        CallIn(ServerPlayer player, ServerLevel level, StreakReward reward, boolean bonus,
               boolean nuclear, long due) {
            this(player, level, reward, bonus, nuclear, due, null, null);
        }

        CallIn(ServerPlayer player, ServerLevel level, StreakReward reward, boolean bonus,
               boolean nuclear, long due, TacticalUnitEntity unit) {
            this(player, level, reward, bonus, nuclear, due, unit, null);
        }

        CallIn(ServerPlayer player, ServerLevel level, StreakReward reward, boolean bonus,
               boolean nuclear, long due, TacticalUnitEntity unit, Runnable action) {
            this.player = player;
            this.level = level;
            this.reward = reward;
            this.bonus = bonus;
            this.nuclear = nuclear;
            this.due = due;
            // By default the deadline equals due; queueCall pushes it later only when it starts a
            // voice gate.
            deadline = due;
            this.unit = unit;
            this.action = action;
        }
    }

    /**
     * A countdown started by beginMgb. remaining drops by one per tick from 200 and goes negative
     * after detonation.
     */
    private static final class NuclearStrike {
        final Vec3 center;

        final UUID id = UUID.randomUUID();
        final String caller;
        int remaining = 200;

        NuclearStrike(Vec3 center, String caller) {
            this.center = center;
            // The caller's name is kept to at most 64 characters before it is sent to clients.
            this.caller = caller.substring(0, Math.min(64, caller.length()));
        }
    }

    /**
     * An open map selection. origin is the player's block at opening, used as the map centre and
     * for the range check on confirmed points; created drives the 1200-tick expiry.
     */
    private record Pending(StreakReward reward, boolean bonus, ServerLevel level, long created, BlockPos origin) {
    }
}
