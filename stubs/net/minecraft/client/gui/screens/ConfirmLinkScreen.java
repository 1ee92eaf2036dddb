// Stand-in for Minecraft's ConfirmLinkScreen: asks before a web address is opened (opening only prints it).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;

    private ConfirmLinkScreen(Screen lastScreen, String url) {
        super(Component.literal("Do you want to open the following website?"));
        this.lastScreen = lastScreen;
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        lastScreen.minecraft.setScreen(new ConfirmLinkScreen(lastScreen, url));
    }

    @Override
    protected void init() {
        // Yes only prints the address here and returns to the last screen; Minecraft's screen
        // opens the address in the system's browser.
        addRenderableWidget(Button.builder(Component.literal("Yes"), b -> {
            System.out.println("[link] Opened " + url);
            minecraft.setScreen(lastScreen);
        }).bounds(width / 2 - 155, height / 6 + 96, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Copy to Clipboard"), b -> {
            minecraft.keyboardHandler.setClipboard(url);
            minecraft.setScreen(lastScreen);
        }).bounds(width / 2 - 50, height / 6 + 96, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("No"), b -> minecraft.setScreen(lastScreen))
                .bounds(width / 2 + 55, height / 6 + 96, 100, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        graphics.drawCenteredString(font, url, width / 2, 90, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
