/*
 * This screen lists one project's books as rows of open, duplicate and delete buttons, showing at
 * most six rows at once and scrolling one row at a time. init loads the books from BookStore
 * sorted by id, then rebuildList throws away every widget and recreates them from the books list
 * and the scroll offset. Any change to either of those must be followed by rebuildList.
 * Duplicating saves a renamed copy, copies its translation keys in each language JSON file and
 * appends the copy to the local list. onBookChanged reloads everything from the store.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.client.BookLang;
import com.evtator.bookkit.client.ClientProjectActions;
import com.evtator.bookkit.core.WorkspaceManager;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Every book of one project, with create / duplicate / delete / open. The
 * list is loaded from {@link BookStore} and rebuilt from it on demand.
 */
public class BookListScreen extends BookKitBaseScreen {

    /**
     * Number of book rows shown at once; scroll then ranges from 0 to books.size() - ROWS_VISIBLE.
     */
    private static final int ROWS_VISIBLE = 6;
    private static final int ROW_H = 20;
    private static final int ROW_GAP = 3;

    private final String projectName;
    private final List<BookDefinition> books = new ArrayList<>();
    /**
     * Index in books of the top visible row.
     */
    private int scroll = 0;

    public BookListScreen(ProjectScreen parent, String projectName) {
        super(Component.literal("Books — " + projectName), parent);
        this.projectName = projectName;
    }

    @Override
    protected void init() {
        super.init();
        loadBooks();
        rebuildList();
    }

    private void loadBooks() {
        books.clear();
        books.addAll(BookStore.list(projectName));
        // Sorting by id fixes the row order, but copies appended by duplicateBook stay at the end
        // until the next reload.
        books.sort(Comparator.comparing(b -> b.id));
    }

