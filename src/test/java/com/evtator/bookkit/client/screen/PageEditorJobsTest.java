/*
 * Drives the chapter editor, page editor and multiblock editor end to end through one GameSession
 * shared by every test in the class. Each test feeds it command, click, key and type lines, then
 * reads the saved book back through BookStore. The session is created once in start, which also
 * sets the author before any project is made. Each test works in its own project name, so books
 * from one test never collide with another's. chapterEditor and pageText are the setup path: they
 * create a project and book, open its book list and click down to the editor under test.
 */
package com.evtator.bookkit.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.GameSession;
import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.WorkspaceManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chapter and page editors' jobs, driven through the launcher's input lines. */
class PageEditorJobsTest {

    /**
     * TempDir on a static field gives one folder for the whole class, so the game folder and every
     * project written into it outlive each single test.
     */
    @TempDir
    static Path gameDir;
    static GameSession s;

    @BeforeAll
    static void start() {
        s = new GameSession(gameDir);
        // Runs once before any test, so the projects created below are made under the author dev.
        s.run("/bookkitedit setauthor dev");
    }

    /** A new project and book (one chapter, one text page), its chapter editor open. */
    static void chapterEditor(String project) {
        // Two lines in one run call: the project must exist before newbook can add the manual book
        // to it. The new book comes with one chapter, Getting Started, holding one text page.
        s.run("/bookkitedit create " + project, "/bookkitedit newbook " + project + " manual \"Manual\"");
        // Builds the book list with the parents it would have if reached by clicks: workspace
        // selection, then the project screen.
        BookListScreen list = new BookListScreen(new ProjectScreen(new WorkspaceSelectionScreen(), project), project);
        s.game.minecraft().setScreen(list);
        s.run("click Manual (manual)", "click Getting Started (1p)");
        // Used throughout as the check that the expected screen is open before the next step.
        s.screen(ChapterEditorScreen.class);
    }

    /** The page editor of that chapter's first page, with the caret at the start of its text. */
    static void pageText(String project) {
        chapterEditor(project);
        // Opens the first page and clicks into its text. ctrl+a then selects the whole default
        // text, so the first typed characters replace it; that is why the typing test saves "Hello
        // brave worldworld" with none of the default words left.
        s.run("click 1. [text] text", "click 265 106", "key ctrl+a");
        s.screen(PageEditorScreen.class);
    }

    /**
     * Reads the book back from disk, so assertions see what the editor actually saved rather than
     * what a screen still holds.
     */
    static BookDefinition saved(String project) {
        return BookStore.load(project, "manual");
    }

    /**
     * The blocks of the first chapter's first page, the page that pageText opens.
     */
    static List<BookDefinition.Block> blocks(String project) {
        return saved(project).chapters.get(0).pages.get(0).blocks;
    }

    @Test
    void chapterEditorSavesItsFieldsAndOrdersPages() {
        chapterEditor("chapters");
        // Going by the assertions below, fields 1, 2 and 3 of the chapter editor are its title,
        // advancement and icon.
        s.type(1, "Basics");
        s.type(2, "tst:unlock");
        s.type(3, "minecraft:book");
        // run returns the screen dump as text; the Save click is confirmed by the drawn "Saved."
        // string.
        assertTrue(s.run("click Save", "screen").contains("[draw] string \"Saved.\""));
        s.run("click + Page");
        s.screen(PageEditorScreen.class);
        s.run("click Back");
        // The ▲ on the new second page's row moves that page first, so page 0 below starts with
        // the new page's default "New page text...". The order is read from disk without another
        // Save click.
        s.click(s.onRowOf("2. [text] text", "▲"));
        BookDefinition.Chapter chapter = saved("chapters").chapters.get(0);
        assertEquals("Basics", chapter.title);
        assertEquals("tst:unlock", chapter.advancement);
        assertEquals("minecraft:book", chapter.icon);
        assertEquals("New page text...", chapter.pages.get(0).blocks.get(0).text);

        // A page opened from the list and left again keeps the fields typed before.
        s.type(1, "Advanced");
        // Opening page 1 and coming back keeps the unsaved "Advanced" in the title field.
        s.run("click 1. [text] text", "click Back");
        assertEquals("Advanced", s.field(1).getValue());
        // Esc leaves as Back does: the fields are applied and the book saved.
        s.type(1, "Final");
        s.run("key escape");
        s.screen(BookEditorScreen.class);
        assertEquals("Final", saved("chapters").chapters.get(0).title);
    }

