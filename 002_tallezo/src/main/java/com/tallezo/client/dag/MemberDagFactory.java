/*
 * Handles member-selection dags. Their children are printed in order and joined by the :-
 * operator, both as linear text and as a row of layout boxes. Dot-m reading and writing go through
 * the shared helpers with MEMBER_CASE.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class MemberDagFactory extends AbstractDagFactory {

    public Dag readDotm(WmiByteArrayInputStream is) throws  IOException {
        return readDotm(is, MapleNumbers.MEMBER_CASE, 3);
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        writeDotm(sb, dag, MapleNumbers.MEMBER_CASE, false);
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
        int length = dag.getLength();
        // The separator goes only between children, so children A and B print as A:-B, and a
        // single child prints with no operator.
        for (int i = 0; i < length; i++){
            DagBuilder.linePrint(result, dag.getChild(i), options);
            if (i < length - 1)
                result.append(":-");
        }
    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        int i = 0;
        int size = dag.getLength();
        LayoutBox box = new InlineLayoutBox(size);
        // For n children the box receives n child layouts interleaved with n-1 NB_MEMBER notation
        // boxes.
        for (i = 0; i < size; i++) {
            box.addChild(DagBuilder.createLayout(f, dag.getChild(i)));
            if (i < size - 1)
                box.addChild(NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_MEMBER));
        }
        return box;
    }

    public int getPrecedence() {
        return MapleNumbers.MEMBER_PRECEDENCE;
    }
}
