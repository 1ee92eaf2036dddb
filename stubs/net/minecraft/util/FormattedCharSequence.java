// Stand-in for Minecraft's FormattedCharSequence: one wrapped line of styled text, ready to draw.
package net.minecraft.util;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /**
     * Gives whole styled parts, not the single code points the game's sink receives.
     */
    void visit(BiConsumer<Style, String> consumer);

    static FormattedCharSequence of(List<Style> styles, List<String> parts) {
        return consumer -> {
            for (int i = 0; i < parts.size(); i++) {
                consumer.accept(styles.get(i), parts.get(i));
            }
        };
    }

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> sb.append(text));
        return sb.toString();
    }
}
