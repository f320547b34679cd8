/*
 * Defines a fixed set of tag objects, each wrapping one MathML element name as a lowercase string.
 * Every public static final constant is built once, in declaration order, when the class is first
 * initialized, and the constructor only hands its string to WmiModelTag. Presentation markup names
 * come first and content markup names follow, grouped by the block comments. No two constants in
 * the file share a string, so each element name here maps to exactly one constant.
 */
package com.tallezo.mathdoc.model.mathml;

import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Tags for MathML element objects.
 */
public class WmiMathMLTag extends WmiModelTag {

	/**
	 * The constructor is public, so other code can create further tags. A new instance built from
	 * one of the strings below is a separate object from the matching constant; whether the two
	 * count as the same tag is decided by WmiModelTag, not here.
	 */
	public WmiMathMLTag(String tagID) {
		// The string goes to the base class unchanged, with no trimming, case folding or null
		// check in this class. The exact spelling and case written in each constant below is
		// therefore what the base class receives.
		super(tagID);
	}	

	/*Presentation Markup Elements*/
	
	/*top-level*/
	public static final WmiMathMLTag MATH = new WmiMathMLTag("math");
    
    /*token-elements*/
    public static final WmiMathMLTag MI = new WmiMathMLTag("mi");
    /**
     * MN, MO and MTEXT join MI as leaf elements of presentation markup. The strings follow MathML
     * names exactly because XML element names are case sensitive, so "MI" in upper case would not
     * match.
     */
    public static final WmiMathMLTag MN = new WmiMathMLTag("mn");
    public static final WmiMathMLTag MO = new WmiMathMLTag("mo");
    public static final WmiMathMLTag MTEXT = new WmiMathMLTag("mtext");
    public static final WmiMathMLTag MSPACE = new WmiMathMLTag("mspace");
    public static final WmiMathMLTag MS = new WmiMathMLTag("ms");
    public static final WmiMathMLTag MGLYPH = new WmiMathMLTag("mglyph");
    
    /*layout schemata*/
    public static final WmiMathMLTag MROW = new WmiMathMLTag("mrow");
    /**
     * In MathML, MFRAC expects exactly two children, numerator then denominator, and MROOT expects
     * base then index. Child order matters for these tags, unlike MROW, which takes any number of
     * children in reading order.
     */
    public static final WmiMathMLTag MFRAC = new WmiMathMLTag("mfrac");
    public static final WmiMathMLTag MSQRT = new WmiMathMLTag("msqrt");
    public static final WmiMathMLTag MROOT = new WmiMathMLTag("mroot");
    public static final WmiMathMLTag MSTYLE = new WmiMathMLTag("mstyle");
    public static final WmiMathMLTag MERROR = new WmiMathMLTag("merror");
    public static final WmiMathMLTag MPADDED = new WmiMathMLTag("mpadded");
    public static final WmiMathMLTag MPHANTOM = new WmiMathMLTag("mphantom");
    public static final WmiMathMLTag MFENCED = new WmiMathMLTag("mfenced");
    public static final WmiMathMLTag MENCLOSE = new WmiMathMLTag("menclose");
    
    /*script and limit schemata*/
    public static final WmiMathMLTag MSUB = new WmiMathMLTag("msub");
    /**
     * MSUB and MSUP take a base and one script, while MSUBSUP takes a base, a subscript and a
     * superscript, in that order.
     */
    public static final WmiMathMLTag MSUP = new WmiMathMLTag("msup");
    public static final WmiMathMLTag MSUBSUP = new WmiMathMLTag("msubsup");
    public static final WmiMathMLTag MUNDER = new WmiMathMLTag("munder");
    public static final WmiMathMLTag MOVER = new WmiMathMLTag("mover");
    public static final WmiMathMLTag MUNDEROVER = new WmiMathMLTag("munderover");
    /**
     * MMULTISCRIPTS takes a base followed by subscript and superscript pairs. MPRESCRIPTS marks
     * where the pairs written before the base begin.
     */
    public static final WmiMathMLTag MMULTISCRIPTS = new WmiMathMLTag("mmultiscripts");
    public static final WmiMathMLTag MSCRIPTS = new WmiMathMLTag("mscripts");
    public static final WmiMathMLTag MPRESCRIPTS = new WmiMathMLTag("mprescripts");
    /**
     * The constant is named MNONE, but its string is "none" with no m prefix, matching the MathML
     * element that fills an empty script slot. Any lookup by string must use "none".
     */
    public static final WmiMathMLTag MNONE = new WmiMathMLTag("none");
    
