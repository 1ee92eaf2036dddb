/*
 * Builds a small mod jar that holds a Patchouli book, makes it the only mod, then scans for books
 * and imports the single one found into a new workspace, checking both the import report and the
 * stored book. The jar is written through one zip file system, which writes it to disk when it is
 * closed, and a second file system opens it again for the mod list. The book covers text macros,
 * links, spotlight, multiblock and image pages, an unknown page type, an entry with a missing
 * category, an empty category, and a second import of the same book.
 */
package com.evtator.bookkit.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.client.screen.RichText;
import com.evtator.bookkit.core.WorkspaceManager;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchouliImporterTest {

    /**
     * Creates the parent folders first, since the zip file system will not write a file into a
     * folder that does not exist.
     */
    private static void put(FileSystem fs, String path, String text) throws Exception {
        Path p = fs.getPath(path);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    void importsABookFromAModJarIntoANewWorkspace(@TempDir Path dir) throws Exception {
        FMLPaths.loadAbsolutePaths(dir);
        Blocks.bootstrap();
        Path jar = dir.resolve("guidemod.jar");
        String root = "data/gm/patchouli_books/field_guide/";
        // The create option makes the zip provider start a new jar at this path.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of("create", "true"))) {
            put(fs, root + "book.json", "{\"name\":\"Field Guide\",\"landing_text\":\"Hi $(l)there$() now\"}");
            put(fs, root + "en_us/categories/basics.json", "{\"name\":\"Basics\",\"sortnum\":1}");
            put(fs, root + "en_us/categories/empty.json", "{\"name\":\"Empty\",\"sortnum\":2}");
            // The category is given here as gm:basics and in more.json as plain basics, and both
            // entries are expected in the same chapter; its four pages are expected as text, item,
            // multiblock and, for the unknown quest type, text.
            put(fs, root + "en_us/entries/basics/start.json", "{\"name\":\"Start\",\"category\":\"gm:basics\",\"pages\":["
                    + "{\"type\":\"patchouli:text\",\"title\":\"Hello\",\"text\":\"Read $(l:basics/more)more$(/l)\"},"
                    + "{\"type\":\"patchouli:spotlight\",\"item\":\"minecraft:stone{x:1}\"},"
                    + "{\"type\":\"patchouli:multiblock\",\"multiblock\":{\"pattern\":[[\"S\"],[\"0\"]],\"mapping\":{\"S\":\"minecraft:stone\"}}},"
                    + "{\"type\":\"patchouli:quest\"}]}");
            // One texture on two image pages.
            put(fs, root + "en_us/entries/basics/more.json", "{\"name\":\"More\",\"category\":\"basics\",\"sortnum\":5,\"pages\":["
                    + "{\"type\":\"patchouli:image\",\"images\":[\"gm:textures/gui/map.png\"]},"
                    + "{\"type\":\"patchouli:image\",\"images\":[\"gm:gui/map.png\"]}]}");
            // The first image reference matches this path exactly; the second leaves out textures/
            // and is expected to find the same file.
            put(fs, "assets/gm/textures/gui/map.png", "png");
            // An entry whose category does not exist should only produce a warning.
            put(fs, root + "en_us/entries/lost.json", "{\"name\":\"Lost\",\"category\":\"nowhere\"}");
        }
        try (FileSystem fs = FileSystems.newFileSystem(jar)) {
            // The mod's root is the jar's own root, so the scan looks inside
            // data/gm/patchouli_books there.
            ModList.of(List.of(new ModFile("guidemod.jar", fs.getPath("/"))));
            List<PatchouliImporter.FoundBook> found = PatchouliImporter.scan();
            assertEquals(1, found.size());

            PatchouliImporter.Report report = PatchouliImporter.importBook(found.get(0), "dev");
            assertNull(report.error);
            assertEquals("field_guide", report.workspace);
            // One chapter, because empty has no entries; two pages, one for each remaining entry,
            // with more first and start second.
            assertEquals(1, report.chapters);
            assertEquals(2, report.pages);
            assertTrue(report.warnings.contains("Entry 'lost': unknown category 'nowhere', skipped."), report.warnings.toString());
            assertTrue(report.warnings.contains("Category 'empty' has no entries, skipped."), report.warnings.toString());

            // Workspace and book are both named after the book folder field_guide.
            BookDefinition book = BookStore.load("field_guide", "field_guide");
            assertEquals("Field Guide", book.title);
            // The reset macro ends the bold that $(l) began.
            List<RichText.Span> landing = RichText.parse(book.landingText, 0);
            assertEquals(" now", landing.get(landing.size() - 1).text);
            assertFalse(landing.get(landing.size() - 1).bold);
            BookDefinition.Page start = book.chapters.get(0).pages.get(1);
            assertEquals("Start", start.title);
            assertEquals(List.of("text", "item", "multiblock", "text"), start.blocks.stream().map(b -> b.type).toList());
            // The page title is folded into the text block as a bold first line.
            assertTrue(start.blocks.get(0).text.startsWith("[b]Hello[/b]\n"));
            // The link to entry basics/more is expected to become a link to basics/1.
            assertTrue(start.blocks.get(0).text.endsWith("Read [link=basics/1]more[/link]"), start.blocks.get(0).text);
            // The NBT in braces is dropped from the spotlight's item id.
            assertEquals("minecraft:stone", start.blocks.get(1).value);
            // Both image references end up as the single copied file imported/map.png.
            assertEquals(List.of("imported/map.png", "imported/map.png"),
                    book.chapters.get(0).pages.get(0).blocks.stream().map(b -> b.value).toList());

            // A second import finds field_guide taken and adds _2 to the workspace name.
            assertEquals("field_guide_2", PatchouliImporter.importBook(found.get(0), "dev").workspace);
            assertTrue(WorkspaceManager.exists("field_guide_2"));
        }
    }
}
