/*
 * Holds the book definitions found during the server's JSON data loading. reloadListener wraps
 * reload in a resource reload listener for the "bookkit/books" data folder. reload empties the
 * static map and passes each entry, in string order of its id, to load, which deserialises and
 * validates it, then stores it or logs and skips it. entries, get and size read whatever the most
 * recent reload left in the map.
 */
package com.evtator.bookkit.book;

import com.evtator.bookkit.Bookkit;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Book definitions loaded from {@code data/<namespace>/bookkit/books/*.json}.
 * Kept in an ordered map, loaded in id order, so iteration is deterministic.
 */
public final class BookRegistry {

    private static final Gson GSON = new Gson();

    /**
     * Static state shared by all callers and rebuilt by every reload; insertion order equals
     * sorted id order.
     */
    private static final Map<ResourceLocation, BookDefinition> BOOKS = new LinkedHashMap<>();

    private BookRegistry() {}

    public static SimpleJsonResourceReloadListener reloadListener() {
        return new SimpleJsonResourceReloadListener(GSON, "bookkit/books") {
            @Override
            protected void apply(Map<ResourceLocation, JsonElement> objects,
                                 ResourceManager resourceManager,
                                 ProfilerFiller profiler) {
                BookRegistry.reload(objects);
            }
        };
    }

    public static void reload(Map<ResourceLocation, JsonElement> objects) {
        // Clearing first drops books no longer present in the data, and a book that fails on this
        // reload stays absent until the next one.
        BOOKS.clear();
        // An unexpected failure keeps the books loaded so far instead of propagating.
        try {
            // Sorting by the string form gives a fixed order, e.g. "a:x" before "b:a", whatever
            // order the loader supplied.
            objects.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                    .forEach(entry -> load(entry.getKey(), entry.getValue()));
        } catch (Exception e) {
            Bookkit.LOGGER.error("[BookKit] Book reload aborted unexpectedly, keeping {} book(s) loaded so far", BOOKS.size(), e);
        }
        Bookkit.LOGGER.info("[BookKit] Loaded {} book(s).", BOOKS.size());
    }

    private static void load(ResourceLocation id, JsonElement json) {
        try {
            BookDefinition book = GSON.fromJson(json, BookDefinition.class);
            // A JSON null deserialises to null and is skipped without logging.
            if (book == null) {
                return;
            }
            // validate returns null for a valid book and an error message otherwise.
            String validation = book.validate();
            if (validation != null) {
                Bookkit.LOGGER.warn("[BookKit] Skipping {}: {}", id, validation);
                return;
            }
            BOOKS.put(id, book);
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Failed to load book {}", id, e);
        }
    }

    public static List<Map.Entry<ResourceLocation, BookDefinition>> entries() {
        // Returns a new list, so adding to or removing from it leaves the registry unchanged.
        return new ArrayList<>(BOOKS.entrySet());
    }

    public static BookDefinition get(ResourceLocation id) {
        return BOOKS.get(id);
    }

    public static int size() {
        return BOOKS.size();
    }
}
