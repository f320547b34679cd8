/*
 * Reads and writes NOT DAGs in dotm form through the inherited helpers, keyed by the NOT case
 * code. It also prints them as "not x" text and builds their 2-D layout. Both output paths use
 * only the first child and pass NOT's precedence on, so that a looser child gets brackets.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.template.UnaryOperationTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>
 * A NOT expression. For example, "not b".
 * </p>
 */
public class NotDagFactory extends AbstractDagFactory {

    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        return readDotm(is, MapleNumbers.NOT_CASE, 2);
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        writeDotm(sb, dag, MapleNumbers.NOT_CASE, false);
    }

    public int getPrecedence() {
        return MapleNumbers.NOT_PRECEDENCE;
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {

        final String notOP = "not ";

        // The 'not' Dag has only one child
        Dag child = dag.getChild(0);
        result.append(notOP);
        // Brackets are added only when the child's precedence is strictly greater than NOT's, so a
        // child with equal precedence is printed bare.
        boolean addBrackets = DagBuilder.getPrecedence(child, options) > getPrecedence();
        if (addBrackets) {
            result.append("(");
        }
        DagBuilder.linePrint(result, child, options);
        if (addBrackets) {
            result.append(")");
        }

    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        LayoutBox box = null;

        Dag child = dag.getChild(0);
        box = UnaryOperationTemplate.apply(f, NotationLayoutBox.NB_NOT, child, getPrecedence());
        SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
        // The east-west array is set from the finished box, so this must follow the template call
        // that builds it.
        sd.setStandardNorthSouthArray();
        sd.setStandardEastWestArray(box);
        box.setSelectionData(sd);

        return box;
    }

}
