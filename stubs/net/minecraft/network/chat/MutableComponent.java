// Stand-in for Minecraft's MutableComponent: a literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) {
            style = style.applyFormat(f);
        }
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(Style other) {
        style = other.applyTo(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    /**
     * Parts are handed on with no way to stop early, whereas Minecraft's visit takes a visitor
     * whose non-empty Optional result ends the walk.
     */
    @Override
    public void visit(BiConsumer<Style, String> consumer, Style parent) {
        Style own = style.applyTo(parent);
        if (!text.isEmpty()) {
            consumer.accept(own, text);
        }
        for (Component sibling : siblings) {
            sibling.visit(consumer, own);
        }
    }

    /**
     * Gives the plain text, whereas Minecraft's toString prints the component's structure and
     * style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
