/*
 * Edits one book's title, subtitle and landing text through three edit boxes, and lists its
 * chapters as scrolling rows, each with an open button and up/down reorder buttons, plus buttons
 * for the sub-editors and a layout selector. The typed fields reach the book object only through
 * applyMeta. save applies them, fills a blank title, validates the book and sends its
 * pretty-printed JSON to ClientProjectActions.saveBook. Each action that reorders or adds
 * chapters, or opens another screen, applies the fields and saves first. rebuildList recreates
 * every widget from the book and the current scroll offset.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.client.ClientProjectActions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Per-book editor: metadata + the chapter list. Buttons open the
 * other editor layers: chapter editor, book-item editor, theme editor, the
 * translations tool and backups.
 */
public class BookEditorScreen extends BookKitBaseScreen {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /** Chapter rows visible at once; the list scrolls (mouse wheel) past this. */
    private static final int ROWS_VISIBLE = 5;
    private static final int ROW_H = 18;
    private static final int ROW_GAP = 3;
    /**
     * Vertical distance between the tops of two chapter rows in rebuildList; it equals ROW_H plus
     * ROW_GAP (18 + 3).
     */
    private static final int ROW_STEP = 21;

    private final BookListScreen listParent;
    private final String projectName;
    private final BookDefinition book;

    private EditBox titleField;
    private EditBox subtitleField;
    private EditBox landingField;
    /**
     * Index of the first chapter shown in the list. rebuildList and mouseScrolled keep it between
     * 0 and chapters.size() - ROWS_VISIBLE.
     */
    private int scroll = 0;

    public BookEditorScreen(BookListScreen parent, String projectName, BookDefinition book) {
        super(Component.literal("Edit: " + book.id), parent);
        this.listParent = parent;
        this.projectName = projectName;
        this.book = book;
        this.panelW = 290;
        this.panelH = 296;
    }

    public BookDefinition getBook() {
        return book;
    }

    /**
     * Any value other than "index" or "single", null included, is shown as the standard layout.
     */
    private static String layoutLabel(String v) {
        if ("index".equals(v)) return "Index (list + page)";
        if ("single".equals(v)) return "Single page";
        return "Standard (spread)";
    }

    @Override
    protected void init() {
        super.init();

        // Labels sit at panelX + 12, so the fields start 78 px in and leave a 12 px right margin.
        // Each field is 18 px high and the next starts 22 px lower.
        int lx = panelX + 78;
        int fw = panelW - 78 - 12;
        int y = panelY + 24;
        titleField = field(lx, y, fw, 64, book.title); y += 22;
        subtitleField = field(lx, y, fw, 96, book.subtitle); y += 22;
        landingField = field(lx, y, fw, 256, book.landingText);

        // Must run after the fields exist: rebuildList clears all widgets and adds these same
        // boxes back, so their typed text survives.
        rebuildList();
    }

    private EditBox field(int x, int y, int w, int max, String value) {
        EditBox f = new EditBox(font, x, y, w, 18, Component.literal(""));
        f.setMaxLength(max);
        f.setValue(value == null ? "" : value);
        addRenderableWidget(f);
        return f;
    }

