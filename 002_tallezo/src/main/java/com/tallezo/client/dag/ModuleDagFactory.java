/*
 * Handles module instances: MODULE_CASE dags whose linear form is just the printout of their
 * second child, and whose layout is that text in one selectable box with context help turned off.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class ModuleDagFactory extends AbstractDagFactory {

    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        return readDotm(is, MapleNumbers.MODULE_CASE, 4);
    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        writeDotm(sb, dag, MapleNumbers.MODULE_CASE, false);
    }

    public void linePrint(StringBuffer result, Dag dag,
                          WmiLPrintOptions options) {

        // With fewer than two children nothing is appended.
        if (dag.getLength() > 1) {
            DagBuilder.linePrint(result, dag.getChild(1), options);
        }
    }

    /**
     * Created on the first layout and then shared by every box this class builds, so any change to
     * it shows in all of them.
     */
    private static SelectionData sd = null;
    public LayoutBox createLayout(LayoutFormatter formatter, Dag dag) {
        String value =
                DagBuilder.lPrint(dag, new WmiLPrintOptions());
        NotationLayoutBox box = NotationLayoutBox.createCustomBox(formatter, value);
        if( sd == null){
            sd = new StandardSelectionData( SelectionData.SELECTABLE);
            sd.setContextHelpAvailable(false);
        }
        box.setSelectionData(sd);
        return box;
    }
}
