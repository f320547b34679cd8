package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * T_BIGINT and T_SMALLINT are both handled by this DagFactory
 *
 */

public class IntDagFactory extends AbstractElisionDagFactory  {
    private int type;
    /**
     * Holds only the digits from the most recent readDotm; every read by this factory overwrites
     * it.
     */
    private String number;

    /**
     * Shared by every IntDagFactory and created on the first layout.
     */
    private static SelectionData sd = null;

    protected IntDagFactory(int dagType) {
        type = dagType;
    }

    public Dag readDotm(WmiByteArrayInputStream sr) throws IOException
    {
        int cnt;

        // The backref number is taken before the digits are parsed.
        cnt = DagBuilder.dagCountPlus();

        int dotmLength = DagBuilder.parseShortInteger( sr );
        number = DagBuilder.parseDigits( sr, dotmLength );
        Dag dag = Dag.createDag(type, null, number, false);

        DagBuilder.putDag( dag, cnt );

        return dag;

    }

    public void writeDotm(StringBuffer sb, Dag dag) {
        char ch = 0;// dotM output constant

        // see if we can just write a backref, do so if possible
        int backrefPosition = isABackref(dag, type);
        if (backrefPosition > 0) {
                writeBackref(sb, backrefPosition);
                return;
        }

        ch = (char)(MapleNumbers.dotMOutputTable[type] + 33 - 1);
        
        sb.append(ch);

        // The data must be non-null. It holds the digits only, with no sign, so the length written
        // counts only digits.
        String data = dag.getData();

        // add the string length of the number
        DagBuilder.writeShortInteger( sb, data.length() );

        // add the string itself, as an array of ASCII characters
        DagBuilder.writeDigits(sb, data, data.length());
    }

    @Override
    protected String getElisionThresholdProperty() {
        return "elisiondigitsthreshold";
    }

    @Override
    protected String getElisionAfterProperty() {
        return "elisiondigitsafter";
    }

    @Override
    protected String getElisionBeforeProperty() {
        return "elisiondigitsbefore";
    }

    @Override
    protected int getDefaultElideThreshold() {
        return 10000;
    }



     public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        String contents;
        // Type 2 shows the raw digits. Other types go through line printing, which adds the minus
        // sign for type 1.
        if (type == MapleNumbers.INTPOS_CASE){
            contents = dag.getData();
        }else{
            // use line printing for the contents
            contents = DagBuilder.lPrint( dag );
        }

        // elide the middle digits when the number is longer than the threshold
        int cl = contents.length();
        // Elides only when both samples are positive, neither is Integer.MAX_VALUE, and together
        // they leave at least one digit to hide. For example, 20 digits with 5 kept on each side
        // give the first 5, then "[...10 digits...]", then the last 5.
        if (cl > elideThreshold &&
            // check if the elision overlap
            (cl > (leftSample + rightSample) && (leftSample + rightSample) > 0) &&
            leftSample < Integer.MAX_VALUE && rightSample < Integer.MAX_VALUE &&
            rightSample > 0 && leftSample > 0
            ) {


            int elisionSize = cl - leftSample - rightSample;

            // The singular marker is used when exactly one digit is hidden.
            String elisionMarkerText = elisionSize > 1 ?
                                       " digits...]" :
                                       " digit...]";
            String elide = "[..." + elisionSize + elisionMarkerText;

            contents = contents.substring(0, leftSample) + elide + contents.substring(cl - rightSample, cl);
        }

        // identify this region as what it is, a Maple literal number
        LayoutBox b = f.createNotationBox( type, contents, NotationLayoutBox.FONT_NUMERIC );
        // forbid the line breaker from splitting this
        b.setLineBreaker( LineBreakerFactory.newLineBreaker( LineBreakerFactory.LB_INTEGER ) );
        if (sd == null) {
            sd = new StandardSelectionData(SelectionData.SELECTABLE);
            sd.setContextHelpAvailable(false);
        }
        b.setSelectionData(sd);
        return b;
     }

    public void linePrint(StringBuffer result, Dag dag,WmiLPrintOptions options){
        if (type == MapleNumbers.INTNEG_CASE)
            result.append("-");

        result.append(dag.getData());
    }

}
