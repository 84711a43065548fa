/*
 * Keeps one player's killstreak state as entity tags: kill and score counters, per-reward stock
 * and progress, a three-slot loadout and a queue of bonus rewards. Opening an instance reads every
 * prefixed tag into a key-to-value map, fills any gaps in the loadout, migrates older tag layouts
 * and writes the result back. Each public mutator edits a working tag set through put and then
 * calls save, which adds or removes only the tags that differ on the player. Streak mode,
 * repeatability and two reward switches are read from server config once, at construction.
 */
package net.zalvinex.universal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.zalvinex.killstreaks.StreakReward;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Persistent killstreak ledger stored in fixed-key entity tags. */
final class RewardLedger {
    /**
     * Keys ending in "=" are followed by a number or text value. Loadout keys end in the slot
     * digit with the reward id directly after it. MIGRATED has no "=", so it only ever exists as a
     * raw flag tag.
     */
    private static final String PREFIX = "zalvinex.", KILLS = PREFIX + "kills=",
            SCORE = PREFIX + "score=", MODE = PREFIX + "mode=", LOADOUT = PREFIX + "loadout.",
            STOCK = PREFIX + "stock.", READY = PREFIX + "ready=", PROGRESS = PREFIX + "progress.",
            BONUS = PREFIX + "bonus=", MIGRATED = PREFIX + "ledger_v21",
            LIFE_EARNED = PREFIX + "life_earned=";
    /**
     * Indexed by loadout slot, so it must hold at least three entries.
     */
    private static final java.util.List<StreakReward> DEFAULT = java.util.List.of(
            StreakReward.UAV, StreakReward.CARE_PACKAGE, StreakReward.CRUISE_MISSILE);
    /**
     * MGB_THRESHOLD counts kills in both streak modes, because awardKill always credits it with 1.
     */
    private static final int BONUS_CAPACITY = 16, MGB_THRESHOLD = 30;

    /**
     * VOUCHER reports bonus entries that did not fit as vouchers; REJECT refuses the grant up
     * front when the queue is full or the stock is saturated.
     */
    enum Overflow { VOUCHER, REJECT }
    enum Reset { PROGRESS, LIFE, ALL }
    record Slot(StreakReward reward, int count, int progress) {}
    record Snapshot(boolean scoreMode, int kills, int score, java.util.List<Slot> slots,
                    int mgbCount, java.util.List<String> bonuses) {}
    /**
     * slot is 0 to 2 for the loadout, 3 for the bonus queue and 4 for mgb.
     */
    record Earned(String id, int count, int slot, boolean bonus) {}
    record Grant(boolean accepted, Earned earned, int vouchers) {
        private static final Grant REJECTED = new Grant(false, null, 0);
    }

    private final ServerPlayer player;
    private final boolean score, repeatable, mgb, juggernaut;
    /**
     * originalTags mirrors what the player carried at the last save; tags is the working copy that
     * save diffs against it.
     */
    private final Set<String> originalTags, tags;
    /**
     * A key maps to several tags when the player carried duplicates. Only the first value seen is
     * kept, and put collapses the duplicates on the next write.
     */
    private final Map<String, java.util.List<String>> keyedTags = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private final java.util.List<String> bonuses = new ArrayList<>();
    private final StreakReward[] loadout = new StreakReward[3];
    private boolean dirty;

    private RewardLedger(ServerPlayer player) {
        this.player = player;
        MinecraftServer server = player.serverLevel().getServer();
        score = StreakServerConfig.scorestreaks(server);
        repeatable = StreakServerConfig.repeatable(server);
        mgb = StreakServerConfig.rewardEnabled(server, "mgb");
        juggernaut = StreakServerConfig.rewardEnabled(server, "juggernaut");
        originalTags = new HashSet<>();
        for (var tag : player.getTags()) {
            if (!tag.startsWith(PREFIX)) continue;
            originalTags.add(tag);
            var key = key(tag);
            if (key != null) {
                keyedTags.computeIfAbsent(key, ignored -> new ArrayList<>()).add(tag);
                // For example, "zalvinex.kills=7" gives key "zalvinex.kills=" and value "7".
                values.putIfAbsent(key, tag.substring(key.length()));
            }
        }
        tags = new HashSet<>(originalTags);
        // Missing or unknown loadout entries fall back to the default rewards.
        for (int slot = 0; slot < loadout.length; slot++) {
            var key = LOADOUT + (slot + 1);
            loadout[slot] = StreakReward.byId(values.get(key)).orElse(DEFAULT.get(slot));
            // Writes the resolved reward's own id back, so the stored tag always names a valid
            // reward.
            put(key, loadout[slot].id());
        }
        var raw = values.getOrDefault(BONUS, "");
        // The empty check is needed because "".split(",") yields one empty entry. Unknown ids are
        // kept here and filtered when read.
        if (!raw.isEmpty()) bonuses.addAll(java.util.List.of(raw.split(",")));
        // Migration runs before the first save, so the loadout defaults and migrated values reach
        // the player in one diff.
        migrate();
        save();
    }

