// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (plain, working).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

/** What a command runs with: its source and the argument values parsed from the input. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!clazz.isInstance(value) && !(clazz.isPrimitive() && boxed(clazz).isInstance(value))) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + value.getClass().getSimpleName() + ", not " + clazz);
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }

    /**
     * Only five primitives map to wrappers here. So byte, short and char stay unboxed and asking
     * for them throws, whereas Brigadier maps all eight.
     */
    private static Class<?> boxed(Class<?> primitive) {
        return primitive == int.class ? Integer.class : primitive == boolean.class ? Boolean.class
                : primitive == double.class ? Double.class : primitive == float.class ? Float.class
                : primitive == long.class ? Long.class : primitive;
    }
}
