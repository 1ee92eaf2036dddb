/*
 * Gson-mapped model of a book, from its metadata down through chapters, pages and content blocks.
 * `validate()` is the gate for loaded data. It rejects unsupported versions, bad ids and missing
 * titles, then repairs the tree in place: nulls become defaults, the crafting grid is trimmed and
 * an unknown layout becomes standard. Finally `migrate()` turns legacy page fields into blocks and
 * gives every node a unique positive tid. Callers such as the API's book opener use a null return
 * from `validate()` to accept a book, and they can rely on non-null fields only after that call.
 */
package com.evtator.bookkit.book;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON model of a BookKit book: metadata, crafting settings, theme, and an ordered
 * tree of chapters → pages → content blocks.
 *
 * Chapters, pages and blocks each carry a {@code tid}, an id that is unique within the book
 * and handed out from {@code tidCounter}.
 */
public class BookDefinition {

    /**
     * Books with a higher `format_version` are rejected by `validate`, and `migrate` stamps this
     * value on every book it accepts.
     */
    public static final int CURRENT_FORMAT = 2;

    public static final String LAYOUT_STANDARD = "standard";
    public static final String LAYOUT_INDEX = "index";
    public static final String LAYOUT_SINGLE = "single";

    /**
     * Stays 1 when the JSON omits the field, which marks the book as legacy until `migrate` raises
     * it.
     */
    @SerializedName("format_version")
    public int formatVersion = 1;

    /**
     * Holds the highest tid handed out so far. `claimTid` pre-increments it, so the next fresh tid
     * is always `tidCounter + 1`.
     */
    @SerializedName("tid_counter")
    public int tidCounter = 0;

    @SerializedName("id")
    public String id = "new_book";
    @SerializedName("title")
    public String title = "New Book";
    @SerializedName("subtitle")
    public String subtitle = "";
    @SerializedName("author")
    public String author = "";
    @SerializedName("layout")
    public String layout = LAYOUT_STANDARD;
    @SerializedName("landing_text")
    public String landingText = "";
    @SerializedName("item_name")
    public String itemName = "";
    @SerializedName("item_glow")
    public boolean itemGlow = false;
    @SerializedName("crafting")
    public String crafting = "";
    /** Crafting grid slots, at most 9. */
    @SerializedName("crafting_grid")
    public List<String> craftingGrid = new ArrayList<>();
    /**
     * May be null. Use `themeOrCreate` when a writable theme is needed.
     */
    @SerializedName("theme")
    public Theme theme;
    @SerializedName("chapters")
    public List<Chapter> chapters = new ArrayList<>();

    public Theme themeOrCreate() {
        if (theme == null) theme = new Theme();
        return theme;
    }

    /**
     * A null or blank `itemName` falls back to the title. For example, `itemName` " " with title
     * "Guide" gives "Guide".
     */
    public String resolvedItemName() {
        return itemName == null || itemName.isBlank() ? title : itemName;
    }

    /**
     * Maps unknown or null layouts to standard without changing the field, whereas `validate`
     * rewrites the field itself.
     */
    public String resolvedLayout() {
        if (LAYOUT_INDEX.equals(layout)) return LAYOUT_INDEX;
        if (LAYOUT_SINGLE.equals(layout)) return LAYOUT_SINGLE;
        return LAYOUT_STANDARD;
    }

    /**
     * Returns the first error message, or null on success. The version, id and title checks all
     * return before anything is changed, so a rejected book is left exactly as it was loaded.
     */
    public String validate() {
        if (formatVersion > CURRENT_FORMAT) {
            return "Book format " + formatVersion + " requires a newer BookKit version (supported: " + CURRENT_FORMAT + ").";
        }
        // For example, "my_guide" passes, while "ab" (too short) and "My-Guide" (uppercase and a
        // hyphen) fail.
        if (id == null || !id.matches("[a-z0-9_]{3,40}")) {
            return "Book id must be 3-40 characters, only lowercase letters, numbers and underscores.";
        }
        if (title == null || title.isBlank()) {
            return "Book title is required.";
        }
        if (subtitle == null) subtitle = "";
        if (author == null) author = "";
        if (landingText == null) landingText = "";
        if (itemName == null) itemName = "";
        if (crafting == null) crafting = "";
        if (craftingGrid == null) craftingGrid = new ArrayList<>();
        while (craftingGrid.size() > 9) craftingGrid.remove(craftingGrid.size() - 1);
        craftingGrid.replaceAll(slot -> slot == null ? "" : slot);
        if (chapters == null) chapters = new ArrayList<>();
        chapters.removeIf(java.util.Objects::isNull);
        for (Chapter chapter : chapters) sanitizeChapter(chapter);
        if (layout == null || !(LAYOUT_STANDARD.equals(layout) || LAYOUT_INDEX.equals(layout) || LAYOUT_SINGLE.equals(layout))) {
            layout = LAYOUT_STANDARD;
        }
        // Must run after the sanitizing above, because `migrate` iterates pages and blocks without
        // null checks.
        migrate();
        return null;
    }

