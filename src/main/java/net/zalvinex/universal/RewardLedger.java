/*
 * Keeps a player's streak counters, reward stock, per-reward progress, three-slot loadout and
 * bonus queue as string tags on the player, each tag being a key followed by its value. Each use
 * builds a ledger with open: the constructor parses the prefixed tags into a key-to-value map,
 * fills the loadout and converts older tag layouts. Every mutator edits a working tag set through
 * put and then calls save, which writes only the tags that changed. awardKill moves progress
 * toward each reward's threshold and adds stock, limited by ResearchSystem requisitions; consume,
 * grant and reset spend, add and clear it.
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

/** Streak economy persisted in the player's prefixed tags. */
final class RewardLedger {
    /**
     * Only tags starting with this prefix are read, copied or rewritten; the player's other tags
     * are never touched.
     */
    private static final String PREFIX = "zalvinex.";
    private static final String KILLS = PREFIX + "kills=";
    private static final String SCORE = PREFIX + "score=";
    private static final String MODE = PREFIX + "mode=";
    private static final String LOADOUT = PREFIX + "loadout.";
    private static final String STOCK = PREFIX + "stock.";
    /**
     * Marker tags that stock(id, count) adds while a reward's stock is above zero and removes at
     * zero.
     */
    private static final String READY = PREFIX + "ready=";
    private static final String PROGRESS = PREFIX + "progress.";
    private static final String BONUS = PREFIX + "bonus=";
    /**
     * Presence means the one-time conversion in migrate has already run for this player.
     */
    private static final String MIGRATED = PREFIX + "ledger_v21";
    /**
     * One marker per reward earned in the current life; when rewards are not repeatable it blocks
     * further earning until reset LIFE or ALL removes it.
     */
    private static final String LIFE_EARNED = PREFIX + "life_earned=";
    private static final List<StreakReward> DEFAULT =
            List.of(StreakReward.UAV, StreakReward.CARE_PACKAGE, StreakReward.CRUISE_MISSILE);
    /**
     * Largest size of the bonus queue; queueBonus refuses entries beyond it.
     */
    private static final int BONUS_CAPACITY = 16;
    private static final int MGB_THRESHOLD = 30;

    private final ServerPlayer player;
    private final boolean scoreMode;
    private final boolean repeatable;
    private final boolean mgbEnabled;
    private final boolean juggernautEnabled;
    /**
     * Tags as last written to the player; save diffs tags against this set.
     */
    private final Set<String> originalTags;
    private final Set<String> tags;
    /**
     * All tags found for each key, so put can remove duplicates as well as the old value.
     */
    private final Map<String, List<String>> keyedTags = new HashMap<>();
    /**
     * Current value per key; when a key has several tags, the first one met while iterating is
     * kept.
     */
    private final Map<String, String> values = new HashMap<>();
    private final List<String> bonuses = new ArrayList<>();
    private final StreakReward[] loadout = new StreakReward[3];
    /**
     * Set by any change to tags, so save is skipped when nothing changed.
     */
    private boolean dirty;

    /**
     * VOUCHER still accepts a grant when there is no room and counts the bonus entries that could
     * not be queued; REJECT refuses the whole grant.
     */
    enum Overflow { VOUCHER, REJECT }
    /**
     * PROGRESS clears counters and remainders, LIFE clears the earned-this-life markers (and the
     * counters only when rewards are not repeatable), and ALL does both and also empties stock and
     * the bonus queue.
     */
    enum Reset { PROGRESS, LIFE, ALL }

    record Slot(StreakReward reward, int count, int progress) {}
    record Snapshot(boolean scoreMode, int kills, int score, List<Slot> slots, int mgbCount, List<String> bonuses) {}
    /**
     * slot is 0 to 2 for a loadout reward, 3 for the bonus queue and 4 for mgb; count is the new
     * stock or, for bonuses, the amount granted.
     */
    record Earned(String id, int count, int slot, boolean bonus) {}
    record Grant(boolean accepted, Earned earned, int vouchers) {
        private static final Grant REJECTED = new Grant(false, null, 0);
    }

