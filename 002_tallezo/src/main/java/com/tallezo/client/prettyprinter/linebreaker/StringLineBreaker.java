package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.LinkedList;

/**   This is a special linebreaker used for strings.
 */
public class StringLineBreaker extends DefaultLineBreaker {

    /**
     * Width of the terminator box below; far larger than any real row width.
     */
    private static final int HUGE = 100000; // a huge width for the 'fake' linebreak symbol
    
    public StringLineBreaker() {
        super();
    }

    @Override
    public LayoutBox linebreak(LayoutBox box, LineBreakLayoutBox target, LayoutFormatter formatter, double maxWidth, boolean topLevel, double xoffset, double yoffset) {

        LineBreakLayoutBox rootBox = target;
        
        // A box that fits is added whole; only boxes that overflow are split.
        if (fitsOnLine(box, rootBox, maxWidth)) {
            rootBox.addChild(box, xoffset, yoffset);
        } else {
            if (!(box instanceof NotationLayoutBox)) {
                int size = box.numChildren() - 1;
                for (int i = 0; i < size; i++) {
                    LayoutBox child = box.getChild(i);
                    linebreak(child, target, formatter, maxWidth, topLevel, xoffset, yoffset);
                    if (i < (size - 1)) {
                        rootBox.finishCurrentRow(formatter);
                        rootBox.createNewRow(formatter);
                    }
                }
                return rootBox;
            } else {
                // Notation boxes are split character by character over their data string rather
                // than by child.
                linebreakNotationBox(box, target, formatter, maxWidth, topLevel, xoffset, yoffset);
            }
        }
        return rootBox;
    }


    public LayoutBox linebreakNotationBox(LayoutBox box, LineBreakLayoutBox target, LayoutFormatter formatter, double maxWidth, boolean topLevel, double xoffset, double yoffset) {

        LayoutBox b = null;
        LineBreakLayoutBox rootBox = target;

        // Offsets gain the box's own origin so every chunk is placed where the whole box would
        // have been.
        xoffset = xoffset + box.getXorig();
        yoffset = yoffset + box.getYorig();

        // treat the body of a notation box differently from its other children

        NotationLayoutBox nbox = (NotationLayoutBox) box;
        int fontID = nbox.getFontID();
        String source = box.getData();
        int sourceLength = source.length();
        int position = 0;

        StringBuffer subdata = new StringBuffer();
        boolean firstLine = true;
        LinkedList selectedBoxes = new LinkedList();

        while (position < sourceLength) {

            double remainder = maxWidth - rootBox.getCurrentLineWidth();

            // The split position is asked for against the width still free on the current row.
            int endIndex = nbox.getSplitPosition(remainder, position);
            if (endIndex < 0) { // no split position: take the rest of the string
                endIndex = sourceLength;
            } else if ((endIndex > (position + 1)) && (endIndex < sourceLength)) {
                 // if we're not done printing, there will be a \
                 // character on the end, which we must account for
                endIndex--;
            }

            if (firstLine) {
                // On the first row, a chunk of 3 or fewer characters that does not finish the
                // string is dropped, and the whole string starts on a fresh row. Example: position
                // 0, endIndex 3, length 10 gives endIndex 0.
                if (badLineBreak(position, endIndex, sourceLength)) {
                    // only want to optimize length to start, don't split words
                    endIndex = position;
                }
            } else { // if we're on the second line, we need to at least print one character
                // Forcing one character guarantees progress, so the loop always ends even when no
                // width is left.
                if (endIndex == position) {
                    endIndex++;
                }
            }

            if (endIndex > position) {

                // print what characters we can to
                subdata.append(source.substring(position, endIndex));

                // add a 'linebreak' character if we aren't
                // printing the last of the string
                if (endIndex != sourceLength) {
                    subdata.append("\\");
                }

                LayoutBox subdataBox = NotationLayoutBox.createCustomBox(formatter, subdata.toString(),
                                                                         fontID);
                // Set on every pass, so the box ends up holding the last chunk built.
                box.setDisplayLayoutBox(subdataBox);

                // verify that the last block (up to the last word) fits
                // on the line.  If it doesn't, push the last word
                // onto the second line.  Don't do this if we're on the
                // last linebreak, since we can't split mid-word
                StringBuffer subdataTwo = new StringBuffer(subdata.toString());
                // lastIndexOf gives -1 when there is no space, so lastSpace is 0 and the chunk is
                // kept as it is. Example: "ab cd\" gives lastSpace 3 and "ab ".
                int lastSpace = subdataTwo.toString().lastIndexOf(" ") + 1; // we want to include the space

                if (lastSpace > 0) {
                    subdataTwo = new StringBuffer(subdataTwo.substring(0, lastSpace));
                }

                LayoutBox subdataTwoBox = NotationLayoutBox.createCustomBox(formatter, subdataTwo.toString(),
                                                                            fontID);

                // The trailing word moves down only when the word-trimmed chunk already fills at
                // least 80% of the row and more text follows.
                if ((endIndex != sourceLength) &&
                    ((subdataTwoBox.getWidth() + rootBox.getCurrentLineWidth()) >= (maxWidth * .8))) {
                    // make it go onto the new line
                    subdataTwoBox.setIdealLayoutBox(box);
                    rootBox.addChild(subdataTwoBox, xoffset, yoffset);
                    // Every chunk shares one list, so selecting any piece can reach all pieces of
                    // the string.
                    selectedBoxes.add(subdataTwoBox);
                    subdataTwoBox.setSelectionBoxes(selectedBoxes);

                    // we no longer use the last part of the subdata,
                    // and so we need to adjust endIndex, since that
                    // was based on the subdata, not on the subdata's
                    // string's length (the '\\' appended to subdata is no source character)
                    int numCharsChopped = lastSpace > 0 ? subdata.length() - 1 - lastSpace : 0;
                    endIndex = endIndex - numCharsChopped;
                } else { // print it w/ the last word on this line
                    // The ideal box points each piece back to the original notation box, which is
                    // where EquationSelectionEvent.getDag reads the dag.
                    subdataBox.setIdealLayoutBox(box);
                    rootBox.addChild(subdataBox, xoffset, yoffset);
                    selectedBoxes.add(subdataBox);
                    subdataBox.setSelectionBoxes(selectedBoxes);
                }
            }

            position = endIndex;

            // A new row is opened only while characters remain, so no empty row is left after the
            // last chunk.
            if (position < sourceLength) { // we have more

                rootBox.finishCurrentRow(formatter);
                rootBox.createNewRow(formatter);
            }

            subdata.setLength(0); // clear the buffer
            // After a dropped first-row chunk, position is unchanged, but the next pass runs with
            // firstLine false and must take at least one character.
            firstLine = false;
        }

        return rootBox;
    }

   /**  Finds if we might be doing a bad line break
     *
     */
    private boolean badLineBreak(int start, int end, int length) {
        // True when the chunk is at most 3 characters and does not reach the end. Example: start
        // 4, end 7, length 20.
        if (((end - start) <= 3) && (end < length)) {
            return true;
        }

        return false;
    }
    
    /**  Terminator box for line-broken strings.  Its width is HUGE.
     */
    public static class LinebrokenStringTerminatorBox extends InlineLayoutBox {

        public LinebrokenStringTerminatorBox() {
            super();
            this.width = HUGE;
        }
    }
}
