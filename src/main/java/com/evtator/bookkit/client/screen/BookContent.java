package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookMultiblock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Layout and drawing helpers for book page content.
 *
 * <p>Content is pre-wrapped into segments. Each {@link Seg} is either a text
 * line or an embedded block (item, recipe, image, multiblock, entity); its
 * {@code target} (text segs only) says what a click on it refers to.
 */
public final class BookContent {

    /** Segment kinds. */
    public static final int LINE = 0, ITEM = 1, RECIPE = 2, IMAGE = 3, MULTIBLOCK = 4, ENTITY = 5;
    /** Normal "do nothing" click target. */
    public static final int TGT_NONE = -3;
    /** A chapter title heading. */
    public static final int TGT_CHAPTER = -2;
    /** A page's title line. */
    public static final int TGT_TITLE = -1;

    public static final int ITEM_H = 20;
    public static final int RECIPE_H = 64;
    public static final int IMAGE_H = 20;   // missing-texture placeholder
    public static final int MULTIBLOCK_H = 92;
    public static final int ENTITY_H = 92;
    public static final int MAX_IMAGE_H = 150;

    /** One renderable, breakable row. */
    public static final class Seg {
        public int kind;
        public int height;
        // LINE fields
        public String text = "";
        public String src = "";
        /** {@link RichText.Line} source offset this visual row begins at. */
        public int srcStart;
        public boolean bold;
        public int color;
        public int target = TGT_NONE;
        public boolean breakBefore;   // force a page break before this line
        // ITEM/RECIPE/IMAGE/MULTIBLOCK/ENTITY fields
        public int blockIndex = -1;
        public String value = ""; // block.value for the embedded blocks
        public BookDefinition.Block block; // raw source block
        /** Rich-text runs for wrapped lines. */
        public RichText.Line rich;
    }

    private BookContent() {}

    /**
     * Build the full segment list for a page: optional chapter-title heading,
     * the page title, then the body blocks. {@code editable}
     * reserves a line for empty titles/text so the editor can show and edit them.
     */
    public static List<Seg> build(Font font, BookDefinition.Page page,
                                   String chapterTitle, boolean editable) {
        return build(font, page, chapterTitle, editable, null);
    }

    /**
     * Project-aware variant — {@code projectName} is passed on when resolving
     * image block values.
     */
    public static List<Seg> build(Font font, BookDefinition.Page page,
                                   String chapterTitle, boolean editable, String projectName) {
        List<Seg> segs = new ArrayList<>();
        int lineH = 9;
        if (chapterTitle != null && !chapterTitle.isBlank()) {
            for (RichText.Line l : RichText.wrap(font, chapterTitle, BookTheme.CONTENT_W))
                segs.add(richSeg(l, true, BookTheme.HEADING, TGT_CHAPTER, lineH, false));
        }
        String title = page.title == null ? "" : page.title;
        if (!title.isBlank()) {
            for (RichText.Line l : RichText.wrap(font, title, BookTheme.CONTENT_W))
                segs.add(richSeg(l, true, BookTheme.HEADING, TGT_TITLE, lineH, false));
        } else if (editable) {
            // An empty Line gives an empty-text row that still keeps the TGT_TITLE target for
            // clicks.
            segs.add(richSeg(new RichText.Line(), true, BookTheme.HEADING, TGT_TITLE, lineH, false)); // "(no title)" placeholder
        }

        List<BookDefinition.Block> blocks = page.resolvedBlocks();
        for (int bi = 0; bi < blocks.size(); bi++) {
            BookDefinition.Block b = blocks.get(bi);
            // A block with no type is treated as text; unknown types add no segment at all.
            String type = b.type == null ? "text" : b.type;
            if ("text".equals(type)) {
                String body = b.text == null ? "" : b.text;
                // Empty text blocks take no space when not editable.
                if (body.isEmpty()) {
                    if (editable)
                        segs.add(richSeg(new RichText.Line(), false, BookTheme.INK, bi, lineH, false)); // "(empty text)" placeholder
                    continue;
                }
                // `line.pageBreakBefore` forces that wrapped line onto a fresh page.
                for (RichText.Line l : RichText.wrap(font, body, BookTheme.CONTENT_W))
                    segs.add(richSeg(l, false, BookTheme.INK, bi, lineH, l.pageBreakBefore));
            } else if ("item".equals(type)) {
                segs.add(embedSeg(ITEM, ITEM_H, bi, b));
            } else if ("recipe".equals(type)) {
                segs.add(embedSeg(RECIPE, RECIPE_H, bi, b));
            } else if ("image".equals(type)) {
                // Image height depends on the loaded texture, so it is resolved here at build
                // time; the namespace passed is null.
                segs.add(embedSeg(IMAGE, imageHeight(b.value, projectName, null), bi, b));
            } else if ("multiblock".equals(type)) {
                segs.add(embedSeg(MULTIBLOCK, MULTIBLOCK_H, bi, b));
            } else if ("entity".equals(type)) {
                segs.add(embedSeg(ENTITY, ENTITY_H, bi, b));
            }
        }
        return segs;
    }