    private RewardLedger(ServerPlayer player) {
        this.player = player;
        MinecraftServer server = player.serverLevel().getServer();
        scoreMode = StreakServerConfig.scorestreaks(server);
        repeatable = StreakServerConfig.repeatable(server);
        mgbEnabled = StreakServerConfig.rewardEnabled(server, "mgb");
        juggernautEnabled = StreakServerConfig.rewardEnabled(server, "juggernaut");
        originalTags = new HashSet<>();
        for (String tag : player.getTags()) {
            if (!tag.startsWith(PREFIX)) {
                continue;
            }
            originalTags.add(tag);
            String key = key(tag);
            if (key != null) {
                keyedTags.computeIfAbsent(key, ignored -> new ArrayList<>()).add(tag);
                // A tag is stored without its key, so "zalvinex.stock.uav=3" gives the value "3"
                // under "zalvinex.stock.uav=".
                values.putIfAbsent(key, tag.substring(key.length()));
            }
        }
        tags = new HashSet<>(originalTags);
        for (int slot = 0; slot < loadout.length; slot++) {
            String key = LOADOUT + (slot + 1);
            // A missing or unknown id falls back to that slot's default, and put writes the result
            // back, so the loadout tags are always valid afterward.
            loadout[slot] = StreakReward.byId(values.get(key)).orElse(DEFAULT.get(slot));
            put(key, loadout[slot].id());
        }
        String queue = values.getOrDefault(BONUS, "");
        if (!queue.isEmpty()) {
            bonuses.addAll(List.of(queue.split(",")));
        }
        // migrate needs the parsed values and the loadout, and save then writes both fix-ups in
        // one pass.
        migrate();
        save();
    }

    static RewardLedger open(ServerPlayer player) {
        return new RewardLedger(player);
    }

    /** Copies ledger tags to the replacement player; after a death the per-life state is reset. */
    static void copy(Player original, ServerPlayer replacement, boolean death) {
        for (String tag : original.getTags()) {
            if (tag.startsWith(PREFIX)) {
                replacement.addTag(tag);
            }
        }
        // The juggernaut tag is always dropped, even when the copy is not due to a death.
        replacement.removeTag(PREFIX + "juggernaut");
        if (death) {
            open(replacement).reset(Reset.LIFE);
        }
    }

    Snapshot snapshot() {
        List<Slot> slots = new ArrayList<>(loadout.length);
        for (StreakReward reward : loadout) {
            boolean enabled = enabled(reward.id());
            int progress;
            // Once a non-repeatable reward is earned this life, its progress shows as full
            // whatever remainder is stored.
            if (!repeatable && tags.contains(LIFE_EARNED + reward.id())) {
                progress = threshold(reward);
            } else {
                progress = number(PROGRESS + reward.id() + '=');
            }
            slots.add(new Slot(reward, enabled ? stock(reward.id()) : 0, enabled ? progress : 0));
        }
        return new Snapshot(scoreMode, number(KILLS), number(SCORE), List.copyOf(slots),
                mgbEnabled ? stock("mgb") : 0,
                bonuses.stream().filter(id -> StreakReward.byId(id).isPresent() && enabled(id)).toList());
    }

    List<Earned> awardKill(boolean support) {
        // Score always grows, 125 for a kill and 25 for a support action; only real kills count
        // toward kills and mgb.
        addNumber(SCORE, support ? 25 : 125);
        List<Earned> earned = new ArrayList<>();
        if (!support) {
            addNumber(KILLS, 1);
            earn("mgb", MGB_THRESHOLD, 1, 4, earned);
        }
        // In score mode a slot advances by the score points; in kill mode it advances by one per
        // kill and not at all for support.
        int amount = scoreMode ? (support ? 25 : 125) : (support ? 0 : 1);
        if (amount > 0) {
            for (int slot = 0; slot < loadout.length; slot++) {
                earn(loadout[slot].id(), threshold(loadout[slot]), amount, slot, earned);
            }
        }
        save();
        return List.copyOf(earned);
    }

    void select(String first, String second, String third) {
        String[] ids = {first, second, third};
        for (int slot = 0; slot < loadout.length; slot++) {
            loadout[slot] = StreakReward.byId(ids[slot]).orElseThrow();
            put(LOADOUT + (slot + 1), loadout[slot].id());
        }
        save();
    }

    /**
     * Slot 3 spends the first queued bonus that is a known reward and enabled, so unknown or
     * disabled entries stay queued; slots 0 to 2 spend loadout stock and slot 4 spends mgb stock.
     */
    boolean consume(int slot) {
        if (slot == 3) {
            for (int i = 0; i < bonuses.size(); i++) {
                String id = bonuses.get(i);
                if (StreakReward.byId(id).isPresent() && enabled(id)) {
                    bonuses.remove(i);
                    put(BONUS, String.join(",", bonuses));
                    save();
                    return true;
                }
            }
            return false;
        }
        if (slot < 0 || slot > 4) {
            return false;
        }
        String id = slot == 4 ? "mgb" : loadout[slot].id();
        return consume(id);
    }

    int count(StreakReward reward) { return count(reward.id()); }
    int count(String id) { return enabled(id) ? stock(id) : 0; }

