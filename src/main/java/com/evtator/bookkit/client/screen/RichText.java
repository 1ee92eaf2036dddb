package com.evtator.bookkit.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/**
 * Parses the small rich-text subset the screen supports and wraps it into lines
 * for the paged editor/reader.
 *
 * <p>Supported markup:
 * <ul>
 *   <li>{@code [b] [/b]} bold, {@code [i] [/i]} italic, {@code [u] [/u]} underline,
 *       {@code [s] [/s]} strikethrough</li>
 *   <li>{@code §} codes: {@code §0}-{@code §f} colours, {@code §l} bold, {@code §o} italic,
 *       {@code §n} underline, {@code §r} reset (keeps link and font); other codes are
 *       consumed without effect</li>
 *   <li>{@code [c=#RRGGBB]...[/c]} a colour that persists until the next colour tag</li>
 *   <li>{@code [link=url]...[/link]} a link, drawn underlined</li>
 *   <li>{@code [f=name]...[/f]} a font</li>
 * </ul>
 * Bracket sequences that are not one of these tags are shown literally.
 *
 * <p>Everything is parsed into {@link Span}s keyed by their offset in the raw page
 * string, so the editor can map a caret position to a rendered pixel (and back).
 */
public final class RichText {

    private RichText() {}

    /** Colour of link text that has no explicit colour. */
    public static final int LINK_COLOR = 0xFF1F4E9C;

    private static final Pattern TAG = Pattern.compile(
            "\\[(?:/?[bius]|/?c(?:=#?[0-9a-fA-F]{6})?|/?link(?:=[^\\]]{1,80})?|/?f(?:=[a-z0-9_:.]{1,64})?)\\]",
            Pattern.CASE_INSENSITIVE);

    /** A run of identically-styled characters. {@link #srcStart} is the offset of the
     *  first of {@link #text}'s characters in the raw page string. */
    public static final class Span {
        public String text = "";
        public int srcStart;
        public boolean bold, italic, underline, strike;
        /** RGB; {@code -1} means "no explicit colour" — fall back to the default
         *  colour, or {@link #LINK_COLOR} when inside a link. */
        public int color = -1;
        /** Non-null ⇒ inside a link (URL as typed, trimmed). */
        public String link;
        /** Resolved font resource for {@code [f=...]}; {@code null} ⇒ the default font. */
        public String font;

        Span copyStyle() {
            Span s = new Span();
            s.bold = bold; s.italic = italic; s.underline = underline; s.strike = strike;
            s.color = color; s.link = link; s.font = font;
            return s;
        }
        boolean sameStyle(Span o) {
            return bold == o.bold && italic == o.italic && underline == o.underline
                    && strike == o.strike && color == o.color
                    && (link == null ? o.link == null : link.equals(o.link))
                    && (font == null ? o.font == null : font.equals(o.font));
        }
    }

    /** A wrapped display line: an ordered run of {@link Span}s drawn left to right.
     *  {@link #srcStart} is where the line's first visible char sits in the raw string. */
    public static final class Line {
        public final List<Span> spans = new ArrayList<>();
        public int srcStart;
        /** The authored line break right before this line was a form-feed {@code \f}. */
        public boolean pageBreakBefore;

        /** Raw offset just past this line's last visible char. */
        public int visibleEnd() {
            if (spans.isEmpty()) return srcStart;
            Span last = spans.get(spans.size() - 1);
            return last.srcStart + last.text.length();
        }

        /** Visible plain text. */
        public String plain() {
            StringBuilder sb = new StringBuilder();
            for (Span s : spans) sb.append(s.text);
            return sb.toString();
        }
    }

