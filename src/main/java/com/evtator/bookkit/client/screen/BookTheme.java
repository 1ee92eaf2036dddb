package com.evtator.bookkit.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-side look and layout of the shared book frame.
 *
 * <p>Draws the cover, the page surfaces and the spine seam, and holds the geometry that places
 * page content inside those surfaces, along with the text wrapping, pagination and caret
 * mapping helpers.
 *
 * <p><b>Palette:</b> warm paper for the page surfaces, with dark-walnut cover panels and brass
 * trim. The cover and spine stay dark like a closed book, while the page surfaces are light so
 * the text on top stays high-contrast.
 */
public final class BookTheme {

    // ---- Geometry (all screens, spread + single page) ----
    /** Writable column width on a page, in pixels (a {@code Font.width} limit). */
    public static final int CONTENT_W = 116;
    /** Horizontal inset from a page's left edge to the text. */
    public static final int PAD_X = 12;
    /** Top inset from the page top to the first text row. */
    public static final int PAD_TOP = 16;
    /** Width of one page surface. */
    public static final int PAGE_W = 140;
    /** Nominal page height. */
    public static final int PAGE_H = 178;
    /** Spine seam gutter width between the two pages. */
    public static final int SPINE_W = 14;
    /** Total spread width: left page + gutter + right page. */
    public static final int BOOK_W = PAGE_W + SPINE_W + PAGE_W; // 294
    /** Total spread height. */
    public static final int BOOK_H = PAGE_H + 22;              // 200

    /** Page-break character committed to the content (form-feed). */
    public static final char PAGE_BREAK = '\f';

    // ---- Colors ----
    public static final int COVER_DARK = 0xFF2E1C0E;  // deep walnut outline
    public static final int COVER = 0xFF5A3A1E;       // warm walnut panel
    public static final int COVER_EDGE = 0xFF734A26;  // leather seam
    public static final int COVER_TRIM = 0xFFB08D57;  // brass inner frame line

    public static final int PAGE = 0xFFF3E6C8;        // warm page surface (main)
    public static final int PAGE_TOP = 0xFFF7EDD3;    // top of the page face
    public static final int PAGE_BOTTOM = 0xFFEADAB0; // bottom (faint age)
    public static final int PAGE_EDGE = 0xFFE0CEA4;   // soft page frame line
    /** Page-stack lines — a light band and its darker flip, so adjacent strokes contrast. */
    public static final int PAGE_STACK_LIGHT = 0xFFEFE2BF;
    public static final int PAGE_STACK_DARK = 0xFFD3BF92;
    public static final int PAGE_SHADE = 0x33000000;  // drop shadow beside the book

    // Ink: dark warm brown — legible on the page, not pure black.
    public static final int INK = 0xFF40301C;
    public static final int INK_SOFT = 0xFF7A6646; // secondary text
    /** Heading ink: a darker brown than {@link #INK}. */
    public static final int HEADING = 0xFF2A1C0C;
    /** Caret block — matches {@link #INK} so the cursor and typed text are one color. */
    public static final int CARET = INK;

    private BookTheme() {}

    // ---- Layouts ----------------------------------------------------------------------------

    /**
     * Computed page-surface geometry shared by the spread and single-page renderers. Holds the
     * per-page left/right X origins and content columns so every draw and hit-test agrees.
     */
    public static final class Layout {
        /** Book anchor (left page outer edge / single page outer edge) and top. */
        public int bookX;
        public int bookY;
        /** Left / right page surface origins. */
        public int leftPageX, rightPageX;
        /** Page surface top. */
        public int pageTop;
        /** Left / right page TEXT-column origin X. */
        public int leftContentX, rightContentX;
        /** Content text-top Y (first row). */
        public int contentTop;
        /** Content bottom Y limit. */
        public int contentBottom;
        /** Writable text-column width (a {@code Font.width} limit). */
        public int contentW;
    }