    /*tables and matrices*/
    public static final WmiMathMLTag MTABLE = new WmiMathMLTag("mtable");
    /**
     * MTR and MLABELEDTR are rows inside MTABLE, and MTD is one cell inside a row. In MathML,
     * MLABELEDTR carries its label as the first child, before its cells.
     */
    public static final WmiMathMLTag MTR = new WmiMathMLTag("mtr");
    public static final WmiMathMLTag MLABELEDTR = new WmiMathMLTag("mlabeledtr");
    public static final WmiMathMLTag MTD = new WmiMathMLTag("mtd");
    
    /*elementary maths in tables*/
    public static final WmiMathMLTag MALIGNGROUP = new WmiMathMLTag("maligngroup");
    /**
     * Alignment markers go inside table cells so that parts of different rows can line up with
     * each other.
     */
    public static final WmiMathMLTag MALIGNMARK = new WmiMathMLTag("malignmark");
    
    /*enlivening expressions*/
    public static final WmiMathMLTag MACTION = new WmiMathMLTag("maction");
    
    
    /*Content Markup Elements*/
    
    /*token elements*/
    public static final WmiMathMLTag CN = new WmiMathMLTag("cn");
    /**
     * Content markup starts here. SEP splits the text of a CN number into parts; for example, a
     * rational one half is a CN holding 1, then SEP, then 2.
     */
    public static final WmiMathMLTag SEP = new WmiMathMLTag("sep");
    public static final WmiMathMLTag CI = new WmiMathMLTag("ci");
    public static final WmiMathMLTag CSYMBOL = new WmiMathMLTag("csymbol");
    
    /*expression grouping*/
    public static final WmiMathMLTag DECLARE = new WmiMathMLTag("declare");
    /**
     * APPLY holds an operator followed by its arguments, with the operator first. For example,
     * APPLY with PLUS, CI x and CN 1 reads as x + 1.
     */
    public static final WmiMathMLTag APPLY = new WmiMathMLTag("apply");
    public static final WmiMathMLTag RELN = new WmiMathMLTag("reln");
    
    /*symbolic constructors*/
    public static final WmiMathMLTag BVAR = new WmiMathMLTag("bvar");
    /**
     * BVAR names a bound variable, and DEGREE gives an order such as the 2 in a second derivative
     * or the n in an nth root.
     */
    public static final WmiMathMLTag DEGREE = new WmiMathMLTag("degree");
    public static final WmiMathMLTag LAMBDA = new WmiMathMLTag("lambda");
    
    /*elementary arithmetics functions*/
    public static final WmiMathMLTag MAX = new WmiMathMLTag("max");
    /**
     * MAX, MIN and GCD take any number of arguments inside APPLY, while REM takes exactly two, the
     * dividend and the divisor.
     */
    public static final WmiMathMLTag MIN = new WmiMathMLTag("min");
    public static final WmiMathMLTag REM = new WmiMathMLTag("rem");
    public static final WmiMathMLTag GCD = new WmiMathMLTag("gcd");
    
    /*complex numbers handling functions*/
    public static final WmiMathMLTag ARG = new WmiMathMLTag("arg");
    public static final WmiMathMLTag REAL = new WmiMathMLTag("real");
    public static final WmiMathMLTag IMAGINARY = new WmiMathMLTag("imaginary");
    
    /*number theory functions*/
    public static final WmiMathMLTag LCM = new WmiMathMLTag("lcm");
    
