/*
 * Carries a snapshot of research and reward state for a container screen: tier, unlocked, equipped
 * and repair masks, mode flags, a message, and per-reward stock and requisition counts, with mgb
 * kept apart. The encoder and decoder must list the fields in the same order, so any field change
 * has to be made in both. The count arrays are sent without a length; both sides assume
 * StreakReward.SELECTABLE.size() entries.
 */
package net.zalvinex.universal;

import java.util.Arrays;

import net.zalvinex.killstreaks.StreakReward;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResearchStatePayload(int containerId, int tier, ResearchMask unlocked,
                                   ResearchMask equipped, ResearchMask repairs, boolean streakMode,
                                   boolean canSwitch, boolean creative, boolean busy,
                                   String message, int[] stocks, int mgbCount,
	                                   boolean upgradesDisabled,
	                                   int[] requisitions, int mgbRequisitions)
		implements CustomPacketPayload {
	public static final Type<ResearchStatePayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("zalvinex",
					"headquarters_state_v5"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ResearchStatePayload> STREAM_CODEC =
			StreamCodec.of((buffer, payload) -> {
				buffer.writeVarInt(payload.containerId);
				buffer.writeVarInt(payload.tier);
				ResearchMask.STREAM_CODEC.encode(buffer, payload.unlocked);
				ResearchMask.STREAM_CODEC.encode(buffer, payload.equipped);
				ResearchMask.STREAM_CODEC.encode(buffer, payload.repairs);
				buffer.writeBoolean(payload.streakMode);
				buffer.writeBoolean(payload.canSwitch);
				buffer.writeBoolean(payload.creative);
				buffer.writeBoolean(payload.busy);
				// Messages are capped at 128 characters, and the decoder reads with the same
				// limit.
				buffer.writeUtf(payload.message, 128);
				for (int stock : payload.stocks) {
					buffer.writeVarInt(stock);
				}
				buffer.writeVarInt(payload.mgbCount);
				buffer.writeBoolean(payload.upgradesDisabled);
				for (int count : payload.requisitions) {
					buffer.writeVarInt(count);
				}
				buffer.writeVarInt(payload.mgbRequisitions);
			}, buffer -> new ResearchStatePayload(buffer.readVarInt(), buffer.readVarInt(),
					ResearchMask.STREAM_CODEC.decode(buffer),
					ResearchMask.STREAM_CODEC.decode(buffer),
					ResearchMask.STREAM_CODEC.decode(buffer), buffer.readBoolean(),
					buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
					buffer.readUtf(128), readCounts(buffer), buffer.readVarInt(),
					buffer.readBoolean(), readCounts(buffer), buffer.readVarInt()));

	/**
	 * The constructor runs on decode as well, so a packet with negative counts fails with
	 * IllegalArgumentException. Cloning keeps later changes to the caller's arrays out of the
	 * payload.
	 */
	public ResearchStatePayload {
		if (stocks.length != StreakReward.SELECTABLE.size() || mgbCount < 0
				|| Arrays.stream(stocks).anyMatch(count -> count < 0)
				|| requisitions.length != StreakReward.SELECTABLE.size()
				|| mgbRequisitions < 0
				|| Arrays.stream(requisitions).anyMatch(count -> count < 0)) {
			throw new IllegalArgumentException("Invalid research reward counts");
		}
		stocks = stocks.clone();
		requisitions = requisitions.clone();
	}

	private static int[] readCounts(RegistryFriendlyByteBuf buffer) {
		int[] counts = new int[StreakReward.SELECTABLE.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = buffer.readVarInt();
		}
		return counts;
	}

	/**
	 * Indexing by ordinal requires that slot i of the array holds the reward whose ordinal is i.
	 */
	public int count(StreakReward reward) {
		return stocks[reward.ordinal()];
	}

	/**
	 * "mgb" is not a StreakReward and uses its own field; unknown ids yield 0.
	 */
	public int count(String killstreak) {
		return killstreak.equals("mgb") ? mgbCount
				: StreakReward.byId(killstreak).map(this::count).orElse(0);
	}

	/**
	 * Follows the same mgb and unknown-id rules as count, but reads requisitions.
	 */
	public int requisitionCount(String killstreak) {
		return killstreak.equals("mgb") ? mgbRequisitions
				: StreakReward.byId(killstreak).map(reward -> requisitions[reward.ordinal()]).orElse(0);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
