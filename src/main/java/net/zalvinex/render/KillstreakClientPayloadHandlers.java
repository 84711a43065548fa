/*
 * Registers the client-side handlers for every server-to-client payload this mod sends, under the
 * payload version "1.0.0". Each handler defers its work with enqueueWork, so it runs on the client
 * main thread rather than the network thread. Most handlers either hand the payload to one client
 * subsystem or store it in a static field of TacticalClient, calling TacticalClient.acceptWorld
 * first. Screen-bound state is pushed into the matching screen only when that screen is the one
 * currently open.
 */
package net.zalvinex.render;

import net.zalvinex.audio.NativeRadioClient;
import net.zalvinex.audio.NativeVoicePayload;
import net.zalvinex.audio.SupportAudioPayload;
import net.zalvinex.audio.SupportSoundClient;
import net.zalvinex.audio.SupportSoundPayload;
import net.zalvinex.audio.TacticalEngineSounds;
import net.zalvinex.render.tablet.TabletTargeting;
import net.zalvinex.universal.AircraftCrashPayload;
import net.zalvinex.universal.BonusStatePayload;
import net.zalvinex.universal.MgbCountdownPayload;
import net.zalvinex.universal.MgbEffectPayload;
import net.zalvinex.universal.NativeFxPayload;
import net.zalvinex.universal.RadarPayload;
import net.zalvinex.universal.ResearchStatePayload;
import net.zalvinex.universal.StreakEarnedPayload;
import net.zalvinex.universal.StreakImpactPayload;
import net.zalvinex.universal.StreakPresentationPayload;
import net.zalvinex.universal.TacticalMapContactsPayload;
import net.zalvinex.universal.TacticalMapPayload;
import net.zalvinex.universal.TacticalTargetResultPayload;
import net.zalvinex.universal.TacticalViewPayload;
import net.zalvinex.universal.TerminalStatePayload;
import net.zalvinex.universal.TracerPayload;
import net.zalvinex.universal.WhitelistStatePayload;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registered on the mod bus for the client side only, so none of these handlers exist on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "zalvinex", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class KillstreakClientPayloadHandlers {
    private KillstreakClientPayloadHandlers() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this one version string, which is used when
        // payloads are negotiated with the server.
        PayloadRegistrar registrar = event.registrar("1.0.0");
        registrar.playToClient(ResearchStatePayload.TYPE, ResearchStatePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            TacticalClient.acceptWorld();
            // The research state is kept in TacticalClient even when no screen is open, so a
            // headquarters screen opened later can still read the latest copy.
            TacticalClient.research = payload;
            if (Minecraft.getInstance().screen instanceof HeadquartersTerminalScreen screen) {
                screen.receiveState(payload);
            }
        }));
        registrar.playToClient(WhitelistStatePayload.TYPE, WhitelistStatePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            // The whitelist state has no stored copy: if the whitelist screen is not open when it
            // arrives, the payload is dropped.
            if (Minecraft.getInstance().screen instanceof KillstreakWhitelistScreen screen) {
                screen.receiveState(payload);
            }
        }));
        registrar.playToClient(AircraftCrashPayload.TYPE, AircraftCrashPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> AircraftCrashClient.start(payload)));
        registrar.playToClient(NativeFxPayload.TYPE, NativeFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> NativeFxRenderer.accept(payload)));
        registrar.playToClient(NativeVoicePayload.TYPE, NativeVoicePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> NativeRadioClient.accept(payload)));
        // One support audio payload feeds two consumers, engine sounds first and then the distant
        // aircraft, both in the same main-thread task.
        registrar.playToClient(SupportAudioPayload.TYPE, SupportAudioPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalEngineSounds.accept(payload);
                    DistantPrecisionAircraft.accept(payload);
                }));
        registrar.playToClient(SupportSoundPayload.TYPE, SupportSoundPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> SupportSoundClient.accept(payload)));
        registrar.playToClient(TracerPayload.TYPE, TracerPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TracerEffects.accept(payload)));
        registrar.playToClient(TacticalViewPayload.TYPE, TacticalViewPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TacticalClient.view(payload)));
        registrar.playToClient(TacticalMapPayload.TYPE, TacticalMapPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalClient.acceptWorld();
                    TabletTargeting.open(payload);
                }));
        registrar.playToClient(TacticalMapContactsPayload.TYPE, TacticalMapContactsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalClient.acceptWorld();
                    // Reward and contacts are copied into two separate fields, not kept as one
                    // payload object.
                    TacticalClient.mapReward = payload.reward();
                    TacticalClient.mapContacts = payload.contacts();
                }));
        registrar.playToClient(MgbEffectPayload.TYPE, MgbEffectPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MgbEffects.start(payload)));
        registrar.playToClient(MgbCountdownPayload.TYPE, MgbCountdownPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> MgbWarning.accept(payload)));
        registrar.playToClient(RadarPayload.TYPE, RadarPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalClient.acceptWorld();
                    TacticalClient.radar = payload;
                }));
        registrar.playToClient(BonusStatePayload.TYPE, BonusStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalClient.acceptWorld();
                    TacticalClient.bonus = payload;
                }));
        // Only the strength value is forwarded. Unlike the state handlers, this one does not call
        // acceptWorld.
        registrar.playToClient(StreakImpactPayload.TYPE, StreakImpactPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TacticalClient.impact(payload.strength())));
        registrar.playToClient(StreakEarnedPayload.TYPE, StreakEarnedPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalClient.acceptWorld();
                    TacticalHud.earned(payload);
                }));
        registrar.playToClient(StreakPresentationPayload.TYPE, StreakPresentationPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    TacticalClient.acceptWorld();
                    // The stage string picks the branch, and it must not be null because equals is
                    // called on it. "reset_rewards" clears the tablet, radio, notices,
                    // presentation and device animations and starts no presentation.
                    // "designator_fire" only confirms the device animation.
                    if (payload.stage().equals("reset_rewards")) {
                        TabletTargeting.reset(false);
                        NativeRadioClient.clear();
                        StreakNoticeRenderer.reset();
                        StreakPresentation.reset();
                        TargetingDeviceAnimations.reset();
                    } else if (payload.stage().equals("designator_fire")) {
                        TargetingDeviceAnimations.confirm(payload.reward());
                    } else {
                        // Every other stage, including "reset" and "confirmed", falls through to
                        // StreakPresentation.start. For example, stage "confirmed" first calls
                        // TabletTargeting.confirmed(reward) and then starts the presentation with
                        // that reward, "confirmed" and the payload's duration.
                        if (payload.stage().equals("reset")) {
                            TabletTargeting.reset(false);
                            // A plain "reset" only cancels the radio gate, while "reset_rewards"
                            // clears the radio client entirely and also resets notices and the
                            // presentation.
                            NativeRadioClient.cancelGate();
                            TargetingDeviceAnimations.reset();
                        }
                        if (payload.stage().equals("confirmed")) {
                            TabletTargeting.confirmed(payload.reward());
                        }
                        StreakPresentation.start(payload.reward(), payload.stage(), payload.duration());
                    }
                }));
        registrar.playToClient(TacticalTargetResultPayload.TYPE, TacticalTargetResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> TabletTargeting.result(payload.accepted())));
        registrar.playToClient(TerminalStatePayload.TYPE, TerminalStatePayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            TacticalClient.acceptWorld();
            // The terminal state is stored before any screen is touched, so it is recorded whether
            // or not a screen opens.
            TacticalClient.terminal = payload;
            // With openScreen set, a new terminal screen replaces whatever screen is showing.
            // Otherwise an open terminal screen is only updated in place, and no screen is opened.
            if (payload.openScreen()) {
                minecraft.setScreen(new KillstreakTerminalScreen(payload));
            } else if (minecraft.screen instanceof KillstreakTerminalScreen screen) {
                screen.receiveState(payload);
            }
        }));
    }
}
