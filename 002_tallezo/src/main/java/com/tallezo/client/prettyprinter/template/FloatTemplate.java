package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagRenderContext;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.SumDagFactory;
import com.tallezo.client.prettyprinter.AbstractFormatter;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.PowerLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Creates a float:
 * for a number like 0.023344, display 0.023344
 * for a number like 65000.1, display 65000.1
 * but, for small (approx) floats, 
 * for a number like 0.000000232, display 2.32*10^-7
 *
 */
public class FloatTemplate implements SpecialFunctionTemplate
{
	private static final int DEFAULT_DISPLAY_PRECISION = -1;
	private static int displayPrecision = DEFAULT_DISPLAY_PRECISION;
	
	private static SelectionData noHelpSD = null;
	// The constant below is used to determine when scientific notation is displayed
	// a value of 6 as below means:
	// 0.0000007 will display in scientific notation
	public static final int SCIENTIFIC_NOTATION_THRESHOLD = 6;
	
	public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args) {
    
        // Fewer than two arguments produce no layout.
        if(args.length>1)
        {
          return this.apply(formatter, args[0], args[1]); 
        }
        return null;        
	}
	
	/** Update the context with any rendering context properties that might apply
	  * @param context The DAG render context 
	 */
	public static void updateContext(DagRenderContext context)
	{
		// displayPrecision is static, so the last context applied governs every later float. Minus
		// one means the mantissa's own length decides how many digits are shown.
		displayPrecision = context.getInterfaceProperty("displayprecision",DEFAULT_DISPLAY_PRECISION); 
	}
    
	/** Build infinity for float styles
	 * @param formatter The formatter
	 * @param negative negative or positive infinity
	 * @return The layout box
	 */
	public static LayoutBox buildFloatInfinity(LayoutFormatter formatter, boolean negative)
	{
		final Dag type=negative?DagConstants.MINUS_INFINITY:DagConstants.INFINITY;
		return DagBuilder.createLayout(formatter,type);
	}
    
    public static LayoutBox apply(LayoutFormatter formatter, Dag arg_one, Dag arg_two) {
    	LayoutBox box=null;
    	StringBuffer floats = new StringBuffer();
		// Infinity is recognised either as a type 8 dag whose data is "infinity" or as a type 16
		// dag whose child 1 has that data. In that case the sign comes from arg_one, which is
		// reduced to an integer and tested for minus one.
		boolean isFloatFunctionInfinity =arg_two.getType()==MapleNumbers.NAME_CASE && arg_two.getData().equals("infinity") || arg_two.getType()==MapleNumbers.SUM_CASE && arg_two.getChild(1).getData().equals("infinity");
		if (isFloatFunctionInfinity){
			return buildFloatInfinity(formatter,DagUtil.isMinusOne(SumDagFactory.sumDagToIntegerDag(arg_one)));
		}
		else if (arg_two.getType()==MapleNumbers.NAME_CASE){
			if (DagUtil.isFloatInfinity(arg_two)){
				box=buildFloatInfinity(formatter,DagUtil.isMinusOne(SumDagFactory.sumDagToIntegerDag(arg_one)));
			}
			else
				box=DagBuilder.createLayout(formatter,DagConstants.UNDEFINED);
			return box;
		}
		else {
			if (arg_one.getType()==MapleNumbers.SUM_CASE)
				arg_one=SumDagFactory.sumDagToIntegerDag(arg_one);
			if (arg_two.getType()==MapleNumbers.SUM_CASE)
				arg_two = SumDagFactory.sumDagToIntegerDag(arg_two);
			// The sign comes only from the mantissa dag's type; its data holds just the digits. A
			// null data value is treated as "0".
			boolean negative = arg_one.getType() == MapleNumbers.INTNEG_CASE;
			String strMantissa = arg_one.getData();
			int exponent = calculateExponent(arg_two);
			if (strMantissa == null){
				strMantissa = "0";               
			}
			int mantissaLength = strMantissa.length();
			/*
			 * number of places to move the decimal in the mantissa
			 * a positive value moves the decimal to the right
			 * a negative value moves it to the left
			 */
			int scientificExponent = 0;
			// This is the position of the decimal point counted from the first mantissa digit. For
			// example, mantissa "232" with exponent -9 gives 3 - 9 = -6, and mantissa "23344" with
			// exponent -6 gives -1.
			int mantExpDif = mantissaLength + exponent;
			if (exponent < 0 && Math.abs(mantExpDif) >= 5) {
				// if the exponent is less than 0
				// and the decimal moves far enough
				// keep the number of places
				scientificExponent = mantissaLength + exponent;
			}
			else if(exponent < 0) {
			// otherwise a negative exponent
			// sets the number of places to move the decimal
			// to 0
				scientificExponent = 0;
			}
			else if(mantExpDif == 0) {
				scientificExponent = mantissaLength + exponent;
			}
			else {
				scientificExponent = mantissaLength + exponent;
			}
			// Shifts smaller than 6 in magnitude are shown as plain decimals. So "232"e-9 (-6)
			// goes to scientific form, while "23344"e-6 stays as 0.023344, and "65"e5 (7) becomes
			// 6.5*10^6.
			scientificExponent = (Math.abs(scientificExponent) < SCIENTIFIC_NOTATION_THRESHOLD) ? 0:scientificExponent;
			
			int rightLength;
			if (negative)
				floats.append("-");
			
			// This object is created once, on first use, and shared by every box this class builds
			// afterwards.
			if(noHelpSD == null)
			{
				noHelpSD = new StandardSelectionData(SelectionData.SELECTABLE);
				noHelpSD.setContextHelpAvailable(false);
			}
			
			if(scientificExponent != 0)
			{
				box = new InlineLayoutBox();
				LayoutBox ten = NotationLayoutBox.createCustomBox(formatter, "10", NotationLayoutBox.FONT_NUMERIC);
				ten.setSelectionData(noHelpSD);
				LayoutBox expon = null;
				rightLength = strMantissa.length();    
				// A non-negative displayPrecision fixes the digits after the point, past the one
				// digit before it. The last digit kept is rounded in buildFloatString.
				rightLength = (displayPrecision >= 0) ? (displayPrecision+1):rightLength;
				floats = FloatTemplate.buildFloatString(floats,strMantissa,0,0,1,rightLength);
				// A one-digit mantissa still shows its point, 1. 10^10 as the float it is
				if (floats.indexOf(".") == -1)
					floats.append(".");
				LayoutBox mantissaBox = NotationLayoutBox.createCustomBox(formatter, floats.toString(),NotationLayoutBox.FONT_NUMERIC);	
				mantissaBox.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_FLOAT));
				mantissaBox.setSelectionData(noHelpSD);
				formatter.incSuperscriptCount();
				// One mantissa digit sits left of the point, so the shown power is one less than
				// the shift. A shift of -6 prints 10^-7. The superscript count is raised only
				// while this box is built, so "10" keeps normal size.
				expon = NotationLayoutBox.createCustomBox(formatter, ""+(scientificExponent-1), NotationLayoutBox.FONT_NUMERIC);
				expon.setSelectionData(noHelpSD);
				formatter.decSuperscriptCount();
				box.addChild(mantissaBox);
				
				// In proc, the "10" and the exponent are laid out flat between notation boxes.
				// Otherwise a real superscript PowerLayoutBox is used.
				if(formatter.isInProc()) {
					box.addChild(NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_EXPL_MULT));
					box.addChild(ten);
					box.addChild(NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_EXPON));
					box.addChild(expon);
				}
				else {
					box.addChild(NotationLayoutBox.createNotationBox(formatter,NotationLayoutBox.NB_IMPL_MULT));	
					// build superscript box for content area exponent
					LayoutBox exponentBox = new PowerLayoutBox(ten, expon, true, (AbstractFormatter) formatter);
					box.addChild(exponentBox); 
					box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_SCI_NOT_FLOAT));
				}
				
				SelectionData sd = new SelectionData(SelectionData.SELECTABLE);
				sd.setContextHelpAvailable(false);
				sd.setStandardEastWestArray(box);
				sd.setStandardNorthSouthArray();
				box.setSelectionData(sd);
				
			}
			else
			{
				// leftHS is the number of digits before the point. For example, "650001" with
				// exponent -1 gives 5, which prints as 65000.1. It is zero or negative when the
				// value is below one.
				int leftHS = mantissaLength + exponent;
				int rightHS = (displayPrecision >= 0) ? (displayPrecision+1):mantissaLength;
				// if exponent is negative beyond the mantissa, then expect to place leading zeros after the decimal
				int lpad = 0;
				int rpad = 0;
				// When the exponent reaches past every mantissa digit, a "0" goes before the point
				// and zeros go after it. For example, "5" with exponent -3 gives lpad 1 and rpad
				// 2, which prints as 0.005.
				if (exponent<0 && Math.abs(exponent) > mantissaLength){ 
					lpad = 1;
					rpad = Math.abs(exponent) - mantissaLength;
				}
				// if mantissaLength < leftHS
				if(mantissaLength < leftHS) { 
					// add + "0"    
					for(int i =0 ; i< (leftHS - mantissaLength) ; i++)   
						strMantissa += "0";                    
				}
				floats = FloatTemplate.buildFloatString(floats, strMantissa, lpad, rpad, leftHS, rightHS);
				// A whole value still shows a point. With displayPrecision 2, 65000 prints as
				// "65000.00"; otherwise it prints as "65000.".
				if(floats.toString().indexOf(".") == -1) {
					// we have no period, check the display precision
					if(FloatTemplate.displayPrecision > 0) {
						// construct append string
						StringBuffer postZeros = new StringBuffer();
						postZeros.append(".");
						for(int i = 1; i <= FloatTemplate.displayPrecision; i++)
							postZeros.append("0");
						floats.append(postZeros);
					}
					else
						floats.append(".");
				}
				box = NotationLayoutBox.createCustomBox(formatter, floats.toString(),NotationLayoutBox.FONT_NUMERIC);				
				box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_FLOAT));
				SelectionData sd = new SelectionData(SelectionData.SELECTABLE);
				sd.setContextHelpAvailable(false);
				sd.setStandardEastWestArray(box);
				sd.setStandardNorthSouthArray();
				box.setSelectionData(sd);
			}
		} 	    
    	return box;
    }
    
    public static StringBuffer buildFloatString(StringBuffer floats, String mantissa, int lprepad, int rprepad, int leftHandSide, int rightHandSide) {
        char [] mantChars = mantissa.toCharArray();
        int j=0;
        int mantLength = mantChars.length;  
        int i = 0;
        
        for (i=0; i < lprepad; i++) // e.g. 0.01 appends 0 here
        {
          floats.append("0");
        }
 
        for (i=j; i < leftHandSide; i++) {
            floats.append(mantChars[i]);
        }
        
          
        if(mantLength != leftHandSide) {
            floats.append(".");
            
            for (int pad=0; pad < rprepad; pad++) // e.g. 0.01 appends 0 here
            {
              floats.append("0");
            }
            
            // continue from where the left hand side stopped
            for(; i < (rightHandSide); i++) {
	            if(i >= mantLength)
					floats.append("0");	            
	            else if(i == rightHandSide-1  && mantChars.length >rightHandSide) { // determine the round off position
					String charnum = (new StringBuilder()).append(mantChars[i+1]).toString();
					int numval = Integer.parseInt(charnum);
					if(numval > 4) { // we're rounding up, need to carry over when 99999 -> 100000
						String newcnum = (new StringBuilder()).append(mantChars[i]).toString();
						int newval = Integer.parseInt(newcnum);
						newval++;
						if(newval == 10) { // we've got a round off, back track in floats till we hit a number < 9
							floats.append(0); // keep the decimal
							for(int fptr = floats.length() - 2; fptr > -1; fptr--) { 
								if(floats.charAt(fptr) == '.')
									if(fptr > 0) // skip the decimal point
										continue;
									else { // the decimal point leads, add a leading zero to carry into
										floats.insert(0,"0");
									}
									
								if(floats.charAt(fptr) == '-') { // carry past the sign
									floats.insert(fptr + 1, "1");
									break;
								}
								newval = Integer.parseInt(floats.substring(fptr, fptr+1));
								newval++;
								if(newval == 10)
									if(fptr == 0) // insert another character
										floats.replace(0, 1, "10");
									else
										floats.setCharAt(fptr, '0'); // round + carry past 9s
								else {
									String val = String.valueOf(newval); // round + carry except past 9s
									floats.replace(fptr, fptr+1, val);
									break;
								}
							}
						} // else simply add the number
						else
							floats.append(newval);
					}
					else
						floats.append(mantChars[i]);	
					
	            }
	            else
		            floats.append(mantChars[i]);
            }
        }
        
        // A result starting with "." or "-." gets a zero before the point.
        if(floats.charAt(0) == '.') // prevent a leading decimal - cosmetic
        	floats.insert(0,'0');
        if(floats.indexOf("-.") == 0)
        	floats.insert(1,'0');
        
        return floats;
    }
 
    /**
     * A type 1 dag negates the parsed value. Data that fails to parse, or a null dag, gives an
     * exponent of 0.
     */
    public static int calculateExponent(Dag dag) {
 		int exponent = 0;
        try {
            String data =  dag.getData();
            exponent = Integer.parseInt(data);
            exponent = (dag.getType() == MapleNumbers.INTNEG_CASE) ?(exponent * -1):exponent;
            
        }
        catch(Exception e) 
        {
            exponent = 0;
        }
        
        return exponent;
    }
    
}
