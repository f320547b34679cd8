package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagRenderContext;
import com.tallezo.mathdoc.controller.insert.WmiInsertMathMLCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTypeMKParser;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WmiIdentifierModel extends WmiAbstractMathTokenModel implements WmiMathModel 
{

	private static HashMap symbolMap = null;
	private static HashMap reverseSymbolMap = null;
	private static HashSet keywordStyleSet = null;
	private static boolean useItalics = true;
	
	private WmiMathSemantics semantics = null;
	private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

	static {
		buildSymbolMap();
		buildReverseSymbolMap();
	}

	public WmiIdentifierModel(WmiMathDocumentModel doc, String display, String semantics, WmiMathContext context, boolean containsOnlySymbols) {
        super(doc, semantics, context.createAttributes(getAppropriateAttributeCode(semantics, containsOnlySymbols)), context);
        setSemantics(IMPLIED_SEMANTICS);
	}
	
	public WmiIdentifierModel(WmiMathDocumentModel doc, String display, String semantics, WmiFontAttributeSet attributes, boolean containsOnlySymbols) {
		super(doc, semantics, attributes);
		setSemantics(IMPLIED_SEMANTICS);
	}
	
	public WmiIdentifierModel(WmiMathDocumentModel doc, String display, String semantics, WmiMathContext context, WmiFontAttributeSet attributes, boolean containsOnlySymbols) {
		super(doc, semantics, attributes, context);
		setSemantics(IMPLIED_SEMANTICS);
	}

	/**
	 * @see com.tallezo.mathdoc.model.WmiModel#toDag()
	 */
	public Dag toDag() throws WmiNoReadAccessException {
		return (semantics != null) ? semantics.toDag(this) : null;
	}
	
	/**
	 * @see com.tallezo.mathdoc.model.WmiModel#getTag()
	 */
	public WmiModelTag getTag() {
		return WmiModelTag.MATH_IDENTIFIER;
	}
	
	public void setSemantics(WmiMathSemantics semantics) {
		this.semantics = semantics;
	}
	
	public WmiMathSemantics getSemantics()
	{
		return this.semantics;
	}

	public boolean isCrossBoundarySubselectable() {
		return false;
	}

	public boolean isSubselectable() {
		return true;
	}

	public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
		return false;
	}

	/**
	 * creates a new, identical model that contains the text substring [offset, model.length]
	 *
	 * @param offset the offset to begin the substring
	 * @return the split model
	 */
	protected WmiTextModel createSubModel(int offset) throws WmiNoReadAccessException {
		WmiMathContext context = new WmiMathContext((WmiFontAttributeSet)getAttributes());
		context.setSplitModel(true);
		return new WmiIdentifierModel(getDocument(), getText().substring(offset), getText().substring(offset), context, 
									  (WmiFontAttributeSet)getAttributes(), false);
	}
		
	private static boolean isNullString(String s) {
		if (s == null || s.length() == 0 || s.charAt(0) == '\u0000') return true;
		return false;
	}

	/**
	 * Map a string in the document to a new string
	 * 
	 * @param name - string to be mapped
	 * @param context - context of identifier
	 * @param isEntityName - the string comes from a MathMl entity element
	 * @return the result of the mapping
	 */
	public static String mapString(String name, WmiMathContext context, boolean isEntityName) {
		if (name == null || name.length() <= 0 || !mayMapStringInContext(name, context, isEntityName)) {
			return name;
		}

		// examine prefix, if any, up to the first underscore
		int index = name.indexOf('_',1);
		String key = name;

		if (index >= 0) {
			key = name.substring(0,index);
		}

		String replacement = null;
		if (isEntityName) {
			String unicode = WmiMathEntityNameMapper.getUnicodeCharacterAsString(key);
			// try the unicode number
			if (isNullString(unicode) && key.startsWith("#")) {
				try {
					int i = -1;
					if (key.length() > 2 && key.charAt(1) == 'x')
						i = Integer.parseInt(key.substring(2), 16);
					else if (key.length() > 1)
						i = Integer.parseInt(key.substring(1));
					if (i != -1) {
						// the whole code point: a char cast cut one above U+FFFF to its low 16 bits
						String ch = Character.toString(i);
						// check for entity name
						key = WmiMathEntityNameMapper.getEntityName(ch.charAt(0));
						if (key != null) {
							unicode = WmiMathEntityNameMapper.getUnicodeCharacterAsString(key);
						} else {
							unicode = ch;
						}
					}
				} catch (IllegalArgumentException ex) {
					// ignore, keep key as it is
				}
			}

			if (!isNullString(unicode)) {
				// replacement for entity name
				replacement = unicode;
			} else if (WmiMathEntityNameMapper.isNonMarkingEntity(key)) {
				// entity name used to control layout
				name="";
			} else if (WmiMathEntityNameMapper.isEmptyEntity(key)) {
				// unassigned entity name
				name="";
			}
		} else {
			if (key.length() > 0 && key.charAt(key.length()-1) == '~') {
				// check for special case of id~
				replacement = (String)symbolMap.get(key.substring(0,key.length()-1));
				if (replacement != null)
					replacement += "~";
			} else if (key.length() > 0 && key.charAt(0) == '_') {
				// check for special case of _id
				replacement = (String)symbolMap.get(key.substring(1));
				if (replacement != null)
					replacement = "_" + replacement;
			} else {
				replacement = (String)symbolMap.get(key);
			}
		}
		if (replacement != null) {
			name = (index >= 0 ? replacement+name.substring(index+1) : replacement);
		}
		return name;
	}

	/**
	 * Check whether it is safe to map the symbol to a more accurate representation.
	 * Rules:
	 * 
	 * o  an identifier that is split over boundaries will not be mapped
	 * o  an identifier that is inside a procedure or module can only be mapped if 
	 *    it is obtained from an entity name
	 * o  any other identifier can be mapped
	 * 
	 * @param name - symbol to be mapped
	 * @param context - context of identifier
	 * @param isEntityName symbol generated from a math entity name
	 */
	public static boolean mayMapStringInContext(String name, WmiMathContext context, 
												boolean isEntityName) {
		boolean ok = true;
		if (context.isSplittingModel()) {
			// identifier split over boundaries is not mappable
			ok = false;
		} else if (context.useProcRules()) {
			// inside procedure or module, only allowed for entity names
			ok = isEntityName;
		}
		return ok;
	}
	
	/**
	 * Turns italic mode for identifiers on or off.
	 * 
	 * @param italics whether identifiers may be italic
	 */
	public static void setUseItalics(boolean italics){
		useItalics = italics;
	}
	
	/**
	 * We don't always want the start text boxes (the italic area) to 
	 * be italic, so use common functions and this will determine
	 * whether we should be or not
	 * 
	 * @param content
	 * @return the attribute code, 0 for italic, 1 otherwise
	 */
	public static int getAppropriateAttributeCode(String content, boolean containsOnlySymbols){
		int code = 0;

		if(containsOnlySymbols){
			// No need for italics if we just have a symbol and scripted items
			code = 1;
		}else {

			if (!useItalics) {
				code = 1;
			}else{
				// Check if they are keywordLike
				if (keywordStyleSet.contains(content)) {
					code = 1;
				}
			}
		}
		return code;
	}
	
	public boolean forceSave(Object key, Object value) {
		boolean save = false;
		
		if (key.toString().equals("italic")) {
			save = (value.toString().equals("false")) ? true : false; 
		}
		return save;
	}

	/**
	 * Map a unicode character to a symbol name.
	 * 
	 * @param unicode
	 * @return name if found or null
	 */
	public static String mapUnicodeToString(String unicode) {
		return (String)reverseSymbolMap.get(unicode);
	}

	/**
	 * Contents of symbol map here.
	 */
	private static void buildSymbolMap() {
	
		symbolMap = new HashMap();
	
		/* greek letters */
	
		symbolMap.put("alpha", "\u03B1");
		symbolMap.put("beta", "\u03B2");
		symbolMap.put("gamma", "\u03B3");
		symbolMap.put("delta", "\u03B4");
		symbolMap.put("epsilon", "\u03B5");
		symbolMap.put("zeta", "\u03B6");
		symbolMap.put("eta", "\u03B7");
		symbolMap.put("theta", "\u03B8");
		symbolMap.put("iota", "\u03B9");
		symbolMap.put("kappa", "\u03BA");
		symbolMap.put("lambda", "\u03BB");
		symbolMap.put("mu", "\u03BC");
		symbolMap.put("nu", "\u03BD");
		symbolMap.put("xi", "\u03BE");
		symbolMap.put("omicron", "\u03BF");
		symbolMap.put("pi", "\u03C0");
		symbolMap.put("rho", "\u03C1");
		symbolMap.put("sigma", "\u03C3");
		symbolMap.put("tau", "\u03C4");
		symbolMap.put("upsilon", "\u03C5");
		symbolMap.put("phi", "\u03C6");
		symbolMap.put("chi", "\u03C7");
		symbolMap.put("psi", "\u03C8");
		symbolMap.put("omega", "\u03C9");
	
		symbolMap.put("Alpha", "\u0391");
		symbolMap.put("Beta", "\u0392");
		symbolMap.put("Gamma", "\u0393");
		symbolMap.put("Delta", "\u0394");
		symbolMap.put("Epsilon", "\u0395");
		symbolMap.put("Zeta", "\u03B6");
		symbolMap.put("Eta", "\u0397");
		symbolMap.put("Theta", "\u0398");
		symbolMap.put("Iota", "\u0399");
		symbolMap.put("Kappa", "\u039A");
		symbolMap.put("Lambda", "\u039B");
		symbolMap.put("Mu", "\u039C");
		symbolMap.put("Nu", "\u039D");
		symbolMap.put("Xi", "\u039E");
		symbolMap.put("Omicron", "\u039F");
		symbolMap.put("Pi", "\u03C0");
		symbolMap.put("Rho", "\u03A1");
		symbolMap.put("Sigma", "\u03A3");
		symbolMap.put("Tau", "\u03A4");
		symbolMap.put("Upsilon", "\u03A5");
		symbolMap.put("Phi", "\u03A6");
		symbolMap.put("Psi", "\u03A8");
		symbolMap.put("Omega", "\u03A9");
	
		symbolMap.put("GAMMA", "\u0393");
		symbolMap.put("ZETA", "\u0396");
		symbolMap.put("PI", "\u03A0");
		symbolMap.put("CHI", "\u03A7");
	
		/* infinity */
	
		symbolMap.put("infinity", "\u221E");
		symbolMap.put("aleph", "\u2135");
	
		/* real and imaginary parts */
	
		symbolMap.put("Im", "\u2111");
		symbolMap.put("Re", "\u211C");
	
		/* other symbols */
	
		symbolMap.put("%?", "?");
	
	
		/**
		 * Identifiers that get the non-italic attribute code
		 */
		keywordStyleSet = new HashSet();
	
		//Greek letters and commonly used symbols.
		keywordStyleSet.add("&alpha;");
		keywordStyleSet.add("&beta;");
		keywordStyleSet.add("&gamma;");
		keywordStyleSet.add("&delta;");
		keywordStyleSet.add("&epsilon;");
		keywordStyleSet.add("&varepsilon;");
		keywordStyleSet.add("&zeta;");
		keywordStyleSet.add("&eta;");
		keywordStyleSet.add("&theta;");
		keywordStyleSet.add("&vartheta;");
		keywordStyleSet.add("&iota;");
		keywordStyleSet.add("&kappa;");
		keywordStyleSet.add("&varkappa;");
		keywordStyleSet.add("&lambda;");
		keywordStyleSet.add("&mu;");
		keywordStyleSet.add("&nu;");
		keywordStyleSet.add("&xi;");
		keywordStyleSet.add("&omicron;");
		keywordStyleSet.add("&pi;");
		keywordStyleSet.add("&varpi;");
		keywordStyleSet.add("&rho;");
		keywordStyleSet.add("&varrho;");
		keywordStyleSet.add("&sigma;");
		keywordStyleSet.add("&varsigma;");
		keywordStyleSet.add("&tau;");
		keywordStyleSet.add("&upsilon;");
		keywordStyleSet.add("&phi;");
		keywordStyleSet.add("&varphi;");
		keywordStyleSet.add("&chi;");
		keywordStyleSet.add("&psi;");
		keywordStyleSet.add("&omega;");
		keywordStyleSet.add("&Alpha;");
		keywordStyleSet.add("&Beta;");
		keywordStyleSet.add("&Gamma;");
		keywordStyleSet.add("&Delta;");
		keywordStyleSet.add("&Epsilon;");
		keywordStyleSet.add("&Zeta;");
		keywordStyleSet.add("&Eta;");
		keywordStyleSet.add("&Theta;");
		keywordStyleSet.add("&Iota;");
		keywordStyleSet.add("&Kappa;");
		keywordStyleSet.add("&Lambda;");
		keywordStyleSet.add("&Mu;");	
		keywordStyleSet.add("&Nu;");
		keywordStyleSet.add("&Xi;");
		keywordStyleSet.add("&Omicron;");
		keywordStyleSet.add("&Pi;");
		keywordStyleSet.add("&Rho;");
		keywordStyleSet.add("&Sigma;");
		keywordStyleSet.add("&Tau;");
		keywordStyleSet.add("&Upsi;");
		keywordStyleSet.add("&Upsilon;");
		keywordStyleSet.add("&Phi;");
		keywordStyleSet.add("&Chi;");
		keywordStyleSet.add("&Psi;");
		keywordStyleSet.add("&Omega;");
		keywordStyleSet.add("&complexes;");
		keywordStyleSet.add("&reals;"); 
		keywordStyleSet.add("&naturals;");
		keywordStyleSet.add("&rationals;");
		keywordStyleSet.add("&integers;");
		keywordStyleSet.add("&Re;");
		keywordStyleSet.add("&Im;");
		keywordStyleSet.add("&infin;");
		keywordStyleSet.add("&aleph;");
		// Function names and plain Greek letter names
		keywordStyleSet.add("And");
		keywordStyleSet.add("abs");
		keywordStyleSet.add("AiryAi");
		keywordStyleSet.add("AiryAiZeros");
		keywordStyleSet.add("AiryBi");
		keywordStyleSet.add("AiryBiZeros");
		// Both lowercase and capitalized forms are listed
		keywordStyleSet.add("alpha");
		keywordStyleSet.add("Alpha");
		keywordStyleSet.add("AngerJ");
		keywordStyleSet.add("arccos");
		keywordStyleSet.add("arccosh");
		keywordStyleSet.add("arccot");
		keywordStyleSet.add("arccoth");
		keywordStyleSet.add("arccsc");
		keywordStyleSet.add("arccsch");
		keywordStyleSet.add("arcsec");
		keywordStyleSet.add("arcsech");
		keywordStyleSet.add("arcsin");
		keywordStyleSet.add("arcsinh");
		keywordStyleSet.add("arctan");
		keywordStyleSet.add("arctanh");
		keywordStyleSet.add("argument");
		keywordStyleSet.add("bernoulli");
		keywordStyleSet.add("BesselI");
		keywordStyleSet.add("BesselIZeros");
		keywordStyleSet.add("BesselJ");
		keywordStyleSet.add("BesselJZeros");
		keywordStyleSet.add("BesselK");
		keywordStyleSet.add("BesselKZeros");
		keywordStyleSet.add("BesselY");
		keywordStyleSet.add("BesselYZeros");
		keywordStyleSet.add("Beta");
		keywordStyleSet.add("beta");
		keywordStyleSet.add("Beta");
		keywordStyleSet.add("binomial");
		keywordStyleSet.add("ceil");
		keywordStyleSet.add("ChebyshevT");
		keywordStyleSet.add("ChebyshevU");
		keywordStyleSet.add("Chi");
		keywordStyleSet.add("chi");
		keywordStyleSet.add("CHI");
		keywordStyleSet.add("Ci");
		keywordStyleSet.add("cos");
		keywordStyleSet.add("cosh");
		keywordStyleSet.add("cot");
		keywordStyleSet.add("coth");
		keywordStyleSet.add("CoulombF");
		keywordStyleSet.add("csc");
		keywordStyleSet.add("csch");
		keywordStyleSet.add("csgn");
		keywordStyleSet.add("CylinderD");
		keywordStyleSet.add("CylinderU");
		keywordStyleSet.add("CylinderV");
		keywordStyleSet.add("D");
		keywordStyleSet.add("dawson");
		keywordStyleSet.add("delta");
		keywordStyleSet.add("Delta");
		keywordStyleSet.add("dilog");
		keywordStyleSet.add("Dirac");
		keywordStyleSet.add("doublefactorial");
		keywordStyleSet.add("Ei");
		keywordStyleSet.add("EllipticCE");
		keywordStyleSet.add("EllipticCK");
		keywordStyleSet.add("EllipticCPi");
		keywordStyleSet.add("EllipticE");
		keywordStyleSet.add("EllipticF");
		keywordStyleSet.add("EllipticK");
		keywordStyleSet.add("EllipticModulus");
		keywordStyleSet.add("EllipticNome");
		keywordStyleSet.add("EllipticPi");
		keywordStyleSet.add("epsilon");
		keywordStyleSet.add("Epsilon");
		keywordStyleSet.add("erf");
		keywordStyleSet.add("erfc");
		keywordStyleSet.add("erfi");
		keywordStyleSet.add("eta");
		keywordStyleSet.add("Eta");
		keywordStyleSet.add("euler");
		keywordStyleSet.add("exp");
		keywordStyleSet.add("factorial");
		keywordStyleSet.add("floor");
		keywordStyleSet.add("frac");
		keywordStyleSet.add("FresnelC");
		keywordStyleSet.add("Fresnelf");
		keywordStyleSet.add("Fresnelg");
		keywordStyleSet.add("FresnelS");
		keywordStyleSet.add("GAMMA");
		keywordStyleSet.add("gamma");
		keywordStyleSet.add("Gamma");
		keywordStyleSet.add("GaussAGM");
		keywordStyleSet.add("GegenbauerC");
		keywordStyleSet.add("HankelH1");
		keywordStyleSet.add("HankelH2");
		keywordStyleSet.add("harmonic");
		keywordStyleSet.add("Heaviside");
		keywordStyleSet.add("HermiteH");
		keywordStyleSet.add("HeunB");
		keywordStyleSet.add("HeunBPrime");
		keywordStyleSet.add("HeunC");
		keywordStyleSet.add("HeunCPrime");
		keywordStyleSet.add("HeunD");
		keywordStyleSet.add("HeunDPrime");
		keywordStyleSet.add("HeunG");
		keywordStyleSet.add("HeunGPrime");
		keywordStyleSet.add("HeunT");
		keywordStyleSet.add("HeunTPrime");
		keywordStyleSet.add("Hypergeom");
		keywordStyleSet.add("hypergeom");
		keywordStyleSet.add("ilog");
		keywordStyleSet.add("ilog10");
		keywordStyleSet.add("ilog2");
		keywordStyleSet.add("Im");
		keywordStyleSet.add("InverseJacobiAM");
		keywordStyleSet.add("InverseJacobiCD");
		keywordStyleSet.add("InverseJacobiCN");
		keywordStyleSet.add("InverseJacobiCS");
		keywordStyleSet.add("InverseJacobiDC");
		keywordStyleSet.add("InverseJacobiDN");
		keywordStyleSet.add("InverseJacobiDS");
		keywordStyleSet.add("InverseJacobiNC");
		keywordStyleSet.add("InverseJacobiND");
		keywordStyleSet.add("InverseJacobiNS");
		keywordStyleSet.add("InverseJacobiSC");
		keywordStyleSet.add("InverseJacobiSD");
		keywordStyleSet.add("InverseJacobiSN");
		keywordStyleSet.add("iota");
		keywordStyleSet.add("Iota");
		keywordStyleSet.add("JacobiAM");
		keywordStyleSet.add("JacobiCD");
		keywordStyleSet.add("JacobiCN");
		keywordStyleSet.add("JacobiCS");
		keywordStyleSet.add("JacobiDC");
		keywordStyleSet.add("JacobiDN");
		keywordStyleSet.add("JacobiDS");
		keywordStyleSet.add("JacobiNC");
		keywordStyleSet.add("JacobiND");
		keywordStyleSet.add("JacobiNS");
		keywordStyleSet.add("JacobiP");
		keywordStyleSet.add("JacobiSC");
		keywordStyleSet.add("JacobiSD");
		keywordStyleSet.add("JacobiSN");
		keywordStyleSet.add("JacobiTheta1");
		keywordStyleSet.add("JacobiTheta2");
		keywordStyleSet.add("JacobiTheta3");
		keywordStyleSet.add("JacobiTheta4");
		keywordStyleSet.add("JacobiZeta");
		keywordStyleSet.add("kappa");
		keywordStyleSet.add("Kappa");
		keywordStyleSet.add("KelvinBei");
		keywordStyleSet.add("KelvinBer");
		keywordStyleSet.add("KelvinHei");
		keywordStyleSet.add("KelvinHer");
		keywordStyleSet.add("KelvinKei");
		keywordStyleSet.add("KelvinKer");
		keywordStyleSet.add("KummerM");
		keywordStyleSet.add("KummerU");
		keywordStyleSet.add("LaguerreL");
		keywordStyleSet.add("lambda");
		keywordStyleSet.add("Lambda");
		keywordStyleSet.add("LambertW");
		keywordStyleSet.add("LegendreP");
		keywordStyleSet.add("LegendreQ");
		keywordStyleSet.add("LerchPhi");
		keywordStyleSet.add("Li");
		keywordStyleSet.add("lim");
		keywordStyleSet.add("ln");
		keywordStyleSet.add("lnGAMMA");
		keywordStyleSet.add("log");
		keywordStyleSet.add("log10");
		keywordStyleSet.add("LommelS1");
		keywordStyleSet.add("LommelS2");
		keywordStyleSet.add("MathieuA");
		keywordStyleSet.add("MathieuB");
		keywordStyleSet.add("MathieuC");
		keywordStyleSet.add("MathieuCE");
		keywordStyleSet.add("MathieuCEPrime");
		keywordStyleSet.add("MathieuCPrime");
		keywordStyleSet.add("MathieuExponent");
		keywordStyleSet.add("MathieuFloquet");
		keywordStyleSet.add("MathieuFloquetPrime");
		keywordStyleSet.add("MathieuS");
		keywordStyleSet.add("MathieuSE");
		keywordStyleSet.add("MathieuSEPrime");
		keywordStyleSet.add("MathieuSPrime");
		keywordStyleSet.add("max");
		keywordStyleSet.add("MeijerG");
		keywordStyleSet.add("min");
		keywordStyleSet.add("mu");
		keywordStyleSet.add("Mu");
		keywordStyleSet.add("Not");
		keywordStyleSet.add("nu");
		keywordStyleSet.add("Nu");
		keywordStyleSet.add("O");
		keywordStyleSet.add("Omega");
		keywordStyleSet.add("omega");
		keywordStyleSet.add("omicron");
		keywordStyleSet.add("Omicron");
		keywordStyleSet.add("Or");
		keywordStyleSet.add("phi");
		keywordStyleSet.add("Phi");
		keywordStyleSet.add("pi");
		keywordStyleSet.add("Pi");
		keywordStyleSet.add("PI");
		keywordStyleSet.add("pochhammer");
		keywordStyleSet.add("polar");
		keywordStyleSet.add("polylog");
		keywordStyleSet.add("Psi");
		keywordStyleSet.add("psi");
		keywordStyleSet.add("Psi");
		keywordStyleSet.add("Re");
		keywordStyleSet.add("rho");
		keywordStyleSet.add("Rho");
		keywordStyleSet.add("RiemannTheta");
		keywordStyleSet.add("RootOf");
		keywordStyleSet.add("round");
		keywordStyleSet.add("sec");
		keywordStyleSet.add("sech");
		keywordStyleSet.add("Shi");
		keywordStyleSet.add("Si");
		keywordStyleSet.add("sigma");
		keywordStyleSet.add("Sigma");
		keywordStyleSet.add("signum");
		keywordStyleSet.add("sin");
		keywordStyleSet.add("sinh");
		keywordStyleSet.add("SphericalY");
		keywordStyleSet.add("sqrt");
		keywordStyleSet.add("Ssi");
		keywordStyleSet.add("stirling1");
		keywordStyleSet.add("stirling2");
		keywordStyleSet.add("StruveH");
		keywordStyleSet.add("StruveL");
		keywordStyleSet.add("surd");
		keywordStyleSet.add("tan");
		keywordStyleSet.add("tanh");
		keywordStyleSet.add("tau");
		keywordStyleSet.add("Tau");
		keywordStyleSet.add("theta");
		keywordStyleSet.add("Theta");
		keywordStyleSet.add("trunc");
		keywordStyleSet.add("upsilon");
		keywordStyleSet.add("Upsilon");
		keywordStyleSet.add("WeberE");
		keywordStyleSet.add("WeierstrassP");
		keywordStyleSet.add("WeierstrassPPrime");
		keywordStyleSet.add("WeierstrassSigma");
		keywordStyleSet.add("WeierstrassZeta");
		keywordStyleSet.add("WhittakerM");
		keywordStyleSet.add("WhittakerW");
		keywordStyleSet.add("Wrightomega");
		keywordStyleSet.add("xi");
		keywordStyleSet.add("Xi");
		keywordStyleSet.add("zeta");
		keywordStyleSet.add("Zeta");
		keywordStyleSet.add("ZETA");
	}


	/**
	 * All symbols, mapped in the reverse direction
	 */
	private static void buildReverseSymbolMap() {

		reverseSymbolMap = new HashMap();

		Set keys = symbolMap.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			String key = (String)it.next();
			String value = (String)symbolMap.get(key);
			reverseSymbolMap.put(value,key);
		}
		// add exceptions here, for characters shared by several names
		reverseSymbolMap.put("\u0393","GAMMA");
		reverseSymbolMap.put("\u03B6","Zeta");
		reverseSymbolMap.put("\u03C0","Pi");
	
	}
	
	// Builds identifier models from name dags and converts them back.
	public static class WmiNameBuilder implements WmiRenderContextAwareBuilder,
													WmiMathModelBuilder,
													WmiMathSemantics {
		private static final int NO_SHOW = 0;
		private static final int SHOW_TILDE = 1;
		private static final int SHOW_AFTER = 2;
		private static final int ASSUME_DEFAULT = SHOW_TILDE;
		private boolean suppressAssumptionAnnotation = false;
		private boolean showAssumptionSummary = false;
		private static final String ASSUMPTION_MARKER = "~";
		private static int markerLength = ASSUMPTION_MARKER.length();
		
		private static final Pattern variablDelimPattern = Pattern.compile("__([a-zA-Z0-9]+)__");

		public WmiMathModel createModel(Dag dag,
				WmiMathDocumentModel docModel,
				WmiMathContext context) {
			WmiMathModel model = null;

			// if symbol is a single operator, wrap it in quotes
			String name = dag.getData();
			if (name.length() == 1 && MathTokenizer.containsOperator(name) && !name.startsWith("`")) {
				name = "`" + name + "`";
			}

			// Should we turn the trailing tilde into an assumed statement?
			if(suppressAssumptionAnnotation) {
				if (name.endsWith(ASSUMPTION_MARKER)) {
					name = name.substring(0, name.length() - markerLength);
					if(showAssumptionSummary) {
						// the tilde is not shown, but the name is
						// recorded in the assumption summary
						context.makeAssumption(name);
					}
				}
			}

			// In render mode 1, strip the double underscore delimiters
			// around alphanumeric variable names: __f__ -> f
			if (context.getRenderMode() == 1
				&& name.indexOf("__") >= 0) {
				StringBuffer newContentsBuff = new StringBuffer();
				Matcher variableDelimMatcher = variablDelimPattern.matcher(name);
				while (variableDelimMatcher.find()) {
					String taskVariable = variableDelimMatcher.group(1);
					variableDelimMatcher.appendReplacement(newContentsBuff, taskVariable);
				}
				variableDelimMatcher.appendTail(newContentsBuff);
				name = newContentsBuff.toString();
			}

			// support for type/mk.mpl
			String mathml = WmiTypeMKParser.parse(name);
			if (mathml != null) {
				try {
					model = WmiInsertMathMLCommand.convertMathMLToModel(mathml, docModel, context);
				} catch (WmiNoWriteAccessException ex) {
					WmiErrorLog.log(ex);
				} catch (WmiNoReadAccessException ex) {
					WmiErrorLog.log(ex);
				}
				if (model == null) {
					model = WmiMathFactory.createMathIdentifierToken(docModel, name, context);
				}
			} else {
				model = WmiMathFactory.createMathIdentifierToken(docModel, name, context);
			}

			model.setSemantics(this);
			return model;
		}


		/**
		 * Returns a symbol DAG holding the semantic label of the identifier.
		 */
		public Dag toDag(WmiMathModel model) {
			Dag dag = null;

			if (model instanceof WmiIdentifierModel) {
				WmiIdentifierModel identifierModel = (WmiIdentifierModel)model;

				String label = identifierModel.getSemanticLabel();

				dag = Dag.createDag(MapleNumbers.NAME_CASE, null, label, false);
			} else {
				System.out.println("unexpected model type");
			}
			return dag;
		}

		public void updateContext(DagRenderContext context) {
			int showAssumedValue = context.getInterfaceProperty("showassumed", ASSUME_DEFAULT);
			suppressAssumptionAnnotation = showAssumedValue == NO_SHOW || showAssumedValue == SHOW_AFTER;
			showAssumptionSummary = showAssumedValue == SHOW_AFTER;
		}
	}
}
