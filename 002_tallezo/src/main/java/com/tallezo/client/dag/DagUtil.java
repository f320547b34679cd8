package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.template.RtableTemplate;

import java.util.ArrayList;

public class DagUtil
{

    /**
     * Child indices within a function Dag: the called name and the first
     * argument sequence.
     */
    private static final int MODULECALL = 0;
    private static final int FIRSTARGDAG = 1;


    /**
     * Names recognised when parsing floating point values.
     */

    private static final String FLOAT = "Float";
    private static final String UNDEFINED = "undefined";
    private static final String INFINITY = "infinity";
    private static final String MINUS_INFINITY = "-infinity";





/*****************************************************************************/
/*                                                                           */
/*                         Functions to help                                 */
/*                                                                           */
/*                           with Rtables.                                   */
/*                                                                           */
/*****************************************************************************/



    private static final String RTABLE = "RTABLE";

    /**
     * Collects the Rtable ids found in the input Dag. The function recurses
     * through the input Dag and locates all Rtable functions. If an Rtable id
     * needs correcting, the Dag is updated with the corrected id.
     *
     * @param dag Input dag
     * @param rtableIds Modified list of Rtable ids.
     */
    public static void getRTables(Dag dag, ArrayList rtableIds) {

        if (isBranchDag(dag)) {

            int length = dag.getLength();

            for (int i = 0; i < length; i++) {
                Dag child = dag.getChild(i);

                // The root Dag itself is never tested, only its descendants. Unlike
                // releaseRTables, children are not null-checked here, so every child must be
                // non-null.
                long id = identifyRTableFunction(child);
                if (id > 0) {
                    // The corrected id is written back into the child before it is recorded, so
                    // the list and the Dag agree afterwards.
                    long correctedID = RtableTemplate.getCorretedRTableID(id);
                    if (id != correctedID) {
                        RtableTemplate.updateRTableID(child, correctedID);
                        id = correctedID;
                    }
                    // No de-duplication: an Rtable referenced twice is added twice.
                    rtableIds.add(new Long(id));
                }

                // Recursion continues into the RTABLE call itself as well, so Rtables nested in
                // its arguments are also collected.
                getRTables(child, rtableIds);
            }
        }
    }

    /**
     * This function unwraps an expression sequence of length 1.
     * @param target the Dag to unwrap
     * @return returns the base expression if the expression sequence is of
     *          length 1, otherwise the given Dag.
     */
    public static Dag unwrapExpSeq(final Dag target) {
        Dag result = target;
        
        // Only one level is unwrapped, and an empty sequence is returned as it is.
        if (result != null && isExpSeq(result)) {
            if (result.getLength() == 1) {
               result = result.getChild(0);
            }
        }
        
        return result;
    }

    /**
     * This function takes a given String and provides the format for it to be a Dot-M literal
     * string. Namely: escaping all double-quote '"' and backslash '\' characters with a backslash.
     *
     * @param in the string to be converted to a Dot-M literal string
     * @return   the Dot-M literal string from the converted String
     */
    public static String encodeDotmForString(String in){
        StringBuffer result = new StringBuffer();
        // Null input throws. Example: say "hi" becomes say \"hi\", and decodeDotmForString
        // reverses it.
        char[] inString = in.toCharArray();

        for (int i = 0; i < inString.length; i++){
                if (inString[i] == '"' || inString[i] == '\\'){
                        result.append('\\');
                }
                result.append(inString[i]);
        }
        return result.toString();
    }

    /**
     * This function takes a given Dot-M literal string and removes the escaping backslashes
     * in front of double-quote and backslash characters.
     * <p>
     * Compared to encodeDotmForString(String in) this function reverses the action.
     *
     * @param in the string to be converted from a Dot-M literal string to a string
     * @return   the converted String from the string
     */
    public static String decodeDotmForString(String in){
        StringBuffer result = new StringBuffer();
        char[] inString = in.toCharArray();
        
        int len = inString.length;
        for (int i = 0; i < len; i++) {
            // A backslash is dropped only when it escapes a quote or another backslash. A lone
            // backslash, or one at the very end, is kept. For example, a\"b\\c decodes to a"b\c.
            if (inString[i] == '\\' &&  i + 1 < len && (inString[i+1] == '"' || inString[i+1] == '\\')){
                i++;
            }
            result.append(inString[i]);            
        }
        return result.toString();
    }
    
    public static Dag searchForAttribute(Dag toSearch, String key) {
        Dag attrs = null;
        Dag value = null;
        if((attrs = toSearch.getAttributes()) != null) {
            int len = attrs.getLength();
            for(int i = 0; i < len; i++){
                Dag child = attrs.getChild(i);
                // attributes are stored as equations key = value
                if(child != null && child.getType() == MapleNumbers.EQUATION_CASE) {
                    Dag LHS = child.getChild(0);
                    if (LHS != null && LHS.getData() != null && LHS.getData().equals(key) ){
                        value = child.getChild(1);
                        break;
                    }
                }
            }
        }
        
        return value;
    }
    
    /**
     * Release all Rtables referenced by the Dag. The function takes a Dag
     * and recursively descends the tree looking for an Rtable
     * function. Each one found is released.
     *
     * @param dag Dag from which RTables need to be released.
     */
    public static void releaseRTables(Dag dag) {

        if (isBranchDag(dag)) {

            int length = dag.getLength();

            for (int i = 0; i < length; i++) {
                Dag child = dag.getChild(i);
                if (child != null) {

                    // The id is released before descending into the same child, so nested Rtables
                    // are released after their enclosing call.
                    long id = identifyRTableFunction(child);
                    if (id > 0) {
                        RtableTemplate.release(id);
                    }

                    releaseRTables(child);
                }
            }
        }
    }

