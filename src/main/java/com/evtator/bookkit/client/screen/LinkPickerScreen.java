/*
 * Two-level picker that turns a choice of chapter, and then optionally a page within it, into a
 * link target string handed to onPick. selChapter switches build, render and mouseScrolled between
 * the chapter list and the chosen chapter's page list, and every switch resets scroll to 0.
 * Choosing a target restores the parent screen and then calls onPick, while the back button
 * returns to the chapter list without leaving this screen.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Two-step link target picker. Step 0 lists chapters. Selecting a chapter
 * drills into its pages where you may either pick "chapter start" or a
 * specific page. On pick it calls {@code onPick} with a target string:
 * <ul>
 *   <li>"chapterId" when linking to a chapter's start</li>
 *   <li>"chapterId/N" when linking to page N (1-based)</li>
 * </ul>
 */
public class LinkPickerScreen extends Screen {

    private static final int ROWS_VISIBLE = 8;
    private static final int ROW_H = 18, ROW_STEP = 21;

    private final Screen parent;
    private final BookDefinition book;
    private final Consumer<String> onPick;

    /**
     * Also selects the scroll limit: eight rows for chapters, seven for pages.
     */
    private int selChapter = -1;   // -1 = chapter list, >=0 = its page list
    private int scroll;

    private final int panelW = 280, panelH = 260;

    public LinkPickerScreen(Screen parent, BookDefinition book, Consumer<String> onPick) {
        super(Component.literal("Pick link target"));
        this.parent = parent;
        this.book = book;
        this.onPick = onPick;
    }

    private int panelX() { return this.width / 2 - panelW / 2; }
    private int panelY() { return this.height / 2 - panelH / 2; }

    @Override
    protected void init() { build(); }

    private void build() {
        clearWidgets();
        int px = panelX(), py = panelY();
        int left = px + 12, innerW = panelW - 24;
        int listY = py + 40;

        if (selChapter < 0) {
            // Chapter list.
            int n = book.chapters.size();
            // Clamps scroll for the chapter list using the full eight rows.
            clampScroll(n);
            int shown = Math.min(ROWS_VISIBLE, n - scroll);
            for (int i = 0; i < shown; i++) {
                final int idx = scroll + i;
                BookDefinition.Chapter c = book.chapters.get(idx);
                addRenderableWidget(Button.builder(
                        Component.literal((c.title == null || c.title.isBlank()) ? c.id : c.title),
                        b -> { selChapter = idx; scroll = 0; build(); })
                        .bounds(left, listY + i * ROW_STEP, innerW, ROW_H).build());
            }
        } else {
            // Page list for the chosen chapter, plus a "chapter start" option.
            BookDefinition.Chapter c = book.chapters.get(selChapter);
            // Links to a chapter start with the bare chapter id.
            addRenderableWidget(Button.builder(
                    Component.literal("Link to chapter start").withStyle(ChatFormatting.BOLD),
                    b -> pick(c.id))
                    .bounds(left, listY, innerW, ROW_H).build());

            int n = c.pages.size();
            // One row reserved for the chapter-start button above.
            int rowsAvail = ROWS_VISIBLE - 1;
            // With seven page rows, a chapter of 10 pages allows scroll 0 to 3.
            clampScroll(n, rowsAvail);
            int shown = Math.min(rowsAvail, n - scroll);
            for (int i = 0; i < shown; i++) {
                final int idx = scroll + i;
                BookDefinition.Page p = c.pages.get(idx);
                // Numbers are shown 1-based to match the "/N" target.
                String lbl = (idx + 1) + ". " + ((p.title == null || p.title.isBlank()) ? "(untitled)" : p.title);
                // Builds the 1-based target, e.g. page index 2 of chapter "intro" gives "intro/3";
                // rows start one step down, below the chapter-start button.
                addRenderableWidget(Button.builder(Component.literal(lbl),
                        b -> pick(c.id + "/" + (idx + 1)))
                        .bounds(left, listY + (i + 1) * ROW_STEP, innerW, ROW_H).build());
            }
        }

        int footerY = py + panelH - 26;
        // Only the page list gets the back-to-chapters button; the chapter list centres Cancel
        // alone.
        if (selChapter >= 0) {
            addRenderableWidget(Button.builder(Component.literal("‹ Chapters"),
                    b -> { selChapter = -1; scroll = 0; build(); })
                    .bounds(this.width / 2 - 90, footerY, 86, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                    .bounds(this.width / 2 + 4, footerY, 86, 20).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                    .bounds(this.width / 2 - 43, footerY, 86, 20).build());
        }
    }

    private void clampScroll(int n) { clampScroll(n, ROWS_VISIBLE); }
    /**
     * Caps scroll at the count minus the visible rows, never below 0, so a list that fits has
     * scroll 0.
     */
    private void clampScroll(int n, int rows) {
        if (scroll > Math.max(0, n - rows)) scroll = Math.max(0, n - rows);
    }

    private void pick(String target) {
        // The parent is restored before onPick runs, so the callback sees the parent as the
        // current screen.
        minecraft.setScreen(parent);
        onPick.accept(target);
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(gfx, mouseX, mouseY, partialTick);
        int px = panelX(), py = panelY();
        gfx.fill(px, py, px + panelW, py + panelH, 0xE0202020);
        super.render(gfx, mouseX, mouseY, partialTick);

        // The heading names the chosen chapter by title, falling back to its id when the title is
        // blank.
        BookDefinition.Chapter sel = selChapter < 0 ? null : book.chapters.get(selChapter);
        String head = sel == null
                ? "Link to which chapter?"
                : "Link into: " + ((sel.title == null || sel.title.isBlank()) ? sel.id : sel.title);
        gfx.drawCenteredString(this.font, Component.literal(head).withStyle(ChatFormatting.BOLD),
                this.width / 2, py + 12, 0xFFFFFF);
        gfx.drawCenteredString(this.font, Component.literal(
                selChapter < 0 ? "Pick a chapter, then a page (or the chapter start)."
                        : "Pick a page or the chapter start."),
                this.width / 2, py + 26, 0xFFA0A0A0);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int n = selChapter < 0 ? book.chapters.size() : book.chapters.get(selChapter).pages.size();
        // Uses the same row counts as build so the wheel limit matches what is drawn; the event is
        // consumed only when scroll changes.
        int rows = selChapter < 0 ? ROWS_VISIBLE : ROWS_VISIBLE - 1;
        if (n > rows) {
            int next = Math.max(0, Math.min(n - rows, scroll - (int) Math.signum(deltaY)));
            if (next != scroll) { scroll = next; build(); return true; }
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
