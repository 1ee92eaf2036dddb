/*
 * Reads and writes book definitions as pretty-printed JSON files in a project's workspace folder.
 * list loads every valid book in file-name order, and load reads one by id. save validates the
 * book and skips the write when its JSON equals the file on disk. Otherwise save snapshots the old
 * file through backupExisting and then overwrites it. Backups go to a per-book folder with
 * timestamped names, and after each copy pruneBackups deletes the oldest beyond MAX_BACKUPS.
 */
package com.evtator.bookkit.book;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.core.WorkspaceManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Workspace-side persistence for books.
 * Books are standalone JSON files at
 * {@code <workspace>/bookkit/books/<id>.json}; every save is validated by
 * {@link BookDefinition#validate()} so an invalid book is never written.
 */
public final class BookStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Automatic snapshots kept per book; older ones are pruned after every overwrite. */
    private static final int MAX_BACKUPS = 10;

    /**
     * Fields run from year down to millisecond, so sorting file names as strings orders backups by
     * creation time.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private BookStore() {}

    public static Path getBooksDir(String projectName) {
        return WorkspaceManager.getWorkspacePath(projectName).resolve("bookkit").resolve("books");
    }

    /** Automatic pre-overwrite snapshots: {@code <workspace>/bookkit/backups/<bookId>/*.json}. */
    public static Path getBackupsDir(String projectName, String bookId) {
        return WorkspaceManager.getWorkspacePath(projectName).resolve("bookkit").resolve("backups").resolve(bookId);
    }

    public static List<BookDefinition> list(String projectName) {
        List<BookDefinition> result = new ArrayList<>();
        Path dir = getBooksDir(projectName);
        // A project without a books folder yields an empty list instead of an error.
        if (!Files.isDirectory(dir)) {
            return result;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            // Sorted paths give a stable order by file name; files not ending in .json are
            // ignored.
            for (Path file : (Iterable<Path>) stream.sorted()::iterator) {
                if (!file.getFileName().toString().endsWith(".json")) {
                    continue;
                }
                try {
                    BookDefinition book = GSON.fromJson(Files.readString(file), BookDefinition.class);
                    // Books that parse but fail validation are dropped without a log line, unlike
                    // parse failures.
                    if (book != null && book.validate() == null) {
                        result.add(book);
                    }
                } catch (Exception e) {
                    Bookkit.LOGGER.warn("[BookKit] Could not parse book {}", file.getFileName());
                }
            }
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Failed to list books for " + projectName, e);
        }
        return result;
    }

    public static SaveResult save(String projectName, BookDefinition book) {
        // Validation runs before any disk access, so an invalid book leaves the folder untouched.
        String validation = book.validate();
        if (validation != null) {
            return SaveResult.failure(validation);
        }
        try {
            Path dir = getBooksDir(projectName);
            Files.createDirectories(dir);
            Path file = dir.resolve(book.id + ".json");
            String json = GSON.toJson(book);

            if (Files.isRegularFile(file)) {
                String existing = null;
                // An unreadable existing file leaves existing null, which never equals the new
                // JSON, so the file is backed up and overwritten.
                try {
                    existing = Files.readString(file);
                } catch (IOException ignored) {
                }
                // Unchanged content neither rewrites the file nor creates a backup.
                if (json.equals(existing)) {
                    return SaveResult.success();
                }
                // The backup is taken only when content differs and before the write, so it holds
                // the previous version.
                backupExisting(projectName, book.id, file);
            }

            Files.writeString(file, json);
            return SaveResult.success();
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Failed to save book " + book.id, e);
            return SaveResult.failure(e.getMessage());
        }
    }

    /** Snapshots an existing book file before it is overwritten. Never throws. */
    public static void backupExisting(String projectName, String bookId, Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            Path backupDir = getBackupsDir(projectName, bookId);
            Files.createDirectories(backupDir);
            String stamp = LocalDateTime.now().format(BACKUP_TIMESTAMP);
            Path target = backupDir.resolve(stamp + ".json");
            // Two saves within the same millisecond get a numbered suffix instead of colliding.
            int counter = 1;
            while (Files.exists(target)) {
                target = backupDir.resolve(stamp + "_" + counter + ".json");
                counter++;
            }
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            // Pruning runs after each copy, so once it succeeds the folder holds at most
            // MAX_BACKUPS files.
            pruneBackups(backupDir);
        } catch (Exception e) {
            // A failed backup must never block the save it protects.
            Bookkit.LOGGER.warn("[BookKit] Backup of book '{}' failed: {}", bookId, e.toString());
        }
    }

    private static void pruneBackups(Path backupDir) {
        try (Stream<Path> stream = Files.list(backupDir)) {
            // Timestamp-prefixed names sort chronologically.
            List<Path> backups = stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()))
                    .toList();
            // Deletes the oldest files beyond the limit: with 12 backups indices 0 and 1 go and
            // the newest 10 stay; with 10 or fewer the loop does nothing.
            for (int i = 0; i < backups.size() - MAX_BACKUPS; i++) {
                Files.deleteIfExists(backups.get(i));
            }
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Backup pruning failed: {}", e.toString());
        }
    }

    public static BookDefinition load(String projectName, String bookId) {
        // The id must be 3 to 40 lowercase letters, digits or underscores, so it can't contain
        // slashes or dots. Anything else returns null without touching the disk.
        if (bookId == null || !bookId.matches("[a-z0-9_]{3,40}")) {
            return null;
        }
        Path file = getBooksDir(projectName).resolve(bookId + ".json");
        if (!Files.exists(file)) {
            return null;
        }
        try {
            // Unlike list, the loaded book is not validated here, and a file holding JSON null
            // returns null.
            return GSON.fromJson(Files.readString(file), BookDefinition.class);
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not parse book {}", file.getFileName());
            return null;
        }
    }

    /**
     * Outcome of save: success carries a fixed confirmation message, and failure carries the
     * validation error or the I/O exception message.
     */
    public static class SaveResult {
        public final boolean success;
        public final String message;

        private SaveResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static SaveResult success() {
            return new SaveResult(true, "Book saved.");
        }

        public static SaveResult failure(String message) {
            return new SaveResult(false, message);
        }
    }
}
