package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.template.SubScriptTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>An inherited Dag factory objects providing specific methods for creation
 * and conversion of MapleDags of type Tableref.  This factory is used only within
 * the <code>DagBuilder</code> class.</p>
 *
 */
public class TablerefDagFactory
        extends AbstractDagFactory
{
    /**
     * This method reads in a tableref dag in basic dag format.
     * @param is the input stream where the dag is located
     * @return the parsed dag
     * @throws IOException iff the input-stream I/O operation fails.
     */
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException
    {
        // Always reads exactly 3 children; no count is taken from the stream.
        return readDotm(is, MapleNumbers.TABLEREF_CASE, 3);
    }

    /**
     * Write the dag in basic dag format
     * @param sb the StringBuffer in which the dag is stored
     * @param dag the dag to be written
     */
    public void writeDotm(StringBuffer sb, Dag dag)
    {
        writeDotm(sb, dag, MapleNumbers.TABLEREF_CASE, false);
    }

    /**
     * Returns the evaluation precedence for this type of dag.  A precedence
     * is an integer value.  As the precedence increases, the evaluation takes
     * priority.
     * @return the evaluation precedence of the operator which this dag
     * represents
     */
    public int getPrecedence()
    {
        // linePrint brackets any name whose precedence is higher than this.
        return MapleNumbers.TABLEREF_PRECEDENCE;
    }

    /**
     * Appends the line print representation of this type of dag to the buffer.
     * @param result the buffer in which the line print is stored
     * @param dag the dag to be transformed into line print form
     * @param options control the line print format
     */
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options)
    {
        int length = dag.getLength();
        // Only a two-child dag (name, index) prints. Any other length, or a null name or index,
        // appends nothing.
        if (length == 2) {
            Dag name = dag.getChild(0);
            Dag index = dag.getChild(1);
            boolean braces = false;

            int precedence = DagBuilder.getPrecedence(name, options);

            // A name of precedence 6 prints as (a+b)[i], while one of precedence 1 prints as a[i].
            if (precedence > getPrecedence()) {
                braces = true;
            }

            if (name != null && index != null) {
                if (braces) {
                    result.append("(");
                }

                DagBuilder.linePrint(result, name, options);

                if (braces) {
                    result.append(")");
                }

                result.append("[");
                DagBuilder.linePrint(result, index, options);
                result.append("]");
            }
        }
    }

    /**
     * Create the layout for this type of dag
     * @param formatter the LayoutFormatter for this dag.
     * @param dag The dag to layout
     * @return layout for this DAG
     */
    public LayoutBox createLayout(LayoutFormatter formatter, Dag dag)
    {
        LayoutBox box = null;

        // Layout is left entirely to SubScriptTemplate, which receives the whole dag.
        box = SubScriptTemplate.apply(formatter, dag);

        return box;
    }
}