    /*elementary and algebraic functions*/
    public static final WmiMathMLTag INT = new WmiMathMLTag("int");
    /**
     * These function names appear as the first child of APPLY. The natural logarithm is the
     * separate string "ln" further down, distinct from LOG, which accepts a LOGBASE.
     */
    public static final WmiMathMLTag SIN = new WmiMathMLTag("sin");
    public static final WmiMathMLTag COS = new WmiMathMLTag("cos");
    public static final WmiMathMLTag TAN = new WmiMathMLTag("tan");
    public static final WmiMathMLTag SEC = new WmiMathMLTag("sec");
    public static final WmiMathMLTag CSC = new WmiMathMLTag("csc");
    public static final WmiMathMLTag COT = new WmiMathMLTag("cot");
    public static final WmiMathMLTag SINH = new WmiMathMLTag("sinh");
    public static final WmiMathMLTag COSH = new WmiMathMLTag("cosh");
    public static final WmiMathMLTag TANH = new WmiMathMLTag("tanh");
    public static final WmiMathMLTag SECH = new WmiMathMLTag("sech");
    public static final WmiMathMLTag CSCH = new WmiMathMLTag("csch");
    public static final WmiMathMLTag COTH = new WmiMathMLTag("coth");
    public static final WmiMathMLTag ARCSIN = new WmiMathMLTag("arcsin");
    public static final WmiMathMLTag ARCCOS = new WmiMathMLTag("arccos");
    public static final WmiMathMLTag ARCTAN = new WmiMathMLTag("arctan");
    public static final WmiMathMLTag ARCCOSH = new WmiMathMLTag("arccosh");
    public static final WmiMathMLTag ARCCOT = new WmiMathMLTag("arccot");
    public static final WmiMathMLTag ARCCOTH = new WmiMathMLTag("arccoth");
    public static final WmiMathMLTag ARCCSC = new WmiMathMLTag("arccsc");
    public static final WmiMathMLTag ARCCSCH = new WmiMathMLTag("arccsch");
    public static final WmiMathMLTag ARCSEC = new WmiMathMLTag("arcsec");
    public static final WmiMathMLTag ARCSECH = new WmiMathMLTag("arcsech");
    public static final WmiMathMLTag ARCSINH = new WmiMathMLTag("arcsinh");
    public static final WmiMathMLTag ARCTANH = new WmiMathMLTag("arctanh");
    public static final WmiMathMLTag LN = new WmiMathMLTag("ln");
    
    /*vector calculus functions*/
    public static final WmiMathMLTag CURL = new WmiMathMLTag("curl");
    /**
     * The vector calculus operators each apply to one field argument, for example GRAD of a scalar
     * function f.
     */
    public static final WmiMathMLTag DIVERGENCE = new WmiMathMLTag("divergence");
    public static final WmiMathMLTag GRAD = new WmiMathMLTag("grad");
    public static final WmiMathMLTag LAPLACIAN = new WmiMathMLTag("laplacian");
    
    /*rounding functions*/
    public static final WmiMathMLTag ABS = new WmiMathMLTag("abs");
    public static final WmiMathMLTag FLOOR = new WmiMathMLTag("floor");
    public static final WmiMathMLTag CEILING = new WmiMathMLTag("ceiling");

    /*mechanics functions*/
    public static final WmiMathMLTag MOMENT = new WmiMathMLTag("moment");
    public static final WmiMathMLTag MOMENTABOUT = new WmiMathMLTag("momentabout");

    /*functional operators*/
    public static final WmiMathMLTag COMPOSE = new WmiMathMLTag("compose");

    /*arithmetic operators*/
    
    /*Basic*/
    public static final WmiMathMLTag QUOTIENT = new WmiMathMLTag("quotient");
    /**
     * In MathML, MINUS takes one argument for negation or two for subtraction, and QUOTIENT takes
     * exactly two.
     */
    public static final WmiMathMLTag MINUS = new WmiMathMLTag("minus");
    public static final WmiMathMLTag PLUS = new WmiMathMLTag("plus");
    public static final WmiMathMLTag TIMES = new WmiMathMLTag("times");
    
    /*Logical*/
    public static final WmiMathMLTag AND = new WmiMathMLTag("and");
    public static final WmiMathMLTag OR = new WmiMathMLTag("or");
    public static final WmiMathMLTag XOR = new WmiMathMLTag("xor");
    public static final WmiMathMLTag IMPLIES = new WmiMathMLTag("implies");
    
    /*Relations*/
    public static final WmiMathMLTag EQ = new WmiMathMLTag("eq");
    /**
     * Relations go inside APPLY in the same way as operators; EQ with CI a and CI b reads as a =
     * b.
     */
    public static final WmiMathMLTag NEQ = new WmiMathMLTag("neq");
    public static final WmiMathMLTag GT = new WmiMathMLTag("gt");
    public static final WmiMathMLTag LT = new WmiMathMLTag("lt");
    public static final WmiMathMLTag GEQ = new WmiMathMLTag("geq");
    public static final WmiMathMLTag LEQ = new WmiMathMLTag("leq");
    public static final WmiMathMLTag EQUIVALENT = new WmiMathMLTag("equivalent");
    public static final WmiMathMLTag APPROX = new WmiMathMLTag("approx");
    public static final WmiMathMLTag FACTOROF = new WmiMathMLTag("factorof");
    
