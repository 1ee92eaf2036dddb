package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks before a page is deleted; on Delete it goes back to the chapter editor. */
public class ConfirmDeletePageScreen extends BookKitBaseScreen {

    private final PageEditorScreen editor;

    public ConfirmDeletePageScreen(PageEditorScreen editor) {
        super(Component.literal("Delete Page"), editor);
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
            ChapterEditorScreen chapterEditor = editor.getChapterEditor();
            BookDefinition.Page page = editor.getPage();
            chapterEditor.getChapter().pages.removeIf(p -> p == page);
            chapterEditor.getBookEditor().save();
            chapterEditor.refresh();
            minecraft.setScreen(chapterEditor);
        }).bounds(cx - 102, y, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 2, y, 100, 20).build());
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        BookDefinition.Page page = editor.getPage();
        String name = page.title == null || page.title.isBlank() ? "this page" : "'" + page.title + "'";
        gfx.drawCenteredString(font, Component.literal("Delete " + name + "?"), width / 2, panelY + 30, 0xFFFFFF);
    }
}
