package com.evtator.bookkit.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The book button family, drawn in the book's ink-and-leather style. {@link #roundRect}
 * (a soft-corner silhouette) is the shared primitive.
 *
 * <ul>
 *   <li>{@link InkButton} — an ink text button, the hovered row washed in translucent ink.</li>
 *   <li>{@link TabButton} — a leather tab with a drop shadow, brass keyline and corner
 *       studs, and an embossed label.</li>
 *   <li>{@link ArrowButton} — a floating chevron in ink, no chrome.</li>
 * </ul>
 */
public final class BookWidgets {

    private BookWidgets() {}

    /**
     * Soft corner silhouette: straight edges with 1px-stepped corners. Shared by the button
     * styles.
     */
    private static void roundRect(GuiGraphics gfx, int x, int y, int w, int h, int c) {
        // The center band and two side bands leave 2px notches at each corner, and single pixels
        // at (1, 1) inset round them off; w and h should be at least 4.
        gfx.fill(x + 2, y, x + w - 2, y + h, c);
        gfx.fill(x, y + 2, x + 2, y + h - 2, c);
        gfx.fill(x + w - 2, y + 2, x + w, y + h - 2, c);
        gfx.fill(x + 1, y + 1, x + 2, y + 2, c);
        gfx.fill(x + w - 2, y + 1, x + w - 1, y + 2, c);
        gfx.fill(x + 1, y + h - 2, x + 2, y + h - 1, c);
        gfx.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, c);
    }

    // ---- InkButton: ink text button -----------------------------------------------------

    /**
     * An ink text button: label in quiet ink; when hovered, the row is washed in translucent
     * ink, the caption darkens and gets an underline, and a {@code ›} marks non-centered labels.
     * Optionally shows a small item icon.
     */
    public static class InkButton extends Button {
        private final boolean centered;
        private ItemStack icon = ItemStack.EMPTY;

        public InkButton(int x, int y, int w, int h, Component msg, OnPress onPress, boolean centered) {
            super(x, y, w, h, msg, onPress, DEFAULT_NARRATION);
            this.centered = centered;
        }

        public InkButton withIcon(ItemStack stack) {
            // A null stack is stored as EMPTY, so the isEmpty checks in rendering never meet null.
            this.icon = stack == null ? ItemStack.EMPTY : stack;
            return this;
        }

        @Override
        public void playDownSound(SoundManager manager) {
            // silent
        }

        @Override
        protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            boolean hover = active && isHovered();
            int color = !active ? 0xFFB3A379 : hover ? 0xFF7A2E12 : BookTheme.INK;
            // 8 is the glyph height used to center the label vertically in the button.
            int textY = getY() + (getHeight() - 8) / 2;
            String label = getMessage().getString();
            int iconPad = icon.isEmpty() ? 0 : 14;
            int textX = centered
                ? getX() + (getWidth() - font.width(label)) / 2
                : getX() + iconPad + (hover ? 8 : 2);

            if (hover) {
                // translucent ink wash behind the hovered row
                roundRect(gfx, getX() - 2, getY(), getWidth() + 4, getHeight() - 1, 0x1440301C);
            }

            if (!icon.isEmpty()) {
                // a small icon at three-quarter size (12px)
                PoseStack pose = gfx.pose();
                pose.pushPose();
                // 12px is the 16px item icon scaled by 0.75, centered on the button height.
                pose.translate(getX(), getY() + (getHeight() - 12) / 2.0, 0);
                pose.scale(0.75f, 0.75f, 1f);
                gfx.renderItem(icon, 0, 0);
                pose.popPose();
            }
            if (hover) {
                if (!centered) gfx.drawString(font, "›", getX() + iconPad + 1, textY, 0xFF7A2E12, false);
                gfx.fill(textX, textY + 9, textX + font.width(label), textY + 10, 0x407A2E12); // ink line under
            }
            gfx.drawString(font, label, textX, textY, color, false);
        }
    }

    // ---- ArrowButton: a floating chevron ------------------------------------------------

    /** A floating chevron in ink — the page-turn arrow, no chrome. */
    public static class ArrowButton extends Button {
        private final boolean left;

        public ArrowButton(int x, int y, Component msg, OnPress onPress, boolean left) {
            super(x, y, 18, 16, msg, onPress, DEFAULT_NARRATION);
            this.left = left;
        }

        @Override
        public void playDownSound(SoundManager manager) {
            // silent
        }

        @Override
        protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            boolean hover = active && isHovered();
            int cx = getX() + getWidth() / 2, cy = getY() + getHeight() / 2;
            if (!active) {
                chevron(gfx, cx, cy, 0x2E402F1C, left);
                return;
            }
            // The highlight copy is drawn one pixel lower first, so the ink chevron on top leaves
            // a light edge below it.
            int nudge = hover ? (left ? -1 : 1) : 0; // the arrow steps in its direction on hover
            int ink = hover ? 0xFF7A2E12 : 0xFF5A4326;
            chevron(gfx, cx + nudge, cy + 1, 0x4DFFF3D6, left);
            chevron(gfx, cx + nudge, cy, ink, left);
        }

        private static void chevron(GuiGraphics gfx, int cx, int cy, int color, boolean left) {
            // Arms spread away from the tip: a left arrow puts its tip 2px left of center and the
            // strokes move right as t grows.
            int dir = left ? 1 : -1; // the arms open AWAY from the direction of travel
            int tipX = left ? cx - 2 : cx + 2;
            for (int t = 0; t <= 4; t++) { // thick 2x2 strokes — clearly a drawn arrow, not a speck
                int x = tipX + dir * t;
                // Each step paints a 2x2 block above and below cy, giving two diagonal arms five
                // steps long that meet at the tip.
                gfx.fill(x - 1, cy - t - 1, x + 1, cy - t + 1, color);
                gfx.fill(x - 1, cy + t - 1, x + 1, cy + t + 1, color);
            }
        }
    }

    // ---- TabButton: a leather tab -------------------------------------------------------

    /**
     * A leather tab: a drop shadow, a {@code COVER_DARK} outline around a leather fill, a brass
     * keyline with corner studs, and an embossed label (a dark copy one pixel down-right, the
     * label ink on top).
     */
    public static class TabButton extends Button {
        public TabButton(int x, int y, int w, int h, Component msg, OnPress onPress) {
            super(x, y, w, h, msg, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void playDownSound(SoundManager manager) {
            // silent
        }

        @Override
        protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.getInstance().font;
            boolean hover = active && isHovered();
            // Lifting y moves every later draw, including the label and the shadow, up one pixel
            // together.
            int x = getX(), y = getY() - (hover ? 1 : 0); // hover lifts the tab one pixel
            int w = getWidth(), h = getHeight();
            // drop shadow below, deeper when lifted
            gfx.fill(x + 3, y + h, x + w - 1, y + h + (hover ? 3 : 2), 0x44000000);
            // walnut outline > leather fill
            roundRect(gfx, x, y, w, h, BookTheme.COVER_DARK);
            roundRect(gfx, x + 1, y + 1, w - 2, h - 2, hover ? BookTheme.COVER_EDGE : BookTheme.COVER);
            // top shine + bottom depth
            gfx.fillGradient(x + 2, y + 2, x + w - 2, y + h / 2, hover ? 0x40FFFFFF : 0x2AFFFFFF, 0x00FFFFFF);
            // h - h / 2 starts the lower gradient at the midpoint even for odd heights, so the two
            // halves meet.
            gfx.fillGradient(x + 2, y + h - h / 2, x + w - 2, y + h - 2, 0x00000000, 0x30000000);
            // brass inner keyline; while active, a shadow along its inner bottom and right edges
            int brass = !active ? 0x556B5436                                   // faint frame
                : hover ? 0xFFDDBB72                                           // lit brass
                : BookTheme.COVER_TRIM;                                        // resting brass
            int kx0 = x + 3, ky0 = y + 3, kx1 = x + w - 3, ky1 = y + h - 3;
            gfx.fill(kx0, ky0, kx1, ky0 + 1, brass);
            gfx.fill(kx0, ky1 - 1, kx1, ky1, brass);
            gfx.fill(kx0, ky0, kx0 + 1, ky1, brass);
            gfx.fill(kx1 - 1, ky0, kx1, ky1, brass);
            if (active) {
                gfx.fill(kx0 + 1, ky1 - 1, kx1 - 1, ky1, 0x30000000);
                gfx.fill(kx1 - 1, ky0 + 1, kx1, ky1 - 1, 0x30000000);
            }
            // studs at the four keyline corners
            int rivet = !active ? 0x886B5436 : hover ? 0xFFF3DCA0 : 0xFFCBAA6C;
            // Studs are 2x2, so the right and bottom ones sit at kx1 - 2 and ky1 - 2 to stay
            // inside the keyline.
            int[][] studs = {{kx0, ky0}, {kx1 - 2, ky0}, {kx0, ky1 - 2}, {kx1 - 2, ky1 - 2}};
            for (int[] s : studs) {
                gfx.fill(s[0], s[1], s[0] + 2, s[1] + 2, rivet);
                gfx.fill(s[0], s[1], s[0] + 1, s[1] + 1, 0x88FFF3D6); // specular
            }
            // the embossed label: dark copy one pixel down-right, label ink on top
            String label = getMessage().getString();
            int lx = x + (w - font.width(label)) / 2;
            int ly = y + (h - 8) / 2 + 1;
            int color = !active ? 0xFF9A8A6A : hover ? 0xFFFFF6DD : 0xFFEAD9B4;
            gfx.drawString(font, label, lx + 1, ly + 1, 0x882A1C0C, false); // embossed groove
            gfx.drawString(font, label, lx, ly, color, false);
        }
    }
}
