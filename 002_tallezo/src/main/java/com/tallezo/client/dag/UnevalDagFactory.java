package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * Factory for type 19. The keyword is empty, and printing wraps the first child in quote marks.
 */
public class UnevalDagFactory
    extends AbstractKeyWordDagFactory
{
    /**
     * Returns a constant indicating the dag type associated with this factory.
     * It must be a valid Maple dag type.
     * @return a constant indicating the dag type associated with this factory.
     */
    public int getType()
    {
        return MapleNumbers.UNEVAL_CASE;
    }

    /**
     * Gets the key word, or keyword associated with this dag.
     * @return the keyword associated with this dag, which is empty here.
     */
    public String getKeyWord()
    {
        return "";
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
        return MapleNumbers.UNEVAL_PRECEDENCE;
    }

    /**
     * The uneval quote expects one argument - the thing that is unevaluated.
     * @return 2
     */
    public int getLength()
    {
        return 2;
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options)
    {
        result.append("'");
        // A dag with no children prints as '' with nothing between the quotes.
        if (dag.getLength() > 0) {
            DagBuilder.linePrint(result, dag.getChild(0), options);
        }
        result.append("'");
    }

    /**
     * Creates the layout of the unevaluated expression enclosed in quotes.
     * @param f the formatter
     * @param dag the unevaldag in question
     * @return the resulting layout
     */
    public LayoutBox createLayout(LayoutFormatter f, Dag dag)
    {
        LayoutBox b = new InlineLayoutBox(3);
        // Unlike linePrint, a dag with no children lays out as an empty box with no quote marks.
        if (dag.getLength() > 0) {
            b.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_UNEVAL_QUOTE));
            b.addChild(DagBuilder.createLayout(f, dag.getChild(0)));
            b.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_UNEVAL_QUOTE));
        }
        return b;
    }
}