    private void migrate() {
        // The first pass finds the largest tid already present, so the counter never hands out an
        // id that appears later in the tree. If the counter is 2 but a block has tid 7, the
        // counter becomes 7 and the next fresh tid is 8.
        int max = 0;
        for (Chapter ch : chapters) {
            max = Math.max(max, ch.tid);
            for (Page pg : ch.pages) {
                max = Math.max(max, pg.tid);
                for (Block b : pg.blocks) max = Math.max(max, b.tid);
            }
        }
        if (tidCounter < max) tidCounter = max;

        // Records tids in tree order. A duplicate stays with its first holder, and every later
        // holder is given a fresh id.
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (Chapter ch : chapters) {
            ch.tid = claimTid(ch.tid, seen);
            for (Page pg : ch.pages) {
                // Only pages with no blocks are converted. The legacy fields are cleared after
                // copying so the same content is not carried twice.
                if (pg.blocks.isEmpty()) {
                    List<Block> legacy = pg.resolvedBlocks();
                    if (!legacy.isEmpty()) {
                        pg.blocks = new ArrayList<>(legacy);
                        pg.text = "";
                        pg.item = "";
                        pg.recipe = "";
                        pg.image = "";
                    }
                }
                // The page and its blocks claim tids after conversion, so blocks created from
                // legacy fields, which start at 0, receive fresh ids.
                pg.tid = claimTid(pg.tid, seen);
                for (Block b : pg.blocks) b.tid = claimTid(b.tid, seen);
            }
        }
        formatVersion = CURRENT_FORMAT;
    }

    /**
     * Keeps a positive tid that has not been seen yet. Otherwise it bumps the counter until it
     * reaches an unused value. For example, with a counter of 8, a tid of 0 or a repeated tid of 5
     * becomes 9.
     */
    private int claimTid(int tid, java.util.Set<Integer> seen) {
        if (tid <= 0 || !seen.add(tid)) {
            do tid = ++tidCounter;
            while (!seen.add(tid));
        }
        return tid;
    }

    /**
     * A blank chapter id is reset to "chapter", and null pages are dropped before each remaining
     * page is sanitized.
     */
    private static void sanitizeChapter(Chapter chapter) {
        if (chapter.id == null || chapter.id.isBlank()) chapter.id = "chapter";
        if (chapter.title == null) chapter.title = "";
        if (chapter.advancement == null) chapter.advancement = "";
        if (chapter.icon == null) chapter.icon = "";
        if (chapter.pages == null) chapter.pages = new ArrayList<>();
        chapter.pages.removeIf(java.util.Objects::isNull);
        for (Page page : chapter.pages) sanitizePage(page);
    }

    /**
     * A blank page type falls back to "text". Null blocks are removed so `migrate` can iterate
     * them directly.
     */
    private static void sanitizePage(Page page) {
        if (page.advancement == null) page.advancement = "";
        if (page.type == null || page.type.isBlank()) page.type = "text";
        if (page.title == null) page.title = "";
        if (page.text == null) page.text = "";
        if (page.image == null) page.image = "";
        if (page.item == null) page.item = "";
        if (page.recipe == null) page.recipe = "";
        if (page.blocks == null) page.blocks = new ArrayList<>();
        page.blocks.removeIf(java.util.Objects::isNull);
        for (Block block : page.blocks) sanitizeBlock(block);
    }

    /**
     * A block's multiblock is repaired only when present. Null layers, null rows and key entries
     * with null values are removed or blanked.
     */
    private static void sanitizeBlock(Block block) {
        if (block.type == null || block.type.isBlank()) block.type = Block.TEXT;
        if (block.text == null) block.text = "";
        if (block.value == null) block.value = "";
        Multiblock mb = block.multiblock;
        if (mb == null) return;
        if (mb.name == null) mb.name = "";
        if (mb.pattern == null) mb.pattern = new ArrayList<>();
        mb.pattern.removeIf(java.util.Objects::isNull);
        for (List<String> layer : mb.pattern) layer.replaceAll(row -> row == null ? "" : row);
        if (mb.key == null) mb.key = new HashMap<>();
        mb.key.values().removeIf(java.util.Objects::isNull);
    }