    @Test
    void chapterEditorMovesAPageOpensItsThemeAndDeletesAfterConfirmation() {
        chapterEditor("moving");
        // Goes back to the book editor, adds a second chapter and returns to the first chapter's
        // editor. The new chapter already holds one page, which is why it ends with two pages
        // after the move.
        s.run("click Back", "click + Chapter", "click Back", "click Getting Started (1p)");
        s.click(s.onRowOf("1. [text] text", "→"));
        s.screen(ChapterPickScreen.class);
        s.run("click Chapter 2");
        s.screen(ChapterEditorScreen.class);
        // The move is saved at once: the first chapter is left with no pages.
        assertEquals(0, saved("moving").chapters.get(0).pages.size());
        assertEquals(2, saved("moving").chapters.get(1).pages.size());

        assertTrue(s.run("click Chapter Theme...", "screen").contains("Theme: Chapter: Getting Started"));
        // Cancel leaves the theme screen. The first Delete only asks; the chapter goes only after
        // the confirm screen's own Delete.
        s.run("click Cancel", "click Delete");
        s.screen(ConfirmDeleteChapterScreen.class);
        s.run("click Delete");
        s.screen(BookEditorScreen.class);
        // Only the added chapter is left, under the id chapter_2 that the editor gave it.
        assertEquals(List.of("chapter_2"), saved("moving").chapters.stream().map(c -> c.id).toList());
    }

    @Test
    void pageEditorAddsMovesDuplicatesAndDeletesBlocks() {
        chapterEditor("blocks");
        // After a block is added, field 0 is its id box, so each type(0, ...) writes into the
        // block just added. After the entity is added, field 1 is the page's advancement, as the
        // assertion on tst:gate shows.
        s.run("click 1. [text] text", "click + Item");
        s.type(0, "minecraft:diamond");
        s.run("click + Entity");
        s.type(0, "minecraft:pig");
        s.type(1, "tst:gate");
        s.run("click Apply");
        assertEquals(List.of("text", "item", "entity"), blocks("blocks").stream().map(b -> b.type).toList());
        assertEquals("tst:gate", saved("blocks").chapters.get(0).pages.get(0).advancement);

        // Traced: Apply saved text, item, entity. ▲ on block 3 gives text, entity, item. ⧉ on
        // block 1 copies the text block, giving text, text, entity, item and so the four values
        // below, with empty values for the text blocks.
        s.click(s.onRowOf("3. Entity", "▲"));
        s.click(s.onRowOf("1. Text", "⧉"));
        // Each block keeps its own id while blocks around the id box move or are copied (a copy saves).
        assertEquals(List.of("", "", "minecraft:pig", "minecraft:diamond"), values("blocks"));
        // Deleting block 4 drops the diamond item, so after Apply the types are text, text,
        // entity.
        s.click(s.onRowOf("4. Item", "✕"));
        s.run("click Apply");
        assertEquals(List.of("text", "text", "entity"), blocks("blocks").stream().map(b -> b.type).toList());
        assertEquals("minecraft:pig", blocks("blocks").get(2).value);

        // A copy takes the unsaved id edit, and the block after a deleted one keeps its own id.
        s.run("click 3. Entity minecraft:..");
        s.type(0, "minecraft:cow");
        // The copy is made after the cow edit is applied, so both entity blocks hold
        // minecraft:cow.
        s.click(s.onRowOf("3. Entity", "⧉"));
        assertEquals(List.of("", "", "minecraft:cow", "minecraft:cow"), values("blocks"));
        s.run("click 3. Entity minecraft:..");
        s.type(0, "minecraft:sheep");
        // The sheep edit belongs to block 3, which is deleted. Block 4's own cow id moves up to
        // third place, and the sheep is never saved.
        s.click(s.onRowOf("3. Entity", "✕"));
        s.run("click Apply");
        assertEquals(List.of("", "", "minecraft:cow"), values("blocks"));
    }

    /**
     * The value strings of the first page's blocks, in order.
     */
    static List<String> values(String project) {
        return blocks(project).stream().map(b -> b.value).toList();
    }

    @Test
    void pageEditorEditsTextWithKeysClipboardUndoAndPageBreaks() {
        pageText("typing");
        s.run("type Hello brave world");
        // Five shift+left presses select "world" and ctrl+c copies it. end, a typed space and a
        // paste give "Hello brave world world"; five lefts put the caret just after the space, and
        // backspace removes it, giving "Hello brave worldworld".
        s.run("key shift+left", "key shift+left", "key shift+left", "key shift+left", "key shift+left", "key ctrl+c");
        s.run("key end", "type  ", "key ctrl+v", "key left", "key left", "key left", "key left", "key left", "key backspace");
        s.run("click Apply");
        assertEquals("Hello brave worldworld", blocks("typing").get(0).text);

        // Undo steps back through the edits (typing within 600 ms is one step) and saves the book.
        s.run("click 265 106");
        // Five undos reach the book's default text and five redos return to the edit. Both results
        // are read from disk, so the undo and redo keys save the book.
        for (int i = 0; i < 5; i++) {
            s.run("key ctrl+z");
        }
        assertEquals("Write your first BookKit page here.", blocks("typing").get(0).text);
        for (int i = 0; i < 5; i++) {
            s.run("key ctrl+y");
        }
        assertEquals("Hello brave worldworld", blocks("typing").get(0).text);
        // home moves the caret to the start, so the page break "\f" goes in before "Hello", and
        // Back saves it.
        s.run("key home", "click + Page break", "click Back");
        assertEquals("\fHello brave worldworld", blocks("typing").get(0).text);
    }

