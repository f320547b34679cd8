package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;
import com.tallezo.client.prettyprinter.template.FloatTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;
import java.util.Arrays;

public class FloatDagFactory extends AbstractDagFactory {

    public static final String TEN_STRING = "10";
    public static final int SCIENTIFIC_NOTATION_THRESHOLD = 6;


    public Dag readDotm(WmiByteArrayInputStream is) throws IOException{
    	return readDotm(is, MapleNumbers.FLOAT_CASE, 3);
    }

	public void writeDotm(StringBuffer sb, Dag dag){
    	writeDotm(sb, dag, MapleNumbers.FLOAT_CASE, false);
    }

    public int getPrecedence(){
    	return MapleNumbers.FLOAT_PRECEDENCE;
    }

    public int getPrecedence(Dag dag){
		return DagUtil.isNegative(dag)? 6 : MapleNumbers.FLOAT_PRECEDENCE;
    }

    public int getPrecedence(Dag dag, LayoutFormatter f){
		// drawn as mantissa times a power of ten (FloatTemplate), a positive float is a product
		int shift = dag.getChild(0).getData().length() + FloatTemplate.calculateExponent(dag.getChild(1));
		return DagUtil.isNegative(dag) || Math.abs(shift) < SCIENTIFIC_NOTATION_THRESHOLD ? getPrecedence(dag) : 4;
    }

    public int getPrecedence(Dag dag, WmiLPrintOptions options){
		// the math model draws a float as FloatTemplate does (WmiNumericModel), so it is bracketed alike
		return getPrecedence(dag, (LayoutFormatter) null);
    }

	public void updateContext(DagRenderContext context){
    	FloatTemplate.updateContext(context);
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
		dag.getLength();

		Dag mantissa = dag.getChild(0);
		Dag exponent = dag.getChild(1);


        // A name exponent prints as Float(name). For example, a minus-one mantissa with an
        // infinity name gives "Float(-infinity)".
        if (exponent.getType() == MapleNumbers.NAME_CASE) {

            result.append("Float(");
			if (DagUtil.isMinusOne(mantissa)){
	    	 	result.append("-");
			}

            DagBuilder.linePrint(result, exponent, options);
            result.append(")");
       	} else {
         	StringBuffer temp = processFloat(dag, options);
           result.append(temp);
        }
     }

    public StringBuffer processFloat(Dag dag, WmiLPrintOptions options) {


        dag.getLength();

        StringBuffer result = new StringBuffer();

        String mantissa = dag.getChild(0).getData();
        String exponent = DagBuilder.lPrint(dag.getChild(1), options);

        // Missing mantissa digits or exponent text give an empty buffer.
        if(mantissa == null || exponent == null) return result;

        try {
            // we do our own processing here

            if (dag.getChild(0).getType() == MapleNumbers.INTNEG_CASE) {
                result.append("-");
            }

          long exponentAsLong = Long.parseLong(exponent);

              /* If the exponent is between -(number of mantissa digits) and 0,
                 the decimal point is placed inside the mantissa; otherwise the
                 value is written as 0.<mantissa>e<exponent> */

          if (exponentAsLong <= 0 && exponentAsLong >= -1*mantissa.length())
          {
            // The check above already bounds the exponent by the mantissa length, which is an int.
            assert(exponentAsLong < Integer.MAX_VALUE && exponentAsLong > Integer.MIN_VALUE);
            int decimalPlace = mantissa.length() + (int)exponentAsLong;
            if( decimalPlace < 0) {
                byte[] fill = new byte[2-decimalPlace];
                Arrays.fill(fill, (byte)48);
                fill[1] = (byte)46;
                result.append(new String(fill));
                result.append(mantissa);
            } else if (decimalPlace > mantissa.length()) {
                byte[] fill = new byte[decimalPlace-mantissa.length()];
                Arrays.fill(fill, (byte)48);
                result.append(mantissa);
                result.append(new String(fill));
            } else {
                result.append(mantissa.substring(0, decimalPlace));
                result.append('.');
                result.append(mantissa.substring(decimalPlace));
            }

          } else {
              result.append("0.");
              result.append(mantissa);
              result.append("e");

              // The printed exponent counts the digits moved behind the point. Mantissa "12345"
              // with exponent 3 gives "0.12345e8".
              exponentAsLong += mantissa.length();
              result.append(exponentAsLong);
          }
        } catch (Exception e) {
        }

        // Any exception above returns whatever had been appended before it was thrown.
        return result;
    }

	/**
	* Create a Layout from the specified dag.
	* Paramters:
	*	LayoutFormatter f, the 'mother' of all layout boxes.
	*                      The box you are expected to create depends
	*                      on it.
	* 	Dag             d, the description of the structure you need
	* return: A new layout box.
	*/
	public LayoutBox createLayout(LayoutFormatter f, Dag dag){
		return FloatTemplate.apply(f,
	          		 	dag.getChild(0),
	                 	dag.getChild(1));
    }

    private static final SelectionData noHelpSD = new StandardSelectionData(SelectionData.SELECTABLE);
    static {
        noHelpSD.setContextHelpAvailable(false);
    }

}
