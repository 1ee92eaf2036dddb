// Stand-in for Minecraft's Style: colour, format flags, font and events of a text part.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/**
 * There is no equals or hashCode here, so two styles holding the same values compare unequal,
 * unlike Minecraft's Style, which compares by value.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  ClickEvent clickEvent, HoverEvent hoverEvent, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }

    public Style withColor(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withColor(ChatFormatting f) {
        // The colour is built from its RGB value alone, so it carries no legacy colour name as
        // Minecraft's TextColor.fromLegacyFormat gives.
        return withColor(f == null || f.getColor() == null ? null : TextColor.fromRgb(f.getColor()));
    }

    public Style withBold(Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withItalic(Boolean b) {
        return new Style(color, bold, b, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withUnderlined(Boolean b) {
        return new Style(color, bold, italic, b, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withStrikethrough(Boolean b) {
        return new Style(color, bold, italic, underlined, b, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, e, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, e, font);
    }

    public Style withFont(ResourceLocation f) {
        return new Style(color, bold, italic, underlined, strikethrough, clickEvent, hoverEvent, f);
    }

    /** This style with one legacy formatting code applied; RESET clears everything. */
    public Style applyFormat(ChatFormatting f) {
        switch (f) {
            case BOLD: return withBold(true);
            case ITALIC: return withItalic(true);
            case UNDERLINE: return withUnderlined(true);
            case STRIKETHROUGH: return withStrikethrough(true);
            case OBFUSCATED: return this;
            case RESET: return EMPTY;
            default: return withColor(f);
        }
    }

    /** This style with the parent's values filling whatever this one leaves unset. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) {
            return parent;
        }
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, font != null ? font : parent.font);
    }
}
