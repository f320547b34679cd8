/*
 * Converts parameter references between the dotm stream and PARAM DAGs that hold one integer
 * child. Reading stores the stream value minus 2 in that child, and writing adds the 2 back unless
 * a backref is emitted. normalize resolves the reference against the enclosing proc through
 * ProcDagFactory.getParameter, or, for non-positive positions, to a special name, and caches the
 * result on the DAG. linePrint and createLayout resolve it the same way on every call, without the
 * cache.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>
 * A parameter reference, held as a DAG with one integer child. A positive value gives the position of a parameter
 * of the enclosing proc; other values denote special names such as args, nargs and procname.
 * </p>
 */
public class ParamDagFactory extends AbstractDagFactory {

    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {

        // The count is taken before the integer is parsed and handed to putDag at the end, so the
        // new DAG is registered under the number reserved here.
        int cnt = DagBuilder.dagCountPlus();
        int value = DagBuilder.parseShortInteger(is);
        final boolean argsBias = true;
        Dag[] args = new Dag[1];
        // A stream value of 3 is stored as "1", the first parameter; the child is typed INTPOS
        // whatever the sign of the result.
        args[0] = Dag.createDag(MapleNumbers.INTPOS_CASE, (Dag[]) null, Integer.toString(value - 2), false);
        Dag newDag = Dag.createDag(MapleNumbers.PARAM_CASE, args, null, argsBias);
        DagBuilder.putDag(newDag, cnt);

        return newDag;
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        int type = dag.getType();
        int backrefPosition = isABackref(dag, type);
        // A positive position means this DAG was already written, so only a reference to it is
        // emitted.
        if (backrefPosition > 0) {
            writeBackref(sb, backrefPosition);
        } else {
            // The tag character is the PARAM entry of the output table shifted up by 32.
            final char ch = (char) (MapleNumbers.dotMOutputTable[MapleNumbers.PARAM_CASE] + 33 - 1);
            sb.append(ch);
            // Undoes the minus 2 from readDotm: a child of "1" is written as 3.
            int value = Integer.parseInt(dag.getChild(0).getData()) + 2;
            DagBuilder.writeShortInteger(sb, value);
        }
    }

    public int getPrecedence() {
        return MapleNumbers.PARAM_PRECEDENCE;
    }

