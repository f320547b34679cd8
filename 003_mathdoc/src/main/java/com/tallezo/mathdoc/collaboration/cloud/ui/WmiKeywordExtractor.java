package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.controller.WmiModelSelection;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This class encapsulates the functionality of deriving a String of keywords from a Maple document model.
 * These keywords can be used in any aspect of cloud storage. The WmiKeywordExtractor also contains keywords
 * of its own, which help identify documents by the version of Maple that was used to create them.
 */
public class WmiKeywordExtractor {
	
	/**Name of file containing search terms that are too common to be useful keywords.
	 * 
	 */
	protected final static String RESOURCES = "com.tallezo.mathdoc.collaboration.cloud.ui.resources.CommonWords";
    
    /**Stores resources from common words file.
     * 
     */
    protected static final WmiResourcePackage pkg = WmiResourcePackage.getResourcePackage(RESOURCES);
    
    /**Array of strings containing common words. 
     * 
     */
    protected static final String[] COMMON_WORDS = getCommonWords();
	
	/**Keyword appended to all keywords sets, to help identify documents by the Maple version in which they were created.
	 * 
	 */
	protected final static String MAPLE_VERSION_KEYWORD = "Maple15";

	/**Delimiter by which keywords are separated.
	 * 
	 * This delimiter is a single space.
	 */
	protected final static String KEYWORD_DELIMITER = " ";
    
    /**Returns an array of the words stored in the properties file with key {@code CommonWords}
     * 
     * @return String[] containing words to use for determining keywords
     */
    static String[] getCommonWords() {
		// pkg is declared before COMMON_WORDS so it is already loaded when this runs during static
		// initialization; reordering those two fields would make this read a null package.
		String s = pkg.getStringForKey("CommonWords");
		// Splits on every single whitespace character, so runs of spaces give empty entries. They
		// never matter, because isCommon is only asked about words longer than two characters.
		return s.split("\\s");
	}
    
    /*------------------------- Regular Expression for String.replaceAll method -------------------------*/
    
    /**RegEx for | OR character
     * 
     */
    public final static String OR = "|";
	
    /**Regex for , COMMA character
     * 
     */
    public final static String COMMA         = Pattern.quote(",");
    
    /**Regex for < LESS THAN character
     * 
     */
    public final static String LESS          = Pattern.quote("<");
    
    /**Regex for . PERIOD character
     * 
     */
    public final static String PERIOD        = Pattern.quote(".");
    
    /**Regex for > GREATER THAN character
     * 
     */
    public final static String GREATER       = Pattern.quote(">");
    
    /**Regex for / FORWARD SLASH character
     * 
     */
    public final static String FORWARD       = Pattern.quote("/");
    
    /**Regex for ? QUESTION character
     * 
     */
    public final static String QUESTION      = Pattern.quote("?");
    
    /**Regex for ; SEMI-COLON character
     * 
     */
    public final static String SEMI          = Pattern.quote(";");
    
    /**Regex for : COLON character
     * 
     */
    public final static String COLON         = Pattern.quote(":");
    
    /**Regex for " DOUBLE QUOTE character
     * 
     */
    public final static String QUOTE         = new String("\"");
    
    /**Regex for [ LEFT SQUARE BRACKET character
     * 
     */
    public final static String SQ_BRACKET_1  = Pattern.quote("[");
    
    /**Regex for ] RIGHT SQUARE BRACKET character
     * 
     */
    public final static String SQ_BRACKET_2  = Pattern.quote("]");
    
    /**Regex for { LEFT CURLY BRACKET character
     * 
     */
    public final static String BRACE_1       = Pattern.quote("{");
    
    /**Regex for } RIGHT CURLY BRACKET character
     * 
     */
    public final static String BRACE_2       = Pattern.quote("}");
    
    /**Regex for \ BACKSLASH character
     * 
     */
    public final static String BACK          = new String("\\\\");
    
    /**Regex for | VERTICAL BAR character
     * 
     */
    public final static String MORE          = Pattern.quote("|");
    
    /**Regex for ` TICK or BACKTICK character
     * 
     */
    public final static String TICK          = Pattern.quote("`");
    
    /**Regex for ~ TILDE character
     * 
     */
    public final static String TILDE         = Pattern.quote("~");
    
    /**Regex for ! EXCLAMATION character
     * 
     */
    public final static String EXCLAMATION   = Pattern.quote("!");
    
    /**Regex for @ AT character
     * 
     */
    public final static String AT            = Pattern.quote("@");
    
    /**Regex for # NUMBER SIGN character
     * 
     */
    public final static String NUMBER        = Pattern.quote("#");
    
    /**Regex for $ DOLLAR character
     * 
     */
    public final static String DOLLAR        = Pattern.quote("$");
    
    /**Regex for % PERCENT character
     * 
     */
    public final static String PERCENT       = Pattern.quote("%");
    
    /**Regex for ^ EXPONENTIAL character
     * 
     */
    public final static String EXP           = Pattern.quote("^");
    
    /**Regex for & AMPERSAND character
     * 
     */
    public final static String AMPERSAND     = Pattern.quote("&");
    
    /**Regex for * ASTERISK character
     * 
     */
    public final static String STAR          = Pattern.quote("*");
    
