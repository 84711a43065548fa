/*
 * Runs the server side of a headquarters research terminal. Each player's progress (tier, unlocked
 * and equipped masks, repair flags, requisition counts, streak mode) is read through progress(),
 * which also drops a player out of streak mode once they no longer qualify. Terminal packets enter
 * through action(), which sends them to handlers that return a message code, and the result is
 * pushed back with sendState and a terminal-state refresh. call() spends an earned reward from
 * RewardLedger and deploys it, while destroyed() flags a lost upgraded unit type so the next
 * prepare charges the repair cost. Every change is followed by setDirty on the shared saved data.
 */
package net.zalvinex.universal;

import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static methods; the private constructor stops instances.
 */
public final class ResearchSystem {
    private ResearchSystem() {
    }

    /**
     * Looks up the server-wide saved data on every call instead of caching it, so each caller gets
     * the current instance.
     */
    private static HeadquartersResearchData data(ServerPlayer player) {
        return HeadquartersResearchData.get(player.serverLevel().getServer());
    }

    /**
     * Returns the live, mutable Progress. Nearly every method goes through here, so the
     * streak-mode check below runs on each read.
     */
    private static HeadquartersResearchData.Progress progress(ServerPlayer player) {
        HeadquartersResearchData data = data(player);
        HeadquartersResearchData.Progress progress = data.player(player);
        // Creative players keep streak mode unconditionally; anyone else who no longer passes
        // canSwitch is forced back to survival, and the data is marked dirty.
        if (progress.streakMode && !player.isCreative() && !canSwitch(player, progress)) {
            progress.streakMode = false;
            data.setDirty();
        }
        return progress;
    }

    /**
     * Called on join only for the side effect of the streak-mode check in progress().
     */
    public static void login(ServerPlayer player) {
        progress(player);
    }

    public static boolean survival(ServerPlayer player) { return !progress(player).streakMode; }
    /**
     * Returns EMPTY while upgrades are disabled by config. Otherwise it returns only nodes that
     * are both unlocked and equipped, so unequipping keeps the research but turns it off.
     */
    public static ResearchMask activeUpgrades(ServerPlayer player) {
        if (StreakServerConfig.upgradesDisabled(player.serverLevel().getServer())) return ResearchMask.EMPTY;
        HeadquartersResearchData.Progress progress = progress(player);
        return progress.unlocked.intersect(progress.equipped);
    }

    /**
     * The required mask shrinks to the base nodes while upgrades are disabled. A tier 4 player
     * missing upgrade nodes therefore counts as complete only until upgrades are turned back on.
     */
    private static boolean complete(ServerPlayer player, HeadquartersResearchData.Progress progress) {
        ResearchMask required = StreakServerConfig.upgradesDisabled(player.serverLevel().getServer())
                ? ResearchCatalog.baseMask() : ResearchCatalog.fullMask();
        return progress.tier == 4 && progress.unlocked.intersect(required).equals(required);
    }

    private static boolean canSwitch(ServerPlayer player, HeadquartersResearchData.Progress progress) {
        return progress.canSwitch() || complete(player, progress);
    }
    public static boolean upgraded(ServerPlayer player, String node) { return ResearchCatalog.has(activeUpgrades(player), node); }

    /**
     * && binds tighter than ||, so in streak mode everything is earnable, while survival needs the
     * reward researched and at least one prepared requisition.
     */
    static boolean earnable(ServerPlayer player, String id) {
        return !survival(player) || ResearchCatalog.has(progress(player).unlocked, id)
                && requisitionCount(player, id) > 0;
    }

    private static int requisitionCount(ServerPlayer player, String id) {
        return progress(player).requisitions.getOrDefault(id, 0);
    }

    /**
     * Returns how many requisitions were actually taken. In streak mode it returns the full
     * request without touching counts. With 3 available and 5 requested, 3 are consumed and the
     * entry is removed; with 5 available and 2 requested, 3 remain.
     */
    static int consumeRequisitions(ServerPlayer player, String id, int requested) {
        if (requested <= 0) return 0;
        if (!survival(player)) return requested;
        HeadquartersResearchData.Progress progress = progress(player);
        int available = progress.requisitions.getOrDefault(id, 0);
        int consumed = Math.min(available, requested);
        if (consumed == 0) return 0;
        // Removing the entry at zero keeps zero counts out of the map; getOrDefault reads a
        // missing entry as 0 anyway.
        if (consumed == available) progress.requisitions.remove(id);
        else progress.requisitions.put(id, available - consumed);
        data(player).setDirty();
        return consumed;
    }

