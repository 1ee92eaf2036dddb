package com.evtator.bookkit.core;

import com.evtator.bookkit.Bookkit;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The local author prefix, kept in {@code <game dir>/bookkit/author.json}. It starts the mod id of
 * every project created here, so it follows the mod id rules.
 */
public final class AuthorConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static String author = "";

    private AuthorConfig() {}

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("bookkit").resolve("author.json");
    }

    /** Loads the saved author; a missing or unreadable file leaves it unset. */
    public static void init() {
        author = "";
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (json != null && json.has("author") && isValid(json.get("author").getAsString())) {
                author = json.get("author").getAsString();
            }
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not read {}", file, e);
        }
    }

    public static boolean isValid(String candidate) {
        return candidate != null && candidate.matches("[a-z][a-z0-9_]{1,15}");
    }

    public static String getValidationHint() {
        return "Author must be 2-16 characters, only lowercase letters, numbers and underscores, starting with a letter.";
    }

    /** Sets the author and saves it at once. */
    public static void setAuthor(String value) {
        author = value;
        JsonObject json = new JsonObject();
        json.addProperty("author", value);
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(json));
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Could not save {}", file(), e);
        }
    }

    public static boolean isSet() {
        return !author.isEmpty();
    }

    /** The author, empty when unset. */
    public static String getAuthor() {
        return author;
    }
}
