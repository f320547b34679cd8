package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ProcLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;
import com.tallezo.client.prettyprinter.template.AbsTemplate;
import com.tallezo.client.prettyprinter.template.BracketTemplate;
import com.tallezo.client.prettyprinter.template.CompositionTemplate;
import com.tallezo.client.prettyprinter.template.ConjugateTemplate;
import com.tallezo.client.prettyprinter.template.CurlTemplate;
import com.tallezo.client.prettyprinter.template.DiffTemplate;
import com.tallezo.client.prettyprinter.template.DivergenceTemplate;
import com.tallezo.client.prettyprinter.template.EvalTemplate;
import com.tallezo.client.prettyprinter.template.ExpTemplate;
import com.tallezo.client.prettyprinter.template.FactorialTemplate;
import com.tallezo.client.prettyprinter.template.FloatTemplate;
import com.tallezo.client.prettyprinter.template.GradientTemplate;
import com.tallezo.client.prettyprinter.template.InfixNotationTemplate;
import com.tallezo.client.prettyprinter.template.IntegralTemplate;
import com.tallezo.client.prettyprinter.template.LimitTemplate;
import com.tallezo.client.prettyprinter.template.LowerCaseTemplate;
import com.tallezo.client.prettyprinter.template.MatrixTemplate;
import com.tallezo.client.prettyprinter.template.ModpTemplate;
import com.tallezo.client.prettyprinter.template.NeutralOpInfixTemplate;
import com.tallezo.client.prettyprinter.template.PiecewiseTemplate;
import com.tallezo.client.prettyprinter.template.ProductTemplate;
import com.tallezo.client.prettyprinter.template.RootTemplate;
import com.tallezo.client.prettyprinter.template.RtableTemplate;
import com.tallezo.client.prettyprinter.template.SeriesTemplate;
import com.tallezo.client.prettyprinter.template.SpecialFunctionTemplate;
import com.tallezo.client.prettyprinter.template.SumTemplate;
import com.tallezo.client.prettyprinter.template.TypesettingTemplate;
import com.tallezo.client.prettyprinter.template.UnitTemplate;
import com.tallezo.client.prettyprinter.template.VectorShorthandTemplate;
import com.tallezo.client.prettyprinter.template.VectorTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>This is the dag factory for building The dag functions produced
 * by maple's parser. The functions are produced from the file *.m. It
 * will parse it and return the correct function dag depending on the
 * type of the function..</p>
 *
 * <p>The function dag's structure ( x > y )
 *    FUNCTION_NODE
 *     /         \
 *    NAME_NODE  EXPSEQ
 *                   / \
 *                 x    y
 */
public class FunctionDagFactory extends AbstractDagFactory {
	/**
	 * Precedence per inlineable operator. A larger number binds more loosely, so an operand is
	 * bracketed when its precedence is greater than the operator's: with "+" at 6 and "*" at 4,
	 * (x+2)*y.
	 */
	private static HashMap<String, Integer> inlineableFunctions; // inlineable
	// function
	// mapped to
	// precidence
	// number

	private static HashMap<String, String> translatedInlineFunctions;

	private static HashMap<String, Integer> precTable; // function to precidence
	// mapped to integers

	private static HashMap<String, SpecialFunctionTemplate> specialFunctionMap;

	static {
		// Filled lazily on the first getSpecialFunction call, not here.
		specialFunctionMap = null;
		inlineableFunctions = new HashMap<String, Integer>();
		inlineableFunctions.put("+", new Integer(MapleNumbers.SUM_PRECEDENCE));
		inlineableFunctions.put("*", new Integer(MapleNumbers.PROD_PRECEDENCE));
		inlineableFunctions.put("^", new Integer(MapleNumbers.POWER_PRECEDENCE));
		inlineableFunctions.put("/", new Integer(MapleNumbers.PROD_PRECEDENCE));
		inlineableFunctions.put("@@", new Integer(2));

		inlineableFunctions.put(">", new Integer(MapleNumbers.LESSTHAN_PRECEDENCE));
		inlineableFunctions.put(">=", new Integer(MapleNumbers.LESSEQ_PRECEDENCE));
		inlineableFunctions.put("<", new Integer(MapleNumbers.LESSTHAN_PRECEDENCE));
		inlineableFunctions.put("<=", new Integer(MapleNumbers.LESSEQ_PRECEDENCE));

		// Only the comparison operators are rewritten with surrounding spaces; other inline
		// operators are printed exactly as their names.
		translatedInlineFunctions = new HashMap<String, String>();
		translatedInlineFunctions.put(">", " > ");
		translatedInlineFunctions.put(">=", " >= ");
		translatedInlineFunctions.put("<", " < ");
		translatedInlineFunctions.put("<=", " <= ");

		precTable = new HashMap<String, Integer>();
		precTable.put("exp", new Integer(3));
		precTable.put("int", new Integer(3));
		precTable.put("Int", new Integer(3));
		precTable.put("limit", new Integer(5));
		precTable.put("Limit", new Integer(5));
		precTable.put("diff", new Integer(5));
		precTable.put("Diff", new Integer(5));
		precTable.put("sum", new Integer(6));
		precTable.put("Sum", new Integer(6));
		precTable.put("product", new Integer(5));
		precTable.put("Product", new Integer(5));
		precTable.put("&*", new Integer(MapleNumbers.NEUTRAL_PROD_PRECEDENCE));
	}

