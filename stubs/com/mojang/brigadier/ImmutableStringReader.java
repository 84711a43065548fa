// Stand-in for Brigadier's com.mojang.brigadier.ImmutableStringReader (plain, working).
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();
}
