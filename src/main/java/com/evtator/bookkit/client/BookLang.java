package com.evtator.bookkit.client;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.core.WorkspaceManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * Localization layer for book text.
 *
 * <p>A book file keeps its authored text in its normal fields. This class resolves that text into
 * the player's own language: it consults the project translation file under the workspace
 * ({@code bookkit/lang/<locale>.json}), then any Minecraft resource language, and finally falls
 * back to the authored text.
 */
public final class BookLang {

    private static final Gson GSON = new Gson();

    private BookLang() {
    }

    /** One translatable topic: the stable I18n key, a friendly label and the authored text. */
    public record Entry(String key, String label, String base) {
    }

    /** Key prefix for a book. Every translatable topic of the book lives under this prefix. */
    public static String keyBase(String namespace, String bookId) {
        // For example, namespace "mymod" and book "guide" give "bookkit.mymod.guide.", then
        // "title" or "t" plus a tid.
        return "bookkit." + namespace + "." + bookId + ".";
    }

    /** The player's current language code, e.g. "en_us"; "en_us" when none can be determined. */
    public static String currentLocale() {
        // Any failure reading the language manager, such as an uninitialised client, falls back to
        // "en_us".
        try {
            String selected = Minecraft.getInstance().getLanguageManager().getSelected();
            return selected == null || selected.isBlank() ? "en_us" : selected;
        } catch (Exception ignored) {
            return "en_us";
        }
    }

    /** {@code <workspace>/bookkit/lang}. */
    public static Path langDir(String projectName) {
        return WorkspaceManager.getWorkspacePath(projectName).resolve("bookkit").resolve("lang");
    }

    /** Reads a flat key-&gt;string map from a translation JSON file. Missing/invalid -&gt; empty map. */
    public static Map<String, String> loadLangFile(Path file) {
        Map<String, String> map = new HashMap<>();
        try {
            // A missing file is normal and gives an empty map without logging.
            if (file == null || !Files.isRegularFile(file)) {
                return map;
            }
            JsonElement root = JsonParser.parseString(Files.readString(file));
            if (!root.isJsonObject()) {
                return map;
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                // Nested objects and arrays are skipped; only primitive values become strings.
                if (e.getValue().isJsonPrimitive()) {
                    map.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not read lang file {}: {}", file, e.toString());
        }
        return map;
    }

    /**
     * Returns a copy of {@code book} with title/text fields replaced by translations. {@code book}'s
     * own string values are treated as the authored source. Non-destructive: the caller's book is
     * never mutated.
     */
    public static BookDefinition localize(BookDefinition book, String namespace, String projectName) {
        if (book == null || namespace == null || namespace.isBlank()) {
            return book;
        }
        try {
            // Without a project name only Minecraft language entries and authored text are used.
            Map<String, String> overrides = projectName == null || projectName.isBlank()
                    ? Map.of()
                    : loadLangFile(langDir(projectName).resolve(currentLocale() + ".json"));

            // A JSON round trip makes a deep copy, so translating fields never touches the
            // caller's book.
            BookDefinition copy = GSON.fromJson(GSON.toJson(book), BookDefinition.class);
            String base = keyBase(namespace, copy.id);

            copy.title = resolve(base + "title", copy.title, overrides);
            copy.subtitle = resolve(base + "subtitle", copy.subtitle, overrides);
            copy.landingText = resolve(base + "landing", copy.landingText, overrides);
            copy.itemName = resolve(base + "item_name", copy.itemName, overrides);

            for (BookDefinition.Chapter ch : copy.chapters) {
                // Chapters, pages and blocks are keyed by tid rather than position, so reordering
                // keeps translations attached.
                ch.title = resolve(base + "t" + ch.tid, ch.title, overrides);
                for (BookDefinition.Page pg : ch.pages) {
                    pg.title = resolve(base + "t" + pg.tid, pg.title, overrides);
                    for (BookDefinition.Block b : pg.blocks) {
                        // Only text blocks are translated; other block types keep their values.
                        if ("text".equals(b.type)) {
                            b.text = resolve(base + "t" + b.tid, b.text, overrides);
                        }
                    }
                }
            }
            return copy;
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Localization of book '{}' failed: {}", book.id, e.toString());
            // On any failure the untranslated original is returned, so display still works.
            return book;
        }
    }

    /** Resolution order: explicit project translation -&gt; Minecraft resource language -&gt; authored text. */
    private static String resolve(String key, String fallback, Map<String, String> overrides) {
        String override = overrides.get(key);
        // A blank override counts as missing, so an empty translation entry falls through instead
        // of hiding text.
        if (override != null && !override.isBlank()) {
            return override;
        }
        if (I18n.exists(key)) {
            return I18n.get(key);
        }
        return fallback;
    }

    /**
     * Every translatable topic of a book paired with its authored text and a human label. Order
     * matches book structure: book header, then each chapter followed by its pages and their text
     * blocks.
     */
    public static List<Entry> entries(BookDefinition book, String namespace) {
        List<Entry> out = new ArrayList<>();
        if (book == null) {
            return out;
        }
        String base = keyBase(namespace, book.id);

        addEntry(out, base + "title", "Book title", book.title);
        addEntry(out, base + "subtitle", "Subtitle", book.subtitle);
        addEntry(out, base + "landing", "Landing text", book.landingText);
        addEntry(out, base + "item_name", "Item name", book.itemName);

        for (BookDefinition.Chapter ch : book.chapters) {
            addEntry(out, base + "t" + ch.tid, "Chapter title", ch.title);
            for (BookDefinition.Page pg : ch.pages) {
                addEntry(out, base + "t" + pg.tid, "Page title", pg.title);
                for (BookDefinition.Block b : pg.blocks) {
                    // Must use the same keys and text-block filter as localize, or exported
                    // entries will not be picked up.
                    if ("text".equals(b.type)) {
                        addEntry(out, base + "t" + b.tid, "Text", b.text);
                    }
                }
            }
        }
        return out;
    }

    private static void addEntry(List<Entry> out, String key, String label, String base) {
        // Blank authored text yields no entry, so empty fields never reach translators.
        if (base == null || base.isBlank()) {
            return;
        }
        out.add(new Entry(key, label, base));
    }
}
