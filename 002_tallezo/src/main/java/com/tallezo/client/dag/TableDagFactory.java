package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>An inherited Dag factory objects providing specific methods for creation
 * and conversion of MapleDags of type Table.  This factory is used only within
 * the <code>DagBuilder</code> class.</p>
 *
 */
public class TableDagFactory
        extends AbstractDagFactory
{
    /**
     * This method reads in a table dag in basic dag format.
     * @param is the input stream where the dag is located
     * @return the parsed dag
     * @throws IOException iff the input-stream I/O operation fails.
     */
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException
    {
        // A table always reads exactly 4 children; no count is taken from the stream, unlike a
        // sum.
        return readDotm(is, MapleNumbers.TABLE_CASE, 4);
    }

    /**
     * Write the dag in basic dag format
     * @param sb the StringBuffer in which the dag is stored
     * @param dag the dag to be written
     */
    public void writeDotm(StringBuffer sb, Dag dag)
    {
        // Passes false where variable-length types such as sums pass true. Keep it consistent with
        // the fixed count in readDotm.
        writeDotm(sb, dag, MapleNumbers.TABLE_CASE, false);
    }

    /**
     * Appends the line print representation of this type of dag to the buffer.
     * @param result the buffer in which the line print is stored
     * @param dag the dag to be transformed into line print form
     * @param options control the line print format
     */
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options)
    {
        // Only the third child is printed. A dag with fewer than three children prints nothing.
        if (dag.getLength() >= 3) {
            DagBuilder.linePrint(result, dag.getChild(2), options);
        }
    }

    /**
     * Create the layout for this type of dag
     * @param f the LayoutFormatter for this dag.
     * @param dag The dag to layout
     * @return an instance of table layout for this DAG
     */
    public LayoutBox createLayout(LayoutFormatter f, Dag dag)
    {
        LayoutBox b;
        final int type = dag.getType();

        b = new DefaultLayoutBox(DagBuilder.ELEMENT_NAME[type]);
        // Inside a procedure the DefaultLayoutBox is discarded and replaced by one box holding the
        // line print of the third child.
        if (f.isInProc()) {
            // inside a procedure the table is shown as its line print
            WmiLPrintOptions ld = new WmiLPrintOptions();
            final StringBuffer result = new StringBuffer();
            final String value = DagBuilder.lPrint(dag.getChild(2), ld);
            result.append(value);
            b = NotationLayoutBox.createCustomBox(f, result.toString());
        }

        // Built after the box is final, so the east-west array refers to the box actually
        // returned.
        final SelectionData sd =
                new SelectionData(SelectionData.SUBSELECTABLE);

        // set the standard sub-selection rules
        sd.setStandardEastWestArray(b);
        sd.setStandardNorthSouthArray();

        b.setSelectionData(sd);

        return b;
    }
}
