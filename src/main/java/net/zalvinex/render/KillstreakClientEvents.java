/*
 * Turns killstreak key presses into server packets once per client tick. Nothing is sent unless a
 * player exists, no screen is open, and neither remote control nor tablet targeting is active.
 * While a streak presentation is calling or transitioning, queued presses are drained instead of
 * sent.
 */
package net.zalvinex.render;

import net.zalvinex.render.tablet.TabletTargeting;
import net.zalvinex.universal.RequestTerminalStatePayload;
import net.zalvinex.universal.TacticalControlPayload;
import net.zalvinex.universal.UseKillstreakPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "zalvinex", value = Dist.CLIENT)
public final class KillstreakClientEvents {
	private KillstreakClientEvents() {}

	@SubscribeEvent
	public static void onClientTick(final ClientTickEvent.Post event) {
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.screen != null) return;
		// These early returns leave queued presses unconsumed, unlike the presentation branch
		// below, which drains them.
		if (TacticalClient.remote() || TabletTargeting.active()) return;
		if (StreakPresentation.calling() || StreakPresentation.transitioning()) {
			// Drain pending presses so they don't fire once the presentation ends
			for (final KeyMapping key : new KeyMapping[] {
				KillstreakKeyMappings.USE_SLOT_1,
				KillstreakKeyMappings.USE_SLOT_2,
				KillstreakKeyMappings.USE_SLOT_3,
				KillstreakKeyMappings.BONUS,
				KillstreakKeyMappings.MGB,
				KillstreakKeyMappings.OPEN_TERMINAL,
				KillstreakKeyMappings.BOOST
			}) {
				// consumeClick takes one queued press per call, so looping until it returns false
				// clears them all.
				while (key.consumeClick()) {
				}
			}
			return;
		}
		// Slot keys send indices 0 to 2, BONUS sends 3 and MGB sends 4; each key consumes at most
		// one press per tick, so three queued presses go out over three ticks.
		if (KillstreakKeyMappings.BONUS.consumeClick()) {
			PacketDistributor.sendToServer(new UseKillstreakPayload(3));
		}
		if (KillstreakKeyMappings.MGB.consumeClick()) {
			PacketDistributor.sendToServer(new UseKillstreakPayload(4));
		}
		if (KillstreakKeyMappings.BOOST.consumeClick()) {
			// Boost is sent as a control packet with all four axes at zero and only the BOOST flag
			// set.
			PacketDistributor.sendToServer(new TacticalControlPayload(0.0F, 0.0F, 0.0F, 0.0F, TacticalControlPayload.BOOST));
		}
		if (KillstreakKeyMappings.OPEN_TERMINAL.consumeClick()) {
			PacketDistributor.sendToServer(new RequestTerminalStatePayload(true));
		}
		if (KillstreakKeyMappings.USE_SLOT_1.consumeClick()) {
			PacketDistributor.sendToServer(new UseKillstreakPayload(0));
		}
		if (KillstreakKeyMappings.USE_SLOT_2.consumeClick()) {
			PacketDistributor.sendToServer(new UseKillstreakPayload(1));
		}
		if (KillstreakKeyMappings.USE_SLOT_3.consumeClick()) {
			PacketDistributor.sendToServer(new UseKillstreakPayload(2));
		}
	}
}
