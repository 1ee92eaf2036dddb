package com.evtator.bookkit.client;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.AuthorConfig;
import com.evtator.bookkit.core.ProjectInfo;
import com.evtator.bookkit.core.WorkspaceManager;
import com.evtator.bookkit.export.ExportKind;
import com.evtator.bookkit.export.ProjectExporter;
import com.google.gson.Gson;

import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Client-side project actions: workspace, book, texture and export operations on the local disk.
 * Results are posted back to the main client thread as chat lines.
 */
public final class ClientProjectActions {

    private static final Gson GSON = new Gson();

    /**
     * This is 1024 * 1024 bytes, the same 1 MB limit that checkPng reports to the user.
     */
    private static final int MAX_PNG_BYTES = 1_048_576; // 1 MB
    /**
     * These are the eight signature bytes every PNG file starts with; checkPng compares them byte
     * for byte.
     */
    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private ClientProjectActions() {}

    // ---------------- chat feedback (posted to the main thread) ----------------

    private static void ok(String message) { line(Component.literal("§a[BookKit] " + message)); }
    private static void fail(String message) { line(Component.literal("§c[BookKit] " + message)); }
    private static void info(String message) { line(Component.literal("§7[BookKit] " + message)); }

    private static void line(Component component) {
        Minecraft mc = Minecraft.getInstance();
        // The message is queued to the client thread. With no player in a world, it is written to
        // the log so it is not lost.
        mc.execute(() -> {
            if (mc.player != null) mc.player.displayClientMessage(component, false);
            else Bookkit.LOGGER.info("[BookKit] {}", component.getString());
        });
    }

