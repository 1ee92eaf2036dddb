// Stand-in for Minecraft's EditBox: a one-line text field with cursor, filter, length limit and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursor = value.length();
            changed();
        }
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
            changed();
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    /** Puts the text at the cursor, cut to the length limit; nothing happens when the filter refuses the result. */
    public void insertText(String text) {
        String allowed = text.replaceAll("[\\u0000-\\u001f\\u007f\\u00a7]", "");
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        if (allowed.length() > room) {
            allowed = allowed.substring(0, room);
        }
        String next = value.substring(0, cursor) + allowed + value.substring(cursor);
        if (filter.test(next)) {
            value = next;
            cursor += allowed.length();
            changed();
        }
    }

    private void deleteChars(int count) {
        int from = Math.min(cursor, cursor + count);
        int to = Math.max(cursor, cursor + count);
        from = Math.max(0, from);
        to = Math.min(value.length(), to);
        if (from >= to) {
            return;
        }
        String next = value.substring(0, from) + value.substring(to);
        if (filter.test(next)) {
            value = next;
            cursor = from;
            changed();
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !active) {
            return false;
        }
        insertText(String.valueOf(c));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active) {
            return false;
        }
        switch (keyCode) {
            case 259: deleteChars(-1); return true;
            case 261: deleteChars(1); return true;
            case 263: cursor = Math.max(0, cursor - 1); return true;
            case 262: cursor = Math.min(value.length(), cursor + 1); return true;
            case 268: cursor = 0; return true;
            case 269: cursor = value.length(); return true;
            case 65:
                if (Screen.hasControlDown()) {
                    cursor = value.length();
                    return true;
                }
                return false;
            default: return false;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!active || !visible || !isMouseOver(mx, my)) {
            return false;
        }
        cursor = Math.min(value.length(), Math.max(0, (int) ((mx - getX() - 4) / Font.ADVANCE)));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, value, getX() + 4, getY() + (getHeight() - 8) / 2, 0xE0E0E0, true);
    }
}