    boolean consume(String id) {
        if (!enabled(id) || stock(id) == 0) {
            return false;
        }
        stock(id, stock(id) - 1);
        save();
        return true;
    }

    /**
     * A reward in the loadout, or mgb, adds to its stock, capped at Integer.MAX_VALUE; any other
     * reward goes to the bonus queue one entry per unit.
     */
    Grant grant(String id, int amount, Overflow overflow) {
        if (amount <= 0 || !enabled(id)) {
            return Grant.REJECTED;
        }
        boolean mgb = id.equals("mgb");
        int slot = mgb ? 4 : selectedSlot(id);
        boolean bonus = slot < 0;
        // Under REJECT the grant is refused only when no unit at all fits: a full queue for
        // bonuses, or stock already at Integer.MAX_VALUE.
        if (overflow == Overflow.REJECT
                && (bonus ? bonuses.size() >= BONUS_CAPACITY : stock(id) == Integer.MAX_VALUE)) {
            return Grant.REJECTED;
        }
        int vouchers = 0;
        if (bonus) {
            StreakReward reward = StreakReward.byId(id).orElseThrow();
            // With 14 queued and amount 4, two entries are queued and vouchers is 2; Earned still
            // reports an amount of 4.
            for (int i = 0; i < amount; i++) {
                if (!queueBonus(reward)) {
                    vouchers++;
                }
            }
        } else {
            stock(id, saturatingAdd(stock(id), amount));
        }
        save();
        return new Grant(true, new Earned(id, bonus ? amount : stock(id), bonus ? 3 : slot, bonus), vouchers);
    }

    boolean addBonus(StreakReward reward) {
        boolean queued = queueBonus(reward);
        save();
        return queued;
    }

    void refundStock(String id) {
        stock(id, saturatingAdd(stock(id), 1));
        save();
    }

    /**
     * Example: with repeatable rewards a death (LIFE) keeps kills, score and remainders and only
     * clears the earned markers; without repeatable rewards it clears both.
     */
    void reset(Reset reset) {
        if (reset != Reset.PROGRESS) {
            dirty |= tags.removeIf(tag -> tag.startsWith(LIFE_EARNED));
        }
        if (reset != Reset.LIFE || !repeatable) {
            putNumber(KILLS, 0);
            putNumber(SCORE, 0);
            clearRemainders();
            putNumber(PROGRESS + "mgb=", 0);
        }
        if (reset == Reset.ALL) {
            for (StreakReward reward : StreakReward.SELECTABLE) {
                stock(reward.id(), 0);
            }
            stock("mgb", 0);
            bonuses.clear();
            put(BONUS, "");
            ResearchSystem.clearRequisitions(player);
        }
        save();
    }

    private void earn(String id, int threshold, int amount, int slot, List<Earned> earned) {
        // Skips disabled rewards, rewards ResearchSystem reports as not earnable, and
        // non-repeatable rewards already earned this life.
        if (!enabled(id) || !ResearchSystem.earnable(player, id)
                || (!repeatable && tags.contains(LIFE_EARNED + id))) {
            return;
        }
        String key = PROGRESS + id + '=';
        // A long sum avoids overflow before the division.
        long progress = (long) number(key) + amount; // amount is capped at 125
        int count = (int) (progress / threshold);
        // Example with threshold 500: 450 + 125 = 575 gives count 1 and stores 75 when repeatable,
        // or 500 otherwise, so a non-repeatable reward stays full.
        putNumber(key, repeatable ? (int) (progress % threshold) : (int) Math.min(threshold, progress));
        if (count == 0) {
            return;
        }
        // The remainder is stored before this point, so a zero grant below still changes progress;
        // the request is cut to the room left below Integer.MAX_VALUE.
        int requested = Math.min(repeatable ? count : 1, Integer.MAX_VALUE - stock(id));
        int granted = ResearchSystem.consumeRequisitions(player, id, requested);
        if (granted == 0) {
            return;
        }
        stock(id, stock(id) + granted);
        dirty |= tags.add(LIFE_EARNED + id);
        earned.add(new Earned(id, stock(id), slot, false));
    }