    static RewardLedger open(ServerPlayer player) { return new RewardLedger(player); }

    /**
     * Copies every prefixed tag to the replacement entity and always drops the juggernaut tag. On
     * death it then reopens the ledger on the replacement so that it can apply the life reset.
     */
    static void copy(Player original, ServerPlayer replacement, boolean death) {
        for (var tag : original.getTags())
            if (tag.startsWith(PREFIX)) replacement.addTag(tag);
        replacement.removeTag(PREFIX + "juggernaut");
        if (death) open(replacement).reset(Reset.LIFE);
    }

    /**
     * Disabled rewards report zero stock and progress. In non-repeatable mode, a reward already
     * earned this life shows full progress, not its stored value.
     */
    Snapshot snapshot() {
        var slots = new ArrayList<Slot>(loadout.length);
        for (var reward : loadout) {
            var enabled = enabled(reward.id());
            int progress = !repeatable && tags.contains(LIFE_EARNED + reward.id())
                    ? threshold(reward) : number(PROGRESS + reward.id() + "=");
            slots.add(new Slot(reward, enabled ? stock(reward.id()) : 0, enabled ? progress : 0));
        }
        return new Snapshot(score, number(KILLS), number(SCORE), List.copyOf(slots),
                mgb ? stock("mgb") : 0,
                bonuses.stream().filter(id -> StreakReward.byId(id).isPresent() && enabled(id)).toList());
    }

    /**
     * A kill adds 125 score and a support adds 25. Only kills count toward kills and mgb. Loadout
     * credit is 125 or 25 in score mode; in kill mode it is 1 for a kill and 0 for a support, so
     * supports make no kill-mode progress.
     */
    java.util.List<Earned> awardKill(boolean support) {
        addNumber(SCORE, support ? 25 : 125); var result = new ArrayList<Earned>();
        if (!support) { addNumber(KILLS, 1); earn("mgb", MGB_THRESHOLD, 1, 4, result); }
        int credit = score ? (support ? 25 : 125) : (support ? 0 : 1);
        if (credit > 0) for (int i = 0; i < loadout.length; i++)
            earn(loadout[i].id(), threshold(loadout[i]), credit, i, result);
        save(); return java.util.List.copyOf(result);
    }

    /**
     * Each id must resolve through StreakReward.byId, or orElseThrow throws. Progress and stock
     * are left as they are.
     */
    void select(String first, String second, String third) {
        var ids = new String[] { first, second, third };
        for (int i = 0; i < loadout.length; i++) {
            loadout[i] = StreakReward.byId(ids[i]).orElseThrow();
            put(LOADOUT + (i + 1), loadout[i].id());
        }
        save();
    }

    boolean consume(int slot) {
        boolean consumed;
        // Slot 3 takes the first queued bonus that is known and enabled, and leaves unknown
        // entries in place. Slots 0 to 2 draw loadout stock and slot 4 draws mgb stock. Any other
        // slot returns false without saving.
        if (slot == 3) { consumed = false; for (int i = 0; i < bonuses.size(); i++) { var id = bonuses.get(i); if (StreakReward.byId(id).isPresent() && enabled(id)) { bonuses.remove(i); consumed = true; break; } } if (consumed) put(BONUS, String.join(",", bonuses)); }
        else if (slot >= 0 && slot <= 4) { var id = slot == 4 ? "mgb" : loadout[slot].id(); consumed = enabled(id) && stock(id) != 0; if (consumed) stock(id, stock(id) - 1); }
        else return false;
        // Decrementing stock to 0 also clears the ready flag through stock(id, count).
        save(); return consumed;
    }

