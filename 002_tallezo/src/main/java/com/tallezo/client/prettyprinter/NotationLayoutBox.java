/*
 * Turns notation type codes and free label text into leaf layout boxes for a pretty-printer,
 * choosing the display string and the font for each box. A static initializer runs once and fills
 * string tables indexed by type code, plus a set of names. The useInstalledSymbolFont result
 * decides which symbol tables it fills: either the symbol-font tables and both string maps, or
 * only the image-symbol map, never both. createNotationBox looks a code up in the symbol, keyword
 * and operator tables, in that order. createCustomBox passes free text through the symbol maps,
 * the function-name set and a quoted-string check before asking the formatter for the box. Each
 * box then reports its type, its font and whether it is custom drawn, and that flag decides its
 * split position and its line breaker.
 */
package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.util.RuntimePlatform;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A leaf box that holds either a text string with a font code (customDraw false) or only a type
 * code (customDraw true). The two constructors set these modes, and nothing in this class changes
 * them afterward.
 */
public class NotationLayoutBox extends DefaultLeafLayoutBox {

    // ========== Type encodings ===========================
    public static final int NB_PLUS = 1;
    /**
     * Each type code is one more than the code it is defined from. Inserting a constant into the
     * chain therefore shifts every code defined after it, and with them the indices of the static
     * string tables and the values stored in imageSymbolMap.
     */
    public static final int NB_MINUS = NB_PLUS + 1;
    public static final int NB_LPAREN = NB_MINUS + 1;
    public static final int NB_RPAREN = NB_LPAREN + 1;
    public static final int NB_EQUAL = NB_RPAREN + 1;
    public static final int NB_NOTEQUAL = NB_EQUAL + 1;
    public static final int NB_LESSTHAN = NB_NOTEQUAL + 1;
    public static final int NB_LESSEQ = NB_LESSTHAN + 1;
    public static final int NB_AND = NB_LESSEQ + 1;
    public static final int NB_NOT = NB_AND + 1;
    public static final int NB_OR = NB_NOT + 1;
    public static final int NB_XOR = NB_OR + 1;
    public static final int NB_IMPLIES = NB_XOR + 1;
    public static final int NB_COMMA = NB_IMPLIES + 1;
    public static final int NB_BAR = NB_COMMA + 1;
    public static final int NB_RANGE = NB_BAR + 1;
    public static final int NB_ASSIGN = NB_RANGE + 1;
    public static final int NB_ELIPSIS = NB_ASSIGN + 1;
    public static final int NB_SOLIDUS = NB_ELIPSIS + 1;
    public static final int NB_LBRACE = NB_SOLIDUS + 1; 
    public static final int NB_RBRACE = NB_LBRACE + 1;
    public static final int NB_LBRACKET = NB_RBRACE + 1;
    public static final int NB_RBRACKET = NB_LBRACKET + 1;
    public static final int NB_UMINUS = NB_RBRACKET + 1; 
    /**
     * Defined from NB_SUBSET, which is declared further down. The qualified name lets Java accept
     * this forward reference, and because each code is a constant expression the value is
     * NB_SUBSET + 1.
     */
    public static final int NB_SEMICOLON = NotationLayoutBox.NB_SUBSET + 1;
    public static final int NB_RIGHTARROW = NB_UMINUS + 1;
    public static final int NB_LANGLE = NB_RIGHTARROW + 1;
    public static final int NB_RANGLE = NB_LANGLE + 1;
    public static final int NB_UNEVAL_QUOTE = NB_RANGLE + 1;
    public static final int NB_CAT = NB_UNEVAL_QUOTE + 1;
    public static final int NB_DCOLON = NB_CAT + 1;
    public static final int NB_DI = NB_DCOLON + 1;
    public static final int NB_LOCAL = NB_DI + 1;
    public static final int NB_GLOBAL = NB_LOCAL + 1;
    public static final int NB_DESCR = NB_GLOBAL + 1;
    public static final int NB_OPTIONS = NB_DESCR + 1;
    public static final int NB_PROC = NB_OPTIONS + 1;
    public static final int NB_END = NB_PROC + 1;
    public static final int NB_IF = NB_END + 1;
    public static final int NB_THEN = NB_IF + 1;
    public static final int NB_ELSEIF = NB_THEN + 1;
    public static final int NB_ELSE = NB_ELSEIF + 1;
    public static final int NB_FI = NB_ELSE + 1;
    public static final int NB_FOR = NB_FI + 1;
    public static final int NB_IN = NB_FOR + 1;
    public static final int NB_FROM = NB_IN + 1;
    public static final int NB_BY = NB_FROM + 1;
    public static final int NB_TO = NB_BY + 1;
    public static final int NB_WHILE = NB_TO + 1;
    public static final int NB_DO = NB_WHILE + 1;
    public static final int NB_OD = NB_DO + 1;
    public static final int NB_EXPON = NB_OD + 1;
    public static final int NB_EXPL_EXPON = NB_EXPON + 1;
    public static final int NB_COMMENT = NB_EXPL_EXPON + 1;
    public static final int NB_READ = NB_COMMENT + 1;
    public static final int NB_SAVE = NB_READ + 1;
    public static final int NB_STOP = NB_SAVE + 1;
    public static final int NB_ERROR = NB_STOP + 1;
    public static final int NB_TRY = NB_ERROR + 1;
    public static final int NB_CATCH = NB_TRY + 1;
    public static final int NB_CATCHSTAT = NB_CATCH + 1;
    public static final int NB_FINALLY = NB_CATCHSTAT + 1;
    public static final int NB_RETURN = NB_FINALLY + 1;
    public static final int NB_BREAK = NB_RETURN + 1;
    public static final int NB_NEXT = NB_BREAK + 1;
    public static final int NB_MEMBER = NB_NEXT + 1;
    public static final int NB_MODDEF = NB_MEMBER + 1;
    public static final int NB_EXPORT = NB_MODDEF + 1;
    public static final int NB_USE = NB_EXPORT + 1;
    public static final int NB_ENDIF = NB_USE + 1;
    public static final int NB_ENDDO = NB_ENDIF + 1;
    public static final int NB_ENDPROC = NB_ENDDO + 1;
    public static final int NB_ENDTRY = NB_ENDPROC + 1;
    public static final int NB_ENDUSE = NB_ENDTRY + 1;
    public static final int NB_ENDMODULE = NB_ENDUSE + 1;
    public static final int NB_EXPL_MULT = NB_ENDMODULE + 1;
    public static final int NB_IMPL_MULT = NB_EXPL_MULT + 1;
    public static final int NB_UNION = NB_IMPL_MULT + 1;
    public static final int NB_INTERSECT = NB_UNION + 1;
    public static final int NB_SUBSET = NB_INTERSECT + 1;
    /**
     * NB_SETIN skips one value after NB_SUBSET, which NB_SEMICOLON uses.
     */
    public static final int NB_SETIN = (NB_SUBSET + 1) + 1;
    public static final int NB_SYMAND = NB_SETIN + 1;
    public static final int NB_SYMNOT = NB_SYMAND + 1;
    public static final int NB_SYMOR = NB_SYMNOT + 1;
    public static final int NB_SYMXOR = NB_SYMOR + 1;
    public static final int NB_SYMIMPLIES = NB_SYMXOR + 1;
    public static final int NB_GRADIENT = NB_SYMIMPLIES + 1;
    public static final int NB_DIVERGENCE = NB_GRADIENT + 1;
    // Big symbols, displayed in the symbol font (if available)
    public static final int NB_VSIGMA = NB_DIVERGENCE + 1;
    public static final int NB_VPI = NB_VSIGMA + 1;

