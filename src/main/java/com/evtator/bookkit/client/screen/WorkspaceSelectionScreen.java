package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.client.ClientProjectActions;
import com.evtator.bookkit.core.AuthorConfig;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * The editor's main screen: the workspace list (open or delete a project), the author prefix,
 * project creation and the Patchouli import.
 */
public class WorkspaceSelectionScreen extends BookKitBaseScreen {

    private static final int ROWS_VISIBLE = 5;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 2;

    private final List<String> projects = new ArrayList<>();
    private int scroll = 0;
    /** The project waiting for the delete confirmation, or null. */
    private String pendingDelete;
    private String authorText = AuthorConfig.getAuthor();
    private String projectText = "";

    public WorkspaceSelectionScreen() {
        super(Component.literal("BookKit Projects"), null);
        this.panelW = 320;
        this.panelH = 250;
    }

    @Override
    protected void init() {
        super.init();
        // Re-read on every init, so returning from a project, an import or a create shows the
        // current workspaces.
        projects.clear();
        projects.addAll(WorkspaceManager.listWorkspaces());
        scroll = Math.max(0, Math.min(scroll, projects.size() - ROWS_VISIBLE));
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        int x = panelX + 12;

        EditBox author = new EditBox(font, x + 52, panelY + 24, 172, 18, Component.literal("Author"));
        author.setMaxLength(16);
        author.setValue(authorText);
        author.setResponder(s -> authorText = s);
        addRenderableWidget(author);
        addRenderableWidget(Button.builder(Component.literal("Set"), b -> ClientProjectActions.setAuthor(authorText.trim()))
                .bounds(x + 232, panelY + 23, 64, 20).build());

        int listY = panelY + 50;
        int rowCount = Math.min(ROWS_VISIBLE, projects.size() - scroll);
        for (int i = 0; i < rowCount; i++) {
            String name = projects.get(scroll + i);
            ProjectInfo info = WorkspaceManager.loadProject(name);
            int rowY = listY + i * (ROW_H + ROW_GAP);
            addRenderableWidget(Button.builder(Component.literal(name + (info == null ? " §c(corrupt)" : " §8(" + info.modId + ")")),
                    b -> minecraft.setScreen(new ProjectScreen(this, name))).bounds(x, rowY, 272, ROW_H).build());
            addRenderableWidget(Button.builder(Component.literal("X").withStyle(ChatFormatting.RED), b -> {
                pendingDelete = name;
                rebuild();
            }).bounds(x + 276, rowY, 20, ROW_H).build());
        }

        int editY = panelY + panelH - 62;
        if (pendingDelete != null) {
            addRenderableWidget(Button.builder(Component.literal("Delete").withStyle(ChatFormatting.RED), b -> {
                ClientProjectActions.deleteWorkspace(pendingDelete);
                pendingDelete = null;
                init();
            }).bounds(x, editY, 146, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> {
                pendingDelete = null;
                rebuild();
            }).bounds(x + 150, editY, 146, 20).build());
        } else {
            EditBox project = new EditBox(font, x, editY + 1, 224, 18, Component.literal("Project name"));
            project.setMaxLength(64);
            project.setValue(projectText);
            project.setResponder(s -> projectText = s);
            addRenderableWidget(project);
            addRenderableWidget(Button.builder(Component.literal("Create"), b -> {
                ClientProjectActions.createWorkspace(projectText.trim());
                if (WorkspaceManager.exists(projectText.trim())) projectText = "";
                init();
            }).bounds(x + 232, editY, 64, 20).build());
        }

        int footerY = panelY + panelH - 30;
        addRenderableWidget(Button.builder(Component.literal("Import Patchouli…"),
                b -> minecraft.setScreen(new ImportPatchouliScreen(this))).bounds(x, footerY, 146, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(x + 150, footerY, 146, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (projects.size() > ROWS_VISIBLE) {
            int next = Math.max(0, Math.min(projects.size() - ROWS_VISIBLE, scroll - (int) Math.signum(scrollY)));
            if (next != scroll) { scroll = next; rebuild(); }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = panelX + 12;
        gfx.drawString(font, "Author:", x, panelY + 29, 0xFFFFFF, false);
        if (projects.isEmpty()) {
            gfx.drawCenteredString(font, Component.literal("No projects yet — set an author, then create one.")
                    .withStyle(ChatFormatting.GRAY), width / 2, panelY + 90, 0xFFFFFF);
        }
        if (pendingDelete != null) {
            gfx.drawString(font, "Delete '" + pendingDelete + "' and all its files?", x, panelY + panelH - 74, 0xFFFF5555, false);
        } else {
            gfx.drawString(font, "New project:", x, panelY + panelH - 74, 0xFFA0A0A0, false);
        }
    }
}
