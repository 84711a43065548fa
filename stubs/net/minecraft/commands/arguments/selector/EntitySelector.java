// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.selector.EntitySelector (plain, working).
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * A parsed player selector: {@code @s} (the source's player), {@code @a} (everyone online), {@code @p}
 * (the nearest to the source), {@code @r} (one at random) or a player name (ignoring case).
 */
public class EntitySelector {
    private final char type;
    private final String playerName;

    public EntitySelector(char type, String playerName) {
        this.type = type;
        this.playerName = playerName;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        ServerPlayer self = source.getPlayer();
        switch (type) {
            case 's':
                return self == null ? List.of() : List.of(self);
            case 'a':
                return online;
            case 'p':
                if (self == null) {
                    return online.isEmpty() ? List.of() : List.of(online.get(0));
                }
                return online.stream()
                        .filter(p -> p.level() == self.level())
                        .min(Comparator.comparingDouble(p -> p.distanceToSqr(self)))
                        .map(List::of).orElse(List.of());
            case 'r':
                return online.isEmpty() ? List.of()
                        : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            default:
                for (ServerPlayer player : online) {
                    if (player.getName().getString().equalsIgnoreCase(playerName)) {
                        return List.of(player);
                    }
                }
                return List.of();
        }
    }
}
