/*
 * Lays out short strings in a 20-point serif font and checks that splitting a layout leaves each
 * part measured as its own text.
 */
package com.tallezo.mathdoc.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;

import org.junit.jupiter.api.Test;

class WmiTextLayoutTest
{
    private static final Font FONT = new Font("Serif", Font.PLAIN, 20);

    private static WmiTextLayout layout(String text)
    {
        return WmiTextLayout.createTextLayout(text, FONT, null, false);
    }

    @Test
    void splitLayoutKeepsTheHeadAndReturnsTheTailWithTheirOwnWidths()
    {
        WmiTextLayout head = layout("abcdef");
        int wholeWidth = head.getWidth();
        // Splitting "abcdef" at 2 with 1 keeps "ab" in this layout, leaves out "c" and returns
        // "def" as a new layout.
        WmiTextLayout tail = head.splitLayout(2, 1);
        assertEquals(2, head.getTextLength());
        assertEquals(3, tail.getTextLength());
        assertEquals(layout("ab").getWidth(), head.getWidth());
        assertEquals(layout("def").getWidth(), tail.getWidth());
        // The two widths add up to less than the whole because the left-out "c" is counted in
        // neither part.
        assertTrue(head.getWidth() + tail.getWidth() < wholeWidth);
        // Carets in the tail are measured from the tail's own start.
        assertEquals(0, tail.getCaretPosition(0, true));
        assertEquals(layout("d").getWidth(), tail.getCaretPosition(1, true));
    }
}
