package com.tallezo.client.prettyprinter.linebreaker;

/**
 * <p>
 * LineBreakerFactory is a class which manages line breaking classes. By default there is some constant arrays which define
 * the classes to use to break specific dags of operations over rows. Created linebreakers are cached so that
 * each linebreaker class is instantiated only once.
 * 
 * In order to add a new linebreaker class, place a unique entry at the end of the list of static linebreakers followed by the 
 * name (including package path) of the new linebreaker class in the same order.  Lastly, ensure that all classes which implement
 * a linebreaker class should call newLineBreaker to access breakers instead of creating their own.
 * </p>
 */

public class LineBreakerFactory {
	/**
	 * Each constant indexes linebreakerClasses and linebreakers; a constant and its class name
	 * must keep the same position.
	 */
	public static final int LB_DEFAULT = 0;
	public static final int LB_BRACKET = 1;
	public static final int LB_EXPSEQ = 2;
	public static final int LB_FLOAT = 3;
	public static final int LB_INTEGER = 4;
	public static final int LB_NOBREAK = 5;
	public static final int LB_RATIONAL = 6;
	public static final int LB_SUM = 7;
	public static final int LB_STRING = 8;
	public static final int LB_POWER = 9;
	public static final int LB_PRODUCT = 10;
	public static final int LB_FUNC_CALL = 11;
	public static final int LB_SCI_NOT_FLOAT = 12;
	public static final int LB_BINOP = 13;
	public static final int LB_CENTRAL_GLYPH = 14;
	public static final int LB_ANNOTATED = 15;
	public static final int LB_PROC = 16;
	public static final int LB_PROC_STMT = 17;
	public static final int LB_UNARY = 18;
	public static final int LB_MULTILINE = 19;
	
	
	/**
	 * The names are loaded by reflection, so a renamed or moved class fails only at run time.
	 */
	static String[] linebreakerClasses = {
		"com.tallezo.client.prettyprinter.linebreaker.DefaultLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.BracketLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.ExpSeqLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.FloatLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.IntegerLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.NoBreakLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.RationalLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.SumLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.StringLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.PowerLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.ProductLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.FunctionLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.ScientificNotationLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.BinopLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.CentralGlyphLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.AnnotatedLayoutLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.ProcLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.ProcStmtLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.UnaryOperationLineBreaker",
		"com.tallezo.client.prettyprinter.linebreaker.MultilineTextLineBreaker"
	};

	// cache the line breakers to avoid wasting time
	static LineBreaker[] linebreakers = new LineBreaker[linebreakerClasses.length];

	/**
	 * Return an instance of the linebreaker.
	 * Note that these lineBreakers will only be created when they are requested for use
	 * @param type The index of the linebreaking algorithm to be used when breaking this row.
	 * @return LineBreaker The linebreaking algorithm object.
	 */
	public static LineBreaker newLineBreaker(int type) {
		LineBreaker result = null;

		// only valid indices are looked up
		if ((type >= 0) && (type < linebreakers.length)) {
			try {
				// One instance per type is created on first request and then shared by all
				// callers, so breakers must keep no per-call state.
				if (linebreakers[type] == null) {
					Class lbclass = Class.forName(linebreakerClasses[type]);
					// The class must be a LineBreaker with a public no-argument constructor.
					linebreakers[type] = (LineBreaker) lbclass.newInstance();
				}

			} catch (Exception e) {
			}

			// If loading or construction threw, the slot stays null, null is returned, and the
			// next call tries again.
			result = linebreakers[type];
		}

		return result;
	}
}
