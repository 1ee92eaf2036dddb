package com.evtator.bookkit.client.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * In-page caret text editor for the book editor. It supports caret movement,
 * mid-text insertion/deletion, and Up/Down across wrapped lines. It wraps and
 * paginates with {@link BookTheme} so the caret lines up with what renders.
 *
 * <p>Text is {@code \n}-separated lines; {@code \f} inserts a page break.
 * A {@code §}+code style pair is skipped and deleted as one unit.
 */
public class BookTextEditor {

    private final Font font;
    private final int maxLength;
    private final boolean singleLine;
    /** Bold the entire editor text (titles/headers). */
    private final boolean bold;

    /**
     * Holds at most maxLength characters through insert; the caret is an index into it from 0 to
     * value.length().
     */
    private String value;
    private int caret;
    private boolean focused;

    /**
     * Page 0 has its own top and line capacity, for example under a title; later pages use
     * bodyTopN and capN.
     */
    private int x, width, bodyTop0, cap0, bodyTopN, capN, currentPage;
    private int color = BookTheme.INK;

    // Layout/pagination cached at render so click + caret-draw map identically.
    private List<BookTheme.Line> rLines;
    private List<int[]> rPages;
    private int rTop;
    private int rRangeStart;
    private int rRangeEnd;

    public BookTextEditor(Font font, String initial, int maxLength) {
        this(font, initial, maxLength, false, false);
    }

    public BookTextEditor(Font font, String initial, int maxLength, boolean singleLine, boolean bold) {
        this.font = font;
        this.value = initial == null ? "" : initial;
        this.maxLength = maxLength;
        this.singleLine = singleLine;
        this.bold = bold;
        // The caret starts at the end of the initial text.
        this.caret = value.length();
    }

    public void setColor(int color) { this.color = color; }

    public void setLayout(int x, int width, int bodyTop0, int cap0, int bodyTopN, int capN) {
        this.x = x;
        this.width = width;
        this.bodyTop0 = bodyTop0;
        // A capacity of at least 1 keeps paginate from producing empty pages or looping.
        this.cap0 = Math.max(1, cap0);
        this.bodyTopN = bodyTopN;
        this.capN = Math.max(1, capN);
    }

    public String getValue() { return value; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isFocused() { return focused; }
    public int currentPage() { return currentPage; }

    /** Current wrapped line count (shared theme width). */
    public int lineCount() { return BookTheme.wrap(font, value, width).size(); }

    /** Current page count of the wrapped text (shared theme layout). */
    public int pageCount() {
        List<BookTheme.Line> lines = BookTheme.wrap(font, value, width);
        return BookTheme.paginate(lines, cap0, capN).size();
    }

    public void nextPage() {
        int pc = pageCount();
        if (currentPage + 1 < pc) currentPage++;
    }

    public void prevPage() {
        if (currentPage > 0) currentPage--;
    }

    /**
     * Inserts a form-feed page break at the caret and moves to the caret's
     * page. Does nothing in a single-line field.
     */
    public void insertPageBreak() {
        if (singleLine) return;
        insert(String.valueOf('\f'));
        syncPageToCaret();
    }

    /**
     * Inserts text at the caret through the same path as typing and paste.
     * In a single-line field, newlines and page breaks are stripped.
     */
    public void insertText(String s) {
        insert(s);
        syncPageToCaret();
    }

    public boolean isInside(double mx, double my) {
        if (rPages == null) return false;
        // An empty page still counts as one line tall, so a blank editor can be clicked.
        int rows = Math.max(1, rRangeEnd - rRangeStart);
        int h = rows * font.lineHeight;
        return mx >= x && mx <= x + width && my >= rTop && my <= rTop + h;
    }

    public void render(GuiGraphics gfx) {
        rLines = BookTheme.wrap(font, value, width);
        rPages = BookTheme.paginate(rLines, cap0, capN);
        // Clamps the page after text shrinks. Both checks are needed because an empty page list
        // would leave -1 after the first.
        if (currentPage >= rPages.size()) currentPage = rPages.size() - 1;
        if (currentPage < 0) currentPage = 0;

        int[] range = rPages.get(currentPage);
        rRangeStart = range[0];
        rRangeEnd = range[1];
        rTop = currentPage == 0 ? bodyTop0 : bodyTopN;
        int lineH = font.lineHeight;

        for (int li = range[0]; li < range[1]; li++) {
            BookTheme.Line ln = rLines.get(li);
            int ly = rTop + (li - range[0]) * lineH;
            // Each line is prefixed with §l (if bold) and the formatting active at its start.
            String pre = (bold ? "§l" : "") + BookTheme.activePrefix(value, ln.start);
            gfx.drawString(font, pre + ln.text, x, ly, color, false);
        }

        // The caret blinks with a 1 s period: 500 ms shown, then 500 ms hidden.
        if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            int[] lc = BookTheme.caretToLineCol(rLines, caret);
            int cl = lc[0];
            if (cl >= range[0] && cl < range[1]) {
                BookTheme.Line ln = rLines.get(cl);
                String pre = (bold ? "§l" : "") + BookTheme.activePrefix(value, ln.start);
                // Measures with the same prefix as the drawn line, so bold or styled text puts the
                // caret under the right glyph.
                int cx = x + font.width(pre + ln.text.substring(0, Math.min(lc[1], ln.text.length())));
                int cy = rTop + (cl - range[0]) * lineH;
                gfx.fill(cx, cy - 1, cx + 1, cy + lineH - 1, BookTheme.CARET);
            }
        }
    }

    // ---- Input ----------------------------------------------------------