    private void rebuildList() {
        // The null check covers a call made before init has created the fields.
        clearWidgets();
        if (titleField != null) {
            addRenderableWidget(titleField);
            addRenderableWidget(subtitleField);
            addRenderableWidget(landingField);
        }

        int listX = panelX + 12, rowW = panelW - 24;
        // A small reorder column on the right (▲ up, ▼ down) beside
        // each row's wide open button.
        int cw = 18;
        // Two 18 px reorder columns plus 4 px of gaps are taken from the row. For example, panelW
        // 290 gives rowW 266 and openW 226.
        int openW = rowW - (2 * cw + 4);
        int listY = panelY + 96;
        int total = book.chapters.size();
        // The scroll offset is clamped again in case chapters were removed while another screen
        // was open. With 7 chapters the largest offset is 2. rows drops below 5 when fewer
        // chapters remain, and is 0 for an empty book.
        if (scroll > Math.max(0, total - ROWS_VISIBLE)) scroll = Math.max(0, total - ROWS_VISIBLE);
        int rows = Math.min(ROWS_VISIBLE, total - scroll);
        for (int i = 0; i < rows; i++) {
            // idx is fixed per row, so each button's lambda acts on the chapter that was shown in
            // that row when it was built.
            int idx = scroll + i;
            BookDefinition.Chapter ch = book.chapters.get(idx);
            int ry = listY + i * ROW_STEP;
            addRenderableWidget(Button.builder(
                    Component.literal(ch.title + " §8(" + ch.pages.size() + "p)"),
                    b -> minecraft.setScreen(new ChapterEditorScreen(this, projectName, ch)))
                    .bounds(listX, ry, openW, ROW_H).build());
            int cx = listX + openW + 2;
            Button up = Button.builder(Component.literal("▲"), b -> moveChapter(idx, -1))
                    .bounds(cx, ry, cw, ROW_H).build();
            // The first chapter cannot move up and the last cannot move down.
            up.active = idx > 0;
            addRenderableWidget(up);
            Button down = Button.builder(Component.literal("▼"), b -> moveChapter(idx, 1))
                    .bounds(cx + cw + 1, ry, cw, ROW_H).build();
            down.active = idx < total - 1;
            addRenderableWidget(down);
        }

        // Sub-editors + the layout selector.
        int bw = (rowW - 4) / 2;
        addRenderableWidget(Button.builder(Component.literal("Book Item..."), b -> {
            applyMeta(); save();
            minecraft.setScreen(new BookItemEditorScreen(this, projectName, book));
        }).bounds(panelX + 12, panelY + 202, bw, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Theme..."), b -> {
            applyMeta(); save();
            // The theme editor gets this::save as a callback, so its changes are persisted through
            // this screen's save.
            minecraft.setScreen(new ThemeEditorScreen(this, projectName, book.themeOrCreate(), "Book", this::save));
        }).bounds(panelX + 12 + bw + 4, panelY + 202, bw, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Translations..."), b -> {
            applyMeta(); save();
            minecraft.setScreen(new TranslationsScreen(this, projectName, book));
        }).bounds(panelX + 12, panelY + 222, bw, 18).build());
        // Snapshot/restore history.
        addRenderableWidget(Button.builder(Component.literal("Backups..."), b -> {
            applyMeta(); save();
            minecraft.setScreen(new BackupsScreen(this, projectName, book));
        }).bounds(panelX + 12 + bw + 4, panelY + 222, bw, 18).build());
        // Each click stores the new layout on the book and saves right away. The starting value
        // comes from resolvedLayout.
        addRenderableWidget(CycleButton.<String>builder(v -> Component.literal(layoutLabel(v)))
                .withValues("standard", "index", "single")
                .withInitialValue(book.resolvedLayout())
                .create(panelX + 12, panelY + 242, rowW, 18, Component.literal("Layout"),
                        (btn, value) -> { book.layout = value; save(); }));

        // Three 86 px buttons centered on the screen width with 3 px gaps: Save starts at cx - 43,
        // "+ Chapter" at cx - 132, Back at cx + 46.
        int by = panelY + panelH - 26, bw2 = 86, cx = width / 2;
        addRenderableWidget(Button.builder(Component.literal("+ Chapter"), b -> addChapter())
                .bounds(cx - bw2 - bw2 / 2 - 3, by, bw2, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save Book"), b -> {
            // Besides saving, this notifies the parent list and shows the saved feedback.
            applyMeta(); save(); listParent.onBookChanged(); flashSaved();
        }).bounds(cx - bw2 / 2, by, bw2, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(cx + bw2 / 2 + 3, by, bw2, 20).build());
    }

    /**
     * Swaps the chapter with its neighbour. A target outside the list is ignored. The scroll
     * offset is kept when the list is rebuilt.
     */
    private void moveChapter(int idx, int dir) {
        int target = idx + dir;
        if (target < 0 || target >= book.chapters.size()) return;
        applyMeta();
        BookDefinition.Chapter tmp = book.chapters.get(idx);
        book.chapters.set(idx, book.chapters.get(target));
        book.chapters.set(target, tmp);
        save();
        rebuildList();
    }

    private void addChapter() {
        applyMeta();
        // The id search starts at chapters.size() + 1 and counts up until the id is free. With
        // chapter_1 and chapter_3 present, it tries chapter_3 and then settles on chapter_4, and
        // the title becomes "Chapter 4".
        int n = book.chapters.size() + 1;
        String id = "chapter_" + n;
        while (chapterExists(id)) id = "chapter_" + (++n);
        BookDefinition.Chapter ch = new BookDefinition.Chapter();
        ch.id = id;
        ch.title = "Chapter " + n;
        // The new chapter starts with one text page, and is saved before its editor opens.
        BookDefinition.Page p = new BookDefinition.Page();
        p.type = "text";
        p.text = "New page text...";
        ch.pages.add(p);
        book.chapters.add(ch);
        save();
        minecraft.setScreen(new ChapterEditorScreen(this, projectName, ch));
    }

    private boolean chapterExists(String id) {
        for (BookDefinition.Chapter c : book.chapters) if (id.equals(c.id)) return true;
        return false;
    }

    private void applyMeta() {
        // This is a no-op until init has created the fields. Values are trimmed before being
        // stored.
        if (titleField == null) return;
        book.title = titleField.getValue().trim();
        book.subtitle = subtitleField.getValue().trim();
        book.landingText = landingField.getValue().trim();
    }

    public void save() {
        applyMeta();
        // A blank title falls back to the book id, and the field is updated to show it.
        if (book.title == null || book.title.isBlank()) { book.title = book.id; if (titleField != null) titleField.setValue(book.title); }
        // The book kept here gets the tids that the saved file gives, so translations use their keys.
        book.validate();
        // The whole book is sent as JSON under this project and book id.
        ClientProjectActions.saveBook(projectName, book.id, GSON.toJson(book));
    }

    /** Back and Esc alike save the book, which applies the fields, before returning to the list. */
    @Override
    public void onClose() {
        save();
        super.onClose();
    }

    /** A resize lays the screen out anew from the book, so the typed fields are applied first. */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        applyMeta();
        super.resize(minecraft, width, height);
    }

    /** Rebuilds the chapter list after the book was changed elsewhere. */
    public void refresh() {
        rebuildList();
    }

    /** Scroll through a long chapter list (no-op when everything already fits). */
    @Override
    public boolean mouseScrolled(double mx, double my, double hs, double vs) {
        // Only scrolls when there are more chapters than visible rows. Math.signum moves one row
        // per wheel event whatever its size, and a positive vs (wheel up) lowers the offset. The
        // event is consumed even when the offset is already at an end.
        if (book.chapters.size() > ROWS_VISIBLE) {
            int s = scroll - (int) Math.signum(vs);
            s = Math.max(0, Math.min(book.chapters.size() - ROWS_VISIBLE, s));
            if (s != scroll) { scroll = s; rebuildList(); }
            return true;
        }
        return super.mouseScrolled(mx, my, hs, vs);
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int lx = panelX + 12;
        // Labels are drawn 4 px below each field's top (24, 46, 68) so they line up with the 18 px
        // boxes. The chapter header at 88 sits just above the list at 96.
        gfx.drawString(font, "Title:", lx, panelY + 28, 0xFFFFFF, false);
        gfx.drawString(font, "Subtitle:", lx, panelY + 50, 0xFFFFFF, false);
        gfx.drawString(font, "Landing:", lx, panelY + 72, 0xFFFFFF, false);
        gfx.drawString(font, Component.literal("Chapters (" + book.chapters.size() + ")")
                .withStyle(ChatFormatting.GRAY).getString(), lx, panelY + 88, 0xFFFFFF, false);
    }
}