    /**
     * Map a {@code [f=...]} name to a font resource. Vanilla ids ({@code uniform} /
     * {@code alt} / {@code illageralt}) expand to {@code minecraft:*}; a {@code ns:path}
     * is kept as is, any other name gets the {@code minecraft:} namespace;
     * {@code default} / blank means the default font → {@code null}.
     */
    public static String resolveFont(String id) {
        String v = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "uniform" -> "minecraft:uniform";
            case "alt", "sga" -> "minecraft:alt";
            case "illager", "illageralt" -> "minecraft:illageralt";
            case "default", "" -> null;
            default -> v.contains(":") ? v : "minecraft:" + v;
        };
    }

    /** Vanilla {@code §0}-{@code §f} colour codes → RGB. */
    private static final int[] MC_COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
            0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
            0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF };

    /**
     * Parse raw page text into styled {@link Span}s. Every {@code §x} code and style tag
     * ends the current run and changes the style of the following text. Unknown /
     * malformed bracket sequences stay literal.
     */
    public static List<Span> parse(String raw, int baseOffset) {
        List<Span> out = new ArrayList<>();
        if (raw == null) return out;

        Span cur = new Span();
        StringBuilder buf = new StringBuilder();
        int bufStart = -1;

        int i = 0;
        int n = raw.length();
        while (i < n) {
            char c = raw.charAt(i);

            // §x formatting code: two chars, consumed together.
            if (c == '§' && i + 1 < n) {
                char code = Character.toLowerCase(raw.charAt(i + 1));
                // Flushing before every style change means each emitted Span has one uniform style
                // and contiguous raw offsets, which caretX and posAtX rely on.
                cur = flush(out, cur, buf, bufStart, baseOffset);
                bufStart = -1;
                if (code == 'l') cur.bold = true;
                else if (code == 'o') cur.italic = true;
                else if (code == 'n') cur.underline = true;
                else if (code == 'r') {
                    Span fresh = new Span();
                    fresh.link = cur.link; // keep an enclosing link running
                    fresh.font = cur.font; // a font scope outlives a colour/bold reset
                    cur = fresh;
                }
                else {
                    // Character.digit gives 0-15 for '0'-'9' and 'a'-'f', so idx is always a valid
                    // index into MC_COLORS; any other code gives -1.
                    int idx = Character.digit(code, 16);
                    if (idx >= 0) cur.color = MC_COLORS[idx];
                    // any other code is dropped without effect
                }
                i += 2;
                continue;
            }

            // Potential style tag.
            if (c == '[') {
                int close = raw.indexOf(']', i + 1);
                // The match is tried only up to the first ']' after '['; a '[' that fails here
                // falls through and is kept as a literal character, so "[[b]" shows one '[' then
                // turns bold.
                if (close > i && TAG.matcher(raw.substring(i, close + 1)).matches()) {
                    String tag = raw.substring(i + 1, close);
                    String lower = tag.toLowerCase(Locale.ROOT);

                    // A style tag flushes the current run, then mutates the active style.
                    cur = flush(out, cur, buf, bufStart, baseOffset);
                    bufStart = -1;

                    // Open and close forms share one branch: a leading '/' sets the flag false, so
                    // tags do not nest and one [/b] ends any number of [b].
                    if (lower.equals("b") || lower.equals("/b")) cur.bold = !lower.startsWith("/");
                    else if (lower.equals("s") || lower.equals("/s")) cur.strike = !lower.startsWith("/");
                    else if (lower.equals("i") || lower.equals("/i")) cur.italic = !lower.startsWith("/");
                    else if (lower.equals("u") || lower.equals("/u")) cur.underline = !lower.startsWith("/");
                    else if (lower.startsWith("c=")) cur.color = parseHex(tag.substring(2));
                    else if (lower.equals("/c") || lower.equals("c")) cur.color = -1;
                    else if (lower.startsWith("link=")) cur.link = tag.substring(5).trim();
                    else if (lower.equals("/link") || lower.equals("link")) cur.link = null;
                    else if (lower.startsWith("f=")) cur.font = resolveFont(tag.substring(2));
                    else if (lower.equals("/f") || lower.equals("f")) cur.font = null;
                    i = close + 1;
                    continue;
                }
            }

            // Plain character — accumulate.
            if (bufStart < 0) bufStart = i;
            buf.append(c);
            i++;
        }

        flush(out, cur, buf, bufStart, baseOffset);
        return out;
    }

    /** Flush {@code buf} into {@code out} under {@code cur}'s style, returning a fresh
     *  span carrying the same style for the next run. */
    private static Span flush(List<Span> out, Span cur, StringBuilder buf, int bufStart,
                              int baseOffset) {
        // Empty runs are never emitted, so consecutive tags produce no zero-length spans.
        if (buf.length() > 0) {
            Span done = cur.copyStyle();
            done.text = buf.toString();
            done.srcStart = baseOffset + bufStart;
            out.add(done);
            buf.setLength(0);
        }
        return cur.copyStyle();
    }

    private static int parseHex(String s) {
        String h = s.trim();
        if (h.startsWith("#")) h = h.substring(1);
        try {
            if (h.length() != 6) return -1;
            // Six hex digits fit in 24 bits, so the cast never loses bits; e.g. "1F4E9C" gives
            // 0x1F4E9C.
            return (int) Long.parseLong(h, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Break authored (raw) text into display {@link Line}s that each fit within
     * {@code width} px. Each {@code \n} or {@code \f} forces a line break; only a
     * {@code \f} flags {@link Line#pageBreakBefore} for the line it opens.
     */
    public static List<Line> wrap(Font font, String raw, int width) {
        List<Line> lines = new ArrayList<>();
        if (raw == null) raw = "";

        // Collect the authored paragraphs.
        List<int[]> spans = new ArrayList<>(); // [start, end) of each paragraph in raw
        int start = 0;
        // Looping one past the end with a virtual '\n' closes the last paragraph; text ending in
        // '\n' therefore yields a final empty paragraph and a blank row.
        for (int i = 0; i <= raw.length(); i++) {
            char c = i < raw.length() ? raw.charAt(i) : '\n';
            if (i == raw.length() || c == '\n' || c == '\f') {
                spans.add(new int[] { start, i }); // paragraph text is raw.substring(start, i)
                start = i + 1;
            }
        }

        // Walk paragraphs; the separator after a paragraph decides whether the next
        // paragraph's first line opens a new page.
        boolean pendingBreak = false;
        for (int[] sp : spans) {
            String paraText = raw.substring(sp[0], sp[1]);
            // Each paragraph is parsed on its own, so tags and § codes never carry over a line
            // break; styleAt follows the same rule.
            List<Span> styled = parse(paraText, sp[0]);
            List<Line> wrapped = wrapParagraph(font, styled, width);
            if (wrapped.isEmpty()) {
                // An empty paragraph still occupies a row.
                Line blank = new Line();
                blank.srcStart = sp[0];
                wrapped.add(blank);
            }
            // A paragraph always yields at least one line, so index 0 exists and the page-break
            // flag from the previous separator always lands somewhere.
            wrapped.get(0).pageBreakBefore = pendingBreak;
            lines.addAll(wrapped);

            // sp[1] equals raw.length() only for the last paragraph, which has no separator.
            char sep = sp[1] < raw.length() ? raw.charAt(sp[1]) : 0;
            pendingBreak = (sep == '\f');
        }
        return lines;
    }

    /** Wrap one authored paragraph (no embedded newlines) into lines under {@code width}. */
    private static List<Line> wrapParagraph(Font font, List<Span> spans, int width) {
        List<Line> lines = new ArrayList<>();
        Line line = new Line();
        boolean lineStartSet = false;
        int lineW = 0;

        for (Span span : spans) {
            String t = span.text;
            int pos = 0;
            while (pos < t.length()) {
                // One "word": the run of non-space chars plus the trailing spaces, so
                // joining words with no separator reconstructs the paragraph (and its
                // authored whitespace) exactly — that is what keeps src offsets honest.
                int end = pos;
                while (end < t.length() && t.charAt(end) != ' ') end++;
                while (end < t.length() && t.charAt(end) == ' ') end++;
                String word = t.substring(pos, end);
                int wordSrc = span.srcStart + pos;

                int wordW = spanWidth(font, span, word);
                // Does this word fit on the current line under the real (trailing-trimmed)
                // width? The word itself always keeps its own spaces.
                if (lineW > 0 && lineW + spanWidth(font, span, stripTrailing(word)) > width) {
                    lines.add(line);
                    line = new Line();
                    lineStartSet = false;
                    lineW = 0;
                    // A wrapped line trims the author's leading spaces; keep src in step.
                    int lead = leadingSpaces(word);
                    word = word.substring(lead);
                    wordSrc += lead;
                    wordW = spanWidth(font, span, word);
                }

                // A word wider than the whole line gets broken across lines.
                while (lineW == 0 && wordW > width && word.length() > 1) {
                    int cut = word.length() - 1;
                    while (cut > 1 && spanWidth(font, span, word.substring(0, cut)) > width) cut--;
                    // After a broken piece lineW stays 0, so the remainder is tested against a
                    // fresh full width.
                    if (!lineStartSet) { line.srcStart = wordSrc; lineStartSet = true; }
                    appendRun(line, span, word.substring(0, cut), wordSrc);
                    lines.add(line);
                    line = new Line();
                    lineStartSet = false;
                    word = word.substring(cut);
                    wordSrc += cut;
                    wordW = spanWidth(font, span, word);
                }

                if (!word.isEmpty()) {
                    if (!lineStartSet) { line.srcStart = wordSrc; lineStartSet = true; }
                    appendRun(line, span, word, wordSrc);
                    lineW += wordW;
                }
                pos = end;
            }
        }
        // An empty trailing line is dropped; wrap adds a blank row if the paragraph produced
        // nothing.
        if (!line.spans.isEmpty()) lines.add(line);
        return lines;
    }

    private static int leadingSpaces(String s) {
        int n = 0;
        while (n < s.length() && s.charAt(n) == ' ') n++;
        return n;
    }

    private static String stripTrailing(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == ' ') e--;
        return s.substring(0, e);
    }

    /** Append {@code text} (at raw offset {@code srcStart}) to {@code line}, merging into
     *  the previous run when the style is identical and the text is contiguous. */
    private static void appendRun(Line line, Span style, String text, int srcStart) {
        if (!line.spans.isEmpty()) {
            Span last = line.spans.get(line.spans.size() - 1);
            if (last.sameStyle(style)
                    && last.srcStart + last.text.length() == srcStart) {
                last.text = last.text + text;
                return;
            }
        }
        Span s = style.copyStyle();
        s.text = text;
        s.srcStart = srcStart;
        line.spans.add(s);
    }

    /** Build the vanilla {@link Style} for a span. {@code defaultColor} is used when the
     *  span has no colour of its own and is not a link; {@code defaultBold} is merged
     *  with any inline bold. */
    private static Style styleOf(Span s, int defaultColor, boolean defaultBold) {
        int col;
        if (s.color != -1) col = s.color;
        else if (s.link != null) col = LINK_COLOR;
        else col = defaultColor & 0xFFFFFF;
        Style style = Style.EMPTY
                .withBold(s.bold || defaultBold)
                .withItalic(s.italic)
                .withUnderlined(s.underline || s.link != null)
                .withStrikethrough(s.strike)
                .withColor(TextColor.fromRgb(col & 0xFFFFFF));
        // Only a parsable font id overrides; otherwise the default font is kept.
        if (s.font != null) {
            ResourceLocation rl = ResourceLocation.tryParse(s.font);
            if (rl != null) style = style.withFont(rl);
        }
        return style;
    }

    /** Build the vanilla {@link Component} for a line. */
    public static Component toComponent(Line line, int defaultColor) {
        return toComponent(line, defaultColor, false);
    }

    public static Component toComponent(Line line, int defaultColor, boolean defaultBold) {
        MutableComponent root = Component.empty();
        for (Span s : line.spans) {
            root.append(Component.literal(s.text).withStyle(styleOf(s, defaultColor, defaultBold)));
        }
        return root;
    }

    /** Pixel width of {@code text} rendered in {@code style}'s vanilla style (bold widens). */
    private static int spanWidth(Font font, Span style, String text) {
        if (text.isEmpty()) return 0;
        // Width uses the span's real style because bold and font change glyph widths; colour does
        // not, so 0 is passed.
        return font.width(Component.literal(text).withStyle(styleOf(style, 0, false)));
    }

    // -- caret math ---------------------------------------------------------

    /** Index of the display line that owns {@code caret}: the last line starting
     *  at or before it. */
    public static int lineIndexOfCaret(List<Line> lines, int caret) {
        int li = 0;
        for (int i = 0; i < lines.size(); i++) {
            // Lines are in raw order, so the last line whose start is at or before the caret wins;
            // a caret inside hidden markup at a line break maps to the later line.
            if (caret >= lines.get(i).srcStart) li = i;
        }
        return li;
    }

    /** x (left edge) of the raw position {@code caret} within {@code line}. */
    public static int caretX(Font font, Line line, int caret) {
        int x = 0;
        for (Span s : line.spans) {
            // A caret before a span's first char, e.g. inside hidden markup between spans, is
            // drawn at that span's left edge.
            if (caret <= s.srcStart) return x;
            int len = s.text.length();
            if (caret < s.srcStart + len) {
                return x + spanWidth(font, s, s.text.substring(0, caret - s.srcStart));
            }
            x += spanWidth(font, s, s.text);
        }
        return x;
    }

    /** Raw position of the last glyph edge at or left of pixel {@code relX} along {@code line}. */
    public static int posAtX(Font font, Line line, int relX) {
        if (line.spans.isEmpty()) return line.srcStart;
        int x = 0;
        for (Span s : line.spans) {
            int w = spanWidth(font, s, s.text);
            // The click lands in the first span whose right edge is at or beyond relX; a click
            // left of the line (negative relX) resolves to that span's start.
            if (relX <= x + w) {
                // Walk characters until the next boundary lies past the click.
                int best = 0;
                for (int c = 0; c <= s.text.length(); c++) {
                    int cw = spanWidth(font, s, s.text.substring(0, c));
                    // The position chosen is the last char boundary not past the click, so clicks
                    // always round left rather than to the nearer edge.
                    if (x + cw > relX) {
                        break;
                    }
                    best = c;
                }
                return s.srcStart + best;
            }
            x += w;
        }
        // A click past the end of the text places the caret after the last visible char, before
        // any trailing markup.
        return line.visibleEnd();
    }

    /** The link URL at pixel {@code relX} along {@code line}, or {@code null}. */
    public static String linkAt(Font font, Line line, int relX) {
        if (relX < 0) return null;
        int x = 0;
        for (Span s : line.spans) {
            int w = spanWidth(font, s, s.text);
            // Pixel ranges are half-open, so a click exactly on a span's right edge belongs to the
            // next span.
            if (relX < x + w) return s.link;
            x += w;
        }
        return null;
    }

    /** True when {@code line} contains any link text. */
    public static boolean hasLink(Line line) {
        for (Span s : line.spans) if (s.link != null && !s.link.isBlank()) return true;
        return false;
    }

    // -- caret movement that steps over hidden marking ----------------------

    /** The style state at a caret: bold/italic/underline flags, the colour in force
     *  ({@code -1} = none), the enclosing link and the font. */
    public static final class StyleState {
        public boolean bold, italic, underline;
        public int color = -1;
        public String link;
        public String font;
    }

    public static StyleState styleAt(String raw, int caret) {
        StyleState st = new StyleState();
        if (raw == null || caret <= 0) return st;
        caret = Math.min(caret, raw.length());
        // Replay markup only from the start of the caret's paragraph.
        int start = 0;
        // Scanning back for the paragraph start mirrors wrap, where each paragraph is parsed with
        // a fresh style.
        for (int j = caret - 1; j >= 0; j--) {
            char ch = raw.charAt(j);
            if (ch == '\n' || ch == '\f') { start = j + 1; break; }
        }
        int i = start;
        while (i < caret) {
            char c = raw.charAt(i);
            if (c == '§' && i + 1 < raw.length()) {
                // A code split by the caret (caret right after the '§') has not yet taken effect,
                // so the replay stops and reports the style before it.
                if (i + 2 <= caret) {
                    char code = Character.toLowerCase(raw.charAt(i + 1));
                    if (code == 'l') st.bold = true;
                    else if (code == 'o') st.italic = true;
                    else if (code == 'n') st.underline = true;
                    else if (code == 'r') { String link = st.link; String font = st.font; st = new StyleState(); st.link = link; st.font = font; }
                    else { int idx = Character.digit(code, 16); if (idx >= 0) st.color = MC_COLORS[idx]; }
                    i += 2;
                    continue;
                }
                break; // the code is cut by the caret
            }
            int len = tagLengthAt(raw, i);
            if (len > 0) {
                // Same rule for tags: a tag only applies once the caret is past its closing ']'.
                if (i + len <= caret) {
                    String lower = raw.substring(i + 1, i + len - 1).toLowerCase(Locale.ROOT);
                    if (lower.equals("b")) st.bold = true;
                    else if (lower.equals("/b")) st.bold = false;
                    else if (lower.equals("i")) st.italic = true;
                    else if (lower.equals("/i")) st.italic = false;
                    else if (lower.equals("u")) st.underline = true;
                    else if (lower.equals("/u")) st.underline = false;
                    else if (lower.startsWith("c=")) st.color = parseHex(lower.substring(2));
                    else if (lower.equals("/c") || lower.equals("c")) st.color = -1;
                    else if (lower.startsWith("link=")) st.link = raw.substring(i + 6, i + len - 1).trim();
                    else if (lower.equals("/link") || lower.equals("link")) st.link = null;
                    else if (lower.startsWith("f=")) st.font = resolveFont(lower.substring(2));
                    else if (lower.equals("/f") || lower.equals("f")) st.font = null;
                    i += len;
                    continue;
                }
                break; // the tag extends past the caret
            }
            i++; // plain char or a '[' that does not open a tag
        }
        return st;
    }

    /** Length of a whole format unit starting at {@code pos}: a {@code §x} code or a style
     *  tag; {@code 0} if none starts there. */
    public static int tagLengthAt(String raw, int pos) {
        if (pos < 0 || pos >= raw.length()) return 0;
        if (raw.charAt(pos) == '§' && pos + 1 < raw.length()) return 2;
        if (raw.charAt(pos) == '[') {
            int close = raw.indexOf(']', pos + 1);
            if (close > pos && TAG.matcher(raw.substring(pos, close + 1)).matches()) {
                return close + 1 - pos;
            }
        }
        return 0;
    }

    /** Length of a whole format unit ending at {@code pos}: a {@code §x} code or a style
     *  tag; {@code 0} if none ends there. */
    public static int tagLengthEndingAt(String raw, int pos) {
        // A '§' two chars back counts even when that code was itself the second char of another
        // code, so "§§x" steps left as one unit from its end; this mirrors tagLengthAt only for
        // well-formed input.
        if (pos >= 2 && raw.charAt(pos - 2) == '§') return 2;
        if (pos >= 3 && raw.charAt(pos - 1) == ']') {
            // Only the nearest '[' before the ']' is tried as the tag's start.
            int open = raw.lastIndexOf('[', pos - 2);
            if (open >= 0 && TAG.matcher(raw.substring(open, pos)).matches()) {
                return pos - open;
            }
        }
        return 0;
    }

    /** Moves the caret one visible character to the right, stepping over any format
     *  units before and after it. */
    public static int stepRight(String raw, int caret) {
        if (caret >= raw.length()) return caret;
        int c = caret, t;
        while ((t = tagLengthAt(raw, c)) > 0) c += t;
        if (c < raw.length()) c++;
        while ((t = tagLengthAt(raw, c)) > 0) c += t;
        return c;
    }

    /** Mirror of {@link #stepRight}. */
    public static int stepLeft(String raw, int caret) {
        if (caret <= 0) return 0;
        int c = caret, t;
        while ((t = tagLengthEndingAt(raw, c)) > 0) c -= t;
        if (c > 0) c--;
        while ((t = tagLengthEndingAt(raw, c)) > 0) c -= t;
        return c;
    }
}
