/*
 * Edits one book page as an ordered list of blocks, with the page drawn in a paginated preview on
 * the right and a block list and per-block form on the left. The preview is rebuilt from the live
 * page object through BookContent.build and paginate on every frame, click and drag. Clicks and
 * drags on it choose caretTarget (the title or a text block), the caret and the selection anchor.
 * keyPressed and charTyped then edit that target through insertStr, editKey and setTarget. Each
 * change first records a whole-page snapshot for undo, and apply or save persists the book through
 * the parent chapter editor. Widgets are recreated by rebuild whenever the selection or block
 * structure changes, and rebuild first copies any pending id-box edit back into its block.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.book.BookDefinition;
import com.google.gson.Gson;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Block-based editor for one book page, previewed inside the single-page book
 * frame. The page is a list of blocks (text, item, recipe, image, multiblock,
 * entity); text blocks and the page title are edited inline with a caret,
 * selection, a rich-text formatting toolbar and undo/redo.
 */
public class PageEditorScreen extends Screen {

    /**
     * Height of one block-list row. Rows are spaced ROW_H + 1 apart from y = 54, so row 5 starts
     * at 139 and ends at 155, just above the add buttons at y = 160.
     */
    private static final int ROW_H = 16;
    /**
     * At most this many block rows exist at once. blockScroll picks which window of page.blocks
     * they show, and mouseScrolled only scrolls when the page has more blocks than this.
     */
    private static final int LIST_ROWS = 6;
    /**
     * Formatting-code prefix. stripCodes drops it together with the character that follows it when
     * building list labels.
     */
    private static final char SECTION = '§';

    /**
     * Parent screen. It supplies the chapter (its title and page list) and the book editor whose
     * save() persists every change, and onClose returns to it.
     */
    private final ChapterEditorScreen chapterEditor;
    private final String projectName;
    /**
     * Edited in place. restore copies snapshot fields into this same object rather than replacing
     * it, so the chapter's page list keeps holding the instance shown here.
     */
    private final BookDefinition.Page page;

    /**
     * Working copy of the title. apply writes it, trimmed, into page.title.
     */
    private String editTitle;
    /**
     * Index into page.blocks of the block drawn bold in the list, whose form is built and whose
     * preview segments are shaded; -1 means none.
     */
    private int selected = -1;
    /**
     * Index of the first block shown in the list. buildBlockList and mouseScrolled keep it within
     * 0 to size - LIST_ROWS.
     */
    private int blockScroll;

    /**
     * Zero-based preview page on screen. The arrow buttons change it freely, and render clamps it
     * to the pages that actually exist.
     */
    private int physPage;
    private int caretTarget = BookContent.TGT_NONE;  // TGT_NONE, TGT_TITLE or a text block index
    /**
     * Character offset into the string returned by target(). It may sit inside formatting tags,
     * because the caret works on source text.
     */
    private int caret;
    /**
     * True while typed keys go to the target instead of the widgets. It is cleared when an EditBox
     * takes focus or a click lands outside any editable line.
     */
    private boolean focused;

    /**
     * Edit box for the selected non-text block's value. It is null when the selection is a text
     * block or empty.
     */
    private EditBox idField;
    private BookDefinition.Block idFieldBlock;
    /**
     * Disabled button used only as a "current / total" label, relabeled on every render.
     */
    private Button pageLabel;

    // Image-block upload state.
    private static final long MAX_PNG_FILE_SIZE = 1_048_576L;
    /**
     * Status line under the image form. imageMsgError chooses the red colour over the green.
     */
    private String imageMsg = "";
    private boolean imageMsgError;
    /**
     * Text shown briefly after Apply. renderFlash hides it once flashUntilMs has passed.
     */
    private String flashText;
    private long flashUntilMs;

    // Inline toolbar for the focused text block.
    private EditBox colorField;
    /**
     * Holds the link target used by toggleLink. It exists only while the text toolbar is built.
     */
    private EditBox linkField;
    /**
     * A target picked while linkField was null waits here. The next rebuild that builds the
     * toolbar moves it into linkField and clears it.
     */
    private String pendingLinkTarget;
    /**
     * Value of the font cycle button. It survives rebuilds so the recreated button starts on it,
     * and "default" means there is no font tag to open.
     */
    private String fontChoice = "default";

    // Per-page advancement gate.
    private EditBox pageAdvField;

    // Inline formatting-tag buttons for the focused block (refs for live labels).
    private Button fmtB, fmtI, fmtU, fmtC, fmtLink, fmtF;

    // ---- Undo / redo (whole-page snapshots) ----
    private static final Gson SNAP_GSON = new Gson();
    /**
     * Each stack's head is its newest snapshot. pushUndo keeps at most 200 undo entries by
     * dropping the oldest from the tail.
     */
    private final Deque<Snapshot> undoStack = new ArrayDeque<>();
    private final Deque<Snapshot> redoStack = new ArrayDeque<>();
    /**
     * Time and kind of the last recorded undo step, compared by pushUndo to merge rapid typing or
     * deleting into one step.
     */
    private long lastPushTime;
    private String lastPushKind = "";

    /**
     * Whole-page state plus caret and selection, so an undo also puts the cursor back where the
     * edit happened.
     */
    private static final class Snapshot {
        String pageJson;
        String title;
        int caretTarget;
        int caret;
        int selected;
    }

    /**
     * Serialising the page to a JSON string makes the snapshot independent of later edits to page
     * and its blocks.
     */
    private Snapshot snapshot() {
        Snapshot s = new Snapshot();
        s.pageJson = SNAP_GSON.toJson(page);
        s.title = editTitle;
        s.caretTarget = caretTarget;
        s.caret = caret;
        s.selected = selected;
        return s;
    }

    /** Snapshot the CURRENT state; coalesces quick runs of typing or deleting. */
    private void pushUndo(String kind) {
        // Example: typing "abc" 200 ms apart. The first "type" call stores a snapshot, and the
        // next two arrive within 600 ms of the previous push, so they only refresh the timer; one
        // undo removes all three letters. A pause of 600 ms or more, or a different kind, starts a
        // new step.
        long now = System.currentTimeMillis();
        if (kind.equals(lastPushKind) && ("type".equals(kind) || "del".equals(kind))
                && now - lastPushTime < 600) {
            lastPushTime = now;
            return;
        }
        // The snapshot taken here is the state before the caller's change, which is what undo must
        // return to.
        undoStack.push(snapshot());
        while (undoStack.size() > 200) undoStack.removeLast();
        // Any new edit discards the redo history, since it branches away from the undone states.
        redoStack.clear();
        lastPushTime = now;
        lastPushKind = kind;
    }

    private void restore(Snapshot s) {
        // Parses into a fresh Page and copies its fields into the existing one, keeping the object
        // the chapter refers to. Null blocks become an empty list so later size() calls work.
        BookDefinition.Page np = SNAP_GSON.fromJson(s.pageJson, BookDefinition.Page.class);
        page.type = np.type;
        page.title = np.title;
        page.text = np.text;
        page.image = np.image;
        page.item = np.item;
        page.recipe = np.recipe;
        page.blocks = np.blocks == null ? new java.util.ArrayList<>() : np.blocks;
        editTitle = s.title == null ? "" : s.title;
        caretTarget = s.caretTarget;
        // The snapshot may point at a block that no longer exists or is no longer text. In that
        // case the caret drops to TGT_NONE instead of editing the wrong block.
        if (caretTarget >= page.blocks.size()
                || (caretTarget >= 0 && !isTextBlock(caretTarget))) {
            caretTarget = BookContent.TGT_NONE;
        }
        // Clamped to the last index. An empty block list gives -1, the same as no selection.
        selected = Math.min(s.selected, page.blocks.size() - 1);
        String t = target();
        // Clamped to the restored target's length, so a caret taken from longer text cannot point
        // past its end.
        caret = t == null ? 0 : Math.min(s.caret, t.length());
        selAnchor = -1;
        focused = caretTarget == BookContent.TGT_TITLE || (caretTarget >= 0 && isTextBlock(caretTarget));
        // Saving right away keeps the stored book equal to what undo or redo shows. rebuild then
        // recreates the form for the restored selection, and the page jump follows the caret.
        chapterEditor.getBookEditor().save();
        rebuild();
        syncPageToCaret();
    }

