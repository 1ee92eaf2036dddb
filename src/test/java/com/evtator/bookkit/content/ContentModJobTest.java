/*
 * Builds a project through the workspace and book APIs, exports it as a jar, copies that jar into
 * the mods folder of a fresh game directory, deletes the workspace and starts one game that all
 * tests share. Each test then drives the running game with text commands through game.handle,
 * whose output lines are tagged [chat], [inventory] or [jei], or it inspects the client and the
 * integrated server directly. Because the workspace is deleted before the start, everything the
 * game shows has to come from the jar.
 */
package com.evtator.bookkit.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtator.bookkit.book.BookDefinition;
import com.evtator.bookkit.book.BookStore;
import com.evtator.bookkit.client.screen.BookViewerScreen;
import com.evtator.bookkit.core.WorkspaceManager;
import com.evtator.bookkit.export.ExportKind;
import com.evtator.bookkit.export.ProjectExporter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A project exported as jar and put in the mods folder is loaded as a content mod at the next start. */
class ContentModJobTest {

    @TempDir
    static Path gameDir;
    static Main game;
    /**
     * dev_pack joins the author and the project name; both the recipe id and its result item id
     * are expected to equal this location.
     */
    static final ResourceLocation GUIDE = ResourceLocation.parse("dev_pack:manual");

    @BeforeAll
    static void exportAndStart() throws Exception {
        // The game paths are set first so that the workspace, the export and the mods folder all
        // live inside the temp directory.
        FMLPaths.loadAbsolutePaths(gameDir);
        WorkspaceManager.init();
        WorkspaceManager.create("dev", "pack");
        BookDefinition book = BookDefinition.create("manual", "Manual", "dev");
        book.subtitle = "A guide";
        book.itemGlow = true;
        // These two ingredients become the recipe that itsRecipeExists expects to find with two
        // ingredients.
        book.crafting = "minecraft:book, minecraft:stick";
        // This diamond item block on the first page is why JEI should list the book for
        // minecraft:diamond.
        book.chapters.get(0).pages.get(0).blocks.add(BookDefinition.Block.item("minecraft:diamond"));
        BookStore.save("pack", book);
        Path jar = ProjectExporter.export("pack", ExportKind.JAR).path;
        Files.copy(jar, Files.createDirectories(gameDir.resolve("mods")).resolve("pack.jar"));
        WorkspaceManager.delete("pack");
        game = Main.start(gameDir);
    }

    @Test
    void itsBooksAreLoaded() {
        assertTrue(String.join("\n", game.handle("/bookkit loaded")).contains("[chat] - dev_pack:manual (Manual)"));
    }

    @Test
    void itsGuideItemIsGivenWithNameTooltipAndGlintAndOpensTheBook() {
        assertTrue(game.handle("/give Dev dev_pack:manual").contains("[chat] Gave 1 [Manual] to Dev"));
        // The expected slot line shows the name, the glint from itemGlow, the subtitle and then
        // the author as tooltip lines.
        assertEquals(List.of("[inventory] slot 0: 1 dev_pack:manual \"Manual\" (glint) | A guide | by dev"), game.handle("inventory"));
        // Using the item in slot 0 is expected to open the book viewer on the client.
        game.handle("use 0");
        assertInstanceOf(BookViewerScreen.class, game.minecraft().screen);
    }

    @Test
    void itsRecipeExists() {
        RecipeHolder<?> recipe = game.minecraft().getSingleplayerServer().getRecipeManager().byKey(GUIDE).orElseThrow();
        assertEquals(GUIDE, recipe.value().getResultItem(null).getItemId());
        assertEquals(2, recipe.value().getIngredients().size());
    }

    @Test
    void jeiShowsInfoPagesForItsGuideAndForItemsOnItsPages() {
        assertEquals("[jei] dev_pack:manual: [Manual, A guide, by dev]", game.handle("jei dev_pack:manual").get(0));
        // The diamond's info page names the book and its first chapter, Getting Started, which
        // comes from BookDefinition.create since the test adds no chapter.
        assertTrue(game.handle("jei minecraft:diamond").get(0).contains("Manual › Getting Started"));
    }
}
