/*
 * Collects a book id and title in a panel, checks both, and asks ClientProjectActions to create
 * the book in the given project. After creation the list screen is told to refresh and is shown
 * again. A failed check only sets an error message, which the panel draws below the fields.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.client.ClientProjectActions;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class NewBookScreen extends BookKitBaseScreen {

    private final BookListScreen listParent;
    /**
     * Passed unchanged to createBook as the project the new book belongs to.
     */
    private final String projectName;

    private EditBox idField;
    private EditBox titleField;
    /**
     * Null means no error is shown; once set, it stays until a later attempt replaces it.
     */
    private String errorMessage = null;

    public NewBookScreen(BookListScreen parent, String projectName) {
        super(Component.literal("New Book"), parent);
        this.listParent = parent;
        this.projectName = projectName;
        this.panelW = 260;
        this.panelH = 190;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = panelX + panelW / 2;
        int fieldW = 180;

        idField = new EditBox(font, centerX - fieldW / 2, panelY + 48, fieldW, 20, Component.literal("book_id"));
        idField.setMaxLength(40);
        // The filter rejects keystrokes that would add characters other than lowercase letters,
        // digits and underscore, so only the minimum length is left for tryCreate to check.
        idField.setFilter(s -> s.isEmpty() || s.matches("[a-z0-9_]*"));
        addRenderableWidget(idField);
        setInitialFocus(idField);

        titleField = new EditBox(font, centerX - fieldW / 2, panelY + 84, fieldW, 20, Component.literal("Title"));
        titleField.setMaxLength(64);
        addRenderableWidget(titleField);

        int footerY = panelY + panelH - 28;
        addRenderableWidget(Button.builder(Component.literal("Create"), btn -> tryCreate()).bounds(centerX - 102, footerY, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), btn -> onClose()).bounds(centerX + 2, footerY, 100, 20).build());
    }

    private void tryCreate() {
        String id = idField.getValue().trim();
        String title = titleField.getValue().trim();
        // With the field capped at 40, this mainly enforces the minimum of 3; for example, "ab"
        // fails and "abc" passes.
        if (!id.matches("[a-z0-9_]{3,40}")) {
            errorMessage = "Book id must be 3-40 chars, lowercase a-z, 0-9, underscore.";
            return;
        }
        // Trimming means a title made only of spaces counts as missing.
        if (title.isEmpty()) {
            errorMessage = "Title is required.";
            return;
        }
        ClientProjectActions.createBook(projectName, id, title);
        // When the parent is null, setScreen(null) closes the GUI instead of returning to a list.
        if (listParent != null) {
            listParent.onBookChanged();
        }
        minecraft.setScreen(listParent);
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int centerX = panelX + panelW / 2;
        gfx.drawString(font, "Book id:", centerX - 90, panelY + 36, 0xFFFFFF, false);
        gfx.drawString(font, "Title:", centerX - 90, panelY + 72, 0xFFFFFF, false);
        // Drawn under the title field; success leaves the screen, so a message stays visible only
        // after a failed attempt.
        if (errorMessage != null) {
            gfx.drawCenteredString(font, Component.literal(errorMessage), centerX, panelY + 112, 0xAA0000);
        }
    }
}
