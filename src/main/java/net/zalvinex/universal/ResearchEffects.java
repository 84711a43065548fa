/*
 * Applies research upgrades to tactical units and to aircraft-free killstreak variants on the
 * server. configure, inherit and select stamp an upgrade mask and a source reward id onto a unit
 * and adjust its lifetime by the endurance bonus. has and the kind-specific helpers read that
 * mask; has reports no node while a server level's config disables upgrades. Three static tables
 * carry state across ticks: virtual surveys, jammed players and frozen entities. tick(server)
 * expires and enforces them, clear empties them, and upgradesConfigChanged strips upgrades from
 * live units and surveys once upgrades are switched off.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.zalvinex.audio.NativeAudio;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ResearchEffects {
    /**
     * Per-receiver view of a live virtual survey: origin is the survey center raised 160 blocks,
     * advanced marks an Advanced UAV survey, and xray is set only for a plain UAV whose snapshot
     * holds uav.xray.
     */
    public record Survey(Vec3 origin, boolean advanced, boolean xray) {
    }

    /**
     * A UAV sweep run without spawning an aircraft. until is an absolute level game time, and
     * upgrades is the owner's mask captured when the sweep started.
     */
    private record VirtualSurvey(
            UUID owner,
            ServerLevel level,
            Vec3 center,
            TacticalUnitEntity.Kind kind,
            ResearchMask upgrades,
            long until
    ) {
    }

    /**
     * anchor is the position captured at freeze time; tick keeps pulling the entity back to it
     * until level game time reaches until.
     */
    private record Frozen(ServerLevel level, Vec3 anchor, long until) {
    }

    /**
     * Entries outlive a single tick and are removed by tick once the owner is offline, dead, in
     * another level or past until.
     */
    private static final List<VirtualSurvey> SURVEYS = new ArrayList<>();
    /**
     * Values are server tick counts from getTickCount, not level game time, so jam expiry is
     * always compared against server ticks; weak keys let dropped player objects be collected.
     */
    private static final Map<ServerPlayer, Long> JAMMED = new WeakHashMap<>();
    /**
     * Values hold level game-time expiries; weak keys let entities that are no longer referenced
     * elsewhere drop out.
     */
    private static final Map<LivingEntity, Frozen> FROZEN = new WeakHashMap<>();

    private ResearchEffects() {
    }

    /**
     * CLUSTER and MINE share one reward. Kinds not listed, such as DELIVERY and CRATE, fall to
     * default and yield null, which durationBonus and configure treat as having no reward nodes.
     */
    public static StreakReward reward(TacticalUnitEntity.Kind kind) {
        return switch (kind) {
            case UAV -> StreakReward.UAV;
            case COUNTER_UAV -> StreakReward.COUNTER_UAV;
            case ADVANCED_UAV -> StreakReward.ADVANCED_UAV;
            case BOMB_DRONE -> StreakReward.BOMB_DRONE;
            case CLUSTER, MINE -> StreakReward.CLUSTER_MINE;
            case SENTRY -> StreakReward.SENTRY_GUN;
            case OVERWATCH -> StreakReward.OVERWATCH_HELO;
            case PRECISION -> StreakReward.PRECISION_AIRSTRIKE;
            case SAE -> StreakReward.SAE;
            case VTOL -> StreakReward.VTOL_JET;
            case STEALTH -> StreakReward.STEALTH_BOMBER;
            case CRUISE -> StreakReward.CRUISE_MISSILE;
            case WHEELSON -> StreakReward.WHEELSON;
            case CHOPPER -> StreakReward.CHOPPER_GUNNER;
            case GUNSHIP -> StreakReward.GUNSHIP;
            default -> null;
        };
    }

    /**
     * Called for a freshly spawned unit: it snapshots the player's active upgrades, records the
     * reward id that node names are built from, and adds the endurance bonus to lifetime.
     */
    public static void configure(TacticalUnitEntity unit, ServerPlayer player) {
        unit.researchUpgrades = ResearchSystem.activeUpgrades(player);
        StreakReward reward = reward(unit.kind());
        unit.researchSource = reward == null ? "" : reward.id();
        // DELIVERY maps to no reward, so the empty source set above is replaced from cargo:
        // "emergency" gives emergency_airdrop, "juggernaut" gives juggernaut, anything else gives
        // care_package.
        if (unit.kind() == TacticalUnitEntity.Kind.DELIVERY) {
            unit.researchSource = unit.cargo.equals("emergency")
                    ? "emergency_airdrop"
                    : unit.cargo.equals("juggernaut") ? "juggernaut" : "care_package";
        }
        // Unlike select, this skips the upgradesDisabled check and subtracts no previous bonus, so
        // running it twice on one unit adds the bonus twice.
        unit.lifetime += durationBonus(unit.kind(), unit.researchUpgrades);
    }

    /**
     * Extra lifetime from the "<reward>.endurance" node: 1200 ticks for a gunship, 600 for any
     * other kind with a reward, and 0 without the node or when the kind has no reward.
     */
    private static int durationBonus(TacticalUnitEntity.Kind kind, ResearchMask upgrades) {
        StreakReward reward = reward(kind);
        return reward != null && ResearchCatalog.has(upgrades, reward.id() + ".endurance")
                ? (kind == TacticalUnitEntity.Kind.GUNSHIP ? 1200 : 600) : 0;
    }

    /**
     * The child's mask goes through select, so its lifetime is reconciled against whatever mask it
     * held. The shared source id makes lookups such as "<source>.fast" resolve the same way as on
     * the parent.
     */
    public static void inherit(TacticalUnitEntity parent, TacticalUnitEntity child) {
        select(child, parent.researchUpgrades);
        child.researchSource = parent.researchSource;
    }

    public static void withoutUpgrades(TacticalUnitEntity unit) {
        select(unit, ResearchMask.EMPTY);
        unit.researchSource = "";
    }

    /**
     * Forces EMPTY on a server level whose config disables upgrades. Lifetime shifts by the
     * difference between the new and old endurance bonuses and is floored at 1. Example: a gunship
     * with endurance and lifetime 500 moved to EMPTY gets max(1, 500 + 0 - 1200) = 1.
     */
    public static void select(TacticalUnitEntity unit, ResearchMask upgrades) {
        if (unit.level() instanceof ServerLevel level && StreakServerConfig.upgradesDisabled(level.getServer())) {
            upgrades = ResearchMask.EMPTY;
        }
        ResearchMask previous = unit.researchUpgrades;
        unit.lifetime = Math.max(1, unit.lifetime
                + durationBonus(unit.kind(), upgrades)
                - durationBonus(unit.kind(), previous));
        unit.researchUpgrades = upgrades;
        // The new mask is stored before this call, so refreshArmor sees the current mask on the
        // unit and the old one as its argument.
        ResearchCombat.refreshArmor(unit, previous);
    }

    /**
     * Off a server level the config clause is true, so only the mask decides.
     */
    public static boolean has(TacticalUnitEntity unit, String node) {
        return (!(unit.level() instanceof ServerLevel level)
                || !StreakServerConfig.upgradesDisabled(level.getServer()))
                && ResearchCatalog.has(unit.researchUpgrades, node);
    }

    /**
     * && binds tighter than ||. The result is true for UAV or Advanced UAV with "<id>.ender", and
     * for care package or emergency airdrop with "<id>.teleport".
     */
    public static boolean noAircraft(ServerPlayer player, StreakReward reward) {
        if (reward == null) {
            return false;
        }
        return (reward == StreakReward.UAV || reward == StreakReward.ADVANCED_UAV)
                && ResearchSystem.upgraded(player, reward.id() + ".ender")
                || (reward == StreakReward.CARE_PACKAGE || reward == StreakReward.EMERGENCY_AIRDROP)
                && ResearchSystem.upgraded(player, reward.id() + ".teleport");
    }

    /**
     * Instead of a drone, records a survey at the player's current position lasting 600 ticks plus
     * any endurance bonus, and fires the one-shot start effects at once. A false result leaves the
     * reward to its normal handling.
     */
    public static boolean startSurvey(ServerPlayer player, StreakReward reward) {
        if (!noAircraft(player, reward)) {
            return false;
        }
        ResearchMask upgrades = ResearchSystem.activeUpgrades(player);
        TacticalUnitEntity.Kind kind = reward == StreakReward.ADVANCED_UAV
                ? TacticalUnitEntity.Kind.ADVANCED_UAV : TacticalUnitEntity.Kind.UAV;
        SURVEYS.add(new VirtualSurvey(player.getUUID(), player.serverLevel(),
                player.position(), kind, upgrades,
                player.serverLevel().getGameTime() + 600 + durationBonus(kind, upgrades)));
        started(player, player.position(), kind, upgrades);
        return true;
    }

    /**
     * Expired entries are only skipped here and are removed later by tick. A survey is included
     * only if its owner is online in the same level, allied with the receiver and not under
     * ResearchCombat.blackout.
     */
    public static List<Survey> surveys(ServerPlayer receiver) {
        List<Survey> result = new ArrayList<>();
        for (VirtualSurvey survey : SURVEYS) {
            if (survey.level != receiver.level() || survey.until <= survey.level.getGameTime()) {
                continue;
            }
            ServerPlayer owner = survey.level.getServer().getPlayerList().getPlayer(survey.owner);
            if (owner != null && owner.level() == survey.level
                    && FriendlyPlayers.allied(receiver, owner)
                    && !ResearchCombat.blackout(owner)) {
                result.add(new Survey(survey.center.add(0, 160, 0),
                        survey.kind == TacticalUnitEntity.Kind.ADVANCED_UAV,
                        survey.kind == TacticalUnitEntity.Kind.UAV
                                && ResearchCatalog.has(survey.upgrades, "uav.xray")));
            }
        }
        return result;
    }

    /**
     * The scout node check applies only to Overwatch, because && binds tighter than ||; every UAV
     * and Advanced UAV counts regardless.
     */
    public static boolean radar(TacticalUnitEntity unit) {
        return unit.kind() == TacticalUnitEntity.Kind.UAV
                || unit.kind() == TacticalUnitEntity.Kind.ADVANCED_UAV
                || unit.kind() == TacticalUnitEntity.Kind.OVERWATCH
                && has(unit, "overwatch_helo.scout");
    }

    /**
     * Each target glows for 40 ticks with ambient and particle flags off; nothing happens without
     * xray.
     */
    public static void detected(List<LivingEntity> targets, boolean xray) {
        if (!xray) {
            return;
        }
        for (LivingEntity target : targets) {
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
        }
    }

    /**
     * Casts the level to ServerLevel, so it runs only on the server. With upgrades disabled it
     * strips them and skips every research behaviour. Otherwise ResearchCombat.tick runs every
     * tick, and the station effects below need an online owner, a non-empty mask, and a unit on
     * station that is neither departing nor crashing.
     */
    public static void unitTick(TacticalUnitEntity unit) {
        if (StreakServerConfig.upgradesDisabled(((ServerLevel) unit.level()).getServer())) {
            disableUpgrades(unit);
            return;
        }
        ResearchCombat.tick(unit);
        ServerPlayer player = unit.owner();
        if (player == null || unit.researchUpgrades.isEmpty()
                || !unit.onStation() || unit.departing() || unit.crashing()) {
            return;
        }
        // A negative researchStarted means the start effects have not yet fired. The first
        // qualifying tick records the age so they fire once; an Overwatch with the supply node
        // also drops one crate 2 blocks below, with a 6000-tick lifetime and no upgrades.
        if (unit.researchStarted < 0) {
            unit.researchStarted = unit.age;
            started(player, unit.center, unit.kind(), unit.researchUpgrades);
            if (unit.kind() == TacticalUnitEntity.Kind.OVERWATCH
                    && has(unit, "overwatch_helo.supply")) {
                TacticalUnitEntity crate = TacticalRuntime.spawnChild(
                        unit, TacticalUnitEntity.Kind.CRATE, unit.position().add(0, -2, 0), unit.center,
                        6000, unit.heading, 0,
                        TacticalRuntime.randomPackage(player.serverLevel().getServer(), false).id(),
                        Vec3.ZERO);
                withoutUpgrades(crate);
            }
        }
        // Everything below runs only when unit age is a multiple of 20.
        if (unit.age % 20 != 0) {
            return;
        }
        ResearchCombat.station(unit);
        ongoing(player, unit.center, unit.kind(), unit.researchUpgrades);
        // Allows up to three sonic pulses, with pulse n (counting from 0) needing at least 200*n
        // ticks since start. Checks fall on 20-tick boundaries, so pulses fire at the first check
        // after start, then at 200 and 400 ticks or later. Each pulse freezes enemies within 192
        // blocks for 100 ticks.
        if (unit.kind() == TacticalUnitEntity.Kind.COUNTER_UAV
                && has(unit, "counter_uav.sonic")
                && unit.researchSonicRounds < 3
                && unit.age - unit.researchStarted >= unit.researchSonicRounds * 200) {
            unit.researchSonicRounds++;
            for (LivingEntity target : enemies(player, unit.center, 192)) {
                freeze(target, 100);
            }
        }
    }

    /**
     * The box also caps vertical reach at range, while the filter checks horizontal distance only.
     * Players with invulnerable abilities are excluded.
     */
    static List<LivingEntity> enemies(ServerPlayer owner, Vec3 center, double range) {
        return owner.serverLevel().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(range),
                target -> TacticalRuntime.enemy(owner, target)
                        && (!(target instanceof ServerPlayer player) || !player.getAbilities().invulnerable)
                        && target.position().subtract(center).horizontalDistanceSqr() <= range * range);
    }

    /**
     * Freezing again replaces the earlier entry and re-anchors at the current position. Slowness
     * at amplifier 255 holds the target, and tick enforces the anchor.
     */
    static void freeze(LivingEntity target, int ticks) {
        ServerLevel level = (ServerLevel) target.level();
        FROZEN.put(target, new Frozen(level, target.position(), level.getGameTime() + ticks));
        target.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, ticks, 255, false, false));
    }

    /**
     * One-shot start effects shared by real units and virtual surveys. Watcher halves the health
     * of enemies within 160 blocks. Assault blinds enemies within 192 blocks for 40 ticks and jams
     * players among them for 60 server ticks.
     */
    private static void started(ServerPlayer owner, Vec3 center, TacticalUnitEntity.Kind kind,
            ResearchMask upgrades) {
        if (kind == TacticalUnitEntity.Kind.ADVANCED_UAV
                && ResearchCatalog.has(upgrades, "advanced_uav.watcher")) {
            for (LivingEntity target : enemies(owner, center, 160)) {
                target.setHealth(target.getHealth() * 0.5F);
            }
        }
        if (kind == TacticalUnitEntity.Kind.COUNTER_UAV
                && ResearchCatalog.has(upgrades, "counter_uav.assault")) {
            for (LivingEntity target : enemies(owner, center, 192)) {
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false));
                if (target instanceof ServerPlayer player) {
                    JAMMED.put(player, owner.serverLevel().getServer().getTickCount() + 60L);
                }
            }
        }
    }

    /**
     * Repeating effect run every 20 ticks, from unitTick and from tick. Nowhere makes enemies
     * within 160 blocks glow for 40 ticks, longer than the interval, so the glow never lapses
     * between calls.
     */
    private static void ongoing(ServerPlayer owner, Vec3 center, TacticalUnitEntity.Kind kind,
            ResearchMask upgrades) {
        if (kind == TacticalUnitEntity.Kind.ADVANCED_UAV
                && ResearchCatalog.has(upgrades, "advanced_uav.nowhere")) {
            for (LivingEntity target : enemies(owner, center, 160)) {
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
            }
        }
    }

    /**
     * A player with no entry defaults to 0 and so is never jammed.
     */
    public static boolean jammed(ServerPlayer player) {
        return JAMMED.getOrDefault(player, 0L) > player.serverLevel().getServer().getTickCount();
    }

    /**
     * While jammed, shows the "jammed" message on the action bar (overlay flag true) and refuses
     * activation.
     */
    public static boolean allowActivation(ServerPlayer player) {
        if (!jammed(player)) {
            return true;
        }
        player.displayClientMessage(ResearchSystem.message("jammed"), true);
        return false;
    }

    /**
     * Mines look up the cluster_mine node id, matching their shared CLUSTER_MINE reward.
     */
    public static float blastScale(TacticalUnitEntity unit) {
        return unit.kind() == TacticalUnitEntity.Kind.BOMB_DRONE && has(unit, "bomb_drone.charge")
                || unit.kind() == TacticalUnitEntity.Kind.MINE && has(unit, "cluster_mine.charge")
                ? 1.25F : 1F;
    }

    /**
     * Applies Poison at amplifier 2 for 60 ticks, with particles shown. It needs an online owner,
     * and the target must be that owner's enemy.
     */
    static void afterDamage(TacticalUnitEntity emitter, LivingEntity target) {
        if (emitter.kind() == TacticalUnitEntity.Kind.BOMB_DRONE
                && has(emitter, "bomb_drone.poison")
                && emitter.owner() != null
                && TacticalRuntime.enemy(emitter.owner(), target)) {
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 2, false, true));
        }
    }

    /**
     * Generation 0 mines split once into two generation-1 mines. These sit 1.4 blocks to each
     * side, at right angles to the heading, with a 1200-tick lifetime. Each is thrown outward at
     * 0.14 blocks per tick and 0.12 upward. Children never split again.
     */
    public static void splitMine(TacticalUnitEntity mine) {
        if (!has(mine, "cluster_mine.split") || mine.researchMineGeneration > 0) {
            return;
        }
        for (int direction : new int[]{-1, 1}) {
            // Yaw heading+90 at pitch 0 gives a horizontal unit vector perpendicular to the
            // heading; direction -1 or 1 picks the side.
            Vec3 offset = Vec3.directionFromRotation(0, mine.heading + 90)
                    .scale(direction * 1.4);
            Vec3 at = mine.position().add(offset).add(0, 0.1, 0);
            TacticalUnitEntity child = TacticalRuntime.spawnChild(
                    mine, TacticalUnitEntity.Kind.MINE, at, at,
                    1200, mine.heading, 0, "", offset.scale(0.1).add(0, 0.12, 0));
            child.researchMineGeneration = 1;
        }
    }

    /**
     * The luck node name comes from researchSource, for example "care_package.luck".
     */
    public static StreakReward packageReward(TacticalUnitEntity delivery) {
        return TacticalRuntime.randomPackage(((ServerLevel) delivery.level()).getServer(),
                has(delivery, delivery.researchSource + ".luck"));
    }

    /**
     * A crate whose inherited source is "emergency_airdrop" checks "emergency_airdrop.fast".
     */
    public static boolean fastCrate(TacticalUnitEntity crate) {
        return has(crate, crate.researchSource + ".fast");
    }

    /**
     * Applies only to a delivery that is still present, carries emergency cargo and has the escort
     * node.
     */
    public static void escort(TacticalUnitEntity delivery) {
        if (delivery.isRemoved() || !delivery.cargo.equals("emergency")
                || !has(delivery, "emergency_airdrop.escort")) {
            return;
        }
        spawnEscort(delivery.owner(), delivery.center);
    }

    /**
     * The Overwatch spawns 55 blocks toward negative x and 30 blocks up from center, with a
     * 1200-tick lifetime. It is stripped of upgrades, so its own research effects stay idle. A
     * null owner spawns nothing.
     */
    private static void spawnEscort(ServerPlayer player, Vec3 center) {
        if (player == null) {
            return;
        }
        TacticalUnitEntity escort = TacticalRuntime.spawn(
                player, TacticalUnitEntity.Kind.OVERWATCH,
                center.add(-55, 30, 0), center, 1200);
        withoutUpgrades(escort);
    }

    /**
     * Grants packages straight to the player as bonus streaks: three rolls for an emergency
     * airdrop and one otherwise, each using the player's luck node. An emergency airdrop with
     * escort also spawns the escort at the player.
     */
    public static boolean instantPackage(ServerPlayer player, StreakReward reward) {
        if (!noAircraft(player, reward)) {
            return false;
        }
        NativeAudio.call(player, reward.id());
        boolean lucky = ResearchSystem.upgraded(player, reward.id() + ".luck");
        for (int i = 0; i < (reward == StreakReward.EMERGENCY_AIRDROP ? 3 : 1); i++) {
            KillstreakService.grantBonus(player,
                    TacticalRuntime.randomPackage(player.serverLevel().getServer(), lucky));
        }
        if (reward == StreakReward.EMERGENCY_AIRDROP
                && ResearchSystem.upgraded(player, "emergency_airdrop.escort")) {
            spawnEscort(player, player.position());
        }
        return true;
    }

    /**
     * Each server tick this drops finished surveys, reapplies ongoing survey effects every 20
     * server ticks unless upgrades are disabled, enforces freezes and prunes jams.
     */
    public static void tick(MinecraftServer server) {
        ResearchCombat.cleanup();
        Iterator<VirtualSurvey> virtuals = SURVEYS.iterator();
        while (virtuals.hasNext()) {
            VirtualSurvey survey = virtuals.next();
            ServerPlayer player = server.getPlayerList().getPlayer(survey.owner);
            if (player == null || !player.isAlive() || player.level() != survey.level
                    || survey.until <= survey.level.getGameTime()) {
                virtuals.remove();
                // The end sound plays only when the survey expired while its owner was online; a
                // death, logout or level change removes it silently.
                if (player != null && survey.until <= survey.level.getGameTime()) {
                    NativeAudio.ended(player, survey.kind == TacticalUnitEntity.Kind.ADVANCED_UAV ? "advanced_uav" : "uav");
                }
                continue;
            }
            if (server.getTickCount() % 20 == 0 && !StreakServerConfig.upgradesDisabled(server)) {
                ongoing(player, survey.center, survey.kind, survey.upgrades);
            }
        }

        // A frozen entity moved more than 0.01 blocks (1.0E-4 squared) is sent back to its anchor.
        // Players go through connection.teleport so their client is corrected too. Velocity and
        // fall distance are reset every tick, so pinning builds no fall damage, and mobs stop
        // pathing.
        Iterator<Map.Entry<LivingEntity, Frozen>> frozen = FROZEN.entrySet().iterator();
        while (frozen.hasNext()) {
            Map.Entry<LivingEntity, Frozen> entry = frozen.next();
            LivingEntity target = entry.getKey();
            Frozen state = entry.getValue();
            if (!target.isAlive() || target.level() != state.level
                    || state.until <= state.level.getGameTime()) {
                frozen.remove();
                continue;
            }
            if (target.position().distanceToSqr(state.anchor) > 1.0E-4D) {
                if (target instanceof ServerPlayer player) {
                    player.connection.teleport(state.anchor.x, state.anchor.y, state.anchor.z,
                            player.getYRot(), player.getXRot());
                } else {
                    target.setPos(state.anchor);
                }
            }
            target.setDeltaMovement(Vec3.ZERO);
            target.fallDistance = 0F;
            if (target instanceof Mob mob) {
                mob.getNavigation().stop();
            }
        }
        // Removes jams whose player died or whose expiry tick has passed.
        JAMMED.entrySet().removeIf(entry -> !entry.getKey().isAlive()
                || entry.getValue() <= server.getTickCount());
    }

    /**
     * Drops all static state, including ResearchCombat's.
     */
    public static void clear() {
        ResearchCombat.clear();
        SURVEYS.clear();
        JAMMED.clear();
        FROZEN.clear();
    }

    /**
     * With a non-empty mask it strips upgrades, caps rockets at 8 for a chopper and 0 for other
     * kinds, and halts an autopilot Wheelson that no player controls. The remote-precision
     * shutdown runs even when the mask is already empty.
     */
    private static void disableUpgrades(TacticalUnitEntity unit) {
        if (!unit.researchUpgrades.isEmpty()) {
            select(unit, ResearchMask.EMPTY);
            unit.rockets = Math.min(unit.rockets,
                    unit.kind() == TacticalUnitEntity.Kind.CHOPPER ? 8 : 0);
            if (unit.kind() == TacticalUnitEntity.Kind.WHEELSON
                    && unit.autopilot
                    && !TacticalRuntime.controlled(unit)) {
                unit.getNavigation().stop();
                unit.setNoAi(true);
            }
        }
        if (unit.kind() == TacticalUnitEntity.Kind.PRECISION && unit.remotePrecision()) {
            if (TacticalRuntime.controlled(unit) && unit.owner() != null) {
                TacticalRuntime.endSession(unit.owner(), false);
            }
            unit.remotePrecision(false);
        }
    }

    /**
     * Acts only once upgrades are disabled. It strips every unit in every level and drops jams. It
     * removes slowness only where the amplifier is 255, so slowness at any other amplifier stays.
     * Then it clears freezes.
     */
    public static void upgradesConfigChanged(MinecraftServer server) {
        if (!StreakServerConfig.upgradesDisabled(server)) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof TacticalUnitEntity unit) {
                    disableUpgrades(unit);
                }
            }
        }
        // Mirrors the lifetime reconciliation in select: a UAV survey with endurance ending at
        // game time 5000 now ends at 4400.
        SURVEYS.replaceAll(survey -> new VirtualSurvey(
                survey.owner, survey.level, survey.center, survey.kind, ResearchMask.EMPTY,
                survey.until - durationBonus(survey.kind, survey.upgrades)));
        JAMMED.clear();
        for (LivingEntity target : FROZEN.keySet()) {
            MobEffectInstance effect = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            if (effect != null && effect.getAmplifier() == 255) {
                target.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
        }
        FROZEN.clear();
        ResearchCombat.cleanup();
    }
}