    // glyphs
    public static final int NB_GLYPHS_BASE = NB_VPI + 1;
    public static final int NB_VLPAREN = NB_GLYPHS_BASE;
    public static final int NB_VRPAREN = NB_VLPAREN + 1;
    public static final int NB_VLBRACE = NB_VRPAREN + 1;
    public static final int NB_VRBRACE = NB_VLBRACE + 1;
    public static final int NB_VLBRACKET = NB_VRBRACE + 1;
    public static final int NB_VRBRACKET = NB_VLBRACKET + 1;
    public static final int NB_VINTEGRAL = NB_VRBRACKET + 1;
    public static final int NB_VSOLIDUS = NB_VINTEGRAL + 1;
    public static final int NB_VROOT = NB_VSOLIDUS + 1;
    public static final int NB_VLSOLIDUS = NB_VROOT + 1;
    /**
     * Adds 3 instead of 1, which leaves two values between NB_VLSOLIDUS and NB_VLABSBAR with no
     * constant of their own in this class.
     */
    public static final int NB_VLABSBAR = NB_VLSOLIDUS + 3;
    public static final int NB_VRABSBAR = NB_VLABSBAR + 1;
    public static final int NB_VOVERBAR = NB_VRABSBAR + 1;
    public static final int NB_VEVALBAR = NB_VOVERBAR + 1;
    public static final int NB_EMPTY = NB_VEVALBAR + 1;          // Indicates no notation specified
    public static final int NB_VDIV_SLASH = NB_EMPTY + 1;        // Vertically expanded division slash
    public static final int NB_SETMINUS = NB_VDIV_SLASH + 1;
    public static final int NB_CROSS = NB_SETMINUS + 1;
    public static final int NB_RATIO_UMINUS = NB_CROSS + 1;

    // other operators
    public static final int NB_OTHER_BASE = NB_RATIO_UMINUS + 1;
    public static final int NB_COMPOSITION = NB_OTHER_BASE;
    public static final int NB_RCOMPOSITION = NB_COMPOSITION + 1;
    public static final int NB_EXPRSEQ_OP = NB_RCOMPOSITION + 1;
    public static final int NB_MODOP = NB_EXPRSEQ_OP + 1;
    public static final int NB_LIMIT_RIGHT = NB_MODOP + 1;
    public static final int NB_LIMIT_LEFT = NB_LIMIT_RIGHT + 1;
    public static final int NB_LIMIT_REAL = NB_LIMIT_LEFT + 1;
    public static final int NB_LIMIT_COMPLEX = NB_LIMIT_REAL + 1;
    public static final int NB_NON_COM_MULT = NB_LIMIT_COMPLEX + 1;

    // image-represented symbols
    public static final int NB_IMAGE_BASE = NB_NON_COM_MULT + 1;
    /**
     * Starts one past NB_IMAGE_BASE. Unlike the glyph and operator bases, NB_IMAGE_BASE itself is
     * not the code of any symbol.
     */
    public static final int NB_ALPHA_L = NB_IMAGE_BASE + 1;
    public static final int NB_BETA_L = NB_ALPHA_L + 1;
    public static final int NB_GAMMA_L = NB_BETA_L + 1;
    public static final int NB_DELTA_L = NB_GAMMA_L + 1;
    public static final int NB_EPSILON_L = NB_DELTA_L + 1;
    public static final int NB_ZETA_L = NB_EPSILON_L + 1;
    public static final int NB_ETA_L = NB_ZETA_L + 1;
    public static final int NB_THETA_L = NB_ETA_L + 1;
    public static final int NB_IOTA_L = NB_THETA_L + 1;
    public static final int NB_KAPPA_L = NB_IOTA_L + 1;
    public static final int NB_LAMBDA_L = NB_KAPPA_L + 1;
    public static final int NB_MU_L = NB_LAMBDA_L + 1;
    public static final int NB_NU_L = NB_MU_L + 1;
    public static final int NB_XI_L = NB_NU_L + 1;
    public static final int NB_OMICRON_L = NB_XI_L + 1;
    public static final int NB_PI_L = NB_OMICRON_L + 1;
    public static final int NB_RHO_L = NB_PI_L + 1;
    public static final int NB_SIGMA_L = NB_RHO_L + 1;
    public static final int NB_TAU_L = NB_SIGMA_L + 1;
    public static final int NB_UPSILON_L = NB_TAU_L + 1;
    public static final int NB_PHI_L = NB_UPSILON_L + 1;
    public static final int NB_CHI_L = NB_PHI_L + 1;
    public static final int NB_PSI_L = NB_CHI_L + 1;
    public static final int NB_OMEGA_L = NB_PSI_L + 1;
    public static final int NB_ALPHA_U = NB_OMEGA_L + 1;
    public static final int NB_BETA_U = NB_ALPHA_U + 1;
    public static final int NB_GAMMA_U = NB_BETA_U + 1;
    public static final int NB_DELTA_U = NB_GAMMA_U + 1;
    public static final int NB_EPSILON_U = NB_DELTA_U + 1;
    public static final int NB_ZETA_U = NB_EPSILON_U + 1;
    public static final int NB_ETA_U = NB_ZETA_U + 1;
    public static final int NB_THETA_U = NB_ETA_U + 1;
    public static final int NB_IOTA_U = NB_THETA_U + 1;
    public static final int NB_KAPPA_U = NB_IOTA_U + 1;
    public static final int NB_LAMBDA_U = NB_KAPPA_U + 1;
    public static final int NB_MU_U = NB_LAMBDA_U + 1;
    public static final int NB_NU_U = NB_MU_U + 1;
    public static final int NB_XI_U = NB_NU_U + 1;
    public static final int NB_OMICRON_U = NB_XI_U + 1;
    public static final int NB_PI_U = NB_OMICRON_U + 1;
    public static final int NB_RHO_U = NB_PI_U + 1;
    public static final int NB_SIGMA_U = NB_RHO_U + 1;
    public static final int NB_TAU_U = NB_SIGMA_U + 1;
    public static final int NB_UPSILON_U = NB_TAU_U + 1;
    public static final int NB_PHI_U = NB_UPSILON_U + 1;
    public static final int NB_CHI_U = NB_PHI_U + 1;
    public static final int NB_PSI_U = NB_CHI_U + 1;
    public static final int NB_OMEGA_U = NB_PSI_U + 1;
    public static final int NB_INFINITY = NB_OMEGA_U + 1;
    public static final int NB_ALEPH = NB_INFINITY + 1;
    public static final int NB_IM = NB_ALEPH + 1;
    public static final int NB_RE = NB_IM + 1;
    public static final int NB_CUSTOM = NB_RE + 1;
    /**
     * One past the highest code, and the length of the four string tables. A code at or above it,
     * or below 0, skips the table lookups in createNotationBox and goes straight to the
     * formatter's type-only factory.
     */
    public static final int NB_MAX = NB_CUSTOM + 1;

