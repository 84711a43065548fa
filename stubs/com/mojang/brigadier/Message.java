// Stand-in for Brigadier's com.mojang.brigadier.Message (plain, working).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
