// Stand-in for Minecraft 1.21.1's net.minecraft.commands.CommandSourceStack (plain, working).
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Who runs a command: a player (whose replies go to its chat) or the server console (printed), with an
 * operator level.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(
            new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** Host constructor: a source for the player (null: the server console) at the operator level. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw NOT_PLAYER.create();
        }
        return player;
    }

    public String getTextName() {
        return player == null ? "Server" : player.getName().getString();
    }

    /**
     * Tells the source the message; with {@code broadcastToAdmins}, other operators online also get
     * {@code [name: message]}.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        tell(text);
        if (broadcastToAdmins) {
            Component notice = Component.literal("[" + getTextName() + ": ").append(text).append(Component.literal("]"));
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other != player && other.hasPermissions(2)) {
                    host.Chat.received(other, notice, false);
                }
            }
        }
    }

    public void sendFailure(Component message) {
        tell(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void tell(Component text) {
        if (player != null) {
            host.Chat.received(player, text, false);
        } else {
            System.out.println("[server] " + text.getString());
        }
    }
}
