/*
 * Keeps the reader's position and bookmarks for each book key in one in-memory Data object that
 * mirrors readstate.json under the game directory. Every access goes through data(), which loads
 * the file on first use, and every change calls persist, which rewrites the whole file. Read and
 * write failures are logged and otherwise ignored, so the state starts empty when the file cannot
 * be read.
 */
package com.evtator.bookkit.client;

import com.evtator.bookkit.Bookkit;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Per-player reading state for BookKit books: reading position and bookmarks. Persisted
 * client-side across sessions, keyed by a book key.
 */
public final class BookReadState {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type DATA_TYPE = new TypeToken<Data>() {}.getType();

    /**
     * Cache assigned only in data(); once set it is kept for the rest of the session, so the file
     * is read at most once.
     */
    private static Data data;

    private BookReadState() {
    }

    private static final class Data {
        /**
         * Each value is the array the caller passed to savePosition, stored by reference without a
         * copy.
         */
        Map<String, int[]> positions = new HashMap<>();
        /** Each bookmark as {@code [chapterIndex, entryIndex, physicalPageIndex]}. */
        Map<String, List<int[]>> bookmarks = new HashMap<>();
    }

    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("bookkit").resolve("readstate.json");
    }

    /**
     * The fresh Data is assigned before the read, so a failed or empty read still leaves a usable
     * empty state and the file is not tried again. A field missing from the JSON keeps its empty
     * default instead of becoming null.
     */
    private static Data data() {
        if (data != null) {
            return data;
        }
        data = new Data();
        try {
            Path file = file();
            if (Files.isRegularFile(file)) {
                Data loaded = GSON.fromJson(Files.readString(file), DATA_TYPE);
                if (loaded != null) {
                    if (loaded.positions != null) {
                        data.positions = loaded.positions;
                    }
                    if (loaded.bookmarks != null) {
                        data.bookmarks = loaded.bookmarks;
                    }
                }
            }
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not read reading state: {}", e.toString());
        }
        return data;
    }

    private static void persist() {
        try {
            Path file = file();
            // Creates the bookkit folder on the first save, when it does not exist yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(data(), DATA_TYPE));
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not save reading state: {}", e.toString());
        }
    }

    /** Records the reading position for a book. */
    public static void savePosition(String bookKey, int[] position) {
        if (bookKey == null || bookKey.isBlank() || position == null) {
            return;
        }
        data().positions.put(bookKey, position);
        persist();
    }

    /** Stored reading position for a book, or {@code null} when none is stored. */
    public static int[] getPosition(String bookKey) {
        if (bookKey == null) {
            return null;
        }
        return data().positions.get(bookKey);
    }

    /**
     * Returns the stored list itself, not a copy, or an immutable empty list when the book has
     * none.
     */
    public static List<int[]> bookmarks(String bookKey) {
        if (bookKey == null) {
            return List.of();
        }
        List<int[]> list = data().bookmarks.get(bookKey);
        return list == null ? List.of() : list;
    }

    public static boolean isBookmarked(String bookKey, int chapter, int entry, int physPage) {
        for (int[] bm : bookmarks(bookKey)) {
            if (matches(bm, chapter, entry, physPage)) {
                return true;
            }
        }
        return false;
    }

    /** Toggles a spread bookmark; returns true when now bookmarked, false when removed. */
    public static boolean toggleBookmark(String bookKey, int chapter, int entry, int physPage) {
        if (bookKey == null || bookKey.isBlank()) {
            return false;
        }
        // Creates the book's list on demand. Only the first matching bookmark is removed, then the
        // method returns at once.
        List<int[]> list = data().bookmarks.computeIfAbsent(bookKey, k -> new ArrayList<>());
        Iterator<int[]> it = list.iterator();
        while (it.hasNext()) {
            if (matches(it.next(), chapter, entry, physPage)) {
                it.remove();
                persist();
                return false;
            }
        }
        list.add(new int[]{chapter, entry, physPage});
        persist();
        return true;
    }

    /**
     * Null or shorter-than-three entries, which can come from a hand-edited file, never match, so
     * isBookmarked and toggleBookmark skip them.
     */
    private static boolean matches(int[] bm, int chapter, int entry, int physPage) {
        return bm != null && bm.length >= 3
                && bm[0] == chapter && bm[1] == entry && bm[2] == physPage;
    }
}