    private static Seg richSeg(RichText.Line line, boolean bold, int color, int target,
                                int height, boolean breakBefore) {
        Seg s = new Seg();
        s.kind = LINE;
        s.height = height;
        s.rich = line;
        s.text = line.plain();
        s.srcStart = line.srcStart;
        s.bold = bold;
        s.color = color;
        s.target = target;
        s.breakBefore = breakBefore;
        return s;
    }

    /** An embedded-block segment, carrying its source block and its value. */
    private static Seg embedSeg(int kind, int height, int blockIndex, BookDefinition.Block block) {
        Seg s = new Seg();
        s.kind = kind;
        s.height = height;
        s.blockIndex = blockIndex;
        // value is never null on a Seg; a missing block or value becomes "".
        s.value = block != null && block.value != null ? block.value : "";
        s.block = block;
        return s;
    }

    /** Segment row height for an image block, sized from the loaded texture's
     *  aspect ratio (so paging/draw agree). Falls back to the placeholder
     *  height when the value doesn't resolve to a loadable image. */
    public static int imageHeight(String value, String projectName, String namespace) {
        BookImageStore.Entry entry = BookImageStore.resolve(value, projectName, namespace);
        if (entry == null) return IMAGE_H;
        // Adds 4 pixels below the drawn height; draw uses the same fit(), so paging and drawing
        // agree on the image size.
        return fit(entry)[1] + 4;
    }

    /** Draw size for an image, preserving aspect ratio: fit to the column
     *  width and cap the height so a very tall image can't dominate a slot. */
    public static int[] fit(BookImageStore.Entry e) {
        int w = e.width, h = e.height;
        // Width is fitted first, then height is capped, so both limits hold: e.g. 232x400 becomes
        // 116x200, then 87x150.
        if (w > BookTheme.CONTENT_W) { h = Math.round(h * (BookTheme.CONTENT_W / (float) w)); w = BookTheme.CONTENT_W; }
        if (h > MAX_IMAGE_H) { w = Math.round(w * (MAX_IMAGE_H / (float) h)); h = MAX_IMAGE_H; }
        // Rounding can reach 0 for very thin images; the clamp keeps each side at least 1 pixel.
        return new int[] { Math.max(1, w), Math.max(1, h) };
    }

    /** Paginate segments into per-page [start,end) ranges. Keeps each segment
     *  whole (no mid-segment splitting) and honors {@link Seg#breakBefore}. */
    public static List<int[]> paginate(List<Seg> segs, int avail) {
        List<int[]> pages = new ArrayList<>();
        // An empty list still yields one empty page {0,0}, so callers always have at least one
        // range to show.
        if (segs.isEmpty()) {
            pages.add(new int[]{0, 0});
            return pages;
        }
        int i = 0;
        while (i < segs.size()) {
            int start = i;
            int h = 0;
            while (i < segs.size()) {
                Seg seg = segs.get(i);
                boolean first = (i == start);
                // A forced break is ignored on a page's first segment, so a break on the very
                // first line never yields an empty page.
                if (!first && seg.breakBefore) break;
                // A segment that alone is taller than avail still gets its own page: the first
                // segment of a page is always taken, so the loop always advances and never spins.
                if (!first && h > 0 && h + seg.height > avail) break;
                h += seg.height;
                i++;
            }
            pages.add(new int[]{start, i});
        }
        return pages;
    }

    /** Index of the page containing segment {@code segIndex} for a pagination. */
    public static int pageOfSeg(List<int[]> pages, int segIndex) {
        for (int p = 0; p < pages.size(); p++) {
            if (segIndex >= pages.get(p)[0] && segIndex < pages.get(p)[1]) return p;
        }
        // An index outside every range (e.g. past the end) maps to the last page, or 0 when there
        // are no pages.
        return Math.max(0, pages.size() - 1);
    }

    /** Draw one segment at {@code (x, y)} (top of its line / cell). */
    public static void draw(GuiGraphics gfx, Font font, Level level, Seg s, int x, int y) {
        draw(gfx, font, level, s, x, y, null, null);
    }

