/*
 * Checks RichText on short literal strings: parsing bracket tags and § codes into styled spans
 * that keep their source offsets, the style in force at a caret offset, caret steps and tag
 * lengths that treat a tag as one unit, and wrapping text into lines at a width, at newlines and
 * at page breaks.
 */
package com.evtator.bookkit.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.Test;

class RichTextTest {

    @Test
    void parseKeepsSourceOffsetsAndStyles() {
        // The base offset 10 is added to source positions: "bold" starts after "a[b]", at index 4,
        // so its srcStart is 10 + 4 = 14. A bare font name gets the minecraft namespace.
        List<RichText.Span> spans = RichText.parse("a[b]bold[/b] [c=#00FF00]green[/c][link=intro/2]go[/link][f=alt]x", 10);
        assertEquals(List.of("a", "bold", " ", "green", "go", "x"), spans.stream().map(sp -> sp.text).toList());
        assertEquals(14, spans.get(1).srcStart);
        assertTrue(spans.get(1).bold);
        assertFalse(spans.get(2).bold);
        assertEquals(0x00FF00, spans.get(3).color);
        assertEquals("intro/2", spans.get(4).link);
        assertEquals("minecraft:alt", spans.get(5).font);
    }

    @Test
    void unknownTagsStayLiteralAndSectionCodesStyle() {
        // [x] is no known tag and stays as text. §l starts bold and §r ends it. [c=#12], unlike
        // the six-digit colour above, also stays literal.
        List<RichText.Span> spans = RichText.parse("[x]§lhi§rno [c=#12]", 0);
        assertEquals("[x]", spans.get(0).text);
        assertTrue(spans.get(1).bold);
        assertEquals("no [c=#12]", spans.get(2).text);
        assertFalse(spans.get(2).bold);
    }

    @Test
    void styleAtTheCaretCountsOnlyWholeTagsBeforeIt() {
        // Offsets: [b] 0–2, x 3, [i] 4–6, y 7, [/b] 8–11, z 12, [link=a] 13–20, w 21. At 4 the [i]
        // has not begun; at 20 the link tag is still unfinished, and at 21 it counts.
        String raw = "[b]x[i]y[/b]z[link=a]w";
        assertTrue(RichText.styleAt(raw, 4).bold);
        assertFalse(RichText.styleAt(raw, 4).italic);
        assertTrue(RichText.styleAt(raw, 8).italic);
        assertFalse(RichText.styleAt(raw, 13).bold);
        assertNull(RichText.styleAt(raw, 20).link);
        assertEquals("a", RichText.styleAt(raw, 21).link);
        // In "[b]a\nb", offset 5 is after the newline, and bold does not carry across it.
        assertFalse(RichText.styleAt("[b]a\nb", 5).bold);
    }

    @Test
    void caretStepsAndDeletionTreatTagsAsOneUnit() {
        // Offsets: a 0, [b] 1–3, b 4, [/b] 5–8, §l 9–10, c 11. stepRight(1) skips [b], passes b,
        // then skips both [/b] and §l to land on 11; stepLeft(11) retraces that path back to 1.
        String raw = "a[b]b[/b]§lc";
        assertEquals(3, RichText.tagLengthAt(raw, 1));
        assertEquals(4, RichText.tagLengthEndingAt(raw, 9));
        assertEquals(2, RichText.tagLengthEndingAt(raw, 11));
        assertEquals(0, RichText.tagLengthAt(raw, 0));
        assertEquals(4, RichText.stepRight(raw, 0));
        assertEquals(11, RichText.stepRight(raw, 1));
        assertEquals(12, RichText.stepRight(raw, 5));
        assertEquals(1, RichText.stepLeft(raw, 11));
        assertEquals(0, RichText.stepLeft(raw, 4));
    }

    @Test
    void wrapBreaksAtWidthNewlinesAndPageBreaks() {
        // "aaaa bbbb " fits the width of 60, so cccc wraps to the next line. \n starts "d", and \f
        // starts "e" with pageBreakBefore set. "d" begins at 15, after the 14 characters of the
        // first line and the newline.
        List<RichText.Line> lines = RichText.wrap(new Font(), "aaaa bbbb cccc\nd\fe", 60);
        assertEquals(List.of("aaaa bbbb ", "cccc", "d", "e"), lines.stream().map(RichText.Line::plain).toList());
        assertTrue(lines.get(3).pageBreakBefore);
        assertFalse(lines.get(2).pageBreakBefore);
        assertEquals(15, lines.get(2).srcStart);
    }
}
