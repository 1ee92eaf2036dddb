// Stand-in for Minecraft's SharedSuggestionProvider: offers the candidates that match what was typed.
package net.minecraft.commands;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates) {
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates::iterator, builder);
    }

    /** True when the candidate starts with the typed text, or a part of it after '_', ':', '/' or '.' does. */
    static boolean matchesSubStr(String typed, String candidate) {
        // This stub also splits at ':', '/' and '.'; Minecraft's splits only at '_'.
        for (int i = 0; i >= 0 && i <= candidate.length(); ) {
            if (candidate.startsWith(typed, i)) {
                return true;
            }
            int next = -1;
            for (char sep : new char[] {'_', ':', '/', '.'}) {
                int at = candidate.indexOf(sep, i);
                if (at >= 0 && (next < 0 || at < next)) {
                    next = at;
                }
            }
            i = next < 0 ? -1 : next + 1;
        }
        return false;
    }
}
