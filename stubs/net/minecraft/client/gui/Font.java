// Stand-in for Minecraft's Font: a plain fixed advance per character, section-sign codes zero-width, bold one wider.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every character, in pixels. */
    public static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return width(text, Style.EMPTY);
    }

    public int width(FormattedText text) {
        int[] w = {0};
        text.visit((style, part) -> w[0] += width(part, style), Style.EMPTY);
        return w[0];
    }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.visit((style, part) -> w[0] += width(part, style));
        return w[0];
    }

    private static int width(String text, Style style) {
        if (text == null) {
            return 0;
        }
        boolean bold = style.isBold();
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE && i + 1 < text.length()) {
                ChatFormatting f = ChatFormatting.getByCode(text.charAt(++i));
                if (f == ChatFormatting.BOLD) {
                    bold = true;
                } else if (f != null && !f.isFormat()) {
                    bold = false;
                }
                continue;
            }
            w += ADVANCE + (bold ? 1 : 0);
        }
        return w;
    }

    /** Wraps the text at spaces (or mid-word when a word alone is too wide) into lines of at most maxWidth. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Character> chars = new ArrayList<>();
        text.visit((style, part) -> {
            for (char c : part.toCharArray()) {
                styles.add(style);
                chars.add(c);
            }
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            int w = 0;
            int end = start;
            int lastSpace = -1;
            while (end < chars.size() && chars.get(end) != '\n') {
                int cw = width(String.valueOf(chars.get(end)), styles.get(end));
                if (w + cw > maxWidth && end > start) {
                    break;
                }
                if (chars.get(end) == ' ') {
                    lastSpace = end;
                }
                w += cw;
                end++;
            }
            int next;
            if (end < chars.size() && chars.get(end) == '\n') {
                next = end + 1;
            } else if (end < chars.size() && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(line(styles, chars, start, end));
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Character> chars, int from, int to) {
        List<Style> partStyles = new ArrayList<>();
        List<String> parts = new ArrayList<>();
        for (int i = from; i < to; i++) {
            if (partStyles.isEmpty() || partStyles.get(partStyles.size() - 1) != styles.get(i)) {
                partStyles.add(styles.get(i));
                parts.add("");
            }
            parts.set(parts.size() - 1, parts.get(parts.size() - 1) + chars.get(i));
        }
        return FormattedCharSequence.of(partStyles, parts);
    }
}