    /**
     * Marks dirty only when something was actually removed.
     */
    static void clearRequisitions(ServerPlayer player) {
        HeadquartersResearchData.Progress progress = progress(player);
        if (!progress.requisitions.isEmpty()) {
            progress.requisitions.clear();
            data(player).setDirty();
        }
    }

    private static boolean researched(ServerPlayer player, StreakReward reward) {
        return ResearchCatalog.has(progress(player).unlocked, reward.id());
    }

    // A unit lost with upgrades on it must be repaired before the next requisition.
    private static ResearchCatalog.Cost requisitionCost(
            ServerPlayer player,
            ResearchCatalog.Definition definition) {
        // While upgrades are disabled the repair flag is ignored and the normal call cost is
        // charged, but the flag itself stays set until a prepare clears it.
        return !StreakServerConfig.upgradesDisabled(player.serverLevel().getServer())
                && progress(player).repairs.contains(definition.research().index())
                ? definition.repair() : definition.call();
    }

    /**
     * Checks run in order and the first failure's code is returned. Only when every check passes
     * and the cost is paid does the count grow by one.
     */
    private static String prepare(ServerPlayer player, String id) {
        ResearchCatalog.Definition definition = ResearchCatalog.definition(id);
        if (!player.isAlive() || player.isSpectator()) return "busy";
        // Creative players skip the unlock check, but an id with no definition is still reported
        // as locked.
        if (definition == null || !player.isCreative() && !ResearchCatalog.has(progress(player).unlocked, id)) {
            return "locked";
        }
        if (!survival(player) && !player.isCreative()) return "prepare_mode";
        if (!StreakServerConfig.rewardEnabled(player.serverLevel().getServer(), id)) return "disabled";
        int available = requisitionCount(player, id);
        // Stops at Integer.MAX_VALUE so that available + 1 below cannot overflow.
        if (available == Integer.MAX_VALUE) return "requisition_full";
        // Payment comes before any state change, so a failed payment leaves progress untouched
        // here.
        if (!requisitionCost(player, definition).pay(player)) return "materials";
        HeadquartersResearchData.Progress progress = progress(player);
        progress.requisitions.put(id, available + 1);
        // Any successful prepare clears the repair flag, including one that paid only the call
        // cost because upgrades were disabled.
        progress.repairs = progress.repairs.subtract(definition.research().bit());
        data(player).setDirty();
        return "prepared";
    }

    public static boolean call(ServerPlayer player, StreakReward reward) {
        return call(player, reward.id());
    }

    /**
     * Only the callFailure and not-earned cases show a client message. Airspace or ledger-consume
     * failures return false silently here.
     */
    public static boolean call(ServerPlayer player, String id) {
        ResearchCatalog.Definition definition = ResearchCatalog.definition(id);
        String failure = callFailure(player, id, definition);
        if (!failure.isEmpty()) {
            player.displayClientMessage(message(failure), true);
            return false;
        }
        RewardLedger ledger = RewardLedger.open(player);
        if (ledger.count(id) == 0) {
            player.displayClientMessage(message("not_earned"), true);
            return false;
        }
        StreakReward reward = definition.reward();
        // Rewards pass the airspace check before the ledger is consumed, so a refused deployment
        // keeps its stock.
        if (reward != null && !StreakAirspace.player(player, reward)) return false;
        if (!ledger.consume(id)) return false;
        // Closes an open terminal before deploying.
        if (player.containerMenu instanceof HeadquartersTerminalMenu) player.closeContainer();
        // A definition without a StreakReward is the MGB and takes its own launch path.
        if (reward == null) TacticalRuntime.launchMgb(player);
        else TacticalRuntime.deploy(player, reward, false);
        KillstreakService.sendTerminalState(player, false);
        return true;
    }

    /**
     * An empty string means the call may proceed; otherwise it returns the message code of the
     * first failing check.
     */
    private static String callFailure(
            ServerPlayer player,
            String id,
            ResearchCatalog.Definition definition) {
        // Any call is busy while an MGB is detonating, but only the "mgb" id is blocked while one
        // is merely active.
        if (!player.isAlive() || player.isSpectator() || TacticalRuntime.busy(player)
                || TacticalRuntime.mgbDetonating(player.serverLevel())
                || id.equals("mgb") && TacticalRuntime.mgbActive(player.serverLevel())) {
            return "busy";
        }
        if (ResearchEffects.jammed(player)) return "jammed";
        if (!survival(player) && !player.isCreative()) return "call_mode";
        if (definition == null || !player.isCreative()
                && !ResearchCatalog.has(progress(player).unlocked, id)) return "locked";
        if (!StreakServerConfig.rewardEnabled(player.serverLevel().getServer(), id)) return "disabled";
        return "";
    }

