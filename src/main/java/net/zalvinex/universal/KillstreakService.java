/*
 * Runs the server side of the killstreak system: it registers the /killstreak command tree, reacts
 * to player lifecycle events, and turns deaths and destroyed vehicles into streak progress. Kills
 * are queued when reported and credited in the post-tick flush, so each victim is counted once and
 * only if still dead or destroyed. Selections, stock and progress live in a per-player
 * RewardLedger opened on demand, and after most changes the service pushes terminal-state and
 * bonus payloads to that player through StreakNetwork. The four static maps are shared by all
 * players and are cleared when the server stops.
 */
package net.zalvinex.universal;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.zalvinex.ZalvinexMod;
import net.zalvinex.audio.VoiceFaction;
import net.zalvinex.killstreaks.KillstreakRewardItem;
import net.zalvinex.killstreaks.RewardCardItem;
import net.zalvinex.killstreaks.StreakReward;
import net.zalvinex.killstreaks.SupportHelicopterEntity;
import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.compat.SuperbWarfareCompat;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class KillstreakService {
	public static final String WHEELSON_TAG = "zalvinex.wheelson_unit";
	/**
	 * Namespace for the entity tags this class sets and removes, such as controller_given and
	 * juggernaut.
	 */
	private static final String PREFIX = "zalvinex."; 
	/**
	 * Victims reported during the current tick, waiting for flushKills. Identity keys compare
	 * entities by reference, and the map is cleared on every flush, so it holds them for at most
	 * one tick.
	 */
	private static final Map<LivingEntity, KillCredit> PENDING_KILLS = new IdentityHashMap<>();
	/**
	 * Victims already credited, so a second report of the same death is ignored. Weak keys let
	 * garbage collection drop entities once nothing else references them.
	 */
	private static final Map<LivingEntity, Boolean> COUNTED_KILLS = new WeakHashMap<>();
	/**
	 * Vehicle counterpart of PENDING_KILLS, filled by queueVehicleKill and drained in flushKills.
	 */
	private static final Map<Entity, KillCredit> PENDING_VEHICLES = new IdentityHashMap<>();
	/**
	 * Vehicles already credited. An entry is pruned once the compat layer no longer reports that
	 * vehicle as destroyed.
	 */
	private static final Map<Entity, Boolean> COUNTED_VEHICLES = new WeakHashMap<>();

	/**
	 * Stores the attacker by UUID rather than as a player object, so the flush looks up whichever
	 * ServerPlayer currently has that id, for example the new instance created by a respawn. The
	 * support flag is passed unchanged to the ledger's awardKill.
	 */
	private record KillCredit(UUID attacker, boolean support) {
	}
	/**
	 * Tab completion for loadout arguments: selectable reward ids, filtered to those enabled in
	 * this server's config.
	 */
	private static final SuggestionProvider<CommandSourceStack> SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.suggest(
		StreakReward.SELECTABLE.stream().map(StreakReward::id)
			.filter(id -> StreakServerConfig.rewardEnabled(context.getSource().getServer(), id)), builder);
	/**
	 * Same as SUGGESTIONS plus "mgb", which can be granted but is not a selectable loadout reward.
	 */
	private static final SuggestionProvider<CommandSourceStack> GRANT_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.suggest(
		Stream.concat(StreakReward.SELECTABLE.stream().map(StreakReward::id), Stream.of("mgb"))
			.filter(id -> StreakServerConfig.rewardEnabled(context.getSource().getServer(), id)), builder);

	@SubscribeEvent
	public void commands(RegisterCommandsEvent event) {
		// The bare command prints status. Mode and give need permission level 2. resetall with no
		// argument works on the caller, and its targets form needs level 2. The targets branch of
		// give sits under give, so it shares that permission check.
		event.getDispatcher().register(
			literal("killstreak")
				.executes(context -> {
					// getPlayerOrException throws a command exception for non-player sources, so
					// these branches fail from the console.
					sendStatus(context.getSource().getPlayerOrException());
					return 1;
				})
				.then(literal("list").executes(context -> {
					listRewards(context.getSource().getPlayerOrException());
					return 1;
				}))
				.then(literal("loadout")
					.then(argument("first", StringArgumentType.word()).suggests(SUGGESTIONS)
					.then(argument("second", StringArgumentType.word()).suggests(SUGGESTIONS)
					.then(argument("third", StringArgumentType.word()).suggests(SUGGESTIONS)
					.executes(context -> setLoadout(context.getSource().getPlayerOrException(),
						StringArgumentType.getString(context, "first"),
						StringArgumentType.getString(context, "second"),
						StringArgumentType.getString(context, "third")))))))
				.then(literal("mode")
					.requires(source -> source.hasPermission(2))
					.then(literal("kills").executes(context -> setMode(context.getSource().getPlayerOrException(), "kills")))
					.then(literal("score").executes(context -> setMode(context.getSource().getPlayerOrException(), "score"))))
				.then(literal("reset").executes(context -> {
					ServerPlayer player = context.getSource().getPlayerOrException();
					// Resets only the PROGRESS part of the ledger. Unlike resetall, it keeps
					// items, pending credits and the tactical session.
					RewardLedger.open(player).reset(RewardLedger.Reset.PROGRESS);
					sendTerminalState(player, false);
					player.sendSystemMessage(Component.translatable("message.zalvinex.reset"));
					return 1;
				}))
				.then(literal("resetall")
					.executes(context -> resetAll(context.getSource(), List.of(context.getSource().getPlayerOrException())))
					.then(argument("targets", EntityArgument.players())
						.requires(source -> source.hasPermission(2))
						.executes(context -> resetAll(context.getSource(), EntityArgument.getPlayers(context, "targets")))))
				.then(literal("give")
					.requires(source -> source.hasPermission(2))
					.then(argument("reward", StringArgumentType.word()).suggests(GRANT_SUGGESTIONS)
						.executes(context -> grant(context.getSource(), List.of(context.getSource().getPlayerOrException()),
							StringArgumentType.getString(context, "reward"), 1))
						.then(argument("count", IntegerArgumentType.integer(1, 64))
							.executes(context -> grant(context.getSource(), List.of(context.getSource().getPlayerOrException()),
								StringArgumentType.getString(context, "reward"), IntegerArgumentType.getInteger(context, "count"))))) 
				.then(argument("targets", EntityArgument.players())
					.then(argument("reward", StringArgumentType.word()).suggests(GRANT_SUGGESTIONS)
						.executes(context -> grant(context.getSource(), EntityArgument.getPlayers(context, "targets"),
							StringArgumentType.getString(context, "reward"), 1))
						.then(argument("count", IntegerArgumentType.integer(1, 64))
							.executes(context -> grant(context.getSource(), EntityArgument.getPlayers(context, "targets"),
								StringArgumentType.getString(context, "reward"), IntegerArgumentType.getInteger(context, "count"))))))));
	}

	@SubscribeEvent
	public void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server-side players are handled. Client-side instances of the event are ignored.
		if (!(event.getEntity() instanceof ServerPlayer p)) return;

		ResearchSystem.login(p);

		// The tag is stored on the player entity, so the controller and welcome message go out
		// only on the first login that lacks it.
		if (!p.getTags().contains(PREFIX + "controller_given")) {
			p.addTag(PREFIX + "controller_given");
			giveItem(p, ZalvinexMod.CONTROLLER.get().getDefaultInstance());
			// The survival research mode gets its own welcome text from ResearchSystem.
			p.sendSystemMessage(ResearchSystem.survival(p)
				? ResearchSystem.message("welcome")
				: Component.translatable("message.zalvinex.welcome"));
		}
		// Login always resends terminal state and MGB state so the client starts in sync.
		sendTerminalState(p, false);
		TacticalRuntime.syncMgb(p);
	}

	/**
	 * Lowest priority makes this run after other handlers have reacted to the death. flushKills
	 * still re-checks isDeadOrDying before crediting anything.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void death(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		// A dying player loses the tactical session and juggernaut tag whether or not a player
		// killed them.
		if (victim instanceof ServerPlayer dead) {
			TacticalRuntime.abortSession(dead);
			dead.removeTag(PREFIX + "juggernaut");
		}
		if (!(event.getSource().getEntity() instanceof ServerPlayer p)) return;
		// A kill counts as support when the direct damage came from a tactical unit, or when the
		// killer is using the minigun at that moment.
		boolean support = event.getSource().getDirectEntity() instanceof TacticalUnitEntity
			|| p.getUseItem().is(ZalvinexMod.M134_MINIGUN.get());
		queueKill(p, victim, support);
	}

	/**
	 * Self-kills, client-side entities, ineligible victims and victims already credited are
	 * skipped. putIfAbsent keeps the first attacker reported for a victim within one tick.
	 */
	public static void queueKill(ServerPlayer player, LivingEntity victim, boolean support) {
		if (victim == player || victim.level().isClientSide || !eligible(player, victim)) return;
		if (COUNTED_KILLS.containsKey(victim)) return;
		PENDING_KILLS.putIfAbsent(victim, new KillCredit(player.getUUID(), support));
	}

	public static void queueVehicleKill(ServerPlayer player, Entity vehicle, boolean support) {
		// A null player, a vehicle the compat layer does not report as destroyed, an allied
		// vehicle, or one already credited is ignored.
		if (player == null || vehicle.level().isClientSide || !SuperbWarfareCompat.destroyed(vehicle)
			|| StreakCombat.allied(player, vehicle) || COUNTED_VEHICLES.containsKey(vehicle)) return;
		PENDING_VEHICLES.putIfAbsent(vehicle, new KillCredit(player.getUUID(), support));
	}

	// Credits queued kills once the victim is still dead at the end of the tick
	private static void flushKills(MinecraftServer server) {
		// Counted victims that are alive again are forgotten, so a later death can be credited.
		COUNTED_KILLS.keySet().removeIf(LivingEntity::isAlive);
		// Takes a copy and then clears the live map, so kills queued while awards run go into next
		// tick's batch instead of the map being changed mid-iteration. Map.of() avoids a copy when
		// nothing is pending.
		Map<LivingEntity, KillCredit> pending = PENDING_KILLS.isEmpty() ? Map.of() : new IdentityHashMap<>(PENDING_KILLS);
		PENDING_KILLS.clear();
		for (var entry : pending.entrySet()) {
			LivingEntity victim = entry.getKey();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getValue().attacker());
			// Credit is dropped if the attacker is offline, if the victim is no longer dead or
			// dying, or if the pair is no longer eligible, for example because they became allies
			// during the tick.
			if (player == null || !victim.isDeadOrDying() || !eligible(player, victim)) continue;
			// Marked before awarding, so any re-report of this victim is rejected by queueKill.
			COUNTED_KILLS.put(victim, true);
			awardKill(player, entry.getValue().support());
		}
		// Same pruning for vehicles: once the compat layer no longer reports one as destroyed, it
		// may be credited again.
		COUNTED_VEHICLES.keySet().removeIf(vehicle -> !SuperbWarfareCompat.destroyed(vehicle));
		Map<Entity, KillCredit> vehicles = PENDING_VEHICLES.isEmpty() ? Map.of() : new IdentityHashMap<>(PENDING_VEHICLES);
		PENDING_VEHICLES.clear();
		for (var entry : vehicles.entrySet()) {
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getValue().attacker());
			if (player == null || !SuperbWarfareCompat.destroyed(entry.getKey())) continue;
			COUNTED_VEHICLES.put(entry.getKey(), true);
			awardKill(player, entry.getValue().support());
		}
	}

	/**
	 * The ledger returns every reward this kill unlocked. Each is announced, then a single state
	 * sync uses the ledger's post-kill snapshot.
	 */
	private static void awardKill(ServerPlayer player, boolean support) {
		RewardLedger ledger = RewardLedger.open(player);
		for (RewardLedger.Earned earned : ledger.awardKill(support)) announce(player, earned);
		sendTerminalState(player, false, ledger.snapshot());
	}

	@SubscribeEvent
	public void clone(PlayerEvent.Clone event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		if (event.getOriginal() instanceof ServerPlayer original) TacticalRuntime.abortSession(original);
		RewardLedger.copy(event.getOriginal(), p, event.isWasDeath());
	}

	@SubscribeEvent
	public void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		// Resets the runtime for the respawned player, then resyncs terminal and MGB state.
		TacticalRuntime.resetAfterRespawn(p);
		sendTerminalState(p, false);
		TacticalRuntime.syncMgb(p);
	}

	@SubscribeEvent
	public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		TacticalRuntime.abortSession(p);
	}

	@SubscribeEvent
	public void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Changing dimension aborts any session and resyncs MGB state for the new level.
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		TacticalRuntime.abortSession(p);
		TacticalRuntime.syncMgb(p);
	}

	@SubscribeEvent
	public void tick(ServerTickEvent.Post event) {
		TacticalRuntime.tick(event.getServer());
		flushKills(event.getServer());
		ResearchSystem.tick(event.getServer());
	}

	@SubscribeEvent
	public void stopping(ServerStoppingEvent event) {
		// Static maps outlive a single server in the same JVM, so clearing them stops stale
		// entities or credits from carrying into the next world.
		TacticalRuntime.stop(event.getServer());
		ResearchEffects.clear();
		PENDING_KILLS.clear();
		COUNTED_KILLS.clear();
		PENDING_VEHICLES.clear();
		COUNTED_VEHICLES.clear();
	}

	/**
	 * Valid victims are non-spectator players, Enemy monsters and bosses, but never tactical
	 * units, support helicopters or allies of the attacker.
	 */
	private static boolean eligible(ServerPlayer player, LivingEntity livingEntity) {
		return ((livingEntity instanceof ServerPlayer && !livingEntity.isSpectator())
				|| livingEntity instanceof Enemy
				|| StreakCombat.boss(livingEntity))
			&& !(livingEntity instanceof TacticalUnitEntity)
			&& !((Object) livingEntity instanceof SupportHelicopterEntity)
			&& !StreakCombat.allied(player, livingEntity);
	}

	/**
	 * Sends the client the earned reward, its count, slot and bonus flag, plus the player's voice
	 * faction for playback.
	 */
	private static void announce(ServerPlayer player, RewardLedger.Earned earned) {
		StreakNetwork.send(player, new StreakEarnedPayload(earned.id(), earned.count(),
			earned.slot(), earned.bonus(), VoiceFaction.get(player)));
	}

	private static int setLoadout(ServerPlayer player, String first, String second, String third) {
		return setLoadout(player, first, second, third, true);
	}

	/**
	 * Refused while a tactical session is busy. Each id must exist and pass requireReward, and the
	 * three rewards must sit on different kill tiers. For example, if first and second both have
	 * kills() equal to 5, the second tiers.add returns false and same_tier is sent.
	 */
	private static int setLoadout(ServerPlayer player, String first, String second, String third, boolean sync) {
		if (TacticalRuntime.busy(player)) {
			player.sendSystemMessage(Component.translatable("message.zalvinex.loadout_locked"));
			return 0;
		}
		// Lowercased with the root locale so ids match regardless of case and system language.
		String[] ids = { first.toLowerCase(Locale.ROOT), second.toLowerCase(Locale.ROOT), third.toLowerCase(Locale.ROOT) };
		Set<Integer> tiers = new HashSet<>();
		for (String id : ids) {
			var found = StreakReward.byId(id);
			if (found.isEmpty()) {
				player.sendSystemMessage(Component.translatable("message.zalvinex.unknown_reward", id));
				return 0;
			}
			// A requireReward failure returns 0 without any message of its own here.
			if (!StreakServerConfig.requireReward(player, found.get().id())) return 0;
			if (!tiers.add(found.get().kills())) {
				player.sendSystemMessage(Component.translatable("message.zalvinex.same_tier"));
				return 0;
			}
		}
		RewardLedger ledger = RewardLedger.open(player);
		// The selection is written only after all three ids pass, so no partial loadout is ever
		// stored.
		ledger.select(ids[0], ids[1], ids[2]);
		player.sendSystemMessage(Component.translatable("message.zalvinex.loadout_set",
			StreakReward.byId(ids[0]).orElseThrow().displayName(), StreakReward.byId(ids[1]).orElseThrow().displayName(),
			StreakReward.byId(ids[2]).orElseThrow().displayName()));
		// Callers that resync afterwards pass false to avoid sending the state twice.
		if (sync) sendTerminalState(player, false, ledger.snapshot());
		return 1;
	}

	/**
	 * Only writes the config. On success no message or sync is sent here; modeConfigChanged is the
	 * method in this class that tells players the mode.
	 */
	private static int setMode(ServerPlayer player, String mode) {
		if (!StreakServerConfig.setScorestreaks(player.serverLevel().getServer(), mode.equals("score"))) {
			player.sendSystemMessage(Component.translatable("message.zalvinex.config_io"));
			return 0;
		}
		return 1;
	}

	/**
	 * Resyncs every online player and tells them the mode now read back from config.
	 */
	public static void modeConfigChanged(MinecraftServer server) {
		if (server == null) return;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			sendTerminalState(player, false);
			player.sendSystemMessage(Component.translatable("message.zalvinex.mode_set",
				Component.translatable(StreakServerConfig.scorestreaks(server)
					? "mode.zalvinex.score" : "mode.zalvinex.kills")));
		}
	}

	/**
	 * Resyncs every online player and tells them whether repeating streaks is now enabled.
	 */
	public static void repeatConfigChanged(MinecraftServer server) {
		if (server == null) return;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			sendTerminalState(player, false);
			player.sendSystemMessage(Component.translatable(StreakServerConfig.repeatable(server)
				? "message.zalvinex.repeat_enabled" : "message.zalvinex.repeat_disabled"));
		}
	}

	/**
	 * Resyncs every online player so their terminals reflect the changed reward config.
	 */
	public static void rewardConfigChanged(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) sendTerminalState(player, false);
	}

	public static void saveTerminalSelection(ServerPlayer player, SaveKillstreakLoadoutPayload payload) {
		// An invalid faction rejects the whole save and resends state, so the client drops its
		// unsaved edits.
		if (!VoiceFaction.valid(payload.faction())) { sendTerminalState(player, false); return; }
		// The faction is changed only if the loadout was accepted.
		if (setLoadout(player, payload.slot1(), payload.slot2(), payload.slot3(), false) == 1) {
			VoiceFaction.set(player, payload.faction());
			player.sendSystemMessage(Component.translatable("message.zalvinex.loadout_saved"));
		}
		sendTerminalState(player, false);
	}

	public static void sendTerminalState(ServerPlayer player, boolean open) {
		sendTerminalState(player, open, RewardLedger.open(player).snapshot());
	}

	/**
	 * Flattens the snapshot into three parallel arrays, so the snapshot must hold at most three
	 * slots. Bit i of mask is set when slot i has stock; for example, counts {0, 2, 1} give mask
	 * 0b110, which is 6.
	 */
	private static void sendTerminalState(ServerPlayer player, boolean open, RewardLedger.Snapshot state) {
		ResearchSystem.sendState(player, "");
		String[] ids = new String[3];
		int[] counts = new int[3], progress = new int[3];
		int mask = 0;
		for (int i = 0; i < state.slots().size(); i++) {
			RewardLedger.Slot slot = state.slots().get(i);
			ids[i] = slot.reward().id();
			counts[i] = slot.count();
			progress[i] = slot.progress();
			if (counts[i] > 0) mask |= 1 << i;
		}
		// The busy flag is sent inverted, as whether the loadout may be edited now.
		StreakNetwork.send(player, new TerminalStatePayload(ids[0], ids[1], ids[2], state.scoreMode(),
			state.kills(), state.score(), mask, open, counts, progress, !TacticalRuntime.busy(player),
			state.mgbCount(), VoiceFaction.get(player), StreakServerConfig.rewardEnabled(player.serverLevel().getServer(), "juggernaut")));
		// Bonus ids go as one comma-joined string, alongside whether any MGB is in stock.
		StreakNetwork.send(player, new BonusStatePayload(String.join(",", state.bonuses()), state.mgbCount() > 0));
	}

	/**
	 * Slots 0 to 2 are the loadout, 3 is the bonus queue and 4 is the MGB. Nothing happens for
	 * dead or spectating players, during an MGB detonation, or while a session is busy.
	 */
	public static void useSlot(ServerPlayer player, int slot) {
		if (!player.isAlive() || player.isSpectator() || TacticalRuntime.mgbDetonating(player.serverLevel())
			|| TacticalRuntime.busy(player)) return;
		if (!ResearchEffects.allowActivation(player)) return;
		RewardLedger ledger = RewardLedger.open(player);
		RewardLedger.Snapshot state = ledger.snapshot();
		if (slot == 4) {
			if (!StreakServerConfig.requireReward(player, "mgb")) return;
			// In survival research mode the request goes to ResearchSystem instead of the ledger.
			if (ResearchSystem.survival(player)) { ResearchSystem.call(player, "mgb"); return; }
			// Only one MGB may be active per level, and stock is consumed only when none is
			// active.
			if (!TacticalRuntime.mgbActive(player.serverLevel()) && ledger.consume(slot)) {
				TacticalRuntime.launchMgb(player);
				sendTerminalState(player, false);
			}
			return;
		}
		if (slot == 3) {
			// Uses the first queued bonus. StreakAirspace is checked before consume, so a refused
			// airspace check costs nothing.
			if (state.bonuses().isEmpty()) return;
			StreakReward reward = StreakReward.byId(state.bonuses().getFirst()).orElseThrow();
			if (StreakAirspace.player(player, reward) && ledger.consume(slot)) {
				TacticalRuntime.deploy(player, reward, true);
				sendTerminalState(player, false);
			}
			return;
		}
		// Any other slot value is ignored.
		if (slot < 0 || slot > 2) return;
		RewardLedger.Slot selected = state.slots().get(slot);
		StreakReward reward = selected.reward();
		if (!StreakServerConfig.requireReward(player, reward.id())) return;
		if (ResearchSystem.survival(player)) { ResearchSystem.call(player, reward); return; }
		// displayClientMessage with true shows the not-ready notice on the action bar instead of
		// in chat.
		if (selected.count() == 0) {
			player.displayClientMessage(Component.translatable("message.zalvinex.not_ready", reward.displayName()), true);
			return;
		}
		if (StreakAirspace.player(player, reward) && ledger.consume(slot)) {
			TacticalRuntime.deploy(player, reward, false);
			sendTerminalState(player, false);
		}
	}

	/**
	 * Bonus rewards go back into the bonus queue without a new announcement. Others restore
	 * loadout stock and resync.
	 */
	public static void refund(ServerPlayer player, StreakReward reward, boolean bonus) {
		if (bonus) addBonus(player, reward, false);
		else { RewardLedger.open(player).refundStock(reward.id()); sendTerminalState(player, false); }
	}

	public static void refundMgb(ServerPlayer player) {
		RewardLedger.open(player).refundStock("mgb");
		sendTerminalState(player, false);
	}

	/**
	 * Returns false without changing anything when the config rejects the reward.
	 */
	public static boolean grantBonus(ServerPlayer player, StreakReward reward) {
		if (!StreakServerConfig.requireReward(player, reward.id())) return false;
		addBonus(player, reward, true);
		return true;
	}

	/**
	 * Unlike the give command, REJECT overflow means a full store fails with a message instead of
	 * creating voucher cards.
	 */
	public static boolean claimReward(ServerPlayer player, String id) {
		if (!player.isAlive() || player.isSpectator()) return false;
		StreakReward reward = StreakReward.byId(id).orElse(null);
		if (reward == null && !id.equals("mgb")) return false;
		if (!StreakServerConfig.requireReward(player, id)) return false;
		RewardLedger ledger = RewardLedger.open(player);
		RewardLedger.Grant grant = ledger.grant(id, 1, RewardLedger.Overflow.REJECT);
		if (!grant.accepted()) {
			player.displayClientMessage(Component.translatable("message.zalvinex.reward_storage_full"), true);
			return false;
		}
		announce(player, grant.earned());
		sendTerminalState(player, false, ledger.snapshot());
		return true;
	}

	/**
	 * When the ledger refuses the bonus, the player gets a reward card item instead, so the reward
	 * is not lost.
	 */
	private static void addBonus(ServerPlayer player, StreakReward reward, boolean notify) {
		RewardLedger ledger = RewardLedger.open(player);
		if (!ledger.addBonus(reward)) giveItem(player, RewardCardItem.card(reward));
		// slot 3 is the bonus slot
		if (notify) announce(player, new RewardLedger.Earned(reward.id(), 1, 3, true));
		sendTerminalState(player, false, ledger.snapshot());
	}

	/**
	 * VOUCHER overflow turns stock that does not fit into card items, one per voucher. Players
	 * whose grant is refused are skipped, but the success message and return value still use the
	 * full target count.
	 */
	private static int grant(CommandSourceStack source, Collection<ServerPlayer> players, String name, int amount) {
		String id = name.toLowerCase(Locale.ROOT);
		StreakReward reward = StreakReward.byId(id).orElse(null);
		if (reward == null && !id.equals("mgb")) {
			source.sendFailure(Component.translatable("message.zalvinex.unknown_reward", name));
			return 0;
		}
		if (!StreakServerConfig.rewardEnabled(source.getServer(), id)) {
			source.sendFailure(Component.translatable("message.zalvinex.reward_disabled",
				Component.translatable("streak.zalvinex." + id)));
			return 0;
		}
		for (ServerPlayer player : players) {
			RewardLedger ledger = RewardLedger.open(player);
			RewardLedger.Grant grant = ledger.grant(id, amount, RewardLedger.Overflow.VOUCHER);
			if (!grant.accepted()) continue;
			for (int i = 0; i < grant.vouchers(); i++) giveItem(player, RewardCardItem.card(reward));
			announce(player, grant.earned());
			sendTerminalState(player, false, ledger.snapshot());
		}
		source.sendSuccess(() -> Component.translatable("message.zalvinex.given",
			amount, Component.translatable("streak.zalvinex." + id), players.size()), true);
		return players.size();
	}

	/**
	 * Per player: abort the session, drop any kill credits still pending for this player, wipe the
	 * whole ledger, and strip reward items from every inventory slot.
	 */
	private static int resetAll(CommandSourceStack source, Collection<ServerPlayer> players) {
		for (ServerPlayer player : players) {
			TacticalRuntime.abortSession(player);
			PENDING_KILLS.entrySet().removeIf(entry -> entry.getValue().attacker().equals(player.getUUID()));
			PENDING_VEHICLES.entrySet().removeIf(entry -> entry.getValue().attacker().equals(player.getUUID()));
			RewardLedger.open(player).reset(RewardLedger.Reset.ALL);
			// Releases any item in use before its stack may be cleared.
			player.stopUsingItem();
			var inventory = player.getInventory();
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
				ItemStack item = inventory.getItem(slot);
				if (item.getItem() instanceof KillstreakRewardItem || item.is(ZalvinexMod.CARE_PACKAGE_REWARD.get())
					|| item.is(ZalvinexMod.SENTRY_GUN.get()) || item.is(ZalvinexMod.WHEELSON_CONTROLLER.get())
					|| item.is(ZalvinexMod.DESIGNATOR.get())
					|| item.is(ZalvinexMod.DROP_MARKER.get())
					|| item.is(ZalvinexMod.CLUSTER_MINE.get()))
					inventory.setItem(slot, ItemStack.EMPTY);
			}
			inventory.setChanged();
			// Both menus broadcast, so the client sees the removals whether or not another
			// container is open.
			player.inventoryMenu.broadcastChanges();
			player.containerMenu.broadcastChanges();
			StreakNetwork.send(player, new StreakPresentationPayload("",
				"reset_rewards", 0));
			sendTerminalState(player, false);
		}
		source.sendSuccess(() -> Component.translatable("message.zalvinex.reset_all", players.size()), true);
		return players.size();
	}

	/**
	 * If the inventory cannot take the stack, it is dropped at the player instead.
	 */
	public static void giveItem(ServerPlayer player, ItemStack stack) {
		if (!player.getInventory().add(stack)) player.drop(stack, false);
	}

	/**
	 * The threshold shown for each slot is the reward's score or kill cost, depending on the
	 * current mode.
	 */
	public static void sendStatus(ServerPlayer player) {
		RewardLedger.Snapshot state = RewardLedger.open(player).snapshot();
		player.sendSystemMessage(Component.translatable("message.zalvinex.status",
			state.kills(), state.score(),
			Component.translatable(state.scoreMode() ? "mode.zalvinex.score" : "mode.zalvinex.kills")));
		for (int i = 0; i < state.slots().size(); i++) {
			RewardLedger.Slot slot = state.slots().get(i);
			StreakReward reward = slot.reward();
			player.sendSystemMessage(Component.translatable("message.zalvinex.slot_status",
				i + 1, reward.displayName(), slot.count(), slot.progress(),
				state.scoreMode() ? reward.score() : reward.kills()));
		}
		player.sendSystemMessage(Component.translatable("message.zalvinex.help"));
	}

	/**
	 * Lists only selectable rewards enabled in config, with both their kill and score costs.
	 */
	private static void listRewards(ServerPlayer player) {
		for (StreakReward reward : StreakReward.SELECTABLE) {
			if (!StreakServerConfig.rewardEnabled(player.serverLevel().getServer(), reward.id())) continue;
			player.sendSystemMessage(Component.translatable("message.zalvinex.reward_entry",
				reward.id(), reward.displayName(), reward.kills(), reward.score()));
		}
	}
}
