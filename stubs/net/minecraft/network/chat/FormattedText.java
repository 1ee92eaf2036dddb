// Stand-in for Minecraft's FormattedText: text made of styled parts.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface FormattedText {
    /** Hands each plain part of the text, with its effective style, to the consumer in order. */
    void visit(BiConsumer<Style, String> consumer, Style parent);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> sb.append(text), Style.EMPTY);
        return sb.toString();
    }
}