    /**
     * Flags repair only for units that carried research upgrades and have an owner and a known
     * definition; other losses change nothing.
     */
    public static void destroyed(TacticalUnitEntity unit) {
        ServerPlayer owner = unit.owner();
        StreakReward reward = ResearchEffects.reward(unit.kind());
        ResearchCatalog.Definition definition = reward == null ? null : ResearchCatalog.definition(reward);
        if (owner == null || definition == null || unit.researchUpgrades.isEmpty()) return;
        HeadquartersResearchData.Progress progress = progress(owner);
        // union is idempotent, so several losses of the same unit type still need one repair.
        progress.repairs = progress.repairs.union(definition.research().bit());
        data(owner).setDirty();
        KillstreakService.sendTerminalState(owner, false);
    }

    /**
     * Drops the packet without any reply unless the open menu is a terminal with the same
     * container id, still valid and accepting an action at this game time, and the player is alive
     * and not spectating.
     */
    public static void action(ServerPlayer player, ResearchActionPayload action) {
        if (!(player.containerMenu instanceof HeadquartersTerminalMenu menu)
                || menu.containerId != action.containerId() || !menu.stillValid(player)
                || !player.isAlive() || player.isSpectator()
                || !menu.acceptAction(player.serverLevel().getGameTime())) return;
        String result = switch (action.action()) {
            case ResearchActionPayload.RESEARCH -> research(player, action.target());
            case ResearchActionPayload.UPGRADE -> upgradeTerminal(player);
            // call() shows its own failure messages; the code here only tells the client which way
            // it went.
            case ResearchActionPayload.CALL -> call(player, action.target()) ? "called" : "call_failed";
            case ResearchActionPayload.MODE -> changeMode(player, action.target());
            case ResearchActionPayload.UNLOCK_ALL -> unlockAll(player);
            case ResearchActionPayload.EQUIP ->
                    equip(player, action.target(), true);
            case ResearchActionPayload.UNEQUIP ->
                    equip(player, action.target(), false);
            case ResearchActionPayload.PREPARE -> prepare(player, action.target());
            // REQUEST does nothing but fall through to the state resend below.
            case ResearchActionPayload.REQUEST -> "";
            default -> "invalid";
        };
        sendState(player, result);
        KillstreakService.sendTerminalState(player, false);
    }

    /**
     * Creative players bypass the tier and prerequisite checks. A non-base node needs the reward
     * it belongs to researched first.
     */
    private static String research(ServerPlayer player, String id) {
        ResearchCatalog.Node node = ResearchCatalog.node(id);
        if (node == null) return "invalid";
        if (!node.base() && StreakServerConfig.upgradesDisabled(player.serverLevel().getServer())) {
            return "upgrades_disabled";
        }
        HeadquartersResearchData.Progress progress = progress(player);
        // Checked before payment so a node already researched is never paid for twice.
        if (ResearchCatalog.has(progress.unlocked, id)) return "already";
        if (!player.isCreative() && (progress.tier < node.tier()
                || !node.base() && !researched(player, node.reward()))) return "requirements";
        if (!node.cost().pay(player)) return "materials";
        progress.unlocked = progress.unlocked.union(node.bit());
        // Newly researched nodes start equipped.
        progress.equipped = progress.equipped.union(node.bit());
        // ORed in, so once set here modeUnlocked stays set.
        progress.modeUnlocked |= progress.complete();
        data(player).setDirty();
        return complete(player, progress) ? "complete" : "researched";
    }

    /**
     * Base nodes cannot be toggled, and only unlocked upgrades can be equipped or unequipped.
     * Toggling to the current state still marks the data dirty.
     */
    private static String equip(ServerPlayer player, String id, boolean equipped) {
        ResearchCatalog.Node node = ResearchCatalog.node(id);
        if (node == null || node.base()) return "invalid";
        if (StreakServerConfig.upgradesDisabled(player.serverLevel().getServer())) {
            return "upgrades_disabled";
        }
        HeadquartersResearchData.Progress progress = progress(player);
        if (!ResearchCatalog.has(progress.unlocked, id)) return "upgrade_locked";
        if (equipped) {
            progress.equipped = progress.equipped.union(node.bit());
        } else {
            progress.equipped = progress.equipped.subtract(node.bit());
        }
        data(player).setDirty();
        return equipped ? "equipped" : "unequipped";
    }

