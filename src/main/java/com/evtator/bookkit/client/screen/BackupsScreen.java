/*
 * Lists one book's backup files, decodes each and shows up to seven of them at a time as restore
 * buttons, with a footer Back button. The fields files, labels and parsed are parallel lists
 * filled together by scan, and build reads them along with scroll to lay out the buttons, so scan
 * must run before build. A restore copies the chosen backup's content onto the live book, saves it
 * through ClientProjectActions.saveBook, refreshes the editor and then rescans and rebuilds.
 * Status text set by restore is drawn by renderPanelContents.
 */
package com.evtator.bookkit.client.screen;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.client.ClientProjectActions;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Restore a book from its backups. Each backup is a full, self-contained book in our format:
 * restoring decodes it and copies its content onto THIS book (keeping its id), then re-saves —
 * so the current state is backed up first and the restore itself is undoable.
 */
public class BackupsScreen extends BookKitBaseScreen {

    private static final Gson GSON = new Gson();

    private static final int ROWS_VISIBLE = 7;
    private static final int ROW_H = 18;
    /**
     * ROW_STEP is larger than ROW_H, which leaves a 3-pixel gap between stacked buttons.
     */
    private static final int ROW_STEP = 21;

    private final BookEditorScreen editor;
    private final String projectName;
    private final BookDefinition book;

    // Newest first; [i] of each list describes the same backup.
    private final List<Path> files = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<BookDefinition> parsed = new ArrayList<>();
    /**
     * Index of the first visible row; build clamps it to the range 0 to size minus ROWS_VISIBLE.
     */
    private int scroll;
    private String status = "";
    private boolean statusError;

    public BackupsScreen(BookEditorScreen editor, String projectName, BookDefinition book) {
        super(Component.literal("Backups: " + book.id), editor);
        this.editor = editor;
        this.projectName = projectName;
        this.book = book;
        this.panelW = 340;
        this.panelH = 260;
    }

    @Override
    protected void init() {
        super.init();
        // build reads the lists that scan fills, so this order is required.
        scan();
        build();
    }