    // ========== Font encodings ===========================
    public static final int FONT_DEFAULT = 0;
    /**
     * The font codes used here are 0 to 4 and 6, with 5 taken by FONT_OPERATOR below. FONT_DEFAULT
     * and FONT_MATH share the value 0.
     */
    public static final int FONT_PLAIN = 1;
    public static final int FONT_BOLD = 2;
    public static final int FONT_SYMBOL = 3;
    public static final int FONT_BIGSYMBOL = 6;
    public static final int FONT_NUMERIC = 4;

    // These are semantic font designators. The current implementation maps these to
    //  one of the above actual font encodings.
    public static final int FONT_MATH = 0;
    public static final int FONT_OPERATOR = 5;
    public static final int FONT_KEYWORD = FONT_BOLD;
    public static final int FONT_BUILTIN = FONT_NUMERIC;
    public static final int FONT_FUNCTION_NAME = FONT_NUMERIC;
    public static final int FONT_STRING = FONT_NUMERIC;

    // table of strings for operators
    static String[] operators;
    static String[] keywords;
    static String[] symbols;
    static String[] bigSymbols;
    /**
     * Maps label names to strings for the symbol font. replaceSymbolStrings reads it when its flag
     * is true, and it is filled only when the installed symbol font is used.
     */
    static HashMap symbolMap; // used by custom box constructor
    /**
     * Maps label text to a boxed type code. It is filled only when useInstalledSymbolFont is
     * false; otherwise it stays empty, and the lookup in createCustomBox returns null.
     */
    static HashMap imageSymbolMap;
    /**
     * Maps the same names as symbolMap to Unicode characters. buildSymbolMap fills it together
     * with symbolMap, so it is empty on platforms without the installed symbol font.
     */
    static HashMap altSymbolMap;
    /**
     * Holds the names that createCustomBox gives the function-name font. Lookups are exact and
     * case-sensitive.
     */
    static HashSet nameSet;

    static {
        // The tables are allocated before any build method runs, because each build method writes
        // into them by index or by key.
        operators = new String[NB_MAX];
        keywords = new String[NB_MAX];
        symbols = new String[NB_MAX];
        bigSymbols = new String[NB_MAX];
        symbolMap = new HashMap();
        imageSymbolMap = new HashMap();
        altSymbolMap = new HashMap();
        nameSet = new HashSet();

        // Operators and keywords are built on every platform, so these text fallbacks exist even
        // when no symbol font is available.
        buildOperators();
        buildKeywords();
        // The platform test runs once, at class load. Either the symbol-font tables and both
        // string maps are filled, or only imageSymbolMap is; the other side stays empty for the
        // life of the class.
        if (useInstalledSymbolFont()) {
            buildSymbols();
            buildBigSymbols();
            buildSymbolMap();
        } else {
            buildImageSymbolMap();
        }
        buildNameSet();
    }

    /**
     * Type code from the NB_ constants. It is stored as given, with no range check.
     */
    private int type;
    private int fontID;
    /**
     * True for boxes built without text. getSplitPosition and getLineBreaker both branch on this
     * flag.
     */
    private boolean customDraw;
    private LayoutFormatter formatter = null;


    /**
     * Builds a text box, where data is the displayed string and fontID is one of the FONT_ codes.
     * customDraw is false, so the box splits and breaks as a string.
     */
    public NotationLayoutBox(int aType,
                             String data,
                             int fontID) {
        super();
        setData(data);
        type = aType;
        this.fontID = fontID;
        this.customDraw = false;
    }

    /**
     * Builds a box with no data string that carries only its type code, in FONT_MATH.
     * getSplitPosition returns 0 for it, and it gets the no-break line breaker.
     */
    public NotationLayoutBox(int aType) {
        super();
        this.type = aType;
        this.fontID = FONT_MATH;
        this.customDraw = true;
    }

    /**
     * Picks a display string for a type code by trying the symbol tables, then the keywords, then
     * the operators, and asks the formatter for a text box built from the first hit. With no hit,
     * or with a code outside 0 to NB_MAX - 1, it falls back to the formatter's type-only factory.
     * Example: with the symbol font, NB_LESSEQ outside a procedure takes its symbols entry in
     * FONT_SYMBOL, while inside a procedure it becomes " <= " in FONT_OPERATOR.
     */
    public static NotationLayoutBox createNotationBox(LayoutFormatter formatter, int aType) {
        NotationLayoutBox aBox = null;
        int fontID = FONT_PLAIN;
        String data = null;

        if ((aType >= 0) && (aType < NB_MAX)) {
            if (formatter.useSymbolFont()) {
                // Inside a procedure the symbol tables are skipped for every code except
                // NB_RIGHTARROW. Codes such as NB_IMPLIES or NB_UNION therefore fall back to their
                // keyword text there.
                if (!formatter.isInProc() || (aType == NB_RIGHTARROW)) {
                    data = symbols[aType];
                    if (data != null) {
                        fontID = FONT_SYMBOL;
                        aBox = formatter.createNotationBox(aType, data, fontID);
                    } else {
                        // bigSymbols is consulted only when symbols has no entry for the code.
                        // Only NB_VSIGMA and NB_VPI have an entry, and both are drawn in
                        // FONT_BIGSYMBOL.
                        data = bigSymbols[aType];
                        if (data != null) {
                            fontID = FONT_BIGSYMBOL;
                            aBox = formatter.createNotationBox(aType, data, fontID);
                        }
                    }
                }
            }

            // data stays null when the symbol step was skipped or found nothing, and that is what
            // lets the keyword lookup run. No code has entries in both the keyword and the
            // operator tables.
            if (data == null) {
                data = keywords[aType];
                if (data != null) {
                    fontID = FONT_KEYWORD;
                    aBox = formatter.createNotationBox(aType, data, fontID);
                }
            }

            if (data == null) {
                data = operators[aType];
                if (data != null) {
                    fontID = FONT_OPERATOR;
                    aBox = formatter.createNotationBox(aType, data, fontID);
                }
            }
        }
        // Reached by codes that have no string in any table the lookup tried. Examples are
        // NB_GRADIENT inside a procedure and the Greek codes from imageSymbolMap, which no table
        // lists.
        if (aBox == null) {
            aBox = formatter.createNotationBox(aType);
        }
        return aBox;
    }