    /** Geometry for the SPREAD (two pages + spine), centered on the screen. */
    public static Layout spread(int screenW, int screenH) {
        Layout l = new Layout();
        l.bookX = (screenW - BOOK_W) / 2;
        // The spread sits 10px above true center; single pages use 6.
        l.bookY = (screenH - BOOK_H) / 2 - 10;
        apply(l);
        return l;
    }

    /** Geometry for the SINGLE CENTERED page. */
    public static Layout single(int screenW, int screenH) {
        Layout l = new Layout();
        l.bookX = (screenW - PAGE_W) / 2;
        l.bookY = (screenH - BOOK_H) / 2 - 6;
        l.leftPageX = l.bookX;
        // Both page origins point at the one page, so code drawing left or right text lands on the
        // same column.
        l.rightPageX = l.bookX;          // same page as the left one
        l.pageTop = l.bookY;
        l.leftContentX = l.bookX + PAD_X;
        l.rightContentX = l.bookX + PAD_X;
        l.contentTop = l.bookY + PAD_TOP;
        // The content bottom uses BOOK_H, not PAGE_H, so with PAD_TOP 16 the column runs 168px
        // down from bookY.
        l.contentBottom = l.bookY + BOOK_H - PAD_TOP;
        l.contentW = CONTENT_W;
        return l;
    }

    private static void apply(Layout l) {
        l.leftPageX = l.bookX;
        l.rightPageX = l.bookX + PAGE_W + SPINE_W;
        l.pageTop = l.bookY;
        l.leftContentX = l.leftPageX + PAD_X;
        l.rightContentX = l.rightPageX + PAD_X;
        l.contentTop = l.bookY + PAD_TOP;
        l.contentBottom = l.bookY + BOOK_H - PAD_TOP;
        l.contentW = CONTENT_W;
    }

    /**
     * Shift a layout vertically so its book top lands on {@code newBookY}; horizontal
     * positions are unchanged.
     */
    public static void shiftTo(Layout l, int newBookY) {
        // Only vertical fields move; an x change has to go through spread or single again.
        int dy = newBookY - l.bookY;
        l.bookY += dy;
        l.pageTop += dy;
        l.contentTop += dy;
        l.contentBottom += dy;
    }

    // ---- Background textures ----------------------------------------------------------------
    // The cover + page panels are one PNG per layout. When the textures are missing, the book
    // is drawn procedurally instead.

    private static final ResourceLocation TEX_SPREAD =
        ResourceLocation.fromNamespaceAndPath("bookkit", "textures/gui/book_spread.png");
    private static final ResourceLocation TEX_SINGLE =
        ResourceLocation.fromNamespaceAndPath("bookkit", "textures/gui/book_single.png");

    /** Transparent margin, in screen px, on every side of the drawn cover in the texture. */
    private static final int TEX_MARGIN = 12;
    private static final int TEX_SPREAD_W = 996;
    private static final int TEX_SPREAD_H = 714;
    private static final int TEX_SINGLE_W = 534;
    private static final int TEX_SINGLE_H = 714;
    /** Cached presence of the textures; looked up once. */
    private static Boolean texturesPresent;
    private static final int COVER_PAD_PX = 7;

    private static boolean hasTextures() {
        // Only the spread texture is checked, and that result picks the texture path for single
        // pages too; it is cached for the life of the class.
        if (texturesPresent == null) {
            texturesPresent = Minecraft.getInstance().getResourceManager()
                .getResource(TEX_SPREAD).isPresent();
        }
        return texturesPresent;
    }

    // ---- cover ------------------------------------------------------------------------------