    /**Regex for ( LEFT ROUND BRACKET character
     * 
     */
    public final static String RN_BRACKET_1  = Pattern.quote("(");
    
    /**Regex for ) RIGHT ROUND BRACKET character
     * 
     */
    public final static String RN_BRACKET_2  = Pattern.quote(")");
    
    /**Regex for _ UNDERSCORE character
     * 
     */
    public final static String UNDER         = Pattern.quote("_");
    
    /**Regex for = EQUALS character
     * 
     */
    public final static String EQUALS        = Pattern.quote("=");
    
    /**Regex for + PLUS character
     * 
     */
    public final static String PLUS          = Pattern.quote("+");
    
    /**Complete regex String for all of the above characters.
     * 
     */
    public final static String REGEX         = init();
    
    /**
     * REGEX is declared after every constant used here. These fields are not compile-time
     * constants, so moving REGEX above them would concatenate nulls. QUOTE and BACK are left
     * unquoted: a double quote is not special in a regex, and the two-character string matches one
     * literal backslash.
     */
    static String init() {
    	// Builds one alternation where each branch matches a single literal character, so
    	// replaceAll deletes each listed character on its own. For example, "f(x)=y," becomes
    	// "fxy". Hyphens and apostrophes are not listed and survive.
    	String s = COMMA    +
    			OR + LESS     +
    			OR + PERIOD   +
    			OR + GREATER  +
    			OR + FORWARD  +
    			OR + QUESTION +
    			OR + SEMI     +
    			OR + COLON    +
    			OR + QUOTE    +
    			OR + SQ_BRACKET_1 +
    			OR + SQ_BRACKET_2 +
    			OR + BRACE_1      +
    			OR + BRACE_2      +
    			OR + BACK         +
    			OR + MORE         +
    			OR + TICK         +
    			OR + TILDE        +
    			OR + EXCLAMATION  +
    			OR + AT           +
    			OR + NUMBER       +
    			OR + DOLLAR       +
    			OR + PERCENT      +
    			OR + EXP          +
    			OR + AMPERSAND    +
    			OR + STAR         +
    			OR + RN_BRACKET_1 +
    			OR + RN_BRACKET_2 +
    			OR + UNDER        +
    			OR + EQUALS       +
    			OR + PLUS;
      return s;
    }
	
	/**Main access method for determining keywords from a document. 
	 * 
	 * All words longer than two characters that appear in the text regions of {@code model}
	 * (with punctuation removed and common words ignored) are collected in a set, and returned
	 * separated by spaces, preceded by the Maple version keyword.
	 * 
	 * @param model
	 * @return
	 * @throws WmiNoReadAccessException
	 */
	public String getKeywords(WmiMathDocumentModel model) throws WmiNoReadAccessException {
		String s = "";
		HashSet<String> set = new HashSet<String>();
		
		// Only models matching getModelTags are visited, and updateSet ignores anything that is
		// not a WmiTextModel.
		for(WmiModel m : WmiModelSearcher.collectDescendants(model, WmiModelSearcher.matchAnyModelTag(getModelTags()))) {
			updateSet( m, set);
		}
		
		// HashSet.toString gives "[alpha, beta]" with no defined order, so keyword order can
		// differ between runs.
		s = set.toString();
		// Strips the commas and brackets that toString added, so "[alpha, beta]" becomes "alpha
		// beta". Words cannot contain these characters because REGEX already removed them. An
		// empty set gives "", and the result is then the version keyword followed by a trailing
		// space.
		s = s.replaceAll(COMMA + OR + SQ_BRACKET_1 + OR + SQ_BRACKET_2, "");
		s = MAPLE_VERSION_KEYWORD + KEYWORD_DELIMITER + s;
		return s;
	}
	
	public WmiModelTag[] getModelTags() {
		return new WmiModelTag[]{WmiModelTag.TEXT};
	}
	
	private void updateSet(WmiModel m, HashSet<String> set) throws WmiNoReadAccessException {
		
		if(m instanceof WmiTextModel) {
			String s = ((WmiTextModel)m).getText();
			
			// This length test applies to the whole text before punctuation is removed. Each word
			// is tested again below.
			if(s!=null && s.length() > 2) {
				// Punctuation is removed before splitting, so "word," is stored as "word" and
				// "a.b" is joined into "ab".
				s = s.replaceAll(REGEX, "");
				String[] words = s.split("\\s");
				for(String word : words) {
					// The common-word test ignores case, but the set keeps the original spelling,
					// so "Matrix" and "matrix" are both kept.
					if(word.length()>2 && !isCommon(word)) {
						set.add(word);
					}
				}
			}
		}
	}
	
	/**
	 * Linear scan of COMMON_WORDS for every candidate word.
	 */
	private boolean isCommon(String s) {
		boolean val = false;
		for(String com : COMMON_WORDS) {
			if( s.equalsIgnoreCase( com ) ) {
				val = true;
				break;
			}
		}
		return val;
	}
	
	public String getKeywords(Iterator<WmiModelSelection> model) {
		String s = "";
		if(model!=null) {
			
			while(model.hasNext()) {
				WmiModelSelection sel = model.next();
				
			}
		}
		return s;
	}
};