    Grant grant(String id, int amount, Overflow policy) {
        if (amount <= 0 || !enabled(id)) return Grant.REJECTED;
        // mgb goes to slot 4 and a reward in the loadout goes to its slot. Any other id is queued
        // as bonuses.
        int slot = id.equals("mgb") ? 4 : selectedSlot(id); boolean bonus = slot < 0;
        // REJECT only checks the queue before adding. With 15 bonuses queued, an amount of 3 is
        // accepted, one entry is queued and 2 vouchers are returned.
        if (policy == Overflow.REJECT && (bonus && bonuses.size() >= BONUS_CAPACITY || !bonus && stock(id) == Integer.MAX_VALUE))
            return Grant.REJECTED;
        int vouchers = 0;
        if (bonus) {
            // A bonus id must name a known reward, or orElseThrow throws.
            var reward = StreakReward.byId(id).orElseThrow();
            for (int i = 0; i < amount; i++) if (!queueBonus(reward)) vouchers++;
        } else stock(id, saturatingAdd(stock(id), amount));
        save();
        // For slotted rewards count is the new stock total; for bonuses it is the amount asked
        // for.
        return new Grant(true, new Earned(id, bonus ? amount : stock(id), bonus ? 3 : slot, bonus), vouchers);
    }

    /**
     * Returns false when the queue already holds BONUS_CAPACITY entries.
     */
    boolean addBonus(StreakReward reward) { var accepted = queueBonus(reward); save(); return accepted; }
    void refundStock(String id) { stock(id, saturatingAdd(stock(id), 1)); save(); }

    /**
     * PROGRESS clears the counters and remainders but keeps life markers and stock. LIFE clears
     * the life markers, and clears the counters only when rewards are not repeatable. ALL also
     * empties every stock and the bonus queue.
     */
    void reset(Reset mode) {
        if (mode != Reset.PROGRESS) dirty |= tags.removeIf(tag -> tag.startsWith(LIFE_EARNED));
        if (mode != Reset.LIFE || !repeatable) {
            // clearRemainders skips mgb, so its progress is reset separately.
            putNumber(KILLS, 0); putNumber(SCORE, 0); clearRemainders(); putNumber(PROGRESS + "mgb=", 0);
        }
        if (mode == Reset.ALL) {
            for (var reward : StreakReward.SELECTABLE) stock(reward.id(), 0);
            stock("mgb", 0); bonuses.clear(); put(BONUS, "");
        }
        save();
    }

    /**
     * Repeatable mode keeps the remainder and adds one stock per threshold crossed. Otherwise
     * progress caps at the threshold and at most one stock is added per life. For example,
     * threshold 5, progress 4 and amount 7 gives a total of 11: repeatable leaves 1 and adds 2,
     * non-repeatable leaves 5 and adds 1. The threshold must be positive.
     */
    private void earn(String id, int threshold, int amount, int slot, java.util.List<Earned> out) {
        if (!enabled(id) || !repeatable && tags.contains(LIFE_EARNED + id)) return;
        var progressKey = PROGRESS + id + "=";
        // A long sum keeps progress near Integer.MAX_VALUE from wrapping.
        long total = (long) number(progressKey) + amount;
        int earned = (int) (total / threshold);
        putNumber(progressKey, repeatable ? (int) (total % threshold) : (int) Math.min(threshold, total));
        if (earned == 0) return;
        stock(id, saturatingAdd(stock(id), repeatable ? earned : 1));
        // Marks the reward as earned this life; the Earned count is the stock after adding.
        dirty |= tags.add(LIFE_EARNED + id); out.add(new Earned(id, stock(id), slot, false));
    }