    /*set operators*/
    public static final WmiMathMLTag UNION = new WmiMathMLTag("union");
    /**
     * The set operators combine or compare SET values. CARD gives the size of a single set.
     */
    public static final WmiMathMLTag INTERSECT = new WmiMathMLTag("intersect");
    public static final WmiMathMLTag IN = new WmiMathMLTag("in");
    public static final WmiMathMLTag NOTIN = new WmiMathMLTag("notin");
    public static final WmiMathMLTag SUBSET = new WmiMathMLTag("subset");
    public static final WmiMathMLTag PRSUBSET = new WmiMathMLTag("prsubset");
    public static final WmiMathMLTag NOTSUBSET = new WmiMathMLTag("notsubset");
    public static final WmiMathMLTag NOTPRSUBSET = new WmiMathMLTag("notprsubset");
    public static final WmiMathMLTag SETDIFF = new WmiMathMLTag("setdiff");
    public static final WmiMathMLTag CARD = new WmiMathMLTag("card");
    public static final WmiMathMLTag CARTESIANPRODUCT = new WmiMathMLTag("cartesianproduct");
    
    /*quantifiers and other operators*/
    public static final WmiMathMLTag FACTORIAL = new WmiMathMLTag("factorial");
    public static final WmiMathMLTag EXISTS = new WmiMathMLTag("exists");
    public static final WmiMathMLTag FORALL = new WmiMathMLTag("forall");
    public static final WmiMathMLTag NOT = new WmiMathMLTag("not");
    /**
     * The constant is named IDENTITY, but its string is the shorter "ident", the MathML element
     * name.
     */
    public static final WmiMathMLTag IDENTITY = new WmiMathMLTag("ident");
    
    /*types of numbers*/
    public static final WmiMathMLTag INTEGERS = new WmiMathMLTag("integers");
    /**
     * The number types and the constants below are empty elements that stand for a fixed value and
     * take no children.
     */
    public static final WmiMathMLTag REALS = new WmiMathMLTag("reals");
    public static final WmiMathMLTag RATIONALS = new WmiMathMLTag("rationals");
    public static final WmiMathMLTag NATURALNUMBERS = new WmiMathMLTag("naturalnumbers");
    public static final WmiMathMLTag COMPLEXES = new WmiMathMLTag("complexes");
    public static final WmiMathMLTag PRIMES = new WmiMathMLTag("primes");
    
    /*common mathematical constants*/
    public static final WmiMathMLTag EXPONENTIALE = new WmiMathMLTag("exponentiale");
    public static final WmiMathMLTag IMAGINARYI = new WmiMathMLTag("imaginaryi");
    public static final WmiMathMLTag NOTANUMBER = new WmiMathMLTag("notanumber");

    /*common logical constants*/
    public static final WmiMathMLTag TRUE = new WmiMathMLTag("true");
    public static final WmiMathMLTag FALSE = new WmiMathMLTag("false");
    
    /*common set constants*/
    public static final WmiMathMLTag EMPTYSET = new WmiMathMLTag("emptyset");
    
    /*other mathematical constants*/
    public static final WmiMathMLTag PI = new WmiMathMLTag("pi");
    /**
     * PI, EULERGAMMA and INFINITY are empty elements like the constants above them.
     */
    public static final WmiMathMLTag EULERGAMMA = new WmiMathMLTag("eulergamma");
    public static final WmiMathMLTag INFINITY = new WmiMathMLTag("infinity");
    
    /*interval, list and set constructors*/
    public static final WmiMathMLTag INTERVAL = new WmiMathMLTag("interval");
    /**
     * INTERVAL takes two endpoints; for example, INTERVAL with CN 0 and CN 1 is the range from 0
     * to 1. LIST and SET take any number of members.
     */
    public static final WmiMathMLTag LIST = new WmiMathMLTag("list");
    public static final WmiMathMLTag SET = new WmiMathMLTag("set");
    
    /*Arithmetic, Algebra and Logic*/
    public static final WmiMathMLTag INVERSE = new WmiMathMLTag("inverse");
    /**
     * INVERSE and TRANSPOSE each take one argument, and POWER takes a base then an exponent.
     */
    public static final WmiMathMLTag POWER = new WmiMathMLTag("power");
    public static final WmiMathMLTag EXP = new WmiMathMLTag("exp");
    public static final WmiMathMLTag TRANSPOSE = new WmiMathMLTag("transpose");
    
