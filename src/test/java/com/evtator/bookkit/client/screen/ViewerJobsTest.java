/*
 * Writes a data pack, a workspace and a content-mod jar into a temporary game folder, then opens
 * their books in the viewer and checks the drawn output. The checks cover layouts, page flips,
 * locked chapters, links, search, bookmarks, embeds, multiblock projection, and textures and
 * translations from each source. Every file and the stored reading state are written in start
 * before the GameSession is built, so the game finds them when it starts. The tests share that
 * session, and each begins through open, which resets the book's saved position.
 */
package com.evtator.bookkit.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.GameSession;
import com.evtator.bookkit.client.BookReadState;
import com.evtator.bookkit.core.WorkspaceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The book viewer's jobs, on books the test writes, driven through the launcher's input lines. */
class ViewerJobsTest {

    @TempDir
    static Path gameDir;
    static GameSession s;

    /**
     * A blank 32 by 16 PNG made with ImageIO, written wherever a test needs a real texture file.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * chapter, page, text and embed build book JSON by plain string joining, so each argument goes
     * into the JSON as written. The essay's "\\f" becomes the JSON escape for a form feed, which
     * the viewer treats as a page break.
     */
    static String chapter(String id, String title, String pages) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"pages\":[" + pages + "]}";
    }

    static String page(String title, String blocks) {
        return "{\"title\":\"" + title + "\",\"blocks\":[" + blocks + "]}";
    }

    static String text(String text) {
        return "{\"type\":\"text\",\"text\":\"" + text + "\"}";
    }

    static String embed(String type, String value) {
        return "{\"type\":\"" + type + "\",\"value\":\"" + value + "\"}";
    }

    @BeforeAll
    static void start() throws Exception {
        Path data = gameDir.resolve("datapacks/pack/data/tst");
        String essay = "word ".repeat(160).trim();
        // The tour book has: a landing text with a chapter link and a web link; a theme page
        // sound; a Stuff chapter whose pages hold item, recipe, entity and multiblock embeds; the
        // Long essay; and Secret, locked behind tst:unlock.
        GameSession.write(data.resolve("bookkit/books/tour.json"), "{\"id\":\"tour\",\"title\":\"Tour\",\"subtitle\":\"A walk\","
                + "\"landing_text\":\"Go to [link=stuff]the stuff[/link] or [link=https://example.org]the web[/link].\","
                + "\"theme\":{\"page_sound\":\"tst:page_turn\"},\"chapters\":["
                + chapter("stuff", "Stuff", page("Items", text("A shiny one:") + "," + embed("item", "minecraft:diamond") + ","
                        + text("See [link=stuff/2]recipes[/link] or [link=nowhere]nothing[/link].")) + ","
                        + page("Recipes", embed("recipe", "tst:shaped") + "," + embed("recipe", "tst:smelt") + ","
                        + embed("recipe", "tst:cut") + "," + embed("recipe", "tst:smith") + "," + embed("recipe", "tst:missing")) + ","
                        + page("Mobs", embed("entity", "minecraft:pig") + "," + embed("multiblock", "SS|SS/S_|__;S=minecraft:stone"))) + ","
                + chapter("long", "Long", page("Essay", text(essay + "\\fAfter the break"))) + ","
                + "{\"id\":\"secret\",\"title\":\"Secret\",\"advancement\":\"tst:unlock\",\"pages\":[" + page("Hidden", text("zebra")) + "]}]}");
        GameSession.write(data.resolve("bookkit/books/single.json"), "{\"id\":\"single\",\"title\":\"Single\",\"layout\":\"single\","
                + "\"landing_text\":\"Cover words\",\"chapters\":[" + chapter("one", "One", page("P", text("x"))) + "]}");
        GameSession.write(data.resolve("bookkit/books/indexed.json"), "{\"id\":\"indexed\",\"title\":\"Indexed\",\"layout\":\"index\","
                + "\"chapters\":[" + chapter("one", "One", page("First Entry", text("Entry text"))) + "]}");
        GameSession.write(data.resolve("bookkit/books/resume.json"), "{\"id\":\"resume\",\"title\":\"Resume\",\"chapters\":["
                + chapter("a", "A", page("Kept", text("Where I was"))) + "]}");
        GameSession.write(data.resolve("advancement/unlock.json"), "{}");
        // Four of the five recipe embeds get a file here; tst:missing has none.
        GameSession.write(data.resolve("recipe/shaped.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"SS\",\"S \"],"
                + "\"key\":{\"S\":{\"item\":\"minecraft:stick\"}},\"result\":{\"id\":\"minecraft:bow\"}}");
        GameSession.write(data.resolve("recipe/smelt.json"), "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:raw_iron\"},"
                + "\"result\":{\"id\":\"minecraft:iron_ingot\"},\"experience\":0.7}");
        GameSession.write(data.resolve("recipe/cut.json"), "{\"type\":\"minecraft:stonecutting\",\"ingredient\":{\"item\":\"minecraft:stone\"},"
                + "\"result\":{\"id\":\"minecraft:stone_bricks\"}}");
        GameSession.write(data.resolve("recipe/smith.json"), "{\"type\":\"minecraft:smithing_transform\","
                + "\"template\":{\"item\":\"minecraft:netherite_upgrade_smithing_template\"},\"base\":{\"item\":\"minecraft:diamond_sword\"},"
                + "\"addition\":{\"item\":\"minecraft:netherite_ingot\"},\"result\":{\"id\":\"minecraft:netherite_sword\"}}");
        // A workspace copy of dev_ws:local, with a background image and a translation.
        GameSession.write(gameDir.resolve("datapacks/pack/data/dev_ws/bookkit/books/local.json"), "{\"id\":\"local\",\"title\":\"Local\"}");
        // Points the loader's paths at the temporary folder before WorkspaceManager.create uses
        // them, since the GameSession is only built at the end of start.
        FMLPaths.loadAbsolutePaths(gameDir);
        // Author dev and project ws give the namespace dev_ws, the same as the data-pack copy
        // written above. Its book supplies the translated title and background checked later.
        WorkspaceManager.create("dev", "ws");
        Path ws = WorkspaceManager.getWorkspacePath("ws");
        GameSession.write(ws.resolve("bookkit/books/local.json"), "{\"id\":\"local\",\"title\":\"Local\",\"theme\":{\"background\":\"background/wall.png\"}}");
        GameSession.write(ws.resolve("bookkit/lang/en_us.json"), "{\"bookkit.dev_ws.local.title\":\"Local Translated\"}");
        Files.createDirectories(ws.resolve("assets/textures/background"));
        Files.write(ws.resolve("assets/textures/background/wall.png"), png());
        // A content mod with its own texture and language file.
        Path jar = Files.createDirectories(gameDir.resolve("mods")).resolve("modbook.jar");
        // The zip file system with create=true makes the jar. Closing it in try-with-resources
        // writes the entries out before the game reads the mods folder.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of("create", "true"))) {
            GameSession.write(fs.getPath("META-INF/neoforge.mods.toml"), "modLoader=\"lowcodefml\"\n[[mods]]\nmodId=\"modbook\"\n");
            GameSession.write(fs.getPath("data/modbook/bookkit/books/guide.json"), "{\"id\":\"guide\",\"title\":\"Mod Guide\",\"chapters\":["
                    + chapter("c", "C", page("Pic", embed("image", "gui/pic"))) + "]}");
            GameSession.write(fs.getPath("assets/modbook/lang/en_us.json"), "{\"bookkit.modbook.guide.title\":\"Mod Guide Translated\"}");
            Files.createDirectories(fs.getPath("assets/modbook/textures/gui"));
            Files.write(fs.getPath("assets/modbook/textures/gui/pic.png"), png());
        }
        // What an earlier run left: a reading position and a bookmark, and a position that no longer exists.
        GameSession.write(gameDir.resolve("bookkit/readstate.json"), "{\"positions\":{\"tst:resume\":[2,0,0,0],"
                + "\"tst:single\":[2,7,0,0]},\"bookmarks\":{\"tst:resume\":[[0,0,0]]}}");
        s = new GameSession(gameDir);
    }

    /** Opens the book at its contents (each test starts there, whatever the last one left). */
    static String open(String book) {
        s.game.minecraft().setScreen(null);
        // The reset position is saved before the open command, so the viewer reads it on opening.
        BookReadState.savePosition(book, new int[] {0, -1, -1, 0});
        return s.run("/bookkit open " + book, "screen");
    }

    @Test
    void standardLayoutShowsTheCoverBesideTheContents() {
        String out = open("tst:tour");
        // Cover text at x 185 and contents at x 339 show the standard layout drawing them side by
        // side. The landing text is drawn without its tags, and its first line ends before "the
        // web".
        assertTrue(out.contains("[draw] string \"A walk\" at 185"), out);
        assertTrue(out.contains("[draw] string \"Go to the stuff or \""), out);
        assertTrue(out.contains("[draw] string \"Contents\" at 339"), out);
        assertTrue(out.contains("[widget] InkButton \"Stuff\" at 339"), out);
    }

    @Test
    void singleAndIndexLayouts() {
        String single = open("tst:single");
        // The single layout draws cover and contents in one column at x 262.
        assertTrue(single.contains("[draw] string \"Cover words\" at 262"), single);
        assertTrue(single.contains("[widget] InkButton \"One\" at 262"), single);
        String index = open("tst:indexed");
        // The index layout puts chapter buttons at x 185 and shows "Select an entry" until an
        // entry is chosen; that entry's text then draws at x 339.
        assertTrue(index.contains("[widget] InkButton \"One\" at 185"), index);
        assertTrue(index.contains("Select an entry"), index);
        assertTrue(s.run("click One", "click 1. First Entry", "screen").contains("[draw] string \"Entry text\" at 339"));
    }

    @Test
    void navigationReadsPagesFlipsWithTheThemeSoundAndGoesBack() {
        open("tst:tour");
        s.run("click Long", "click 1. Essay");
        String first = s.run("screen");
        assertFalse(first.contains("After the break"));
        List<SoundInstance> played = s.game.minecraft().getSoundManager().getPlayed();
        // Clearing the played list first makes index 0 the sound of the › flip, which must be the
        // theme's page_sound.
        played.clear();
        String next = s.run("click ›", "screen");
        assertTrue(next.contains("After the break"), next);
        assertEquals("tst:page_turn", played.get(0).getLocation().toString());
        // Back from a page returns to the chapter's page list, and the next Back returns to the
        // contents.
        assertTrue(s.run("click Back", "screen").contains("[widget] InkButton \"1. Essay\""));
        assertTrue(s.run("scroll 300 150 -1", "click Back", "screen").contains("[draw] string \"Contents\""));
    }

    @Test
    void lockedChaptersStayClosedAndOutOfSearch() {
        open("tst:tour");
        // Clicking the locked chapter leaves the contents open, and search does not find "zebra"
        // on its hidden page.
        assertTrue(s.run("click Secret", "screen").contains("[draw] string \"Contents\""));
        s.run("click Search", "click 200 106", "type zebra");
        assertTrue(s.run("screen").contains("No results"));
    }

    @Test
    void linksOpenChaptersPagesAndAskBeforeTheWeb() {
        open("tst:tour");
        // The click hits "the stuff" in the landing text. That link names only the chapter, so it
        // opens the chapter's page list.
        String out = s.run("click 230 113", "screen");
        assertTrue(out.contains("[widget] InkButton \"1. Items\""), out);
        s.run("click 1. Items");
        // A link to a chapter that doesn't exist goes nowhere.
        assertTrue(s.run("click 200 144", "screen").contains("[draw] string \"Items\""));
        // The click hits "recipes", whose target stuff/2 opens the chapter's second page directly.
        assertTrue(s.run("click 220 135", "screen").contains("[draw] string \"Recipes\""));

        open("tst:tour");
        // This click hits "the web". A web link first shows the game's confirm screen, and No
        // returns to the book.
        s.run("click 215 122");
        s.screen(ConfirmLinkScreen.class);
        assertTrue(s.run("screen").contains("https://example.org"));
        s.run("click No");
        s.screen(BookViewerScreen.class);
    }

    @Test
    void searchNeedsTwoCharactersMatchesNamesAndEnterOpensTheFirstHit() {
        open("tst:tour");
        // One character only brings a prompt. Adding "IA" makes "dIA", which still finds the Items
        // page holding the diamond despite the mixed case.
        s.run("click Search", "click 200 106", "type d");
        assertTrue(s.run("screen").contains("Type at least 2 characters"));
        assertTrue(s.run("type IA", "screen").contains("[draw] string \"Stuff › 1. Items\""));
        // Three backspaces clear "dIA" before "pig", which finds the Mobs page through its pig
        // entity; Enter opens that first hit.
        s.run("key backspace", "key backspace", "key backspace", "type pig");
        String pig = s.run("screen");
        assertTrue(pig.contains("Stuff › 3. Mobs"), pig);
        assertTrue(s.run("key enter", "screen").contains("[draw] entity \"minecraft:pig\""));
    }

    @Test
    void bookmarksAndTheReadingPositionAreKeptInReadState() throws Exception {
        // This open skips the reset in open, so the position stored in start is used. The resume
        // book opens on its kept page, and "Unmark" shows that page is bookmarked.
        String resumed = s.run("/bookkit open tst:resume", "screen");
        assertTrue(resumed.contains("[draw] string \"Where I was\""), resumed);
        assertTrue(resumed.contains("[widget] TabButton \"Unmark\""), resumed);
        // tst:single's stored position points nowhere, so the viewer shows the contents instead.
        assertTrue(s.run("/bookkit open tst:single", "screen").contains("[draw] string \"Contents\""));

        open("tst:tour");
        s.run("click Stuff", "click 2. Recipes", "click Bookmark", "click Close");
        // Close has written the bookmark and the position to readstate.json, which is read back
        // with whitespace removed so the check does not depend on formatting.
        String state = Files.readString(gameDir.resolve("bookkit/readstate.json"));
        assertTrue(state.replaceAll("\\s", "").contains("\"tst:tour\":[[0,1,0]]"), state);
        assertTrue(state.replaceAll("\\s", "").contains("\"tst:tour\":[2,0,1,0]"), state);
        // Reopening resumes on Recipes, and two Backs reach the contents. There the Bookmarks tab
        // lists the mark, its label shortened.
        s.run("/bookkit open tst:tour", "click Back", "click Back");
        String marks = s.run("click Bookmarks", "screen");
        assertTrue(marks.contains("[widget] InkButton \"Stuff › 2. Recip...\""), marks);
        assertTrue(s.run("click Stuff › 2. Recip...", "screen").contains("[draw] string \"Recipes\""));
    }

    @Test
    void embeddedItemsRecipesAndEntitiesAreDrawn() {
        open("tst:tour");
        // The click at 190 118 points at the diamond, so its tooltip is drawn too.
        String items = s.run("click Stuff", "click 1. Items", "click 190 118", "screen");
        assertTrue(items.contains("[draw] item \"minecraft:diamond Diamond\""), items);
        assertTrue(items.contains("[draw] tooltip \"Diamond\""), items);
        String recipes = s.run("click Back", "click 2. Recipes", "screen");
        for (String drawn : List.of("minecraft:bow", "minecraft:iron_ingot", "0.7 XP", "Stonecutting", "minecraft:stone_bricks",
                "Smithing", "minecraft:netherite_sword")) {
            assertTrue(recipes.contains(drawn), drawn + " in " + recipes);
        }
        // The 2-wide shaped recipe keeps its rows: its third stick starts the second row.
        assertTrue(recipes.contains("[draw] item \"minecraft:stick Stick\" at 185 122"), recipes);
        // The fifth recipe, tst:missing, has no file and shows on the next spread as "Recipe not
        // found".
        assertTrue(s.run("click ›", "screen").contains("[draw] string \"Recipe not found\""));
        assertTrue(s.run("click Back", "click 3. Mobs", "screen").contains("[draw] entity \"minecraft:pig\""));
    }

    @Test
    void aMultiblockIsProjectedIntoTheWorldAndHiddenAgain() {
        open("tst:tour");
        s.run("click Stuff", "click 3. Mobs");
        assertTrue(s.run("screen").contains("Click to project"));
        // Clicking the multiblock projects it into the world and closes the viewer.
        s.run("click 360 140");
        assertNull(s.game.minecraft().screen);
        String world = s.run("world");
        // The first part of "SS|SS/S_|__" holds four S and the second holds one, with "_" left
        // empty, giving the 5 blocks drawn. The second part's stone sits a level higher, at y 65.
        assertTrue(world.contains("[world] minecraft:stone at 1 64 1"), world);
        assertTrue(world.contains("[world] minecraft:stone at 0 65 0"), world);
        assertTrue(world.contains("[world] 5 block(s) drawn"), world);
        open("tst:tour");
        // While the projection stands, the viewer offers "Click to hide", and the same click
        // removes all its blocks.
        assertTrue(s.run("click Stuff", "click 3. Mobs", "screen").contains("Click to hide"));
        s.run("click 360 140");
        assertTrue(s.run("world").contains("[world] 0 block(s) drawn"));
    }

    @Test
    void aWorkspaceBookShowsItsBackgroundAndProjectTranslation() {
        String out = open("dev_ws:local");
        assertTrue(out.contains("[draw] string \"Local Translated\""), out);
        // The workspace translation replaces the book title, and the workspace background is drawn
        // from a dynamic texture under bookkit:dyn.
        assertTrue(out.contains("[draw] image \"bookkit:dyn/ws_dev_ws_background/wall.png_279a4f30\""), out);
    }

    @Test
    void aContentModBookShowsItsLanguageAndTextures() {
        String out = open("modbook:guide");
        assertTrue(out.contains("[draw] string \"Mod Guide Translated\""), out);
        // The image value gui/pic resolves inside the mod's namespace to
        // modbook:textures/gui/pic.png.
        assertTrue(s.run("click C", "click 1. Pic", "screen").contains("[draw] image \"modbook:textures/gui/pic.png\""));
    }
}