    /**
     * Tests if the input Dag is a branch Dag
     *
     * @param dag A Dag that is to be tested.
     * @return true if dag is a branch Dag, false otherwise.
     */
    static public boolean isBranchDag(Dag dag) {

        // A Dag counts as a branch by having children, not by being a BranchDag as countNodes and
        // containsRtable test. Null input throws.
        if (dag.getLength() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Check to see if this node represents the function call RTABLE. If it
     * does and we know the identity of the RTable referred to then this
     * function returns the Rtable identifier.
     *
     * @return -1 if the Dag is not an RTable function. Otherwise the return is
     *         the Rtable identity.
     */
    public static long identifyRTableFunction(Dag dag) {

        long rtableID = -1;

        if (dag.getType() == MapleNumbers.FUNCTION_CASE) {

            int length = dag.getLength();
            boolean isRtable = false;

            if (length > 0) {
                String value = dag.getChild(MODULECALL).getData();
                if (value != null && value.equals(RTABLE)) {
                    isRtable = true;
                }
            }

            if (isRtable) {

                // The argument sequence is expected at index 1, after the called name at index 0.
                // The id must be a positive integer Dag whose text fits in a long.
                Dag paramSeq = dag.getChild(FIRSTARGDAG);

                if (paramSeq.getLength() > 0) {

                    Dag child = paramSeq.getChild(0);

                    if (child.getType() == MapleNumbers.INTPOS_CASE) {
                        String id = child.getData();
                        try {
                            rtableID = Long.parseLong(id);
                        }
                        catch(Exception ex)
                        {
                            // Do nothing
                        }
                    }
                }
            }
        }

        // A text that does not parse leaves -1. Callers test id > 0, so an id of 0 is also treated
        // as no Rtable.
        return rtableID;
    }



/*****************************************************************************/
/*                                                                           */
/*                           Primitive type tests.                           */
/*                                                                           */
/*****************************************************************************/




    /**
     * Determines if the supplied DAG is a list with exactly one element.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is a one element list: false otherwise.
     */

    public static boolean isOneElementList(Dag dag)
    {
        if (dag.getType() == MapleNumbers.LIST_CASE && dag.getLength() == 1)
        {
            return true;
        }
        return false;
    }




    /**
     * Determines if the supplied DAG represents a garbage element.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is a garbage element: false otherwise.
     */

    public static boolean isGarbage(Dag dag){
        if(dag.getType() == MapleNumbers.GARBAGE_CASE){
            return true;
        }
        return false;
    }

    public static boolean isZero(Dag dag) {
        // Matching is by Dag equals against the shared constant, not by numeric value.
        if(dag != null && dag.equals(DagConstants.ZERO)){
            return true;
        }
        return false;
    }

    /**
     * Determines if the supplied DAG represents a number that is positive.
     * Works with integers, rationals, floats and complex numbers.
     *
     * @param dag The DAG to test
     * @return true if it is a positive number
     */
    public static boolean isPositive(Dag dag) {
    	// A float or complex value counts as positive by the same sign rules as isNegative. Null
    	// gives false because isNumeric is checked first.
    	return isNumeric(dag) && !isZero(dag) && !isNegative(dag);
    }

    /**
     * Determines if the supplied DAG represents a one.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is a one: false otherwise.
     */
    public static boolean isOne(Dag dag) {
        if(dag != null && dag.equals(DagConstants.ONE)){
            return true;
        }
        return false;
    }

    /**
     * Determines if the supplied DAG represents a minus one.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is a minus one: false otherwise.
     */
    public static boolean isMinusOne(Dag dag) {
        if(dag != null && dag.equals(DagConstants.MINUS_ONE)){
            return true;
        }
        return false;
    }

    /**
     * Determines if the supplied DAG represents a two.
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents a two; false otherwise.
     */
    public static boolean isTwo(Dag dag) {
        if(dag != null && dag.equals(DagConstants.TWO)){
            return true;
        }
        return false;
    }

    /**
     * Determines if the supplied DAG represents a one-half.
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents a one-half; false otherwise.
     */
    public static boolean isOneHalf(Dag dag) {
        if(dag != null && dag.equals(DagConstants.ONE_HALF)){
            return true;
        }
        return false;
    }

    /**
     * General case of a test for a numeric DAG: integers, rationals, floats,
     * hardware floats and complex numbers.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is numeric; false otherwise.
     */
    public static boolean isNumeric(Dag dag)
    {
        // This relies on numeric types being numbered 1 to 6, as the switch in isNegative lists
        // them.
        if(dag != null && dag.getType() <= MapleNumbers.COMPLEX_CASE)
        {
            return true;
        }
        return false;
    }


    /*****************************************************************************/
    /**
     * Tests for composite types.
     */
    public static boolean isFunction(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.FUNCTION_CASE)
        {
            return true;
        }
        return false;
    }


    /*****************************************************************************/
    /**
     * Determines if the supplied DAG represents a range.
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents a range; false otherwise.
     */
    public static boolean isRange(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.RANGE_CASE)
        {
            return true;
        }
        return false;
    }


