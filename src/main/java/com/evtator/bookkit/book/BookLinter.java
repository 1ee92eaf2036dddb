/*
 * Walks a book definition and collects human-readable warnings for problems that would only show
 * up in game. lint turns a null book into an empty list and any exception into a single warning,
 * then lintUnsafe checks chapter ids, the landing text, backgrounds and the guide item recipe. It
 * then visits every chapter and page, dispatching each content block by its type to a matching
 * check method. Every check appends through add, which caps the shared list. Checks that need a
 * workspace directory or a running server skip quietly when that argument is null.
 */
package com.evtator.bookkit.book;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;

/**
 * Static-analysis pass over a book: ids that do not resolve, links pointing
 * at nothing, missing images and unusable crafting ingredients. It reports
 * what is broken as a list of human-readable warnings.
 */
public final class BookLinter {

    /**
     * Cap on ordinary warnings; add lets the list reach this size and then appends one stop
     * notice, so a returned list holds at most 51 entries.
     */
    private static final int MAX_WARNINGS = 50;

    /**
     * Captures everything between "[link=" and the next "]", so "[link=intro/2]" yields "intro/2";
     * an empty capture still matches, so an empty target can be reported instead of going
     * unnoticed.
     */
    private static final Pattern LINK = Pattern.compile("\\[link=([^\\]]*)\\]");

    private BookLinter() {}

    /**
     * Returns an empty list for a null book. A null workspace skips image checks, and a null
     * server skips recipe lookups and advancement existence checks.
     */
    public static List<String> lint(BookDefinition book, Path workspace, MinecraftServer server) {
        List<String> warnings = new ArrayList<>();
        if (book == null) {
            return warnings;
        }
        try {
            // The list is shared with lintUnsafe, so warnings added before a failure are kept
            // ahead of the error line.
            lintUnsafe(book, workspace, server, warnings);
        } catch (Exception e) {
            // Advisory only: a linter failure is reported as a warning instead of thrown.
            warnings.add("Linter error: " + e.getMessage());
        }
        return warnings;
    }

    private static void lintUnsafe(BookDefinition book, Path workspace, MinecraftServer server, List<String> w) {
        // An empty chapter list produces one warning and returns before the landing text,
        // background and crafting checks run.
        if (book.chapters.isEmpty()) {
            add(w, "Book '" + book.id + "' has no chapters.");
            return;
        }

        Set<String> chapterIds = new HashSet<>();
        for (BookDefinition.Chapter ch : book.chapters) {
            // Set.add returns false on a repeated id. checkLinks resolves a link to the first
            // chapter with a matching id, so a later duplicate can't be reached by link. Each
            // extra occurrence warns once: three chapters with id x give two warnings.
            if (!chapterIds.add(ch.id)) {
                add(w, "Duplicate chapter id '" + ch.id + "' (internal links may go to the wrong chapter).");
            }
        }

        checkLinks(book, book.landingText, "landing text", w);
        // A null theme means there is no background to check.
        checkImage(book.theme == null ? null : book.theme.background, workspace, "book background", w);
        checkCrafting(book, w);

        for (BookDefinition.Chapter ch : book.chapters) {
            String where = "chapter '" + ch.id + "'";
            // A chapter with no pages is still checked for its advancement, icon and background.
            if (ch.pages.isEmpty()) {
                add(w, capitalize(where) + " has no pages.");
            }
            checkAdvancement(ch.advancement, server, where, w);
            checkItem(ch.icon, where + " icon", w);
            checkImage(ch.theme == null ? null : ch.theme.background, workspace, where + " background", w);

            for (int pi = 0; pi < ch.pages.size(); pi++) {
                BookDefinition.Page pg = ch.pages.get(pi);
                // Page numbers in messages are 1-based, matching the numbers used in link targets.
                String pWhere = where + ", page " + (pi + 1);
                checkAdvancement(pg.advancement, server, pWhere, w);

                for (BookDefinition.Block block : pg.resolvedBlocks()) {
                    // A block without a type is treated as text.
                    String type = block.type == null ? "text" : block.type;
                    if ("text".equals(type)) {
                        checkLinks(book, block.text, pWhere, w);
                    } else if ("item".equals(type)) {
                        checkItem(block.value, pWhere, w);
                    } else if ("entity".equals(type)) {
                        checkEntity(block.value, pWhere, w);
                    } else if ("recipe".equals(type)) {
                        checkRecipe(block.value, server, pWhere, w);
                    } else if ("image".equals(type)) {
                        checkImage(block.value, workspace, pWhere, w);
                    } else if ("multiblock".equals(type) && block.multiblock != null && block.multiblock.key != null) {
                        for (Map.Entry<String, String> entry : block.multiblock.key.entrySet()) {
                            checkBlockId(entry.getValue(), pWhere + " (multiblock key '" + entry.getKey() + "')", w);
                        }
                    }
                }
            }
        }
    }