    /**
     * Spread book body: the spread PNG scaled over the cover rect plus its margin. Without the
     * texture, the cover, both pages and a procedural spine seam are drawn instead.
     */
    public static void drawSpread(GuiGraphics gfx, Layout l) {
        int x = l.bookX, y = l.bookY;
        if (hasTextures()) {
            // Cover rect (7px pad) plus the texture margin on every side.
            int dx = x - COVER_PAD_PX - TEX_MARGIN;
            int dy = y - COVER_PAD_PX - TEX_MARGIN;
            // 38 is two cover pads of 7 plus two texture margins of 12, so the 294x200 spread is
            // blitted as 332x238.
            int dw = BOOK_W + 38;
            int dh = BOOK_H + 38;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            gfx.blit(TEX_SPREAD, dx, dy, dw, dh, 0.0F, 0.0F, TEX_SPREAD_W, TEX_SPREAD_H, TEX_SPREAD_W, TEX_SPREAD_H);
            RenderSystem.disableBlend();
            return;
        }
        drawShadow(gfx, x - COVER_PAD_PX, y - COVER_PAD_PX, BOOK_W + 2 * COVER_PAD_PX, BOOK_H + 2 * COVER_PAD_PX);
        drawCover(gfx, x - COVER_PAD_PX, y - COVER_PAD_PX, BOOK_W + 2 * COVER_PAD_PX, BOOK_H + 2 * COVER_PAD_PX);
        drawPage(gfx, l.leftPageX, y, true);
        drawPage(gfx, l.rightPageX, y, false);

        // Binding seam: a soft shadow channel across the gutter, darkest at its center.
        int spineX = l.leftPageX + PAGE_W;
        // Alpha drops 8 per pixel from 102 at the gutter center (i = 7); with dist up to 12 across
        // i = -5..18 it stays positive, so the shade spills 5px onto each page.
        for (int i = -5; i < SPINE_W + 5; i++) {
            int dist = Math.abs(i - SPINE_W / 2);
            int alpha = 102 - (dist * 8);
            if (alpha > 0) gfx.fill(spineX + i, y, spineX + i + 1, y + BOOK_H, (alpha << 24));
        }
        gfx.fill(spineX + SPINE_W/2, y, spineX + SPINE_W/2 + 1, y + BOOK_H, 0x88000000); // Darker gutter line
    }

    /**
     * Single centered page body: the single-page PNG scaled over the cover rect plus its
     * margin, or a procedural cover and page when the texture is missing.
     */
    public static void drawSinglePage(GuiGraphics gfx, Layout l) {
        int x = l.bookX, y = l.bookY;
        if (hasTextures()) {
            int dx = x - COVER_PAD_PX - TEX_MARGIN;
            int dy = y - COVER_PAD_PX - TEX_MARGIN;
            int dw = PAGE_W + 38;
            int dh = BOOK_H + 38;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            gfx.blit(TEX_SINGLE, dx, dy, dw, dh, 0.0F, 0.0F, TEX_SINGLE_W, TEX_SINGLE_H, TEX_SINGLE_W, TEX_SINGLE_H);
            RenderSystem.disableBlend();
            return;
        }
        drawShadow(gfx, x - COVER_PAD_PX, y - COVER_PAD_PX, PAGE_W + 2 * COVER_PAD_PX, BOOK_H + 2 * COVER_PAD_PX);
        drawCover(gfx, x - COVER_PAD_PX, y - COVER_PAD_PX, PAGE_W + 2 * COVER_PAD_PX, BOOK_H + 2 * COVER_PAD_PX);
        drawPage(gfx, x, y, false); // One centered page
    }

