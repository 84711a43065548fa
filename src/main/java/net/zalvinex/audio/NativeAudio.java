/*
 * Loads a JSON audio catalogue from the mod's resources once and registers each listed id as a
 * deferred sound event. It fills lookup tables that route "reward/phase" keys and effect names to
 * those ids, along with faction overrides and clip lengths. Server-side helpers turn units and
 * shots into reward or effect keys, check that a voice exists, and send NativeVoicePayload packets
 * to single players. voice() throttles repeats per player and key by server tick. Every table
 * stays empty until init() runs, so lookups before then return null or their fallbacks.
 */
package net.zalvinex.audio;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.zalvinex.killstreaks.TacticalUnitEntity;
import net.zalvinex.universal.FriendlyPlayers;
import net.zalvinex.universal.StreakNetwork;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeAudio {
    /**
     * Maps catalogue id to its deferred holder; event() resolves through this map, so an id that
     * was never listed yields null.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> EVENTS = new HashMap<>();
    /**
     * Default voice routes, keyed "reward/phase" with the phase already folded by sourcePhase.
     */
    private static final Map<String, String> VOICES = new HashMap<>();
    private static final Map<String, String> SFX = new HashMap<>();
    /**
     * A faction's map fully replaces VOICES in voiceEvent: a key it lacks gives null and never
     * falls back to the defaults.
     */
    private static final Map<String, Map<String, String>> FACTION_VOICES = new HashMap<>();
    /**
     * Voice lengths in seconds, keyed "reward/phase" or "faction/reward/phase".
     */
    private static final Map<String, Float> DURATIONS = new HashMap<>();
    private static final Map<String, Float> SOUND_SECONDS = new HashMap<>();
    /**
     * Last server tick at which each "reward/phase" voice went to a player; weak keys let entries
     * go once the player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Map<String, Long>> LAST = new WeakHashMap<>();
    private static boolean initialized;

    private NativeAudio() {}

    public static void init() {
        if (initialized) return;
        // The flag is set before loading, so a missing resource or a failed load is not retried by
        // later calls.
        initialized = true;
        try (InputStream input = NativeAudio.class.getResourceAsStream("/assets/zalvinex/mw/native-audio.json")) {
            if (input == null) return;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            // Register sound events in catalogue order.
            for (JsonElement value : root.getAsJsonArray("events")) {
                String id = value.getAsString();
                // The supplier captures id, so each event is built lazily under the zalvinex
                // namespace with the id as its path.
                EVENTS.put(id, StreakSounds.REGISTER.register(id, () -> SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("zalvinex", id))));
            }
            root.getAsJsonObject("voices").entrySet().forEach(e -> VOICES.put(e.getKey(), e.getValue().getAsString()));
            if (root.has("factionVoices")) {
                for (var faction : root.getAsJsonObject("factionVoices").entrySet()) {
                    Map<String, String> routes = new HashMap<>();
                    faction.getValue().getAsJsonObject().entrySet().forEach(e -> routes.put(e.getKey(), e.getValue().getAsString()));
                    FACTION_VOICES.put(faction.getKey(), Map.copyOf(routes));
                }
            }
            root.getAsJsonObject("sfx").entrySet().forEach(e -> SFX.put(e.getKey(), e.getValue().getAsString()));
            if (root.has("voiceSeconds")) root.getAsJsonObject("voiceSeconds").entrySet().forEach(e -> DURATIONS.put(e.getKey(), e.getValue().getAsFloat()));
            if (root.has("soundSeconds")) root.getAsJsonObject("soundSeconds").entrySet().forEach(e -> SOUND_SECONDS.put(e.getKey(), e.getValue().getAsFloat()));
        } catch (Exception failure) { throw new IllegalStateException("Cannot register recovered audio catalog", failure); }
    }

    /**
     * Folds phase variants onto catalogue phases: "response_parallel" becomes "response",
     * "leave_now" drops its four-character suffix to become "leave", and anything else passes
     * through unchanged.
     */
    private static String sourcePhase(String phase) {
        if (phase.equals("response_parallel")) return "response";
        if (phase.endsWith("_now")) return phase.substring(0, phase.length() - 4);
        return phase;
    }

    public static SoundEvent voiceEvent(String reward, String phase) {
        // "call" never resolves to an event; only the friendly_call and enemy_call phases do.
        return phase.equals("call") ? null : event(VOICES.get(reward + "/" + sourcePhase(phase)));
    }

    public static SoundEvent voiceEvent(String reward, String phase, String faction) {
        return phase.equals("call") ? null : event(FACTION_VOICES.getOrDefault(VoiceFaction.normalize(faction), VOICES).get(reward + "/" + sourcePhase(phase)));
    }

    public static int voiceTicks(String reward, String phase, String faction) {
        String voiceKey = reward + "/" + sourcePhase(phase);
        float defaultSeconds = DURATIONS.getOrDefault(voiceKey, 8F);
        // Precedence: the faction-specific length, then the reward/phase length, then 8 seconds.
        // For example, 2.25 seconds gives ceil(45.0) = 45 ticks, and with no entry at all the
        // result is 160.
        float seconds = DURATIONS.getOrDefault(VoiceFaction.normalize(faction) + "/" + voiceKey, defaultSeconds);
        return (int) Math.ceil(seconds * 20F);
    }

    public static int soundTicks(String location, String reward, String phase) {
        float defaultSeconds = DURATIONS.getOrDefault(reward + "/" + sourcePhase(phase), 8F);
        // A length for the sound location wins; otherwise the voice length for the reward and
        // phase applies, then 8 seconds.
        float seconds = SOUND_SECONDS.getOrDefault(location, defaultSeconds);
        return (int) Math.ceil(seconds * 20F);
    }

    public static boolean gate(ServerPlayer player, String reward, UUID token, int delay) {
        String faction = VoiceFaction.get(player);
        // Returns false without sending when the player's faction routing has no response voice;
        // true means the packet carrying the token and delay was sent.
        if (voiceEvent(reward, "response", faction) == null) return false;
        StreakNetwork.send(player, new NativeVoicePayload(player.serverLevel().dimension().location(),
                player.getId(), reward, "response", token, delay, faction));
        return true;
    }

    public static SoundEvent sfx(String name, SoundEvent fallback) {
        // Unknown names, including "", resolve to null and so return the fallback.
        SoundEvent result = event(SFX.get(name));
        return result == null ? fallback : result;
    }

    public static String reward(TacticalUnitEntity unit) {
        // Several kinds share a reward: CLUSTER and MINE both give cluster_mine, and ROCKET, BOMB
        // and DELIVERY pick theirs by cargo, e.g. a ROCKET with cargo "105mm" maps to "gunship".
        // Unlisted kinds give "".
        return switch (unit.kind()) {
            case UAV -> "uav";
            case COUNTER_UAV -> "counter_uav";
            case ADVANCED_UAV -> "advanced_uav";
            case SAE -> "sae";
            case CLUSTER -> "cluster_mine";
            case VTOL -> "vtol_jet";
            case DELIVERY -> unit.cargo.equals("emergency") ? "emergency_airdrop" : unit.cargo.equals("juggernaut") ? "juggernaut" : "care_package";
            case BOMB_DRONE -> "bomb_drone";
            case SENTRY -> "sentry_gun";
            case WHEELSON -> "wheelson_hs";
            case CHOPPER -> "chopper_gunner";
            case GUNSHIP -> "gunship";
            case OVERWATCH -> "overwatch_helo";
            case MINE -> "cluster_mine";
            case STEALTH -> "stealth_bomber";
            case PRECISION -> "precision_airstrike";
            case CRUISE -> "cruise_missile";
            case ROCKET -> unit.cargo.equals("105mm") ? "gunship" : unit.cargo.equals("vtol_rocket") ? "vtol_jet" : "chopper_gunner";
            case BOMB -> switch (unit.cargo) { case "mortar" -> "mortar_strike"; case "sae_parent", "sae_bomblet" -> "sae"; case "vtol" -> "vtol_jet"; default -> ""; };
            default -> "";
        };
    }

    public static SoundEvent shot(Entity emitter, float damage) {
        String key = emitter instanceof TacticalUnitEntity unit ? switch (unit.kind()) {
            // A gunship shot with exactly zero damage uses the 40 key and any other damage uses
            // the 25 key; players use the M134 key, and every other emitter gets "", which falls
            // back to StreakSounds.SHOT.
            case GUNSHIP -> damage == 0F ? "gunship40_shot" : "gunship25_shot";
            default -> "";
        } : emitter instanceof ServerPlayer ? "m134_shot" : "";
        return sfx(key, StreakSounds.SHOT.get());
    }

    public static SoundEvent event(String id) { var holder = EVENTS.get(id); return holder == null ? null : holder.get(); }

    public static void call(ServerPlayer player, String reward) {
        // The caller gets nothing; every other player in the same level hears the friendly or
        // enemy variant, depending on alliance.
        for (var listener : player.serverLevel().players()) if (listener != player) voice(listener, reward, FriendlyPlayers.allied(player, listener) ? "friendly_call" : "enemy_call");
    }

    /**
     * Whether "leave" exists is checked against the default routes only, while voice() then checks
     * the player's faction routes.
     */
    public static void ended(ServerPlayer player, String reward) { voice(player, reward, voiceEvent(reward, "leave") != null ? "leave" : "timeout"); }

    /**
     * The _now phases resolve to the same events as leave and timeout, but their throttle keys
     * stay separate.
     */
    public static void departure(ServerPlayer player, String reward) { voice(player, reward, voiceEvent(reward, "leave") != null ? "leave_now" : "timeout_now"); }

    public static void voice(ServerPlayer player, String reward, String phase) {
        if (player == null || !player.isAlive() || player.connection == null || !player.connection.isAcceptingMessages()
                || voiceEvent(reward, phase, VoiceFaction.get(player)) == null) return;
        // Skip players that are no longer the server's current instance for their UUID.
        if (player.serverLevel().getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
        String key = reward + "/" + phase; long now = player.serverLevel().getServer().getTickCount();
        var history = LAST.computeIfAbsent(player, ignored -> new HashMap<>());
        // Minimum gap in server ticks: 100 for hit or miss, 200 for damage, and 8 for every other
        // phase.
        long gap = phase.equals("hit") || phase.equals("miss") ? 100L : phase.equals("damage") ? 200L : 8L;
        // A first send reads a default of now - gap, so the difference equals gap and passes.
        // Example: a hit at tick 1000 blocks another hit at tick 1050 (50 < 100), while one at
        // tick 1100 goes through.
        if (now - history.getOrDefault(key, now - gap) < gap) return; history.put(key, now);
        // Sent only to the player's own client.
        StreakNetwork.send(player, new NativeVoicePayload(player.serverLevel().dimension().location(), player.getId(), reward, phase, NativeVoicePayload.NONE, 0, VoiceFaction.get(player)));
    }
}
