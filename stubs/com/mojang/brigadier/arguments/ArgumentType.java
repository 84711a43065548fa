// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType (plain, working).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Lacks Brigadier's listSuggestions and getExamples defaults.
 */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
