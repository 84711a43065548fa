// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (plain, working).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<Suggestion> suggestions;

    /**
     * Takes no range, unlike Brigadier's constructor.
     */
    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