    private void rebuildList() {
        // This also removes the scroll and footer buttons, so every widget is added again below.
        clearWidgets();
        int centerX = width / 2;
        int listW = 196;
        int delW = 20;
        int dupW = 20;
        // Centres the list, duplicate and delete columns plus two 4 px gaps: (196 + 20 + 20 + 8) /
        // 2 = 122, so listX = centerX - 122.
        int listX = centerX - (listW + dupW + delW + 8) / 2;
        int listY = panelY + 40;

        // Pulls scroll back when books were removed, so the last page is full and no top book is
        // left hidden; fewer than ROWS_VISIBLE rows remain only when the whole list is shorter.
        scroll = Math.max(0, Math.min(scroll, books.size() - ROWS_VISIBLE));
        // For example, 4 books at scroll 0 give 4 rows, and 10 books at scroll 4 give 6 rows
        // (indices 4 to 9).
        int rowCount = Math.min(ROWS_VISIBLE, books.size() - scroll);
        for (int i = 0; i < rowCount; i++) {
            int idx = scroll + i;
            BookDefinition book = books.get(idx);
            int rowY = listY + i * (ROW_H + ROW_GAP);

            addRenderableWidget(Button.builder(
                    Component.literal(book.title + " §8(" + book.id + ")"),
                    btn -> {
                        // Reloads by id instead of passing the row's object; if the load returns
                        // null the click does nothing.
                        BookDefinition fresh = BookStore.load(projectName, book.id);
                        if (fresh != null) minecraft.setScreen(new BookEditorScreen(this, projectName, fresh));
                    }
            ).bounds(listX, rowY, listW, ROW_H).build());

            addRenderableWidget(Button.builder(
                    Component.literal("⧉"),
                    btn -> duplicateBook(book.id)
            ).bounds(listX + listW + 4, rowY, dupW, ROW_H).build());

            addRenderableWidget(Button.builder(
                    Component.literal("X").withStyle(ChatFormatting.RED),
                    btn -> minecraft.setScreen(new ConfirmDeleteBookScreen(this, projectName, book.id, book.title))
            ).bounds(listX + listW + dupW + 8, rowY, delW, ROW_H).build());
        }

        // Scroll arrows appear only when the list is longer than the visible rows.
        if (books.size() > ROWS_VISIBLE) {
            // The delete column ends at listX + 244, so the arrows sit 4 px to its right, at listX
            // + 248.
            int sX = listX + listW + dupW + delW + 12;
            Button up = Button.builder(Component.literal("\u25B2"), b -> {
                if (scroll > 0) { scroll--; rebuildList(); }
            }).bounds(sX, listY, 18, ROW_H).build();
            up.active = scroll > 0;
            addRenderableWidget(up);

            // Lines up with the last visible row: listY + 23 * 5 = listY + 115.
            Button down = Button.builder(Component.literal("\u25BC"), b -> {
                if (scroll + ROWS_VISIBLE < books.size()) { scroll++; rebuildList(); }
            }).bounds(sX, listY + (ROW_H + ROW_GAP) * (ROWS_VISIBLE - 1), 18, ROW_H).build();
            down.active = scroll + ROWS_VISIBLE < books.size();
            addRenderableWidget(down);
        }

        // The footer sits 30 px above the bottom of the panel.
        int footerY = panelY + panelH - 30;
        addRenderableWidget(Button.builder(Component.literal("+ New Book"),
                btn -> minecraft.setScreen(new NewBookScreen(this, projectName)))
                .bounds(centerX - 102, footerY, 100, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Back"), btn -> onClose())
                .bounds(centerX + 2, footerY, 100, 20).build());
    }

    /**
     * Duplicates a book under a free id and copies its translation keys in
     * every language file to the new id, so the copy does not share the
     * original's translations.
     */
    private void duplicateBook(String bookId) {
        BookDefinition source = BookStore.load(projectName, bookId);
        // A missing book, or one whose validate result is non-null, is silently not duplicated.
        if (source == null || source.validate() != null) return;
        // No copy is made when all 50 candidate ids are taken.
        String newId = freeId(bookId);
        if (newId == null) return;
        // The old id is kept because the translation keys are found under it.
        String oldId = source.id;
        source.id = newId;
        source.title = source.title + " (Copy)";
        ClientProjectActions.saveBook(projectName, newId,
                new GsonBuilder().setPrettyPrinting().create().toJson(source));
        // The translation copy runs after the save; its failures are only logged and do not undo
        // the saved book.
        duplicateLang(oldId, newId);
        books.add(source);
        rebuildList();
    }

    /** Next free book id for a copy: prefer the "{@code _copy}" suffix, walk up on collision. */
    private String freeId(String baseId) {
        // Ids already in the list are checked here; each candidate is also checked against the
        // store below.
        Set<String> taken = new HashSet<>();
        for (BookDefinition b : books) taken.add(b.id);
        // The base is cut to 32 characters before the suffix is added. For example, "intro" yields
        // "intro_copy", then "intro_copy2", up to "intro_copy50".
        String base = baseId.length() > 32 ? baseId.substring(0, 32) : baseId;
        for (int i = 0; i < 50; i++) {
            String candidate = i == 0 ? base + "_copy" : base + "_copy" + (i + 1);
            if (!taken.contains(candidate) && BookStore.load(projectName, candidate) == null) return candidate;
        }
        return null;
    }

    /** Keys of the old book are duplicated for the new id in every language file. */
    private void duplicateLang(String oldId, String newId) {
        try {
            var info = WorkspaceManager.loadProject(projectName);
            // The key namespace is the project's modId, or the project name when modId is missing
            // or blank.
            String ns = info != null && info.modId != null && !info.modId.isBlank() ? info.modId : projectName;
            // The trailing dot stops keys of the book "intro" from matching keys of "intro2".
            String oldPrefix = "bookkit." + ns + "." + oldId + ".";
            String newPrefix = "bookkit." + ns + "." + newId + ".";
            var dir = BookLang.langDir(projectName);
            // Without a language directory there is nothing to copy.
            if (!java.nio.file.Files.isDirectory(dir)) return;
            var gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.list(dir)) {
                for (var file : (Iterable<java.nio.file.Path>) stream::iterator) {
                    if (!file.getFileName().toString().endsWith(".json")) continue;
                    var entries = BookLang.loadLangFile(file);
                    // Keys are read from entries while out is written. The TreeMap writes keys in
                    // sorted order, and any existing key under the new prefix is overwritten.
                    var out = new java.util.TreeMap<String, String>(entries);
                    boolean changed = false;
                    for (var e : entries.entrySet()) {
                        if (e.getKey().startsWith(oldPrefix)) {
                            out.put(newPrefix + e.getKey().substring(oldPrefix.length()), e.getValue());
                            changed = true;
                        }
                    }
                    // A file is rewritten only when it held at least one key of the old book.
                    if (changed) java.nio.file.Files.writeString(file, gson.toJson(out));
                }
            }
        } catch (Exception e) {
            // Any I/O or parse error ends the copy here, and files already rewritten stay changed.
            Bookkit.LOGGER.warn("[BookKit] Could not duplicate translations: {}", e.toString());
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (books.size() > ROWS_VISIBLE) {
            // Only the sign of the wheel delta counts: scrollY = 3 moves up one row, and scrollY =
            // -0.5 moves down one row.
            int newScroll = scroll - (int) Math.signum(scrollY);
            newScroll = Math.max(0, Math.min(books.size() - ROWS_VISIBLE, newScroll));
            if (newScroll != scroll) { scroll = newScroll; rebuildList(); }
            // The event is consumed even when the list is already at a limit.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (books.isEmpty()) {
            gfx.drawCenteredString(font, Component.literal("No books yet — click + New Book").withStyle(ChatFormatting.GRAY),
                    width / 2, panelY + 80, 0xFFFFFF);
        } else {
            gfx.drawCenteredString(font, Component.literal(books.size() + " book(s)").withStyle(ChatFormatting.GRAY),
                    width / 2, panelY + 24, 0xFFFFFF);
        }
    }

    /**
     * Reloads from the store and rebuilds, which also puts appended copies back into id order.
     */
    public void onBookChanged() {
        loadBooks();
        rebuildList();
    }
}