    /**
     * Outer FRAME overlay — a faint rule inset around the whole spread/page with a small
     * flourish at each corner and a tick at the middle of the top and bottom edges.
     *
     * @param single draw around the single centered page instead of the two-page spread.
     */
    public static void drawFrameOverlay(GuiGraphics gfx, Layout l, boolean single) {
        int w = single ? PAGE_W : BOOK_W;
        int x0 = l.bookX - 3, y0 = l.bookY - 3;
        int x1 = l.bookX + w + 3, y1 = l.bookY + BOOK_H + 3;
        int line = 0x33402F1C; // faint rule
        gfx.fill(x0, y0, x1, y0 + 1, line); gfx.fill(x0, y1 - 1, x1, y1, line);
        gfx.fill(x0, y0, x0 + 1, y1, line); gfx.fill(x1 - 1, y0, x1, y1, line);
        int c = 0x66734A26; // flourish at each corner
        drawCornerFlourish(gfx, x0 + 2, y0 + 2, 1, 1, c);
        drawCornerFlourish(gfx, x1 - 3, y0 + 2, -1, 1, c);
        drawCornerFlourish(gfx, x0 + 2, y1 - 3, 1, -1, c);
        drawCornerFlourish(gfx, x1 - 3, y1 - 3, -1, -1, c);
        // Small center cross tick on the top and bottom edges.
        int mx = (x0 + x1) / 2;
        drawEdgeMark(gfx, mx, y0 + 1, c);
        drawEdgeMark(gfx, mx, y1 - 2, c);
    }

    /** A tiny corner flourish opening toward ({@code dx}, {@code dy}) from an anchor point. */
    private static void drawCornerFlourish(GuiGraphics gfx, int x, int y, int dx, int dy, int c) {
        for (int i = 0; i < 6; i++) {
            gfx.fill(x + dx * i, y, x + dx * i + 1, y + 1, c);
            gfx.fill(x, y + dy * i, x + 1, y + dy * i + 1, c);
        }
        gfx.fill(x + dx * 6, y + dy, x + dx * 7, y + dy * 2, c);
        gfx.fill(x + dx, y + dy * 6, x + dx * 2, y + dy * 7, c);
    }

    /** A 3px cross tick centered at ({@code cx}, {@code y}). */
    private static void drawEdgeMark(GuiGraphics gfx, int cx, int y, int c) {
        gfx.fill(cx - 1, y, cx + 2, y + 1, c);
        gfx.fill(cx, y - 1, cx + 1, y + 2, c);
    }

    private static void drawShadow(GuiGraphics gfx, int x, int y, int w, int h) {
        // Flat stacked ledges: a shadow below the cover with a softer step, plus one side offset.
        gfx.fill(x + 5, y + h, x + w + 3, y + h + 4, 0x44000000);
        gfx.fill(x + 7, y + h + 4, x + w + 1, y + h + 6, 0x22000000);
        gfx.fill(x + w, y + 5, x + w + 3, y + h, PAGE_SHADE);
    }

    /**
     * Layered leather cover with brass trim and a light sheen along the top.
     */
    private static void drawCover(GuiGraphics gfx, int x, int y, int w, int h) {
        gfx.fill(x, y, x + w, y + h, COVER_DARK); // Dark walnut border (outline)
        gfx.fill(x + 1, y + 1, x + w - 1, y + h - 1, COVER); // Main warm leather
        
        // Highlight top edge of leather
        gfx.fillGradient(x + 1, y + 1, x + w - 1, y + h/3, 0x33FFFFFF, 0x00FFFFFF); // Sheen
        gfx.fill(x + 1, y + 1, x + w - 1, y + 2, COVER_EDGE); // Leather seam

        // Brass trim frame
        int tx = x + 3, ty = y + 3, tw = w - 6, th = h - 6;
        gfx.fill(tx, ty, tx + tw, ty + 1, COVER_TRIM); // Top
        gfx.fill(tx, ty + th - 1, tx + tw, ty + th, COVER_TRIM); // Bottom
        gfx.fill(tx, ty, tx + 1, ty + th, COVER_TRIM); // Left
        gfx.fill(tx + tw - 1, ty, tx + tw, ty + th, COVER_TRIM); // Right
        
        // Corner accents
        drawCorner(gfx, tx, ty, 1, 1); drawCorner(gfx, tx + tw - 1, ty, -1, 1);
        drawCorner(gfx, tx, ty + th - 1, 1, -1); drawCorner(gfx, tx + tw - 1, ty + th - 1, -1, -1);
    }