    private void undo() {
        // The current state goes onto redo before popping. Clearing lastPushKind stops the next
        // keystroke from merging into a step that was just undone.
        if (undoStack.isEmpty()) return;
        redoStack.push(snapshot());
        lastPushKind = "";
        restore(undoStack.pop());
    }

    private void redo() {
        if (redoStack.isEmpty()) return;
        undoStack.push(snapshot());
        lastPushKind = "";
        restore(redoStack.pop());
    }

    // ---- Selection (within the focused target, char offsets) ----
    private int selAnchor = -1;

    /**
     * A zero-width range (anchor equal to caret) counts as no selection. So does the case with no
     * editable target.
     */
    private boolean hasSel() { return selAnchor >= 0 && selAnchor != caret && target() != null; }
    private int selMin() { return Math.min(selAnchor, caret); }
    private int selMax() { return Math.max(selAnchor, caret); }

    /** Remove the selected range from the target (no undo push — caller does). */
    private void deleteSelection() {
        if (!hasSel()) return;
        String t = target();
        // Both ends are clamped to [0, length] in case the anchor was set against text that has
        // since become shorter.
        int a = Math.max(0, Math.min(selMin(), t.length()));
        int b = Math.max(0, Math.min(selMax(), t.length()));
        setTarget(t.substring(0, a) + t.substring(b));
        caret = a;
        selAnchor = -1;
        syncPageToCaret();
    }

    /**
     * With a selection, it wraps the selection in an opening and closing font tag. With no
     * selection, a closing tag is inserted when the caret already sits inside a font span;
     * otherwise an opening tag for fontChoice is inserted. "default" never opens a tag.
     */
    private void toggleFont() {
        if (!canFormat()) return;
        if (hasSel()) {
            if (!"default".equals(fontChoice)) {
                wrapSelection("[f=" + fontChoice + "]", "[/f]");
            } // choosing default with a selection is a no-op
            return;
        }
        if (caretStyle().font != null) {
            insertTag("[/f]");
            return;
        }
        if ("default".equals(fontChoice)) return;
        insertTag("[f=" + fontChoice + "]");
    }

    /**
     * Any value outside the three named fonts is shown as "Default".
     */
    private static String fontLabel(String v) {
        return switch (v) {
            case "uniform" -> "Uniform";
            case "alt" -> "Enchanting";
            case "illageralt" -> "Illager";
            default -> "Default";
        };
    }

    /**
     * A page with no blocks is converted to blocks through resolvedBlocks(), and its
     * single-content fields (item, recipe, image, text) are emptied. apply keeps those fields
     * empty from then on.
     */
    public PageEditorScreen(ChapterEditorScreen chapterEditor, String projectName, BookDefinition.Page page) {
        super(Component.literal("Edit Page"));
        this.chapterEditor = chapterEditor;
        this.projectName = projectName;
        this.page = page;
        if (page.blocks == null) {
            page.blocks = new java.util.ArrayList<>();
        }
        if (page.blocks.isEmpty()) {
            page.blocks = new java.util.ArrayList<>(page.resolvedBlocks());
            page.item = "";
            page.recipe = "";
            page.image = "";
            page.text = "";
        }
        // The first block starts selected when there is one.
        selected = page.blocks.isEmpty() ? -1 : 0;
        editTitle = page.title == null ? "" : page.title;
    }

    public ChapterEditorScreen getChapterEditor() { return chapterEditor; }
    public BookDefinition.Page getPage() { return page; }

    private BookDefinition.Block block(int i) {
        return (i >= 0 && i < page.blocks.size()) ? page.blocks.get(i) : null;
    }

    private boolean isTextBlock(int i) {
        BookDefinition.Block b = block(i);
        return b != null && "text".equals(b.type);
    }

    /**
     * Screen calls init when opened and on every resize. All widgets come from rebuild.
     */
    @Override
    protected void init() {
        rebuild();
    }

