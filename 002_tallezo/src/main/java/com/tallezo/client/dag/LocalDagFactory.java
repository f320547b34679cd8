/*
 * Reads, writes, resolves and prints local-variable references: LOCAL_CASE dags whose single
 * INTPOS child is an index into the locals ProcDagFactory holds for the procedure being printed.
 * normalize, linePrint and createLayout all look that index up through ProcDagFactory.getLocal, so
 * the locals must be pushed before printing. Each of them reduces a DCOLON entry to its first
 * child.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * Holds local variables
 */
public class LocalDagFactory extends AbstractDagFactory {


    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        int cnt = DagBuilder.dagCountPlus();
        // The stream value is offset by 2: a code of 5 gives index 3, and writeDotm adds the 2
        // back.
        int value = DagBuilder.parseShortInteger(is);
        Dag newDag;
        Dag[] args = new Dag[1];
        args[0] = Dag.createDag(MapleNumbers.INTPOS_CASE, null,
                Integer.toString(value - 2), false);
        newDag = Dag.createDag(MapleNumbers.LOCAL_CASE, args, null, true);
        DagBuilder.putDag(newDag, cnt);
        return newDag;
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        int type = dag.getType();
        int backrefPosition = isABackref(dag, type);
        if (backrefPosition > 0) {
            writeBackref(sb, backrefPosition);
            return;
        }
        char ch = (char) (MapleNumbers.dotMOutputTable[MapleNumbers.LOCAL_CASE] + 33 - 1);
        sb.append(ch);
        String value;
        int iValue;
        value = dag.getChild(0).getData();
        iValue = Integer.parseInt(value);
        iValue += 2;
        DagBuilder.writeShortInteger(sb, iValue);
    }

    public int getPrecedence() {
        return MapleNumbers.LOCAL_PRECEDENCE;
    }

    public Dag normalize(Dag dag) {
        Dag temp = null;
        Dag localArg = null;
        if ((dag != null) && (dag.getType() == MapleNumbers.LOCAL_CASE)) {
            if (!dag.isNormalized()) {
                // A non-numeric child or an out-of-range index is swallowed here, leaving temp
                // null so the fallback below applies.
                try {
                    localArg = dag.getChild(0);
                    int pos = Integer.parseInt(localArg.getData());
                    temp = ProcDagFactory.getLocal(pos);
                    if ((temp != null) && (temp.getType() == MapleNumbers.DCOLON_CASE)) {
                        temp = temp.getChild(0);
                    }
                } catch (NumberFormatException e) {
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                // An unresolved local becomes the table reference loc[n] built on the original
                // child, so it still gets a cached, printable form.
                if (temp == null) {
                    Dag[] args = new Dag[2];
                    args[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, "loc", false);
                    args[1] = localArg;
                    temp = Dag.createDag(MapleNumbers.TABLEREF_CASE, args,
                            null, false);
                }
                if (temp != null)
                    dag.setNormalized(temp);

            } else {
                // Later calls return the cached form without another lookup.
                temp = dag.getNormalized();

            }
        }
        return temp;
    }

    public void linePrint(StringBuffer result, Dag dag,
                          WmiLPrintOptions options) {

        int pos = Integer.parseInt(dag.getChild(0).getData());
        try {
            // A null entry is passed on to DagBuilder.linePrint unchanged, and an index outside
            // the table prints nothing.
            Dag temp = ProcDagFactory.getLocal(pos);
            if ((temp != null) && (temp.getType() == MapleNumbers.DCOLON_CASE)) {
                DagBuilder.linePrint(result, temp.getChild(0), options);
            } else {
                DagBuilder.linePrint(result, temp, options);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }

    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        LayoutBox b = null;
        int pos = Integer.parseInt(dag.getChild(0).getData());
        // The text stays empty when the lookup fails or returns null, so a blank custom box is
        // produced instead of an error.
        String value = "";
        try {
            Dag temp = ProcDagFactory.getLocal(pos);
            if ((temp != null) && (temp.getType() == MapleNumbers.DCOLON_CASE)) {
                value = temp.getChild(0).getData();
            } else if (temp != null) {
                value = temp.getData();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        b = NotationLayoutBox.createCustomBox(f, value);
        return b;
    }

}
