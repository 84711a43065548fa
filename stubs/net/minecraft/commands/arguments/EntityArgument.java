// Stand-in for Minecraft 1.21.1's net.minecraft.commands.arguments.EntityArgument (plain, working).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** Players by name or by selector ({@code @s @a @p @r}). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(
            new LiteralMessage("No player was found"));
    static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage(
            "Only players may be affected by this command, but the provided selector includes entities"));
    static final SimpleCommandExceptionType UNKNOWN_SELECTOR = new SimpleCommandExceptionType(
            new LiteralMessage("Unknown selector type"));
    static final SimpleCommandExceptionType INVALID_NAME = new SimpleCommandExceptionType(
            new LiteralMessage("Invalid name or UUID"));

    private EntityArgument() {
    }

    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        // No permission check is made here, so any source may use @ selectors; the game refuses
        // them below operator level 2.
        Collection<ServerPlayer> players = context.getArgument(name, EntitySelector.class)
                .findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Only the bare selector letter is read here, so a bracketed argument list such as
        // @a[distance=..5] is left unread and fails the parse, while the game parses it.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char type = reader.canRead() ? reader.peek() : ' ';
            if (type == 'e') {
                reader.setCursor(start);
                throw ONLY_PLAYERS.createWithContext(reader);
            }
            if (type != 's' && type != 'a' && type != 'p' && type != 'r') {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            reader.skip();
            return new EntitySelector(type, null);
        }
        String playerName = reader.readUnquotedString();
        if (playerName.isEmpty()) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return new EntitySelector(' ', playerName);
    }
}
