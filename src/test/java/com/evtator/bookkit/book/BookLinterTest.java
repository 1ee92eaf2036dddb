/*
 * Checks BookLinter.lint, which returns warnings as plain strings for a validated book. It
 * optionally takes a workspace folder, used to find image files, and a server, used for recipes
 * and advancements. The expected lists fix both the wording and the order of warnings: book-wide
 * problems first, then each page's problems in turn, then empty chapters.
 */
package com.evtator.bookkit.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookLinterTest {

    /**
     * validate runs first so that nulls are filled before linting; its returned message is ignored
     * here.
     */
    private static BookDefinition book(String json) {
        BookDefinition book = new Gson().fromJson(json, BookDefinition.class);
        book.validate();
        return book;
    }

    @Test
    void aBookWithoutChaptersIsReportedAlone() {
        // With no chapters, this single warning is the whole result.
        assertEquals(List.of("Book 'abc' has no chapters."), BookLinter.lint(book("{\"id\":\"abc\",\"title\":\"T\"}"), null, null));
    }

    @Test
    void contentChecksWithoutAServer(@TempDir Path ws) throws Exception {
        Files.createDirectories(ws.resolve("assets/textures/book"));
        Files.write(ws.resolve("assets/textures/book/ok.png"), new byte[] {1});
        // The landing text links to page 3 of 'intro', which has one page, while the https link
        // draws no warning. Bare names such as stick and stone pass, but nothing_here and the
        // unknown namespaced ids do not. The second 'intro' chapter is both a duplicate and empty.
        List<String> w = BookLinter.lint(book("{\"id\":\"abc\",\"title\":\"T\",\"landing_text\":\"[link=intro/3]x[/link] [link=https://a.b]y[/link]\","
                + "\"crafting\":\"stick, nothing_here\",\"crafting_grid\":[\"minecraft:fake\"],\"chapters\":["
                + "{\"id\":\"intro\",\"pages\":[{\"blocks\":[{\"type\":\"item\",\"value\":\"minecraft:stone\"},{\"type\":\"item\",\"value\":\"minecraft:nope\"},"
                + "{\"type\":\"entity\",\"value\":\"minecraft:unicorn\"},{\"type\":\"image\",\"value\":\"book/ok.png\"},{\"type\":\"image\",\"value\":\"book/gone.png\"},"
                + "{\"type\":\"recipe\",\"value\":\"x:y\"},{\"type\":\"text\",\"text\":\"[link=outro]z[/link]\"},"
                + "{\"type\":\"multiblock\",\"multiblock\":{\"pattern\":[[\"a\"]],\"key\":{\"a\":\"stone\",\"b\":\"minecraft:unobtainium\"}}}]}]},"
                + "{\"id\":\"intro\",\"pages\":[]}]}"), ws, null);
        // Page numbers in the messages count from 1.
        assertEquals(List.of(
                "Duplicate chapter id 'intro' (internal links may go to the wrong chapter).",
                "Broken link 'intro/3' in landing text: chapter 'intro' has 1 page(s).",
                "Unknown item 'minecraft:fake' in the guide item crafting grid.",
                "Unknown crafting ingredient 'nothing_here' for the guide item recipe.",
                "Unknown item 'minecraft:nope' in chapter 'intro', page 1.",
                "Unknown entity 'minecraft:unicorn' in chapter 'intro', page 1.",
                "Missing image 'book/gone.png' in chapter 'intro', page 1 (expected at assets/textures/book/gone.png).",
                "Broken link 'outro' in chapter 'intro', page 1: no chapter with id 'outro'.",
                "Unknown block 'minecraft:unobtainium' in chapter 'intro', page 1 (multiblock key 'b').",
                "Chapter 'intro' has no pages."), w);
    }

    @Test
    void recipesAndAdvancementsAreCheckedAgainstTheServer() {
        // The server gets one shapeless recipe, x:known, and one advancement, x:done. The page
        // gate x:done is therefore found and stays silent, while the chapter gate x:missing warns.
        IntegratedServer server = new IntegratedServer();
        server.getRecipeManager().replaceRecipes(Map.of(ResourceLocation.parse("x:known"), JsonParser.parseString(
                "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:stick\"}],\"result\":{\"id\":\"minecraft:book\"}}")));
        server.getAdvancements().replace(List.of(ResourceLocation.parse("x:done")));
        BookDefinition b = book("{\"id\":\"abc\",\"title\":\"T\",\"chapters\":[{\"id\":\"c\",\"advancement\":\"x:missing\",\"pages\":["
                + "{\"advancement\":\"x:done\",\"blocks\":[{\"type\":\"recipe\",\"value\":\"x:known\"},{\"type\":\"recipe\",\"value\":\"x:unknown\"}]}]}]}");
        List<String> w = BookLinter.lint(b, null, server);
        assertEquals(List.of("Unknown advancement 'x:missing' in chapter 'c' (gate will stay locked).",
                "Unknown recipe 'x:unknown' in chapter 'c', page 1."), w);
        // Without a server, recipe and advancement ids go unchecked, so the same book gives no
        // warnings.
        assertTrue(BookLinter.lint(b, null, null).isEmpty());
    }
}