    /**
     * A chat line whose path is a "copy to clipboard" link — used for export results.
     * Click to copy; hovering shows a hint.
     *
     * @param prefix {@code "File: "} or {@code "Folder: "}
     */
    private static void pathLine(String prefix, java.nio.file.Path path) {
        // The absolute path is used for both the shown text and the clipboard, so a pasted path
        // works from any working directory.
        String full = path.toAbsolutePath().toString();
        MutableComponent link = Component.literal(full).withStyle(Style.EMPTY
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, full))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Click to copy path"))));
        line(Component.literal("§7" + prefix + "§r").append(link));
    }

    /** Null if {@code data} is a reasonable 1 MB-or-less PNG, else a human rejection reason. */
    private static String checkPng(byte[] data) {
        // The length is checked first so the magic loop below never reads past the end of a short
        // array. Null input is handled here too.
        if (data == null || data.length < PNG_MAGIC.length) return "Not a valid PNG (too short).";
        // The size limit is checked before the signature, so an oversized file is rejected on size
        // alone.
        if (data.length > MAX_PNG_BYTES) return "PNG too large (max 1MB).";
        for (int i = 0; i < PNG_MAGIC.length; i++) {
            if (data[i] != PNG_MAGIC[i]) return "Not a valid PNG (wrong magic bytes).";
        }
        return null;
    }

    // ---------------- authoring ----------------

    /** Store the author prefix locally. */
    public static void setAuthor(String author) {
        if (!AuthorConfig.isValid(author)) {
            fail(AuthorConfig.getValidationHint());
            return;
        }
        AuthorConfig.setAuthor(author);
        ok("Author set to '" + author + "'.");
    }

    /** Create a workspace project stamped with the configured author. */
    public static void createWorkspace(String project) {
        if (!AuthorConfig.isSet()) {
            fail("Set an author prefix first.");
            return;
        }
        WorkspaceManager.CreateResult r = WorkspaceManager.create(AuthorConfig.getAuthor(), project);
        if (r.success) ok("Created project '" + project + "'.");
        else fail(r.message);
    }

    /** Delete a workspace project and all its files. */
    public static void deleteWorkspace(String project) {
        String error = WorkspaceManager.delete(project);
        if (error != null) fail("Delete failed: " + error);
        else ok("Deleted project '" + project + "'.");
    }

    /** Create an empty book. */
    public static void createBook(String project, String bookId, String title) {
        if (!WorkspaceManager.exists(project)) { fail("Project '" + project + "' does not exist."); return; }
        // A book that already loads under this id is never overwritten by a create.
        if (BookStore.load(project, bookId) != null) { fail("A book named '" + bookId + "' already exists."); return; }
        ProjectInfo info = WorkspaceManager.loadProject(project);
        // A missing or unreadable project file gives an empty author instead of stopping the
        // create.
        String author = info != null ? info.author : "";
        BookDefinition book = BookDefinition.create(bookId, title, author);
        BookStore.SaveResult result = BookStore.save(project, book);
        if (result.success) ok("Created book '" + bookId + "'.");
        else fail(result.message);
    }

    /** Delete a book JSON. */
    public static void deleteBook(String project, String bookId) {
        String error = tryDeleteBook(project, bookId);
        if (error != null) fail("Delete failed: " + error);
        else ok("Deleted book '" + bookId + "'.");
    }

    /** Try-pattern delete: {@code null} on success, else a human reason. */
    private static String tryDeleteBook(String project, String bookId) {
        if (!WorkspaceManager.exists(project)) return "Project not found.";
        // Only ids of 3 to 40 characters from lowercase letters, digits and underscore are
        // allowed. No slash or dot can pass, so the resolved file stays inside the books folder.
        if (bookId == null || !bookId.matches("[a-z0-9_]{3,40}")) return "Invalid book id.";
        java.nio.file.Path file = BookStore.getBooksDir(project).resolve(bookId + ".json");
        if (!java.nio.file.Files.exists(file)) return "Book not found.";
        try {
            // The backup is written before the delete. If the backup throws, the catch below runs
            // and the book file is left in place.
            BookStore.backupExisting(project, bookId, file); // recoverable: keep the last saved state
            java.nio.file.Files.deleteIfExists(file);
            Bookkit.LOGGER.info("[BookKit] Deleted book file: {}", file);
            return null;
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Failed to delete " + file, e);
            return "I/O error: " + e.getMessage();
        }
    }

    /**
     * Save a book from its full JSON. Parses it to validate the shape, checks that its id
     * matches {@code bookId}, then writes it through {@link BookStore#save}.
     */
    public static void saveBook(String project, String bookId, String json) {
        if (!WorkspaceManager.exists(project)) { fail("Project '" + project + "' does not exist."); return; }
        BookDefinition book;
        try {
            book = GSON.fromJson(json, BookDefinition.class);
        } catch (Exception e) { fail("Invalid book JSON: " + e.getMessage()); return; }
        if (book == null) { fail("Book is empty."); return; }
        // The id comes from the caller, not the JSON, so a body for another book cannot be saved
        // under this name. A null id in the JSON also fails here.
        if (!bookId.equals(book.id)) {
            fail("Book id mismatch: " + bookId + " vs " + book.id); return;
        }
        BookStore.SaveResult result = BookStore.save(project, book);
        if (!result.success) fail("Save failed: " + result.message);
        // success is not reported in chat
    }

    /**
     * Store a user-supplied guide texture (PNG) as {@code assets/textures/item/<itemId>.png}.
     */
    public static void setGuideTexture(String project, String itemId, byte[] pngData) {
        String error = trySetGuideTexture(project, itemId, pngData);
        if (error != null) fail("Texture upload failed: " + error);
        else ok("Texture set for '" + itemId + "'.");
    }

    /** Try-pattern guide-texture store: {@code null} on success, else a human reason. */
    private static String trySetGuideTexture(String project, String itemId, byte[] pngData) {
        if (!WorkspaceManager.exists(project)) return "Workspace '" + project + "' does not exist.";
        // The id becomes a file name, so only 1 to 40 characters from lowercase letters, digits
        // and underscore may reach resolve.
        if (itemId == null || !itemId.matches("[a-z0-9_]{1,40}")) return "Invalid item id.";
        String pngError = checkPng(pngData);
        if (pngError != null) return pngError;
        // Each resolve adds a fixed folder name, and the id passed the regex above, so no
        // normalize check is needed here, unlike trySetBookImage.
        java.nio.file.Path target = WorkspaceManager.getWorkspacePath(project)
                .resolve("assets").resolve("textures").resolve("item").resolve(itemId + ".png");
        try {
            java.nio.file.Files.createDirectories(target.getParent());
            java.nio.file.Files.write(target, pngData);
            Bookkit.LOGGER.info("[BookKit] Saved guide texture: {}", target);
            return null;
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Failed to write guide texture " + target, e);
            return "I/O error: " + e.getMessage();
        }
    }

    /**
     * Store a user-supplied page image (PNG) at {@code assets/textures/<path>}. The path is
     * validated (no {@code ..}, must stay inside the textures root) and the PNG is checked
     * before writing.
     *
     * @param projectName the workspace
     * @param path        path under the textures root, forward slashes, e.g. {@code story/beacon.png}
     */
    public static void setBookImage(String projectName, String path, byte[] pngData) {
        String error = trySetBookImage(projectName, path, pngData);
        if (error != null) {
            fail("Image upload failed: " + error);
            return;
        }
        // confirm, and tell whichever editor is open to re-fetch and re-render
        ok("Image saved: " + path);
        ClientHandler.imageSaved(path);
    }

    /** Try-pattern image store: {@code null} on success, else a human reason (see {@link #trySetGuideTexture}). */
    private static String trySetBookImage(String projectName, String rawPath, byte[] pngData) {
        if (!WorkspaceManager.exists(projectName)) return "Workspace '" + projectName + "' does not exist.";
        // Backslashes become forward slashes before checking, so a Windows-style path is judged by
        // the same rules. A null path turns into "" and fails the regex.
        String rel = rawPath == null ? "" : rawPath.replace('\\', '/');
        // The name must end in .png, be 1 to 140 characters of lowercase letters, digits,
        // underscore, hyphen and slash, and hold no "..". For example, story/beacon.png passes.
        if (rel.contains("..") || !rel.matches("[a-z0-9_/-]{1,140}\\.png")) return "Invalid image path.";
        String pngError = checkPng(pngData);
        if (pngError != null) return pngError;
        java.nio.file.Path root = WorkspaceManager.getWorkspacePath(projectName)
                .resolve("assets").resolve("textures").normalize();
        // Both root and target are normalized, so the prefix test below compares like with like.
        java.nio.file.Path target = root.resolve(rel).normalize();
        // This second guard catches what the regex allows but that still resolves outside the
        // root, such as a path starting with "/".
        if (!target.startsWith(root)) return "Path escapes workspace.";
        try {
            // Nested folders in the relative path, such as story/, are created on demand.
            java.nio.file.Files.createDirectories(target.getParent());
            java.nio.file.Files.write(target, pngData);
            Bookkit.LOGGER.info("[BookKit] Saved book image: {}", target);
            return null;
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Failed to write book image " + target, e);
            return "I/O error: " + e.getMessage();
        }
    }

    // ---------------- export ----------------

    /**
     * Bundle the workspace project into a zip ({@code zip}) or jar ({@code jar}) and print
     * the resulting file and folder as copyable links.
     */
    public static void exportProject(String project, String formatString) {
        ExportKind kind = ExportKind.parse(formatString);
        if (kind == null) { fail("Export type must be jar or zip."); return; }
        if (!WorkspaceManager.exists(project)) { fail("Project '" + project + "' does not exist."); return; }
        // This progress line is queued before the export runs, so it appears ahead of the result
        // lines.
        ok("Exporting '" + project + "'...");
        ProjectExporter.ExportResult result = ProjectExporter.export(project, kind);
        if (!result.success) { fail(result.message); return; }
        ok("Exported '" + project + "." + kind.extension + "'.");
        pathLine("File: ", result.path);
        // A bare file name has no parent, and in that case the folder link is skipped.
        if (result.path.getParent() != null) pathLine("Folder: ", result.path.getParent());
        info("Drop the file into your mods or resourcepacks folder to use it.");
    }
}
