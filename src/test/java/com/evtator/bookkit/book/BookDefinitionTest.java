/*
 * Checks BookDefinition.validate on books parsed from JSON with Gson. validate returns an error
 * message for a rejected book and null otherwise, and on success it repairs the definition in
 * place. The tests cover the rejection messages, the filling of nulls and defaults, and the
 * migration of a format-1 book to the current format.
 */
package com.evtator.bookkit.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BookDefinitionTest {

    private static BookDefinition parse(String json) {
        return new Gson().fromJson(json, BookDefinition.class);
    }

    @Test
    void validateRejectsNewerFormatsBadIdsAndBlankTitles() {
        assertTrue(parse("{\"format_version\":3,\"id\":\"abc\",\"title\":\"T\"}").validate().contains("requires a newer BookKit"));
        // Two characters is below the minimum length, and in the next case an uppercase letter
        // breaks the id rule; both give the same message.
        assertTrue(parse("{\"id\":\"ab\",\"title\":\"T\"}").validate().startsWith("Book id must be 3-40"));
        assertTrue(parse("{\"id\":\"Abc\",\"title\":\"T\"}").validate().startsWith("Book id must be 3-40"));
        assertEquals("Book title is required.", parse("{\"id\":\"abc\",\"title\":\" \"}").validate());
    }

    @Test
    void validateFillsNullsCutsTheGridAndNormalisesTheLayout() {
        // The grid has eleven entries including a null, and it is cut to nine with the null made
        // empty. The null chapter is dropped, leaving one, and the empty chapter id, page type and
        // block type get their defaults.
        BookDefinition book = parse("{\"id\":\"abc\",\"title\":\"T\",\"subtitle\":null,\"layout\":\"fancy\","
                + "\"crafting_grid\":[\"a\",null,\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\",\"k\"],"
                + "\"chapters\":[null,{\"id\":\"\",\"pages\":[{\"type\":\"\",\"blocks\":[{\"type\":null}]}]}]}");
        assertNull(book.validate());
        assertEquals("", book.subtitle);
        assertEquals(BookDefinition.LAYOUT_STANDARD, book.layout);
        assertEquals(List.of("a", "", "c", "d", "e", "f", "g", "h", "i"), book.craftingGrid);
        assertEquals(1, book.chapters.size());
        assertEquals("chapter", book.chapters.get(0).id);
        assertEquals("text", book.chapters.get(0).pages.get(0).type);
        assertEquals(BookDefinition.Block.TEXT, book.chapters.get(0).pages.get(0).blocks.get(0).type);
    }

    @Test
    void migrationTurnsLegacyPagesIntoBlocksAndMakesTidsUnique() {
        // The chapter and the first page share tid 5 while the counter is only 2, so migration
        // must renumber. The first page is a legacy page with item and text fields and no blocks.
        BookDefinition book = parse("{\"format_version\":1,\"id\":\"abc\",\"title\":\"T\",\"tid_counter\":2,\"chapters\":["
                + "{\"tid\":5,\"pages\":[{\"tid\":5,\"type\":\"item\",\"item\":\"minecraft:stone\",\"text\":\"Stone\"},"
                + "{\"tid\":7,\"blocks\":[{\"tid\":3,\"type\":\"text\",\"text\":\"x\"}]}]}]}");
        assertNull(book.validate());
        BookDefinition.Page legacy = book.chapters.get(0).pages.get(0);
        assertEquals(List.of("item", "text"), legacy.blocks.stream().map(b -> b.type).toList());
        assertEquals("minecraft:stone", legacy.blocks.get(0).value);
        assertEquals("", legacy.item);
        assertEquals("", legacy.text);
        assertEquals(BookDefinition.CURRENT_FORMAT, book.formatVersion);

        Set<Integer> tids = new HashSet<>();
        tids.add(book.chapters.get(0).tid);
        for (BookDefinition.Page page : book.chapters.get(0).pages) {
            tids.add(page.tid);
            page.blocks.forEach(b -> tids.add(b.tid));
        }
        // One chapter, two pages and three blocks (two from the legacy page and one on the second
        // page) make six ids, so six distinct values means no duplicate survived.
        assertEquals(6, tids.size());
        // Every id lies between 1 and tidCounter, so the counter now bounds every id in use.
        assertTrue(tids.stream().allMatch(t -> t > 0 && t <= book.tidCounter));
    }
}
