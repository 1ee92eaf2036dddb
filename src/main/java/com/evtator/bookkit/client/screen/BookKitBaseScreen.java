package com.evtator.bookkit.client.screen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The editor's panel screen: a dark panel centred on the screen with a bold title, a "Saved."
 * flash, and a return to the parent screen on close. Subclasses set panelW and panelH in their
 * constructors and add their own widgets after super.init().
 */
public abstract class BookKitBaseScreen extends Screen {

    protected final Screen parent;
    protected int panelX;
    protected int panelY;
    /** The defaults fit BookListScreen, whose rows reach 144 px right of the centre. */
    protected int panelW = 300;
    protected int panelH = 220;

    private long flashUntilMs;

    /** A null parent closes the GUI on close. */
    protected BookKitBaseScreen(Component title, Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Centres the panel; adds no widgets, since subclasses clear theirs and rebuild. */
    @Override
    protected void init() {
        panelX = (width - panelW) / 2;
        panelY = Math.max(0, (height - panelH) / 2);
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(gfx, mouseX, mouseY, partialTick);
        gfx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0202020);
    }

    /** Draws the panel and widgets, then the title, the subclass's contents and the flash. */
    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        gfx.drawCenteredString(font, Component.literal(title.getString()).withStyle(ChatFormatting.BOLD),
                width / 2, panelY + 8, 0xFFFFFF);
        renderPanelContents(gfx, mouseX, mouseY, partialTick);
        renderFlash(gfx);
    }

    /** Drawn after the widgets, so it may draw on top of them. */
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
    }

    protected void flashSaved() {
        flashUntilMs = System.currentTimeMillis() + 2500;
    }

    private void renderFlash(GuiGraphics gfx) {
        long remain = flashUntilMs - System.currentTimeMillis();
        if (remain <= 0) return;
        // Fades only in its last 255 ms, like the page editor's flash.
        int alpha = (int) Math.min(255L, Math.max(40L, remain));
        gfx.drawCenteredString(font, Component.literal("Saved."), width / 2, panelY + panelH + 4, (alpha << 24) | 0x6EE08A);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
