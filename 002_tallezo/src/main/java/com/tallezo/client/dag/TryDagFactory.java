package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.template.ProcTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>An inherited Dag factory objects providing specific methods for creation
 * and conversion of MapleDags of type Try.  This factory is used only within
 * the <code>DagBuilder</code> class.</p>
 *
 */
public class TryDagFactory
    extends AbstractCommandDagFactory
{
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException
    {
        // The child count comes from the stream, since the number of catch clauses varies.
        return readDotm(is, MapleNumbers.TRY_CASE, DagBuilder.parseShortInteger(is));
    }

    /**
     * Write the dag in basic dag format
     * @param sb the StringBuffer in which the dag is stored
     * @param dag the dag to be written
     */
    public void writeDotm(StringBuffer sb, Dag dag)
    {
        writeDotm(sb, dag, MapleNumbers.TRY_CASE, true);
    }

    /**
     * Appends the line print representation of this type of dag to the buffer.
     * @param result the buffer in which the linePrint is stored
     * @param dag the dag to be transformed into linePrint form
     * @param options control the line print format
     */
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options)
    {
        // Child 0 is the try body. Pairs (i-1, i) for i = 2, 4, ... are catch strings and catch
        // bodies, and an even length means the last child is a finally body. With length 4, child
        // 1 is a catch string, child 2 its body and child 3 the finally. With length 2 the output
        // is "try a finally b end try".
        final int length = dag.getLength();

        result.append("try ");
        DagBuilder.linePrint(result, dag.getChild(0), options);
        result.append(" ");
        if (length > 1) {
            for (int i = 2; i < length; i += 2) {
                Dag child = dag.getChild(i-1);
                result.append("catch");
                // A null catch string prints a bare "catch:".
                if (!DagUtil.isNull(child)) {
                    result.append(" ");
                    DagBuilder.linePrint(result, child, options);
                }
                result.append(": ");
                child = dag.getChild(i);
                DagBuilder.linePrint(result, child, options);
                result.append(" ");
            }
            if ((length & 1) == 0) { // a finally clause is present
                result.append("finally ");
                DagBuilder.linePrint(result, dag.getChild(length - 1), options);
                result.append(" ");
            }
        }

        result.append("end try");
    }

    /**
     * This can be overridden to return a layout box corresponding to a type of Dag structure
     * @param f the LayoutFormatter for this dag.
     * @param dag The dag to layout
     * @return a layout box
     */
    public LayoutBox createLayout(LayoutFormatter f, Dag dag)
    {
        final int length = dag.getLength();

        LayoutBox b = new InlineLayoutBox(6 + length + length/2);
        LayoutBox row;

        // try
        row = new InlineLayoutBox(1);

        row.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_TRY));
        b.addChild(row);
        b.addChild(new ProcTemplate.ProcDelimiter(f));

        b.addChild(ProcTemplate.layoutStatement(f, dag.getChild(0)));
        b.addChild(new ProcTemplate.ProcDelimiter(f));

        // catch
        if (length > 1) {
            // Same pairing as linePrint: the catch string is at i-1 and its body at i. The catch
            // string box is left out when it is null.
            for (int i = 2; i < length; i += 2) {
                row = new InlineLayoutBox(2);
                row.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_CATCH));

                final Dag child = dag.getChild(i-1);
                if (!DagUtil.isNull(child)) {
                    row.addChild(NotationLayoutBox.createCustomBox(f, " "));
                    row.addChild(DagBuilder.createLayout(f, child));
                }
                row.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_CATCHSTAT));

                ProcTemplate.addNeededDelimiter(f, b);

                b.addChild(row);
                b.addChild(new ProcTemplate.ProcDelimiter(f));

                b.addChild(ProcTemplate.layoutStatement(f, dag.getChild(i)));
            }

            if ((length & 1) == 0) { // a finally clause is present
                row = new InlineLayoutBox(1);
                row.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_FINALLY));
                b.addChild(row);
                b.addChild(new ProcTemplate.ProcDelimiter(f));

                b.addChild(ProcTemplate.layoutStatement(f, dag.getChild(length-1)));
            }
        }

        // end statement
        ProcTemplate.addNeededDelimiter(f, b);

        final int endTok;
        // longForm is inherited and chooses which end token closes the statement.
        if (longForm) {
            endTok = NotationLayoutBox.NB_ENDTRY;
        } else {
            endTok = NotationLayoutBox.NB_END;
        }
        b.addChild(NotationLayoutBox.createNotationBox(f, endTok));
        b.addChild(ProcTemplate.createSemiColon(f));
        b.addChild(new ProcTemplate.ProcDelimiter(f));

        // set the line breaker
        b.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PROC));

        return b;
    }
}