    // ---- individual checks ----

    /** {@code [link=chapterId/pageNumber]} - the target must resolve, or the link goes nowhere. */
    private static void checkLinks(BookDefinition book, String text, String where, List<String> w) {
        // Null or blank text has no links to check.
        if (text == null || text.isBlank()) {
            return;
        }
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            // The target is trimmed, so "[link= intro ]" is looked up as "intro".
            String target = m.group(1).trim();
            if (target.isEmpty()) {
                add(w, "Empty link target in " + where + ".");
                continue;
            }
            // External links are fine.
            if (target.startsWith("http://") || target.startsWith("https://")) {
                continue;
            }
            // Limit 2 keeps everything after the first slash as the page part. "intro/3" gives
            // chapter "intro" and page "3", while "intro/3/x" gives page "3/x", which then fails
            // to parse as a number.
            String[] parts = target.split("/", 2);
            BookDefinition.Chapter chapter = null;
            // Linear search by chapter id; the first match wins.
            for (BookDefinition.Chapter ch : book.chapters) {
                if (parts[0].equals(ch.id)) {
                    chapter = ch;
                    break;
                }
            }
            if (chapter == null) {
                add(w, "Broken link '" + target + "' in " + where + ": no chapter with id '" + parts[0] + "'.");
                continue;
            }
            // A target with no slash only needs the chapter to exist.
            if (parts.length > 1) {
                int entry;
                try {
                    entry = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    add(w, "Broken link '" + target + "' in " + where + ": '" + parts[1] + "' is not a page number.");
                    continue;
                }
                // Pages are numbered from 1, so for a chapter with 4 pages, targets /1 to /4 pass
                // and /0 or /5 warn.
                if (entry < 1 || entry > chapter.pages.size()) {
                    add(w, "Broken link '" + target + "' in " + where + ": chapter '" + parts[0] + "' has "
                            + chapter.pages.size() + " page(s).");
                }
            }
        }
    }

    private static void checkItem(String id, String where, List<String> w) {
        if (id == null || id.isBlank()) {
            return;
        }
        // tryParse returns null for a malformed id, which is reported the same way as an id absent
        // from the item registry; an id without a namespace is read as minecraft.
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
            add(w, "Unknown item '" + id.trim() + "' in " + where + ".");
        }
    }

    private static void checkEntity(String id, String where, List<String> w) {
        if (id == null || id.isBlank()) {
            return;
        }
        // byString gives an empty Optional for an id that does not name a registered entity type.
        if (EntityType.byString(id.trim()).isEmpty()) {
            add(w, "Unknown entity '" + id.trim() + "' in " + where + ".");
        }
    }

    private static void checkBlockId(String id, String where, List<String> w) {
        if (id == null || id.isBlank()) {
            return;
        }
        // Multiblock keys may be written as "minecraft:oak_log[axis=y]" or "oak_log".
        String plain = id.trim();
        // Block-state properties in brackets are cut off before lookup, so "oak_log[axis=y]" is
        // looked up as "oak_log"; the warning still quotes the full original text.
        int bracket = plain.indexOf('[');
        if (bracket >= 0) {
            plain = plain.substring(0, bracket);
        }
        // Only an id without a colon gets the "minecraft:" prefix; an id with a colon is passed
        // through as written and may still fail to parse.
        if (!plain.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") && !plain.contains(":")) {
            plain = "minecraft:" + plain;
        }
        ResourceLocation rl = ResourceLocation.tryParse(plain);
        if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) {
            add(w, "Unknown block '" + id.trim() + "' in " + where + ".");
        }
    }

    /** Needs the server's recipe manager; skipped without a server. */
    private static void checkRecipe(String id, MinecraftServer server, String where, List<String> w) {
        // With no server or no id, nothing is reported.
        if (id == null || id.isBlank() || server == null) {
            return;
        }
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        // byKey looks the id up among the recipes the server currently has loaded.
        if (rl == null || server.getRecipeManager().byKey(rl).isEmpty()) {
            add(w, "Unknown recipe '" + id.trim() + "' in " + where + ".");
        }
    }

    private static void checkAdvancement(String id, MinecraftServer server, String where, List<String> w) {
        if (id == null || id.isBlank()) {
            return;
        }
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        // A malformed id is reported even without a server; existence is checked only when a
        // server is present.
        if (rl == null) {
            add(w, "Invalid advancement id '" + id.trim() + "' in " + where + ".");
            return;
        }
        // get returns null for an advancement id the server has not loaded.
        if (server != null && server.getAdvancements().get(rl) == null) {
            add(w, "Unknown advancement '" + id.trim() + "' in " + where + " (gate will stay locked).");
        }
    }

    /** Namespaced ids are skipped; plain paths must exist under the workspace's assets/textures. */
    private static void checkImage(String path, Path workspace, String where, List<String> w) {
        if (path == null || path.isBlank() || workspace == null) {
            return;
        }
        String p = path.trim();
        // Any path with a colon is treated as a namespaced resource id and is not checked on disk.
        if (p.contains(":")) {
            return;
        }
        // For "gui/bg.png" the expected file is workspace/assets/textures/gui/bg.png.
        Path file = workspace.resolve("assets").resolve("textures").resolve(p);
        if (!Files.isRegularFile(file)) {
            add(w, "Missing image '" + p + "' in " + where + " (expected at assets/textures/" + p + ").");
        }
    }

    private static void checkCrafting(BookDefinition book, List<String> w) {
        // Blank slots are empty cells. Other slots are lowercased and given the minecraft
        // namespace when they lack one, so "Stick" checks minecraft:stick, while the warning
        // quotes the slot as written.
        if (book.craftingGrid != null) {
            for (String slot : book.craftingGrid) {
                if (slot == null || slot.isBlank()) {
                    continue;
                }
                String id = slot.trim().toLowerCase();
                if (!id.contains(":")) {
                    id = "minecraft:" + id;
                }
                ResourceLocation rl = ResourceLocation.tryParse(id);
                if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
                    add(w, "Unknown item '" + slot.trim() + "' in the guide item crafting grid.");
                }
            }
        }
        if (book.crafting == null || book.crafting.isBlank()) {
            return;
        }
        int valid = 0;
        // The recipe is a comma-separated string; "stick, ,diamond" yields two ids, and the blank
        // part is skipped instead of reported.
        for (String part : book.crafting.split(",")) {
            String id = part.trim().toLowerCase();
            if (id.isEmpty()) {
                continue;
            }
            if (!id.contains(":")) {
                id = "minecraft:" + id;
            }
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                // Only recognised ingredients count toward the limit below, so unknown ones warn
                // but don't push the count past 9.
                valid++;
            } else {
                add(w, "Unknown crafting ingredient '" + part.trim() + "' for the guide item recipe.");
            }
        }
        // Only the first 9 ingredients are exported.
        if (valid > 9) {
            add(w, "Guide item recipe has more than 9 ingredients; only the first 9 are exported.");
        }
    }

    /**
     * Below the cap a warning is appended. Exactly at the cap the stop notice is appended, and
     * past it everything is dropped, so the notice appears once.
     */
    private static void add(List<String> w, String warning) {
        if (w.size() < MAX_WARNINGS) {
            w.add(warning);
        } else if (w.size() == MAX_WARNINGS) {
            w.add("Too many warnings, stopping here.");
        }
    }

    /**
     * Uppercases only the first character, turning "chapter 'intro'" into "Chapter 'intro'"; an
     * empty string comes back unchanged.
     */
    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