    /** Project-aware variant — {@code projectName} and {@code namespace} are
     *  passed on when resolving image block values at draw time. */
    public static void draw(GuiGraphics gfx, Font font, Level level, Seg s, int x, int y,
                             String projectName, String namespace) {
        if (s.kind == LINE) {
            if (s.rich != null) {
                gfx.drawString(font, RichText.toComponent(s.rich, s.color, s.bold), x, y, s.color, false);
            } else {
                // Fallback when no rich runs exist: "§l" applies bold through the legacy
                // formatting code.
                gfx.drawString(font, (s.bold ? "§l" : "") + s.text, x, y, s.color, false);
            }
        } else if (s.kind == ITEM) {
            ItemStack stack = itemStack(s.value);
            gfx.renderItem(stack, x, y);
            gfx.renderItemDecorations(font, stack, x, y);
        } else if (s.kind == RECIPE) {
            RecipeRenderer.render(gfx, font, level, s.value, x, y);
        } else if (s.kind == IMAGE) {
            drawImage(gfx, font, s.value, x, y, projectName, namespace);
        } else if (s.kind == MULTIBLOCK) {
            drawMultiblock(gfx, font, s, x, y);
        } else if (s.kind == ENTITY) {
            drawEntity(gfx, font, s, x, y);
        }
    }

    /** The entity viewport slot, or a labelled placeholder when the id can't
     *  be rendered. */
    private static void drawEntity(GuiGraphics gfx, Font font, Seg s, int x, int y) {
        int w = BookTheme.CONTENT_W, h = s.height;
        if (!BookEntityRenderer.render(gfx, s.value, x, y, w, h)) {
            gfx.fill(x, y, x + w, y + 16, 0x33000000);
            gfx.drawString(font, Component.literal("Entity not found"), x + 4, y + 4, 0xFF7A1F1F, false);
            gfx.drawString(font, Component.literal(s.value == null ? "" : s.value), x + 4, y + 16, BookTheme.INK_SOFT, false);
        }
    }

    /** Draw an image within its slot, scaled to preserve aspect ratio and
     *  centered horizontally. Falls back to a labelled placeholder when the
     *  value can't be resolved to a loadable texture. */
    private static void drawImage(GuiGraphics gfx, Font font, String value, int x, int y,
                                   String projectName, String namespace) {
        BookImageStore.Entry entry = BookImageStore.resolve(value, projectName, namespace);
        if (entry == null) {
            gfx.fill(x, y, x + BookTheme.CONTENT_W, y + 16, 0x33000000);
            gfx.drawString(font, Component.literal("Image not found"), x + 4, y + 4, 0xFF7A1F1F, false);
            gfx.drawString(font, Component.literal(value == null ? "" : value), x + 4, y + 16, BookTheme.INK_SOFT, false);
            return;
        }
        int[] wh = fit(entry);
        int dx = x + (BookTheme.CONTENT_W - wh[0]) / 2;
        // Source region is the whole texture (u,v 0..width,height), scaled into the fitted size.
        gfx.blit(entry.texture, dx, y, wh[0], wh[1], 0.0F, 0.0F, entry.width, entry.height, entry.width, entry.height);
    }

    /** Draw a multiblock viewport at its slot. An empty/unparseable definition
     *  shows a labelled placeholder. */
    private static void drawMultiblock(GuiGraphics gfx, Font font, Seg s, int x, int y) {
        BookMultiblock.Parsed mb = BookMultiblock.parse(s.block);
        if (mb == null) {
            gfx.fill(x, y, x + BookTheme.CONTENT_W, y + 16, 0x33000000);
            gfx.drawString(font, Component.literal("Empty multiblock"), x + 4, y + 4, BookTheme.INK_SOFT, false);
            return;
        }
        MultiblockRenderer.render(gfx, mb, x, y, BookTheme.CONTENT_W, s.height);
    }

    /** The item for a registry id, or a barrier when the id is blank or invalid. */
    public static ItemStack itemStack(String id) {
        if (id == null || id.isBlank()) return Items.BARRIER.getDefaultInstance();
        try {
            // Any parse or lookup failure is caught and shown as a barrier item; an id that isn't
            // registered is one too, since the registry would give air.
            ResourceLocation rl = ResourceLocation.parse(id);
            if (!BuiltInRegistries.ITEM.containsKey(rl)) return Items.BARRIER.getDefaultInstance();
            return BuiltInRegistries.ITEM.get(rl).getDefaultInstance();
        } catch (Exception e) {
            return Items.BARRIER.getDefaultInstance();
        }
    }
}