	/**
	 * Fills the Special Function map with mappings between strings and SpecialFunctionTemplate objects. 
	 * The strings should be the names of the corresponding maple functions. 
	 *  
	 */
    private static void fillSpecialFunctionMap() {
        specialFunctionMap = new HashMap<String, SpecialFunctionTemplate>();

        specialFunctionMap.put("$", new InfixNotationTemplate(" $ ", NotationLayoutBox.NB_EXPRSEQ_OP, 2, 2, 2, 2.0, 0.0));
        specialFunctionMap.put("@", new InfixNotationTemplate("@", NotationLayoutBox.NB_COMPOSITION, 2, 2, Integer.MAX_VALUE, 3.0, 2.0));
        specialFunctionMap.put("@@", new CompositionTemplate());
        specialFunctionMap.put(".", new InfixNotationTemplate(" . ", NotationLayoutBox.NB_NON_COM_MULT, 1, 2, Integer.MAX_VALUE, 1.0, 1.0));
        specialFunctionMap.put("<,>", new VectorShorthandTemplate(NotationLayoutBox.NB_COMMA));
        specialFunctionMap.put("<|>", new VectorShorthandTemplate(NotationLayoutBox.NB_BAR));
        specialFunctionMap.put("`<,>`", new VectorShorthandTemplate(NotationLayoutBox.NB_COMMA));
        specialFunctionMap.put("`<|>`", new VectorShorthandTemplate(NotationLayoutBox.NB_BAR));
        specialFunctionMap.put("abs", new AbsTemplate());
        specialFunctionMap.put("conjugate", new ConjugateTemplate());
        specialFunctionMap.put("diff", new DiffTemplate());
        specialFunctionMap.put("Diff", new DiffTemplate());
        specialFunctionMap.put("eval", new EvalTemplate());
        specialFunctionMap.put("Eval", new EvalTemplate());
        specialFunctionMap.put("exp", new ExpTemplate());
        specialFunctionMap.put("Float", new FloatTemplate());
        specialFunctionMap.put("factorial", new FactorialTemplate());
        specialFunctionMap.put("in", new InfixNotationTemplate(" in ", NotationLayoutBox.NB_SETIN, 6, 2, 2, 2.0, 0.0, true));
        specialFunctionMap.put("int", new IntegralTemplate());
        specialFunctionMap.put("Int", new IntegralTemplate());
        specialFunctionMap.put("intersect", new InfixNotationTemplate(" intersect ", NotationLayoutBox.NB_INTERSECT, 2, 2, 2, 2.0, 0.0));
        specialFunctionMap.put("limit", new LimitTemplate());
        specialFunctionMap.put("TABLE", new LowerCaseTemplate());
        specialFunctionMap.put("Limit", new LimitTemplate());
        specialFunctionMap.put("matrix", new MatrixTemplate());
        specialFunctionMap.put("Matrix", new MatrixTemplate());
        specialFunctionMap.put("MATRIX", new MatrixTemplate());
        specialFunctionMap.put("mod", new InfixNotationTemplate(" mod ", NotationLayoutBox.NB_MODOP, 2, 2, 2));
        specialFunctionMap.put("PIECEWISE", new PiecewiseTemplate());
        specialFunctionMap.put("product", new ProductTemplate());
        specialFunctionMap.put("minus", new InfixNotationTemplate(" minus ", NotationLayoutBox.NB_SETMINUS, 2, 2, Integer.MAX_VALUE, 3.0, 2.0));
        specialFunctionMap.put("product", new ProductTemplate());
        specialFunctionMap.put("Product", new ProductTemplate());
        specialFunctionMap.put("RTABLE", new RtableTemplate());
        specialFunctionMap.put("subset", new InfixNotationTemplate(" subset ", NotationLayoutBox.NB_SUBSET, 2, 2, 2));
        specialFunctionMap.put("sqrt", new RootTemplate());
        specialFunctionMap.put("sum", new SumTemplate());
        specialFunctionMap.put("Sum", new SumTemplate());
        specialFunctionMap.put("union", new InfixNotationTemplate(" union ", NotationLayoutBox.NB_UNION, 2, 2, 2, 2.0, 0.0));
        specialFunctionMap.put("Unit", new UnitTemplate());
        specialFunctionMap.put("VECTOR", new VectorTemplate());
        specialFunctionMap.put("vector", new VectorTemplate());
        specialFunctionMap.put("Gradient", new GradientTemplate());
        specialFunctionMap.put("Curl", new CurlTemplate());
        specialFunctionMap.put("Divergence", new DivergenceTemplate());
        specialFunctionMap.put("_SERIES", new SeriesTemplate());
        specialFunctionMap.put("modp1", new ModpTemplate());
        specialFunctionMap.put("modp2", new ModpTemplate());
        
		// Add in Typesetting tags which MathML uses.
        TypesettingTemplate tt = new TypesettingTemplate();
        specialFunctionMap.put("Typesetting:-mfrac", tt);
		specialFunctionMap.put("Typesetting:-mi", tt);
		specialFunctionMap.put("Typesetting:-mmultiscripts", tt);
		specialFunctionMap.put("Typesetting:-mscripts", tt);
		specialFunctionMap.put("Typesetting:-mn", tt);
		specialFunctionMap.put("Typesetting:-mo", tt);
		specialFunctionMap.put("Typesetting:-mover", tt);
		specialFunctionMap.put("Typesetting:-mambiguous", tt);
		specialFunctionMap.put("Typesetting:-maction", tt);
		specialFunctionMap.put("Typesetting:-mroot", tt);
		specialFunctionMap.put("Typesetting:-mrow", tt);
		specialFunctionMap.put("Typesetting:-mspace", tt);
		specialFunctionMap.put("Typesetting:-msqrt", tt);
		specialFunctionMap.put("Typesetting:-ms", tt);
		specialFunctionMap.put("Typesetting:-mstyle", tt);
		specialFunctionMap.put("Typesetting:-msub", tt);
		specialFunctionMap.put("Typesetting:-msubsup", tt);
		specialFunctionMap.put("Typesetting:-msup", tt);
		specialFunctionMap.put("Typesetting:-mtext", tt);
		specialFunctionMap.put("Typesetting:-merror", tt);
		specialFunctionMap.put("Typesetting:-munder", tt);
		specialFunctionMap.put("Typesetting:-mphantom", tt);
		specialFunctionMap.put("Typesetting:-munderover", tt);
		specialFunctionMap.put("Typesetting:-mprescripts", tt);
		specialFunctionMap.put("Typesetting:-none", tt);
		specialFunctionMap.put("Typesetting:-mfenced", tt);
		specialFunctionMap.put("Typesetting:-mtable", tt);
		specialFunctionMap.put("Typesetting:-mtr", tt);
		specialFunctionMap.put("Typesetting:-mtd", tt);
		specialFunctionMap.put("Typesetting:-mprintslash", tt);
		specialFunctionMap.put("Typesetting:-mparsed", tt);
		specialFunctionMap.put("Typesetting:-mverbatim", tt);
    }

