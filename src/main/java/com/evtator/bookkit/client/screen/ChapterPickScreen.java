/*
 * Modal list of a book's chapters for choosing one, with a single chapter shown disabled, scrolled
 * eight rows at a time. Clicking a chapter first restores the parent screen and then passes the
 * chapter's index in book.chapters to the onPick callback, so the parent's own init has already
 * run when the callback edits the book. Cancel and Esc just return to the parent without calling
 * onPick.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;

import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Simple modal to select a target chapter, e.g. to move pages between
 * chapters. Calls {@code onPick} with the chosen chapter index.
 */
public class ChapterPickScreen extends Screen {

    /**
     * Up to eight chapter rows fit in the 260 px panel between the heading and the Cancel button.
     */
    private static final int ROWS_VISIBLE = 8;
    private static final int ROW_H = 18, ROW_STEP = 21;

    private final Screen parent;
    private final BookDefinition book;
    private final String heading;
    private final BookDefinition.Chapter exclude;
    private final IntConsumer onPick;

    private int scroll;
    private final int panelW = 280, panelH = 260;

    public ChapterPickScreen(Screen parent, BookDefinition book, String heading,
                             BookDefinition.Chapter exclude, IntConsumer onPick) {
        super(Component.literal(heading));
        this.parent = parent;
        this.book = book;
        this.heading = heading;
        this.exclude = exclude;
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
        int listY = py + 34;

        int n = book.chapters.size();
        // Clamps scroll against the current chapter count, e.g. 10 chapters allow at most scroll
        // 2, showing chapters 3 to 10.
        if (scroll > Math.max(0, n - ROWS_VISIBLE)) scroll = Math.max(0, n - ROWS_VISIBLE);
        int shown = Math.min(ROWS_VISIBLE, n - scroll);
        for (int i = 0; i < shown; i++) {
            final int idx = scroll + i;
            BookDefinition.Chapter c = book.chapters.get(idx);
            // A chapter with a blank or missing title is labelled by its id.
            Button b = Button.builder(
                    Component.literal((c.title == null || c.title.isBlank()) ? c.id : c.title),
                    btn -> { minecraft.setScreen(parent); onPick.accept(idx); })
                    .bounds(left, listY + i * ROW_STEP, innerW, ROW_H).build();
            // Disables the excluded chapter by identity, so it stays visible but cannot be chosen.
            b.active = (c != exclude);
            addRenderableWidget(b);
        }

        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(this.width / 2 - 43, py + panelH - 26, 86, 20).build());
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(gfx, mouseX, mouseY, partialTick);
        int px = panelX(), py = panelY();
        // The translucent panel is filled before super.render so the buttons draw on top of it and
        // the heading after them.
        gfx.fill(px, py, px + panelW, py + panelH, 0xE0202020);
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.drawCenteredString(this.font, Component.literal(heading).withStyle(ChatFormatting.BOLD),
                this.width / 2, py + 12, 0xFFFFFF);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int n = book.chapters.size();
        if (n > ROWS_VISIBLE) {
            // Wheel up lowers scroll; unlike the chapter editor, the event is consumed only when
            // scroll actually changes.
            int next = Math.max(0, Math.min(n - ROWS_VISIBLE, scroll - (int) Math.signum(deltaY)));
            if (next != scroll) { scroll = next; build(); return true; }
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Keeps a singleplayer world running while the picker is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