    private static void drawCorner(GuiGraphics gfx, int x, int y, int dx, int dy) {
        for(int i=0; i<3; i++) {
            // Each pass fills one pixel on the diagonal from (0, 2) to (2, 0), scaled by dx and dy
            // so one routine mirrors into all four corners.
            gfx.fill(x + dx * i, y + dy * (2-i), x + dx * i + dx, y + dy * (2-i) + dy, COVER_TRIM);
        }
        gfx.fill(x + dx, y + dy, x + dx * 2, y + dy * 2, COVER_TRIM);
    }

    // ---- page -------------------------------------------------------------------------------

    /**
     * One paper panel: a top-to-bottom warm gradient, edge lines on top and bottom, stacked
     * page lines along the outer edge and the bottom, and a faint sheen at the top.
     *
     * @param deckleLeft  outer edge is the left edge (left page of a spread); otherwise right.
     */
    private static void drawPage(GuiGraphics gfx, int px, int py, boolean deckleLeft) {
        // Vertical warm-paper gradient.
        gfx.fillGradient(px, py, px + PAGE_W, py + BOOK_H, PAGE_TOP, PAGE_BOTTOM);

        gfx.fill(px, py, px + PAGE_W, py + 1, PAGE_EDGE);
        gfx.fill(px, py + BOOK_H - 1, px + PAGE_W, py + BOOK_H, PAGE_EDGE);

        // Page-stack lines along the outer edge, alternating dark and light.
        int outerX = deckleLeft ? px : px + PAGE_W - 1;
        // The stack lines step inward from the outer edge by one pixel each and shorten by a pixel
        // at each end, so they read as a stepped edge.
        int wobble = deckleLeft ? 1 : -1;
        for (int i = 0; i < 4; i++) {
            int lineX = outerX + (wobble * i);
            gfx.fill(lineX, py + 1 + i, lineX + 1, py + BOOK_H - 1 - i, (i % 2 == 0) ? PAGE_STACK_DARK : PAGE_STACK_LIGHT);
        }
        
        // Lower page-stack lines
        for (int i = 0; i < 3; i++) {
            int lineY = py + BOOK_H - 2 - i;
            gfx.fill(px + 4, lineY, px + PAGE_W - 4, lineY + 1, (i % 2 == 0) ? PAGE_STACK_DARK : PAGE_STACK_LIGHT);
        }

        // Top sheen.
        gfx.fillGradient(px + 2, py + 1, px + PAGE_W - 2, py + 10, 0x14FFFFFF, 0x00FFFFFF);
    }

    // ---- wrapping + pagination --------------------------------------------------------------

    /**
     * One wrapped, visual line. {@code start} is the inclusive char index in the ORIGINAL raw
     * string where {@code text} begins, so caret/selection mapping back to the raw model is a
     * direct offset. A hard newline or page-break form-feed ends a line ({@code text} carries no
     * trailing control char); {@code pageBreakBefore} marks a line that begins a following page.
     */
    public static final class Line {
        public final int start;
        public final String text;
        /** True when a page-break form-feed immediately precedes this line in the raw stream. */
        public boolean pageBreakBefore;

        public Line(int start, String text) {
            this.start = start;
            this.text = text;
        }
    }

    /**
     * Wrap the raw content to {@code width}, marking page breaks.
     *
     * <p>Honors hard newlines and form-feed page breaks and adds word wraps. Never wraps
     * inside a {@code §} code (the two-char code is atomic). The raw string is not modified.
     */
    public static List<Line> wrap(Font font, String raw, int width) {
        List<Line> out = new ArrayList<>();
        // A null string wraps to one empty line at offset 0, so callers always get at least one
        // line to place a caret on.
        if (raw == null) { out.add(new Line(0, "")); return out; }
        int n = raw.length();
        int start = 0;
        boolean breakNext = false;
        // The loop runs to p == n so the last paragraph is flushed even without a trailing
        // separator; "a\n" yields "a" and then an empty line starting at 2.
        for (int p = 0; p <= n; p++) {
            boolean sep = (p == n) || raw.charAt(p) == '\n' || raw.charAt(p) == PAGE_BREAK;
            if (sep) {
                int before = out.size();
                wrapParagraph(font, raw, start, p, width, out);
                if (breakNext && out.size() > before) out.get(before).pageBreakBefore = true;
                // The separator that ended this paragraph decides the NEXT paragraph's page-break flag.
                breakNext = (p < n) && raw.charAt(p) == PAGE_BREAK;
                start = p + 1;
            }
        }
        return out;
    }