    private static String upgradeTerminal(ServerPlayer player) {
        HeadquartersResearchData.Progress progress = progress(player);
        // The cost is looked up for the current tier; a null cost means no further tier, and
        // "maximum" is returned without charging. Example: at tier 3 the tier 3 cost is paid and
        // the tier becomes 4.
        ResearchCatalog.Cost cost = ResearchCatalog.terminalCost(progress.tier);
        if (cost == null) return "maximum";
        if (!cost.pay(player)) return "materials";
        progress.tier++;
        progress.modeUnlocked |= progress.complete();
        data(player).setDirty();
        return complete(player, progress) ? "complete" : "upgraded";
    }

    /**
     * Busy blocks both directions. Killstreak mode needs creative or canSwitch, survival is always
     * allowed and also clears legacyAccess, and any other string gives mode_locked.
     */
    private static String changeMode(ServerPlayer player, String mode) {
        if (TacticalRuntime.busy(player)) return "busy";
        HeadquartersResearchData.Progress progress = progress(player);
        if (mode.equals("killstreak")
                && (player.isCreative() || canSwitch(player, progress))) {
            progress.streakMode = true;
        } else if (mode.equals("survival")) {
            progress.streakMode = false;
            progress.legacyAccess = false;
        } else {
            return "mode_locked";
        }
        data(player).setDirty();
        return "mode_changed";
    }

    /**
     * Creative only. available is the base mask while upgrades are disabled, otherwise the full
     * mask.
     */
    private static String unlockAll(ServerPlayer player) {
        if (!player.isCreative()) return "creative";
        HeadquartersResearchData.Progress progress = progress(player);
        progress.tier = 4;
        ResearchMask available = StreakServerConfig.upgradesDisabled(player.serverLevel().getServer())
                ? ResearchCatalog.baseMask() : ResearchCatalog.fullMask();
        // Must run before unlocked is updated: it equips only nodes newly added now, so upgrades
        // the player had unequipped stay unequipped.
        progress.equipped = progress.equipped.union(available.subtract(progress.unlocked));
        progress.unlocked = progress.unlocked.union(available);
        progress.modeUnlocked |= progress.complete();
        data(player).setDirty();
        return "complete";
    }

    public static void sendState(ServerPlayer player, String message) {
        HeadquartersResearchData.Progress progress = progress(player);
        RewardLedger ledger = RewardLedger.open(player);
        // Both arrays follow StreakReward.SELECTABLE order, so the client reads them by index; MGB
        // stock and requisitions are sent as separate values.
        int[] stocks = StreakReward.SELECTABLE.stream().mapToInt(ledger::count).toArray();
        int[] requisitions = StreakReward.SELECTABLE.stream()
                .mapToInt(reward -> progress.requisitions.getOrDefault(reward.id(), 0)).toArray();
        // -1 tells the client no terminal is open.
        int container = player.containerMenu instanceof HeadquartersTerminalMenu
                ? player.containerMenu.containerId : -1;
        StreakNetwork.send(player, new ResearchStatePayload(container, progress.tier, progress.unlocked,
                progress.equipped, progress.repairs, progress.streakMode,
                player.isCreative() || canSwitch(player, progress), player.isCreative(), TacticalRuntime.busy(player),
                message, stocks, ledger.count("mgb"),
                StreakServerConfig.upgradesDisabled(player.serverLevel().getServer()),
                requisitions,
                progress.requisitions.getOrDefault("mgb", 0)));
    }

    /**
     * Pushes fresh state with an empty message to every online player after the upgrade setting
     * changes.
     */
    public static void upgradesConfigChanged(MinecraftServer server) {
        ResearchEffects.upgradesConfigChanged(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendState(player, "");
            KillstreakService.sendTerminalState(player, false);
        }
    }

    public static Component message(String code) {
        return Component.translatable("research.zalvinex.message." + code);
    }

    /**
     * Effects tick every server tick. The terminal-state refresh runs every 20th tick, once a
     * second at the standard 20 ticks per second, for survival players or anyone with a terminal
     * open.
     */
    public static void tick(MinecraftServer server) {
        ResearchEffects.tick(server);
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (survival(player) || player.containerMenu instanceof HeadquartersTerminalMenu) {
                KillstreakService.sendTerminalState(player, false);
            }
        }
    }
}
