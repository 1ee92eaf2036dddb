/*
 * Types /bookkit, /bookkitedit and some game commands into one GameSession started on a temporary
 * folder with a small data pack. Each test checks the chat lines, screens, inventory or files a
 * command leaves. start writes the pack before the session is built, so its books load at game
 * start, then sets the author dev. Project namespaces are dev_ plus the project name, which the
 * workspace, list and export checks rely on. The tests share the session, and each uses its own
 * project name.
 */
package com.evtator.bookkit.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.client.screen.BookViewerScreen;
import com.evtator.bookkit.client.screen.WorkspaceSelectionScreen;
import com.evtator.bookkit.GameSession;
import com.evtator.bookkit.core.WorkspaceManager;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /bookkit and /bookkitedit jobs, typed into a game started in a temporary folder. */
class CommandJobsTest {

    @TempDir
    static Path gameDir;
    static GameSession s;

    @BeforeAll
    static void start() throws Exception {
        Path data = gameDir.resolve("datapacks/pack/data");
        // The manual book has an Intro chapter and a Secret chapter locked behind tst:unlock; its
        // pages carry a plain text field rather than blocks.
        GameSession.write(data.resolve("tst/bookkit/books/manual.json"), "{\"id\":\"manual\",\"title\":\"Manual\",\"chapters\":["
                + "{\"id\":\"intro\",\"title\":\"Intro\",\"pages\":[{\"title\":\"First\",\"text\":\"Hello\"}]},"
                + "{\"id\":\"secret\",\"title\":\"Secret\",\"advancement\":\"tst:unlock\",\"pages\":[{\"title\":\"Hidden\",\"text\":\"Psst\"}]}]}");
        GameSession.write(data.resolve("tst/advancement/unlock.json"), "{\"criteria\":{}}");
        // A data-pack book in the dev_ws namespace, later replaced by the ws workspace's own copy.
        GameSession.write(data.resolve("dev_ws/bookkit/books/guide.json"), "{\"id\":\"guide\",\"title\":\"Pack Title\"}");
        s = new GameSession(gameDir);
        run("/bookkitedit setauthor dev");
    }

    static String run(String... lines) {
        // Passes every line to the shared session and returns its output, in which chat lines are
        // tagged "[chat]".
        return s.run(lines);
    }

    static Path workspace(String project) {
        return WorkspaceManager.getWorkspacePath(project);
    }

    @Test
    void bookkitOpensTheMainScreenThroughThePacket() {
        // Plain /bookkit reaches the client as a packet and opens workspace selection.
        run("/bookkit");
        assertInstanceOf(WorkspaceSelectionScreen.class, s.game.minecraft().screen);
    }

    @Test
    void helpOfBothCommands() {
        assertTrue(run("/bookkit help").contains("[chat] Project and book editing: /bookkitedit help"));
        assertTrue(run("/bookkitedit").contains("[chat] /bookkitedit export <project> <jar|zip>"));
        assertTrue(run("/bookkitedit help").contains("[chat] === BookKit Editor ==="));
    }

    @Test
    void dataPackBooksLoadAtStartAndOnReload() throws Exception {
        // loaded lists each book as namespace:id with its title. A file written after start stays
        // unseen until /reload.
        assertTrue(run("/bookkit loaded").contains("[chat] - tst:manual (Manual)"));
        GameSession.write(gameDir.resolve("datapacks/pack/data/tst/bookkit/books/extra.json"), "{\"id\":\"extra\",\"title\":\"Extra\"}");
        assertFalse(run("/bookkit loaded").contains("tst:extra"));
        String out = run("/reload", "/bookkit loaded");
        assertTrue(out.contains("[chat] - tst:extra (Extra)"), out);
    }

    @Test
    void openShowsLockedChaptersUntilTheAdvancementIsGranted() {
        run("/bookkit open tst:manual");
        assertInstanceOf(BookViewerScreen.class, s.game.minecraft().screen);
        // Before the grant, the locked chapter lists no pages.
        assertFalse(run("click Secret", "screen").contains("1. Hidden"));

        // The player is named Dev. After the grant, openfor reopens the book for that player, and
        // the chapter's page list shows.
        assertTrue(run("/advancement grant Dev only tst:unlock").contains("Granted the advancement [tst:unlock] to Dev"));
        run("/bookkit openfor Dev tst:manual");
        assertTrue(run("click Secret", "screen").contains("[widget] InkButton \"1. Hidden\""));
    }

    @Test
    void aWorkspaceCopyWinsOverTheDataPackBook() {
        // Project ws under author dev lives in dev_ws, so its new guide shares the id dev_ws:guide
        // with the pack book, and its title is the one drawn.
        run("/bookkitedit create ws", "/bookkitedit newbook ws guide \"Workspace Title\"");
        assertTrue(run("/bookkit open dev_ws:guide", "screen").contains("[draw] string \"Workspace Title\""));
    }

    @Test
    void giveAGuideAndUseIt() {
        assertTrue(run("/bookkit give tst:manual").contains("[chat] [BookKit] Gave guide book item for 'tst:manual'."));
        String inventory = run("inventory");
        // The guide item carries the book id as bookkit:book. The screen is cleared before use 0,
        // so the viewer that follows comes from using the item.
        assertTrue(inventory.contains("[inventory] slot 0: 1 bookkit:guide \"Manual\" [bookkit:book=tst:manual]"), inventory);
        s.game.minecraft().setScreen(null);
        run("use 0");
        assertInstanceOf(BookViewerScreen.class, s.game.minecraft().screen);
    }

