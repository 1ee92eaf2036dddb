/*
 * Edits one chapter of a book: four text fields for its id, title, advancement and icon sit above
 * a scrollable page list, where each row has open, move-up, move-down and move-to-another-chapter
 * buttons, followed by theme, add, save, delete and back buttons. Typed text reaches the chapter
 * object only through applyFields, and the open, move, theme, add, save and back actions call it
 * before calling bookEditor.save(). That order matters because init recreates the fields from the
 * chapter's stored values, so any unapplied text is lost once another screen opens and this one is
 * shown again. After every list change or scroll, rebuildList clears and re-adds the whole widget
 * set.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Chapter properties + ordered page list, with reorder/move, plus Save/Delete/Back. */
public class ChapterEditorScreen extends BookKitBaseScreen {

    /**
     * At most five page rows are shown at once; the rest are reached by scrolling.
     */
    private static final int ROWS_VISIBLE = 5;
    private static final int ROW_H = 18, ROW_GAP = 3;
    /**
     * Vertical distance between row tops: 18 px of button plus a 3 px gap, so row i sits 21*i px
     * below the list top.
     */
    private static final int ROW_STEP = ROW_H + ROW_GAP;

    private final BookEditorScreen bookEditor;
    private final String projectName;
    private final BookDefinition.Chapter chapter;

    private EditBox idField, titleField, advField, iconField;
    /**
     * Index of the first page shown in the list; rebuildList clamps it whenever the page count
     * shrinks.
     */
    private int scroll = 0;

    public ChapterEditorScreen(BookEditorScreen bookEditor, String projectName,
                               BookDefinition.Chapter chapter) {
        super(Component.literal("Chapter: " + chapter.id), bookEditor);
        this.bookEditor = bookEditor;
        this.projectName = projectName;
        this.chapter = chapter;
        this.panelW = 290;
        this.panelH = 286;
    }

    public BookEditorScreen getBookEditor() { return bookEditor; }
    public BookDefinition.Chapter getChapter() { return chapter; }

    @Override
    protected void init() {
        super.init();
        // Fields start 78 px in from the panel edge to leave room for the labels drawn in
        // renderPanelContents; with panelW 290 each field is 290 - 78 - 12 = 200 px wide.
        int fx = panelX + 78, fw = panelW - 78 - 12;
        int y = panelY + 24;

        this.idField = new EditBox(this.font, fx, y, fw, 18, Component.literal(""));
        this.idField.setMaxLength(40);
        this.idField.setValue(chapter.id == null ? "" : chapter.id);
        // Rejects any keystroke that would put a character other than a lowercase letter, digit or
        // underscore into the id, so the field never holds text that applyFields would refuse for
        // those reasons.
        this.idField.setFilter(s -> s.isEmpty() || s.matches("[a-z0-9_]*"));
        addRenderableWidget(this.idField);

        this.titleField = new EditBox(this.font, fx, y + 22, fw, 18, Component.literal(""));
        this.titleField.setMaxLength(96);
        this.titleField.setValue(chapter.title == null ? "" : chapter.title);
        addRenderableWidget(this.titleField);

        this.advField = new EditBox(this.font, fx, y + 44, fw, 18, Component.literal(""));
        this.advField.setMaxLength(120);
        this.advField.setValue(chapter.advancement == null ? "" : chapter.advancement);
        addRenderableWidget(this.advField);

        this.iconField = new EditBox(this.font, fx, y + 66, fw, 18, Component.literal(""));
        this.iconField.setMaxLength(120);
        this.iconField.setValue(chapter.icon == null ? "" : chapter.icon);
        addRenderableWidget(this.iconField);

        rebuildList();
    }