    /**
     * captureId must run before clearWidgets. Otherwise an unsaved edit in the old id box would be
     * lost along with the box.
     */
    private void rebuild() {
        captureId();
        clearWidgets();
        // The left panel sits 235 px left of centre. render uses the same x, and mouseScrolled
        // treats anything left of width / 2 - 80 as the list area.
        int cx = width / 2;
        int leftPadX = cx - 235;

        buildBlockList(leftPadX);
        buildAddButtons(leftPadX);

        // Reset before the form is rebuilt, so a text or empty selection leaves no box linked to a
        // stale block.
        idField = null;
        idFieldBlock = null;
        BookDefinition.Block b = block(selected);
        // Every non-text block has a single "value" edited through this box. idFieldBlock records
        // which block the box belongs to, so captureId writes to that block even after the
        // selection changes or the blocks are moved, removed, inserted or restored.
        if (b != null && !"text".equals(b.type)) {
            // Value box for the selected non-text block. render draws its "<Type> id:" caption
            // above it at y 224.
            idField = new EditBox(font, leftPadX, 236, 150, 18, Component.literal(""));
            idField.setMaxLength(128);
            idField.setValue(b.value == null ? "" : b.value);
            addRenderableWidget(idField);
            idFieldBlock = b;
        }
        if (b != null && "image".equals(b.type)) {
            addRenderableWidget(Button.builder(Component.literal("Upload PNG…"), btn -> pickImage())
                    .bounds(leftPadX, 258, 150, 18).build());
        }
        if (b != null && "multiblock".equals(b.type)) {
            addRenderableWidget(Button.builder(Component.literal("Edit structure…"),
                    btn -> minecraft.setScreen(new MultiblockEditorScreen(this, b)))
                    .bounds(leftPadX, 258, 150, 18).build());
        }

        // ---- Per-page advancement gate (optional) ----
        pageAdvField = new EditBox(font, leftPadX, 312, 92, 18, Component.literal(""));
        // The responder writes the trimmed text into page.advancement on every keystroke, so this
        // box, unlike idField, needs no capture step. A blank box stores "".
        pageAdvField.setMaxLength(120);
        pageAdvField.setValue(page.advancement == null ? "" : page.advancement);
        pageAdvField.setResponder(s -> page.advancement = s.trim());
        addRenderableWidget(pageAdvField);

        // ---- Inline formatting toolbar for the focused text block ----
        colorField = null;
        linkField = null;
        // The toolbar is built only when the selected text block also holds the caret. Its buttons
        // share y 232 with the id box, which is never built for text blocks.
        if (b != null && "text".equals(b.type) && caretTarget == selected) {
            fmtB = Button.builder(Component.literal("B"), btn -> toggleStyle("b"))
                    .bounds(leftPadX, 232, 22, 18).build();
            addRenderableWidget(fmtB);
            fmtI = Button.builder(Component.literal("I"), btn -> toggleStyle("i"))
                    .bounds(leftPadX + 24, 232, 22, 18).build();
            addRenderableWidget(fmtI);
            fmtU = Button.builder(Component.literal("U"), btn -> toggleStyle("u"))
                    .bounds(leftPadX + 48, 232, 22, 18).build();
            addRenderableWidget(fmtU);
            colorField = new EditBox(font, leftPadX + 72, 232, 52, 18, Component.literal(""));
            colorField.setMaxLength(7);
            // Each rebuild resets the colour box to this starting value.
            colorField.setValue("#FF8800");
            addRenderableWidget(colorField);
            fmtC = Button.builder(Component.literal("C"), btn -> toggleColor())
                    .bounds(leftPadX + 126, 232, 22, 18).build();
            addRenderableWidget(fmtC);
            linkField = new EditBox(font, leftPadX, 252, 86, 18, Component.literal(""));
            linkField.setMaxLength(80);
            linkField.setValue(pendingLinkTarget == null ? "" : pendingLinkTarget);
            // A pending picked target is used only once.
            pendingLinkTarget = null;
            addRenderableWidget(linkField);
            fmtLink = Button.builder(Component.literal("Link"), btn -> toggleLink())
                    .bounds(leftPadX + 88, 252, 28, 18).build();
            addRenderableWidget(fmtLink);
            addRenderableWidget(Button.builder(Component.literal("…"),
                            btn -> {
                                BookDefinition targetBook = chapterEditor.getBookEditor().getBook();
                                // The picker returns through onLinkPicked. Widgets may be rebuilt
                                // on return, which is why that callback can fall back to
                                // pendingLinkTarget.
                                minecraft.setScreen(new LinkPickerScreen(this, targetBook, this::onLinkPicked));
                            })
                    .bounds(leftPadX + 118, 252, 30, 18).build());

            // ---- Font cycle + its own apply button (F), beside it ----
            addRenderableWidget(CycleButton.builder(
                            v -> Component.literal(fontLabel((String) v)))
                    .withValues("default", "uniform", "alt", "illageralt")
                    .withInitialValue(fontChoice)
                    .create(leftPadX, 272, 92, 18, Component.literal("Font"),
                            (btn, val) -> fontChoice = (String) val));
            // The cycle button only records fontChoice, and nothing is inserted until F runs
            // toggleFont.
            fmtF = Button.builder(Component.literal("F"), btn -> toggleFont())
                    .bounds(leftPadX + 94, 272, 24, 18).build();
            addRenderableWidget(fmtF);
        }

        // Must match the layout in render, mouseClicked and avail(): a single page shifted by 70.
        // The nav row sits 6 px under the page.
        BookTheme.Layout l = BookTheme.single(width, height);
        // The offset of 70 must match every other place that recomputes this layout, or clicks,
        // pagination and drawing would disagree.
        BookTheme.shiftTo(l, 70);
        int py = l.bookY + BookTheme.BOOK_H + 6;
        // Steps back without going below page 0. The forward arrow has no upper bound; render
        // clamps physPage to the last page.
        addRenderableWidget(Button.builder(Component.literal("‹"), btn -> {
            if (physPage > 0) physPage--;
        }).bounds(cx - 110, py, 22, 20).build());
        // An empty action plus active = false makes this a plain label.
        pageLabel = Button.builder(Component.literal("1 / 1"), btn -> {
        }).bounds(cx - 84, py, 60, 20).build();
        pageLabel.active = false;
        addRenderableWidget(pageLabel);
        addRenderableWidget(Button.builder(Component.literal("›"), btn -> physPage++)
                .bounds(cx - 20, py, 22, 20).build());
        addRenderableWidget(Button.builder(Component.literal("+ Page break"), btn -> pageBreak())
                .bounds(cx + 8, py, 102, 20).build());

        int by = py + 24;
        // Saves the page, refreshes the chapter's page list and shows the "Saved." flash.
        addRenderableWidget(Button.builder(Component.literal("Apply"), btn -> {
            apply();
            chapterEditor.refresh();
            flashSaved();
        }).bounds(cx - 136, by, 66, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Dup page"), btn -> dupPage())
                .bounds(cx - 68, by, 66, 20).build());
        // Deletion goes through a confirmation screen, which receives this screen.
        addRenderableWidget(Button.builder(Component.literal("Delete").withStyle(ChatFormatting.RED), btn ->
                minecraft.setScreen(new ConfirmDeletePageScreen(this)))
                .bounds(cx, by, 66, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), btn -> onClose())
                .bounds(cx + 68, by, 66, 20).build());
    }

    /**
     * The scroll is clamped first because deletions can leave it past the end. Example: with 8
     * blocks and scroll 2 the list shows blocks 3 to 8; after two deletions total is 6, so scroll
     * drops to 0.
     */
    private void buildBlockList(int leftPadX) {
        int total = page.blocks.size();
        if (blockScroll > Math.max(0, total - LIST_ROWS)) {
            blockScroll = Math.max(0, total - LIST_ROWS);
        }
        // Fewer rows are built when the page has fewer than LIST_ROWS blocks past the scroll.
        int count = Math.min(LIST_ROWS, total - blockScroll);
        for (int i = 0; i < count; i++) {
            final int idx = blockScroll + i;
            int y = 54 + i * (ROW_H + 1);
            // The selected row's label gets a bold code, and numbering is 1-based.
            String label = (idx == selected ? "§l" : "") + (idx + 1) + ". "
                    + rowLabel(page.blocks.get(idx));
            addRenderableWidget(Button.builder(Component.literal(label), b -> selectBlock(idx))
                    .bounds(leftPadX, y, 81, ROW_H).build());
            Button up = Button.builder(Component.literal("▲"), b -> moveBlock(idx, -1))
                    .bounds(leftPadX + 83, y, 14, ROW_H).build();
            // Up is disabled on the first block and down on the last, matching the bounds check in
            // moveBlock.
            up.active = idx > 0;
            addRenderableWidget(up);
            Button dn = Button.builder(Component.literal("▼"), b -> moveBlock(idx, 1))
                    .bounds(leftPadX + 98, y, 14, ROW_H).build();
            dn.active = idx < total - 1;
            addRenderableWidget(dn);
            addRenderableWidget(Button.builder(Component.literal("⧉"), b -> dupBlock(idx))
                    .bounds(leftPadX + 113, y, 14, ROW_H).build());
            addRenderableWidget(Button.builder(Component.literal("✕"), b -> deleteBlock(idx))
                    .bounds(leftPadX + 128, y, 14, ROW_H).build());
        }
    }

