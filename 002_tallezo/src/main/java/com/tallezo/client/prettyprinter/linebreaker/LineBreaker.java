package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;

/**
 * A line breaking algorithm for one kind of <code>LayoutBox</code>. Breakers are shared
 * (see <code>LineBreakerFactory</code>), so they keep no state between calls.
 */
public interface LineBreaker {

    /**
     * Breaks the source box into rows no wider than the given width.
     * @param source the box to break.
     * @param formatter the formatter which controls the layout.
     * @param rwidth the width available for each row.
     * @return the line broken box to display in place of the source.
     */
    public LayoutBox startLinebreak(LayoutBox source, LayoutFormatter formatter, double rwidth);

    /**
     * Breaks the source box into the rows of the target.
     * @return the box holding the part of the source that was placed.
     */
    public LayoutBox linebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean forceLine, double xOffset, double yOffset);

    /**
     * Continues breaking the source box on the current row of the target.
     */
    public void continueLinebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean isVoluntary, double xOffset, double yOffset);

    /**
     * Determines whether the box has a good place to break at or after the start index.
     * @return <code>true</code> when a break point was found.
     */
    public boolean findGoodBreakPoint(LayoutBox box, LineBreakLayoutBox rootBox, double rwidth, int startIndex);
}