    /**
     * Determines if an installed symbol font is available or if symbols are drawn as images
     */
    public static boolean useInstalledSymbolFont() {
        // The static initializer calls this once to choose which tables to fill. Later calls do
        // not refill them.
        return (!RuntimePlatform.isDec() && !RuntimePlatform.isIrix());
    }

    /**
     * Returns true if the type code is one of the vertically stretched bracket, bar or integral glyphs.
     *
     * @param typecode
     */
    public static boolean isBracketNotationType(int typecode) {
        // NB_VSOLIDUS, NB_VROOT, NB_VLSOLIDUS and NB_VOVERBAR lie in the glyph range but are not
        // counted.
        if (typecode == NB_VLPAREN ||
                typecode == NB_VRPAREN ||
                typecode == NB_VINTEGRAL ||
                typecode == NB_VLBRACKET ||
                typecode == NB_VRBRACKET ||
                typecode == NB_VLABSBAR ||
                typecode == NB_VRABSBAR ||
                typecode == NB_VEVALBAR ||
                typecode == NB_VLBRACE ||
                typecode == NB_VRBRACE) {
            return true;
        }
        return false;
    }

    /**
     * Builds a box for free label text. It may turn a known name into a typed symbol box, replace
     * a name with its symbol-map string, or keep the text and pick a font for function names or
     * quoted strings. The box always comes from the formatter, either through createNotationBox
     * for a mapped name or as an NB_CUSTOM text box.
     */
    public static NotationLayoutBox createCustomBox(LayoutFormatter formatter, String data) {
        NotationLayoutBox aBox = null;
        int fontID = formatter.isFunctionName() ? FONT_FUNCTION_NAME : FONT_PLAIN;
        // The function-name flag is consumed here. It is cleared before any other step, so it
        // applies to this one label only.
        formatter.setIsFunctionName(false);

        boolean checkedSymbol = false;
        // Symbol handling runs only when the formatter uses the symbol font and the text is either
        // outside a procedure or inside an operator procedure.
        if (formatter.useSymbolFont() &&
                (!formatter.isInProc() || formatter.isInOperatorProc())) {
            // When the installed font is in use this map is empty, so the lookup returns null and
            // the replacement path runs instead. Otherwise a name like "alpha" becomes NB_ALPHA_L
            // and goes through createNotationBox.
            Integer aType = (Integer) imageSymbolMap.get(data);
            if (aType != null) {
                aBox = createNotationBox(formatter, aType.intValue());
            } else {
                String replString = null;
                // The empty-string guard keeps removeEndingCharacters from reading index 0 of an
                // empty string.
                if (data != null && !data.equals("")) {
                    replString = replaceSymbolStrings(data, false);
                }

                if (replString != null) {
                    // useSymbolFont returns false, so the else branch runs. For example, "alpha2"
                    // becomes the Unicode alpha followed by 2 and keeps the current fontID.
                    if (useSymbolFont(formatter, fontID, replString)) {
                        data = replaceSymbolStrings(data, true);
                        fontID = FONT_SYMBOL;
                    } else {
                        data = replString;
                    }
                    // checkedSymbol records that a replacement was made, and it stops the
                    // function-name check below. With the installed font, "Zeta" is replaced here
                    // and so never gets FONT_FUNCTION_NAME, even though nameSet lists it.
                    checkedSymbol = true;
                }
            }
        }

        if (aBox == null) {
            if (!checkedSymbol && formatter.useSymbolFont()) {
                // The nameSet match is exact: "sin" gets FONT_FUNCTION_NAME, while "sin2" or "Sin"
                // keep the font chosen earlier.
                if (nameSet.contains(data)) {
                    fontID = FONT_FUNCTION_NAME;
                }
            }

            // Empty data skips the quoted-string test and keeps whatever font was chosen so far.
            if (data.length() > 0){
                // Runs after the function-name check and overrides it. A lone double-quote
                // character also passes, since it both starts and ends with one.
                if (data.startsWith("\"") && data.endsWith("\"")){
                    fontID = FONT_STRING;
                }
            }

            aBox = formatter.createNotationBox(NB_CUSTOM, data, fontID);
        }
        return aBox;
    }

    /**
     * Skips all symbol, function-name and string handling and uses the caller's font as given.
     */
    public static NotationLayoutBox createCustomBox(LayoutFormatter formatter, String text, int fontID) {
    	return formatter.createNotationBox(NotationLayoutBox.NB_CUSTOM, text, fontID);
    }

    /**
     * replaces the string in a symbol encoded string with a string that will work in a symbol font
     * and removes all trailing digits and tildes so we can check if it is in the symbol map
     *
     * @param originalString
     * @param useSymbolFont
     */
    private static String replaceSymbolStrings(String originalString, boolean useSymbolFont) {
        // Splits the text into a name and a suffix, looks the name up in symbolMap (flag true) or
        // altSymbolMap (flag false), and reattaches the suffix. Example with the flag false:
        // "alpha2" gives the name "alpha" and the suffix "2", so the result is the Unicode alpha
        // followed by "2". "foo" has no mapping and yields null.
        String replString = originalString;

        // removeEndingCharacters reads index 0, so originalString must be non-empty.
        // createCustomBox checks this before calling.
        String nameString = removeEndingCharacters(replString);

        String endString = null;
        // A suffix exists only when stripping changed the text. A leading underscore moves into
        // endString and is cut from replString, so the substring below starts right after the
        // name. For example, "_beta" gives endString "_" and rest "".
        if (!nameString.equals(replString)) {
            endString = "";
            if (replString.charAt(0) == '_') {
                endString += "_";
                replString = replString.substring(1);
            }

            String rest = replString.substring(nameString.length());
            endString += rest;
        }

        // The flag picks the map, so the same name gives a symbol-font character when true and a
        // Unicode character when false.
        String name = useSymbolFont ? (String) symbolMap.get(nameString) : (String) altSymbolMap.get(nameString);
        if (name != null) {
            replString = name;
        }

        // The suffix goes back only when a mapping was found. An underscore at the front of
        // endString is put back in front of the symbol, so "_beta" becomes "_" followed by the
        // Unicode beta.
        if ((name != null) && (endString != null)) {
            if (endString.charAt(0) == '_') {
                replString = endString.charAt(0) + replString;
                endString = endString.substring(1);
            }
            replString += endString;
        }

        // null tells the caller that no substitution happened, both when the name is unmapped and
        // when the mapped text equals the input. With an empty map, as on platforms without the
        // installed font, every call returns null.
        return replString.equals(originalString) || name == null ? null : replString;
    }