    /**
     * Builds a starter book with one chapter holding one text page. Its tids are still 0 and its
     * format is 1 until `validate` runs `migrate`. The id is not checked here.
     */
    public static BookDefinition create(String id, String title, String author) {
        BookDefinition book = new BookDefinition();
        book.id = id;
        book.title = title;
        book.author = author;
        book.layout = LAYOUT_STANDARD;

        Chapter chapter = new Chapter();
        chapter.id = "getting_started";
        chapter.title = "Getting Started";

        Page page = new Page();
        page.type = "text";
        page.text = "Write your first BookKit page here.";
        chapter.pages.add(page);
        book.chapters.add(chapter);
        return book;
    }

    /**
     * `locked` is null for normal data. The API's advancement filter sets it to true on a copy and
     * empties the chapter's pages.
     */
    public static class Chapter {
        @SerializedName("tid")
        public int tid = 0;

        @SerializedName("id")
        public String id = "chapter";
        @SerializedName("title")
        public String title = "Chapter";
        @SerializedName("theme")
        public Theme theme;
        @SerializedName("locked")
        public Boolean locked;
        /**
         * Treats null as unlocked.
         */
        public boolean isLocked() { return Boolean.TRUE.equals(locked); }
        @SerializedName("advancement")
        public String advancement = "";
        @SerializedName("icon")
        public String icon = "";
        @SerializedName("pages")
        public List<Page> pages = new ArrayList<>();

        public Theme themeOrCreate() {
            if (theme == null) theme = new Theme();
            return theme;
        }
    }

    public static class Theme {
        @SerializedName("background")
        public String background = "";
        @SerializedName("page_sound")
        public String pageSound = "";
        /**
         * True when both fields are null or blank.
         */
        public boolean isEmpty() {
            return (background == null || background.isBlank())
                    && (pageSound == null || pageSound.isBlank());
        }
    }

    public static class Page {
        @SerializedName("tid")
        public int tid = 0;

        @SerializedName("locked")
        public Boolean locked;
        public boolean isLocked() { return Boolean.TRUE.equals(locked); }
        @SerializedName("advancement")
        public String advancement = "";
        @SerializedName("type")
        public String type = "text";
        @SerializedName("title")
        public String title = "";
        @SerializedName("text")
        public String text = "";
        @SerializedName("image")
        public String image = "";
        @SerializedName("item")
        public String item = "";
        @SerializedName("recipe")
        public String recipe = "";
        @SerializedName("blocks")
        public List<Block> blocks = new ArrayList<>();

        /**
         * Returns the live list when it is non-empty. Otherwise it builds a new list from the
         * legacy fields in the order item, recipe, image, text, so a page with text "Hi" and an
         * item gives an item block then a text block. The result is not stored back.
         */
        public List<Block> resolvedBlocks() {
            if (blocks != null && !blocks.isEmpty()) return blocks;
            List<Block> migrated = new ArrayList<>();
            if (item != null && !item.isBlank()) migrated.add(Block.item(item));
            if (recipe != null && !recipe.isBlank()) migrated.add(Block.recipe(recipe));
            if (image != null && !image.isBlank()) migrated.add(Block.image(image));
            if (text != null && !text.isBlank()) migrated.add(Block.text(text));
            return migrated;
        }
    }

    public static class Block {
        public static final String TEXT = "text";
        public static final String ITEM = "item";
        public static final String RECIPE = "recipe";
        public static final String IMAGE = "image";
        public static final String MULTIBLOCK = "multiblock";
        public static final String ENTITY = "entity";

        @SerializedName("tid")
        public int tid = 0;

        @SerializedName("type")
        public String type = TEXT;
        @SerializedName("text")
        public String text = "";
        @SerializedName("value")
        public String value = "";
        @SerializedName("multiblock")
        public Multiblock multiblock;

        public Block() {}

        /**
         * Null text or value becomes an empty string. The type is stored without any check.
         */
        public Block(String type, String text, String value) {
            this.type = type;
            this.text = text == null ? "" : text;
            this.value = value == null ? "" : value;
        }

        public static Block text(String text) { return new Block(TEXT, text, ""); }
        public static Block item(String id) { return new Block(ITEM, "", id); }
        public static Block recipe(String id) { return new Block(RECIPE, "", id); }
        public static Block image(String id) { return new Block(IMAGE, "", id); }
        public static Block multiblock(String id) { return new Block(MULTIBLOCK, "", id); }
        public static Block entity(String id) { return new Block(ENTITY, "", id); }
    }

    /**
     * Each entry of `pattern` is a layer, given as a list of row strings. `validate` removes null
     * layers and blanks null rows.
     */
    public static class Multiblock {
        @SerializedName("pattern")
        public List<List<String>> pattern = new ArrayList<>();
        @SerializedName("key")
        public Map<String, String> key = new HashMap<>();
        @SerializedName("name")
        public String name = "";
    }
}