    private void rebuildList() {
        // clearWidgets also drops the edit boxes, so the same instances are re-added below; this
        // keeps their typed text across list rebuilds without applying it.
        clearWidgets();
        // Guards a rebuild through refresh() before init has created the fields.
        if (idField != null) {
            addRenderableWidget(idField);
            addRenderableWidget(titleField);
            addRenderableWidget(advField);
            addRenderableWidget(iconField);
        }

        int left = panelX + 12, right = panelX + panelW - 12;
        int moveW = 18;
        // The open button takes whatever width the three 18 px side buttons and their gaps leave:
        // with panelW 290 the row is 266 px, so openW = 266 - 60 = 206.
        int openW = (right - left) - (moveW * 3 + 6);
        int listY = panelY + 122;
        int n = chapter.pages.size();
        // Pulls scroll back when pages were removed or moved out: with 7 pages the maximum is 2,
        // and if the count drops to 3 it becomes 0.
        if (scroll > Math.max(0, n - ROWS_VISIBLE)) scroll = Math.max(0, n - ROWS_VISIBLE);

        // Fewer than five rows are built when the remaining pages run out, e.g. 3 pages give 3
        // rows.
        int shown = Math.min(ROWS_VISIBLE, n - scroll);
        for (int i = 0; i < shown; i++) {
            final int idx = scroll + i;
            BookDefinition.Page page = chapter.pages.get(idx);
            int y = listY + i * ROW_STEP;

            // Fields are applied before leaving because this screen's init will reload them from
            // the chapter when the page editor returns here.
            addRenderableWidget(Button.builder(
                    Component.literal((idx + 1) + ". " + pageLabel(page)),
                    b -> { applyFields(); minecraft.setScreen(new PageEditorScreen(this, projectName, page)); })
                    .bounds(left, y, openW, ROW_H).build());

            int bx = left + openW + 2;
            Button up = Button.builder(Component.literal("▲"), b -> movePage(idx, -1))
                    .bounds(bx, y, moveW, ROW_H).build();
            // The first page cannot move up and the last cannot move down; movePage also rejects
            // these, but disabling shows it.
            up.active = idx > 0;
            addRenderableWidget(up);
            Button down = Button.builder(Component.literal("▼"), b -> movePage(idx, +1))
                    .bounds(bx + moveW + 1, y, moveW, ROW_H).build();
            down.active = idx < n - 1;
            addRenderableWidget(down);

            // Move this page to another chapter.
            Button move = Button.builder(Component.literal("→"), b -> pickMoveTarget(idx))
                    .bounds(bx + (moveW + 1) * 2, y, moveW, ROW_H).build();
            // Moving needs at least one chapter other than this one to receive the page.
            move.active = bookEditor.getBook().chapters.size() > 1;
            addRenderableWidget(move);
        }

        // Bottom action row: four 66 px buttons laid out around the screen's horizontal centre.
        int btnY = panelY + panelH - 26, bw = 66, cx = this.width / 2;
        // Chapter-wide theme override (sits above the page action row).
        addRenderableWidget(Button.builder(Component.literal("Chapter Theme..."),
                b -> {
                    // The chapter is applied and saved before the theme editor opens, and
                    // bookEditor::save is handed to that editor as its callback.
                    applyFields();
                    bookEditor.save();
                    minecraft.setScreen(new ThemeEditorScreen(this, projectName,
                            chapter.themeOrCreate(), "Chapter: " + chapter.title, bookEditor::save));
                })
                .bounds(panelX + 12, btnY - 24, panelW - 24, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+ Page"), b -> addPage())
                .bounds(cx - bw * 2 - 2, btnY, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> { applyFields(); bookEditor.save(); flashSaved(); })
                .bounds(cx - bw, btnY, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Delete").withStyle(ChatFormatting.RED),
                b -> minecraft.setScreen(new ConfirmDeleteChapterScreen(this))).bounds(cx + 2, btnY, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> onClose())
                .bounds(cx + bw + 4, btnY, bw, 20).build());
    }

    /**
     * Builds a row label such as "[text] Intro", where the §7 and §r codes grey the type tag and
     * then reset the style; with no type and a blank title it reads "[text] text".
     */
    private String pageLabel(BookDefinition.Page p) {
        String t = p.type == null ? "text" : p.type;
        return "§7[" + t + "]§r " + ((p.title == null || p.title.isBlank()) ? t : p.title);
    }

    /**
     * Opens the chapter picker with this chapter disabled; the chosen chapter index arrives later
     * in movePageTo.
     */
    private void pickMoveTarget(int pageIdx) {
        applyFields();
        BookDefinition book = bookEditor.getBook();
        minecraft.setScreen(new ChapterPickScreen(this, book, "Move page to which chapter?",
                chapter, target -> movePageTo(pageIdx, target)));
    }

    private void movePageTo(int pageIdx, int targetChapterIdx) {
        BookDefinition book = bookEditor.getBook();
        // Both indices are checked again because they were captured when the picker opened.
        if (pageIdx < 0 || pageIdx >= chapter.pages.size()) return;
        if (targetChapterIdx < 0 || targetChapterIdx >= book.chapters.size()) return;
        BookDefinition.Chapter target = book.chapters.get(targetChapterIdx);
        // A page is never moved into the chapter it already belongs to.
        if (target == chapter) return;
        // The page leaves this chapter and is appended after the target chapter's last page;
        // rebuildList then clamps scroll to the shorter list.
        BookDefinition.Page page = chapter.pages.remove(pageIdx);
        target.pages.add(page);
        bookEditor.save();
        rebuildList();
    }

    private void movePage(int idx, int dir) {
        // Swaps the page with its neighbour: idx 2 with dir -1 exchanges pages 2 and 1 and leaves
        // the rest in place.
        int j = idx + dir;
        if (j < 0 || j >= chapter.pages.size()) return;
        applyFields();
        BookDefinition.Page a = chapter.pages.get(idx);
        chapter.pages.set(idx, chapter.pages.get(j));
        chapter.pages.set(j, a);
        bookEditor.save();
        rebuildList();
    }

    private void addPage() {
        applyFields();
        BookDefinition.Page p = new BookDefinition.Page();
        p.type = "text";
        p.text = "New page text...";
        chapter.pages.add(p);
        bookEditor.save();
        minecraft.setScreen(new PageEditorScreen(this, projectName, p));
    }

    private void applyFields() {
        // Does nothing before init has created the fields.
        if (idField == null) return;
        String id = idField.getValue().trim();
        // An id is written only if it has 1 to 40 allowed characters after trimming; an empty
        // field keeps the chapter's current id.
        if (id.matches("[a-z0-9_]{1,40}")) chapter.id = id;
        chapter.title = titleField.getValue().trim();
        chapter.advancement = advField.getValue().trim();
        chapter.icon = iconField.getValue().trim();
    }

    /** Back and Esc alike apply the fields and save the book before returning to it. */
    @Override
    public void onClose() {
        applyFields();
        bookEditor.save();
        super.onClose();
    }

    /** Rebuilds the page list so it reflects edits. */
    public void refresh() { rebuildList(); }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (chapter.pages.size() > ROWS_VISIBLE) {
            // Scrolling the wheel up (positive deltaY) lowers scroll by one row, and the result is
            // clamped between 0 and pages minus five.
            int next = scroll - (int) Math.signum(deltaY);
            next = Math.max(0, Math.min(chapter.pages.size() - ROWS_VISIBLE, next));
            if (next != scroll) { scroll = next; rebuildList(); }
            // The event is consumed whenever the list overflows, even if scroll was already at a
            // limit.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int x = panelX + 12;
        // Labels sit 4 px below each field's top edge (fields start at panelY+24, 22 px apart) so
        // the text lines up with the boxes.
        gfx.drawString(this.font, "Id:", x, panelY + 28, 0xFFFFFF, false);
        gfx.drawString(this.font, "Title:", x, panelY + 50, 0xFFFFFF, false);
        gfx.drawString(this.font, "Adv:", x, panelY + 72, 0xFFFFFF, false);
        gfx.drawString(this.font, "Icon:", x, panelY + 94, 0xFFFFFF, false);
        gfx.drawString(this.font, "Pages (" + chapter.pages.size() + ")", x, panelY + 112, 0xFFFFFF, false);
    }
}
