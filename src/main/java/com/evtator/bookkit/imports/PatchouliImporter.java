/*
 * Finds Patchouli guide books inside loaded mod files and converts one of them at a time into a
 * saved BookKit workspace. scan walks each mod's data folder for patchouli_books/<book>/book.json
 * and returns FoundBook records sorted by label. importBook takes one of these records and creates
 * a workspace. It reads book.json for the title and custom macros, turns category files into
 * chapters and entry files into pages, then rewrites internal links and saves. Display text goes
 * through expandCustom and then convertText, which emits "[link=@@...]" markers that
 * resolveEntryLinks replaces once each entry's chapter and page position is known. Conversion
 * problems collect in one shared warnings list, which reaches the returned Report with repeated
 * lines collapsed.
 */
package com.evtator.bookkit.imports;

import com.evtator.bookkit.Bookkit;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.WorkspaceManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Converts Patchouli books (discovered read-only inside loaded mod jars) into BookKit
 * workspaces. Patchouli's text formatting macros and the common page types are mapped to
 * BookKit equivalents; anything unsupported is approximated or dropped and reported in the
 * import warnings. Custom macros are resolved from book.json.
 *
 * Entries reference each other by resource path, which only maps to a BookKit target once
 * every entry has been imported; cross-entry links are therefore emitted in a temporary
 * marker form and rewritten to real targets in a second pass.
 */
public final class PatchouliImporter {

    /**
     * Single Gson instance that readJson uses for every book.json, category and entry file.
     */
    private static final Gson GSON = new Gson();

    /** $(code) within display text. */
    private static final Pattern MACRO = Pattern.compile("\\$\\(([^)]*)\\)");

    /** Legacy color codes -> hex, used for $(0)..$(f). */
    private static final String[] MC_HEX = {
            "000000", "0000AA", "00AA00", "00AAAA", "AA0000", "AA00AA", "FFAA00", "AAAAAA",
            "555555", "5555FF", "55FF55", "55FFFF", "FF5555", "FF55FF", "FFFF55", "FFFFFF"
    };

    /** One discovered Patchouli book. */
    public static final class FoundBook {
        public final String namespace;
        public final String bookId;
        public final String name;
        /**
         * Book folder under data/<namespace>/patchouli_books, holding book.json and possibly the
         * language folders.
         */
        public final Path bookRoot;
        /**
         * Mod file the book was found in; importBook uses it to look up the assets copy of the
         * content and image textures.
         */
        public final IModFile modFile;

        FoundBook(String namespace, String bookId, String name, Path bookRoot, IModFile modFile) {
            this.namespace = namespace;
            this.bookId = bookId;
            this.name = name;
            this.bookRoot = bookRoot;
            this.modFile = modFile;
        }

        /**
         * Sort key for scan and the name shown in the import log, e.g. "Guide (mymod:guide)".
         */
        public String label() {
            return name + " (" + namespace + ":" + bookId + ")";
        }
    }

    /** Result of converting one book. */
    public static final class Report {
        /**
         * Name actually used, which may carry a numeric suffix from uniqueWorkspaceName.
         */
        public final String workspace;
        /**
         * Zero whenever error is set.
         */
        public final int chapters;
        public final int pages;
        public final List<String> warnings;
        public final String error; // null == success

        Report(String workspace, int chapters, int pages, List<String> warnings, String error) {
            this.workspace = workspace;
            this.chapters = chapters;
            this.pages = pages;
            this.warnings = warnings;
            this.error = error;
        }
    }

    /**
     * Only static helpers, so no instances are made.
     */
    private PatchouliImporter() {}

