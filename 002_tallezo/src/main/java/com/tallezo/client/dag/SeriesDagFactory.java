package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

// Input and output for series DAGs.
//
// Child 0 is the base of the series, followed by <scale, power> pairs.
// If the second-to-last child is an O() function, the last child is the
// order of the series.
public class SeriesDagFactory extends AbstractDagFactory {

	/**
	 * Child offsets inside a type-16 base, read by createWhereDag.
	 */
	private static final int WHERE_NAME_OFFSET = 0;
	private static final int WHERE_NAME_SIGN_OFFSET = 1;
	private static final int WHERE_VALUE_OFFSET = 2;
	private static final int WHERE_VALUE_SIGN_OFFSET = 3;
	private static final int WHERE_VALUE_SHIFT = 2;

    public Dag readDotm(WmiByteArrayInputStream is)  throws IOException{
        // Reads the length prefix, then the children as type 15. writeDotm uses the same type, so
        // both directions agree.
        return readDotm(is, MapleNumbers.SERIES_CASE, DagBuilder.parseShortInteger( is ));
    }

    public void writeDotm(StringBuffer sb, Dag dag ){
        writeDotm(sb, dag, MapleNumbers.SERIES_CASE, true);
        return ;
    }

	public StringBuffer toMathML(Dag dag) {
       return new StringBuffer();
	}
	
	/**
	 * True only for a function dag whose first child's data is exactly "O".
	 */
	private static boolean isOrderFunction(Dag dag) {
		boolean orderFunction = false;
		if (DagUtil.isFunction(dag)) {
			int length = dag.getLength(); 
			if (length > 0) {
				Dag name = dag.getChild(0);
				String value = name.getData();
				if (value != null && value.equals("O")) {
					orderFunction = true;
				}
			}
		}
		return orderFunction;
	}	
	
	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		
		// Display the data as follows: series(sum+O(base^order), where, order)
		Dag sum = createSum(dag);
		result.append("series(");
		// If createSum failed, only "series()" is printed.
		if (sum != null) { // There is a sum
			DagBuilder.linePrint(result, sum, options);
			
			int length = dag.getLength();
			
			Dag base = dag.getChild(0); // the base of the series
			
			Dag where = createWhereDag(base);
			
			// An order exists only when the second-to-last child is O(). The order is then the
			// last child.
			Dag order = hasOrderFunction(dag) ? dag.getChild(length - 1) : null;

			if (order != null) {
				result.append("+O(");
				Dag[] powerArgs = new Dag[2];
				powerArgs[0] = base;
				powerArgs[1] = order;
				Dag powerDag = Dag.createDag(MapleNumbers.POWER_CASE, powerArgs, null, false);
				DagBuilder.linePrint(result, powerDag, options);
				result.append(")");
			}

			result.append(",");

			DagBuilder.linePrint(result, where, options);
			
			if (order != null) {
				result.append(",");
				DagBuilder.linePrint(result, order, options);
			}

		}
		result.append(")");
		