    /**
     * Only mgb and juggernaut, matched case-insensitively, can be switched off; every other id
     * counts as enabled.
     */
    private boolean enabled(String id) {
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "mgb" -> mgb; case "juggernaut" -> juggernaut; default -> true; };
    }

    private int threshold(StreakReward reward) { return score ? reward.score() : reward.kills(); }

    /**
     * Returns -1 when the id is not in the loadout.
     */
    private int selectedSlot(String id) {
        for (int i = 0; i < loadout.length; i++) if (loadout[i].id().equals(id)) return i;
        return -1;
    }

    /**
     * In repeatable mode, stored progress at or past its threshold is reset first. The one-time
     * migration from the older layout turns ready flags into a stock of at least 1. It rebuilds
     * each remainder from the overall counter, so score 1300 with threshold 500 gives 300. It then
     * removes the old used flags and sets MIGRATED.
     */
    private void migrate() {
        if (repeatable) {
            // Stored progress at or past its threshold restarts from zero in repeatable mode.
            for (var reward : StreakReward.SELECTABLE)
                if (number(PROGRESS + reward.id() + "=") >= threshold(reward)) putNumber(PROGRESS + reward.id() + "=", 0);
            if (number(PROGRESS + "mgb=") >= MGB_THRESHOLD) putNumber(PROGRESS + "mgb=", 0);
        }
        var mode = score ? "score" : "kills";
        if (tags.contains(MIGRATED)) {
            // Progress counted in the other streak mode does not carry over.
            if (!mode.equals(values.get(MODE))) { clearRemainders(); put(MODE, mode); }
            return;
        }
        for (var reward : StreakReward.SELECTABLE) {
            // Existing stock is kept; the flag only raises an empty stock to 1.
            if (tags.contains(READY + reward.id()) && stock(reward.id()) == 0) stock(reward.id(), 1);
            putNumber(PROGRESS + reward.id() + "=", number(score ? SCORE : KILLS) % threshold(reward));
            dirty |= tags.remove("zalvinex.used=" + reward.id());
        }
        if (tags.contains("zalvinex.mgb_ready")) stock("mgb", Math.max(1, stock("mgb")));
        // mgb progress always derives from kills, whatever the streak mode.
        putNumber(PROGRESS + "mgb=", number(KILLS) % MGB_THRESHOLD);
        dirty |= tags.remove("zalvinex.mgb_used"); dirty |= tags.add(MIGRATED);
        put(MODE, mode);
    }

    private void clearRemainders() {
        for (var reward : StreakReward.SELECTABLE) putNumber(PROGRESS + reward.id() + "=", 0);
    }

    private boolean queueBonus(StreakReward reward) {
        if (bonuses.size() >= BONUS_CAPACITY) return false;
        bonuses.add(reward.id()); put(BONUS, String.join(",", bonuses)); return true;
    }

    private int stock(String id) { return number(STOCK + id + "="); }
    /**
     * Keeps the ready flag in step with the count: present when count is above 0 and absent
     * otherwise. mgb uses a separately named flag.
     */
    private void stock(String id, int count) {
        putNumber(STOCK + id + "=", count);
        var ready = id.equals("mgb") ? "zalvinex.mgb_ready" : READY + id;
        dirty |= count > 0 ? tags.add(ready) : tags.remove(ready);
    }
    private void addNumber(String key, int amount) { putNumber(key, saturatingAdd(number(key), amount)); }
    /**
     * Caps at Integer.MAX_VALUE instead of wrapping, so MAX_VALUE - 10 + 125 stays at MAX_VALUE.
     */
    private static int saturatingAdd(int value, int amount) {
        return (int) Math.min(Integer.MAX_VALUE, (long) value + amount);
    }

    /**
     * Missing, negative and non-numeric values all read as 0.
     */
    private int number(String key) {
        try { return Math.max(0, Integer.parseInt(values.getOrDefault(key, "0"))); }
        catch (NumberFormatException ignored) { return 0; }
    }
    private void putNumber(String key, int value) { put(key, Integer.toString(value)); }

    private void put(String key, String value) {
        var old = keyedTags.getOrDefault(key, List.of());
        // Rewrite the key unless it already holds exactly this one tag; this also collapses duplicates.
        if (old.size() == 1 && value.equals(values.get(key))) return;
        // Removes every stored variant of the key before adding the single new tag.
        tags.removeAll(old);
        var replacement = key + value; tags.add(replacement);
        keyedTags.put(key, List.of(replacement)); values.put(key, value); dirty = true;
    }

    /**
     * Loadout tags are keyed by prefix plus a slot digit from 1 to 3. Other tags are keyed up to
     * and including their first "=". Tags without "=" return null and stay only in the raw tag
     * sets.
     */
    private static String key(String tag) {
        if (tag.startsWith(LOADOUT) && tag.length() > LOADOUT.length()
                && tag.charAt(LOADOUT.length()) >= '1' && tag.charAt(LOADOUT.length()) <= '3')
            return tag.substring(0, LOADOUT.length() + 1);
        int equals = tag.indexOf('=');
        return equals < 0 ? null : tag.substring(0, equals + 1);
    }

    /**
     * Does nothing unless put, stock or a tag edit set dirty. Afterwards originalTags matches the
     * player again, so the next diff starts from the new state.
     */
    private void save() {
        if (!dirty) return;
        for (var tag : originalTags) if (!tags.contains(tag)) player.removeTag(tag);
        for (var tag : tags) if (!originalTags.contains(tag)) player.addTag(tag);
        originalTags.clear(); originalTags.addAll(tags); dirty = false;
    }
}
