/*
 * Reads, writes, resolves and prints lexical-variable references: LEXICAL_CASE dags whose single
 * INTPOS child holds a signed position. readDotm and writeDotm convert that position to and from
 * an unsigned short-integer code. normalize and linePrint look the position up in the lexical
 * table exposed by ProcDagFactory, so that table must be set up before either is called.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * Holds lexical variables
 */
public class LexicalDagFactory extends AbstractDagFactory {


    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        // The dag number is taken before the child is parsed, and putDag registers the new dag
        // under that number.
        int cnt = DagBuilder.dagCountPlus();
        int value = DagBuilder.parseShortInteger(is);
        Dag newDag;
        Dag[] args = new Dag[1];
        // Even codes are non-negative positions and odd codes are negative ones: 6 becomes 3, 7
        // becomes -3, and 0 stays 0.
        if (value % 2 == 0) {
            value = value / 2;
        } else {
            value = -(value / 2);
        }
        args[0] = Dag.createDag(MapleNumbers.INTPOS_CASE, null, Integer.toString(value), false);
        newDag = Dag.createDag(MapleNumbers.LEXICAL_CASE, args, null, true);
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
        char ch = (char) (MapleNumbers.dotMOutputTable[MapleNumbers.LEXICAL_CASE] + 33 - 1);
        sb.append(ch);
        int temp = Integer.parseInt(dag.getChild(0).getData());
        // This is the inverse of readDotm: -3 is written as 7 and 3 as 6, so reading and then
        // writing restores the code.
        if (temp < 0) {
            temp = (-(temp * 2)) + 1;
        } else {
            temp = temp * 2;
        }
        DagBuilder.writeShortInteger(sb, temp);
    }

    public Dag normalize(Dag dag) {
        Dag result = null;
        Dag lexArg = null;

        if ((dag != null) && (dag.getType() == MapleNumbers.LEXICAL_CASE)) {
            if (!dag.isNormalized()) {
                lexArg = dag.getChild(0);
                int pos = Integer.parseInt(lexArg.getData());
                // Only the magnitude is used for lookup, and entries 2*pos and 2*pos-1 belong to
                // position pos, with 2*pos tried first.
                if (pos < 0) {
                    pos = -pos;
                }
                try {
                    result = ProcDagFactory.getLexical(2 * pos);
                    if (result != null) {
                        int type = result.getType();
                        // When entry 2*pos is itself a variable reference, the entry before it is
                        // used instead; for pos 3, a LOCAL at index 6 means index 5 is taken.
                        switch (type) {
                            case MapleNumbers.LOCAL_CASE:
                            case MapleNumbers.PARAM_CASE:
                            case MapleNumbers.LEXICAL_CASE:
                            case MapleNumbers.MODULE_CASE:
                                result = ProcDagFactory.getLexical(2 * pos - 1);
                                break;
                            default:
                                break;
                        }
                        result = DagBuilder.normalize(result);
                    }
                    // An unresolved position falls back to the table reference lex[n], built on
                    // the original, possibly negative, argument.
                    if (result == null) {
                        Dag[] args = new Dag[2];
                        args[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, "lex", false);
                        args[1] = lexArg;
                        result = Dag.createDag(MapleNumbers.TABLEREF_CASE, args,
                            null, false);

                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                // A DCOLON result is reduced to its first child. If the lookup ran out of range,
                // result stays null, nothing is cached and null is returned.
                if ((result != null) && (result.getType() == MapleNumbers.DCOLON_CASE)) {
                    result = result.getChild(0);
                }
                if (result != null)
                    dag.setNormalized(result);
            } else {
                result = dag.getNormalized();
            }
        }
        return result;
    }

    public void linePrint(StringBuffer result, Dag dag,
        WmiLPrintOptions options) {

        int pos = Integer.parseInt(dag.getChild(0).getData());
        if (pos < 0) {
            pos = -pos;
        }
        try {
            // Here only PARAM and LOCAL entries redirect to index 2*pos-1; any other entry,
            // including null, is printed from index 2*pos, and an out-of-range index prints
            // nothing.
            Dag temp = ProcDagFactory.getLexical(pos + pos);
            if ((temp != null)
                && ((temp.getType() == MapleNumbers.PARAM_CASE) || (temp.getType() == MapleNumbers.LOCAL_CASE))) {
                temp = ProcDagFactory.getLexical(pos + pos - 1);
            } else {
                temp = ProcDagFactory.getLexical(pos + pos);
            }
            DagBuilder.linePrint(result, temp, options);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

    }

    public int getPrecedence() {
        return MapleNumbers.LEXICAL_PRECEDENCE;
    }

}
