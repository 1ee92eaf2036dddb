/*
 * Checks what the jar and zip exports of one prepared project contain. setUp creates project proj
 * under author dev with a book that has a shaped grid, a book with a flat ingredient list saved
 * twice, an item texture and three sound files. entries() reads an archive into a map from entry
 * name to text, sorted by name. The jar test expects mod metadata, guide files, item models,
 * recipes and sounds under the dev_proj namespace, and the zip test expects a readme and example
 * code in place of the mod files.
 */
package com.evtator.bookkit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.core.WorkspaceManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectExporterTest {

    @TempDir
    Path gameDir;

    @BeforeEach
    void setUp() throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        WorkspaceManager.create("dev", "proj");
        Path ws = WorkspaceManager.getWorkspacePath("proj");
        BookDefinition shaped = BookDefinition.create("shaped", "Shaped", "dev");
        // Trace of the expected recipe: the empty first row is dropped, row two gives Stick and
        // book as a and b, row three gives a blank and stick as a space and a, and bad id! counts
        // as blank; the third column is then empty and cut, which leaves the pattern ab over a
        // space and a.
        shaped.craftingGrid = Arrays.asList("", "", "", "Stick", "minecraft:book", "", "", "stick", "bad id!");
        BookStore.save("proj", shaped);
        BookDefinition flat = BookDefinition.create("flat", "Flat", "dev");
        // The blank between the commas is expected to be skipped, which leaves two shapeless
        // ingredients, bare paper and minecraft:leather.
        flat.crafting = "paper, ,minecraft:leather";
        BookStore.save("proj", flat);
        flat.title = "Flat Again";
        BookStore.save("proj", flat);
        Files.createDirectories(ws.resolve("assets/textures/item"));
        Files.write(ws.resolve("assets/textures/item/shaped.png"), new byte[] {1});
        Files.createDirectories(ws.resolve("assets/sounds/fx"));
        Files.write(ws.resolve("assets/sounds/fx/ding.ogg"), new byte[] {1});
        // Loud.ogg has a capital letter and is expected to be missing from sounds.json, while
        // fx/ding keeps its subfolder.
        Files.write(ws.resolve("assets/sounds/Loud.ogg"), new byte[] {1});
    }

    private static Map<String, String> entries(Path archive) throws Exception {
        Map<String, String> out = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            // On a ZipInputStream, readAllBytes reads only the data of the current entry.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                out.put(e.getName(), new String(zip.readAllBytes()));
            }
        }
        return out;
    }

    @Test
    void jarCarriesModMetadataGuidesModelsAndRecipes() throws Exception {
        ProjectExporter.ExportResult result = ProjectExporter.export("proj", ExportKind.JAR);
        assertTrue(result.success, result.message);
        Map<String, String> jar = entries(result.path);

        assertTrue(jar.get("META-INF/neoforge.mods.toml").contains("modId=\"dev_proj\""));
        // Books are expected both under the mod's data folder and in a root bookkit/books folder.
        assertTrue(jar.containsKey("data/dev_proj/bookkit/books/shaped.json"));
        assertTrue(jar.containsKey("bookkit/books/flat.json"));
        // Saving flat twice must not carry a backups folder into the jar.
        assertFalse(jar.keySet().stream().anyMatch(k -> k.contains("backups")));
        assertTrue(jar.get("bookkit/guides/flat.json").contains("\"book\": \"dev_proj:flat\""));
        // shaped has its own texture, so its model points at it; flat has none and uses the
        // vanilla book model.
        assertTrue(jar.get("assets/dev_proj/models/item/shaped.json").contains("\"dev_proj:item/shaped\""));
        assertTrue(jar.get("assets/dev_proj/models/item/flat.json").contains("\"minecraft:item/book\""));

        JsonObject shaped = JsonParser.parseString(jar.get("data/dev_proj/recipe/shaped.json")).getAsJsonObject();
        assertEquals("[\"ab\",\" a\"]", shaped.get("pattern").toString());
        assertEquals("minecraft:stick", shaped.getAsJsonObject("key").getAsJsonObject("a").get("item").getAsString());
        assertEquals("dev_proj:shaped", shaped.getAsJsonObject("result").get("id").getAsString());
        JsonObject flat = JsonParser.parseString(jar.get("data/dev_proj/recipe/flat.json")).getAsJsonObject();
        assertEquals("minecraft:crafting_shapeless", flat.get("type").getAsString());
        assertEquals(2, flat.getAsJsonArray("ingredients").size());

        String sounds = jar.get("assets/dev_proj/sounds.json");
        assertTrue(sounds.contains("\"fx/ding\""));
        assertFalse(sounds.contains("Loud"));
    }

    @Test
    void zipCarriesTheReadmeAndGuideItemTemplateInsteadOfModFiles() throws Exception {
        Map<String, String> zip = entries(ProjectExporter.export("proj", ExportKind.ZIP).path);
        // The readme gives the command that makes the jar export instead.
        assertTrue(zip.get("README.txt").contains("/bookkitedit export proj jar"));
        assertTrue(zip.containsKey("guide_item_example/ExampleGuideItem.java"));
        assertTrue(zip.containsKey("data/dev_proj/bookkit/books/flat.json"));
        assertFalse(zip.containsKey("META-INF/neoforge.mods.toml"));
        assertFalse(zip.containsKey("bookkit/guides/flat.json"));
    }

    @Test
    void aMissingProjectIsReported() {
        // setUp has created only proj, so nope is unknown.
        assertEquals("Project 'nope' not found or corrupt.", ProjectExporter.export("nope", ExportKind.JAR).message);
    }
}