    /**
     * Retrieves a Special Function Template for the maple function with the same name as 
     * functionName param or null if the name does not exist in the function map. 
     * 
     * @param functionName is the name of the maple function whose corresponding 
     *         Special Function Template is being retrieved.
     * @return the Special Function Template for the maple function with the same name
     *         as functionName param, or null if maple function with the same name 
     *         does not exist in the function map. 
     */
    public static SpecialFunctionTemplate getSpecialFunction(String functionName) {		
        // The first lookup builds the map; later calls reuse it.
        if (specialFunctionMap == null) {			
            fillSpecialFunctionMap();
        }		
        return specialFunctionMap.get(functionName);
    }	

	/**
	 * <p>This is used to create a new Function Node. It will create
	 * a new expseq node, and pass into the args. Next, it will create
	 * a new function node using the expseq. Lastly, it will pass it back.</p>
	 * 
	 * <p>A new dag is created every call.</p>
	 * 
	 * @return the new function Dag
	 */
	public static Dag createFunctionDag(String name, Dag[] args) {
		Dag expseq = ExpseqDagFactory.createExpseqDag(args);
		Dag namedag = NameDagFactory.createNameDag(name);
		Dag funcargs[] = { namedag, expseq };
		// Children are always the name first and the argument sequence second; every reader in
		// this class takes getChild(0) as the name and getChild(1) as the arguments.
		return Dag.createDag(MapleNumbers.FUNCTION_CASE, funcargs, null, false);
	}

