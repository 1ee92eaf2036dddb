// Stand-in for Minecraft's GuiGraphics: draws nothing, records the strings, items and images it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One recorded draw call: what kind, its text (string, item id or texture), where and the colour. */
    public record Drawn(String kind, String text, int x, int y, int color) {
        @Override
        public String toString() {
            return kind + " \"" + text + "\" at " + x + " " + y;
        }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public List<Drawn> drawn() {
        return drawn;
    }

    public PoseStack pose() {
        return pose;
    }

    public void flush() {
    }

    /**
     * Fills, gradients and scissor calls leave no entry in drawn(), while Minecraft draws or clips
     * here.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("string", text, x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("string", text.getString(), x, y, color));
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("string", text.getString(), x, y, color));
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int cx, int y, int color) {
        drawString(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int cx, int y, int color) {
        drawString(font, text, cx - font.width(text) / 2, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) {
        drawn.add(new Drawn("image", texture.toString(), x, y, 0));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", stack.getItemId() + " " + stack.getHoverName().getString(), x, y, 0));
    }

    /**
     * Records nothing, unlike renderItem, though Minecraft draws the stack count and durability
     * bar here.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        for (Component line : stack.getTooltipLines()) {
            drawn.add(new Drawn("tooltip", line.getString(), x, y, 0));
        }
    }

    public void renderTooltip(Font font, Component text, int x, int y) {
        drawn.add(new Drawn("tooltip", text.getString(), x, y, 0));
    }
}