    /** Scans every loaded mod jar for data/<namespace>/patchouli_books/<book>/book.json. */
    public static List<FoundBook> scan() {
        List<FoundBook> out = new ArrayList<>();
        for (IModFileInfo fileInfo : ModList.get().getModFiles()) {
            IModFile modFile = fileInfo.getFile();
            // findResource can return null when the mod has no data folder; such files are
            // skipped, as are non-directories.
            Path data = modFile.findResource("data");
            if (data == null || !Files.isDirectory(data)) {
                continue;
            }
            // An IOException while listing namespaces or their book folders ends the scan of this
            // mod file at the catch below, and the outer loop then moves on to the next mod file.
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : namespaces.toList()) {
                    Path booksDir = ns.resolve("patchouli_books");
                    if (!Files.isDirectory(booksDir)) {
                        continue;
                    }
                    try (Stream<Path> books = Files.list(booksDir)) {
                        for (Path bookDir : books.toList()) {
                            Path bookJson = bookDir.resolve("book.json");
                            if (!Files.isRegularFile(bookJson)) {
                                continue;
                            }
                            // readJson returns null for an unreadable or malformed book.json; the
                            // book is still listed and is named after its folder.
                            JsonObject obj = readJson(bookJson);
                            String name = obj != null && obj.has("name")
                                    ? obj.get("name").getAsString()
                                    : bookDir.getFileName().toString();
                            // Namespace and book id come from folder names; only the display name
                            // has its $() codes removed.
                            out.add(new FoundBook(
                                    ns.getFileName().toString(),
                                    bookDir.getFileName().toString(),
                                    stripMacros(name),
                                    bookDir,
                                    modFile));
                        }
                    }
                }
            } catch (IOException e) {
                Bookkit.LOGGER.warn("[BookKit] Patchouli scan failed in {}", modFile.getFileName(), e);
            }
        }
        // Sorting by label gives a listing order that does not depend on the order in which
        // getModFiles returns mod files.
        out.sort(Comparator.comparing(FoundBook::label));
        return out;
    }

    /** Converts {@code found} into a new workspace owned by {@code author}. */
    public static Report importBook(FoundBook found, String author) {
        // Every helper below appends to this list, and each Report returns this same list object.
        List<String> warnings = new ArrayList<>();
        // Workspace name is the sanitized book id made unique, e.g. "My-Guide" becomes "my_guide",
        // or "my_guide_2" if that name is taken.
        String workspace = uniqueWorkspaceName(sanitize(found.bookId));
        WorkspaceManager.CreateResult created = WorkspaceManager.create(author, workspace);
        // Nothing was created on this path, so the report carries the manager's message and no
        // deletion runs.
        if (!created.success) {
            return new Report(workspace, 0, 0, warnings, created.message);
        }

        JsonObject bookJson = readJson(found.bookRoot.resolve("book.json"));
        Map<String, String> customMacros = new HashMap<>();
        // Each macro value is read as a string; keys are the literal text that expandCustom
        // replaces.
        if (bookJson != null && bookJson.has("macros") && bookJson.get("macros").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : bookJson.getAsJsonObject("macros").entrySet()) {
                customMacros.put(e.getKey(), e.getValue().getAsString());
            }
        }

        BookDefinition book = new BookDefinition();
        book.id = sanitize(found.bookId);
        // Title falls back to the raw book id when book.json is missing, unreadable or has no
        // name.
        book.title = bookJson != null && bookJson.has("name") ? stripMacros(bookJson.get("name").getAsString()) : found.bookId;
        book.subtitle = bookJson != null && bookJson.has("subtitle") ? stripMacros(bookJson.get("subtitle").getAsString()) : "";

        Path lang = resolveContentLang(found);
        if (lang == null) {
            // The workspace already exists at this point, so it is deleted before the failure is
            // reported.
            WorkspaceManager.delete(workspace);
            return new Report(workspace, 0, 0, warnings, "No book content found (checked data/ and assets/ patchouli_books).");
        }

        // Categories first, so entries can be bucketed into them.
        Map<String, BookDefinition.Chapter> chaptersByPath = new LinkedHashMap<>();
        // Category sortnum keyed by relative path; a missing sortnum counts as 1000, the same
        // default that entries use.
        Map<String, Double> chapterSort = new HashMap<>();
        Path catDir = lang.resolve("categories");
        if (Files.isDirectory(catDir)) {
            walkJson(catDir, (rel, obj) -> {
                BookDefinition.Chapter chapter = new BookDefinition.Chapter();
                // Chapter id is sanitized, so "tools/basic" becomes "tools_basic", while
                // chaptersByPath keeps the raw path so that entries can be matched against it.
                chapter.id = sanitize(rel);
                chapter.title = obj.has("name") ? stripMacros(obj.get("name").getAsString()) : rel;
                chapter.icon = iconItem(obj);
                chapter.pages = new ArrayList<>();
                chaptersByPath.put(rel, chapter);
                chapterSort.put(rel, obj.has("sortnum") ? obj.get("sortnum").getAsDouble() : 1000D);
            });
        }

        // Entries in sortnum order (stable within equal sortnum => relative path order).
        record RawEntry(String rel, JsonObject obj, String category, double sort) {}
        List<RawEntry> entries = new ArrayList<>();
        Path entryDir = lang.resolve("entries");
        if (Files.isDirectory(entryDir)) {
            walkJson(entryDir, (rel, obj) -> {
                // "patchouli:tools/basic" drops its namespace to "tools/basic", which must equal a
                // category's relative path; an entry without a category gets "" and is skipped
                // below.
                String cat = obj.has("category") ? obj.get("category").getAsString() : "";
                int colon = cat.indexOf(':');
                if (colon >= 0) {
                    cat = cat.substring(colon + 1);
                }
                double sort = obj.has("sortnum") ? obj.get("sortnum").getAsDouble() : 1000D;
                entries.add(new RawEntry(rel, obj, cat, sort));
            });
        }
        // Example: sortnum 1 "b" comes before sortnum 2 "a", and at equal sortnum "a" comes before
        // "b".
        entries.sort(Comparator.comparingDouble(RawEntry::sort).thenComparing(RawEntry::rel));

        Map<String, String> entryTargets = new HashMap<>();
        for (RawEntry raw : entries) {
            BookDefinition.Chapter ch = chaptersByPath.get(raw.category());
            if (ch == null) {
                warnings.add("Entry '" + raw.rel() + "': unknown category '" + raw.category() + "', skipped.");
                continue;
            }
            BookDefinition.Page page = convertEntry(found, workspace, raw.obj(), customMacros, warnings);
            ch.pages.add(page);
            // Target is the chapter id plus the one-based position of the page just appended, e.g.
            // the third entry of chapter tools_basic maps "tools/basic/pick" to "tools_basic/3".
            // Dropping empty chapters later leaves these targets valid, because only chapters
            // without pages are removed.
            entryTargets.put(raw.rel(), ch.id + "/" + ch.pages.size());
        }

        // Stream sorting is stable for this ordered stream, so chapters with equal sortnum keep
        // the path order in which walkJson inserted them into the LinkedHashMap.
        chaptersByPath.entrySet().stream()
                .sorted(Comparator.comparingDouble(e -> chapterSort.getOrDefault(e.getKey(), 1000D)))
                .forEach(e -> book.chapters.add(e.getValue()));
        // Categories that no entry named are dropped here with a warning.
        book.chapters.removeIf(ch -> {
            if (ch.pages.isEmpty()) {
                warnings.add("Category '" + ch.id + "' has no entries, skipped.");
                return true;
            }
            return false;
        });

        // Landing text is converted before resolveEntryLinks runs, so its link markers are
        // resolved together with the page text.
        if (bookJson != null && bookJson.has("landing_text")) {
            book.landingText = convertText(bookJson.get("landing_text").getAsString(), customMacros, warnings);
        }

        resolveEntryLinks(book, entryTargets, warnings);

        // Collapse repeated warnings into one line with a count.
        List<String> deduped = new ArrayList<>();
        // LinkedHashMap keeps each distinct warning in first-seen order; a message seen three
        // times becomes "message (×3)".
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String w : warnings) {
            counts.merge(w, 1, Integer::sum);
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            deduped.add(e.getValue() > 1 ? e.getKey() + " (×" + e.getValue() + ")" : e.getKey());
        }
        // The list is refilled in place, so the deduplicated lines reach every Report returned
        // below.
        warnings.clear();
        warnings.addAll(deduped);

        int pages = book.chapters.stream().mapToInt(c -> c.pages.size()).sum();
        // Every remaining chapter has pages, so zero here means no entry matched any category.
        if (pages == 0) {
            WorkspaceManager.delete(workspace);
            return new Report(workspace, 0, 0, warnings, "Book content was found but no entries could be converted.");
        }
        // Only a non-null result from validate triggers the fallback; otherwise the id and title
        // stay as converted.
        if (book.validate() != null) {
            // Fall back to a known-good id and a non-blank title.
            book.id = "imported_book";
            book.title = book.title == null || book.title.isBlank() ? "Imported Book" : book.title;
        }

        // Chapter and page counts are reported only after a successful save.
        BookStore.SaveResult saved = BookStore.save(workspace, book);
        if (!saved.success) {
            return new Report(workspace, 0, 0, warnings, saved.message);
        }
        Bookkit.LOGGER.info(
                "[BookKit] Imported Patchouli book {} -> workspace '{}' ({} chapters, {} pages, {} warnings)",
                found.label(), workspace, book.chapters.size(), pages, warnings.size());
        return new Report(workspace, book.chapters.size(), pages, warnings, null);
    }

    // ----- locating content -----

    /** Picks the language directory containing categories/entries: en_us first, then any. */
    private static Path resolveContentLang(FoundBook found) {
        // bookRoot is tried before the matching assets folder, so content under data wins when
        // both exist.
        List<Path> roots = new ArrayList<>();
        roots.add(found.bookRoot);
        Path assetsRoot = found.modFile.findResource("assets/" + found.namespace + "/patchouli_books/" + found.bookId);
        if (assetsRoot != null && Files.isDirectory(assetsRoot)) {
            roots.add(assetsRoot);
        }
        // en_us is preferred in both roots before any other language is considered.
        for (Path root : roots) {
            Path en = root.resolve("en_us");
            if (Files.isDirectory(en.resolve("categories")) || Files.isDirectory(en.resolve("entries"))) {
                return en;
            }
        }
        // Otherwise the first language folder, in sorted name order, that has categories or
        // entries is used; a root that cannot be listed is passed over.
        for (Path root : roots) {
            try (Stream<Path> dirs = Files.list(root)) {
                for (Path dir : dirs.filter(Files::isDirectory).sorted().toList()) {
                    if (Files.isDirectory(dir.resolve("categories")) || Files.isDirectory(dir.resolve("entries"))) {
                        return dir;
                    }
                }
            } catch (IOException ignored) {
            }
        }
        // Neither root has content; importBook then deletes the workspace.
        return null;
    }

    // ----- entry conversion -----

    private static BookDefinition.Page convertEntry(FoundBook found, String workspace, JsonObject entry,
                                                    Map<String, String> customMacros, List<String> warnings) {
        // One page per entry: the title and advancement come from the entry, then the blocks
        // follow the Patchouli pages array in order.
        BookDefinition.Page page = new BookDefinition.Page();
        page.title = entry.has("name") ? stripMacros(entry.get("name").getAsString()) : "";
        if (entry.has("advancement")) {
            page.advancement = entry.get("advancement").getAsString();
        }

        page.blocks = new ArrayList<>();
        // An entry without a pages array still becomes a titled page with no blocks.
        if (!entry.has("pages") || !entry.get("pages").isJsonArray()) {
            return page;
        }

        JsonArray pages = entry.getAsJsonArray("pages");
        for (JsonElement el : pages) {
            // Non-object elements are skipped without a warning.
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject p = el.getAsJsonObject();
            // A page with no type counts as text, and any namespace is dropped, so "mymod:text"
            // and "patchouli:text" both reach the text case.
            String type = p.has("type") ? p.get("type").getAsString() : "patchouli:text";
            int colon = type.indexOf(':');
            String t = colon >= 0 ? type.substring(colon + 1) : type;

            switch (t) {
                case "text" -> {
                    StringBuilder sb = new StringBuilder();
                    if (p.has("title")) {
                        // The page title is bolded on its own line, in the same block as the
                        // converted text.
                        sb.append("[b]").append(stripMacros(p.get("title").getAsString())).append("[/b]\n");
                    }
                    if (p.has("text")) {
                        sb.append(convertText(p.get("text").getAsString(), customMacros, warnings));
                    }
                    addText(page, sb.toString());
                }
                // Recipe pages keep at most two recipe ids as recipe blocks, followed by any text.
                case "crafting", "smelting", "blasting", "smoking", "campfire_cooking", "stonecutting", "smithing" -> {
                    if (p.has("recipe")) {
                        page.blocks.add(BookDefinition.Block.recipe(p.get("recipe").getAsString()));
                    }
                    if (p.has("recipe2")) {
                        page.blocks.add(BookDefinition.Block.recipe(p.get("recipe2").getAsString()));
                    }
                    if (p.has("text")) {
                        addText(page, convertText(p.get("text").getAsString(), customMacros, warnings));
                    }
                }
                case "spotlight" -> {
                    if (p.has("item")) {
                        String item = p.get("item").getAsString();
                        int hash = item.indexOf('#');
                        int brace = item.indexOf('{');
                        // Cuts at whichever of '#' or '{' comes first, e.g.
                        // "minecraft:diamond_sword{Damage:5}" gives "minecraft:diamond_sword".
                        int cut = Math.min(hash < 0 ? item.length() : hash, brace < 0 ? item.length() : brace);
                        page.blocks.add(BookDefinition.Block.item(item.substring(0, cut).trim()));
                    }
                    if (p.has("text")) {
                        addText(page, convertText(p.get("text").getAsString(), customMacros, warnings));
                    }
                }
                case "image" -> {
                    String copied = null;
                    // Only the first image of the array is copied; the rest are ignored.
                    if (p.has("images") && p.get("images").isJsonArray() && !p.getAsJsonArray("images").isEmpty()) {
                        copied = copyImage(found, workspace, p.getAsJsonArray("images").get(0).getAsString(), warnings);
                    }
                    // When the copy fails, copyImage has already added a warning, and the page
                    // keeps only its text.
                    if (copied != null) {
                        page.blocks.add(BookDefinition.Block.image(copied));
                    }
                    if (p.has("text")) {
                        addText(page, convertText(p.get("text").getAsString(), customMacros, warnings));
                    }
                }
                case "multiblock" -> {
                    BookDefinition.Block block = convertMultiblock(p, warnings);
                    if (block != null) {
                        page.blocks.add(block);
                    }
                    if (p.has("text")) {
                        addText(page, convertText(p.get("text").getAsString(), customMacros, warnings));
                    }
                }
                case "link" -> {
                    String url = p.has("url") ? p.get("url").getAsString() : "";
                    // The label defaults to the URL itself; with a blank URL only the text is
                    // kept.
                    String label = p.has("link_text") ? stripMacros(p.get("link_text").getAsString()) : url;
                    StringBuilder sb = new StringBuilder();
                    if (p.has("text")) {
                        sb.append(convertText(p.get("text").getAsString(), customMacros, warnings)).append('\n');
                    }
                    if (!url.isBlank()) {
                        sb.append("[link=").append(url).append("]").append(label).append("[/link]");
                    }
                    addText(page, sb.toString());
                }
                case "entity" -> {
                    if (p.has("name")) {
                        addText(page, "[b]" + stripMacros(p.get("name").getAsString()) + "[/b]");
                    }
                    if (p.has("entity")) {
                        String entity = p.get("entity").getAsString();
                        // NBT in braces is cut off, e.g. "minecraft:sheep{Color:1}" becomes
                        // "minecraft:sheep", with a warning.
                        int brace = entity.indexOf('{');
                        if (brace >= 0) {
                            warnings.add("Entity NBT on '" + entity + "' dropped.");
                            entity = entity.substring(0, brace);
                        }
                        page.blocks.add(BookDefinition.Block.entity(entity.trim()));
                    }
                    if (p.has("text")) {
                        addText(page, convertText(p.get("text").getAsString(), customMacros, warnings));
                    }
                }
                case "empty" -> addText(page, "\f");
                default -> {
                    // The warning keeps the full namespaced type, so repeats of one unsupported
                    // type collapse into a single counted line.
                    warnings.add("Page type '" + type + "' not supported, placeholder inserted.");
                    addText(page, "[i](imported: unsupported page type '" + type + "')[/i]");
                }
            }
        }
        return page;
    }

    private static void addText(BookDefinition.Page page, String text) {
        // Null or whitespace-only text adds no block.
        if (text == null || text.isBlank()) {
            return;
        }
        BookDefinition.Block block = new BookDefinition.Block("text", text, "");
        page.blocks.add(block);
    }

    // ----- multiblock -----

    private static BookDefinition.Block convertMultiblock(JsonObject p, List<String> warnings) {
        // Only inline multiblock objects are converted; for anything else the method returns null
        // and the caller adds just the page's text.
        if (!p.has("multiblock") || !p.get("multiblock").isJsonObject()) {
            warnings.add("Multiblock page without inline multiblock, skipped.");
            return null;
        }
        JsonObject mb = p.getAsJsonObject("multiblock");
        BookDefinition.Block block = BookDefinition.Block.multiblock("");
        block.multiblock = new BookDefinition.Multiblock();
        if (mb.has("pattern") && mb.get("pattern").isJsonArray()) {
            // Each layer becomes a list of rows; a layer that is not an array still adds an empty
            // list, which keeps the layer positions.
            for (JsonElement layerEl : mb.getAsJsonArray("pattern")) {
                List<String> rows = new ArrayList<>();
                if (layerEl.isJsonArray()) {
                    for (JsonElement rowEl : layerEl.getAsJsonArray()) {
                        // Each '0' becomes a space, e.g. "A0A" becomes "A A".
                        rows.add(rowEl.getAsString().replace('0', ' '));
                    }
                }
                block.multiblock.pattern.add(rows);
            }
        }
        if (mb.has("mapping") && mb.get("mapping").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : mb.getAsJsonObject("mapping").entrySet()) {
                String value = e.getValue().getAsString();
                // Tag mappings are skipped, so their pattern character gets no key entry.
                if (value.startsWith("#")) {
                    warnings.add("Multiblock tag mapping '" + value + "' approximated as empty.");
                    continue;
                }
                // "modid:block[facing=north]" -> "modid:block"
                int bracket = value.indexOf('[');
                // Block state is cut only when '[' is not the first character; "minecraft:stone"
                // passes through unchanged.
                if (bracket > 0) {
                    value = value.substring(0, bracket);
                }
                block.multiblock.key.put(e.getKey(), value);
            }
        }
        return block;
    }

    // ----- images -----

    /** Copies a mod texture into the workspace as assets/textures/imported/<name>.png and returns the rel path. */
    private static String copyImage(FoundBook found, String workspace, String location, List<String> warnings) {
        try {
            // "mymod:gui/page.png" splits into namespace mymod and path gui/page.png; without a
            // colon the book's own namespace is used.
            int colon = location.indexOf(':');
            String ns = colon >= 0 ? location.substring(0, colon) : found.namespace;
            String path = colon >= 0 ? location.substring(colon + 1) : location;
            // Adds textures/ when it is absent, so the example resolves to
            // assets/mymod/textures/gui/page.png.
            if (!path.startsWith("textures/")) {
                path = "textures/" + path;
            }
            Path src = found.modFile.findResource("assets/" + ns + "/" + path);
            if (src == null || !Files.isRegularFile(src)) {
                warnings.add("Image '" + location + "' not found in mod assets.");
                return null;
            }
            // The file name is lowercased before sanitizing, e.g. "Page.PNG" becomes "page.png",
            // and every ".png" is removed before the extension is added back.
            String fileName = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            // Names are lowercased and sanitized, so two textures with the same file name in
            // different folders map to the same destination; Files.copy then fails on the existing
            // file and the second image is reported as not copied. A texture used again, already
            // copied with the same bytes, is not copied twice and its path is returned.
            String rel = "imported/" + sanitize(fileName.replace(".png", "")) + ".png";
            // The destination sits under the workspace's assets/textures folder, and rel, e.g.
            // "imported/page.png", is returned relative to that folder.
            Path dest = WorkspaceManager.getWorkspacePath(workspace).resolve("assets").resolve("textures").resolve(rel);
            Files.createDirectories(dest.getParent());
            if (!Files.exists(dest) || Files.mismatch(src, dest) != -1) Files.copy(src, dest);
            return rel;
        } catch (Exception e) {
            warnings.add("Image '" + location + "' could not be copied: " + e.getMessage());
            return null;
        }
    }

    // ----- text -----

    /** Pre-pass: expands custom macros from book.json (iterative, at most 5 passes). */
    private static String expandCustom(String raw, Map<String, String> macros) {
        // Without custom macros the text passes through unchanged, and null becomes "".
        if (raw == null || macros.isEmpty()) {
            return raw == null ? "" : raw;
        }
        String cur = raw;
        // Each pass swaps every key for its value as plain substrings, so a macro that expands to
        // another macro resolves over later passes. A pass that changes nothing ends the loop
        // early, and text still changing after five passes is returned as it stands.
        for (int pass = 0; pass < 5; pass++) {
            String next = cur;
            for (Map.Entry<String, String> e : macros.entrySet()) {
                next = next.replace(e.getKey(), e.getValue());
            }
            if (next.equals(cur)) {
                break;
            }
            cur = next;
        }
        return cur;
    }

    /** Converts Patchouli display text to BookKit's tag format. */
    private static String convertText(String raw, Map<String, String> macros, List<String> warnings) {
        // Custom macros are expanded first, so their results go through the built-in mapping
        // below.
        return convertText(expandCustom(raw, macros), warnings);
    }

    /** Converts Patchouli display text to BookKit's tag format. */
    private static String convertText(String raw, List<String> warnings) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Literal text between matches is copied, each $() code is translated or removed, and the
        // tail after the last match is appended at the end.
        Matcher m = MACRO.matcher(raw);
        int last = 0;
        while (m.find()) {
            out.append(raw, last, m.start());
            String code = m.group(1);
            // Matching ignores case, but the k: and l: branches read the original code so that
            // their arguments keep their case.
            String lower = code.toLowerCase(Locale.ROOT);
            // "$()" and "$(/)" both reset the text: the color, bold, italic, underline and strike
            // spans all end. The remaining checks run in order, so a code matched earlier never
            // reaches a later branch.
            if (lower.isEmpty() || lower.equals("/")) {
                out.append("[/c][/b][/i][/u][/s]");
            } else if (lower.equals("br")) {
                out.append('\n');
            } else if (lower.equals("br2")) {
                out.append("\n\n");
            } else if (lower.equals("li")) {
                out.append("\n• ");
            } else if (lower.equals("bold") || lower.equals("l")) {
                out.append("[b]");
            } else if (lower.equals("italic") || lower.equals("italics") || lower.equals("o")) {
                out.append("[i]");
            } else if (lower.equals("underline") || lower.equals("n")) {
                out.append("[u]");
            } else if (lower.equals("strike") || lower.equals("m")) {
                out.append("[s]");
            } else if (lower.equals("item")) {
                out.append("[c=#B00BB0]");    // Patchouli $(item) = item-highlight color
            } else if (lower.equals("thing")) {
                out.append("[c=#449044]");    // Patchouli $(thing) = thing-highlight color
            } else if (lower.equals("nocolor") || lower.equals("reset") || lower.equals("clear")) {
                out.append("[/c]");
            } else if (lower.equals("2br") || lower.equals("p")) {
                out.append("\n\n");
            } else if (lower.equals("list")) {
                out.append("\n• ");
            } else if (lower.startsWith("k:")) {
                // "$(k:use)" becomes "[use]".
                out.append("[").append(code.substring(2)).append("]");
            } else if (lower.startsWith("t:") || lower.equals("/t")) {
                out.append("");              // tooltip spans: display only, drop markers
            } else if (lower.equals("obf") || lower.equals("k")) {
                out.append("");              // obfuscation has no equivalent
            } else if (lower.equals("playername")) {
                // A fixed word stands in for the player's name.
                out.append("player");
            } else if (lower.startsWith("#") && (lower.length() == 7 || lower.length() == 4)) {
                String hex = lower.substring(1);
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                }
                out.append("[c=#").append(hex.toUpperCase(Locale.ROOT)).append("]");
            } else if (lower.length() == 1 && Character.digit(lower.charAt(0), 16) >= 0) {
                // A single hex digit indexes MC_HEX by its value, e.g. "$(c)" gives index 12 and
                // "[c=#FF5555]".
                out.append("[c=#").append(MC_HEX[Character.digit(lower.charAt(0), 16)]).append("]");
            } else if (lower.startsWith("l:")) {
                // Internal link; resolved in the second pass once all targets exist.
                // External links ($(l:https://...)) pass through.
                String target = code.substring(2);
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    out.append("[link=").append(target).append("]");
                } else {
                    // "$(l:patchouli:tools/pick#use)" becomes "[link=@@tools/pick#use]";
                    // resolveLinks removes the anchor later.
                    int c2 = target.indexOf(':');
                    if (c2 >= 0) {
                        target = target.substring(c2 + 1);   // drop patchouli namespace
                    }
                    out.append("[link=@@").append(target).append("]");
                }
            } else if (lower.equals("/l")) {
                out.append("[/link]");
            } else {
                // Unknown codes are dropped from the output, and each distinct code gives one
                // warning text that is counted later.
                warnings.add("Text macro '$(" + code + ")' not supported, removed.");
            }
            last = m.end();
        }
        out.append(raw.substring(last));
        return out.toString();
    }

    /** Rewrites "[link=@@category/entry...]" markers into real BookKit targets. */
    private static void resolveEntryLinks(BookDefinition book, Map<String, String> entryTargets, List<String> warnings) {
        // Only blocks whose text holds a marker are rewritten; other blocks stay untouched.
        for (BookDefinition.Chapter ch : book.chapters) {
            for (BookDefinition.Page page : ch.pages) {
                for (BookDefinition.Block block : page.blocks) {
                    if (block.text != null && block.text.contains("[link=@@")) {
                        block.text = resolveLinks(block.text, entryTargets, warnings);
                    }
                }
            }
        }
        if (book.landingText != null && book.landingText.contains("[link=@@")) {
            book.landingText = resolveLinks(book.landingText, entryTargets, warnings);
        }
    }

    private static String resolveLinks(String text, Map<String, String> entryTargets, List<String> warnings) {
        // Group 1 is the reference after "@@", up to the closing bracket.
        Matcher m = Pattern.compile("\\[link=@@([^\\]]*)\\]").matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            String ref = m.group(1);
            int anchor = ref.indexOf('#');
            // The anchor after '#' is dropped because targets address whole pages, so
            // "tools/pick#use" looks up "tools/pick".
            if (anchor >= 0) {
                ref = ref.substring(0, anchor);
            }
            String target = entryTargets.get(ref);
            if (target == null) {
                warnings.add("Internal link to '" + ref + "' could not be resolved.");
                // An unresolved reference still becomes a link, to the sanitized reference, e.g.
                // "tools/missing" becomes "tools_missing".
                out.append("[link=").append(sanitize(ref)).append("]");
            } else {
                out.append("[link=").append(target).append("]");
            }
            last = m.end();
        }
        out.append(text.substring(last));
        return out.toString();
    }

    private static String iconItem(JsonObject obj) {
        // A category without an icon gets "", meaning no icon.
        if (!obj.has("icon")) {
            return "";
        }
        String icon = obj.get("icon").getAsString();
        int brace = icon.indexOf('{');
        // NBT after '{' is removed, e.g. "minecraft:book{x:1}" becomes "minecraft:book".
        if (brace > 0) {
            icon = icon.substring(0, brace);
        }
        // Texture icons (".png") have no item equivalent; fall back to no icon.
        return icon.contains(".") ? "" : icon.trim();
    }

    // ----- io helpers -----

    private interface JsonVisitor {
        /**
         * rel is the path relative to the walked root, using "/" separators and without ".json".
         */
        void visit(String rel, JsonObject obj);
    }

    private static void walkJson(Path root, JsonVisitor visitor) {
        // Files are visited in Path sort order, which sets the insertion order of chapters and
        // entries; files that readJson cannot parse are skipped silently.
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .forEach(f -> {
                        JsonObject obj = readJson(f);
                        if (obj != null) {
                            String rel = root.relativize(f).toString().replace('\\', '/');
                            // Strip ".json"; keep nested paths ("modded/sub_entry").
                            visitor.visit(rel.substring(0, rel.length() - 5), obj);
                        }
                    });
        } catch (IOException e) {
            // A walk failure is only logged, and files visited before it keep their effects.
            Bookkit.LOGGER.warn("[BookKit] Patchouli walk failed at {}", root, e);
        }
    }

    private static JsonObject readJson(Path file) {
        try {
            // Any read or parse failure, including JSON that is not an object, yields null, which
            // callers treat as a missing file.
            return GSON.fromJson(Files.readString(file), JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static String stripMacros(String s) {
        // Removes every $() code, e.g. "$(l)Tools$()" becomes "Tools", for names and titles where
        // tags are unwanted.
        return s == null ? "" : MACRO.matcher(s).replaceAll("");
    }

    private static String sanitize(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            // Lowercases and replaces each character outside a-z, 0-9 and '_' with '_', so
            // "My-Guide" becomes "my_guide".
            sb.append(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' ? c : '_');
        }
        String r = sb.toString();
        // Pads the result to at least three characters, e.g. "ab" becomes "ab_", then caps it at
        // 40 characters.
        while (r.length() < 3) {
            r += "_";
        }
        return r.length() > 40 ? r.substring(0, 40) : r;
    }

    private static String uniqueWorkspaceName(String base) {
        String name = base;
        int i = 2;
        // Tries base, then base_2, base_3 and so on, until WorkspaceManager reports that no
        // workspace has that name.
        while (WorkspaceManager.exists(name)) {
            name = base + "_" + i++;
        }
        return name;
    }
}