    public boolean mouseClicked(double mx, double my) {
        if (!isInside(mx, my) || rPages == null) { focused = false; return false; }
        focused = true;
        // Converts the y offset to a line row; it is clamped below to rows on the current page.
        int rel = (int) ((my - rTop) / font.lineHeight);
        int li = rRangeStart + rel;
        // An empty range happens when the page has no lines; the caret goes to the start of the
        // nearest line.
        if (rRangeEnd <= rRangeStart) {
            caret = rLines.isEmpty() ? 0 : rLines.get(Math.min(rRangeStart, rLines.size() - 1)).start;
            return true;
        }
        li = Math.max(rRangeStart, Math.min(rRangeEnd - 1, li));
        BookTheme.Line ln = rLines.get(li);
        int col = BookTheme.colAtX(font, ln.text, (int) (mx - x));
        caret = ln.start + col;
        return true;
    }

    public boolean charTyped(char c) {
        if (!focused) return false;
        if (c == '\r' || c == '\n') {
            // Enter inserts a line break; a single-line field swallows it.
            if (singleLine) return true;
            insert("\n");
            syncPageToCaret();
            return true;
        }
        // Other control characters are left for keyPressed; only printable input is inserted here.
        if (c < 32 || c == 127) return false;
        insert(String.valueOf(c));
        syncPageToCaret();
        return true;
    }

    public boolean keyPressed(int keyCode) {
        if (!focused) return false;
        List<BookTheme.Line> lines = BookTheme.wrap(font, value, width);
        switch (keyCode) {
            case 263 -> { // arrow left — hop a style pair whole
                // Treats a § two places back as a style pair, so the caret never lands between §
                // and its code.
                if (caret > 0) caret -= caret >= 2 && value.charAt(caret - 2) == '§' ? 2 : 1;
                syncPageToCaret();
                return true;
            }
            case 262 -> { // arrow right — hop a style pair whole
                if (caret < value.length())
                    caret += value.charAt(caret) == '§' && caret + 1 < value.length() ? 2 : 1;
                syncPageToCaret();
                return true;
            }
            case 268 -> { // Home
                caret = currentLine(lines).start;
                return true;
            }
            case 269 -> { // End
                BookTheme.Line cur = currentLine(lines);
                caret = cur.start + cur.text.length();
                return true;
            }
            case 261 -> { // Delete forward
                // Deletes one character only, so it can split a style pair, unlike Backspace.
                if (caret < value.length()) value = value.substring(0, caret) + value.substring(caret + 1);
                syncPageToCaret();
                return true;
            }
            case 259 -> { // Backspace — removes a style pair whole
                if (caret > 0) {
                    int del = caret >= 2 && value.charAt(caret - 2) == '§' ? 2 : 1;
                    value = value.substring(0, caret - del) + value.substring(caret);
                    caret -= del;
                }
                syncPageToCaret();
                return true;
            }
            case 265 -> { // Up
                moveVertical(lines, -1);
                syncPageToCaret();
                return true;
            }
            case 264 -> { // Down
                moveVertical(lines, 1);
                syncPageToCaret();
                return true;
            }
            case 257, 335 -> { // Enter / KP Enter
                if (singleLine) return true; // swallow so a single-line field never gets newlines
                insert("\n");
                syncPageToCaret();
                return true;
            }
            case 86 -> { // Ctrl+V paste
                if (Screen.hasControlDown()) {
                    String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                    // Single-line fields turn line breaks into spaces so words do not join; insert
                    // removes any that remain.
                    if (singleLine && clip != null) {
                        clip = clip.replace("\n", " ").replace("\r", " ");
                    }
                    insert(clip);
                    syncPageToCaret();
                    return true;
                }
                return false;
            }
            default -> { return false; }
        }
    }

    private void syncPageToCaret() {
        List<BookTheme.Line> lines = BookTheme.wrap(font, value, width);
        List<int[]> pages = BookTheme.paginate(lines, cap0, capN);
        int[] lc = BookTheme.caretToLineCol(lines, caret);
        // Keeps the shown page on the caret after any edit or movement, because the text may now
        // wrap differently.
        currentPage = BookTheme.pageOfLine(pages, lc[0]);
    }

    private BookTheme.Line currentLine(List<BookTheme.Line> lines) {
        int[] lc = BookTheme.caretToLineCol(lines, caret);
        return lines.get(lc[0]);
    }

    private void moveVertical(List<BookTheme.Line> lines, int dir) {
        int[] lc = BookTheme.caretToLineCol(lines, caret);
        int li = lc[0];
        BookTheme.Line ln = lines.get(li);
        // Keeps the pixel column, not the character index, so Up and Down follow the visual
        // position in proportional fonts.
        int targetX = font.width(ln.text.substring(0, Math.min(lc[1], ln.text.length())));
        int nli = li + dir;
        // At the first or last line the caret stays where it is.
        if (nli < 0 || nli >= lines.size()) return;
        BookTheme.Line target = lines.get(nli);
        int col = BookTheme.colAtX(font, target.text, targetX);
        caret = target.start + col;
    }

    private void insert(String s) {
        if (s == null || s.isEmpty()) return;
        // Pasted CRLF / bare CR map to "\n" so the text matches how it is wrapped and paginated.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        if (singleLine) s = s.replace("\n", "").replace(String.valueOf('\f'), "");
        int room = maxLength - value.length();
        // When full, input is dropped whole; otherwise it is cut to the room left. For example, a
        // maxLength of 10 with 8 characters used keeps 2 of a pasted "hello".
        if (room <= 0) return;
        if (s.length() > room) s = s.substring(0, room);
        value = value.substring(0, caret) + s + value.substring(caret);
        caret += s.length();
    }
}
