/*
 * Checks BookStore's save, load and list against a fresh temporary game folder. Before each test
 * it points FML's paths there and creates the workspace 'proj' for author 'dev'. The tests pin
 * down when a backup is written, how many are kept, and that invalid books are neither saved nor
 * listed.
 */
package com.evtator.bookkit.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.core.WorkspaceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookStoreTest {

    @TempDir
    Path gameDir;

    @BeforeEach
    void setUp() {
        // The TempDir field is new for each test, so every test starts with an empty workspace and
        // no backups.
        FMLPaths.loadAbsolutePaths(gameDir);
        WorkspaceManager.create("dev", "proj");
    }

    /**
     * Counts the files in the book's backup folder, treating a folder that does not exist yet as
     * zero.
     */
    private long backups() throws Exception {
        Path dir = BookStore.getBackupsDir("proj", "book");
        if (!Files.isDirectory(dir)) return 0;
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }

    @Test
    void onlyAChangedSaveIsBackedUpAndTheBackupHoldsThePreviousState() throws Exception {
        BookDefinition book = BookDefinition.create("book", "First", "dev");
        assertTrue(BookStore.save("proj", book).success);
        // Neither the first save nor a second save of unchanged content writes a backup.
        assertTrue(BookStore.save("proj", book).success);
        assertEquals(0, backups());

        book.title = "Second";
        // The changed title causes one backup, and that backup holds the file as it was before
        // this save.
        BookStore.save("proj", book);
        assertEquals(1, backups());
        try (Stream<Path> files = Files.list(BookStore.getBackupsDir("proj", "book"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("\"First\""));
        }
        assertEquals("Second", BookStore.load("proj", "book").title);
    }

    @Test
    void backupsArePrunedToTheNewestTen() throws Exception {
        BookDefinition book = BookDefinition.create("book", "T0", "dev");
        BookStore.save("proj", book);
        // There are fourteen saves in all. Each of the thirteen changed saves backs up the
        // previous title, giving T0 to T12. Keeping the newest ten leaves T3 to T12, so T2 must be
        // gone.
        for (int i = 1; i <= 13; i++) {
            // Backups are named by the millisecond; a pause keeps their names in time order.
            Thread.sleep(2);
            book.title = "T" + i;
            BookStore.save("proj", book);
        }
        assertEquals(10, backups());
        try (Stream<Path> files = Files.list(BookStore.getBackupsDir("proj", "book"))) {
            assertFalse(files.anyMatch(f -> {
                try {
                    return Files.readString(f).contains("\"T2\"");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @Test
    void anInvalidBookIsNotWrittenAndInvalidFilesAreNotListed() throws Exception {
        BookDefinition book = BookDefinition.create("book", "Fine", "dev");
        BookStore.save("proj", book);
        book.title = "";
        // Validation fails before anything is written, so the file on disk keeps 'Fine'.
        assertEquals("Book title is required.", BookStore.save("proj", book).message);
        assertEquals("Fine", BookStore.load("proj", "book").title);

        // This file's id 'x' is under three characters, so it fails validation and list returns
        // only 'book'.
        Files.writeString(BookStore.getBooksDir("proj").resolve("bad.json"), "{\"id\":\"x\",\"title\":\"T\"}");
        assertEquals(1, BookStore.list("proj").size());
    }
}