    @Test
    void setAuthorSavesIt() throws Exception {
        assertTrue(run("/bookkitedit setauthor writer").contains("[chat] [BookKit] Author set to 'writer'."));
        // The author is stored in bookkit/author.json. dev is set again afterwards because the
        // other tests' namespaces are built from it.
        assertTrue(Files.readString(gameDir.resolve("bookkit/author.json")).contains("\"writer\""));
        run("/bookkitedit setauthor dev");
    }

    @Test
    void createAndListProjects() throws Exception {
        assertTrue(run("/bookkitedit create listed").contains("[chat] [BookKit] Created project 'listed'."));
        assertTrue(Files.readString(workspace("listed").resolve("bookkit/project.json")).contains("\"modId\": \"dev_listed\""));
        // An empty folder with no project.json is still listed, marked corrupt.
        Files.createDirectories(workspace("zz_corrupt"));
        String list = run("/bookkitedit list");
        assertTrue(list.contains("[chat] - listed (dev_listed)"), list);
        assertTrue(list.contains("[chat] - zz_corrupt (corrupt)"), list);
    }

    @Test
    void newBookAndListBooks() throws Exception {
        run("/bookkitedit create shelf");
        assertTrue(run("/bookkitedit newbook shelf first_book \"First Book\"").contains("Created book 'first_book'."));
        assertTrue(Files.exists(workspace("shelf").resolve("bookkit/books/first_book.json")));
        assertTrue(run("/bookkitedit books shelf").contains("[chat] - first_book (First Book)"));
        // A second newbook with an id already in the project is refused.
        assertTrue(run("/bookkitedit newbook shelf first_book \"Again\"").contains("A book named 'first_book' already exists."));
    }

    @Test
    void addTextItemAndRecipePages() throws Exception {
        run("/bookkitedit create pages", "/bookkitedit newbook pages notes \"Notes\"");
        assertTrue(run("/bookkitedit addpage pages notes getting_started Plain words").contains("Added text page to 'notes'."));
        assertTrue(run("/bookkitedit additempage pages notes more_stuff \"minecraft:stone\" A stone").contains("Added item page to 'notes'."));
        assertTrue(run("/bookkitedit addrecipepage pages notes more_stuff \"minecraft:furnace\" Smelt it").contains("Added recipe page to 'notes'."));
        String json = Files.readString(workspace("pages").resolve("bookkit/books/notes.json"));
        assertTrue(json.contains("\"text\": \"Plain words\""));
        // The chapter id more_stuff becomes the title "More Stuff"; the words after each id or
        // item become the page text.
        assertTrue(json.contains("\"title\": \"More Stuff\""), json);
        assertTrue(json.contains("\"value\": \"minecraft:stone\""));
        assertTrue(json.contains("\"value\": \"minecraft:furnace\""));
    }

    @Test
    void lintReportsWhatIsWrong() {
        run("/bookkitedit create linted", "/bookkitedit newbook linted bad \"Bad\"",
                "/bookkitedit additempage linted bad getting_started \"minecraft:no_such_item\" Hmm");
        String out = run("/bookkitedit lint linted");
        // The unknown item id is named in the report, followed by the issue count line.
        assertTrue(out.contains("no_such_item"), out);
        assertTrue(out.contains("issue(s) found in 'linted'."), out);
    }

    @Test
    void exportJarAndZip() throws Exception {
        run("/bookkitedit create shipped", "/bookkitedit newbook shipped manual \"Manual\"");
        assertTrue(run("/bookkitedit export shipped jar").contains("[chat] [BookKit] Exported 'shipped.jar'."));
        assertTrue(run("/bookkitedit export shipped zip").contains("[chat] [BookKit] Exported 'shipped.zip'."));
        Path jar = gameDir.resolve("bookkit/exports/shipped.jar");
        // The jar holds the book under data/dev_shipped and a second copy under bookkit/guides.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), java.util.Map.of())) {
            assertTrue(Files.exists(fs.getPath("data/dev_shipped/bookkit/books/manual.json")));
            assertTrue(Files.exists(fs.getPath("bookkit/guides/manual.json")));
        }
        assertTrue(Files.exists(gameDir.resolve("bookkit/exports/shipped.zip")));
    }

    @Test
    void errorPathsAnswerWithTheirMessages() throws CommandSyntaxException {
        run("/bookkitedit create errs");
        assertTrue(run("/bookkitedit books nope").contains("[chat] [BookKit] Project 'nope' does not exist."));
        assertTrue(run("/bookkitedit addpage errs missing ch Text").contains("[chat] [BookKit] Book 'missing' does not exist."));
        assertTrue(run("/bookkit open Bad:Id").contains("[chat] [BookKit] Invalid book id."));
        assertTrue(run("/bookkit give tst:nothing").contains("[chat] [BookKit] Book 'tst:nothing' is not loaded."));
        assertTrue(run("/bookkitedit export errs rar").contains("[chat] [BookKit] Export type must be jar or zip."));
        assertTrue(run("/bookkitedit setauthor X").contains("[chat] [BookKit] Author must be"));

        MinecraftServer server = s.game.minecraft().getSingleplayerServer();
        List<Component> console = new ArrayList<>();
        // This source has no player, so the plain bookkit command answers with an error through
        // console::add; the §c colour code is stripped before comparing.
        server.getCommands().getDispatcher().execute("bookkit", new CommandSourceStack(server, null, 4, console::add));
        assertEquals("[BookKit] The editor can only be opened by a player.", console.get(0).getString().replace("§c", ""));
    }
}