    private static void wrapParagraph(Font font, String raw, int from, int to, int width,
                                      List<Line> out) {
        // An empty paragraph still yields one empty line, so blank lines and back-to-back breaks
        // keep a caret position and their page-break flag.
        if (to <= from) { out.add(new Line(from, "")); return; }
        int cursor = from;
        while (cursor < to) {
            // The prefix is rebuilt at each wrap point so a continued line is measured with the
            // styles carried over from earlier lines, such as bold.
            String pre = activePrefix(raw, cursor); // formatting codes active at this wrap point
            int scan = cursor;
            int lastSpace = -1;
            while (scan < to) {
                // The pair is only skipped when its code char lies inside this paragraph; a
                // trailing § is measured as an ordinary char.
                if (raw.charAt(scan) == '\u00a7' && scan + 1 < to) {
                    scan += 2; // atomic §c pair, never split across the wrap boundary
                    continue;
                }
                // The scan > cursor guard forces at least one char per line even when a single
                // glyph is wider than the column, so the outer loop always advances.
                if (font.width(pre + raw.substring(cursor, scan + 1)) > width && scan > cursor) break;
                if (raw.charAt(scan) == ' ') lastSpace = scan;
                scan++;
            }
            if (scan >= to) {                       // whole remainder fits
                out.add(new Line(cursor, raw.substring(cursor, to)));
                cursor = to;
            } else {
                // Breaking after the space keeps it on the upper line, so line starts stay
                // contiguous raw offsets and caretToLineCol can spot the seam as next.start ==
                // start + text.length().
                int end = (lastSpace >= cursor) ? lastSpace + 1 : scan; // word wrap else hard cut
                out.add(new Line(cursor, raw.substring(cursor, end)));
                cursor = end;
            }
        }
    }

