package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.linebreaker.StringLineBreaker;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.util.WmiByteArrayInputStream;
import com.tallezo.util.encoder.UnicodeEscapeEncoder;

import java.io.IOException;

/**
 * <p>An inherited Dag factory objects providing specific methods for
 * creation and conversion of MapleDags of either string, symbol, or
 * name type.  This factory is used only within the <code>DagBuilder</code>
 * class.</p>
 *
 */
public abstract class TextDagFactory
        extends AbstractDagFactory
{
    /**
     * Set once by the constructor. It fixes the type of every dag this factory reads.
     */
    protected int type;                // MapleDag type

    /**
     * Constructor takes the type of the DAG.  This is used internally
     * for readDotm.
     * @param dagType the type of the dag
     */
    public TextDagFactory(int dagType)
    {
        type = dagType;
    }

    /**
     * Returns the evaluation precedence for this type of dag.  A precedence
     * is an integer value.  As the precedence increases, the evaluation takes
     * priority
     * @return the evaluation precedence of the operator which this dag
     * represents
     */
    public int getPrecedence()
    {
        return 1;
    }

    /**
     * This method reads in a name dag in basic dag format.
     * @param sr the input stream where the dag is located
     * @return a dag representing the part of the stream used to parse the dag
     * @throws IOException iff the input-stream I/O operation fails.
     */
    public Dag readDotm(WmiByteArrayInputStream sr) throws IOException
    {
        String name = "";

        // The count is taken before any nested attribute dag is read, and the finished dag is
        // registered under it at the end.
        int cnt = DagBuilder.dagCountPlus();
        int len = DagBuilder.parseShortInteger(sr);
        // A zero or negative length gives an empty name without reading any characters.
        if (len > 0) {
            name = DagBuilder.getName(sr, len);
        }
        else {
            name = "";
        }

        Dag attributes = null;
        boolean attributed = true;
        // Only types 8 and 7 carry an attribute dag in the stream. A type 8 without one is
        // unattributed; a type 7 without one, and every other type, is still created as
        // attributed.
        if (type == MapleNumbers.NAME_CASE ||
                type == MapleNumbers.STRING_CASE) {
            attributes = DagBuilder.create(sr);
            //  A type 8 dag without attributes is created as unattributed
            if (type == MapleNumbers.NAME_CASE && attributes == null) {
                attributed = false;
            }
        }

        Dag dag = Dag.createDag(type, null, name, attributed); 
        dag.setAttributes(attributes);

        DagBuilder.putDag(dag, cnt);

        return dag;
    }

    /**
     * Appends the line print representation of this type of dag to the buffer.
     * @param result the buffer in which the line print is stored
     * @param dag the dag to be transformed into line print form
     * @param options control the line print format
     */
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options)
    {
        // Data is appended as stored, without the quotes createLayout adds for types other than 8.
        StringBuffer data = new StringBuffer(dag.getData());

        result.append(data.toString());
    }

    /**
     * Discards its message; calls to it have no effect.
     */
    static void debug(Object message)
    {
    }

    protected LayoutBox createBox(LayoutFormatter f, String value)
    {
        LayoutBox b = null;

        // Escape sequences are converted before the text is split on newlines.
        value = UnicodeEscapeEncoder.convertEscapeSequenceToUnicode(
                value);

        int offset = 0;
        int index = value.indexOf('\n');
        if (index >= 0) {
            b = new InlineLayoutBox();

            // replace all the newlines with line-breakable strings which contain
            // the text prior to the newline character. Note: Trailing newlines
            // are dropped
            while (index >= 0) {
                // Each newline ends one piece: "a\n\nb" gives "a", "" and "b", while "ab\n" gives
                // only "ab".
                String substr = value.substring(offset, index);
                b.addChild(NotationLayoutBox.createCustomBox(f, substr));
                offset = index + 1;
                index = value.indexOf('\n', offset);
            }

            // Add any remaining characters after the newline as line-breakable
            // strings
            if (offset < value.length()) {
                String substr = value.substring(offset);
                b.addChild(NotationLayoutBox.createCustomBox(f, substr));
            }
            // The terminator follows the pieces even when the text ends in a newline.
            b.addChild(new StringLineBreaker.LinebrokenStringTerminatorBox());
        }
        else {
            b = NotationLayoutBox.createCustomBox(f, value);
        }

        return b;
    }

    /**
     * Helper method to create a layout for Maple strings and names
     * @param f the formatter
     * @param dag the dag containing the string or name
     * @return the box
     */
    public LayoutBox createLayout(LayoutFormatter f, Dag dag)
    {
        String label;

        // Type 8 data is shown bare; other types are wrapped in double quotes.
        if (dag.getType() == MapleNumbers.NAME_CASE) {
            label = dag.getData();
        }
        else {
            label = '"' + dag.getData() + '"';
        }

        LayoutBox b = null;
        b = createBox(f, label);
        b.setLineBreaker(LineBreakerFactory.newLineBreaker(
            LineBreakerFactory.LB_STRING));

        // Create the appropriate selection data for this layout
        SelectionData sd =
            new SelectionData(SelectionData.SELECTABLE);

        // set the standard sub-selection rules
        sd.setStandardEastWestArray(b);
        sd.setStandardNorthSouthArray();

        b.setSelectionData(sd);

        return b;
    }

    /**
     * Override super-class to add the custom linebreaker to the root.
     */
    public LayoutBox createLayout(LayoutFormatter f, int type, String label)
    {
        // Gives boxes built from a type and label the same line breaker and selection data as
        // createLayout(f, dag).
        LayoutBox b = super.createLayout(f, type, label);
        b.setLineBreaker(LineBreakerFactory.newLineBreaker(
            LineBreakerFactory.LB_STRING));

        // Create the appropriate selection data for this layout
        SelectionData sd =
            new SelectionData(SelectionData.SELECTABLE);

        // set the standard sub-selection rules
        sd.setStandardEastWestArray(b);
        sd.setStandardNorthSouthArray();

        b.setSelectionData(sd);

        return b;
    }
}
