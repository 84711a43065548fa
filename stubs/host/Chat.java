// Stand-in host: what each player is told (chat and action bar), kept per player and printed to stdout.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Chat {
    /** One message as the player got it. */
    public record Message(Component text, boolean actionBar) {
        public String string() {
            return text.getString();
        }
    }

    private static final Map<UUID, List<Message>> RECEIVED = new LinkedHashMap<>();

    private Chat() {
    }

    /** Keeps the message for the player and prints {@code [chat] text} or {@code [action bar] text}. */
    public static synchronized void received(ServerPlayer player, Component text, boolean actionBar) {
        RECEIVED.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(new Message(text, actionBar));
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + text.getString());
    }

    /** Everything the player was told so far, oldest first. */
    public static synchronized List<Message> messages(ServerPlayer player) {
        return List.copyOf(RECEIVED.getOrDefault(player.getUUID(), List.of()));
    }
}
