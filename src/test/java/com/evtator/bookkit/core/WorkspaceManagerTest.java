/*
 * Exercises creating, listing, loading and deleting workspaces, along with the author rule and
 * export kind parsing, against a fresh temp game directory for every test. setUp resets the game
 * paths before WorkspaceManager and AuthorConfig are initialised, so each test starts with no
 * workspaces and no stored author. The expectations pin down the name rules, the content of a new
 * project.json, the way unreadable projects are listed but not loaded, and the return values of
 * delete.
 */
package com.evtator.bookkit.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.export.ExportKind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceManagerTest {

    @TempDir
    Path gameDir;

    /**
     * Paths are reset before each init, so nothing written by another test is visible.
     */
    @BeforeEach
    void setUp() {
        FMLPaths.loadAbsolutePaths(gameDir);
        WorkspaceManager.init();
        AuthorConfig.init();
    }

    @Test
    void createRefusesBadAuthorsNamesAndDuplicates() {
        // An empty author is refused with exactly the author rule's hint as the message.
        assertEquals(AuthorConfig.getValidationHint(), WorkspaceManager.create("", "demo").message);
        // A name with a capital letter fails, and so does one of 65 characters.
        assertFalse(WorkspaceManager.create("dev", "Demo").success);
        assertFalse(WorkspaceManager.create("dev", "x".repeat(65)).success);
        assertTrue(WorkspaceManager.create("dev", "demo").success);
        // Creating the same name a second time fails, with a message that names the clash.
        WorkspaceManager.CreateResult again = WorkspaceManager.create("dev", "demo");
        assertFalse(again.success);
        assertTrue(again.message.contains("already exists"));
        // An imported book's name (40 characters and a counter) must pass.
        assertTrue(WorkspaceManager.create("dev", "a".repeat(40) + "_2").success);
    }

    @Test
    void createWritesOnlyTheProjectFileWithTheAuthorPrefixedModId() throws Exception {
        String name = "n".repeat(64);
        assertTrue(WorkspaceManager.create("author", name).success);
        ProjectInfo info = WorkspaceManager.loadProject(name);
        // The mod id is author_ plus the name, cut to 64 characters: 7 + 64 = 71 characters shrink
        // to the first 64, so the last 7 n's are lost.
        assertEquals(("author_" + name).substring(0, 64), info.modId);
        assertEquals("author", info.author);
        assertEquals(name, info.displayName);
        // A new project gets version 1.0.0 and the license All Rights Reserved.
        assertEquals("1.0.0", info.version);
        assertEquals("All Rights Reserved", info.license);
        try (var files = Files.walk(WorkspaceManager.getWorkspacePath(name))) {
            // Walks the whole workspace tree: creating a project writes no file other than
            // project.json.
            assertEquals(List.of("project.json"), files.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString()).toList());
        }
    }

    @Test
    void corruptProjectsAreListedButDoNotLoad() throws Exception {
        WorkspaceManager.create("dev", "good");
        Files.createDirectories(WorkspaceManager.getWorkspacePath("broken").resolve("bookkit"));
        // A project.json that holds only an author field counts as corrupt.
        Files.writeString(WorkspaceManager.getWorkspacePath("broken").resolve("bookkit/project.json"), "{\"author\":\"dev\"}");
        Files.createDirectories(WorkspaceManager.getWorkspacePath("empty"));

        // Listing goes by folder and in name order, so the corrupt and the empty folder are both
        // listed.
        assertEquals(List.of("broken", "empty", "good"), WorkspaceManager.listWorkspaces());
        assertNull(WorkspaceManager.loadProject("broken"));
        assertNull(WorkspaceManager.loadProject("empty"));
        // A corrupt project still exists, while .. is rejected even though it resolves to a real
        // directory.
        assertTrue(WorkspaceManager.exists("broken"));
        assertFalse(WorkspaceManager.exists(".."));
    }

    @Test
    void deleteRemovesTheWorkspaceAndRefusesAMissingOne() throws Exception {
        WorkspaceManager.create("dev", "gone");
        Files.createDirectories(WorkspaceManager.getWorkspacePath("gone").resolve("assets/textures"));
        Files.writeString(WorkspaceManager.getWorkspacePath("gone").resolve("assets/textures/a.png"), "x");

        // delete returns null on success and an error message otherwise, and nested asset folders
        // go with the workspace.
        assertNull(WorkspaceManager.delete("gone"));
        assertFalse(Files.exists(WorkspaceManager.getWorkspacePath("gone")));
        assertEquals("Project not found.", WorkspaceManager.delete("gone"));
    }

    @Test
    void authorRuleAndItsFile() {
        // As tested, an author is more than one and at most 16 characters, starts with a lowercase
        // letter and uses lowercase letters, digits and underscores; d2_ plus 13 x's is exactly
        // 16.
        assertFalse(AuthorConfig.isValid("a"));
        assertFalse(AuthorConfig.isValid("1dev"));
        assertFalse(AuthorConfig.isValid("Dev"));
        assertFalse(AuthorConfig.isValid("a".repeat(17)));
        assertTrue(AuthorConfig.isValid("d2_" + "x".repeat(13)));

        assertFalse(AuthorConfig.isSet());
        AuthorConfig.setAuthor("dev");
        // Running init again reads back the author that setAuthor stored.
        AuthorConfig.init();
        assertEquals("dev", AuthorConfig.getAuthor());
    }

    @Test
    void exportKindParse() {
        // Parsing ignores case and surrounding spaces, and gives null both for an unknown name and
        // for null.
        assertEquals(ExportKind.JAR, ExportKind.parse(" JAR "));
        assertEquals(ExportKind.ZIP, ExportKind.parse("zip"));
        assertNull(ExportKind.parse("rar"));
        assertNull(ExportKind.parse(null));
    }
}