    /** Newest-first list (the filename timestamp sorts lexically). Corrupt copies are shown, not hidden. */
    private void scan() {
        files.clear();
        labels.clear();
        parsed.clear();
        Path dir = BookStore.getBackupsDir(projectName, book.id);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> found = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .toList();
            for (Path file : found) {
                BookDefinition backup = null;
                try {
                    backup = GSON.fromJson(Files.readString(file), BookDefinition.class);
                    // A parse failure or a non-null validate() result stores null at this index,
                    // so the three lists stay aligned by position.
                    if (backup == null || backup.validate() != null) backup = null;
                } catch (Exception ignored) {
                }
                files.add(file);
                parsed.add(backup);
                labels.add(label(file, backup));
            }
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not list backups: {}", e.toString());
        }
    }

    private String label(Path file, BookDefinition backup) {
        String stamp = prettyStamp(file.getFileName().toString());
        if (backup == null) return stamp + "  (unreadable)";
        int pages = 0;
        // Counts pages across all chapters; two chapters with 3 and 4 pages give "(2 ch, 7 pg)".
        for (BookDefinition.Chapter ch : backup.chapters) pages += ch.pages.size();
        return stamp + "  (" + backup.chapters.size() + " ch, " + pages + " pg)";
    }

    /** yyyyMMdd-HHmmss -> yyyy-MM-dd HH:mm:ss; anything else shown raw. */
    private String prettyStamp(String fileName) {
        // For "12345678-123456.json" this yields "1234-56-78 12:34:56"; it needs at least 15
        // characters with a dash at position 8.
        if (fileName.length() >= 15 && fileName.charAt(8) == '-') {
            String d = fileName.substring(0, 8);
            String t = fileName.substring(9, 15);
            if (d.chars().allMatch(Character::isDigit) && t.chars().allMatch(Character::isDigit)) {
                return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8)
                        + " " + t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
            }
        }
        return fileName.replace(".json", "");
    }

    private void build() {
        clearWidgets();
        int innerLeft = panelX + 12;
        int innerRight = panelX + panelW - 12;
        int total = files.size();
        // With 10 backups and scroll at 5, the clamp sets scroll to 3, so count is min(7, 7) = 7
        // and rows 3 through 9 are shown.
        if (scroll > Math.max(0, total - ROWS_VISIBLE)) scroll = Math.max(0, total - ROWS_VISIBLE);
        int count = Math.min(ROWS_VISIBLE, total - scroll);
        int listY = panelY + 40;
        for (int i = 0; i < count; i++) {
            final int idx = scroll + i;
            Button restore = Button.builder(Component.literal(labels.get(idx)),
                    b -> restore(idx))
                    .bounds(innerLeft, listY + i * ROW_STEP, innerRight - innerLeft, ROW_H).build();
            // Unreadable backups still get a row, but their button is disabled.
            restore.active = parsed.get(idx) != null;
            addRenderableWidget(restore);
        }
        int footerY = panelY + panelH - 26;
        addRenderableWidget(Button.builder(Component.literal("Back"),
                b -> onClose()).bounds(width / 2 - 43, footerY, 86, 20).build());
    }

    /** Apply a backup's content onto the live book, save it and refresh the editor. */
    private void restore(int idx) {
        // A null here covers both an out-of-range index and a backup that failed to parse or
        // validate.
        BookDefinition backup = idx >= 0 && idx < parsed.size() ? parsed.get(idx) : null;
        if (backup == null) {
            status = "This backup cannot be restored.";
            statusError = true;
            return;
        }
        // keep the id, take the backup's content
        book.title = backup.title;
        book.subtitle = backup.subtitle;
        book.author = backup.author;
        book.layout = backup.layout;
        book.landingText = backup.landingText;
        book.itemName = backup.itemName;
        book.itemGlow = backup.itemGlow;
        book.theme = backup.theme;
        book.chapters = backup.chapters;
        book.formatVersion = backup.formatVersion;
        book.tidCounter = backup.tidCounter;
        // The save itself backs up the pre-restore book, so the restore is undoable too.
        ClientProjectActions.saveBook(projectName, book.id, GSON.toJson(book));
        editor.refresh();
        status = "Restored " + prettyStamp(files.get(idx).getFileName().toString())
                + " (previous state was backed up).";
        statusError = false;
        // Rescanning picks up any backup files written since init and rebuilds the buttons from
        // the new list.
        scan();
        build();
    }

    @Override
    protected void renderPanelContents(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        int innerLeft = panelX + 12;
        int innerRight = panelX + panelW - 12;

        gfx.drawString(font, "Click a backup to restore it.", innerLeft, panelY + 24, 0xFFA0A0A0, false);
        if (files.isEmpty()) {
            gfx.drawString(font, "No backups yet. They are created automatically on save.",
                    innerLeft, panelY + 46, 0xFFFFFF, false);
        }
        if (files.size() > ROWS_VISIBLE) {
            // With 10 backups and scroll at 3, this reads "4 - 10 / 10".
            gfx.drawCenteredString(font, Component.literal((scroll + 1) + " - "
                    + Math.min(scroll + ROWS_VISIBLE, files.size()) + " / " + files.size()),
                    panelX + panelW / 2, panelY + panelH - 56, 0xFFA0A0A0);
        }
        if (!status.isEmpty()) {
            gfx.drawString(font, trimTo(status, innerRight - innerLeft),
                    innerLeft, panelY + panelH - 44, statusError ? 0xFFFF6E6E : 0xFF6EE08A, false);
        }
    }

    private String trimTo(String s, int width) {
        if (font.width(s) <= width) return s;
        int i = s.length();
        while (i > 0 && font.width(s.substring(0, i) + "...") > width) i--;
        return s.substring(0, Math.max(0, i)) + "...";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (files.size() > ROWS_VISIBLE) {
            // Each wheel event moves by one row through signum, and a positive scrollY moves
            // toward newer entries. With 9 backups the result is clamped to the range 0 to 2.
            int next = Math.max(0, Math.min(files.size() - ROWS_VISIBLE, scroll - (int) Math.signum(scrollY)));
            if (next != scroll) {
                scroll = next;
                build();
                return true;
            }
        }
        // Reached when the whole list fits, or when scroll is already at a limit.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