    /**
     * Six add buttons in two columns and three rows at y 160, 180 and 200. Each inserts after the
     * current selection.
     */
    private void buildAddButtons(int leftPadX) {
        int ay = 160;
        addRenderableWidget(Button.builder(Component.literal("+ Text"), b -> addBlock("text"))
                .bounds(leftPadX, ay, 72, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+ Item"), b -> addBlock("item"))
                .bounds(leftPadX + 76, ay, 72, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+ Recipe"), b -> addBlock("recipe"))
                .bounds(leftPadX, ay + 20, 72, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+ Image"), b -> addBlock("image"))
                .bounds(leftPadX + 76, ay + 20, 72, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+ Multiblock"), b -> addBlock("multiblock"))
                .bounds(leftPadX, ay + 40, 72, 18).build());
        addRenderableWidget(Button.builder(Component.literal("+ Entity"), b -> addBlock("entity"))
                .bounds(leftPadX + 76, ay + 40, 72, 18).build());
    }

    /**
     * A null type is treated as text. Text rows show their text with formatting codes removed, and
     * other rows show the capitalised type and their value.
     */
    private String rowLabel(BookDefinition.Block b) {
        String type = b.type == null ? "text" : b.type;
        if ("text".equals(type)) {
            return "Text " + snippet(stripCodes(b.text));
        }
        return cap(type) + " " + snippet(b.value);
    }

    /**
     * Newlines become spaces and the result is trimmed. Anything over 10 characters is cut: "Hello
     * brave world" becomes "Hello brav..".
     */
    private String snippet(String s) {
        if (s == null) return "";
        s = s.replace('\n', ' ').strip();
        return s.length() > 10 ? s.substring(0, 10) + ".." : s;
    }

    private String stripCodes(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // A lone trailing section sign is kept, because there is no following character to
            // drop with it.
            if (s.charAt(i) == SECTION && i + 1 < s.length()) {
                i++;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * A text block takes the caret at the end of its text with no selection. Other blocks drop the
     * caret, so keys go back to the widgets.
     */
    private void selectBlock(int i) {
        if (isTextBlock(i)) {
            caretTarget = i;
            caret = block(i).text == null ? 0 : block(i).text.length();
            selAnchor = -1;
            focused = true;
        } else {
            caretTarget = BookContent.TGT_NONE;
            focused = false;
        }
        selected = i;
        // The preview jumps before rebuild, so the newly built widgets and the next frame show the
        // page holding the block.
        jumpToTarget(i);
        rebuild();
    }

    /**
     * Undo is recorded before the insert, so one undo removes the new block.
     */
    private void addBlock(String type) {
        pushUndo("struct");
        // Inserts after the selection, or at the end when nothing is selected. A new text block
        // receives the caret at 0.
        int at = selected < 0 ? page.blocks.size() : selected + 1;
        page.blocks.add(at, new BookDefinition.Block(type, "", ""));
        selected = at;
        if ("text".equals(type)) {
            caretTarget = at;
            caret = 0;
            selAnchor = -1;
            focused = true;
        } else {
            caretTarget = BookContent.TGT_NONE;
            focused = false;
        }
        rebuild();
    }

    /**
     * Adjacent swap. An index past either end returns before any undo step is recorded.
     */
    private void moveBlock(int i, int dir) {
        int j = i + dir;
        if (j < 0 || j >= page.blocks.size()) return;
        pushUndo("struct");
        BookDefinition.Block tmp = page.blocks.get(i);
        page.blocks.set(i, page.blocks.get(j));
        page.blocks.set(j, tmp);
        // selected and caretTarget are remapped so they stay on the same blocks. Example: moving
        // block 2 down swaps it with 3, so a selection on 3 becomes 2.
        if (selected == i) {
            selected = j;
        } else if (selected == j) {
            selected = i;
        }
        if (caretTarget == i) {
            caretTarget = j;
        } else if (caretTarget == j) {
            caretTarget = i;
        }
        rebuild();
    }

    /**
     * Inserts the copy directly after the original, selects it and saves at once.
     */
    private void dupBlock(int i) {
        // The id box is captured first, so the copy and the undo step carry its unsaved edit.
        captureId();
        pushUndo("struct");
        // A JSON round trip gives a deep copy, so editing the duplicate leaves the original
        // untouched.
        BookDefinition.Block copy = SNAP_GSON.fromJson(SNAP_GSON.toJson(page.blocks.get(i)),
                BookDefinition.Block.class);
        page.blocks.add(i + 1, copy);
        selected = i + 1;
        caretTarget = BookContent.TGT_NONE;
        focused = false;
        // apply saves right away, and its captureId sees the same box that was captured above.
        apply();
        rebuild();
    }

    /** Duplicate the whole page (inserted right after this one). */
    private void dupPage() {
        // apply runs first so the copy carries the current title and id-box edit.
        apply();
        BookDefinition.Page copy = SNAP_GSON.fromJson(SNAP_GSON.toJson(page), BookDefinition.Page.class);
        java.util.List<BookDefinition.Page> pages = chapterEditor.getChapter().pages;
        // When the page is not found in the chapter (index -1), the copy is appended at the end.
        int idx = pages.indexOf(page);
        pages.add(idx < 0 ? pages.size() : idx + 1, copy);
        chapterEditor.getBookEditor().save();
        chapterEditor.refresh();
    }

    /**
     * Block indices after the removed one shift down, so the caret is dropped. The selection is
     * only pulled back when it falls past the end.
     */
    private void deleteBlock(int i) {
        pushUndo("struct");
        page.blocks.remove(i);
        // Removing the last block leaves no selection.
        if (page.blocks.isEmpty()) {
            selected = -1;
        } else if (selected >= page.blocks.size()) {
            selected = page.blocks.size() - 1;
        }
        caretTarget = BookContent.TGT_NONE;
        focused = false;
        rebuild();
    }

    // ================================
    // Image block (PNG upload)
    // ================================

    /** Open a native file picker off the render thread. */
    private void pickImage() {
        // Clears any previous status before a new pick.
        imageMsg = "";
        imageMsgError = false;
        // The native dialog blocks until closed, so it runs on its own daemon thread. Results come
        // back through Minecraft.execute, which runs them on the client thread where screen state
        // is changed.
        Thread picker = new Thread(() -> {
            String chosenPath;
            // The filter pattern buffer is allocated on a MemoryStack frame that is released when
            // the try block ends.
            try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
                org.lwjgl.PointerBuffer filters = stack.mallocPointer(1);
                filters.put(stack.UTF8("*.png"));
                filters.flip();
                chosenPath = org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_openFileDialog(
                        "Choose a PNG for this image block", null, filters, "PNG image", false);
            } catch (Throwable t) {
                // Any failure, native errors included, is logged and shown in the image status
                // line instead of escaping the thread.
                com.evtator.bookkit.Bookkit.LOGGER.error("[BookKit] File dialog failed", t);
                String msg = "Could not open file dialog: " + t.getMessage();
                Minecraft.getInstance().execute(() -> setImageMsg(msg, true));
                return;
            }
            // A cancelled dialog yields null or blank and leaves everything unchanged.
            if (chosenPath == null || chosenPath.isBlank()) return;
            String picked = chosenPath;
            Minecraft.getInstance().execute(() -> handlePickedImage(picked));
        }, "BookKit-ImagePicker");
        // Daemon, so an open dialog thread does not keep the JVM alive on exit.
        picker.setDaemon(true);
        picker.start();
    }

    /**
     * Runs on the client thread once a file is chosen.
     */
    private void handlePickedImage(String chosenPath) {
        BookDefinition.Block b = block(selected);
        // The selection may have changed while the dialog was open. If it is no longer an image
        // block, the pick is dropped.
        if (b == null || !"image".equals(b.type)) return;
        java.nio.file.Path source = java.nio.file.Path.of(chosenPath);
        // The extension test is case-insensitive, so ".PNG" is accepted.
        if (!java.nio.file.Files.isRegularFile(source) || !chosenPath.toLowerCase().endsWith(".png")) {
            setImageMsg("Not a .png file.", true);
            return;
        }
        byte[] bytes;
        try {
            long size = java.nio.file.Files.size(source);
            // Size is checked before reading. Example: a 2,097,152-byte file is rejected with "Got
            // 2048 KB."
            if (size > MAX_PNG_FILE_SIZE) {
                setImageMsg("PNG too large (max 1MB). Got " + (size / 1024) + " KB.", true);
                return;
            }
            bytes = java.nio.file.Files.readAllBytes(source);
        } catch (java.io.IOException e) {
            setImageMsg("Read error: " + e.getMessage(), true);
            return;
        }
        // The text currently in the id box wins over the block's stored value, since it may hold
        // an edit not yet captured.
        String existing = idField != null ? idField.getValue().trim() : (b.value == null ? "" : b.value.trim());
        String path;
        // An existing path made of letters, digits, '_', '/' or '-' and ending in .png is kept,
        // lowercased. Anything else is replaced by a name derived from the chosen file.
        if (existing.matches("[a-zA-Z0-9_/-]+\\.png")) {
            path = existing.toLowerCase();
        } else {
            path = deriveImagePath(chosenPath);
        }
        b.value = path;
        if (idField != null) idField.setValue(path);
        // The upload completes within this call and reports a success through onImageSaved, so
        // "Uploading…" is set first for that report to replace.
        setImageMsg("Uploading…", false);
        com.evtator.bookkit.client.ClientProjectActions.setBookImage(projectName, path, bytes);
    }

    /** Shows a confirmation once the uploaded image for the selected image block is saved. */
    public void onImageSaved(String path) {
        // Ignored when the selection has moved off an image block since the upload started.
        BookDefinition.Block b = block(selected);
        if (b == null || !"image".equals(b.type)) return;
        setImageMsg("Image ready: " + path, false);
    }

    /** Called when a multiblock structure is saved in the MultiblockEditorScreen. */
    public void onStructureSaved(BookDefinition.Block b, String label) {
        b.value = label;
        // Reflect the new label in the block id EditBox if it's currently shown.
        if (idField != null && idFieldBlock == b) {
            idField.setValue(label);
        }
        // Saves the new structure label together with the rest of the page.
        apply();
    }

    /**
     * Sets both the message and its colour flag, so an earlier error colour never sticks to a
     * later message.
     */
    private void setImageMsg(String msg, boolean error) {
        imageMsg = msg;
        imageMsgError = error;
    }

    /**
     * Visible for 2500 ms from now.
     */
    private void flashSaved() {
        flashText = "Saved.";
        flashUntilMs = System.currentTimeMillis() + 2500;
    }

    /**
     * Does nothing before the first Apply and after the flash time runs out.
     */
    private void renderFlash(GuiGraphics gfx) {
        if (flashText == null) return;
        long remain = flashUntilMs - System.currentTimeMillis();
        if (remain <= 0) return;
        // Alpha equals the remaining milliseconds clamped to [40, 255]: fully opaque until the
        // last 255 ms, then fading (100 ms left gives alpha 100), never below 40 before it
        // disappears.
        int alpha = (int) Math.min(255L, Math.max(40L, remain));
        // ARGB: the computed alpha over a fixed green.
        int color = (alpha << 24) | 0x6EE08A;
        gfx.drawCenteredString(font, Component.literal(flashText), width / 2, 24, color);
    }

    /**
     * Keeps only the file name without extension, lowercases it and turns every character outside
     * a-z, 0-9, '_' and '-' into '_'. Example: "C:\Pics\My Photo.PNG" becomes "book/my_photo.png".
     */
    private static String deriveImagePath(String filePath) {
        String name = filePath.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) name = name.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = Character.toLowerCase(name.charAt(i));
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' ? c : '_');
        }
        // A name with no characters left falls back to "image".
        String base = sb.length() == 0 ? "image" : sb.toString();
        return "book/" + base + ".png";
    }

    // ================================
    // Inline rich-text formatting
    // ================================

    private boolean canFormat() {
        // Formatting applies only to text blocks. The title target is excluded even though it
        // accepts typing.
        return caretTarget >= 0 && isTextBlock(caretTarget) && target() != null;
    }

    /**
     * Style at the caret from RichText.styleAt. With no target it is a default StyleState, which
     * the toolbar shows as all off.
     */
    private RichText.StyleState caretStyle() {
        String t = target();
        return t == null ? new RichText.StyleState() : RichText.styleAt(t, caret);
    }

    /**
     * Inserts a single tag at the caret and saves.
     */
    private void insertTag(String tag) {
        focused = true; // keep focus across the button click
        // Taking keyboard focus away from the clicked button lets later key presses reach this
        // screen's text handling.
        setFocused(null);
        insertStr(tag);
        apply();
    }

    /** Wrap the selection with open/close tags, keeping subsequent typing outside. */
    private void wrapSelection(String open, String close) {
        // The caret ends after the closing tag. Example: "abc" with "b" selected (1 to 2) and tags
        // [b]/[/b] becomes "a[b]b[/b]c", with the caret at 2 + 3 + 4 = 9, just before "c".
        String t = target();
        int a = selMin(), b = selMax();
        pushUndo("tag");
        setTarget(t.substring(0, a) + open + t.substring(a, b) + close + t.substring(b));
        // Placed after the close tag so that text typed next is outside the wrapped span.
        caret = b + open.length() + close.length();
        selAnchor = -1;
        setFocused(null);
        apply();
        syncPageToCaret();
    }

    /**
     * Turns a style on or off at the caret, or across the selection.
     */
    private void toggleStyle(String name) {
        if (!canFormat()) return;
        // With a selection, the style is read just inside its start, one character past selMin.
        RichText.StyleState st = hasSel() ? RichText.styleAt(target(), selMin() + 1) : caretStyle();
        // Any name other than "b" or "i" reads the underline flag.
        boolean on = name.equals("b") ? st.bold : name.equals("i") ? st.italic : st.underline;
        if (hasSel()) {
            // When the style is already on, the tags are inverted: a close tag goes before the
            // selection and a reopen after it, removing the style from just that range. Example:
            // inside bold text the selection becomes "[/b]" + text + "[b]".
            wrapSelection(on ? "[/" + name + "]" : "[" + name + "]",
                    on ? "[" + name + "]" : "[/" + name + "]");
            return;
        }
        insertTag(on ? "[/" + name + "]" : "[" + name + "]");
    }

    /**
     * Adds the colour from colorField to the text, or closes a colour that is active at the caret.
     */
    private void toggleColor() {
        if (!canFormat() || colorField == null) return;
        String h = colorField.getValue().trim();
        // A missing '#' is added, so "ff8800" and "#ff8800" both pass the six-hex-digit check.
        if (!h.startsWith("#")) h = "#" + h;
        boolean valid = h.matches("#[0-9a-fA-F]{6}");
        if (hasSel()) {
            if (valid) wrapSelection("[c=" + h.toUpperCase() + "]", "[/c]");
            return;
        }
        // A colour of -1 means no colour is active at the caret. Closing an active colour needs no
        // valid hex, while opening one does.
        if (caretStyle().color != -1) {
            insertTag("[/c]");
            return;
        }
        if (!valid) return;
        insertTag("[c=" + h.toUpperCase() + "]");
    }

    /** Picker callback: set the link target field. */
    public void onLinkPicked(String target) {
        // When the toolbar is not built, the target is kept for the next rebuild.
        if (linkField != null) linkField.setValue(target);
        else pendingLinkTarget = target;
    }

    /**
     * Follows the same rules as the other toggles: wrap a selection, close an active link, or open
     * one. An empty target can only close a link.
     */
    private void toggleLink() {
        if (!canFormat() || linkField == null) return;
        String target = linkField.getValue().trim();
        if (hasSel()) {
            if (!target.isEmpty()) wrapSelection("[link=" + target + "]", "[/link]");
            return;
        }
        if (caretStyle().link != null) {
            insertTag("[/link]");
            return;
        }
        if (target.isEmpty()) return; // need a target to open a link
        insertTag("[link=" + target + "]");
    }

    /**
     * Writes to the block the box was built for, not to the current selection, and trims the text.
     */
    private void captureId() {
        if (idField != null && idFieldBlock != null) {
            idFieldBlock.value = idField.getValue().trim();
        }
    }

    /**
     * Stores the page in its block-based form: type forced to "text", the trimmed title copied in
     * and the single-content fields cleared. The whole book is then saved.
     */
    private void apply() {
        captureId();
        // Blocks carry all the content, so the page-level content fields stay empty.
        page.type = "text";
        page.title = editTitle.trim();
        page.text = "";
        page.item = "";
        page.recipe = "";
        page.image = "";
        chapterEditor.getBookEditor().save();
    }

    // ---- The focused target field abstraction ----

    private String target() {
        // caretTarget is the title, a text block index, or TGT_NONE for no editable target (null).
        if (caretTarget == BookContent.TGT_TITLE) return editTitle;
        if (caretTarget >= 0 && isTextBlock(caretTarget)) {
            return block(caretTarget).text == null ? "" : block(caretTarget).text;
        }
        return null;
    }

    /**
     * Writes the edited string back to whichever target holds the caret. With TGT_NONE it does
     * nothing.
     */
    private void setTarget(String s) {
        if (caretTarget == BookContent.TGT_TITLE) {
            editTitle = s;
        } else if (caretTarget >= 0 && isTextBlock(caretTarget)) {
            block(caretTarget).text = s;
        }
    }

    /**
     * Only the title is single-line. insertStr strips newlines and page breaks from it, and Enter
     * inserts nothing.
     */
    private boolean singleLine() {
        return caretTarget == BookContent.TGT_TITLE;
    }

    /**
     * Length caps are 96 characters for the title and 4096 for a text block. insertStr enforces
     * them.
     */
    private int maxLen() {
        return caretTarget == BookContent.TGT_TITLE ? 96 : 4096;
    }

    /**
     * Inserts the BookTheme.PAGE_BREAK character at the caret of a focused text block.
     */
    private void pageBreak() {
        if (!focused || caretTarget < 0 || target() == null) return;
        insertStr(String.valueOf(BookTheme.PAGE_BREAK));
    }

    /**
     * Insert text at the caret, replacing any selection and clamping to the
     * target's maximum length. The title drops newlines and page breaks.
     */
    private void insertStr(String s) {
        // Null or empty input does nothing, and so does a missing target, so no undo step is
        // recorded for them.
        String t = target();
        if (t == null || s == null || s.isEmpty()) return;
        // CRLF and lone CR become LF, so pasted text from any platform stores one newline form.
        s = s.replace("\r\n", "\n").replace('\r', '\n');
        if (singleLine()) {
            s = s.replace("\n", "").replace(String.valueOf(BookTheme.PAGE_BREAK), "");
        }
        // Room is counted against the full text before any selection is removed. Example: with
        // 4090 characters and no selection, a 10-character paste keeps only its first 6.
        int room = maxLen() - t.length();
        if (room <= 0) return;
        if (s.length() > room) s = s.substring(0, room);
        // Recorded only after the rejection checks. It uses kind "type", so rapid inserts merge
        // into one step.
        pushUndo("type");
        if (hasSel()) {
            deleteSelection();
            // Re-read because deleteSelection changed the text and moved the caret to the
            // selection's start.
            t = target();
        }
        setTarget(t.substring(0, caret) + s + t.substring(caret));
        caret += s.length();
        selAnchor = -1;
        syncPageToCaret();
    }

    /** Handle navigation/editing keys for the focused target; true if consumed. */
    private boolean editKey(int keyCode) {
        // Keys not handled here return false so keyPressed falls through to the widgets.
        String t = target();
        if (t == null) return false;
        // Wrap, click and caret math all use the page's column width.
        java.util.List<RichText.Line> lines = RichText.wrap(font, t, BookTheme.CONTENT_W);
        // Each branch returns true once the key is recognised, even when it changes nothing, such
        // as Backspace at offset 0.
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                if (!singleLine()) insertStr("\n"); // title: no newline
                return true;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (hasSel()) {
                    pushUndo("del");
                    deleteSelection();
                    return true;
                }
                if (caret <= 0) return true;
                pushUndo("del");
                // Removes RichText.tagLengthEndingAt characters before the caret, or a single
                // character when that returns 0.
                int del = RichText.tagLengthEndingAt(t, caret);
                if (del == 0) del = 1;
                setTarget(t.substring(0, caret - del) + t.substring(caret));
                caret -= del;
                selAnchor = -1;
                syncPageToCaret();
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (hasSel()) {
                    pushUndo("del");
                    deleteSelection();
                    return true;
                }
                // Delete at the end is consumed but changes nothing. Otherwise it removes
                // RichText.tagLengthAt characters after the caret, or one character, and the caret
                // stays put.
                if (caret >= t.length()) return true;
                pushUndo("del");
                int del = RichText.tagLengthAt(t, caret);
                if (del == 0) del = 1;
                // The end index is capped at the text length.
                setTarget(t.substring(0, caret) + t.substring(Math.min(t.length(), caret + del)));
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                beginMove();
                // Left and right defer to RichText for how far one step moves.
                caret = RichText.stepLeft(t, caret);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                beginMove();
                caret = RichText.stepRight(t, caret);
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                beginMove();
                // Vertical moves can leave the current preview page, so the preview follows the
                // caret afterwards.
                moveVertical(lines, 1);
                syncPageToCaret();
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                beginMove();
                moveVertical(lines, -1);
                syncPageToCaret();
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                beginMove();
                // Home and End use the caret's wrapped line: its srcStart, and its visibleEnd.
                caret = lineAt(lines).srcStart;
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                beginMove();
                caret = lineAt(lines).visibleEnd();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Shift-held movement extends the selection; a bare move clears it. */
    private void beginMove() {
        // Shift keeps or starts the anchor at the caret's current position. A plain move drops the
        // selection.
        if (hasShiftDown()) {
            // Set only on the first shifted move, so further shifted moves extend from the same
            // fixed end.
            if (selAnchor < 0) selAnchor = caret;
        } else {
            selAnchor = -1;
        }
    }

    /**
     * The wrapped line that holds the caret, chosen by RichText.lineIndexOfCaret.
     */
    private RichText.Line lineAt(java.util.List<RichText.Line> lines) {
        return lines.get(RichText.lineIndexOfCaret(lines, caret));
    }

    /**
     * Keeps the horizontal position: takes the caret's x on its current line, then picks the
     * offset nearest that x on the line above or below.
     */
    private void moveVertical(java.util.List<RichText.Line> lines, int dir) {
        int li = RichText.lineIndexOfCaret(lines, caret);
        int targetX = RichText.caretX(font, lines.get(li), caret);
        int nli = li + dir;
        // On the first or last line the caret stays where it is.
        if (nli < 0 || nli >= lines.size()) return; // boundary stop
        caret = RichText.posAtX(font, lines.get(nli), targetX);
    }

    /**
     * Moves the preview to the page showing the caret's line. It matches preview line segments of
     * the current target by srcStart against the start of the caret's wrapped line, so it depends
     * on the preview wrapping at the same CONTENT_W.
     */
    private void syncPageToCaret() {
        if (caretTarget == BookContent.TGT_NONE) return;
        // The layout is rebuilt from the live page so it reflects the edit just made.
        java.util.List<BookContent.Seg> segs = BookContent.build(font, page, chapterTitle(), true, projectName);
        java.util.List<int[]> pages = BookContent.paginate(segs, avail());
        String t = target();
        if (t == null) return;
        // Source offset where the caret's wrapped line begins. It is compared with each segment's
        // srcStart below.
        int caretLineStart = lineAt(RichText.wrap(font, t, BookTheme.CONTENT_W)).srcStart;
        for (int i = 0; i < segs.size(); i++) {
            BookContent.Seg s = segs.get(i);
            if (s.kind != BookContent.LINE || s.target != caretTarget) continue;
            if (s.srcStart == caretLineStart) {
                physPage = BookContent.pageOfSeg(pages, i);
                return;
            }
        }
    }

    /**
     * Shows the first preview segment belonging to the block. If none matches, physPage is
     * unchanged.
     */
    private void jumpToTarget(int blockIndex) {
        java.util.List<BookContent.Seg> segs = BookContent.build(font, page, chapterTitle(), true, projectName);
        java.util.List<int[]> pages = BookContent.paginate(segs, avail());
        for (int i = 0; i < segs.size(); i++) {
            BookContent.Seg s = segs.get(i);
            // Text lines are tied to their block through target, and every other segment kind
            // through blockIndex.
            if ((s.kind == BookContent.LINE && s.target == blockIndex)
                    || (s.kind != BookContent.LINE && s.blockIndex == blockIndex)) {
                physPage = BookContent.pageOfSeg(pages, i);
                return;
            }
        }
    }

    private String chapterTitle() {
        return chapterEditor.getChapter().title;
    }

    /**
     * Content height for pagination. It must come from the same layout and offset of 70 as render
     * and mouseClicked, or page boundaries would differ.
     */
    private int avail() {
        BookTheme.Layout l = BookTheme.single(width, height);
        BookTheme.shiftTo(l, 70);
        return l.contentBottom - l.contentTop;
    }

    // ---- Rendering ----

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Background and page frame go under the widgets. Labels, the preview and the caret are
        // drawn after super.render, so they appear on top.
        renderBackground(gfx, mouseX, mouseY, partialTick);
        BookTheme.Layout l = BookTheme.single(width, height);
        BookTheme.shiftTo(l, 70);
        BookTheme.drawSinglePage(gfx, l);
        // Draws all added widgets, including the toolbar and the block list.
        super.render(gfx, mouseX, mouseY, partialTick);

        int leftPadX = width / 2 - 235;
        gfx.drawString(font, Component.literal("Blocks").withStyle(ChatFormatting.BOLD),
                leftPadX, 40, 0xFFFFFF, false);
        gfx.drawString(font, "Page adv:", leftPadX, 302, 0xFFA0A0A0, false);

        BookDefinition.Block selBlock = block(selected);
        if (idField != null && selBlock != null) {
            gfx.drawString(font, cap(selBlock.type) + " id:", leftPadX, 224, 0xFFFFFF, false);
        }
        if (selBlock != null && "entity".equals(selBlock.type)) {
            gfx.drawString(font,
                    Component.literal("entity id, e.g. minecraft:creeper").withStyle(ChatFormatting.DARK_GRAY),
                    leftPadX, 258, 0xFF808080, false);
        }
        if (selBlock != null && "image".equals(selBlock.type)) {
            gfx.drawString(font,
                    Component.literal("path under assets/textures/").withStyle(ChatFormatting.DARK_GRAY),
                    leftPadX, 280, 0xFF808080, false);
            if (!imageMsg.isEmpty()) {
                gfx.drawString(font, imageMsg, leftPadX, 292,
                        imageMsgError ? 0xFFB00020 : 0xFF3AA655, false);
            }
        }

        // ---- Whole-page flow preview ----
        int lh = font.lineHeight;
        // Rebuilt every frame from the page object, so edits appear as soon as they happen.
        java.util.List<BookContent.Seg> segs = BookContent.build(font, page, chapterTitle(), true, projectName);
        java.util.List<int[]> pages = BookContent.paginate(segs, l.contentBottom - l.contentTop);
        // Clamps the arrow-driven page index into the pages that exist.
        if (physPage < 0) physPage = 0;
        if (physPage >= pages.size()) physPage = pages.size() - 1;

        int caretLineStart = -1;
        RichText.Line caretLine = null;
        // The caret's wrapped line is computed once per frame and matched against segments below
        // to place the blinking caret.
        if (focused) {
            String t = target();
            if (t != null) {
                java.util.List<RichText.Line> tl =
                        RichText.wrap(font, t, BookTheme.CONTENT_W);
                caretLine = tl.get(RichText.lineIndexOfCaret(tl, caret));
                caretLineStart = caretLine.srcStart;
            }
        }

        // Toolbar labels reflect the style at the focused text block's caret.
        if (fmtB != null) {
            RichText.StyleState st = (focused && caretTarget >= 0 && isTextBlock(caretTarget))
                    ? caretStyle() : new RichText.StyleState();
            // An active style is shown in gold together with its own formatting code.
            fmtB.setMessage(Component.literal(st.bold ? "§6§lB" : "B"));
            fmtI.setMessage(Component.literal(st.italic ? "§6§oI" : "I"));
            fmtU.setMessage(Component.literal(st.underline ? "§6§nU" : "U"));
            fmtC.setMessage(Component.literal(st.color != -1 ? "§6C" : "C"));
            fmtLink.setMessage(Component.literal(st.link != null ? "§6Link" : "Link"));
            fmtF.setMessage(Component.literal(st.font != null ? "§6F" : "F"));
        }

        // Clips preview drawing to the content column, extended one line height below the bottom.
        gfx.enableScissor(l.leftContentX, l.contentTop - 1,
                l.leftContentX + BookTheme.CONTENT_W + 1, l.contentBottom + lh);
        int[] range = pages.get(physPage);
        int y = l.contentTop;
        for (int i = range[0]; i < range[1]; i++) {
            BookContent.Seg s = segs.get(i);
            // Shades every segment of the selected block, whether a text line or another kind.
            boolean selSeg = selected >= 0
                    && ((s.kind == BookContent.LINE && s.target == selected)
                    || (s.kind != BookContent.LINE && s.blockIndex == selected));
            if (selSeg) {
                gfx.fill(l.leftContentX - 2, y - 1,
                        l.leftContentX + BookTheme.CONTENT_W + 1, y + s.height - 1, 0x22000000);
            }
            // Highlight the selected range in the focused target's text line.
            if (hasSel() && s.kind == BookContent.LINE
                    && s.target == caretTarget && s.rich != null) {
                // Limits the selection to this line's source range. A line with no overlap draws
                // no highlight.
                int sa = Math.max(selMin(), s.rich.srcStart);
                int sb = Math.min(selMax(), s.rich.visibleEnd());
                if (sa < sb) {
                    int xa = l.leftContentX + RichText.caretX(font, s.rich, sa);
                    int xb = l.leftContentX + RichText.caretX(font, s.rich, sb);
                    // At least 2 px wide, so a selection covering only zero-width tag characters
                    // still shows.
                    gfx.fill(xa, y - 1, Math.max(xb, xa + 2), y + lh - 1, 0x5533507A);
                }
            }
            // Empty text area shows an italic placeholder (until focused there).
            if (s.kind == BookContent.LINE && s.text.isEmpty() && isPlaceholder(s)) {
                gfx.drawString(font,
                        Component.literal(s.target == BookContent.TGT_TITLE ? "Title…" : "Text…")
                                .withStyle(ChatFormatting.ITALIC),
                        l.leftContentX, y, BookTheme.INK_SOFT, false);
            } else {
                BookContent.draw(gfx, font, Minecraft.getInstance().level, s,
                        l.leftContentX, y, projectName, null);
            }
            // The caret blinks with a one-second period: on for 500 ms, off for 500 ms.
            if (focused && caretLine != null && s.kind == BookContent.LINE
                    && s.target == caretTarget && s.srcStart == caretLineStart
                    && (System.currentTimeMillis() / 500) % 2 == 0) {
                int cxp = l.leftContentX + RichText.caretX(font, caretLine, caret);
                gfx.fill(cxp, y - 1, cxp + 1, y + lh - 1, BookTheme.CARET);
            }
            y += s.height;
        }
        gfx.disableScissor();

        if (pageLabel != null) {
            pageLabel.setMessage(Component.literal((physPage + 1) + " / " + pages.size()));
        }

        renderFlash(gfx);
    }

    /**
     * An empty line shows its placeholder unless the caret is in that same target, where the caret
     * is drawn alone. Lines not tied to the title or a block never use a placeholder.
     */
    private boolean isPlaceholder(BookContent.Seg s) {
        if (s.target == BookContent.TGT_TITLE) return !focused || caretTarget != BookContent.TGT_TITLE;
        if (s.target >= 0) return !focused || caretTarget != s.target;
        return false;
    }

    /**
     * Clicks inside the content column go to the preview and are always consumed, so they never
     * reach the widgets. The segment under the cursor is found by adding up segment heights down
     * the current page, and a click below the last segment drops the text focus.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        BookTheme.Layout l = BookTheme.single(width, height);
        BookTheme.shiftTo(l, 70);
        int x = l.leftContentX;
        if (mouseX >= x && mouseX <= x + BookTheme.CONTENT_W
                && mouseY >= l.contentTop && mouseY <= l.contentBottom) {
            java.util.List<BookContent.Seg> segs =
                    BookContent.build(font, page, chapterTitle(), true, projectName);
            java.util.List<int[]> pages = BookContent.paginate(segs, l.contentBottom - l.contentTop);
            // Clamped here as well, in case the content has shrunk since the last render.
            if (physPage >= pages.size()) physPage = pages.size() - 1;
            int[] range = pages.get(physPage);
            int y = l.contentTop;
            for (int i = range[0]; i < range[1]; i++) {
                BookContent.Seg s = segs.get(i);
                if (mouseY >= y && mouseY < y + s.height) {
                    clickSeg(s, (int) (mouseX - x));
                    return true;
                }
                y += s.height;
            }
            // Empty space under the page content clears the caret.
            focused = false;
            caretTarget = BookContent.TGT_NONE;
            return true;
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // When a widget click focuses an EditBox, typing belongs to that box, so preview text
        // focus ends.
        if (handled && getFocused() instanceof EditBox) focused = false;
        return handled;
    }

    /**
     * Decides what a preview click does from the kind of segment it hit.
     */
    private void clickSeg(BookContent.Seg s, int relX) {
        if (s.kind == BookContent.LINE && (s.target == BookContent.TGT_TITLE || s.target >= 0)) {
            boolean sameTarget = caretTarget == s.target;
            caretTarget = s.target;
            caret = s.rich != null ? RichText.posAtX(font, s.rich, relX) : s.srcStart;
            // Shift-click on the same target extends an existing selection. Otherwise the anchor
            // moves to the caret, so a following drag selects from here.
            selAnchor = (hasShiftDown() && sameTarget && selAnchor >= 0) ? selAnchor : caret;
            dragSelecting = true;
            focused = true;
            selected = (s.target >= 0) ? s.target : -1; // title caret -> title area, not a block form
            rebuild();
        } else if (s.kind != BookContent.LINE) {
            // Clicking an item, image or other non-text segment selects its block and opens that
            // block's form.
            selected = s.blockIndex;
            caretTarget = BookContent.TGT_NONE;
            focused = false;
            rebuild();
        } else {
            focused = false;
            caretTarget = BookContent.TGT_NONE;
            selAnchor = -1;
        }
    }

    /**
     * Set by a click on an editable line and cleared on mouse release. It gates drag selection.
     */
    private boolean dragSelecting;

    /**
     * Shortcuts apply only while a target has text focus. Everything else, Esc included, goes to
     * Screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (focused && target() != null) {
            if (hasControlDown()) {
                String t = target();
                // Ctrl+Shift+Z must be checked before plain Ctrl+Z, or it would undo.
                if (keyCode == GLFW.GLFW_KEY_Z && hasShiftDown()) { redo(); return true; }
                if (keyCode == GLFW.GLFW_KEY_Z) { undo(); return true; }
                if (keyCode == GLFW.GLFW_KEY_Y) { redo(); return true; }
                // Select all: anchor at 0, caret at the end.
                if (keyCode == GLFW.GLFW_KEY_A) { selAnchor = 0; caret = t.length(); return true; }
                if (keyCode == GLFW.GLFW_KEY_C && hasSel()) {
                    minecraft.keyboardHandler.setClipboard(t.substring(selMin(), selMax())); return true;
                }
                if (keyCode == GLFW.GLFW_KEY_X && hasSel()) {
                    minecraft.keyboardHandler.setClipboard(t.substring(selMin(), selMax()));
                    // Cut records a "del" step before deleting and saves at once, like paste.
                    pushUndo("del"); deleteSelection(); apply(); return true;
                }
                if (keyCode == GLFW.GLFW_KEY_V) {
                    String clip = minecraft.keyboardHandler.getClipboard();
                    if (clip != null && !clip.isEmpty()) {
                        insertStr(clip);
                        apply();
                    }
                    return true;
                }
            }
            if (keyCode == GLFW.GLFW_KEY_SPACE) return true; // charTyped inserts it
            if (editKey(keyCode)) return true;
        }
        // Unhandled keys reach Screen, where Esc leads to onClose and so to a save.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends any drag selection, wherever the release happens.
        dragSelecting = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Drag selection only uses the left button, only after a click on an editable line, and
        // only while text is focused.
        if (dragSelecting && button == 0 && focused) {
            dragCaretTo(mouseX, mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    /** Extend the text selection to the char under the drag position. */
    private void dragCaretTo(double mouseX, double mouseY) {
        // Moves only the caret. The anchor set by clickSeg stays, so the selection grows or
        // shrinks. Dragging over another target's lines, or outside any line, changes nothing.
        BookTheme.Layout l = BookTheme.single(width, height);
        BookTheme.shiftTo(l, 70);
        int x = l.leftContentX;
        java.util.List<BookContent.Seg> segs =
                BookContent.build(font, page, chapterTitle(), true, projectName);
        java.util.List<int[]> pages = BookContent.paginate(segs, l.contentBottom - l.contentTop);
        // Returns when the stored page index is past the end.
        if (physPage >= pages.size()) return;
        int[] range = pages.get(physPage);
        int y = l.contentTop;
        for (int i = range[0]; i < range[1]; i++) {
            BookContent.Seg seg = segs.get(i);
            if (seg.kind == BookContent.LINE && seg.target == caretTarget
                    && mouseY >= y && mouseY < y + seg.height && seg.rich != null) {
                // Caret offset under the pointer on this wrapped line.
                caret = RichText.posAtX(font, seg.rich, (int) (mouseX - x));
                return; // selection stays anchored
            }
            y += seg.height;
        }
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Control characters below 32 and DEL are not inserted. Enter, Backspace and the other
        // edit keys arrive through keyPressed instead.
        if (focused && target() != null && c >= 32 && c != 127) {
            insertStr(String.valueOf(c));
            return true;
        }
        return super.charTyped(c, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls the block list only when it overflows and the pointer is over the left panel.
        // Example: with 9 blocks the scroll stays within 0 to 3.
        if (page.blocks.size() > LIST_ROWS && mouseX < width / 2 - 80) {
            // One row per scroll event in the direction opposite scrollY, so scrolling up moves
            // the list window up.
            int next = blockScroll - (int) Math.signum(scrollY);
            next = Math.max(0, Math.min(page.blocks.size() - LIST_ROWS, next));
            if (next != blockScroll) {
                blockScroll = next;
                rebuild();
            }
            // Consumed even when the scroll is already at a limit.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Plain translucent black dim with alpha 0x99.
        gfx.fill(0, 0, width, height, 0x99000000);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the editor is open.
        return false;
    }

    /** Back and Esc alike apply the page, saving the book, before returning to the chapter. */
    @Override
    public void onClose() {
        // Applying before switching screens saves the title and any pending id-box edit.
        apply();
        minecraft.setScreen(chapterEditor);
    }

    private static String cap(String s) {
        // Upper-cases only the first character: "image" becomes "Image", null becomes "" and ""
        // stays "".
        return (s == null || s.isEmpty()) ? (s == null ? "" : s)
                : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