    /*Calculus and Vector Calculus*/
    public static final WmiMathMLTag CONDITION = new WmiMathMLTag("condition");
    /**
     * CONDITION restricts a bound variable, and LOWLIMIT and UPLIMIT give bounds. For example, the
     * integral of x from 0 to 1 is APPLY of INT with BVAR x, LOWLIMIT 0, UPLIMIT 1 and CI x, with
     * the integrand last.
     */
    public static final WmiMathMLTag DIVIDE = new WmiMathMLTag("divide");
    public static final WmiMathMLTag ROOT = new WmiMathMLTag("root");
    public static final WmiMathMLTag CONJUGATE = new WmiMathMLTag("conjugate");
    public static final WmiMathMLTag DIFF = new WmiMathMLTag("diff");
    public static final WmiMathMLTag PARTIALDIFF = new WmiMathMLTag("partialdiff");
    public static final WmiMathMLTag LOWLIMIT = new WmiMathMLTag("lowlimit");
    public static final WmiMathMLTag UPLIMIT = new WmiMathMLTag("uplimit");
    public static final WmiMathMLTag LIMIT = new WmiMathMLTag("limit");
    /**
     * TENDSTO appears inside LIMIT, inside a CONDITION, to state what the bound variable
     * approaches.
     */
    public static final WmiMathMLTag TENDSTO = new WmiMathMLTag("tendsto");

    /*logarithms and statistics*/
    public static final WmiMathMLTag LOG = new WmiMathMLTag("log");
    /**
     * LOGBASE gives the base for LOG; for example, APPLY of LOG with LOGBASE 2 and CN 8 is log
     * base 2 of 8. Without it, the base is 10.
     */
    public static final WmiMathMLTag LOGBASE = new WmiMathMLTag("logbase");
    public static final WmiMathMLTag MEAN = new WmiMathMLTag("mean");
    public static final WmiMathMLTag SDEV = new WmiMathMLTag("sdev");
    public static final WmiMathMLTag VARIANCE = new WmiMathMLTag("variance");
    public static final WmiMathMLTag MEDIAN = new WmiMathMLTag("median");
    public static final WmiMathMLTag MODE = new WmiMathMLTag("mode");
    
    /*Linear Algebra*/
    public static final WmiMathMLTag VECTOR = new WmiMathMLTag("vector");
    /**
     * MATRIX holds MATRIXROW children, each listing the entries of one row in column order.
     */
    public static final WmiMathMLTag MATRIX = new WmiMathMLTag("matrix");
    public static final WmiMathMLTag MATRIXROW = new WmiMathMLTag("matrixrow");
    public static final WmiMathMLTag DETERMINANT = new WmiMathMLTag("determinant");
    
    /*Vector Calculus*/
    public static final WmiMathMLTag VECTORPRODUCT = new WmiMathMLTag("vectorproduct");
    /**
     * These products take two vector arguments, first then second, so their order affects the
     * result for VECTORPRODUCT.
     */
    public static final WmiMathMLTag SCALARPRODUCT = new WmiMathMLTag("scalarproduct");
    public static final WmiMathMLTag OUTERPRODUCT = new WmiMathMLTag("outerproduct");
    
    /*Selectors in vectors and matrixes*/
    public static final WmiMathMLTag SELECTOR = new WmiMathMLTag("selector");
    
    /*Functions in Sequences (and Series)*/
    public static final WmiMathMLTag FN = new WmiMathMLTag("fn");
    
    /*Iterated Operators*/
    public static final WmiMathMLTag PRODUCT = new WmiMathMLTag("product");
    /**
     * SUM and PRODUCT use BVAR with LOWLIMIT and UPLIMIT, or with CONDITION, in the same way as
     * INT.
     */
    public static final WmiMathMLTag SUM = new WmiMathMLTag("sum");
    
    /*annotation and semantics*/
    public static final WmiMathMLTag ANNOTATION = new WmiMathMLTag("annotation");
    /**
     * SEMANTICS wraps one expression, followed by ANNOTATION children holding text or
     * ANNOTATION_XML children holding markup.
     */
    public static final WmiMathMLTag SEMANTICS = new WmiMathMLTag("semantics");
    /**
     * The string contains a hyphen, while the Java name uses an underscore because a hyphen is not
     * allowed in an identifier.
     */
    public static final WmiMathMLTag ANNOTATION_XML = new WmiMathMLTag("annotation-xml");
}