    /**
     * Only mgb and juggernaut can be switched off by config; the id is compared
     * case-insensitively.
     */
    private boolean enabled(String id) {
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "mgb" -> mgbEnabled;
            case "juggernaut" -> juggernautEnabled;
            default -> true;
        };
    }

    private int threshold(StreakReward reward) {
        return scoreMode ? reward.score() : reward.kills();
    }

    private int selectedSlot(String id) {
        for (int slot = 0; slot < loadout.length; slot++) {
            if (loadout[slot].id().equals(id)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * When repeatable, remainders at or past a threshold are reset to 0. Once the tag layout has
     * been converted, only a change between score and kill mode clears the remainders, since those
     * units differ.
     */
    private void migrate() {
        if (repeatable) {
            for (StreakReward reward : StreakReward.SELECTABLE) {
                if (number(PROGRESS + reward.id() + '=') >= threshold(reward)) {
                    putNumber(PROGRESS + reward.id() + '=', 0);
                }
            }
            if (number(PROGRESS + "mgb=") >= MGB_THRESHOLD) {
                putNumber(PROGRESS + "mgb=", 0);
            }
        }
        String mode = scoreMode ? "score" : "kills";
        if (tags.contains(MIGRATED)) {
            if (!mode.equals(values.get(MODE))) {
                clearRemainders();
                put(MODE, mode);
            }
            return;
        }
        // Old layout: a ready tag becomes one stock, the progress remainder comes from the total
        // kills or score, and the old used tags are dropped.
        for (StreakReward reward : StreakReward.SELECTABLE) {
            if (tags.contains(READY + reward.id()) && stock(reward.id()) == 0) {
                stock(reward.id(), 1);
            }
            putNumber(PROGRESS + reward.id() + '=', number(scoreMode ? SCORE : KILLS) % threshold(reward));
            dirty |= tags.remove(PREFIX + "used=" + reward.id());
        }
        if (tags.contains(PREFIX + "mgb_ready")) {
            stock("mgb", Math.max(1, stock("mgb")));
        }
        putNumber(PROGRESS + "mgb=", number(KILLS) % MGB_THRESHOLD);
        dirty |= tags.remove(PREFIX + "mgb_used");
        dirty |= tags.add(MIGRATED);
        put(MODE, mode);
    }

    private void clearRemainders() {
        for (StreakReward reward : StreakReward.SELECTABLE) {
            putNumber(PROGRESS + reward.id() + '=', 0);
        }
    }

    private boolean queueBonus(StreakReward reward) {
        if (bonuses.size() >= BONUS_CAPACITY) {
            return false;
        }
        bonuses.add(reward.id());
        put(BONUS, String.join(",", bonuses));
        return true;
    }

    private int stock(String id) {
        return number(STOCK + id + '=');
    }

    /**
     * Keeps the ready marker in step with the count.
     */
    private void stock(String id, int count) {
        putNumber(STOCK + id + '=', count);
        String ready = id.equals("mgb") ? PREFIX + "mgb_ready" : READY + id;
        dirty |= count > 0 ? tags.add(ready) : tags.remove(ready);
    }

    private void addNumber(String key, int amount) {
        putNumber(key, saturatingAdd(number(key), amount));
    }

    private static int saturatingAdd(int value, int amount) {
        return (int) Math.min(Integer.MAX_VALUE, (long) value + amount);
    }

    /**
     * A missing, unparsable or negative value reads as 0.
     */
    private int number(String key) {
        try {
            return Math.max(0, Integer.parseInt(values.getOrDefault(key, "0")));
        } catch (NumberFormatException failure) {
            return 0;
        }
    }

    private void putNumber(String key, int value) {
        put(key, Integer.toString(value));
    }

    /**
     * Leaves tags alone when exactly one tag already holds this value; otherwise every tag of the
     * key is replaced by one new tag, which also removes duplicates.
     */
    private void put(String key, String value) {
        List<String> previous = keyedTags.getOrDefault(key, List.of());
        if (previous.size() == 1 && value.equals(values.get(key))) {
            return;
        }
        tags.removeAll(previous);
        String tag = key + value;
        tags.add(tag);
        keyedTags.put(key, List.of(tag));
        values.put(key, value);
        dirty = true;
    }

    /**
     * Loadout tags carry no '=', so their key is the prefix plus the slot digit 1 to 3; other tags
     * are keyed up to and including the first '=', and tags without '=' get no key.
     */
    private static String key(String tag) {
        if (tag.startsWith(LOADOUT) && tag.length() > LOADOUT.length()
                && tag.charAt(LOADOUT.length()) >= '1' && tag.charAt(LOADOUT.length()) <= '3') {
            return tag.substring(0, LOADOUT.length() + 1);
        }
        int separator = tag.indexOf('=');
        return separator < 0 ? null : tag.substring(0, separator + 1);
    }

    private void save() {
        if (!dirty) {
            return;
        }
        // Apply only the tag differences since the last save.
        for (String tag : originalTags) {
            if (!tags.contains(tag)) {
                player.removeTag(tag);
            }
        }
        for (String tag : tags) {
            if (!originalTags.contains(tag)) {
                player.addTag(tag);
            }
        }
        // The written set becomes the new base for the next diff.
        originalTags.clear();
        originalTags.addAll(tags);
        dirty = false;
    }
}
