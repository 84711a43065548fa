/*
 * Stores a server player's voice faction as an entity tag made of a fixed prefix plus the faction
 * name. get returns the first prefixed tag's value, mapping anything except "kortac" to "specgru"
 * and defaulting to "specgru" when there is no tag. set rejects unknown names and replaces every
 * existing prefixed tag.
 */
package net.zalvinex.audio;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class VoiceFaction {
    public static final String SPECGRU = "specgru";
    public static final String KORTAC = "kortac";
    private static final String TAG = "zalvinex.voice_faction=";

    private VoiceFaction() {}
    public static boolean valid(String faction) { return SPECGRU.equals(faction) || KORTAC.equals(faction); }
    public static String normalize(String faction) { return KORTAC.equals(faction) ? KORTAC : SPECGRU; }
    public static String get(ServerPlayer player) {
        return player.getTags().stream().filter(t -> t.startsWith(TAG)).map(t -> normalize(t.substring(TAG.length()))).findFirst().orElse(SPECGRU);
    }
    public static void set(ServerPlayer player, String faction) {
        if (!valid(faction)) throw new IllegalArgumentException("Unknown voice faction");
        // The loop runs over a copy, so removeTag never changes the collection being iterated.
        for (String tag : List.copyOf(player.getTags())) if (tag.startsWith(TAG)) player.removeTag(tag);
        player.addTag(TAG + faction);
    }
}
