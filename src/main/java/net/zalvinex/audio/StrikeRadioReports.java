/*
 * Keeps one radio-report record per reward activation, keyed by a random id, and decides which
 * voice line the owner hears (destroyed, hit or miss, departure) from events raised by that
 * activation's units. `begin` creates the record, and `track` tags a unit with the id so that
 * later event calls can find it. `impact`, `destroyed`, `timedOut`, `attackFinished`, `departing`
 * and `removed` update the record. `tick` is driven with the server each pass: it drops records
 * whose owner is gone, announces hit or miss once the group has gone quiet, and removes finished
 * or expired records. All state lives in the shared static `GROUPS` map, which `clear` empties.
 */
package net.zalvinex.audio;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.killstreaks.TacticalUnitEntity.Kind;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class StrikeRadioReports {
    /**
     * State for one activation; the unit sets use identity comparison, so a unit is matched by
     * reference only.
     */
    private static final class Group {
        final ServerPlayer owner; final ServerLevel level; final String reward; final long created;
        final Set<TacticalUnitEntity> units = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<TacticalUnitEntity> attacksFinished = Collections.newSetFromMap(new IdentityHashMap<>());
        final Set<TacticalUnitEntity> departuresStarted = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * `continuous` rewards are those in the set below. For them, a unit that is not a
         * projectile does not hold the group pending just because its attack is unfinished.
         */
        final boolean continuous; boolean hit, impact, destroyed, timedOut, leaving, leaveReported;
        /**
         * `quietSince` is -1 while the group is active; `lastActivity` is the game time of the
         * last `track` or `impact`.
         */
        long quietSince = -1L, lastActivity;
        Group(ServerPlayer p, String reward) { owner = p; level = p.serverLevel(); this.reward = reward;
            created = lastActivity = level.getGameTime(); continuous = Set.of("gunship", "chopper_gunner", "wheelson_hs", "vtol_jet", "overwatch_helo").contains(reward); }
    }
    private static final Map<UUID, Group> GROUPS = new HashMap<>();
    private StrikeRadioReports() {}
    /**
     * The returned id must be passed to `track` for each spawned unit; events from units that were
     * never tracked find no group and are ignored.
     */
    public static UUID begin(ServerPlayer player, String reward) { UUID id = UUID.randomUUID(); GROUPS.put(id, new Group(player, reward)); return id; }
    /**
     * Returns the unit unchanged so calls can be chained. A null unit, a null id or an unknown id
     * leaves the unit untagged.
     */
    public static TacticalUnitEntity track(TacticalUnitEntity unit, UUID group) {
        if (unit == null || group == null) return unit;
        Group report = GROUPS.get(group);
        if (report != null) { unit.radioStrike = group; report.units.add(unit); report.quietSince = -1L; report.lastActivity = report.level.getGameTime(); }
        return unit;
    }
    public static void impact(TacticalUnitEntity unit, boolean hit) {
        // An untagged unit has a null `radioStrike`; `HashMap.get(null)` returns null here, so the
        // event is dropped.
        Group group = GROUPS.get(unit.radioStrike);
        // `hit` is OR-ed, so one hit among several impacts in the same quiet window makes the
        // report "hit".
        if (group != null) { group.impact = true; group.hit |= hit; group.lastActivity = group.level.getGameTime(); group.quietSince = -1L; }
    }
    public static void destroyed(TacticalUnitEntity unit) {
        Group group = GROUPS.get(unit.radioStrike);
        // The destroyed line plays at most once per group, and never after a gunship has already
        // reported leaving.
        if (group != null && !group.destroyed) {
            group.destroyed = true;
            if (!gunshipEnded(group)) NativeAudio.voice(group.owner, group.reward, "destroyed");
        }
    }
    private static boolean gunshipEnded(Group group) { return group.reward.equals("gunship") && group.leaveReported; }
    public static void timedOut(TacticalUnitEntity unit) { Group group = GROUPS.get(unit.radioStrike); if (group != null) group.timedOut = true; }
    /**
     * Bombs and rockets count as projectiles: they keep a group pending in `tick` and are ignored
     * when checking for aircraft still flying.
     */
    private static boolean projectile(TacticalUnitEntity unit) { return unit.kind() == Kind.BOMB || unit.kind() == Kind.ROCKET; }
    public static void attackFinished(TacticalUnitEntity unit) {
        Group group = GROUPS.get(unit.radioStrike);
        if (group != null) group.attacksFinished.add(unit);
    }
    public static void departing(TacticalUnitEntity unit) {
        Group group = GROUPS.get(unit.radioStrike);
        // Departing also counts as finishing the attack, so a departing unit no longer holds
        // `tick` pending.
        if (group != null) { attackFinished(unit); group.departuresStarted.add(unit); group.leaving = true; reportDeparture(group); }
    }

    /**
     * Reports leaving once, only after every tracked non-projectile unit that is not removed has
     * started departing. With two aircraft and only one departing, `continuedFlight` is true and
     * nothing plays; the second departure triggers the report. The sound plays only if a "leave"
     * voice exists or the strike timed out, but `leaveReported` is set either way.
     */
    private static void reportDeparture(Group group) {
        if (!group.leaving || group.leaveReported || group.destroyed) return;
        boolean continuedFlight = group.units.stream().anyMatch(unit -> !projectile(unit) && !unit.isRemoved() && !group.departuresStarted.contains(unit));
        if (continuedFlight) return;
        group.leaveReported = true;
        if (NativeAudio.voiceEvent(group.reward, "leave") != null || group.timedOut)
            NativeAudio.departure(group.owner, group.reward);
    }
    /**
     * Leaves `radioStrike` set; `endControl` is the call that also clears it.
     */
    public static void removed(TacticalUnitEntity unit) {
        Group group = GROUPS.get(unit.radioStrike);
        if (group != null) { group.units.remove(unit); group.attacksFinished.remove(unit); group.departuresStarted.remove(unit); }
    }
    /**
     * Order matters: `departing` and `removed` both look up the group through `radioStrike`, so it
     * is cleared last.
     */
    public static void endControl(TacticalUnitEntity unit) { departing(unit); removed(unit); unit.radioStrike = null; }
    public static void tick(MinecraftServer server) {
        // Iterates a copy because entries are removed during the loop.
        for (var entry : List.copyOf(GROUPS.entrySet())) {
            Group group = entry.getValue(); ServerPlayer player = group.owner;
            // Drops the record if the owner is no longer the same online player object, is dead,
            // or has changed level.
            if (server.getPlayerList().getPlayer(player.getUUID()) != player || !player.isAlive() || player.serverLevel() != group.level) { GROUPS.remove(entry.getKey()); continue; }
            // Pruning removed units first lets `reportDeparture` fire once the last unit still
            // flying has despawned.
            group.units.removeIf(Entity::isRemoved); group.attacksFinished.retainAll(group.units); reportDeparture(group);
            long now = group.level.getGameTime();
            // Pending while any projectile exists or, for non-continuous rewards, any unit has not
            // finished attacking. The group must also go 12 ticks without activity before it
            // counts as quiet.
            boolean pending = group.units.stream().anyMatch(unit -> projectile(unit) || (!group.continuous && !group.attacksFinished.contains(unit)));
            if (pending || now - group.lastActivity < 12L) group.quietSince = -1L;
            else {
                if (group.quietSince < 0L) group.quietSince = now;
                // Hit or miss is announced once per batch of impacts, then reset so the next batch
                // reports separately.
                if (group.impact) {
                    if (!gunshipEnded(group)) NativeAudio.voice(player, group.reward, group.hit ? "hit" : "miss");
                    group.hit = false; group.impact = false;
                }
                // A group with no units left ends here; a timed-out strike that never announced
                // leaving or destruction gets its departure line first.
                if (group.units.isEmpty()) {
                    if (!group.leaveReported && !group.destroyed && group.timedOut)
                        NativeAudio.departure(player, group.reward);
                    GROUPS.remove(entry.getKey());
                }
            }
            // Hard cap: any record older than 7,200 game ticks is removed, even if units remain.
            if (now - group.created > 7_200L) GROUPS.remove(entry.getKey());
        }
    }
    public static void clear() { GROUPS.clear(); }
}