    /*****************************************************************************/
    /**
     * Determines if the supplied DAG represents a rational 
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents a rational; false otherwise.
     */
    public static boolean isRational(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.RATIONAL_CASE)
        {
            return true;
        }
        return false;
    }

    /*****************************************************************************/
    /**
     * Determines if the supplied DAG represents a complex number
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents a complex number; false otherwise.
     */
    public static boolean isComplex(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.COMPLEX_CASE)
        {
            return true;
        }
        return false;
    }

    public static boolean isExpSeq(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.EXPSEQ_CASE)
        {
            return true;
        }
        return false;
    }

    /**
     * This function determines if a given Dag is a string (includes literal_strings).
     * @param dag to be tested
     * @return True if the given dag is a string
     */

    public static boolean isString(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.STRING_CASE)
        {
            return true;
        }
        return false;
    }

    /**
     * This function determines if a given Dag is a string or a name.
     * @param dag The dag to test
     * @return true if the dag is a string or name, false otherwise
     */
    public static boolean isText(Dag dag)
    {
        if(dag != null && (isString(dag) || isName(dag)))
        {
            return true;
        }
        return false;
    }

    /**
     * This method tests if a given DAG is a sum.
     * @param dag
     * @return true if the given dag is a sum.
     */

    public static boolean isSum(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.SUM_CASE)
        {
            return true;
        }
        return false;
    }

    /**
     * This method tests if a given DAG is a product.
     * @param dag
     * @return true if the given dag is a product.
     */

    public static boolean isProd(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.PROD_CASE)
        {
            return true;
        }
        return false;
    }


     public static boolean isFunctionNamed(Dag dag, String s)
    {
        boolean match = false;
        if (isFunction(dag) && dag.getLength() > 0)
        {
            String name = dag.getChild(0).getData();
            if (name != null)
            {
                match = name.equals(s);
            }
        }

        return match;
    }

    /**
     * Determines if the supplied DAG represents a number that is negative
     *
     * @param dag The DAG to test
     * @return   true if the DAG is negative; false otherwise.
     */
    public static boolean isNegative(Dag dag)
    {
        boolean negative = false;
        if (isNumeric(dag))
        {
            switch (dag.getType())
            {
                case MapleNumbers.INTNEG_CASE: // negative integer
                    negative = true;
                    break;
                case MapleNumbers.RATIONAL_CASE: // rational
                case MapleNumbers.FLOAT_CASE: // float
                    negative = isNegative(dag.getChild(0));
                    break;
                case MapleNumbers.HFLOAT_CASE: // hardware float
                    negative = (HfloatDagFactory.getDoubleValue(dag) < 0.0);
                    break;
                // Only the first component is inspected, so a complex number counts as negative
                // exactly when its real part is negative.
                case MapleNumbers.COMPLEX_CASE: // complex
                    negative = isNegative(dag.getChild(0));
                    break;
            }
        }
        else if (dag.getType() == MapleNumbers.SUM_CASE && dag.getLength() == 2)
        {
            negative = isNegative(dag.getChild(1));
        }
        return negative;
    }


    /*****************************************************************************/
    /**
     * Determines if the supplied DAG is the empty Dag.
     *
     * @param dag The DAG to test
     * @return    true if the DAG equals the empty Dag: false otherwise.
     */

    public static boolean isNull(Dag dag)
    {
        if (dag != null && dag.equals(DagConstants.EMPTY))
        {
            return true;
        }
        return false;
    }

    /**
     * Determines if the supplied DAG is the boolean 'true'.
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents the boolean 'true'; false otherwise.
     */
    public static boolean isTrue(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.NAME_CASE && dag.getData().equals("true"))
        {
            return true;
        }
        return false;
    }
    public static boolean isName(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.NAME_CASE)
        {
            return true;
        }
        return false;
    }

    public static boolean isNameNamed(Dag dag, String s)
    {
        boolean match = false;
        if (isName(dag))
        {
            String name = dag.getData();
            if (name != null)
            {
                match = name.equals(s);
            }
        }

        return match;
    }

    /**
     * This method checks if the supplied DAG is an assign DAG.
     *
     * @param dag The Dag to check
     * @return    true if the DAG is am assign Dag; false otherwise.
     */
    public static boolean isAssignDag(Dag dag)
    {
        if (dag != null && dag.getType() == MapleNumbers.ASSIGN_CASE)
        {
            return true;
        }
        return false;
    }

     /**
     * This method tests to see if a given DAG is an RTABLE function.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is an RTABLE function; false otherwise.
     *
     * @see       DagUtil#identifyRTableFunction
     */
    public static boolean isRTableDag(Dag dag)
    {
        boolean result = false;
        
        if (isFunction(dag)) {
            int length = dag.getLength();

            // Unlike identifyRTableFunction, this only checks that the first argument is a
            // positive integer and does not parse it. An id too large for a long still passes
            // here.
            if (length > 1) {
                Dag child = dag.getChild(0);

                String value = (child != null ? child.getData() : null);

                if (value != null && value.equals(RTABLE)) {

                    child = dag.getChild(1);

                    int nargs = child.getLength();

                    if (nargs > 0) {
                        Dag arg = child.getChild(0);
                        result = (arg != null && arg.getType() == MapleNumbers.INTPOS_CASE);
                    }
                }
            }
        }

        return result;
    }


    /*****************************************************************************/
    /**
     * Negates a supplied DAG. Does the 'right' thing with positive and
     * negative integers.
     *
     * @param dag The DAG to negate
     * @return    The negation of the supplied DAG, if the DAG is numeric or a
     *            two-term sum. <tt>null</tt> otherwise.
     */
    public static Dag negate(Dag dag) {
        // Stays null for anything that is neither numeric nor a two-child sum, so callers must
        // handle a null result.
        Dag neg = null;

        if (isNumeric(dag)) {
            switch (dag.getType()) {

                case MapleNumbers.INTNEG_CASE:
                    neg = Dag.createDag(MapleNumbers.INTPOS_CASE, null, dag.getData(),false);
                    // Integer data is an unsigned magnitude and only the type carries the sign, so
                    // flipping between 1 and 2 negates the value without touching the digits.
                    break;
                case MapleNumbers.INTPOS_CASE:
                    neg = Dag.createDag(MapleNumbers.INTNEG_CASE, null, dag.getData(),false);
                    break;
                // For a rational or a float the sign lives only in child 0, so child 1
                // (denominator or exponent) is copied as it is.
                case MapleNumbers.RATIONAL_CASE:  // multiplicand
                case MapleNumbers.FLOAT_CASE: // mantissa
                    // Negate the multiplicand or mantissa and set the type appropriately
                    Dag[] children = new Dag[2];
                    children[0] = DagUtil.negate(dag.getChild(0));
                    children[1] = dag.getChild(1);
                    neg = Dag.createDag(dag.getType(), children, null,false);
                    break;

                case MapleNumbers.HFLOAT_CASE:
                    // Hardware float: the data holds the bits of the double value
                    double value = -HfloatDagFactory.getDoubleValue(dag);
                    long longBits = Double.doubleToLongBits(value);
                    neg = Dag.createDag(MapleNumbers.HFLOAT_CASE, null, Long.toString(longBits), false);
                    break;

                case MapleNumbers.COMPLEX_CASE: // negate elements
                    int length = dag.getLength();
                    // Negate every component of the complex number.
                    children = new Dag[length];
                    for (int i = 0; i < length; i++)
                    {
                        children[i] = DagUtil.negate(dag.getChild(i));
                    }
                    neg = Dag.createDag(dag.getType(), children, null,false);
                    break;
            }
        } else if (dag.getType() == MapleNumbers.SUM_CASE && dag.getLength() == 2) {

            // Sum: negate only the second argument.
            Dag[] children = new Dag[2];
            children[0] = dag.getChild(0);
            children[1] = negate(dag.getChild(1));
            neg = Dag.createDag(MapleNumbers.SUM_CASE, children, null,false);
        }
        return neg;
    }



    /**
     * This method returns an integer representation of the data component of
     * a DAG.
     *
     * @param dag The DAG for which we want an integer value.
     * @return    An integer representation of the data component of the given
     *            DAG.
     */
    public static int parseInt(Dag dag)
    {
        // The long is narrowed by a cast, so values outside int range wrap: 4294967297 gives 1.
        return (int) parseLong(dag);

    }



    /**
     * This method returns a DAG representation of an integer.
     *
     * @param theInt the int
     * @return DAG representation of theInt
     */
    public static Dag createIntDag(int theInt)
    {
        // converted to long because of negated min int not representable
        return createIntDag( (long) theInt);
    }

    public static Dag createIntDag(long theInt)
    {
        int type = MapleNumbers.INTPOS_CASE;
        if(theInt < 0)
        {
            type = MapleNumbers.INTNEG_CASE;
            theInt = -theInt;
        }
        // the negated long minimum stays negative; read unsigned it is its magnitude
        return Dag.createDag(type, null, Long.toUnsignedString(theInt),false);
    }



    /**
     * This method returns a long representation of the data component of a
     * DAG.
     *
     * @param dag The DAG for which to parse the long
     * @return    The long value of the data component of <code>dag</code>.
     */
    public static long parseLong(Dag dag)
    {
        long longVal = 0L;
        if (isPosInt(dag))
        {
            // Data holds the magnitude, so a negative integer is read with its sign put back. Any
            // non-integer gives 0, and digits beyond long range throw NumberFormatException.
            longVal = Long.parseLong(dag.getData());
        }else if (isNegInt(dag))
        {
            longVal = Long.parseLong("-" + dag.getData());
        }else
        {
            longVal = 0L;
        }

        return longVal;
    }

    /**
     * This method returns a float value from a float DAG, should return Float.NaN if unable to
     * form a float from the given number.
     *
     * @param dag the DAG containing the float
     * @return the parsed value
     */
    public static float parseFloat(final Dag dag)
    {
        // Narrowing keeps NaN and infinities, but finite doubles beyond float range become
        // infinity.
        return (float) parseDouble(dag);
    }


    public static Dag createFloatDag(float f)
    {
        // NaN and the infinities become names, never float Dags, which parseDouble maps back to
        // the same values.
        if (Float.isNaN(f))
        {
            return DagConstants.NAME_UNDEFINED;
        }else if (Float.isInfinite(f))
        {
            return (f < 0.0f ? DagConstants.MINUS_INFINITY:DagConstants.INFINITY);
        }else
        {
            // The float is widened to double first, so the decimal form shows the float's exact
            // value: 0.1f becomes 0.10000000149011612.
            return createDoubleDag(f);
        }
    }


    /**
     * This method creates a DAG of a double value.
     *
     * @param d The double to generate a dag for.
     * @return A dag representing the given double.
     */
    public static Dag createDoubleDag(double d)
    {
        Dag dbl = null;
	if (Double.isNaN(d)) {
            dbl = DagConstants.NAME_UNDEFINED;
        }else if (Double.isInfinite(d)) {
            dbl = (d < 0.0 ? DagConstants.MINUS_INFINITY:DagConstants.INFINITY);
        }else {
            // Construct a Dag for the float as a mantissa times 10 to the exponent.
            boolean isNeg = (d < 0);
            int expVal = 0;

            // String.valueOf switches to E notation outside roughly 1e-3 to 1e7, so both the
            // exponent part and the decimal point are folded into one integer mantissa and a power
            // of ten. For 1.5E-5 the exponent starts at -5, the mantissa text is "1.5", and the
            // steps below give 15 times 10 to the -6.
            String str = String.valueOf(d);

            // If its negative, strip off the minus sign and flag this thing as negative
            if (str.charAt(0) == '-') {
                str = str.substring(1, str.length());
                isNeg = true;
            }

            // Its exponential already. Determine the exponent.
            int ind = str.indexOf('E');
            if (ind > -1) {
                expVal = Integer.parseInt(str.substring(ind+1));
                str = str.substring(0, ind);
            }

            // Compute the mantissa
            ind = str.indexOf('.');
            if (ind > -1) {

                // Compute the exponent for the mantissa
                expVal -= str.length() - (ind+1);

                // Concatenate the mantissa to remove the decimal point
                str = str.substring(0, ind) + str.substring(ind+1, str.length());
            }

            // Strip off any leading zeros from the mantissa, keeping at least one digit
            int zeroInd = -1;
            // The loop stops one character short of the end, so at least one digit always
            // survives. "025" becomes "25", and "00" from 0.0 becomes "0" rather than an empty
            // string.
            for (ind = -1; ind < str.length() - 2; ind++) {
                if (str.charAt(ind+1) != '0') {
                    break;
                }
                zeroInd = ind + 1;
            }
            if (zeroInd > -1) {
                str = str.substring(zeroInd+1);
            }

        // Build the Dag object for the float.

        final Dag[] kids = new Dag[2];
        // The mantissa and exponent children follow createIntDag's convention: type 2 holds a
        // non-negative magnitude and type 1 holds the magnitude of a negative integer, never a
        // minus sign. 1.0E10 ends as mantissa 10 with exponent 9.
        kids[0] = Dag.createDag((isNeg ? MapleNumbers.INTNEG_CASE : MapleNumbers.INTPOS_CASE), null, str,false);
        kids[1] = Dag.createDag((expVal < 0 ? MapleNumbers.INTNEG_CASE : MapleNumbers.INTPOS_CASE),null,
                        String.valueOf( (expVal < 0 ? -expVal : expVal) ), false);
        dbl = Dag.createDag( MapleNumbers.FLOAT_CASE, kids, null, false);
        }
        return dbl;
    }

    /**
     * This function returns a double from the Dag provided. Should return Double.NaN if unable
     * to parse a double.
     *
     * @param dag Dag containing double to be extracted
     * @return Double contained in dag, returns Double.NaN if this fails.
     */
    public static double parseDouble(final Dag dag)
    {
        if(dag == null){
            return Double.NaN;
        }
        double d = 0.0;
        final int type = dag.getType();

        boolean parseSuccess = true;
        // Types up to 5 are the real numeric types from isNumeric; complex numbers fall through to
        // the generic lPrint parse at the end.
        if (type <= MapleNumbers.HFLOAT_CASE) {
            try {
                if (type == MapleNumbers.RATIONAL_CASE) {
                    String num = DagBuilder.lPrint(dag.getChild(0));
                    String den = DagBuilder.lPrint(dag.getChild(1));
                    d = Double.parseDouble(num) / Double.parseDouble(den);
                }else if (type == MapleNumbers.HFLOAT_CASE){
                	d = HfloatDagFactory.getDoubleValue(dag);
                }else if (type == MapleNumbers.FLOAT_CASE && isName(dag.getChild(1))) {
                    Dag mantissa = dag.getChild(0);
                    Dag exp = dag.getChild(1);
                    String s = exp.getData();
                    if (UNDEFINED.equals(s)){
                        d = Double.NaN;
                    }else if (INFINITY.equals(s)){
                        if (mantissa.getType() == MapleNumbers.INTNEG_CASE){
                            d = Double.NEGATIVE_INFINITY;
                        }else{
                            d = Double.POSITIVE_INFINITY;
                        }
                    }else{
                        parseSuccess = false;
                    }
                }else {
                    // This depends on lPrint producing text that Double.parseDouble accepts. Only
                    // NumberFormatException is caught; any other exception from lPrint propagates.
                    String s = DagBuilder.lPrint(dag);
                    d = Double.parseDouble(s);
                }
            }catch (NumberFormatException nfe){
                parseSuccess = false;
            }
        }else if (isFunctionNamed(dag, FLOAT)) {
            // Handle a double of form Float(mantissa, exponent)
            // Or handle a special Float value of Float(specialType)
            // Or error parsing
            // NOTE: This code assumes that since isFunctionNamed(dag, FLOAT) was taken,
            // that the length of children is >= 1
            Dag[] args = dag.getChild(1).getChildrenAsArray();
            if (args.length == 1) {
                // A single argument names the special value
                if (isNameNamed(args[0], UNDEFINED)) {
                    d = Double.NaN;
                }else if (isNameNamed(args[0], INFINITY)) {
                    d = Double.POSITIVE_INFINITY;
                }else if (isNameNamed(args[0], MINUS_INFINITY)) {
                    d = Double.NEGATIVE_INFINITY;
                }else {
                    parseSuccess = false;
                }
            } else {
                Dag mantissa = args[1];
                if (isNameNamed(mantissa, INFINITY)) {
                    // The sign of an infinite value comes from whether args[0] is a negative
                    // integer.
                    d = (args[0].getType() == MapleNumbers.INTNEG_CASE ? Double.NEGATIVE_INFINITY:Double.POSITIVE_INFINITY);
                }else if (isNameNamed(mantissa, UNDEFINED)){
                    d = Double.NaN;
                }else {
                    // otherwise parse as normal
                    try {
                        String s = DagBuilder.lPrint(dag);
                        d = Double.parseDouble(s);
                    }catch (NumberFormatException nfe){
                        parseSuccess = false;
                    }
                }
            }
        }else if(dag.getType() == MapleNumbers.NAME_CASE) {
            String str = dag.getData();
            if (UNDEFINED.equals(str) || "FAIL".equals(str)) {
                d = Double.NaN;
            }else if (INFINITY.equals(str)) {
                d = Double.POSITIVE_INFINITY;
            }else if (MINUS_INFINITY.equals(str)) {
                d = Double.NEGATIVE_INFINITY;
            }else if ("Pi".equals(str)) {
                d = Math.PI;
            }else {
                parseSuccess = false;
            }
        }else if (isNameNamed(dag, "Pi")) {
            d = Math.PI;
        }else if (isNameNamed(dag, UNDEFINED) || isNameNamed(dag, "FAIL")
                    || (isFloat(dag) && isNameNamed(dag.getChild(1), UNDEFINED))){
            d = Float.NaN;
        }else if (isPosInfinity(dag)){
            d = Float.POSITIVE_INFINITY;
        }else if (isNegInfinity(dag)){
            d = Float.NEGATIVE_INFINITY;
        }else{
            // other number of forms: positive int, negative int
            try {
                String s = DagBuilder.lPrint(dag);
                d = Double.parseDouble(s);
            }catch (NumberFormatException nfe){
                parseSuccess = false;
            }
        }
        // Every branch that cannot produce a number ends here, so callers see NaN for any failure
        // as well as for null input.
        if (!parseSuccess){
            d = Double.NaN;
        }
        return d;
    }
    
    /**
     * Determines if the supplied DAG represents a float dag whose second child
     * is 'infinity'.
     *
     * @param dag The DAG to test
     * @return    true if the DAG is in the form Float(mantissa,_infinity), false otherwise
     */
    public static boolean isFloatInfinity(Dag dag)
    {
        boolean match = false;
        if (dag != null && dag.getLength() > 0)
        {
            // The type is not checked: any Dag with children whose child 1 has the data "infinity"
            // matches.
            Dag child = dag.getChild(1);
            String name = (child != null ? child.getData() : null);
            
            if (name != null){
                match = name.equals("infinity");
            }
        }
        
        return match;
    }
    
    /**
     * Tests if a given Dag, dag, is infinity
     * @param dag the dag to be tested
     * @return returns true if dag is infinity or -infinity, false otherwise
     */
    public static boolean isInfinity(Dag dag){
        if (isPosInfinity(dag) || isNegInfinity(dag))
            return true;
        else
            return false;
        
    }
    
    public static boolean isNegInfinity(Dag dag){
        boolean match = false;

        // Minus infinity is recognised in two forms: a sum of infinity with coefficient -1, or a
        // Dag equal to the MINUS_INFINITY constant.
        if (isSum(dag) && isNameNamed(dag.getChild(0), INFINITY)) {
             Dag child = dag.getChild(1);
             if (isInt(child) && parseInt(child) == -1) {
                 match = true;
             }
        }else {
            match = DagConstants.MINUS_INFINITY.equals(dag);
        }

        return match;
    }
    
    public static boolean isPosInfinity(Dag dag){
        return isNameNamed(dag, INFINITY);
    }

    public static boolean isUndefined(Dag dag){
        return isNameNamed(dag, UNDEFINED);
    }
    