    /**
     * Decides whether a replaced label is drawn in the symbol font; currently it never is.
     *
     * @param formatter
     * @param fontID
     * @param data
     */

    private static boolean useSymbolFont(LayoutFormatter formatter, int fontID, String data) {
        return false;
    }


    /**
     * if name is of the form Letters followed by Digits or tildes (optionally with a leading
     * underscore) then return only the Letters part of the name, otherwise return the original name
     *
     * @param name
     */
    private static String removeEndingCharacters(String name) {
        // Examples: "alpha12" gives "alpha" and "_beta~" gives "beta". "x1y" comes back unchanged
        // because 'y' follows the digit, and "123" comes back unchanged because no letters lead. A
        // lone "_" also comes back as is.
        String returnString = name;
        StringBuffer sb = new StringBuffer(name);
        StringBuffer letters = new StringBuffer("");
        boolean letterSection = true;

        // Only one leading underscore is removed, and when letters are returned the underscore is
        // not among them. Callers restore it themselves, as replaceSymbolStrings does.
        if (sb.charAt(0)=='_'){
            sb = sb.deleteCharAt(0);
        }
        
        // Character.isLetter accepts any Unicode letter, not only ASCII. The length test stops the
        // loop when the whole string is letters.
        while ((sb.length() > 0) && Character.isLetter(sb.charAt(0))) {
            letters.append(sb.charAt(0));
            sb = sb.deleteCharAt(0);
        }

        Character tildeChar = new Character('~');

        // Each remaining character must be a digit or '~', and any other character brings back the
        // original name. An empty remainder passes, so a plain "alpha" returns "alpha".
        for (int i = 0; i < sb.length(); i++) {
            Character ch = new Character(sb.charAt(i));
            if (!Character.isDigit(sb.charAt(i)) && !ch.equals(tildeChar)) {
                letterSection = false;
                break;
            }
        }

        if (letterSection && (letters.length() > 0)) {
            returnString = letters.toString();
        }

        return returnString;
    }

    /**
     * @param width The width of the area to be fit.
     * @param offset The position in the current text flow section where this text box appears.
     */
    public int getSplitPosition(double width, int offset) {
        // Returns the index at which the text can be split for the given width. The result is -1
        // with no data, 0 for a custom-drawn box, the full length when the rest fits, and offset +
        // width - 1 otherwise. Example: 10 characters at offset 2 with width 5 leave 8 > 5, so the
        // result is 6; with width 10 the result is 10.
        int result = -1;

        if (this.customDraw) {
            result = 0;
        } else {
            String data = getData();

            if (data != null) {
                int w = data.length() - offset;

                if (w > width) {
                    // The int cast truncates after offset is added and 1 is subtracted, so width
                    // 5.7 at offset 2 gives 6.
                    result = (int) (offset + width - 1);
                } else {
                    result = data.length();
                }
            }
        }

        return result;
    }

    /**
     * @return whether or not this expression is drawn with custom characters or
     *         with a font.
     */
    public boolean isCustomDrawn() {
        return this.customDraw;
    }

    public int getType() {
        return this.type;
    }

    public int getFontID() {
        return this.fontID;
    }

    @Override
    public String getName() {
        return "Notation";
    }