    /**
     * The canonical §code prefix active at {@code pos}: the last color code before it (a color
     * or §r clears the style flags) followed by the style codes set since. Measuring a wrapped
     * line with this prefix makes its width match how it renders. Emission order (color, §k,
     * §l, §m, §n, §o) is fixed, so painting is stable.
     */
    public static String activePrefix(String raw, int pos) {
        if (raw == null || pos <= 0) return "";
        int color = -1;
        boolean obf = false, bold = false, strike = false, under = false, ital = false;
        // Only codes before pos count; a § at pos - 1 is treated as unfinished and ignored.
        for (int i = 0; i < pos && i < raw.length(); i++) {
            if (raw.charAt(i) == '\u00a7' && i + 1 < pos && i + 1 < raw.length()) {
                char c = Character.toLowerCase(raw.charAt(i + 1));
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
                    // A color code stores its lowercase char and clears the style flags, matching
                    // how a color resets formatting when text is drawn.
                    color = c; obf = bold = strike = under = ital = false;
                } else if (c == 'r') {
                    color = -1; obf = bold = strike = under = ital = false;
                } else if (c == 'l') bold = true;
                else if (c == 'o') ital = true;
                else if (c == 'n') under = true;
                else if (c == 'm') strike = true;
                else if (c == 'k') obf = true;
                i++;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (color >= 0) sb.append('\u00a7').append((char) color);
        if (obf) sb.append('\u00a7').append('k');
        if (bold) sb.append('\u00a7').append('l');
        if (strike) sb.append('\u00a7').append('m');
        if (under) sb.append('\u00a7').append('n');
        if (ital) sb.append('\u00a7').append('o');
        return sb.toString();
    }

    /**
     * Group wrapped lines into pages: the first page holds up to {@code cap0} lines, every
     * subsequent page {@code capN}, and a {@link Line#pageBreakBefore} line always starts a
     * fresh page. Returns each page as {@code [startLineIndex, endLineIndexExclusive]} over the
     * wrapped list. Always ≥1 page (an empty book is one empty page).
     */
    public static List<int[]> paginate(List<Line> lines, int cap0, int capN) {
        List<int[]> pages = new ArrayList<>();
        int total = lines.size();
        // An empty line list still yields one page {0, 0}, so page indexes are never empty.
        if (total == 0) { pages.add(new int[]{0, 0}); return pages; }
        int i = 0;
        boolean first = true;
        while (i < total) {
            // Caps below 1 are lifted to 1 so each outer pass consumes a line and the loop ends.
            int cap = Math.max(1, first ? cap0 : capN);
            int start = i;
            int count = 0;
            while (i < total && count < cap) {
                // The i > start check lets a flagged line open its own page instead of ending an
                // empty one, so a break can never produce a zero-line page.
                if (i > start && lines.get(i).pageBreakBefore) break; // explicit page break
                i++;
                count++;
            }
            pages.add(new int[]{start, i});
            first = false;
        }
        if (pages.isEmpty()) pages.add(new int[]{0, 0});
        return pages;
    }

    /** The page index containing wrapped line {@code lineIndex}, given the page ranges. */
    public static int pageOfLine(List<int[]> pages, int lineIndex) {
        for (int p = 0; p < pages.size(); p++) {
            int[] r = pages.get(p);
            if (lineIndex >= r[0] && lineIndex < r[1]) return p;
        }
        // A line past every range maps to the last page; with no pages this gives 0.
        return Math.max(0, pages.size() - 1);
    }

    // ---- caret mapping & hit-testing --------------------------------------------------------

    /**
     * Map a raw caret offset to {@code [wrapped-line index, col-within-line]}. A caret sitting
     * exactly on a soft-wrap seam belongs to the NEXT line (the one that starts there); at a
     * hard break or the end of the text it stays at the end of its line.
     */
    public static int[] caretToLineCol(List<Line> lines, int caret) {
        for (int li = 0; li < lines.size(); li++) {
            Line ln = lines.get(li);
            int s = ln.start;
            int e = ln.start + ln.text.length();
            // A caret equal to this line's end passes to the next line only when that line starts
            // at the same offset, a soft wrap; after a newline the next start is e + 1, so the
            // caret stays here.
            boolean softNext = (li + 1 < lines.size()) && lines.get(li + 1).start == e; // wrap seam
            if (caret >= s && (caret < e || (caret == e && !softNext))) {
                return new int[]{li, caret - s};
            }
        }
        // A caret beyond every line clamps to the end of the last line; this requires a non-empty
        // list, which wrap always returns.
        Line ln = lines.get(lines.size() - 1);
        return new int[]{lines.size() - 1, ln.text.length()};
    }

    /**
     * Column at pixel {@code targetX} on a line, snapping to the nearest glyph boundary (the
     * round-to-nearest inverse of {@code Font.width}).
     */
    public static int colAtX(Font font, String text, int targetX) {
        if (targetX <= 0) return 0;
        for (int i = 1; i <= text.length(); i++) {
            int wPrev = font.width(text.substring(0, i - 1));
            int wCur = font.width(text.substring(0, i));
            // The boundary before glyph i is chosen once targetX falls left of that glyph's
            // midpoint; for widths 6 then 12 the threshold is 9, so x = 8 gives 1 and x = 9 gives
            // 2.
            if (targetX < (wPrev + wCur) / 2) return i - 1;
        }
        return text.length();
    }
}