    public Dag normalize(Dag dag) {
        Dag temp = null;
        Dag paramArg = null;
        if (dag != null && dag.getType() == MapleNumbers.PARAM_CASE) {
            // Once setNormalized has been called, later calls take the cached DAG from
            // getNormalized instead of resolving again.
            if (!dag.isNormalized()) {
                paramArg = dag.getChild(0);
                int pos = Integer.parseInt(paramArg.getData());
                if (pos > 0) {
                    try {
                        // A position past the proc's parameters throws here, which leaves temp
                        // null, so nothing is cached and null is returned.
                        temp = ProcDagFactory.getParameter(pos);
                        // An assignment is reduced to its first child, and a DCOLON is then
                        // reduced to its first child, leaving the bare parameter name.
                        if (DagUtil.isAssignDag(temp)) {
                            temp = temp.getChild(0);
                        }
                        if (temp != null && temp.getType() == MapleNumbers.DCOLON_CASE) {
                            temp = temp.getChild(0);
                        }
                        // When no parameter DAG is found, the reference becomes args indexed by
                        // the original integer child.
                        if (temp == null) {
                            Dag[] args = new Dag[2];
                            args[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, "args", false);
                            args[1] = paramArg;
                            temp = Dag.createDag(MapleNumbers.TABLEREF_CASE, args, null, false);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // If we get an array index out of bounds, the
                        // "temp != null" check below guards against any
                        // subsequent NPE
                    }
                } else {
                    // Non-positive positions map to special names, and any value not listed falls
                    // through to "nargs".
                    String data = "";
                    if (pos == MapleNumbers.NPARGS_VALUE) {
                        data = "_nparams";
                    } else if (pos == MapleNumbers.PARAMS_VALUE) {
                        data = "_params";
                    } else if (pos == MapleNumbers.NRESULTS_VALUE) {
                        data = "_nresults";
                    } else if (pos == MapleNumbers.NREST_VALUE) {
                        data = "_nrest";
                    } else if (pos == MapleNumbers.REST_VALUE) {
                        data = "_rest";
                    } else if (pos == MapleNumbers.NOPTIONS_VALUE) {
                        data = "_noptions";
                    } else if (pos == MapleNumbers.OPTIONS_VALUE) {
                        data = "_options";
                    } else if (pos == MapleNumbers.PROCNAME_VALUE) {
                        data = "procname";
                    } else if (pos == MapleNumbers.ARGS_VALUE) {
                        data = "args";
                    } else {
                        data = "nargs";
                    }
                    temp = Dag.createDag(MapleNumbers.NAME_CASE, (Dag[]) null, data, true);
                }
                if (temp != null) {
                    // A non-empty LIST result is replaced by its first element before it is
                    // cached.
                    if (temp.getType() == MapleNumbers.LIST_CASE && temp.getLength() > 0) {
                        temp = temp.getChild(0);
                    }
                    dag.setNormalized(temp);
                }
            } else {
                temp = dag.getNormalized();
            }
        }
        return temp;
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {

        // Only positive positions print anything; special names and out-of-range positions leave
        // the buffer unchanged.
        int pos = Integer.parseInt(dag.getChild(0).getData());
        if (pos > 0) {
            try {
                Dag temp = ProcDagFactory.getParameter(pos);
                if (temp != null && temp.getType() == MapleNumbers.DCOLON_CASE) {
                    DagBuilder.linePrint(result, temp.getChild(0), options);
                } else {
                    DagBuilder.linePrint(result, temp, options);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        LayoutBox b = null;
        // Unlike normalize, only procname and args are matched here, so every other non-positive
        // position is shown as "nargs".
        int pos = Integer.parseInt(dag.getChild(0).getData());
        String value = "";
        if (pos > 0) {
            try {
                Dag temp = ProcDagFactory.getParameter(pos);
                if (temp != null && temp.getType() == MapleNumbers.DCOLON_CASE) {
                    value = temp.getChild(0).getData();
                } else if (temp != null) {
                    value = temp.getData();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        } else {
            if (pos == MapleNumbers.PROCNAME_VALUE) {
                value = "procname";
            } else if (pos == MapleNumbers.ARGS_VALUE) {
                value = "args";
            } else {
                value = "nargs";
            }
        }

        b = NotationLayoutBox.createCustomBox(f, value);

        return b;
    }

    /** Creates a parameter DAG for one of the special parameter types, or null for any other type. */
    static Dag createParamDag(int type) {
        // The count is reserved even when the type matches no tag; putDag then receives null.
        int cnt = DagBuilder.dagCountPlus();
        Dag[] args = (Dag[]) null;
        Dag newDag = null;
        // Each tag yields an INTNEG child holding its value constant; for example, NPARAMS_TAG
        // stores NPARGS_VALUE, which normalize later turns into the name "_nparams".
        if (type == MapleNumbers.NRESULTS_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.NRESULTS_VALUE), false);
        } else if (type == MapleNumbers.PARAMS_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.PARAMS_VALUE), false);
        } else if (type == MapleNumbers.NPARAMS_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.NPARGS_VALUE), false);
        } else if (type == MapleNumbers.REST_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.REST_VALUE), false);
        } else if (type == MapleNumbers.NREST_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.NREST_VALUE), false);
        } else if (type == MapleNumbers.OPTIONS_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.OPTIONS_VALUE), false);
        } else if (type == MapleNumbers.NOPTIONS_TAG) {
            args = new Dag[1];
            args[0] = Dag.createDag(MapleNumbers.INTNEG_CASE, (Dag[]) null, Integer.toString(MapleNumbers.NOPTIONS_VALUE), false);
        }
        // args stays null only when no tag matched, and then the method returns null.
        if (args != null) {
            newDag = Dag.createDag(MapleNumbers.PARAM_CASE /* PARAM */, args, null, true);
        }
        DagBuilder.putDag(newDag, cnt);
        return newDag;
    }

}