/*****************************************************************************/
/**
 * Create an error DAG
 *
 * @param s The error string to put in the DAG
 * @return    DAG pointer
 */

public static Dag createErrorDag(String s)
{

    Dag[] kids = new Dag[1];
    // Create a name DAG with the given string
    kids[0] = DagUtil.createNameDag(s);
    Dag[] args = new Dag[1];
    // Create the expression sequence
    args[0] = DagUtil.createExpSeqDag(kids);
    // Type 48 is what isError tests. The single child is a sequence holding the message as a name.
    return Dag.createDag(MapleNumbers.ERROR_CASE, args,null,false);
}


/**
 * Create an expression sequence
 *
 * @param children An array of dags to be children of expression sequence
 * @return         an expression sequence dag
 */
 public static Dag createExpSeqDag(Dag[] children){
    return Dag.createDag( MapleNumbers.EXPSEQ_CASE, children, null,false);
 }



/*****************************************************************************/
/**
 * Determines if the input Dag represents the result of an error return
 * from a call on kernel.
 *
 * @param dag Input Dag to be interpreted
 * @return true if the Dag represents an error, false otherwise
 */

public static boolean isError( Dag dag )
{

    if( dag != null && dag.getType() == MapleNumbers.ERROR_CASE  )
    {
	return true;
    }
     return false;
    }


    public static Dag createStringDag(String s)
    {
        return Dag.createDag(MapleNumbers.STRING_CASE,null, s,false);

    }


    public static Dag createNameDag(String s)
    {
        return Dag.createDag(MapleNumbers.NAME_CASE,null, s,false);
    }


    public static Dag createEquationDag(Dag lhs, Dag rhs)
    {
        Dag[] children = new Dag[2];
        children[0] = lhs;
        children[1] = rhs;

        return Dag.createDag(MapleNumbers.EQUATION_CASE, children, null, false);
    }


    public static Dag createFunctionDag(String s)
    {
        return createFunctionDag(s, null);
    }


    public static Dag createFunctionDag(String s, Dag[] expSubDags)
    {
        Dag[] children = new Dag[2];
        // Name at index 0 and arguments at index 1, the layout that isFunctionNamed and
        // identifyRTableFunction read.
        children[0] = createNameDag(s);
        children[1] = Dag.createDag(MapleNumbers.EXPSEQ_CASE, expSubDags, null, false);

        return Dag.createDag(MapleNumbers.FUNCTION_CASE, children, null, false);
    }

    public static Dag createRangeDag(float a, float b)
    {
    	return createRangeDag((double)a, (double)b);
    }

    public static Dag createRangeDag(double a, double b)
    {
        Dag[] children = new Dag[2];
        // Endpoints go through createDoubleDag, so NaN or infinite bounds become the undefined and
        // infinity names.
        children[0] = createDoubleDag(a);
        children[1] = createDoubleDag(b);

        return Dag.createDag(MapleNumbers.RANGE_CASE, children, null, false);
    }

    /**
     * Determines if the supplied DAG represents a positive integer
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents a positive integer; false otherwise
     */
    public static boolean isPosInt(Dag dag)
    {
	if (dag != null && dag.getType() == MapleNumbers.INTPOS_CASE)
	{
	    return true;
	}
	return false;
    }

    /**
     * Determines if the supplied DAG represents a negative integer
     *
     * @param dag The DAG to test
     * @return    true if the DAG is a negative integer; false otherwise.
     */
    public static boolean isNegInt(Dag dag)
    {
	if (dag != null && dag.getType() == MapleNumbers.INTNEG_CASE )
	{
	    return true;
	}
	return false;
    }

    /**
     * Determines if the supplied DAG represents an integer (positive or
     * negative).
     *
     * @param dag The DAG to test
     * @return    true if the DAG represents an integer; false otherwise.
     *
     * @see       DagUtil#isPosInt
     * @see       DagUtil#isNegInt
     */
    public static boolean isInt(Dag dag)
    {
	if (isPosInt(dag) || isNegInt(dag))
	{
	    return true;
	}
	return false;
    }

    /*****************************************************************************/
    /**
     * Determines if the supplied DAG represents a float 
     *
     * @param dag The DAG to test
     * @return    true if the DAG is a float: false otherwise.
     */

    public static boolean isFloat(Dag dag)
    {
	if (dag != null && dag.getType() == MapleNumbers.FLOAT_CASE)
	{
	    return true;
	}
	return false;
    }

    /**
     * Tests if a given float is zero
     * @param dag the float to be tested
     * @return true iff the float is a 0. (0.0, 0.00, 0.000...)
     */ 
    public static boolean isFloatZero(Dag dag){
        // Only the mantissa is compared, so zero with any exponent counts, such as 0 times 10 to
        // the -3.
        if( isFloat(dag) && isZero(dag.getChild(0)) ){
            return true;
        }
        return false;
    }


    /**
     * This function determines if a given Dag is a list
     * @param dag The dag to be tested
     * @return true iff the given dag is a list, false otherwise
     */
    public static boolean isList(Dag dag)
    {
        if(dag != null && dag.getType() == MapleNumbers.LIST_CASE)
        {
            return true;
        }
        return false;
    }

    /**
     * This function determines whether a given dag is an equation
     * @param dag the Dag to be tested
     * @return true iff the given dag is an equation, false otherwise
     */
    public static boolean isEquation(Dag dag)
    {
        if(dag != null && dag.getType() == MapleNumbers.EQUATION_CASE)
        {
            return true;
        }
        return false;
    }


    public static boolean isNumber(Dag dag)
    {
        if( dag != null && (isInt(dag) || isFloat(dag)) )
        {
            return true;
        }
        return false;
    }

    public static boolean isMember(Dag dag)
    {
        if( dag != null && dag.getType() == MapleNumbers.MEMBER_CASE  )
        {
            return true;
        }
        return false;
    }

    public static boolean isprintSlash(Dag dag)
    {
        boolean result = false;
        // The called name must be a member Dag whose printed form is exactly
        // Typesetting:-mprintslash.
        if (isFunction(dag) && isMember(dag.getChild(0)) && 
                DagBuilder.lPrint(dag.getChild(0)).equals("Typesetting:-mprintslash"))
            result = true;
        return result;
    }
    
    public static Dag getDisplayDataFromPrintslash(Dag dag)
    {
        // The result starts as the original argument, so a non-printslash input comes back still
        // wrapped in its sequence.
        Dag result = dag;
        if (DagUtil.isExpSeq(dag))
            dag = DagUtil.unwrapExpSeq(dag);
        if (DagUtil.isprintSlash(dag))
        {
            // Child 1 holds the arguments. The first argument is the display sequence: several
            // elements are rewrapped in a new sequence, none give EMPTY, and one gives that
            // element.
            Dag args = dag.getChild(1);
            Dag display = args.getChild(0);
            if (display.getLength() > 1)
                result = Dag.createDag(MapleNumbers.EXPSEQ_CASE,display.getChildrenAsArray(),null, false);
            else if (display.getLength() == 0)
            	result = DagConstants.EMPTY;
            else
                result = display.getChild(0);
        }
        return result;
    }
    
    public static Dag getSemanticDataFromPrintslash(Dag dag)
    {
        Dag result = dag;
        if (DagUtil.isExpSeq(dag))
            dag = DagUtil.unwrapExpSeq(dag);
        if (DagUtil.isprintSlash(dag))
        {
            Dag args = dag.getChild(1);
            Dag meaning = args.getChild(1);
            if (meaning.getLength() > 1)
                result = Dag.createDag(MapleNumbers.EXPSEQ_CASE,meaning.getChildrenAsArray(),null, false);
            else
                result = (meaning.getLength() > 0) ? result = meaning.getChild(0) : null;
        }
        return result;
    }

    /**
     * Reformats the parameter sequence of a procedure Dag. The normal
     * parameters stay in place, the remaining parameters are gathered into a
     * set that follows them, and a trailing " $" end-of-parameters marker is
     * kept as the last element.
     *
     * @param dag the procedure Dag.
     * @return    the reformatted parameter sequence, or null if the Dag is not
     *            a procedure.
     */
    public static Dag formatProcParams(Dag dag)
    {
        Dag result = null;
        if (dag != null && dag.getType() == MapleNumbers.PROC_CASE)
        {
            Dag child = dag.getChild(0);
            int normalParamCount = ProcDagFactory.countNormalParams(dag);
            int length = child.getLength();
            // Worked example: six parameters, three of them normal, where the third is the " $"
            // marker. The result is p0, p1, a set of the other three, then " $". Without a marker
            // it is p0, p1, p2, then the set of the rest.
            int endOfParamMarkerIndex = normalParamCount;
            // The marker, when present, is counted among the normal parameters. It is therefore
            // looked for at the last normal index and moved after the set.
            boolean endOfParamMarkerFound = normalParamCount > 0
                    && isNameNamed(child.getChild(normalParamCount - 1), " $");
            if (endOfParamMarkerFound)
            {
                endOfParamMarkerIndex--;
            }
            // With nothing beyond the normal parameters, the original sequence object is returned
            // unchanged rather than a copy.
            if (length > normalParamCount)
            {
                Dag[] children = child.getChildrenAsArray();
                // One slot more than the normal count: either the marker's slot is reused by the
                // set and the marker moves to the end, or the set is appended after all normal
                // parameters.
                Dag[] newParams = new Dag[normalParamCount + 1];
                System.arraycopy(children, 0, newParams, 0, endOfParamMarkerIndex);
                Dag[] specParams = new Dag[length - normalParamCount];
                System.arraycopy(children, normalParamCount, specParams, 0, length - normalParamCount);
                Dag set = new BranchDag(MapleNumbers.SET_CASE, specParams);
                newParams[endOfParamMarkerIndex] = set;
                if (endOfParamMarkerFound)
                {
                    newParams[normalParamCount] = child.getChild(endOfParamMarkerIndex);
                }
                result = new BranchDag(MapleNumbers.EXPSEQ_CASE, newParams);
            }
            else
            {
                result = child;
            }
        }
        return result;
    }

 public static Dag createAssignDag(Dag[] children)
 {
     return( Dag.createDag(MapleNumbers.ASSIGN_CASE,children,null,false) );
 }

 public static Dag createMemberDag(String module, String function)
 {
     return Dag.createDag(MapleNumbers.MEMBER_CASE, new Dag[]{createNameDag(module), createNameDag(function)}, null,false);
 }

 public static Dag createEquationDag(Dag[] equations)
 {
     return Dag.createDag( MapleNumbers.EQUATION_CASE, equations, null, false);
 }
 public static Dag createListDag(Dag[] elements)
 {
     return Dag.createDag( MapleNumbers.LIST_CASE, elements, null, false);
 }

 public static Dag createTableRefDag(Dag name, Dag element){
     return Dag.createDag( MapleNumbers.TABLEREF_CASE, new Dag[]{name, element}, null, false);
 }

 /**
  * Count the number of nodes in a Dag.
  * 
  * @param normalized an expression tree
  * @param count the number of nodes
  * @return the number of nodes in the tree
  */

  public static long countNodes(Dag normalized, long count){
      if (normalized instanceof BranchDag){
          // The root is not counted; each branch adds its number of children. A branch holding one
          // branch with three leaves gives 1 + 3 = 4, and a leaf returns count unchanged.
          count += normalized.getLength();
          for (int i = 0;i < normalized.getLength();i++){
              count += countNodes(normalized.getChild(i), 0);
          }
          return count;
      }else{
          return count;
      }
  }
  
  public static boolean isMVerbatim (Dag dag){
      boolean result = false;
      if (isFunction(dag) && isName(dag.getChild(0)) && "mverbatim".equals(dag.getChild(0).getDataOnly()))
          result = true;
      return result;
  }
  public static boolean isStatSeq (Dag dag){
      if(dag.getType() == MapleNumbers.STATSEQ_CASE) 
          return true;
      else
          return false;
  }

  public static Dag getRTableFromMParsedDag(Dag dag){
      Dag result = null;
      Dag tmp = DagUtil.unwrapExpSeq(dag);
      // Expects a call whose argument sequence (child 1) has the RTABLE call as its second
      // argument. The unwrapped Dag must be non-null.
      if (tmp.getLength() > 1){
          Dag args = tmp.getChild(1);
          if (args.getLength() > 1){
              tmp = args.getChild(1);
              if (isRTableDag(tmp)){
                  result = tmp;
              }
          }
      }
      return result;
  }
  
  public static boolean containsRtable(Dag dag){
      boolean result = false;
      if (dag instanceof BranchDag){ //branch dag
          // Only direct children are tested, not the whole tree as getRTables does. The first
          // match returns at once.
          for (int i = 0;i < dag.getLength(); i++){
              result |= isRTableDag(dag.getChild(i));
              if (result)
                  return result;
          }
      }
      return result;
  }

    public static String getFunctionName(Dag dag){
        String name = null;
        // Gives null for a non-function, an empty call, or a name child without data.
        if(isFunction(dag) && dag.getLength() > 0){
            name = dag.getChild(0).getData();
        }

        return name;
    }
}