		return;
	}
	
	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		LayoutBox box = null; 
    	Dag sum = createSum(dag);
    	Dag normalized = sum;
    	// Without an order, the normalized sum is laid out as is. With one, it is wrapped as
    	// _SERIES(sum, base, order).
    	if (hasOrderFunction(dag)) {
    		Dag base = dag.getChild(0);
    		Dag[] args = new Dag[3];
    		args[0] = DagBuilder.normalize(sum);
    		args[1] = base;
    		args[2] = dag.getChild(dag.getLength() - 1);
    		normalized = FunctionDagFactory.createFunctionDag("_SERIES", args);
    	}
    	box = DagBuilder.createLayout(f, normalized);	
		return box;
	}
	
	/**
	 * Create a where dag out of a given base dag.
	 * @param base The base dag.
	 * @return the series's where dag.
	 */
	public static Dag createWhereDag(Dag base) {
		// A type-16 base becomes a type-20 dag pairing its name child with a value. Any other base
		// is returned unchanged. The base needs at least two children, since length - 2 sizes an
		// array.
		Dag where = null;
		
		int type = base.getType();
		if (type == MapleNumbers.SUM_CASE) {
			// Rebuild the where from the name and the value part of the base.
			Dag name = base.getChild(WHERE_NAME_OFFSET);
			base.getChild(WHERE_NAME_SIGN_OFFSET);

			Dag[] args = new Dag[2];
			args[0] = name;
			
			// When the length is not 4, children from WHERE_VALUE_OFFSET onward form a new type-16
			// value, which is paired with MINUS_ONE.
			if (base.getLength() != 4) {
				int length = base.getLength() - 2;
				Dag[] valueArgs = new Dag[length];
				for (int i=0; i<length; i++) {
					valueArgs[i] = base.getChild(i + WHERE_VALUE_OFFSET);
				}
				Dag value = Dag.createDag(MapleNumbers.SUM_CASE, valueArgs, null, false);
				valueArgs = new Dag[2];
				valueArgs[0] = value;
				valueArgs[1] = DagConstants.MINUS_ONE;
				args[1] = Dag.createDag(MapleNumbers.SUM_CASE, valueArgs, null, false); 
			} else {
				Dag value = base.getChild(WHERE_VALUE_OFFSET);
				Dag valueSign = base.getChild(WHERE_VALUE_SIGN_OFFSET);
				// A value sign equal to ONE pairs the value with MINUS_ONE. Any other sign uses
				// the value alone.
				if (valueSign.equals(DagConstants.ONE)) {
					Dag[] sumArgs = new Dag[2];
					sumArgs[1] = DagConstants.MINUS_ONE;
					sumArgs[0] = value;
					args[1] = Dag.createDag(MapleNumbers.SUM_CASE, sumArgs, null, false); 
				} else {
					args[1] = value;
				}
			}

			where = Dag.createDag(MapleNumbers.EQUATION_CASE, args, null, false);
		} else {
			where = base;
		}
		return where;
	}
	
	public static boolean hasOrderFunction(Dag source) {
		boolean found = false;
		if (source != null) {
			int length = source.getLength();
			if (length > 0) {
				// At least two children are needed, because O() and the order take the last two.
				found = (length > 1) ? isOrderFunction(source.getChild(length - 2)) : false;
			}
		}
		return found;
	}
	
	/**
	 * Create a sum from the given source of series dag components.
	 * @param source The source of series dag components.
	 * @return the new dag object. It may return null if an error occurred
	 * during the dag processing. 
	 */
	public static Dag createSum(Dag source) {
		Dag result = null;
		
		// Any exception while building the sum is swallowed and null is returned, so callers must
		// expect null. linePrint checks for it.
		try {
			// get the base and calculate the actual series sum
			Dag base = DagBuilder.normalize(source.getChild(0)); // get a normalized representation of the base 
			int length = source.getLength();
			if (hasOrderFunction(source)) {
				length -= 2; // omit the O() function and the order
			}
			// Children 1..length-1 are <scale, power> pairs, each filling two slots. A base plus
			// pairs (3, 0) and (2, 1) gives length 5 and 4 slots.
			Dag[] terms = new Dag[length - 1];
			// Walk the <scale, power, scale, power, ...> sequence and fill the
			// array of terms that is normalized into the sum.
			Dag sum = Dag.createDag(MapleNumbers.SUM_CASE, terms, null, false);
			
			// i is always odd. Pair i fills terms[i - 1] with the term and terms[i] with its
			// coefficient.
			for (int i=1; i<length; i+=2) {
				fillTerm(source, terms, base, i);
			}
			result = DagBuilder.normalize(sum); 
		} catch (Exception e) {
			// Return null if an error happen while trying to get the sum.
		}
		return result;
	}
	
	/**
	 * Fills one <term, coefficient> slot pair of the sum from the series children i and i + 1.
	 */
	private static void fillTerm(Dag seriesDag, Dag[] sumTerms, Dag base, int i) {
		Dag scale = seriesDag.getChild(i);
		Dag power = seriesDag.getChild(i + 1);
		if (DagUtil.isZero(power)) { // constant term
			fillZeroPowerTerm( scale, sumTerms, i); 
		} else if (DagUtil.isNumeric(scale)) { // a nice purely-polynomial term
			// The power of the base is created by the PowerDagFactory.

			if (DagUtil.isOne(power)) { // power of one
				sumTerms[i - 1] = base;
				sumTerms[i] = scale; // Put the scale next to the base!
			} else {
				// For a numeric scale, the term is base^power and the coefficient is the scale.
				sumTerms[i - 1] = PowerDagFactory.create(base, power);
				sumTerms[i] = scale;
			}
		} else { // The scale is non-numeric
			// prodKids alternate factor and exponent, giving scale^1 * base^power.
			Dag[] prodKids = new Dag[4];
			if (scale.getType() == MapleNumbers.SUM_CASE && scale.getLength() == 2) {
				// A single-term sum scale: its term goes into the product and
				// its coefficient becomes the coefficient in the sum.
				prodKids[0] = scale.getChild(0);
				prodKids[1] = DagConstants.ONE;
				sumTerms[i] = scale.getChild(1);
			} else {
				// Set up the product <scale, 1, base, power> with coefficient one.
				prodKids[0] = scale;
				prodKids[1] = DagConstants.ONE;
				sumTerms[i] = DagConstants.ONE;
			}
			prodKids[2] = base;
			prodKids[3] = power;
			Dag prod = Dag.createDag(MapleNumbers.PROD_CASE, prodKids, null, false);
			sumTerms[i - 1] = DagBuilder.normalize(prod);
		}
	}
	
	/**
	 * With a zero power the term is the scale itself. A negative numeric scale is negated and
	 * given coefficient -1, so -3 becomes term 3 with coefficient -1.
	 */
	private static void fillZeroPowerTerm(Dag scale, Dag[] sumTerms, int i) {
		if (DagUtil.isNumeric(scale)) {
			if (DagUtil.isNegative(scale)) {
				scale = DagUtil.negate(scale);
				sumTerms[i] = DagConstants.MINUS_ONE;
			} else {
				sumTerms[i] = DagConstants.ONE;
			}
			sumTerms[i - 1] = scale; // put the scale into the
			// summation
		} else if (scale.getType() == MapleNumbers.SUM_CASE && scale.getLength() == 2) {
			sumTerms[i - 1] = scale.getChild(0); // the term of the
			// single-term sum
			sumTerms[i] = scale.getChild(1); // and its coefficient
		} else {
			sumTerms[i - 1] = DagBuilder.normalize(scale); // Move the
			// expression
			// into the
			// summation.
			sumTerms[i] = DagConstants.ONE; // set the coefficient
			// to one
		}
	}
	
	public int getPrecedence() {
		return MapleNumbers.SERIES_PRECEDENCE;
	}

}
