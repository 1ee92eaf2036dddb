package com.evtator.bookkit.core;

import com.evtator.bookkit.Bookkit;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Project workspaces on disk: {@code <game dir>/bookkit/workspaces/<name>/}, each with its project
 * metadata at {@code bookkit/project.json}.
 */
public final class WorkspaceManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A name becomes a folder, an export file name and a field of the book-open packet, which
     * carries at most 64 characters.
     */
    private static final String NAME_PATTERN = "[a-z0-9_]{1,64}";

    /** A mod id is at most 64 characters long. */
    private static final int MAX_MOD_ID = 64;

    private WorkspaceManager() {}

    private static Path root() {
        return FMLPaths.GAMEDIR.get().resolve("bookkit").resolve("workspaces");
    }

    public static void init() {
        try {
            Files.createDirectories(root());
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Could not create the workspaces folder {}", root(), e);
        }
    }

    public static Path getWorkspacePath(String project) {
        return root().resolve(project);
    }

    private static Path projectFile(String project) {
        return getWorkspacePath(project).resolve("bookkit").resolve("project.json");
    }

    /** True for a valid name whose folder exists, even when its project file is corrupt. */
    public static boolean exists(String project) {
        return project != null && project.matches(NAME_PATTERN) && Files.isDirectory(getWorkspacePath(project));
    }

    /** Every workspace folder by name, sorted; corrupt projects are listed too. */
    public static List<String> listWorkspaces() {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(root())) return names;
        try (Stream<Path> stream = Files.list(root())) {
            stream.filter(Files::isDirectory).forEach(dir -> names.add(dir.getFileName().toString()));
        } catch (IOException e) {
            Bookkit.LOGGER.error("[BookKit] Could not list the workspaces", e);
        }
        names.sort(null);
        return names;
    }

    /** The project's metadata, or null when its file is missing, unreadable or has no mod id. */
    public static ProjectInfo loadProject(String project) {
        if (!exists(project)) return null;
        try {
            ProjectInfo info = GSON.fromJson(Files.readString(projectFile(project)), ProjectInfo.class);
            return info == null || info.modId == null || info.modId.isBlank() ? null : info;
        } catch (Exception e) {
            Bookkit.LOGGER.warn("[BookKit] Could not read project '{}'", project);
            return null;
        }
    }

    /**
     * Makes the workspace folder and its project file, and nothing else, so no later export entry
     * collides with a file made here.
     */
    public static CreateResult create(String author, String project) {
        if (!AuthorConfig.isValid(author)) return CreateResult.failure(AuthorConfig.getValidationHint());
        if (project == null || !project.matches(NAME_PATTERN)) {
            return CreateResult.failure("Project name must be 1-64 characters, only lowercase letters, numbers and underscores.");
        }
        if (exists(project)) return CreateResult.failure("Project '" + project + "' already exists.");

        ProjectInfo info = new ProjectInfo();
        info.author = author;
        // The author prefix keeps the mod ids of different authors' projects apart.
        String modId = author + "_" + project;
        info.modId = modId.length() > MAX_MOD_ID ? modId.substring(0, MAX_MOD_ID) : modId;
        info.displayName = project;
        info.version = "1.0.0";
        info.license = "All Rights Reserved";
        info.description = "";
        try {
            Files.createDirectories(projectFile(project).getParent());
            Files.writeString(projectFile(project), GSON.toJson(info));
            return CreateResult.success();
        } catch (IOException e) {
            return CreateResult.failure(e.getMessage());
        }
    }

    /** Removes the workspace and everything in it; null on success, else the reason. */
    public static String delete(String project) {
        if (!exists(project)) return "Project not found.";
        try (Stream<Path> stream = Files.walk(getWorkspacePath(project))) {
            // Deepest paths first, so every folder is empty when its turn comes.
            for (Path path : (Iterable<Path>) stream.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    public static class CreateResult {
        public final boolean success;
        public final String message;

        private CreateResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static CreateResult success() {
            return new CreateResult(true, "Project created.");
        }

        public static CreateResult failure(String message) {
            return new CreateResult(false, message);
        }
    }
}
