// Stand-in for Minecraft's Screen: its widgets, focus, and the routing of mouse and key input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Shift, Control: the modifier keys held down now (GLFW's bits 1 and 2). */
    private static int heldModifiers;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public static void setHeldModifiers(int modifiers) {
        heldModifiers = modifiers;
    }

    /**
     * Reads the bits last set by setHeldModifiers, which stay zero unless a caller sets them;
     * Minecraft's Screen asks the window whether either Shift key is held.
     */
    public static boolean hasShiftDown() {
        return (heldModifiers & 1) != 0;
    }

    /**
     * Unlike this bit test, Minecraft's Screen checks the Control keys, or the Command keys on
     * macOS.
     */
    public static boolean hasControlDown() {
        return (heldModifiers & 2) != 0;
    }

    /** Called when the screen is shown or the window resized: the widgets are built anew. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {
    }

    /** The window was resized: the screen is laid out anew at the new size. */
    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) {
            r.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing here; Minecraft's Screen draws a background behind the widgets, such as a
     * dimmed world or the menu background.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public boolean mouseClicked(double x, double y, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.mouseClicked(x, y, button)) {
                setFocused(child);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) {
                return focused.mouseReleased(x, y, button);
            }
        }
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.isMouseOver(x, y) && child.mouseReleased(x, y, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        if (focused != null && focused.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Only Tab moves the focus in this stub, over active visible widgets in the order they
        // were added; Minecraft's Screen also moves the focus with the arrow keys.
        if (keyCode == 258) {
            // Tab moves the focus to the next widget that can take it, Shift+Tab to the previous one.
            List<GuiEventListener> focusable = new ArrayList<>();
            for (GuiEventListener child : children) {
                if (child instanceof net.minecraft.client.gui.components.AbstractWidget w && w.active && w.visible) {
                    focusable.add(child);
                }
            }
            if (!focusable.isEmpty()) {
                int step = hasShiftDown() ? -1 : 1;
                int at = focusable.indexOf(focused);
                setFocused(focusable.get(Math.floorMod(at < 0 && step < 0 ? 0 : at + step, focusable.size())));
            }
            return true;
        }
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
