// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion (plain, working).
package com.mojang.brigadier.suggestion;

/** One completion: the text that replaces the input from {@code start} on. */
public class Suggestion {
    private final String text;

    public Suggestion(int start, String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