	/**
	 * <p>This will build the function dag. It'll
	 * pass is off to {@link AbstractDagFactory#readDotm} for parsing.</p>
	 * 
	 * @param is WmiByteArrayInputStream where to begin parsing the function
	 * @return the function Dag
	 */
	public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
		return readDotm(is, MapleNumbers.FUNCTION_CASE, 3);
	}

	/**
	 * Writes the dag out to the output buffer
	 *
	 * @param sb StringBuffer dag is written to
	 * @param dag the Dag to be written
	 */
	public void writeDotm(StringBuffer sb, Dag dag) {
		writeDotm(sb, dag, MapleNumbers.FUNCTION_CASE, false);
	}

	/**
	 * <p>Print the function dag in prefix form: the function name followed
	 * by its arguments in brackets. Keyword names are quoted with backticks.</p>
	 * 
	 * @param result StringBuffer containing resulting buffer
	 */
	private void prefixLinePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		Dag name = dag.getChild(0);
		Dag args = dag.getChild(1);
		if (name.getType() == MapleNumbers.NAME_CASE) {
			// An RTABLE call is printed in its short form when it has exactly three arguments and
			// the ID form is not requested; otherwise it falls through to the ordinary prefix form.
			if (name.getData().equals("RTABLE") && args.getLength() == 3 && !options.isLPrintRTableIDForm()) {
				lPrintRtable(result, args, options);
				return;
			}

			String nameStr = name.getData();
			// A keyword used as a function name is wrapped in backticks, e.g. `if`(...), unless
			// its text is already enclosed in single quotes.
			if (KEYWORDS.contains(nameStr) && !(nameStr.startsWith("'") && nameStr.endsWith("'"))) {
				StringBuffer quoteIt = new StringBuffer("`");
				quoteIt.append(nameStr);
				quoteIt.append("`");
			    result.append(quoteIt);
			} else {
				DagBuilder.linePrint(result, name, options);
			}
		} else if (name.getType() == MapleNumbers.TABLEREF_CASE || name.getType() == MapleNumbers.MEMBER_CASE) {
			DagBuilder.linePrint(result, name, options);
		} else if (dag.getType() == MapleNumbers.FUNCTION_CASE) {
			result.append("(");
			DagBuilder.linePrint(result, name, options);
			result.append(")");
		} else {
			DagBuilder.linePrint(result, name, options);
		}
		result.append("(");
		DagBuilder.linePrint(result, args, options);
		result.append(")");
	}

	/**
	 * Print the function dag as an inlined expression.  For example: x+2, x^3, x*2, etc.
	 *
	 * @param result The output buffer to build linePrint data
	 * @param dag The Dag we are to generate linePrint from
	 * @param options Object storing the options used during linePrinting
	 */
	private void infixLinePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		Dag name = dag.getChild(0);
		Dag args = dag.getChild(1);
		// Callers pass only dags with exactly two arguments here.
		Dag arg1 = args.getChild(0);
		Dag arg2 = args.getChild(1);
		String functionName = name.getData();
		boolean fence = false;

		// need to decide if we need brackets around the first element
		// if the precidence of the element is higher then the function
		// it needs to be fenced.  Example: (x+2)*y, *'s precidence is 4
		// and the +'s precidence is 6 so the integer values are (x+2)*y
		if (DagBuilder.getPrecedence(arg1, options) > getPrecedence(dag, options)
				|| (functionName.equals("^") && (DagBuilder.getPrecedence(arg1, options) == getPrecedence(dag, options)))) {			
			// "^" is also fenced at equal precedence, so a nested power on either side keeps its
			// brackets, e.g. (x^2)^3.
			result.append("(");
			fence = true;
		}

		// linePrint() the first sub dag
		DagBuilder.linePrint(result, arg1, options);
		if (fence) {
			result.append(")");
		}

		// line print the second line into a seperate buffer
		StringBuffer result2 = new StringBuffer();
		// The second operand is printed into its own buffer so its first character can be checked
		// before deciding whether to write the operator.
		DagBuilder.linePrint(result2, arg2, options);

		// its a minus sign
		if (functionName.equals("+") && result2.charAt(0) == '-') {
			// For "+", a second operand that prints with a leading '-' is appended without the '+'
			// and without a fence, so x + (-3) prints as x-3.
			result.append(result2);
		} else {			
			// comparison operators are printed with surrounding spaces
			String translatedFunctionName = translatedInlineFunctions.get(functionName);
			if (translatedFunctionName != null) {
				functionName = translatedFunctionName;
			}
			result.append(functionName);

			fence = false;			
			// put fence around the second element if needed; a divisor at the same precedence
			// too, as x/(y*z) is not x/y*z
			if (DagBuilder.getPrecedence(arg2, options) > getPrecedence(dag, options)
					|| ((functionName.equals("^") || functionName.equals("/")) && (DagBuilder.getPrecedence(arg2, options) == getPrecedence(dag, options)))) {
				result.append("(");
				fence = true;
			}
			result.append(result2);
			if (fence) {
				result.append(")");
			}
		}
	}

	/**
	 * Convert the FUNCTION Dag into linePrint format.  This method
	 * will determine which format to use when linePrint()ing the
	 * Dag.  Modifications to the StringBuffer are done through
	 * the result param.
	 *
	 * @param result The output buffer to build linePrint data
	 * @param dag The Dag we are to generate linePrint from
	 * @param options Object storing the options used during linePrinting
	 */
	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		Dag name = dag.getChild(0);
		String nameStr = name.getData();
		Dag args = dag.getChild(1);
		boolean inline = false;

		// Inline form is used only when the option is on and the name is an inlineable operator.
		// Two arguments print infix, and "/" with one argument prints as 1/x. Every other case,
		// such as "+" with three arguments, prints in prefix form.
		if (options.isInLineIfPossible() && inlineableFunctions.containsKey(nameStr)) {
			if (args.getLength() == 2) {				
				infixLinePrint(result, dag, options);
				inline = true;
			} else 				
			{
				if ("/".equals(nameStr) && args.getLength() == 1) {
					result.append("1/");
					Dag arg = args.getChild(0);
										
					// be consistent with other 'fenced' behavior where fenced if the 
					// precedence of the nested term is greater than its container
					// precedence of * = 4 (term in denominator)
					boolean addBrackets = DagBuilder.getPrecedence(arg, options) >= MapleNumbers.PROD_PRECEDENCE; 
					if(addBrackets) {
						result.append("(");
					}				
					DagBuilder.linePrint(result, arg, options);
					if(addBrackets) {
						result.append(")");
					}
					inline = true;
				}
			}
		}

		if (!inline) {
			prefixLinePrint(result, dag, options);
		}
	}

	/**
	 * This is called if you want to linePrint a rtable.
	 *
	 * @param result The buffer where we should store the linePrint representation		 
	 * @param options Object storing the options used during linePrinting
	 */
	private void lPrintRtable(StringBuffer result, Dag dag, WmiLPrintOptions options) {
		DagBuilder.linePrint(result, dag.getChild(2), options);
		result.append("(");
		DagBuilder.linePrint(result, dag.getChild(1).getChild(1), options);
		result.append(")");
	}

	/**
	 * Get the precedence of a given function.
	 *
	 * @param dag The dag who's precedence we seek ;)
	 *
	 * @return Always 2.
	 */
	public int getPrecedence(Dag dag) {
		// This overload ignores the dag and the function name.
		return MapleNumbers.FUNCTION_PRECEDENCE;
	}

	/**
	 * Get the precedence of a given function.  2 is returned unless
	 * the function name has an inline or tabled precedence.
	 *
	 * @param dag The dag who's precedence we seek ;)
	 *
	 * @return The Dag's precedence.
	 */
	public int getPrecedence(Dag dag, WmiLPrintOptions options) {
		int precidence = MapleNumbers.FUNCTION_PRECEDENCE;
		Dag name = dag.getChild(0);
		String nameStr = name.getData();

		// Inline precedences apply only when inlining is enabled; otherwise the operators fall
		// back to 2 unless precTable lists them.
		if (options.isInLineIfPossible() && inlineableFunctions.containsKey(nameStr)) {
			Integer precidenceInt = inlineableFunctions.get(nameStr);
			if (precidenceInt != null) {
				precidence = precidenceInt.intValue();
			}
		}

		// precTable is checked after the inline table and overrides it, and it applies even when
		// inlining is off. For example, "exp" always gets 3.
		if (precTable.containsKey(nameStr)) {
			Integer precidenceInt = precTable.get(nameStr);
			if (precidenceInt != null) {
				precidence = precidenceInt.intValue();
			}
		}

		return precidence;
	}

	/**
	 * Layout precedences are kept separate from the line-print tables, and the values differ. For
	 * example, "limit" is 6 here but 5 in precTable.
	 */
	static HashMap<String, Integer> precedenceMap;
	/**
	 * Names in this list are backtick-quoted when they appear as function names in prefix line
	 * printing.
	 */
	public static ArrayList<String> KEYWORDS;

	/* Precedences used for layout, and the keywords that are quoted
	 * with backticks when line printed as function names. */
	static {
		precedenceMap = new HashMap<String, Integer>();
		KEYWORDS = new ArrayList<String>(50);

		precedenceMap.put("PIECEWISE", new Integer(9));
		precedenceMap.put("in", new Integer(MapleNumbers.IN_PRECEDENCE));
		precedenceMap.put("intersect", new Integer(4));
		precedenceMap.put("minus", new Integer(6));
		precedenceMap.put("mod", new Integer(MapleNumbers.MOD_PRECEDENCE));
		precedenceMap.put("subset", new Integer(MapleNumbers.SUBSET_PRECEDENCE));
		precedenceMap.put("union", new Integer(6));
		precedenceMap.put("eval", new Integer(6));
		precedenceMap.put("Eval", new Integer(6));
		precedenceMap.put("int", new Integer(3));
		precedenceMap.put("Int", new Integer(3));
		precedenceMap.put("limit", new Integer(6));
		precedenceMap.put("Limit", new Integer(6));
		precedenceMap.put("product", new Integer(6));
		precedenceMap.put("Product", new Integer(6));
		precedenceMap.put("sum", new Integer(6));
		precedenceMap.put("Sum", new Integer(6));
		precedenceMap.put("diff", new Integer(6));
		precedenceMap.put("Diff", new Integer(6));
		precedenceMap.put("Gradient", new Integer(6));
		precedenceMap.put("Curl", new Integer(6));
		precedenceMap.put("Divergence", new Integer(6));
		precedenceMap.put(".", new Integer(4));
		precedenceMap.put("exp", new Integer(3));
		precedenceMap.put("_SERIES", new Integer(6));
		precedenceMap.put("@", new Integer(4));
		precedenceMap.put("$", new Integer(13));
		precedenceMap.put("&plusmn;", new Integer(6));

		String[] keywordArray = { "$", "@", "@@", "and", "assuming", "break", "by", "catch", "description", "do", "done", "elif", "else", "end", "error", "export", "fi", "finally",
				"for", "from", "global", "if", "implies", "in", "intersect", "local", "minus", "mod", "module", "next", "not", "od", "option", "options", "or", "proc", "quit", "read", "return",
				"save", "stop", "subset", "then", "to", "try", "union", "use", "while", "xor" };

		for (int i = 0; i < keywordArray.length; i++) {
			KEYWORDS.add(keywordArray[i]);
		}
	}

	static final SelectionData FUNCTION_SELECTION_DATA;

	static {
		// One shared selection-data instance is given to every function-name box that has none of
		// its own.
		FUNCTION_SELECTION_DATA = new StandardSelectionData(SelectionData.SELECTABLE);
	}

	/**
	 * Get the precedence of a given function.  The Dag must be a
	 * FUNCTION_NODE Dag, otherwise 2 will be returned.
	 * 
	 * This method assumes normalizes the natural precedence of
	 * 'function-call' format concerning predefined maple mathematical
	 * operators.
	 *
	 * @param dag The function we are trying to calculate precedence
	 * for.
	 * 
	 * @param format Information about formatting.
	 * 
	 * @return An integer representing the precedence of the function
	 */
	public int getPrecedence(Dag dag, LayoutFormatter format) {
		int precedence = MapleNumbers.FUNCTION_PRECEDENCE;
		if (dag != null && dag.getType() == MapleNumbers.FUNCTION_CASE) {
			int length = dag.getLength();
			// Only a function dag with exactly two children (a name and its argument sequence) is
			// looked up; anything else stays at 2.
			if (length == 2) {
				String name = dag.getChild(0).getData();
				Integer precmap = precedenceMap.get(name);
				if (precmap != null) {
					precedence = precmap.intValue();
				} else if (name != null && name.startsWith("&")) {
					Dag arguments = dag.getChild(1);
					if (arguments != null && arguments.getLength() == 2) {
						precedence = getNeutralOperatorPrecedence(name);
					}
				}
			}
		}
		return precedence;
	}

	/**
	 * Returns the precedence value for a neutral operator.
	 * 
	 * @param name
	 *            A string starting with '&' representing a neutral operator.
	 * @return an integer value
	 */
	public static int getNeutralOperatorPrecedence(String name) {

		int value = 2;
		// "&*" is the only neutral operator with its own precedence, 5, matching its entry in
		// precTable; all others return 2.
		if (name.equals("&*")) {
			value = MapleNumbers.NEUTRAL_PROD_PRECEDENCE;
		}
		return value;
	}

	/**
	 * Creates and returns a layout from a FUNCTION dag. A special function template is used where one
	 * exists for the function name; otherwise a generic layout of the name followed by the bracketed
	 * arguments is created.
	 * 
	 * @param f
	 *            contains information for the layout such as fontsize and the kind of layout wanted.
	 * @param dag
	 *            the dag to convert to a layout tree.
	 * @return the root LayoutBox of the FUNCTION dag.
	 */
	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {		
		LayoutBox b = null;
		Dag nameDag = dag.getChild(0);
		Dag argDag = dag.getChild(1);
		// The flag is set before the name is laid out so the name is formatted as a function name.
		f.setIsFunctionName(true);
		LayoutBox name = DagBuilder.createLayout(f, nameDag);
		if(name.getSelectionData() == null) {
			name.setSelectionData(FUNCTION_SELECTION_DATA);
		}
		
		// A procedure used as the function head is bracketed and gets a different line breaker
		// from a plain name.
		if (name instanceof ProcLayoutBox) {
			name = BracketTemplate.apply(f, name, nameDag, BracketTemplate.ALWAYS_BRACKET_PRECEDENCE);
			name.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));
		} else {
			name.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING));
		}

		if (argDag != null) {
			// A name is looked up by its own data, as the name box of a keyword (union, mod, ...)
			// holds it quoted; other heads (Typesetting:-mi) by the data of the laid-out name box.
			String functionName = nameDag.getType() == MapleNumbers.NAME_CASE ? nameDag.getData() : name.getData();
			SpecialFunctionTemplate template = getSpecialFunction(functionName);
						
			// The neutral-operator check runs before the template check, so any two-argument "&"
			// name is laid out infix even when a template exists or the formatter is inside a
			// procedure.
			if(nameDag.getData() != null && nameDag.getData().startsWith("&") && argDag.getLength() == 2) {
				b = NeutralOpInfixTemplate.apply(f, nameDag, argDag);
			} else if (template != null && !f.useInLine(dag)) {
				// Vector shorthand templates are applied even inside a procedure. Every other
				// template is skipped there, leaving b null so the generic layout is used.
				if (template instanceof VectorShorthandTemplate) {
					// Names in updatedTemplate get their arguments starting at index 0; any other
					// name gets slot 0 left null and its arguments shifted up by one. Of the
					// template names, only "TABLE" is missing from updatedTemplate, so it is the
					// only one laid out with base 1.
					int base = (updatedTemplate.contains(functionName) ? 0 : 1);
					Dag[] arguments = normalizeArguments(argDag, base);
					b = template.apply(f, dag, arguments);
				} else if (!f.isInProc()) {
					int base = (updatedTemplate.contains(functionName) ? 0 : 1);
					Dag[] arguments = normalizeArguments(argDag, base);
					b = template.apply(f, dag, arguments);
				}
				
				// Assign dag to LayoutBox for MatrixTemplate & VectorTemplate.
				if(b != null && (template instanceof MatrixTemplate || template instanceof VectorTemplate || template instanceof RtableTemplate)) {					
					b.setAllDags(dag);				
				}else if (b != null) {
					b.setDag(dag);
				}

			}
		}

		// This is the fallback for no arguments, no template, inline use, a template skipped
		// inside a procedure, or a template that returned null.
		if (b == null) {
			b = createGenericLayout(f, dag);
		}
		return b;
	}

	/**
	 * Names whose templates expect arguments indexed from 0 (see the base computation in
	 * createLayout). It must be kept in step with the keys of specialFunctionMap, because a
	 * template name left out here receives arguments shifted by one.
	 */
	static HashSet<String> updatedTemplate;

	static {
		updatedTemplate = new HashSet<String>();
		String[] updatedTemplateNames = { "Unit", "sum", "Sum", "product", "Product", "_SERIES", "VECTOR", "vector", "MATRIX", "Matrix", "matrix", "RTABLE", "sqrt", "PIECEWISE", "modp1",
				"modp2", "Limit", "limit", "int", "Int", "$", "@", ".", "in", "intersect", "mod", "minus", "subset", "union", "Gradient", "Float", "factorial", "exp", "eval", "Eval",
				"Divergence", "Curl", "diff", "Diff", "conjugate", "@@", "abs", "<|>", "<,>", "`<|>`", "`<,>`", "Typesetting:-mfrac", "Typesetting:-mi", "Typesetting:-mmultiscripts",
				"Typesetting:-mscripts", "Typesetting:-mn", "Typesetting:-mo", "Typesetting:-mover", "Typesetting:-mambiguous", "Typesetting:-maction", "Typesetting:-mroot", "Typesetting:-mrow",
				"Typesetting:-mspace", "Typesetting:-msqrt", "Typesetting:-ms", "Typesetting:-mstyle", "Typesetting:-msub", "Typesetting:-msubsup", "Typesetting:-msup", "Typesetting:-mtext",
				"Typesetting:-merror", "Typesetting:-munder", "Typesetting:-mphantom", "Typesetting:-munderover", "Typesetting:-mprescripts", "Typesetting:-none", "Typesetting:-mfenced",
				"Typesetting:-mtable", "Typesetting:-mtr", "Typesetting:-mtd", "Typesetting:-mprintslash", "Typesetting:-mparsed", "Typesetting:-mverbatim" };
		for (int j = 0; j < updatedTemplateNames.length; j++) {
			updatedTemplate.add(updatedTemplateNames[j]);
		}
	}

	public static LayoutBox createGenericLayout(LayoutFormatter f, Dag dag) {		
		Dag nameDag = dag.getChild(0);
		LayoutBox name = DagBuilder.createLayout(f, nameDag);
		return createGenericLayout(f, name, dag);
	}

	public static LayoutBox createGenericLayout(LayoutFormatter f, LayoutBox name, Dag dag) {
		LayoutBox box = new InlineLayoutBox(DagBuilder.ELEMENT_NAME[dag.getType()], 2);
		Dag nameDag = dag.getChild(0);
		Dag argDag = dag.getChild(1);
		LayoutBox args = DagBuilder.createLayout(f, argDag);
		args = BracketTemplate.apply(f, args, argDag, BracketTemplate.ALWAYS_BRACKET_PRECEDENCE);

		args.setDag(argDag); // LayoutBox for argDag needs to hold local copy
		//of the dag it has been created from.
		if(name.getSelectionData() == null) {
			name.setSelectionData(FUNCTION_SELECTION_DATA);
		}
		
		if (name instanceof ProcLayoutBox) {
			name = BracketTemplate.apply(f, name, nameDag, BracketTemplate.ALWAYS_BRACKET_PRECEDENCE);
			name.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));
		} else if (nameDag instanceof BranchDag) {
			name = BracketTemplate.apply(f, name, nameDag, 2);
			name.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_BRACKET));
		} else {
			name.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING));
		}
		box.addChild(name);
		box.addChild(args);
		// The arguments are bracketed as a whole, and the box holds exactly two children: the name
		// and then the arguments.
		box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_FUNC_CALL));
		return box;
	}

	Dag[] normalizeArguments(Dag args, int base) {
		int length = args.getLength();
		// The array has base extra leading slots that are never filled. For example, two arguments
		// with base 1 give an array of length 3 holding [null, a, b].
		Dag normalized[] = new Dag[length + base];
		for (int i = 0; i < length; i++) {
			Dag child = args.getChild(i);
			int type = child.getType();
			// parameter, lexical and local references are resolved to their dags
			if (type == MapleNumbers.PARAM_CASE || type == MapleNumbers.LEXICAL_CASE || type == MapleNumbers.LOCAL_CASE) {
				int index = 0;
				// If the reference's first child is missing or its data does not parse as an int,
				// the exception is swallowed and index stays 0, so the lookup below still runs
				// with index 0.
				try {
					Dag intDag = child.getChild(0);
					index = Integer.parseInt(intDag.getData());
				} catch (Exception e) {
				}
				if (type == MapleNumbers.PARAM_CASE) {
					normalized[i + base] = ProcDagFactory.getParameter(index);
				} else if (type == MapleNumbers.LEXICAL_CASE) {
					normalized[i + base] = ProcDagFactory.getLexical(index);
				} else if (type == MapleNumbers.LOCAL_CASE) {
					normalized[i + base] = ProcDagFactory.getLocal(index);
				}
			} else {
				normalized[i + base] = child;
			}
		}
		return normalized;
	}

}
