/*
 * Encodes and decodes hardware float dags, whose data is the decimal text of the 64 raw IEEE bits
 * of a double, written in the DotM stream as sixteen uppercase hex digits. readDotm and writeDotm
 * are inverses over that form, and both register or reuse back-references through DagBuilder.
 * getDoubleValue turns the stored bits back into a double, which toString, linePrint, createLayout
 * and the option-aware precedence all build on.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * 
 * This can be used to encode and decode HfloatDags
 */
public class HfloatDagFactory extends AbstractDagFactory
{
    @Override
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException
    {
        // Claims the back-reference index before reading; putDag below files the finished dag
        // under that same index.
        int cnt = DagBuilder.dagCountPlus();

        long tmpL = 0;
        int ch;
        // Each of the sixteen characters adds four bits, filling exactly 64; for example,
        // 3FF0000000000000 yields 4607182418800017408, the bits of 1.0.
        for (int i=0; i < 16; i++) {
            ch = is.read();
            
            // Characters up to '9' count as decimal digits and all others as A to F, so 'A'
            // becomes 10.
            if (ch <= 57) { // [0-9]
                ch = ch - 48;
            } else { // [A-F]
                ch = ch - 65;
                ch += 10;
            }
            
            tmpL = (tmpL << 4) + ch;
        }

        Dag dag = Dag.createDag(MapleNumbers.HFLOAT_CASE, null, Long.toString(tmpL), false);
        DagBuilder.putDag(dag, cnt);

        return dag;
    }

    @Override
    public void writeDotm(StringBuffer sb, Dag dag)
    {        
        int backrefPosition = isABackref(dag, MapleNumbers.HFLOAT_CASE);
        if (backrefPosition > 0) {
            writeBackref(sb, backrefPosition);
            return;
        }

        char ch = (char)(MapleNumbers.dotMOutputTable[MapleNumbers.HFLOAT_CASE] + 33 - 1);
        sb.append(ch);
        // Long.toHexString drops leading zeros, so the all-zero bits of 0.0 give "0" and need
        // fifteen pad zeros to keep the fixed width that readDotm expects.
        long theBits = Long.parseLong(dag.getData());
        String result = Long.toHexString(theBits);

        //add any needed padding
        int padding = 16 - result.length();
        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }
        
        sb.append(result.toUpperCase());
    }

    /**
     * Falls back to 0.0 when the dag is null, is not an HFLOAT, has no data, or holds text that is
     * not a long.
     */
    public static double getDoubleValue(Dag dag) {
        double value = 0.0;
        if ((dag != null) && (dag.getType() == MapleNumbers.HFLOAT_CASE)) {
            try {
                String strValue = dag.getData();
                if (strValue != null) {
                    long lvalue = Long.parseLong(strValue);
                    value = Double.longBitsToDouble(lvalue);
                }
            } catch(NumberFormatException nfe) {
                // Ignore.
            }
        }
        return value;
    }

    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
        result.append("HFloat(");
        result.append(toString(dag));
        result.append(")");
    }

    /**
     * Java's special names become infinity, -infinity and undefined; other values are lowercased,
     * turning 1.0E10 into 1.0e10.
     */
    public static String toString(Dag dag) {
        double db = getDoubleValue(dag);

        String strValue = Double.toString(db);
        if (strValue.equals("Infinity")) {
            strValue = "infinity";
        } else if (strValue.equals("-Infinity")) {
            strValue = "-infinity";
        } else if (strValue.equals("NaN")) {
            strValue = "undefined";
        } else {
            strValue = strValue.toLowerCase();
        }
        return strValue;
    }

    @Override
    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        // use line printing for the contents
        String contents = DagBuilder.lPrint( dag, new WmiLPrintOptions() );
        // identify this region as what it is, a Maple literal number
        LayoutBox b = f.createNotationBox( 5, contents, NotationLayoutBox.FONT_NUMERIC );
        // forbid the line breaker from splitting this
        b.setLineBreaker( LineBreakerFactory.newLineBreaker( LineBreakerFactory.LB_INTEGER ) );
        return b;
     }

    @Override
    public int getPrecedence(){
	return MapleNumbers.HFLOAT_PRECEDENCE;
    }

    @Override
    public int getPrecedence(Dag dag){
        // A negative value reports precedence 6 rather than the fixed HFLOAT precedence.
        return DagUtil.isNegative(dag) ? 6 : MapleNumbers.HFLOAT_PRECEDENCE;
    }

    @Override
    public int getPrecedence(Dag dag, WmiLPrintOptions options){
        // The math model draws the float of its value (WmiNumericModel.WmiHFloatBuilder), so it is bracketed alike.
        return DagBuilder.getPrecedence(DagUtil.createDoubleDag(getDoubleValue(dag)), options);
    }
}
