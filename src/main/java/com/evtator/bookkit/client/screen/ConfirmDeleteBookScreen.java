package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.client.ClientProjectActions;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a book is deleted; the book's last state is kept as a backup. */
public class ConfirmDeleteBookScreen extends BookKitBaseScreen {

    private final BookListScreen list;
    private final String projectName;
    private final String bookId;
    private final String bookTitle;

    public ConfirmDeleteBookScreen(BookListScreen list, String projectName, String bookId, String bookTitle) {
        super(Component.literal("Delete Book"), list);
        this.list = list;
        this.projectName = projectName;
        this.bookId = bookId;
        this.bookTitle = bookTitle;
        this.panelW = 260;
        this.panelH = 100;
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;
        int y = panelY + panelH - 30;
        addRenderableWidget(Button.builder(Component.literal("Delete").withStyle(ChatFormatting.RED), b -> {
            ClientProjectActions.deleteBook(projectName, bookId);
            list.onBookChanged();
            minecraft.setScreen(list);
        }).bounds(cx - 102, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 2, y, 100, 20).build());
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.drawCenteredString(font, Component.literal("Delete '" + bookTitle + "' (" + bookId + ")?"),
                width / 2, panelY + 30, 0xFFFFFF);
    }
}
