/*
 * Handles module definitions: MODDEF_CASE dags whose children sit at the fixed positions named by
 * the index constants. linePrint writes a one-line module ... end module text made of the name, an
 * empty parameter list, the description, local, export, global and option clauses (each only when
 * non-empty), and then the body. The scope entries pushed through ProcDagFactory before the body
 * are popped after "end module" is written. createLayout shows that linear text in one box.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class ModdefDagFactory extends AbstractDagFactory {

    /**
     * This is the child count passed to the shared dot-m reader, and the index constants below
     * address positions within it.
     */
    public final static int MODDEF_LENGTH = 10;

    public final static int PARAM_INDEX = 0;
    public final static int LOCAL_INDEX = 1;
    public final static int OPTION_INDEX = 2;
    public final static int EXPORT_INDEX = 3;
    public final static int STATSEQ_INDEX = 4;
    public final static int DESCRIPTION_INDEX = 5;
    public final static int GLOBAL_INDEX = 6;
    public final static int LEXICAL_INDEX = 7;
    public final static int NAME_INDEX = 8;

    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        return readDotm(is, MapleNumbers.MODDEF_CASE, MODDEF_LENGTH);
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        writeDotm(sb, dag, MapleNumbers.MODDEF_CASE, false);
    }

    public void linePrint(StringBuffer result, Dag dag,
                          WmiLPrintOptions options) {

        String sep = " ";
        result.append("module ");
        Dag child = dag.getChild(NAME_INDEX);
        // The name is printed only when calculateLength is non-zero, which leaves out empty names
        // and names beginning with _m.
        if (calculateLength(child) > 0){
            DagBuilder.linePrint(result, child, options);
            result.append(sep);
        }
        result.append("(");
        result.append(") ");
        child = dag.getChild(DESCRIPTION_INDEX);
        // Description is the only clause here that is checked for a null child, and it is printed
        // only when it has entries.
        if (!DagUtil.isNull(child) && (child.getLength() > 0)){
            result.append("description ");
            DagBuilder.linePrint(result, child, options);
            result.append(";" + sep);
        }
        child = dag.getChild(LOCAL_INDEX);
        if (child.getLength() > 0){
            result.append("local ");
            DagBuilder.linePrint(result, child, options);
            result.append("; ");
        }
        child = dag.getChild(EXPORT_INDEX);
        if (child.getLength() > 0){
            result.append("export ");
            DagBuilder.linePrint(result, child, options);
            result.append(";");
            result.append(sep);
        }
        child = dag.getChild(GLOBAL_INDEX);
        if (child.getLength() > 0){
            result.append("global ");
            DagBuilder.linePrint(result, child, options);
            result.append(";" + sep);
        }
        child = dag.getChild(OPTION_INDEX);
        if (child.getLength() > 0){
            result.append("option ");
            DagBuilder.linePrint(result, child, options);
            result.append(";");
            result.append(sep);
        }
        // make the module's variables visible while printing its body
        ProcDagFactory.addToStacks(dag.getChild(PARAM_INDEX),
                dag.getChild(LOCAL_INDEX),
                dag.getChild(LEXICAL_INDEX),
                dag.getChild(EXPORT_INDEX));
        child = dag.getChild(STATSEQ_INDEX);
        if (child.getLength() > 0){
            result.append(" ");
            DagBuilder.linePrint(result, child, options);
            result.append(" ");
        }
        result.append("end module");
        // This must come after the body so the entries pushed above are popped and later printing
        // sees the enclosing scope again.
        ProcDagFactory.removeStacks();

    }

    /**
     * Non-null data gives its string length, or 0 for names beginning with _m; otherwise the child
     * count plus one, or 0 with no children. For example, Foo gives 3, _m12 gives 0, and two
     * children give 3.
     */
    public static int calculateLength(Dag dag){
        int length = 1;
        if (dag.getData() != null){
            if (dag.getData().startsWith("_m"))
                length = 0;
            else
                length = dag.getData().length();
        } else {
            length = dag.getLength();
            if (length > 0)
                length++;
        }
        return length;
    }
    public int getPrecedence() {
        return MapleNumbers.MODDEF_PRECEDENCE;
    }

    public LayoutBox createLayout(LayoutFormatter formatter, Dag dag) {
        // Default print options are used, so the layout text does not depend on the caller's
        // options.
        String value =
                DagBuilder.lPrint(dag, new WmiLPrintOptions());
        NotationLayoutBox box = NotationLayoutBox.createCustomBox(formatter, value);
        return box;
    }

}