    @Override
    public LineBreaker getLineBreaker() {
        // Matches getSplitPosition: custom-drawn boxes get the no-break breaker, and text boxes
        // get the string breaker.
        return this.customDraw ?
                LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK) :
                LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING);
    }


    /**
     * Operator strings carry their own spacing. Binary forms such as " + " are padded on both
     * sides, while NB_UMINUS "-" and NB_LIMIT_RIGHT "+" are bare, so two codes using the same
     * character can print differently.
     */
    private static void buildOperators() {
        // enter the notation boxes into the operator table
        operators[NB_PLUS] = " + ";
        operators[NB_MINUS] = " - ";
        operators[NB_LPAREN] = "(";
        operators[NB_RPAREN] = ")";
        operators[NB_EQUAL] = " = ";
        operators[NB_NOTEQUAL] = " <> ";
        operators[NB_LESSTHAN] = " < ";
        operators[NB_LESSEQ] = " <= ";
        operators[NB_COMMA] = ", ";
        operators[NB_BAR] = " | ";
        operators[NB_RANGE] = " .. ";
        operators[NB_ASSIGN] = " := ";
        operators[NB_ELIPSIS] = " ... ";
        operators[NB_SOLIDUS] = "/";
        operators[NB_LBRACE] = "{";
        operators[NB_RBRACE] = "}";
        operators[NB_LBRACKET] = "[";
        operators[NB_RBRACKET] = "]";
        operators[NB_UMINUS] = "-";
        operators[NB_SEMICOLON] = ";";
        operators[NB_RIGHTARROW] = " -> ";
        operators[NB_LANGLE] = "<";
        operators[NB_RANGLE] = ">";
        operators[NB_UNEVAL_QUOTE] = "'";
        operators[NB_CAT] = " || ";
        operators[NB_DCOLON] = "::";
        operators[NB_DI] = "d";
        operators[NB_EXPON] = "^";
        operators[NB_EXPL_EXPON] = "^";
        operators[NB_COMMENT] = "#";
        operators[NB_CATCHSTAT] = ":";
        operators[NB_MEMBER] = ":-";
        operators[NB_EXPL_MULT] = "*";
        // Implicit multiplication prints as a single space.
        operators[NB_IMPL_MULT] = " ";
        operators[NB_RATIO_UMINUS] = "- ";
        operators[NB_COMPOSITION] = "@";
        operators[NB_RCOMPOSITION] = "@@";
        operators[NB_EXPRSEQ_OP] = " $ ";
        operators[NB_MODOP] = " mod ";
        operators[NB_LIMIT_RIGHT] = "+";
        operators[NB_LIMIT_LEFT] = "-";
        operators[NB_LIMIT_REAL] = ",real";
        operators[NB_LIMIT_COMPLEX] = ",complex";
        operators[NB_NON_COM_MULT] = " . ";        
    }

    /**
     * Infix keywords such as " and " are padded on both sides, "not " only after, and block words
     * such as "if" not at all. NB_SETIN " in " and NB_IN "in" share a word but differ in padding.
     */
    private static void buildKeywords() {
        // enter the notation boxes into the keyword table
        keywords[NB_AND] = " and ";
        keywords[NB_NOT] = "not ";
        keywords[NB_OR] = " or ";
        keywords[NB_XOR] = " xor ";
        keywords[NB_IMPLIES] = " implies ";
        keywords[NB_LOCAL] = "local";
        keywords[NB_GLOBAL] = "global";
        keywords[NB_DESCR] = "description";
        keywords[NB_OPTIONS] = "options";
        keywords[NB_PROC] = "proc";
        keywords[NB_END] = "end";
        keywords[NB_IF] = "if";
        keywords[NB_THEN] = "then";
        keywords[NB_ELSEIF] = "elif";
        keywords[NB_ELSE] = "else";
        keywords[NB_FI] = "fi";
        keywords[NB_FOR] = "for";
        keywords[NB_IN] = "in";
        keywords[NB_FROM] = "from";
        keywords[NB_BY] = "by";
        keywords[NB_TO] = "to";
        keywords[NB_WHILE] = "while";
        keywords[NB_DO] = "do";
        keywords[NB_OD] = "od";
        keywords[NB_READ] = "read";
        keywords[NB_SAVE] = "save";
        keywords[NB_STOP] = "stop";
        keywords[NB_ERROR] = "error";
        keywords[NB_TRY] = "try";
        keywords[NB_CATCH] = "catch";
        keywords[NB_FINALLY] = "finally";
        keywords[NB_RETURN] = "return";
        keywords[NB_BREAK] = "break";
        keywords[NB_NEXT] = "next";
        keywords[NB_MODDEF] = "moddef";
        keywords[NB_EXPORT] = "export";
        keywords[NB_USE] = "use";
        keywords[NB_ENDIF] = "end if";
        keywords[NB_ENDDO] = "end do";
        keywords[NB_ENDPROC] = "end proc";
        keywords[NB_ENDTRY] = "end try";
        keywords[NB_ENDUSE] = "end use";
        keywords[NB_ENDMODULE] = "end module";
        keywords[NB_UNION] = " union ";
        keywords[NB_INTERSECT] = " intersect ";
        keywords[NB_SUBSET] = " subset ";
        keywords[NB_SETIN] = " in ";
    }

    /**
     * Every entry is padded on both sides by the boolean overload of makeString, except
     * NB_GRADIENT and NB_DIVERGENCE. These strings are shown only when createNotationBox takes the
     * symbol path.
     */
    private static void buildSymbols() {
        // notation boxes which will map to symbols, and their corresponding characters
        symbols[NB_NOTEQUAL] = makeString(185, true);
        symbols[NB_LESSEQ] = makeString(163, true);
        symbols[NB_RIGHTARROW] = makeString(174, true);
        symbols[NB_DI] = makeString(182, true);
        symbols[NB_UNION] = makeString(200, true);
        symbols[NB_INTERSECT] = makeString(199, true);
        symbols[NB_SUBSET] = makeString(205, true);
        symbols[NB_SETIN] = makeString(206, true);
        symbols[NB_GRADIENT] = makeString(209);
        // A two-character string whose first character matches NB_GRADIENT's.
        symbols[NB_DIVERGENCE] = makeString(209, 215);
        symbols[NB_IMPLIES] = makeString(222, true);
    }


    /**
     * Read only when symbols has no entry for the code, and drawn in FONT_BIGSYMBOL.
     */
    private static void buildBigSymbols() {
        //big symbols, notation boxes which will map to symbols, and their corresponding characters
        bigSymbols[NB_VSIGMA] = "S";
        bigSymbols[NB_VPI] = "P";
    }

    /**
     * The list is copied into nameSet on every platform. Both "hypergeom" and "Hypergeom" appear,
     * and each matches only its own spelling because the set lookup is case-sensitive.
     */
    private static void buildNameSet() {
        String[] names = {"abs",
                "AiryAi",
                "AiryAiZeros",
                "AiryBi",
                "AiryBiZeros",
                "AngerJ",
                "arccos",
                "arccosh",
                "arccot",
                "arccoth",
                "arccsc",
                "arccsch",
                "arcsec",
                "arcsech",
                "arcsin",
                "arcsinh",
                "arctan",
                "arctanh",
                "argument",
                "bernoulli",
                "BesselI",
                "BesselIZeros",
                "BesselJ",
                "BesselJZeros",
                "BesselK",
                "BesselKZeros",
                "BesselY",
                "BesselYZeros",
                "Beta",
                "binomial",
                "ceil",
                "ChebyshevT",
                "ChebyshevU",
                "Chi",
                "Ci",
                "CoulombF",
                "cos",
                "cosh",
                "cot",
                "coth",
                "csc",
                "csch",
                "csgn",
                "CylinderD",
                "CylinderU",
                "CylinderV",
                "D",
                "dawson",
                "dilog",
                "Dirac",
                "doublefactorial",
                "Ei",
                "EllipticCE",
                "EllipticCK",
                "EllipticCPi",
                "EllipticE",
                "EllipticF",
                "EllipticK",
                "EllipticModulus",
                "EllipticNome",
                "EllipticPi",
                "erf",
                "erfc",
                "erfi",
                "euler",
                "exp",
                "factorial",
                "floor",
                "frac",
                "FresnelC",
                "Fresnelf",
                "Fresnelg",
                "FresnelS",
                "GAMMA",
                "GaussAGM",
                "GegenbauerC",
                "HankelH1",
                "HankelH2",
                "harmonic",
                "Heaviside",
                "HermiteH",
                "Hypergeom",
                "hypergeom",
                "ilog",
                "ilog10",
                "ilog2",
                "Im",
                "InverseJacobiAM",
                "InverseJacobiCD",
                "InverseJacobiCN",
                "InverseJacobiCS",
                "InverseJacobiDC",
                "InverseJacobiDN",
                "InverseJacobiDS",
                "InverseJacobiNC",
                "InverseJacobiND",
                "InverseJacobiNS",
                "InverseJacobiSC",
                "InverseJacobiSD",
                "InverseJacobiSN",
                "JacobiAM",
                "JacobiCD",
                "JacobiCN",
                "JacobiCS",
                "JacobiDC",
                "JacobiDN",
                "JacobiDS",
                "JacobiNC",
                "JacobiND",
                "JacobiNS",
                "JacobiP",
                "JacobiSC",
                "JacobiSD",
                "JacobiSN",
                "JacobiTheta1",
                "JacobiTheta2",
                "JacobiTheta3",
                "JacobiTheta4",
                "JacobiZeta",
                "KelvinBei",
                "KelvinBer",
                "KelvinHei",
                "KelvinHer",
                "KelvinKei",
                "KelvinKer",
                "KummerM",
                "KummerU",
                "LaguerreL",
                "LambertW",
                "LegendreP",
                "LegendreQ",
                "LerchPhi",
                "Li",
                "lim",
                "ln",
                "lnGAMMA",
                "log",
                "log10",
                "LommelS1",
                "LommelS2",
                "MathieuA",
                "MathieuB",
                "MathieuC",
                "MathieuCE",
                "MathieuCEPrime",
                "MathieuCPrime",
                "MathieuExponent",
                "MathieuFloquet",
                "MathieuFloquetPrime",
                "MathieuS",
                "MathieuSE",
                "MathieuSEPrime",
                "MathieuSPrime",
                "max",
                "MeijerG",
                "min",
                "pochhammer",
                "polar",
                "polylog",
                "Psi",
                "Re",
                "RiemannTheta",
                "RootOf",
                "round",
                "sec",
                "sech",
                "Shi",
                "Si",
                "signum",
                "sin",
                "sinh",
                "sqrt",
                "Ssi",
                "stirling1",
                "stirling2",
                "StruveH",
                "StruveL",
                "surd",
                "tan",
                "tanh",
                "trunc",
                "WeberE",
                "WeierstrassP",
                "WeierstrassPPrime",
                "WeierstrassSigma",
                "WeierstrassZeta",
                "WhittakerM",
                "WhittakerW",
                "Zeta"
        };
        int num = names.length;
        for (int i = 0; i < num; i++) {
            nameSet.add(names[i]);
        }
    }

    /**
     * Used only without the installed symbol font. Each value is a type code that createCustomBox
     * passes to createNotationBox, and since no table has an entry for these codes, the
     * formatter's type-only factory builds the box. Upper-case keys cover both the mixed-case
     * forms and the all-caps GAMMA, ZETA, PI and CHI.
     */
    private static void buildImageSymbolMap() {
        imageSymbolMap.put("alpha", new Integer(NB_ALPHA_L));
        imageSymbolMap.put("beta", new Integer(NB_BETA_L));
        imageSymbolMap.put("gamma", new Integer(NB_GAMMA_L));
        imageSymbolMap.put("delta", new Integer(NB_DELTA_L));
        imageSymbolMap.put("epsilon", new Integer(NB_EPSILON_L));
        imageSymbolMap.put("zeta", new Integer(NB_ZETA_L));
        imageSymbolMap.put("eta", new Integer(NB_ETA_L));
        imageSymbolMap.put("iota", new Integer(NB_IOTA_L));
        imageSymbolMap.put("theta", new Integer(NB_THETA_L));
        imageSymbolMap.put("kappa", new Integer(NB_KAPPA_L));
        imageSymbolMap.put("lambda", new Integer(NB_LAMBDA_L));
        imageSymbolMap.put("mu", new Integer(NB_MU_L));
        imageSymbolMap.put("nu", new Integer(NB_NU_L));
        imageSymbolMap.put("xi", new Integer(NB_XI_L));
        imageSymbolMap.put("omicron", new Integer(NB_OMICRON_L));
        imageSymbolMap.put("pi", new Integer(NB_PI_L));
        imageSymbolMap.put("rho", new Integer(NB_RHO_L));
        imageSymbolMap.put("sigma", new Integer(NB_SIGMA_L));
        imageSymbolMap.put("tau", new Integer(NB_TAU_L));
        imageSymbolMap.put("upsilon", new Integer(NB_UPSILON_L));
        imageSymbolMap.put("phi", new Integer(NB_PHI_L));
        imageSymbolMap.put("chi", new Integer(NB_CHI_L));
        imageSymbolMap.put("psi", new Integer(NB_PSI_L));
        imageSymbolMap.put("omega", new Integer(NB_OMEGA_L));
        imageSymbolMap.put("Alpha", new Integer(NB_ALPHA_U));
        imageSymbolMap.put("Beta", new Integer(NB_BETA_U));
        imageSymbolMap.put("Gamma", new Integer(NB_GAMMA_U));
        imageSymbolMap.put("Delta", new Integer(NB_DELTA_U));
        imageSymbolMap.put("Epsilon", new Integer(NB_EPSILON_U));
        imageSymbolMap.put("Zeta", new Integer(NB_ZETA_U));
        imageSymbolMap.put("Eta", new Integer(NB_ETA_U));
        imageSymbolMap.put("Iota", new Integer(NB_IOTA_U));
        imageSymbolMap.put("Theta", new Integer(NB_THETA_U));
        imageSymbolMap.put("Kappa", new Integer(NB_KAPPA_U));
        imageSymbolMap.put("Lambda", new Integer(NB_LAMBDA_U));
        imageSymbolMap.put("Mu", new Integer(NB_MU_U));
        imageSymbolMap.put("Nu", new Integer(NB_NU_U));
        imageSymbolMap.put("Xi", new Integer(NB_XI_U));
        imageSymbolMap.put("Omicron", new Integer(NB_OMICRON_U));
        imageSymbolMap.put("Pi", new Integer(NB_PI_L));
        imageSymbolMap.put("Rho", new Integer(NB_RHO_U));
        imageSymbolMap.put("Sigma", new Integer(NB_SIGMA_U));
        imageSymbolMap.put("Tau", new Integer(NB_TAU_U));
        imageSymbolMap.put("Upsilon", new Integer(NB_UPSILON_U));
        imageSymbolMap.put("Phi", new Integer(NB_PHI_U));
        imageSymbolMap.put("Psi", new Integer(NB_PSI_U));
        imageSymbolMap.put("Omega", new Integer(NB_OMEGA_U));
        imageSymbolMap.put("GAMMA", new Integer(NB_GAMMA_U));
        imageSymbolMap.put("ZETA", new Integer(NB_ZETA_U));
        imageSymbolMap.put("PI", new Integer(NB_PI_U));
        imageSymbolMap.put("CHI", new Integer(NB_CHI_U));
        imageSymbolMap.put("infinity", new Integer(NB_INFINITY));
        imageSymbolMap.put("aleph", new Integer(NB_ALEPH));
        imageSymbolMap.put("Im", new Integer(NB_IM));
        imageSymbolMap.put("Re", new Integer(NB_RE));
    }

    /**
     * Fills both string maps. symbolMap gets characters for the symbol font and is read by
     * replaceSymbolStrings when its flag is true; altSymbolMap gets Unicode characters and is read
     * when the flag is false. Their keys match imageSymbolMap's names, with "%?" added.
     */
    private static void buildSymbolMap() {
        symbolMap.put("alpha", "a");
        symbolMap.put("beta", "b");
        symbolMap.put("gamma", "g");
        symbolMap.put("delta", "d");
        symbolMap.put("epsilon", "e");
        symbolMap.put("zeta", "z");
        symbolMap.put("eta", "h");
        symbolMap.put("iota", "i");
        symbolMap.put("theta", "q");
        symbolMap.put("kappa", "k");
        symbolMap.put("lambda", "l");
        symbolMap.put("mu", "m");
        symbolMap.put("nu", "n");
        symbolMap.put("xi", "x");
        symbolMap.put("omicron", "o");
        symbolMap.put("pi", "p");
        symbolMap.put("rho", "r");
        symbolMap.put("sigma", "s");
        symbolMap.put("tau", "t");
        symbolMap.put("upsilon", "u");
        symbolMap.put("phi", "f");
        symbolMap.put("chi", "c");
        symbolMap.put("psi", "y");
        symbolMap.put("omega", "w");
        symbolMap.put("Alpha", "A");
        symbolMap.put("Beta", "B");
        symbolMap.put("Gamma", "G");
        symbolMap.put("Delta", "D");
        symbolMap.put("Epsilon", "E");
        symbolMap.put("Zeta", "z");
        symbolMap.put("Eta", "H");
        symbolMap.put("Iota", "I");
        symbolMap.put("Theta", "Q");
        symbolMap.put("Kappa", "K");
        symbolMap.put("Lambda", "L");
        symbolMap.put("Mu", "M");
        symbolMap.put("Nu", "N");
        symbolMap.put("Xi", "X");
        symbolMap.put("Omicron", "O");
        symbolMap.put("Pi", "p");
        symbolMap.put("Rho", "R");
        symbolMap.put("Sigma", "S");
        symbolMap.put("Tau", "T");
        symbolMap.put("Upsilon", "U");
        symbolMap.put("Phi", "F");
        symbolMap.put("Psi", "Y");
        symbolMap.put("Omega", "W");
        symbolMap.put("GAMMA", "G");
        symbolMap.put("ZETA", "Z");
        symbolMap.put("PI", "P");
        symbolMap.put("CHI", "C");
        symbolMap.put("infinity", new String(makeString(165)));
        symbolMap.put("aleph", new String(makeString(192)));
        symbolMap.put("Im", new String(makeString(193)));
        symbolMap.put("Re", new String(makeString(194)));
        // "%?" maps to "?" in both maps. removeEndingCharacters returns "%?" unchanged because it
        // starts with no letter, so only the exact label "%?" is replaced, and "%?1" is not.
        symbolMap.put("%?", "?");

        // Each name maps to one Unicode character, so replaceSymbolStrings with the flag false
        // turns "omega3" into that character followed by 3.
        altSymbolMap.put("alpha",       "\u03b1");
        altSymbolMap.put("beta",        "\u03b2");
        altSymbolMap.put("gamma",       "\u03b3");
        altSymbolMap.put("delta",       "\u03b4");
        altSymbolMap.put("epsilon",     "\u03b5");
        altSymbolMap.put("zeta",        "\u03b6");
        altSymbolMap.put("eta",         "\u03b7");
        altSymbolMap.put("theta",       "\u03b8");
        altSymbolMap.put("iota",        "\u03b9");
        altSymbolMap.put("kappa",       "\u03ba");
        altSymbolMap.put("lambda",      "\u03bb");
        altSymbolMap.put("mu",          "\u03bc");
        altSymbolMap.put("nu",          "\u03bd");
        altSymbolMap.put("xi",          "\u03be");
        altSymbolMap.put("omicron",     "\u03bf");
        altSymbolMap.put("pi",          "\u03c0");
        altSymbolMap.put("rho",         "\u03c1");
        altSymbolMap.put("sigma",       "\u03c3");
        altSymbolMap.put("tau",         "\u03c4");
        altSymbolMap.put("upsilon",     "\u03c5");
        altSymbolMap.put("phi",         "\u03c6");
        altSymbolMap.put("chi",         "\u03c7");
        altSymbolMap.put("psi",         "\u03c8");
        altSymbolMap.put("omega",       "\u03c9");
        altSymbolMap.put("Alpha",       "\u0391");
        altSymbolMap.put("Beta",        "\u0392");
        altSymbolMap.put("Gamma",       "\u0393");
        altSymbolMap.put("Delta",       "\u0394");
        altSymbolMap.put("Epsilon",     "\u0395");
        altSymbolMap.put("Zeta",        "\u03b6");
        altSymbolMap.put("Eta",         "\u0397");
        altSymbolMap.put("Theta",       "\u0398");
        altSymbolMap.put("Iota",        "\u0399");
        altSymbolMap.put("Kappa",       "\u039a");
        altSymbolMap.put("Lambda",      "\u039b");
        altSymbolMap.put("Mu",          "\u039c");
        altSymbolMap.put("Nu",          "\u039d");
        altSymbolMap.put("Xi",          "\u039e");
        altSymbolMap.put("Omicron",     "\u039f");
        altSymbolMap.put("Pi",          "\u03c0");
        altSymbolMap.put("Rho",         "\u03a1");
        altSymbolMap.put("Sigma",       "\u03a3");
        altSymbolMap.put("Tau",         "\u03a4");
        altSymbolMap.put("Upsilon",     "\u03a5");
        altSymbolMap.put("Phi",         "\u03a6");
        altSymbolMap.put("Psi",         "\u03a8");
        altSymbolMap.put("Omega",       "\u03a9");
        altSymbolMap.put("GAMMA",       "\u0393");
        altSymbolMap.put("ZETA",        "\u0396");
        altSymbolMap.put("PI",          "\u03a0");
        altSymbolMap.put("CHI",         "\u03a7");
        altSymbolMap.put("infinity",    "\u221e");
        altSymbolMap.put("aleph",       "\u2135");
        altSymbolMap.put("Im",          "\u2111");
        altSymbolMap.put("Re",          "\u211c");
        altSymbolMap.put("%?", "?");
    }

    /**
     * The cast to char keeps only the low 16 bits of the int, and the result is a one-character
     * string.
     */
    private static String makeString(int c) {
        String result = null;
        Character ch = new Character((char) c);
        result = ch.toString();
        return result;
    }

    /**
     * Builds a two-character string from the two codes, in order.
     */
    private static String makeString(int c, int c2) {
        String result = null;
        char array[] = new char[2];
        array[0] = (char) c;
        array[1] = (char) c2;
        result = String.valueOf(array);
        return result;
    }

    /**
     * Wraps the character in one space on each side, giving a three-character string.
     */
    private static String makeString(int c, boolean spacing) {
        String s1 = " ";
        String s2 = makeString(c);
        String s3 = " ";

        s1 = s1 + s2;
        s1 = s1 + s3;
        return s1;
    }
}
