package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a chapter is deleted; on Delete it goes back to the book editor. */
public class ConfirmDeleteChapterScreen extends BookKitBaseScreen {

    private final ChapterEditorScreen editor;

    public ConfirmDeleteChapterScreen(ChapterEditorScreen editor) {
        super(Component.literal("Delete Chapter"), editor);
        this.editor = editor;
        this.panelW = 260;
        this.panelH = 100;
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;
        int y = panelY + panelH - 30;
        addRenderableWidget(Button.builder(Component.literal("Delete").withStyle(ChatFormatting.RED), b -> {
            BookEditorScreen bookEditor = editor.getBookEditor();
            BookDefinition.Chapter chapter = editor.getChapter();
            // By identity, since chapter ids may repeat.
            bookEditor.getBook().chapters.removeIf(c -> c == chapter);
            bookEditor.save();
            bookEditor.refresh();
            minecraft.setScreen(bookEditor);
        }).bounds(cx - 102, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 2, y, 100, 20).build());
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        BookDefinition.Chapter chapter = editor.getChapter();
        gfx.drawCenteredString(font, Component.literal("Delete '" + chapter.title + "' and its "
                + chapter.pages.size() + " page(s)?"), width / 2, panelY + 30, 0xFFFFFF);
    }
}
