/*
 * Shows one project's detail panel. The project info is loaded once when the screen is built, and
 * its modId is drawn in grey near the top of the panel. Below it, a column of buttons opens the
 * book list, exports the project as a jar or a zip, or goes back.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.client.ClientProjectActions;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Project detail: the project's modId + actions for the project. */
public class ProjectScreen extends BookKitBaseScreen {

    private final String projectName;
    private final ProjectInfo info;

    public ProjectScreen(WorkspaceSelectionScreen parent, String projectName) {
        super(Component.literal("Project: " + projectName), parent);
        this.projectName = projectName;
        // Loaded only here, so re-running init on a resize does not reload it; it may be null.
        this.info = WorkspaceManager.loadProject(projectName);
        this.panelW = 248;
        this.panelH = 200;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int btnW = 200, h = 20, gap = 6;
        // Buttons step down by h + gap = 26, landing at 56, 82 and 108 below the panel top.
        int y = this.panelY + 56;
        addRenderableWidget(Button.builder(Component.literal("Books"),
                        b -> this.minecraft.setScreen(new BookListScreen(this, projectName)))
                .bounds(cx - btnW / 2, y, btnW, h).build());
        y += h + gap;
        addRenderableWidget(Button.builder(Component.literal("Export to .jar"),
                        b -> ClientProjectActions.exportProject(projectName, "jar"))
                .bounds(cx - btnW / 2, y, btnW, h).build());
        y += h + gap;
        addRenderableWidget(Button.builder(Component.literal("Export to .zip"),
                        b -> ClientProjectActions.exportProject(projectName, "zip"))
                .bounds(cx - btnW / 2, y, btnW, h).build());
        // Pinned to panelH - 30 = 170 below the panel top, independent of y.
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(cx - btnW / 2, this.panelY + this.panelH - 30, btnW, h).build());
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Draws nothing when loadProject gave no info.
        if (info != null)
            gfx.drawCenteredString(font, Component.literal(info.modId).withStyle(ChatFormatting.GRAY),
                    this.width / 2, this.panelY + 28, 0xFFFFFF);
    }
}
