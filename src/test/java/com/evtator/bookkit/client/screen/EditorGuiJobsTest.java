/*
 * Drives BookKit's editor screens end to end through one GameSession, started once for the whole
 * class. Each test types chat commands and input lines, then checks what the screens show and what
 * BookStore, WorkspaceManager and the workspace files hold afterwards. The session and game folder
 * are shared, so each test uses its own project name. The helpers build a project, open its book
 * list or book editor, write PNG files, and call a screen's file-picked handler with a path as its
 * file dialog would.
 */
package com.evtator.bookkit.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.GameSession;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.AuthorConfig;
import com.evtator.bookkit.core.WorkspaceManager;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor screens' jobs, driven through the launcher's input lines. */
class EditorGuiJobsTest {

    @TempDir
    static Path gameDir;
    static GameSession s;
    /** The smallest PNG header the upload checks accept. */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

    @BeforeAll
    static void start() throws Exception {
        // Builds a mod jar in mods/ before the session starts. It holds a Patchouli book
        // 'field_guide' under namespace gm, with one category and one entry, for the import test.
        Path jar = Files.createDirectories(gameDir.resolve("mods")).resolve("guidemod.jar");
        // The zip file system's create option makes the jar file, and closing the try block writes
        // its entries out.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of("create", "true"))) {
            Files.createDirectories(fs.getPath("META-INF"));
            Files.writeString(fs.getPath("META-INF/neoforge.mods.toml"), "modLoader=\"lowcodefml\"\n[[mods]]\nmodId=\"guidemod\"\n");
            String root = "data/gm/patchouli_books/field_guide/";
            Files.createDirectories(fs.getPath(root + "en_us/categories"));
            Files.createDirectories(fs.getPath(root + "en_us/entries"));
            Files.writeString(fs.getPath(root + "book.json"), "{\"name\":\"Field Guide\"}");
            Files.writeString(fs.getPath(root + "en_us/categories/basics.json"), "{\"name\":\"Basics\"}");
            Files.writeString(fs.getPath(root + "en_us/entries/start.json"),
                    "{\"name\":\"Start\",\"category\":\"basics\",\"pages\":[{\"type\":\"text\",\"text\":\"Hi\"}]}");
        }
        s = new GameSession(gameDir);
        // With author 'dev', workspace ids take the form dev_<project>, which the row labels below
        // depend on.
        s.run("/bookkitedit setauthor dev");
    }

    /** A new project with one book, its list open. */
    static void bookList(String project, String... books) {
        s.run("/bookkitedit create " + project);
        for (String book : books) {
            // Each book's title is its id in upper case, so manual becomes 'MANUAL' and its row
            // reads 'MANUAL (manual)'.
            s.run("/bookkitedit newbook " + project + " " + book + " \"" + book.toUpperCase() + "\"");
        }
        openProject(project);
        s.run("click Books");
    }

    /** Opens the main screen and its row of the project, scrolling the list down to it. */
    static void openProject(String project) {
        String row = project + " (dev_" + project + ")";
        s.run("/bookkit");
        // Scrolls down at most 50 steps until the row shows up in the screen dump. Matching the
        // label inside quotes requires the whole label, so a longer project name that starts the
        // same way does not count.
        for (int i = 0; i < 50 && !s.run("screen").contains("\"" + row + "\""); i++) {
            s.run("scroll 320 150 -1");
        }
        s.run("click " + row);
        // Fails the test unless the click opened a ProjectScreen.
        s.screen(ProjectScreen.class);
    }

    static void bookEditor(String project, String book) {
        bookList(project, book);
        s.run("click " + book.toUpperCase() + " (" + book + ")");
    }

    static BookDefinition saved(String project, String book) {
        return BookStore.load(project, book);
    }

    static Path png(String name) throws Exception {
        Path file = gameDir.resolve(name);
        Files.write(file, PNG);
        return file;
    }

    /** Runs what a screen does with the path the file dialog picked. */
    static void picked(Screen screen, String method, Path file) throws Exception {
        // Looks the handler up by name with a single String parameter and runs it on the game
        // thread through execute. The empty input line that follows lets the game process once
        // more before the test checks the result.
        Method m = screen.getClass().getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        s.game.minecraft().execute(() -> {
            try {
                m.invoke(screen, file.toString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        s.run("");
    }

    @Test
    void mainScreenCreatesOpensAndDeletesProjects() {
        s.run("/bookkit");
        // On the main screen, field 1 takes the new project name; field 0 is the author, as the
        // next test shows.
        s.type(1, "gui_made");
        assertTrue(s.run("click Create").contains("[chat] [BookKit] Created project 'gui_made'."));
        openProject("gui_made");
        s.run("click Back");
        // Each project row has its own X button, found by matching its row position.
        s.click(s.onRowOf("gui_made (dev_gui_made)", "X"));
        assertTrue(s.run("screen").contains("Delete 'gui_made' and all its files?"));
        assertTrue(s.run("click Delete").contains("[chat] [BookKit] Deleted project 'gui_made'."));
        assertFalse(WorkspaceManager.exists("gui_made"));
        assertFalse(s.run("screen").contains("gui_made"));
    }

    @Test
    void mainScreenSetsTheAuthorAndImportsAPatchouliBook() {
        s.run("/bookkit");
        s.type(0, "writer");
        assertTrue(s.run("click Set").contains("Author set to 'writer'."));
        assertEquals("writer", AuthorConfig.getAuthor());
        // Resets the author so later tests still get dev_ workspace ids, then reopens the main
        // screen.
        s.run("/bookkitedit setauthor dev", "/bookkit");

        s.run("click Import Patchouli…");
        s.screen(ImportPatchouliScreen.class);
        // The import goes into a workspace named after the book's folder, field_guide.
        assertTrue(s.run("click Field Guide (gm:field_guide)", "screen").contains("Imported into workspace 'field_guide'"));
        assertTrue(s.run("click Done", "screen").contains("field_guide (dev_field_guide)"));
    }

    @Test
    void projectScreenOpensBooksAndExports() {
        bookList("shipping", "manual");
        s.run("click Back");
        s.screen(ProjectScreen.class);
        assertTrue(s.run("click Export to .jar").contains("[chat] [BookKit] Exported 'shipping.jar'."));
        assertTrue(s.run("click Export to .zip").contains("[chat] [BookKit] Exported 'shipping.zip'."));
        // Exports are written under bookkit/exports in the game folder.
        assertTrue(Files.exists(gameDir.resolve("bookkit/exports/shipping.jar")));
        s.run("click Books");
        s.screen(BookListScreen.class);
    }

    @Test
    void bookListDuplicatesWithTranslationsAndDeletesAfterConfirmation() throws Exception {
        bookList("shelf", "manual");
        // A German title keyed by the original book's id; duplicating must copy it under the new
        // id manual_copy.
        GameSession.write(WorkspaceManager.getWorkspacePath("shelf").resolve("bookkit/lang/de_de.json"),
                "{\"bookkit.dev_shelf.manual.title\":\"Handbuch\"}");
        // ⧉ is the duplicate button of the only row; the copy gets the id manual_copy and the
        // title suffix (Copy).
        s.run("click ⧉");
        assertEquals("MANUAL (Copy)", saved("shelf", "manual_copy").title);
        assertTrue(Files.readString(WorkspaceManager.getWorkspacePath("shelf").resolve("bookkit/lang/de_de.json"))
                .contains("\"bookkit.dev_shelf.manual_copy.title\": \"Handbuch\""));

        s.click(s.onRowOf("MANUAL (manual)", "X"));
        s.screen(ConfirmDeleteBookScreen.class);
        assertTrue(s.run("click Delete").contains("[chat] [BookKit] Deleted book 'manual'."));
        s.screen(BookListScreen.class);
        // load returns null once the book file is gone, while its backup folder remains.
        assertEquals(null, saved("shelf", "manual"));
        assertTrue(Files.isDirectory(BookStore.getBackupsDir("shelf", "manual")));
        assertFalse(s.run("screen").contains("MANUAL (manual)"));
    }

    @Test
    void bookListScrolls() {
        // Seven books are more than the list shows at once, so BOOK_G starts out of view.
        bookList("many", "book_a", "book_b", "book_c", "book_d", "book_e", "book_f", "book_g");
        assertFalse(s.run("screen").contains("BOOK_G (book_g)"));
        assertTrue(s.run("scroll 320 180 -1", "screen").contains("BOOK_G (book_g)"));
        assertTrue(s.run("click ▲", "screen").contains("BOOK_A (book_a)"));

        // Deleting while scrolled down leaves six books, all shown again.
        s.run("scroll 320 180 -1");
        s.click(s.onRowOf("BOOK_G (book_g)", "X"));
        assertTrue(s.run("click Delete", "screen").contains("BOOK_A (book_a)"));
    }

    @Test
    void newBookChecksItsFieldsThenCreates() {
        bookList("fresh");
        // 'ab' is too short for an id. The id field then refuses every character of BAD!, so it
        // stays empty.
        s.run("click + New Book", "type ab", "click Create");
        assertTrue(s.run("screen").contains("Book id must be 3-40 chars, lowercase a-z, 0-9, underscore."));
        s.type(0, "BAD!");
        assertEquals("", s.field(0).getValue());
        s.type(0, "new_one");
        // The title field is still empty, so Create is refused with this message.
        assertTrue(s.run("click Create", "screen").contains("Title is required."));
        s.type(1, "New One");
        assertTrue(s.run("click Create").contains("Created book 'new_one'."));
        assertTrue(s.run("screen").contains("New One (new_one)"));
    }

    @Test
    void bookEditorEditsMetadataLayoutAndChapters() {
        bookEditor("edited", "manual");
        s.type(0, "Handbook");
        s.type(1, "All about it");
        s.type(2, "Welcome in.");
        // One click moves the layout from Standard to Index, and + Chapter opens the new chapter's
        // editor.
        s.run("click Layout: Standard (spread)", "click + Chapter");
        s.screen(ChapterEditorScreen.class);
        s.run("click Back");
        // Moves the new chapter_2, which has one page, above getting_started, the chapter a new
        // book starts with.
        s.click(s.onRowOf("Chapter 2 (1p)", "▲"));
        s.run("click Save Book");
        BookDefinition book = saved("edited", "manual");
        assertEquals("Handbook", book.title);
        assertEquals("All about it", book.subtitle);
        assertEquals("Welcome in.", book.landingText);
        assertEquals(BookDefinition.LAYOUT_INDEX, book.layout);
        assertEquals("chapter_2", book.chapters.get(0).id);
        assertEquals("getting_started", book.chapters.get(1).id);

        // Esc leaves as Back does: the fields are applied and the book saved.
        s.type(0, "Left With Esc");
        s.run("key escape");
        s.screen(BookListScreen.class);
        assertEquals("Left With Esc", saved("edited", "manual").title);
    }

    @Test
    void bookItemEditorSetsNameGlowGridAndTexture() throws Exception {
        bookEditor("items", "manual");
        s.run("click Book Item...");
        BookItemEditorScreen screen = s.screen(BookItemEditorScreen.class);
        s.type(0, "Pocket Guide");
        s.run("click Glow: Off");
        // An unknown item id is reported when it is placed in a slot; 'stick' is then accepted and
        // stored as minecraft:stick.
        s.type(1, "nope");
        s.click(firstSlot());
        assertTrue(s.run("screen").contains("Unknown item: minecraft:nope"));
        s.type(1, "stick");
        s.click(firstSlot());
        // Hands cover.png to the screen's handlePicked, which copies it into the workspace as the
        // item texture named after the book.
        picked(screen, "handlePicked", png("cover.png"));
        assertTrue(Files.exists(WorkspaceManager.getWorkspacePath("items").resolve("assets/textures/item/manual.png")));
        s.run("click Save");
        BookDefinition book = saved("items", "manual");
        assertEquals("Pocket Guide", book.itemName);
        assertTrue(book.itemGlow);
        assertEquals("minecraft:stick", book.craftingGrid.get(0));

        s.run("click Book Item...");
        s.type(0, "Esc Guide");
        // Esc keeps and saves the typed name, as Save does, and returns to the book editor.
        s.run("key escape");
        s.screen(BookEditorScreen.class);
        assertEquals("Esc Guide", saved("items", "manual").itemName);
    }

    static net.minecraft.client.gui.components.AbstractWidget firstSlot() {
        for (var l : s.game.minecraft().screen.children()) {
            // The crafting slots are the buttons with empty labels, and the first one in child
            // order fills grid entry 0.
            if (l instanceof net.minecraft.client.gui.components.Button b && b.getMessage().getString().isEmpty()) {
                return b;
            }
        }
        throw new AssertionError("No slot");
    }

    @Test
    void themeEditorTestsSoundsChecksUploadsAndClearsTheBackground() throws Exception {
        bookEditor("themed", "manual");
        s.run("click Theme...");
        ThemeEditorScreen screen = s.screen(ThemeEditorScreen.class);
        // With the sound field empty, Test plays the vanilla page turn.
        assertTrue(s.run("click Test", "screen").contains("Playing the default (vanilla page turn)."));
        s.type(0, "minecraft:item.book.page_turn");
        assertTrue(s.run("click Test", "screen").contains("Playing."));
        s.type(0, "themed:chime");
        // A sound that is not registered is still played by its id, as the last played sound
        // shows.
        assertTrue(s.run("click Test", "screen").contains("Not registered here."));
        java.util.List<SoundInstance> played = s.game.minecraft().getSoundManager().getPlayed();
        assertEquals("themed:chime", played.get(played.size() - 1).getLocation().toString());

        s.type(1, "background/wall.png");
        // Check finds nothing yet at this path under the workspace's textures.
        assertTrue(s.run("click Check", "screen").contains("Not found. Upload the PNG or check the path."));
        picked(screen, "handlePicked", png("wall.png"));
        // The upload is written to assets/textures/background/wall.png and saved to the book at
        // once, before any Save click.
        assertTrue(s.run("screen").contains("Uploaded and applied: background/wall.png"));
        assertTrue(Files.exists(WorkspaceManager.getWorkspacePath("themed").resolve("assets/textures/background/wall.png")));
        assertEquals("background/wall.png", saved("themed", "manual").theme.background);

        // Clear empties the background field; after Save, the page sound still holds themed:chime.
        s.run("click Clear");
        assertEquals("", s.field(1).getValue());
        s.run("click Save");
        assertEquals("", saved("themed", "manual").theme.background);
        assertEquals("themed:chime", saved("themed", "manual").theme.pageSound);
    }

    @Test
    void translationsLoadEditAndSaveALocale() throws Exception {
        bookEditor("langs", "manual");
        // Written after the editor is open, so Load reads it from disk.
        GameSession.write(WorkspaceManager.getWorkspacePath("langs").resolve("bookkit/lang/de_de.json"),
                "{\"bookkit.dev_langs.manual.title\":\"Handbuch\"}");
        s.run("click Translations...");
        s.type(0, "de_de");
        assertTrue(s.run("click Load", "screen").contains("Loaded 1 translation(s) for 'de_de'."));
        // Field 1 is the book title's row, filled from the loaded file.
        assertEquals("Handbuch", s.field(1).getValue());
        // The next row is the chapter title (blank texts, such as the subtitle, have no row).
        s.type(2, "Erste Schritte");
        // A resize lays the screen out anew and keeps what was typed.
        s.run("resize 640 360", "click Save");
        String json = Files.readString(WorkspaceManager.getWorkspacePath("langs").resolve("bookkit/lang/de_de.json"));
        assertTrue(json.contains("\"bookkit.dev_langs.manual.title\": \"Handbuch\""), json);
        // A chapter key ends in t plus the chapter's tid, here 1 for the first chapter.
        assertTrue(json.contains("\"bookkit.dev_langs.manual.t1\": \"Erste Schritte\""), json);
    }

    @Test
    void translationsKeyAChapterAddedInTheEditorByItsSavedTid() throws Exception {
        bookEditor("added", "manual");
        // Back saves the book, which gives the new chapter its tid before the translations screen
        // opens.
        s.run("click + Chapter", "click Back", "click Translations...");
        s.type(0, "de_de");
        // The rows: the book title, the first chapter's title and text, then the new chapter's title.
        s.type(4, "Kapitel");
        s.run("click Save");
        int tid = saved("added", "manual").chapters.get(1).tid;
        String json = Files.readString(WorkspaceManager.getWorkspacePath("added").resolve("bookkit/lang/de_de.json"));
        // The key must use the tid stored with the chapter, read back from disk.
        assertTrue(json.contains("\"bookkit.dev_added.manual.t" + tid + "\": \"Kapitel\""), json);
    }

    @Test
    void backupsListAndRestore() {
        bookEditor("restored", "manual");
        s.type(0, "Second Title");
        // Saving the changed title backs up the earlier state, whose title was 'MANUAL'.
        s.run("click Save Book");
        s.run("click Backups...");
        String list = s.run("screen");
        // Backup rows show chapter and page counts, here one chapter with one page.
        assertTrue(list.contains("(1 ch, 1 pg)"), list);
        s.click(firstBackup());
        assertTrue(s.run("screen").contains("Restored "));
        // Restoring that backup brings back the title it held.
        assertEquals("MANUAL", saved("restored", "manual").title);
    }

    static net.minecraft.client.gui.components.AbstractWidget firstBackup() {
        for (var l : s.game.minecraft().screen.children()) {
            // Takes the first button whose label holds these counts; only one backup exists in
            // this test.
            if (l instanceof net.minecraft.client.gui.components.Button b && b.getMessage().getString().contains("(1 ch, 1 pg)")) {
                return b;
            }
        }
        throw new AssertionError("No backup row");
    }
}