    @Test
    void pageEditorTypesEveryCharacterAfterAPlainClick() {
        chapterEditor("clicked");
        // The click lands just after "Write" (six pixels a character).
        s.run("click 1. [text] text", "click 292 106", "type AB", "key backspace");
        // The first drawn line reads "WriteA your first ", so A went in after "Write" and
        // backspace removed only the B.
        assertTrue(s.run("screen").contains("[draw] string \"WriteA your first \""));
        s.run("click Apply");
        assertEquals("WriteA your first BookKit page here.", blocks("clicked").get(0).text);
    }

    @Test
    void pageEditorFormatsBoldItalicUnderlineColourLinkAndFont() {
        pageText("styles");
        s.run("type Styled");
        // Six shift+left presses select all of "Styled", so B wraps the selection in [b] and [/b].
        for (int i = 0; i < 6; i++) {
            s.run("key shift+left");
        }
        s.run("click B");
        assertEquals("[b]Styled[/b]", blocks("styles").get(0).text);

        s.run("click 265 106", "key ctrl+a", "type x", "click I", "type y", "click I", "click U", "click C");
        // … opens a picker where Getting Started and "Link to chapter start" choose the target.
        // Link then inserts [link=getting_started], and pressed again after z it closes the link.
        s.run("click …", "click Getting Started", "click Link to chapter start", "click Link", "type z", "click Link");
        // Choosing F from the font menu inserts [f=uniform] at the caret.
        s.run("click Font: Default", "click F");
        assertEquals("x[i]y[/i][u][c=#FF8800][link=getting_started]z[/link][f=uniform]", blocks("styles").get(0).text);
    }

    @Test
    void pageEditorUploadsAnImageForAnImageBlock() throws Exception {
        chapterEditor("images");
        s.run("click 1. [text] text", "click + Image");
        PageEditorScreen screen = s.screen(PageEditorScreen.class);
        // The file name has a capital and a space. It is stored as book/big_map.png, in lower case
        // with an underscore, and copied into the workspace's textures folder.
        Path file = gameDir.resolve("Big Map.png");
        Files.write(file, new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // handlePickedImage is reached by reflection, and setAccessible lets the test call it
        // whatever its access, so the test can hand it a path directly.
        Method handle = PageEditorScreen.class.getDeclaredMethod("handlePickedImage", String.class);
        handle.setAccessible(true);
        handle.invoke(screen, file.toString());
        String out = s.run("screen");
        assertTrue(out.contains("Image ready: book/big_map.png"), out);
        assertTrue(Files.exists(WorkspaceManager.getWorkspacePath("images").resolve("assets/textures/book/big_map.png")));
        s.run("click Apply");
        // Block 1 is the image block added after the text block. Its value is the texture path
        // below assets/textures.
        assertEquals("book/big_map.png", blocks("images").get(1).value);
    }

    @Test
    void multiblockEditorPaintsLayersAndSaves() {
        chapterEditor("structures");
        s.run("click 1. [text] text", "click + Multiblock", "click Edit structure…");
        s.screen(MultiblockEditorScreen.class);
        // A click and a drag paint the first layer, + Layer adds a second layer painted with one
        // click, and Save returns to the page editor.
        s.run("click W-", "click 99 95", "drag 99 113 117 113", "click + Layer", "click 117 95", "click Save");
        s.screen(PageEditorScreen.class);
        BookDefinition.Multiblock mb = blocks("structures").get(1).multiblock;
        // Two layers of three rows, each two characters wide. Key A maps to minecraft:stone, and
        // the block value "2x2x3" gives that size.
        assertEquals(List.of(List.of("A ", "AA", "  "), List.of(" A", "  ", "  ")), mb.pattern);
        assertEquals("minecraft:stone", mb.key.get("A"));
        assertEquals("2x2x3", blocks("structures").get(1).value);
    }

    @Test
    void pageActionsDuplicateDeleteAfterConfirmationAndSaveOnEsc() {
        chapterEditor("pages");
        // Dup page saves at once: the chapter has two pages without an Apply.
        s.run("click 1. [text] text", "click Dup page");
        assertEquals(2, saved("pages").chapters.get(0).pages.size());
        s.run("click Delete");
        s.screen(ConfirmDeletePageScreen.class);
        s.run("click Delete");
        s.screen(ChapterEditorScreen.class);
        assertEquals(1, saved("pages").chapters.get(0).pages.size());

        // Esc leaves as Back does: the title and the id box are applied and the book saved.
        s.run("click 1. [text] text", "click 265 98", "type Hi", "click + Item");
        s.type(0, "minecraft:stick");
        // Esc applies both the title and the item id that were never applied, then saves.
        s.run("key escape");
        s.screen(ChapterEditorScreen.class);
        assertEquals("Hi", saved("pages").chapters.get(0).pages.get(0).title);
        assertEquals("minecraft:stick", blocks("pages").get(1).value);
    }
}
