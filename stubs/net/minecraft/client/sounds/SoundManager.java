// Stand-in for Minecraft 1.21.1's net.minecraft.client.sounds.SoundManager (plain, working: no audio device).
package net.minecraft.client.sounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Plays sounds without an audio device: every sound started is recorded in {@link #played} with its volume and
 * pitch; it stays active until stopped, until a tickable sound stops itself, or, for a sound that does not
 * loop, until its length ({@link #lengthTicks}, default {@link #DEFAULT_LENGTH_TICKS}) has passed. The sound
 * file of an event comes from {@code assets/<namespace>/sounds.json} on the classpath.
 */
public class SoundManager {
    /** The length given to a one-shot sound whose length is not set: there is no audio file to measure. */
    public static final int DEFAULT_LENGTH_TICKS = 40;

    /** A sound start (host record). */
    public record Played(SoundInstance instance, ResourceLocation event, ResourceLocation sound, SoundSource source,
                         float volume, float pitch) {
    }

    /** Every sound started, in order (host record). */
    public final List<Played> played = new ArrayList<>();
    /** Length in ticks of one-shot sounds by event id (host setting). */
    public final Map<ResourceLocation, Integer> lengthTicks = new HashMap<>();

    private final Options options;
    private final Map<SoundInstance, Integer> active = new HashMap<>();
    private final Map<String, JsonObject> soundsJson = new HashMap<>();

    public SoundManager(Options options) {
        this.options = options;
    }

    public void play(SoundInstance sound) {
        sound.resolve(this);
        if (!sound.canPlaySound()) {
            return;
        }
        float volume = sound.getVolume() * options.getSoundSourceVolume(sound.getSource())
                * (sound.getSource() == SoundSource.MASTER ? 1.0F : options.getSoundSourceVolume(SoundSource.MASTER));
        if (volume <= 0.0F && !sound.canStartSilent()) {
            return;
        }
        played.add(new Played(sound, sound.getLocation(), sound.getSound() == null ? null
                : sound.getSound().getLocation(), sound.getSource(), sound.getVolume(), sound.getPitch()));
        active.put(sound, 0);
    }

    public boolean isActive(SoundInstance sound) {
        return active.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    /** Stops the playing sounds of an event id (null: any) in a source (null: any). */
    public void stop(ResourceLocation id, SoundSource source) {
        active.keySet().removeIf(sound -> (id == null || sound.getLocation().equals(id))
                && (source == null || sound.getSource() == source));
    }

    public void stopAll() {
        active.clear();
    }

    /** The sounds playing now (host read). */
    public List<SoundInstance> activeSounds() {
        return List.copyOf(active.keySet());
    }

    /** Client tick: tickable sounds tick (unless paused) and stopped or finished sounds end. */
    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = active.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Integer> entry = it.next();
            SoundInstance sound = entry.getKey();
            int age = entry.getValue() + 1;
            entry.setValue(age);
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) {
                    tickable.tick();
                }
                if (tickable.isStopped() || !tickable.canPlaySound()) {
                    it.remove();
                    continue;
                }
            }
            if (!sound.isLooping()
                    && age > sound.getDelay() + lengthTicks.getOrDefault(sound.getLocation(), DEFAULT_LENGTH_TICKS)) {
                it.remove();
            }
        }
    }

    /** The first sound file that sounds.json lists for the event, or null when it lists none. */
    public Sound pickSound(ResourceLocation event) {
        JsonObject json = soundsJson.computeIfAbsent(event.getNamespace(), SoundManager::readSoundsJson);
        JsonElement entry = json.get(event.getPath());
        if (entry == null || !entry.isJsonObject() || !entry.getAsJsonObject().has("sounds")) {
            return null;
        }
        for (JsonElement file : entry.getAsJsonObject().getAsJsonArray("sounds")) {
            if (file.isJsonPrimitive()) {
                return new Sound(location(event, file.getAsString()), 1.0F, 1.0F);
            }
            JsonObject object = file.getAsJsonObject();
            return new Sound(location(event, object.get("name").getAsString()),
                    object.has("volume") ? object.get("volume").getAsFloat() : 1.0F,
                    object.has("pitch") ? object.get("pitch").getAsFloat() : 1.0F);
        }
        return null;
    }

    private static ResourceLocation location(ResourceLocation event, String name) {
        return name.contains(":") ? ResourceLocation.parse(name)
                : ResourceLocation.fromNamespaceAndPath(event.getNamespace(), name);
    }

    private static JsonObject readSoundsJson(String namespace) {
        try (InputStream in = SoundManager.class.getClassLoader()
                .getResourceAsStream("assets/" + namespace + "/sounds.json")) {
            if (in == null) {
                return new JsonObject();
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
