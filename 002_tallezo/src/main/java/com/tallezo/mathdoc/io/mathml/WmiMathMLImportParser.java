package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.xml.WmiXMLImportParser;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMathMLParagraphModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignGroupModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignMarkModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathEncloseModel;
import com.tallezo.mathdoc.model.math.WmiMathErrorModel;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathGlyphModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorDictionary;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathPaddedModel;
import com.tallezo.mathdoc.model.math.WmiMathPhantomModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiProductBuilder;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.mathdoc.model.math.specialfunction.WmiConjugateBuilder;
import com.tallezo.mathdoc.model.mathml.WmiMathMLTag;
import com.tallezo.util.WmiMathEntityNameMapper;
import com.tallezo.util.WmiXMLParserImplementation;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds MathML tag actions and model reshaping to the generic XML import parser. The instance
 * fields applyStack, captureApplyFunction and declarationMap carry state from one element to the
 * next during a parse, so the order in which startApply, pushApplyFunction and updateApplyModel
 * are called matters.
 */
public class WmiMathMLImportParser
    extends WmiXMLImportParser
{
    /**
     * Specifies whether or not the next MathML token is the first element within a
     * apply element.
     */
    public boolean captureApplyFunction = false;
    /**
     * Holds the heads of nested apply elements, innermost on top. pushApplyFunction adds one entry
     * only while captureApplyFunction is set, and updateApplyModel pops one only when the row's
     * first child is not an identifier tagged as a function. An entry is a token model or a
     * String; for any other object, updateApplyModel finds no name.
     */
    private Stack applyStack = new Stack();
    /**
     * Keyed by declared name; addDeclaration replaces an earlier entry that has the same name.
     */
    private HashMap declarationMap = new HashMap();
    /**
     * formatInput inserts no mstyle when the requested size equals this value, because the text
     * already renders at it; a size of 0 means no size was requested.
     */
    private static final int DEFAULT_FONT_SIZE = 12;
    /**
     * When formatInput gets a null foreground but must write an mstyle for a size change, it
     * writes this color, as '#000000'.
     */
    private static final Color DEFAULT_FOREGROUND_COLOR = Color.BLACK;

    /**
     * Each row pairs a content MathML name (column 0) with the text to show (column 1).
     * updateApplyModel lays out a name found here as a prefix function: it rewrites the head token
     * to column 1, then adds ApplyFunction and a fence round the arguments, so real is shown as
     * &real; and most names show as themselves. The lookup helpers stop at the first match in
     * column 0.
     */
    public static String[][] functionNameList = new String[][] {
        {"lambda", "lambda"},
        {"max", "max"},     
        {"min", "min"},
        {"gcd", "gcd"},
        {"arg", "arg"},
        {"real", "&real;"},
        {"imaginary", "imaginary"},
        {"lcm", "lcm"},
        {"sin", "sin"},
        {"cos", "cos"},
        {"tan", "tan"},
        {"sec", "sec"},
        {"csc", "csc"},
        {"cot", "cot"},
        {"sinh", "sinh"},
        {"cosh", "cosh"},
        {"tanh", "tanh"},
        {"sech", "sech"},
        {"csch", "csch"},
        {"coth", "coth"},
        {"arcsin", "arcsin"},
        {"arccos", "arccos"},
        {"arctan", "arctan"},
        {"arccosh", "arccosh"}, 
        {"arccot", "arccot"}, 
        {"arccoth", "arccoth"},
        {"arccsc", "arccsc"},
        {"arccsch", "arccsch"},
        {"arcsec", "arcsec"},
        {"arcsech", "arcsech"},
        {"arcsinh", "arcsinh"},
        {"arctanh", "arctanh"},
        {"ln", "ln"},
        {"mean", "mean"},
        {"median", "median"},
        {"mode", "mode"},
        {"sdev", "sdev"},                                          
        {"variance", "variance"},                                             
      };

    /**
     * Column 1 is the operator placed between operands. updateApplyModel uses this table only when
     * the apply row has at least three children (head plus two operands). A minus with a single
     * operand therefore falls through to prefixOperatorList. In that method times maps to
     * invisible times, and a numeric operand takes the explicit product operator instead.
     */
    public static String[][] infixOperatorList = new String[][] {
        {"compose", "&compfn;"},
        {"minus", "&minus;"},
        {"plus", "&plus;"},
        {"times", "&InvisibleTimes;"},
        {"and", "&and;"},
        {"or", "&or;"},
        {"implies", "&Implies;"},
        {"eq", "&equals;"},
        {"neq", "&NotEqual;"},
        {"gt", "&gt;"},
        {"lt", "&lt;"},
        {"geq", "&geq;"},
        {"leq", "&leq;"},
        {"equivalent", "&equiv;"},
        {"approx", "&approx;"},
        {"factorof", "&verbar;"},
        {"union", "&Union;"},
        {"intersect", "&Intersection;"},
        {"in", "&in;"},
        {"notin", "&notin;"},
        {"subset", "&subseteq;"},
        {"prsubset", "&subset;"},
        {"notsubset", "&NotSubsetEqual;"},
        {"notprsubset", "&nsub;"},     
        {"setdiff", "&Backslash;"},
        {"cartesianproduct", "&times;"},
        {"vectorproduct", "&times;"},
        {"scalarproduct", "&period;"},        
        {"outerproduct", "&CircleTimes;"},
        {"rem", "mod"},        
        {"xor", "xor"},
    };
    
    /**
     * Operators written after their single operand, so factorial of n is shown as n followed by
     * '!'.
     */
    public static String[][] postfixOperatorList = new String[][] {
        {"factorial", "!"}
    };

    /**
     * Operators written before their operand. minus is also in infixOperatorList. updateApplyModel
     * checks the infix table first with its operand count guard, so only a one-operand minus
     * arrives here.
     */
    public static String[][] prefixOperatorList = new String[][] {
        {"not", "&not;"},
        {"minus", "&minus;"},
        {"grad", "&Del;"}
    };      

    /**
     * Uses the same name-and-text row layout as the operator tables, so isOperator,
     * getOperatorEntity and getOperatorName work on it unchanged.
     */
    public static String[][] constantList = new String[][] {
        {"ident", "id"},        
        {"integers", "&integers;"},
        {"reals", "&reals;"},
        {"rationals", "&rationals;"},
        {"naturalnumbers", "&naturals;"},
        {"complexes", "&complexes;"},
        {"primes", "&primes;"},
        {"exponentiale", "&ExponentialE;"},
        {"imaginaryi", "&ImaginaryI;"},
        {"notanumber", "NaN"},
        {"true", "true"},
        {"false", "false"},
        {"emptyset", "&empty;"},
        {"pi", "&pi;"},
        {"eulergamma", "&gamma;"},
        {"infinity", "&infin;"}
    };   
    
    // maps content MathML function names to the builders that restructure an apply model
    private static HashMap modelFactoryMap = new HashMap();

    static {
        // One builder instance is registered per name and shared by every parser, because the map
        // is static; the builder classes shown declare no fields. updateApplyModel looks a name up
        // here only after functionNameList, infixOperatorList, postfixOperatorList and
        // prefixOperatorList have all failed to match it.
        modelFactoryMap.put(WmiMathMLTag.ABS.getName(), new MathFencedBuilder());
        modelFactoryMap.put(WmiMathMLTag.FLOOR.getName(), new MathFencedBuilder());
        modelFactoryMap.put(WmiMathMLTag.CEILING.getName(), new MathFencedBuilder());
        modelFactoryMap.put(WmiMathMLTag.CARD.getName(), new MathFencedBuilder());
        // The builders for inverse, exp, transpose and power cast the apply row's first child to
        // WmiSuperscriptModel, so the model imported for those head elements must be a
        // superscript.
        modelFactoryMap.put(WmiMathMLTag.INVERSE.getName(), new MathInverseBuilder());
        modelFactoryMap.put(WmiMathMLTag.EXP.getName(), new MathExpBuilder());
        modelFactoryMap.put(WmiMathMLTag.TRANSPOSE.getName(), new MathTransposeBuilder());
        modelFactoryMap.put(WmiMathMLTag.POWER.getName(), new MathPowerBuilder());
        modelFactoryMap.put(WmiMathMLTag.DIVIDE.getName(), new MathDivideBuilder());
        modelFactoryMap.put(WmiMathMLTag.ROOT.getName(), new MathRootBuilder());
        modelFactoryMap.put(WmiMathMLTag.CONJUGATE.getName(), new MathConjugateBuilder());
        modelFactoryMap.put(WmiMathMLTag.DIFF.getName(), new MathDiffBuilder());
        modelFactoryMap.put(WmiMathMLTag.PARTIALDIFF.getName(), new MathPartialDiffBuilder());
        // LIMIT, PRODUCT and SUM share one builder, which reads the text of the under-over head's
        // centre token to tell lim, sigma and pi apart.
        modelFactoryMap.put(WmiMathMLTag.LIMIT.getName(), new MathLargeOpBuilder());
        modelFactoryMap.put(WmiMathMLTag.PRODUCT.getName(), new MathLargeOpBuilder());
        modelFactoryMap.put(WmiMathMLTag.SUM.getName(), new MathLargeOpBuilder());
        modelFactoryMap.put(WmiMathMLTag.TENDSTO.getName(), new MathTendsToBuilder());
        modelFactoryMap.put(WmiMathMLTag.LOG.getName(), new MathLogBuilder());
        modelFactoryMap.put(WmiMathMLTag.MEAN.getName(), new MathStatisticsBuilder());
        modelFactoryMap.put(WmiMathMLTag.SDEV.getName(), new MathStatisticsBuilder());
        modelFactoryMap.put(WmiMathMLTag.VARIANCE.getName(), new MathStatisticsBuilder());
        modelFactoryMap.put(WmiMathMLTag.MEDIAN.getName(), new MathStatisticsBuilder());
        modelFactoryMap.put(WmiMathMLTag.MODE.getName(), new MathStatisticsBuilder());
        modelFactoryMap.put(WmiMathMLTag.MOMENT.getName(), new MathStatisticsBuilder());
        modelFactoryMap.put(WmiMathMLTag.DETERMINANT.getName(), new MathDeterminantBuilder());
        modelFactoryMap.put(WmiMathMLTag.SELECTOR.getName(), new MathSelectorBuilder());
        modelFactoryMap.put(WmiMathMLTag.FORALL.getName(), new MathForAllBuilder());
        modelFactoryMap.put(WmiMathMLTag.EXISTS.getName(), new MathExistsBuilder());
        modelFactoryMap.put(WmiMathMLTag.QUOTIENT.getName(), new MathQuotientBuilder());
        modelFactoryMap.put(WmiMathMLTag.INT.getName(), new MathIntegralBuilder());
        modelFactoryMap.put(WmiMathMLTag.CURL.getName(), new MathCurlBuilder());
        modelFactoryMap.put(WmiMathMLTag.DIVERGENCE.getName(), new MathDivergenceBuilder());
        modelFactoryMap.put(WmiMathMLTag.LAPLACIAN.getName(), new MathLaplacianBuilder());
    }
  
    /**
     * Establishes the xmlContentHandler member.
     */
    public WmiMathMLImportParser()
    {
        // The base constructor runs first; the fields set here are then filled in this order
        // because the XML parser implementation is built around the content handler created on the
        // previous line.
        super();
        // The model builder is given this parser so that it can call back into it while elements
        // are read.
        xmlContentHandler = new WmiMathMLModelBuilder(this);                
        parser = new WmiXMLParserImplementation(xmlContentHandler);
        // External entities met by the XML reader are resolved by WmiMathMLEntityResolver rather
        // than by the reader's own lookup.
        parser.getXMLReader().setEntityResolver(new WmiMathMLEntityResolver());

    }

    /**
     * Sets up the actions on the provided MathML tags.
     */
    protected void hashActions()
    {
        // Every action class is named by its simple name and this package.
        final String mathmlP = "com.tallezo.mathdoc.io.mathml";
        
        //Presentation MathML
        addAction(WmiMathMLTag.MATH, mathmlP, "WmiMathMLPresentationMathImportAction");
        addAction(WmiMathMLTag.MI, mathmlP, "WmiMathMLPresentationMiImportAction");
        addAction(WmiMathMLTag.MN, mathmlP, "WmiMathMLPresentationMnImportAction");
        addAction(WmiMathMLTag.MO, mathmlP, "WmiMathMLPresentationMoImportAction");
        addAction(WmiMathMLTag.MTEXT, mathmlP, "WmiMathMLPresentationMtextImportAction");
        addAction(WmiMathMLTag.MSPACE, mathmlP, "WmiMathMLPresentationMspaceImportAction");
        addAction(WmiMathMLTag.MS, mathmlP, "WmiMathMLPresentationMsImportAction");
        addAction(WmiMathMLTag.MGLYPH, mathmlP, "WmiMathMLPresentationMglyphImportAction");
        addAction(WmiMathMLTag.MROW, mathmlP, "WmiMathMLPresentationMrowImportAction");        
        addAction(WmiMathMLTag.MENCLOSE, mathmlP, "WmiMathMLPresentationMencloseImportAction");        
        addAction(WmiMathMLTag.MFRAC, mathmlP, "WmiMathMLPresentationMfracImportAction");
        addAction(WmiMathMLTag.MSQRT, mathmlP, "WmiMathMLPresentationMsqrtImportAction");        
        addAction(WmiMathMLTag.MROOT, mathmlP, "WmiMathMLPresentationMrootImportAction");
        addAction(WmiMathMLTag.MSTYLE, mathmlP, "WmiMathMLPresentationMstyleImportAction");
        addAction(WmiMathMLTag.MERROR, mathmlP, "WmiMathMLPresentationMerrorImportAction");
        addAction(WmiMathMLTag.MPADDED, mathmlP, "WmiMathMLPresentationMpaddedImportAction");
        addAction(WmiMathMLTag.MPHANTOM, mathmlP, "WmiMathMLPresentationMphantomImportAction");
        addAction(WmiMathMLTag.MFENCED, mathmlP, "WmiMathMLPresentationMfencedImportAction");
        addAction(WmiMathMLTag.MSUB, mathmlP, "WmiMathMLPresentationMsubImportAction");
        addAction(WmiMathMLTag.MSUP, mathmlP, "WmiMathMLPresentationMsupImportAction");        
        addAction(WmiMathMLTag.MSUBSUP, mathmlP, "WmiMathMLPresentationMsubsupImportAction");
        addAction(WmiMathMLTag.MUNDER, mathmlP, "WmiMathMLPresentationMunderImportAction");
        addAction(WmiMathMLTag.MOVER, mathmlP, "WmiMathMLPresentationMoverImportAction");
        addAction(WmiMathMLTag.MUNDEROVER, mathmlP, "WmiMathMLPresentationMunderoverImportAction");
        addAction(WmiMathMLTag.MMULTISCRIPTS, mathmlP, "WmiMathMLPresentationMmultiscriptsImportAction");
        addAction(WmiMathMLTag.MSCRIPTS, mathmlP, "WmiMathMLPresentationMmultiscriptsImportAction");        
        // A nested action class is named by its binary name, Outer$Inner, so mprescripts and none
        // map to classes inside the multiscripts action, and mtr, mlabeledtr and mtd map to
        // classes inside the table action.
        addAction(WmiMathMLTag.MPRESCRIPTS, mathmlP, "WmiMathMLPresentationMmultiscriptsImportAction$" +
                                                      "WmiMathMLPresentationMprescriptsImportAction");       
        addAction(WmiMathMLTag.MNONE, mathmlP, "WmiMathMLPresentationMmultiscriptsImportAction$" +
                                                      "WmiMathMLPresentationMnoneImportAction");                
        addAction(WmiMathMLTag.MTABLE, mathmlP, "WmiMathMLPresentationMtableImportAction");        
        addAction(WmiMathMLTag.MTR, mathmlP, "WmiMathMLPresentationMtableImportAction$" +
                                                      "WmiMathMLPresentationMtrImportAction");    
        addAction(WmiMathMLTag.MLABELEDTR, mathmlP, "WmiMathMLPresentationMtableImportAction$" +
                                                      "WmiMathMLPresentationMlabeledtrImportAction");         
        addAction(WmiMathMLTag.MTD, mathmlP, "WmiMathMLPresentationMtableImportAction$" +
                                                     "WmiMathMLPresentationMtdImportAction");
        addAction(WmiMathMLTag.MALIGNGROUP, mathmlP, "WmiMathMLPresentationMaligngroupImportAction");
        addAction(WmiMathMLTag.MALIGNMARK, mathmlP, "WmiMathMLPresentationMalignmarkImportAction");        
        addAction(WmiMathMLTag.MACTION, mathmlP, "WmiMathMLPresentationMactionImportAction");        
        
        //Content MathML
        addAction(WmiMathMLTag.CN, mathmlP, "WmiMathMLContentCnImportAction");
        addAction(WmiMathMLTag.SEP, mathmlP, "WmiMathMLContentSepImportAction");        
        addAction(WmiMathMLTag.CI, mathmlP, "WmiMathMLContentCiImportAction");
        addAction(WmiMathMLTag.CSYMBOL, mathmlP, "WmiMathMLContentCsymbolImportAction");        
        addAction(WmiMathMLTag.DECLARE, mathmlP, "WmiMathMLContentDeclareImportAction");
        addAction(WmiMathMLTag.APPLY, mathmlP, "WmiMathMLContentApplyImportAction");
        addAction(WmiMathMLTag.RELN, mathmlP, "WmiMathMLContentApplyImportAction");
        addAction(WmiMathMLTag.LAMBDA, mathmlP, "WmiMathMLContentLambdaImportAction");
        addAction(WmiMathMLTag.BVAR, mathmlP, "WmiMathMLContentBvarImportAction");
        addAction(WmiMathMLTag.DEGREE, mathmlP, "WmiMathMLContentDegreeImportAction");
        // GenericFunction is registered as a plain string key, not as a WmiMathMLTag constant.
        addAction("GenericFunction", mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.MAX, mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.MIN, mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.REM, mathmlP, "WmiMathMLContentFunctionImportAction");             
        addAction(WmiMathMLTag.GCD, mathmlP, "WmiMathMLContentFunctionImportAction");             
        addAction(WmiMathMLTag.ARG, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.REAL, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.IMAGINARY, mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.LCM, mathmlP, "WmiMathMLContentFunctionImportAction");        
        addAction(WmiMathMLTag.INT, mathmlP, "WmiMathMLContentFunctionImportAction");        
        addAction(WmiMathMLTag.SIN, mathmlP, "WmiMathMLContentFunctionImportAction");       
        addAction(WmiMathMLTag.COS, mathmlP, "WmiMathMLContentFunctionImportAction");       
        addAction(WmiMathMLTag.TAN, mathmlP, "WmiMathMLContentFunctionImportAction");       
        addAction(WmiMathMLTag.SEC, mathmlP, "WmiMathMLContentFunctionImportAction");       
        addAction(WmiMathMLTag.CSC, mathmlP, "WmiMathMLContentFunctionImportAction");       
        addAction(WmiMathMLTag.COT, mathmlP, "WmiMathMLContentFunctionImportAction");       
        addAction(WmiMathMLTag.SINH, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.COSH, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.TANH, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.SECH, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.CSCH, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.COTH, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.ARCSIN, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.ARCCOS, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.ARCTAN, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.ARCCOSH, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.ARCCOT, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.ARCCOTH, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.ARCCSC, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.ARCCSCH, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.ARCSEC, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.ARCSECH, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.ARCSINH, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.ARCTANH, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.LN, mathmlP, "WmiMathMLContentFunctionImportAction");        
        addAction(WmiMathMLTag.CURL, mathmlP, "WmiMathMLContentFunctionImportAction");      
        addAction(WmiMathMLTag.DIVERGENCE, mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.GRAD, mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.LAPLACIAN, mathmlP, "WmiMathMLContentFunctionImportAction");
        addAction(WmiMathMLTag.PLUS, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.COMPOSE, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.MINUS, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.PLUS, mathmlP, "WmiMathMLContentOperatorImportAction");                        
        addAction(WmiMathMLTag.TIMES, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.AND, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.OR, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.XOR, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.IMPLIES, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.EQ, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.NEQ, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.GT, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.LT, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.GEQ, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.LEQ, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.EQUIVALENT, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.APPROX, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.FACTOROF, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.UNION, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.INTERSECT, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.IN, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.NOTIN, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.SUBSET, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.PRSUBSET, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.NOTSUBSET, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.NOTPRSUBSET, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.SETDIFF, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.CARTESIANPRODUCT, mathmlP, "WmiMathMLContentOperatorImportAction");        
        addAction(WmiMathMLTag.FACTORIAL, mathmlP, "WmiMathMLContentOperatorImportAction");                                                                                             
        addAction(WmiMathMLTag.IDENTITY, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.INTEGERS, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.REALS, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.RATIONALS, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.NATURALNUMBERS, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.COMPLEXES, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.PRIMES, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.EXPONENTIALE, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.IMAGINARYI, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.NOTANUMBER, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.TRUE, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.FALSE, mathmlP, "WmiMathMLContentConstantImportAction");
        addAction(WmiMathMLTag.EMPTYSET, mathmlP, "WmiMathMLContentConstantImportAction");   
        addAction(WmiMathMLTag.PI, mathmlP, "WmiMathMLContentConstantImportAction");   
        addAction(WmiMathMLTag.EULERGAMMA, mathmlP, "WmiMathMLContentConstantImportAction");   
        addAction(WmiMathMLTag.INFINITY, mathmlP, "WmiMathMLContentConstantImportAction");           
        addAction(WmiMathMLTag.INTERVAL, mathmlP, "WmiMathMLContentIntervalImportAction");        
        addAction(WmiMathMLTag.LIST, mathmlP, "WmiMathMLContentListImportAction");                
        addAction(WmiMathMLTag.SET, mathmlP, "WmiMathMLContentSetImportAction");         
        // abs, card, floor, ceiling and quotient share the fence action. Their builders,
        // MathFencedBuilder and MathQuotientBuilder, expect the apply row's first child to be a
        // WmiMathFencedModel.
        addAction(WmiMathMLTag.ABS, mathmlP, "WmiMathMLContentFenceImportAction");         
        addAction(WmiMathMLTag.CARD, mathmlP, "WmiMathMLContentFenceImportAction");         
        addAction(WmiMathMLTag.FLOOR, mathmlP, "WmiMathMLContentFenceImportAction");   
        addAction(WmiMathMLTag.CEILING, mathmlP, "WmiMathMLContentFenceImportAction");   
        addAction(WmiMathMLTag.QUOTIENT, mathmlP, "WmiMathMLContentFenceImportAction");      
        addAction(WmiMathMLTag.INVERSE, mathmlP, "WmiMathMLContentSuperscriptImportAction");      
        addAction(WmiMathMLTag.POWER, mathmlP, "WmiMathMLContentSuperscriptImportAction");      
        addAction(WmiMathMLTag.EXP, mathmlP, "WmiMathMLContentSuperscriptImportAction");      
        addAction(WmiMathMLTag.TRANSPOSE, mathmlP, "WmiMathMLContentSuperscriptImportAction");               
        addAction(WmiMathMLTag.CONDITION, mathmlP, "WmiMathMLContentConditionImportAction");        
        // MathDivideBuilder casts the row's first child to WmiFractionModel, and MathRootBuilder
        // casts it to WmiRootModel, so these actions pair with those models.
        addAction(WmiMathMLTag.DIVIDE, mathmlP, "WmiMathMLContentDivideImportAction");
        addAction(WmiMathMLTag.ROOT, mathmlP, "WmiMathMLContentRootImportAction");
        addAction(WmiMathMLTag.EXISTS, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.FORALL, mathmlP, "WmiMathMLContentOperatorImportAction");
        addAction(WmiMathMLTag.NOT, mathmlP, "WmiMathMLContentOperatorImportAction");
        // MathConjugateBuilder expects the head of a conjugate apply to be a WmiOverModel, so the
        // bar can be placed over the argument.
        addAction(WmiMathMLTag.CONJUGATE, mathmlP, "WmiMathMLContentConjugateImportAction");                
        addAction(WmiMathMLTag.DIFF, mathmlP, "WmiMathMLContentDiffImportAction");
        addAction(WmiMathMLTag.PARTIALDIFF, mathmlP, "WmiMathMLContentDiffImportAction");
        addAction(WmiMathMLTag.LOWLIMIT, mathmlP, "WmiMathMLContentLowLimitImportAction");
        addAction(WmiMathMLTag.UPLIMIT, mathmlP, "WmiMathMLContentUpLimitImportAction");                
        // MathLargeOpBuilder casts the head of limit, product and sum to WmiUnderOverModel and
        // reads the text of its child 0.
        addAction(WmiMathMLTag.LIMIT, mathmlP, "WmiMathMLContentLargeOpImportAction");    
        addAction(WmiMathMLTag.TENDSTO, mathmlP, "WmiMathMLContentTendsToImportAction");    
        addAction(WmiMathMLTag.PRODUCT, mathmlP, "WmiMathMLContentLargeOpImportAction");   
        addAction(WmiMathMLTag.SUM, mathmlP, "WmiMathMLContentLargeOpImportAction");    
        addAction(WmiMathMLTag.LOG, mathmlP, "WmiMathMLContentFunctionImportAction");    
        // Base and degree elements are handled separately here; the log and root builders find
        // them as extra children of the apply row.
        addAction(WmiMathMLTag.LOGBASE, mathmlP, "WmiMathMLContentLogbaseImportAction");  
        addAction(WmiMathMLTag.MEAN, mathmlP, "WmiMathMLContentFunctionImportAction");    
        addAction(WmiMathMLTag.SDEV, mathmlP, "WmiMathMLContentFunctionImportAction");        
        addAction(WmiMathMLTag.VARIANCE, mathmlP, "WmiMathMLContentFunctionImportAction");        
        addAction(WmiMathMLTag.MEDIAN, mathmlP, "WmiMathMLContentFunctionImportAction");        
        addAction(WmiMathMLTag.MODE, mathmlP, "WmiMathMLContentFunctionImportAction");            
        addAction(WmiMathMLTag.MOMENT, mathmlP, "WmiMathMLContentFunctionImportAction");             
        addAction(WmiMathMLTag.MOMENTABOUT, mathmlP, "WmiMathMLContentMomentAboutImportAction");                  
        addAction(WmiMathMLTag.VECTOR, mathmlP, "WmiMathMLContentMatrixImportAction");                  
        addAction(WmiMathMLTag.MATRIX, mathmlP, "WmiMathMLContentMatrixImportAction");               
        addAction(WmiMathMLTag.MATRIXROW, mathmlP, "WmiMathMLContentMatrixRowImportAction");      
        addAction(WmiMathMLTag.DETERMINANT, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.VECTORPRODUCT, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.SCALARPRODUCT, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.OUTERPRODUCT, mathmlP, "WmiMathMLContentFunctionImportAction");   
        addAction(WmiMathMLTag.SELECTOR, mathmlP, "WmiMathMLContentSelectorImportAction");   
        addAction(WmiMathMLTag.FN, mathmlP, "WmiMathMLContentFnImportAction");   
        addAction(WmiMathMLTag.SEMANTICS, mathmlP, "WmiMathMLContentSemanticsImportAction");                  
        addAction(WmiMathMLTag.ANNOTATION, mathmlP, "WmiMathMLContentAnnotationImportAction");                      
        addAction(WmiMathMLTag.ANNOTATION_XML, mathmlP, "WmiMathMLContentAnnotationImportAction");                      
    }

    /**
     * Cleans the inputMathML string for input to the MathML parser.  Nested math elements
     * are removed, and an mstyle carrying the foreground color and font size is inserted
     * when they differ from the defaults.
     *
     * @param inputMathML MathML string to be formatted
     * @param foreground Used to determine if the foreground color of the expression is set
     * @param fontSize Used to determine if the font size of the expression is set
     *
     * @return Cleaned inputMathML string
     */
    public static String formatInput(String inputMathML, Color foreground, int fontSize) {

        // A mutable copy is edited in place; inputMathML itself stays unchanged and is used again
        // at the end to test for an XML declaration.
        StringBuffer formattedMathML = new StringBuffer(inputMathML);
        // The first <math start tag is kept. The loop deletes each later <math start tag up to its
        // '>' and then the next </math> after it, so '<math><mrow><math>x</math></mrow></math>'
        // becomes '<math><mrow>x</mrow></math>'. With no <math at all the loop does not run.
        int mathIndex = formattedMathML.indexOf("<math");
        int endIndex = -1; 

        while(mathIndex != -1) {
            // The search starts just past the previous match, so the kept outer tag is not found
            // again.
            mathIndex = formattedMathML.indexOf("<math", mathIndex + "<math".length());
            
            if(mathIndex != -1 ) {
                int closeBracketIndex = formattedMathML.indexOf(">", mathIndex);
                formattedMathML.delete(mathIndex, closeBracketIndex + 1);
                
                // The end tag is searched only from the deleted start tag onward, so an end tag
                // earlier in the text is never removed by mistake.
                endIndex = formattedMathML.indexOf("</math>", mathIndex);
                
                if(endIndex != -1) {
                    formattedMathML.delete(endIndex, endIndex + "</math>".length() );
                }
            }
        }

        // Stays -1 when no math start tag exists; in that case no mstyle is inserted at all.
        int insertForegroundIndex = -1;

        // Match the pattern <math> or <math> <semantics>, where the first pattern 
        // might have some attributes in the math tag.
        Pattern p = Pattern.compile("<math[^>]*> *<semantics>");        
        Matcher m = p.matcher(formattedMathML.toString());
        
        // With semantics right after math, the mstyle goes just inside semantics; otherwise it
        // goes right after the math start tag.
        if (m.find()){
            insertForegroundIndex = m.end();            
        } else {
            p = Pattern.compile("<math[^>]*>");
            m = p.matcher(formattedMathML.toString());
            if (m.find()){
                insertForegroundIndex = m.end();            
            }           
        }

        // Set the correct fontsize and foreground color values if they are set and they don't
        // match the default
        if((foreground != null && foreground != DEFAULT_FOREGROUND_COLOR || fontSize != 0 && fontSize != DEFAULT_FONT_SIZE) && insertForegroundIndex != -1){            
            
            // A null foreground with a size change still gets a mathcolor attribute, written as
            // the default black.
            Color color = foreground != null ? foreground : DEFAULT_FOREGROUND_COLOR;
            // getRGB packs alpha, red, green and blue. An opaque color prints as eight hex digits,
            // and dropping the first two leaves RRGGBB, so red 0xFFFF0000 gives 'ffff0000' and
            // then '#ff0000'. mathsize is written as a bare number with no unit.
            formattedMathML.insert(insertForegroundIndex, new StringBuilder("<mstyle mathcolor='#").
                append(Integer.toHexString(color.getRGB()).substring(2)).
                append(fontSize != 0 ? "' mathsize='" + fontSize : "").
                append("'>").toString());
            
            int lastIndex = -1;

            // The closing tag mirrors the opening one: before '</semantics></math>' when semantics
            // ends the math, otherwise before the first '</math>'. Nested math elements were
            // removed above, so only the outer end tag should remain.
            p = Pattern.compile("</semantics> *</math>");        
            m = p.matcher(formattedMathML.toString());
            if (m.find()){
                lastIndex = m.start();
            } else {
                p = Pattern.compile("</math>");
                m = p.matcher(formattedMathML.toString());
                if (m.find()){
                    lastIndex = m.start();            
                }            
            }
            
            // If no end tag is found, the opening mstyle stays unclosed; the text is returned as
            // it is.
            if(lastIndex != -1) {                
                formattedMathML.insert(lastIndex, "</mstyle>");
            }           
        } 

        // The XML declaration is prepended after every other edit, so it always starts the
        // returned string; input that starts with its own declaration keeps that one alone.
        formattedMathML.insert(0, inputMathML.startsWith("<?xml") ? "" : "<?xml version=\"1.0\" standalone=\"no\" ?>");        

        return formattedMathML.toString();
    }
    
    /**
     * Compares column 0 by equals. A null op never matches and gives false, and an empty table
     * gives false.
     */
    public static boolean isOperator(String[][] operatorList, String op) {
        boolean found = false;

        for (int i = 0; i < operatorList.length; i++) {
          String[] l = operatorList[i];
          if (l[0].equals(op)) {      
            found = true;  
            break;
          }
        }
        return found;       
      }
    
    /**
     * Returns column 1 of the first row whose column 0 equals name, or null when none does.
     * updateApplyModel calls toString on the result, so it only asks for names that isOperator has
     * already accepted.
     */
    public static String getOperatorEntity(String[][] operatorList, String name) {
        String op = null;      

        for (int i = 0; i < operatorList.length; i++) {
          String[] l = operatorList[i];  
          if (l[0].equals(name)) {
            op = l[1];     
            break;
          }
        }
        return op;      
      }   
    
    /**
     * Reverse lookup by shown text, first match wins. In infixOperatorList '&times;' appears for
     * both cartesianproduct and vectorproduct, so it maps back to 'cartesianproduct'.
     */
    public static String getOperatorName(String[][] operatorList, String entity) {
        String op = null;      

        for (int i = 0; i < operatorList.length; i++) {
          String[] l = operatorList[i];  
          if (l[1].equals(entity)) {
            op = l[0];     
            break;
          }
        }
        return op;      
      } 

    /**
     * A later declaration with the same name overwrites the earlier one.
     */
    public void addDeclaration(String name, WmiMathMLDeclaration declaration){
        declarationMap.put(name, declaration);        
    }
    
    /**
     * Arms a single capture: the next pushApplyFunction call pushes its argument and disarms it.
     */
    public void startApply(){        
        captureApplyFunction = true;        
    }
    
    /**
     * Calls made while capture is off are ignored, so after one startApply only the first
     * candidate head reaches applyStack. Each further push needs another startApply.
     */
    public void pushApplyFunction(Object function){
        if(captureApplyFunction){
            applyStack.push(function);
            captureApplyFunction = false;
        }
    }
    
    /**
     * Stack.pop throws EmptyStackException when nothing was pushed; updateApplyModel calls this
     * only when the stack is non-empty.
     */
    public Object popApplyFunction(){
        return applyStack.pop();
    }
    
    /**
     * {@inheritDoc}
     * <p/>
     *
     * Makes the new {@link WmiModel} the active model. A glyph opened inside a token
     * is attached to that token as its glyph parent.
     */
    public void openModel(WmiModel newModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A null model is ignored. A composite active model becomes the parent, and the new model
        // becomes active. A glyph opened inside a token is tied to the token through its glyph
        // parent and glyph list instead, because a token is not composite. Any other case is
        // reported as an object error, and the active model stays the same.
        if (newModel != null) {
            WmiModel active = getActiveModel();
            if(active instanceof WmiCompositeModel){
                newModel.setParent((WmiCompositeModel)active);
                setActiveModel(newModel);
            }else if(newModel.getTag() == WmiMathMLTag.MATH_GLYPH &&
                    active instanceof WmiAbstractMathTokenModel){
                ((WmiMathGlyphModel)newModel).setGlyphParent((WmiAbstractMathTokenModel)active);
                // The glyph becomes active before it is added to the token, so the token's
                // addGlyph sees the glyph that is now active.
                setActiveModel(newModel);
                ((WmiAbstractMathTokenModel)active).addGlyph((WmiMathGlyphModel)newModel);               
            }else{
                reportObjectError(newModel.toString(), null, active, "Active model is not a valid parent.");
            } 
        }
    }

    public void closeModel (WmiModel newModel) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        
        // The active model is read before super.closeModel runs, so the glyph check below looks at
        // the model being closed, not the one the base class leaves active.
        WmiModel active = getActiveModel();
        super.closeModel(newModel);
        
        // Closing a glyph that openModel tied to a token makes that token active again. This
        // undoes the switch made when the glyph opened, so later text goes to the token. The cast
        // relies on models with the glyph tag being WmiMathGlyphModel instances.
        if(active.getTag() == WmiMathMLTag.MATH_GLYPH &&
                ((WmiMathGlyphModel)active).getGlyphParent() != null){
            setActiveModel(((WmiMathGlyphModel)active).getGlyphParent());
        }       
    }
    
    
    /**
     * Utility method that updates and sets the MathContext for all {@link WmiAbstractMathTokenModel} as they
     * are inserted into the paragraph.
     *
     * @param contents a String containing the contents found within a set of MathMLTags
     * @param active the active token
     * @param tag the model tag 
     *
     * @exception WmiNoReadAccessException thrown when the model tree isn't readable
     * @exception WmiNoWriteAccessException thrown when the model tree isn't writable
     */
    private void updateTokenElement(String contents, WmiModel active, WmiModelTag tag)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    
        // These collected models replace the active token: all but the last are added to the
        // parent, and the last is opened as the new active model.
        WmiModel model = null; // the new token model
        WmiCompositeModel parent = active.getParent(); // the token's parent
        ArrayList newChildList = new ArrayList(); // the models replacing the active token
        WmiAttributeSet attributes = active.getAttributes(); // the active token's attributes
        // The cast assumes a token's attribute set is a WmiFontAttributeSet; every token model
        // created below takes its font settings from this context.
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet)attributes); // the context to set the active token to
        // The text is kept as written, as typing keeps it: a name such as pi or alpha1 is not turned into a Greek letter
        context.enableSyntaxMapping(false);
        StringBuffer convertedContents = new StringBuffer(contents);
        int beginIndex = 0;
        
        // Character entities arrive with an ent_ prefix instead of &, so restore the &
        // so that WmiMathEntityNameMapper will recognize the entity
        while(convertedContents.indexOf("ent_",beginIndex) != -1){
            beginIndex= convertedContents.indexOf("ent_");
            convertedContents.replace(beginIndex, beginIndex + 4, "&");            
        }      
        
        contents = convertedContents.toString();

        String entity = "";
        String nonEntity="";
        // Splitting on '&' drops the ampersands, so 'x&NewLine;y' gives the pieces 'x' and
        // 'NewLine;y'. A leading ampersand leaves an empty first piece, which adds nothing to the
        // running token; trailing empty pieces are kept (limit -1), so 'x&' and '&&' keep their '&'.
        String[] tokens = contents.trim().split("&", -1);
        
        ArrayList newTokens = new ArrayList();
        StringBuffer token = new StringBuffer();
        
        // Separate the entities that need to be turned into MathSpaceModels into tokens
        // of their own
        for(int i = 0; i < tokens.length;i++){
            // A piece after the first holding a semicolon begins with an entity name; a piece that
            // is only ';' is plain text. A marking entity stays in the running token with its '&'
            // restored, so 'a&alpha;b' remains one token.
            if(i > 0 && tokens[i].indexOf(";") != -1 && !tokens[i].equals(";")){
                // The entity name is the text before the first semicolon of the piece, so
                // 'NewLine;y' gives 'NewLine'.
                entity = tokens[i].substring(0, tokens[i].indexOf(";"));
                if(!WmiMathEntityNameMapper.isNonMarkingEntity(entity)){
                    token.append("&" + tokens[i]);
                }else{
                    // A non-marking entity ends the running token. The text so far, the entity and
                    // any text after its semicolon become separate tokens: 'x', '&NewLine;' and
                    // 'y' when NewLine is non-marking.
                    if(token.length() != 0){                        
                        newTokens.add(token.toString());
                    }
                    if(entity.length() > 0){ 
                            newTokens.add( "&" + entity + ";");
                    }
                    // Text after the entity's semicolon starts a token of its own. For 'NewLine;y'
                    // the entity length is 7 and the piece length 9, so 'y' is taken from index 8.
                    // A piece that ends at the semicolon adds nothing here.
                    if(entity.length() + 1 < tokens[i].length()){
                        newTokens.add(tokens[i].substring(entity.length() + 1));
                    }
                    // A fresh buffer makes the text after a non-marking entity begin a new token
                    // instead of joining the text before it.
                    token = new StringBuffer();
                }
            }else{
                if(i > 0){
                    token.append("&");
                }
                token.append(tokens[i]);
            }
        }
        
        // Text left at the end with no non-marking entity after it becomes the last token. For
        // 'a&alpha;b' this is the only token.
        if(token.length() != 0){                        
            newTokens.add(token.toString());
        }
        
        //Parse the array list for entities to see if we need extra mathml spaces
        tokens = (String[])newTokens.toArray(new String[newTokens.size()]);
        for (int i = 0; i < tokens.length; i++) {
            
            // Strips the '&' and ';' to get the bare name the space lookup expects, so
            // '&ThinSpace;' gives 'ThinSpace'. A plain text token has no semicolon past index 2
            // and is tested as it stands.
            String e = tokens[i].length() > 2 && tokens[i].indexOf(";") > 2? 
                    tokens[i].substring(1, tokens[i].indexOf(";")) : tokens[i];
            // Each token that names a non-marking entity becomes its own space model; all other
            // text becomes a model of the active token's kind.
            if(WmiMathEntityNameMapper.isNonMarkingEntity(e)){
                
                entity = tokens[i];
    
                WmiMathSpaceModel.WmiMathSpaceAttributeSet attr = new WmiMathSpaceModel.WmiMathSpaceAttributeSet();
                // getMSpaceAttribute returns a flat list of name and value pairs, read two at a
                // time. An empty list, as for Tab, gives a space with no attributes.
                ArrayList attrList = getMSpaceAttribute(e);
                for(int j = 0; j < attrList.size(); j+=2){
                    attr.addAttribute(attrList.get(j), attrList.get(j + 1));
                }
                // The space model holds no text; its look comes only from the width and linebreak
                // attributes set above.
                WmiMathSpaceModel space = new WmiMathSpaceModel(active.getDocument() ,"", attr);
                newChildList.add(space);
    
            }else{
                nonEntity = tokens[i];
                // One model is made per text token, of the same kind as the active token, and each
                // gets the context built above. Operator text is the one case that can make
                // several models from a single token.
                if (WmiModelTag.MATH_IDENTIFIER.equals(tag)) {
    
                    model = WmiMathFactory.createMathIdentifierToken(active.getDocument(), nonEntity, context);
    
                } else if (WmiModelTag.MATH_NUMERIC.equals(tag)) {
                    model = WmiMathFactory.createMathNumericToken(active.getDocument(), nonEntity, context);
    
                } else if (WmiModelTag.MATH_TEXT.equals(tag)) {
    
                    model = WmiMathFactory.createMathTextToken(active.getDocument(), nonEntity, context);
    
                } else if (WmiModelTag.MATH_OPERATOR.equals(tag)) {

                    // Operator text is cut into one operator token per entity and per run of plain
                    // characters. For example, '+&minus;' gives '+' and then '&minus;'.
                    int next = 0;
                    String opName = "";
                    int ampIndex = -1;
                    int semiIndex = -1;
                    
                    while(next < nonEntity.length()){
                        
                        // An entity piece starts at '&'. If a semicolon follows, the piece ends
                        // just before a later '&' that comes no later than that semicolon, or else
                        // just after the semicolon. With no semicolon, a second '&' right after
                        // this one makes a one-character piece, and otherwise the rest of the text
                        // is one piece. For example, '&minus;+' gives '&minus;' and then '+'.
                        if(nonEntity.charAt(next) == '&'){
                          ampIndex = nonEntity.indexOf("&", next + 1);
                          semiIndex = nonEntity.indexOf(";", next);    
                          if(semiIndex != -1) { 
                              if(ampIndex != -1 && ampIndex <= semiIndex){
                                  opName = nonEntity.substring(next, ampIndex);
                                  next = ampIndex;
                              }else{
                                  opName = nonEntity.substring(next, semiIndex + 1);
                                  next = semiIndex + 1;
                              }
                          }else{
                              if(ampIndex == next + 1){
                                  opName = nonEntity.substring(next, next + 1);
                                  next += 1;
                              }else{
                                  opName = nonEntity.substring(next);
                                  next = nonEntity.length();
                              }
                          }
                        }else{
                          // A plain run ends just before the next '&' that has a semicolon
                          // somewhere after it. Without such an entity the run takes the rest of
                          // the text, so '+&x' stays one operator.
                          ampIndex = nonEntity.indexOf("&", next);
                          if(ampIndex == -1){
                              opName = nonEntity.substring(next);
                              next = nonEntity.length();
                          }else{
                              semiIndex = nonEntity.indexOf(";", ampIndex );
                              if(semiIndex == -1){
                                  opName = nonEntity.substring(next); 
                                  next = nonEntity.length();
                              }else{
                                  opName = nonEntity.substring(next, ampIndex); 
                                  next = ampIndex;
                              }
                          } 
                        }
                        
                        model = WmiMathFactory.createMathOperatorToken(active.getDocument(), opName, context);
                        model.addAttributes(attributes);
                        
                        // Only pieces that are not the last are added inside the loop. The last
                        // piece stays in model and is added with the other token kinds after the
                        // branch, so '+&minus;' adds '+' here and '&minus;' below.
                        if(next < nonEntity.length()){
                            newChildList.add(model);
                        }
                        
                        // Each operator model is updated at once, under its own update lock; if
                        // the lock is not granted, the update is skipped. A failed update is
                        // logged, and splitting goes on.
                        if (WmiModelLock.updateLock(model, true)) {
                            try {
                                model.update(null);
                            } catch(WmiNoUpdateAccessException nuae) {
                                WmiErrorLog.log(nuae);
                            } finally {
                                WmiModelLock.updateUnlock(model);
                            }
                        }
                    }
    
                } else if (WmiModelTag.MATH_SPACE.equals(tag)) {
                    // A space token takes the active token's attribute set directly rather than a
                    // math context.
                    model = new WmiMathSpaceModel(active.getDocument(),nonEntity, attributes);
    
                } else if (WmiModelTag.MATH_STRING.equals(tag)) {

                    model = new WmiMathStringModel(active.getDocument(), nonEntity, context);
    
                } else if (WmiModelTag.MATH_ERROR.equals(tag)) {
                    model = new WmiMathErrorModel(active.getDocument(), nonEntity);
                }
                
                // getActiveModel still returns the token being replaced here, because
                // cancelActiveModel runs only after every model is built. Its modified flag is
                // therefore copied onto each new token.
                if (model instanceof WmiAbstractMathTokenModel) {
                    ((WmiAbstractMathTokenModel)model).setModified(((WmiAbstractMathTokenModel)getActiveModel()).getModified());
                }
                
                WmiAttributeSet modelAttributes = model.getAttributes();
                
                // The extended style carried in the context is copied onto font attributes.
                // setAttributes then writes the changed set back to the model.
                if(modelAttributes instanceof WmiFontAttributeSet){
                    ((WmiFontAttributeSet)modelAttributes).
                            setExtendedStyle(context.getStyle().getExtendedStyle());                    
                }
    
                model.setAttributes(modelAttributes);
                newChildList.add (model);
            }
        }
                        
        try{
            if(newChildList.size() > 1){
                WmiModel[] childArray = (WmiModel[])newChildList.toArray(new WmiModel[newChildList.size()]);
                // all but the last model are added to the parent; the last one becomes the active model
                WmiModel[] smallerChildArray = new WmiModel[newChildList.size() - 1];
                System.arraycopy(childArray, 0, smallerChildArray, 0, childArray.length - 1 );
                
                // The extra models are appended after the parent's last child, so they follow
                // whatever the parent already holds. For 'x&NewLine;y' in an mi, identifier x and
                // the newline space are added here.
                parent.addChildren(smallerChildArray, parent.getChildCount());
            }
            
            if(newChildList.size() > 0){
                // The original token is cancelled, and the last new model, identifier y in the
                // example above, is opened as the active model, so later calls act on it.
                cancelActiveModel();
                openModel((WmiModel)newChildList.get(newChildList.size()-1));
            }
        }catch(WmiModelIndexOutOfBoundsException miobe){
            WmiErrorLog.log(miobe);
        }
    }

    public void defineTextContent(String contents) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        // a lone ampersand is passed on as &amp;
        if (contents.equals("&")) {
            contents = "&amp;";
        }
        
        WmiModel active = getActiveModel();        
        if (active != null) {
            // Only the token kinds listed below receive text. Text arriving while any other model
            // is active, such as a row, is dropped.
            WmiModelTag tag = active.getTag();
            // The text after a sep joins the number's first part, separated by a blank: "1 3".
            if (active instanceof WmiNumericModel && ((WmiNumericModel)active).getLength() > 0) {
                try {
                    ((WmiNumericModel)active).appendText(contents);
                } catch (WmiModelIndexOutOfBoundsException miobe) {
                    WmiErrorLog.log(miobe);
                }
            } else if (WmiModelTag.MATH_IDENTIFIER.equals(tag) || WmiModelTag.MATH_NUMERIC.equals(tag)
                    || WmiModelTag.MATH_TEXT.equals(tag) || WmiModelTag.MATH_OPERATOR.equals(tag)
                    || WmiModelTag.MATH_SPACE.equals(tag) || WmiModelTag.MATH_STRING.equals(tag)
                    || WmiModelTag.MATH_ERROR.equals(tag) )
            {
                // A non-empty number takes the direct append above instead, so only the first text
                // of a number, and any text for the other token kinds, goes through the split into
                // tokens.
                updateTokenElement(contents, active, tag);                 
            }
        }       
    }

    protected void commitChild(WmiModel child) throws WmiNoWriteAccessException {
        
        try{
            // Three kinds of child are left uncommitted: children tagged with declare semantics,
            // the document model itself, and a glyph when no model is active.
            WmiAttributeSet childAttrs = child.getAttributesForRead();
    
            if(childAttrs.getAttribute("Typesetting:-msemantics") == "declare" ||
                    child instanceof WmiMathDocumentModel || 
                    child instanceof WmiMathGlyphModel && getActiveModel() == null){            
                return;
            }
            
            // mergeRight pairs the child with an alignment model before it; mergeLeft pairs a
            // right-edge mark with the child before the mark. In both cases the child is placed by
            // the merge instead of by super.commitChild.
            boolean mergeRight = false;
            boolean mergeLeft = false;
            boolean ignore = false;
            WmiCompositeModel parent = child.getParent();
            int childCount = parent.getChildCount();

            WmiModel lastChild = null;
            // look-behind check for alignment model
            if ( childCount > 0 ) {
                lastChild = parent.getChild( childCount-1 );
                if (lastChild != null) {
                    // A preceding align group, or an align mark with a left edge, belongs to the
                    // child that follows it, so the two are joined into one row.
                    if (lastChild.getTag() == WmiModelTag.MATH_ALIGN_GROUP) {
                        mergeRight = true;
                    } else if (lastChild.getTag() == WmiModelTag.MATH_ALIGN_MARK) {
                        WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet attrs = (WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet)lastChild.getAttributesForRead();
                        if ( attrs.getEdge().equals( "left" ) ) {
                            mergeRight = true;
                        }
                    }
                }
            }
            
            // A mark with a right edge belongs to the child before it, once the parent holds more
            // than one child: that child and the mark become one row in the child's place.
            if ( !mergeRight && child.getTag() == WmiModelTag.MATH_ALIGN_MARK) {
                WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet attrs = (WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet)child.getAttributesForRead();
                if ( attrs.getEdge().equals( "right" ) && childCount > 1) {
                    WmiModel[] children = {lastChild, child};
                    WmiInlineMathModel row = new WmiInlineMathModel(lastChild.getDocument(), children);
                    WmiModel[] replace = {row};
                    parent.replaceChildren(replace, parent.indexOf( lastChild ), 1);
                    mergeLeft = true;
                } 
            }
            
            // The new row takes the alignment model's slot. For an align group then x, the parent
            // holds one row [group, x] instead of two siblings.
            if (mergeRight){                   
                WmiModel[] children = {lastChild, child};
                WmiInlineMathModel row = new WmiInlineMathModel(lastChild.getDocument(), children);
                WmiModel[] replace = {row};
                parent.replaceChildren(replace, parent.indexOf( lastChild ), 1);            
            } else {
                
                // look-ahead check for alignment model
                if ( child instanceof WmiCompositeModel ) {
                    WmiModel lastLeaf = WmiModelUtil.findLastDescendantLeaf( (WmiCompositeModel)child );
                    if ( lastLeaf != null && lastLeaf.getTag() == WmiModelTag.MATH_ALIGN_GROUP ) {
                        // An align group that ends the child's last leaf would otherwise join with
                        // whatever comes next, so it is removed before the child is committed.
                        lastLeaf.getParent().removeChild( lastLeaf );
                    }
                }

                if(!mergeLeft && !ignore){                
                    // The base class commits only children that were not merged into a row above.
                    super.commitChild(child);
                }
            }
        }catch(WmiNoReadAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiInvalidModelInitializationException e){
            WmiErrorLog.log(e);       
        }catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiModelIndexOutOfBoundsException e){
            WmiErrorLog.log(e);
        }
    }  
    
    private void processOperatorChildren( WmiCompositeModel model )
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        WmiMathOperatorModel op;
        // Visits every operator below model, starting from the first one and moving on with
        // findNextModel. Each operator's form is set from its position within the chosen parent.
        for ( op = (WmiMathOperatorModel)WmiModelUtil.findFirstDescendantOfTag(model, WmiModelTag.MATH_OPERATOR);
              op != null;
              op = (WmiMathOperatorModel)WmiModelUtil.findNextModel(model, op, WmiModelTag.MATH_OPERATOR) )
        {
            WmiCompositeModel parent = op.getParent();

            // special case here for when an operator is inside of an alignment group.
            // we want the parent to be used for determining attributes instead because
            // otherwise the FORM attribute will not be set correctly. This only applies
            // on the first and last children, anything in between can be ignored.
            if ( parent.getChildCount() == 2 && (parent.getChild( 0 ) instanceof WmiMathAlignGroupModel ||
                                                 parent.getChild( 0 ) instanceof WmiMathAlignMarkModel) )
            {
                // With an alignment model as child 0 of a two-child row, the operator's position
                // is measured in the row's own parent, so [group, -] at the start of a line still
                // counts as prefix.
                parent = parent.getParent();
            }
            updateOperatorModelAttributes(op, parent);
        }       
    }
    
    public void updateMathModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        try{     
            WmiParagraphModel paragraph = null;
            
            if(getActiveModel() instanceof WmiParagraphModel){
                paragraph = (WmiParagraphModel)getActiveModel();
            }else{
                // The paragraph is either the active model itself or the first MathML paragraph
                // found below it.
                paragraph = (WmiParagraphModel)WmiModelUtil.findFirstDescendantOfClass(getActiveModel(), WmiMathMLParagraphModel.class);
            }
                        
            // Child 0 must be the wrapper; the cast fails otherwise, and the failure is logged by
            // the catch below.
            WmiMathWrapperModel wrapper = (WmiMathWrapperModel)paragraph.getChild(0); 
            
            // Later children are first appended to the wrapper and only then removed from the
            // paragraph in one call, so the loop's indices stay valid while it runs. Afterwards
            // the paragraph holds just the wrapper.
            for (int i=1; i<paragraph.getChildCount(); i++){
                WmiModel sibling = paragraph.getChild(i);                
                wrapper.appendChild(sibling);
            }
            
            paragraph.removeChildren(1, paragraph.getChildCount() -1);
            // Operator forms are set only after all the content sits inside the wrapper, so first
            // and last positions are judged over the whole expression.
            processOperatorChildren(wrapper);
        }catch(Exception e){
            WmiErrorLog.log(e);
        }      
    }
    
    public void updateRowModel() throws WmiNoReadAccessException, WmiNoWriteAccessException{        
        try {
            WmiInlineMathModel active = (WmiInlineMathModel)getActiveModel();
            // Sets the prefix, infix or postfix form of each operator in the closed row from its
            // position there.
            processOperatorChildren(active);
        } catch(Exception e) {
            WmiErrorLog.log(e);
        }              
    }    

    public void updateEncloseModel() throws WmiNoReadAccessException, WmiNoWriteAccessException{         
        try {
            WmiMathEncloseModel active = (WmiMathEncloseModel)getActiveModel();
            WmiMathEncloseModel.WmiMathEncloseAttributeSet attrs = (WmiMathEncloseModel.WmiMathEncloseAttributeSet)active.getAttributesForRead();
            
            // an enclose with radical notation becomes a root model
            if ( attrs.isRadical() ) {
                // A radical enclose becomes a root whose radicand is the enclose and whose index
                // is an empty identifier, so it shows as a square root.
                WmiCompositeModel parent = active.getParent();
                WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
                WmiMathDocumentModel doc = active.getDocument();
                WmiRootModel root = new WmiRootModel(doc, active, new WmiIdentifierModel(doc, "", "", context, false), context);
                // openModel makes the active enclose the root's parent. setParent then gives the
                // root the enclose's own parent, so the root hangs where the enclose hung.
                openModel(root);
                root.setParent(parent);                               
            }
            
            // Operator forms are set inside the enclose in both cases; the root built above holds
            // it as its radicand.
            processOperatorChildren(active);
        } catch(Exception e){
            WmiErrorLog.log(e);
        }      
    }    
  
    public void updateStyleModel() throws WmiNoReadAccessException, WmiNoWriteAccessException{     
        WmiMathStyleModel active = (WmiMathStyleModel)getActiveModel();
        try {
            // The visitor walks every model under the style and applies the style's attributes to
            // them. Only read-access failures are caught here; write failures reach the caller.
            WmiModelUtil.visitModels( active,
                new WmiMathStyleModel.WmiApplyStyleVisitor( active, active.getAttributes(), false ) );
        } catch(WmiNoReadAccessException nra) {
            WmiErrorLog.log(nra);
        }        
    }    

    public void updateFractionModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            // This model already has two children when the numerator and denominator from the
            // markup arrive at indices 2 and 3.
            WmiFractionModel active = (WmiFractionModel)getActiveModel();
            WmiModel[] newChildren = new WmiModel[2];
            // The numerator and denominator replace the first two children, then the two entries
            // at indices 2 and 3 are removed, so <mfrac><mi>a</mi><mi>b</mi></mfrac> ends as a
            // over b. The same pattern is used for the subscript, superscript, under and over
            // models.
            newChildren[0] = active.getChild(2);
            newChildren[1] = active.getChild(3);
            active.replaceChildren(newChildren, 0, 2);
            active.replaceChildren(new WmiModel[0], 2, 2);
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }

    public void updateSquareRootModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{       
        try{ 
            WmiRootModel.WmiSquareRootModel active = (WmiRootModel.WmiSquareRootModel)getActiveModel();
            WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(0);
            // The count comes from getChildCountForParsing rather than getChildCount.
            int childCount = active.getChildCountForParsing();
            
            // Children from index childCount-2 down to 1 are put into the row at child 0, and then
            // every child after the row is removed, so the radicand is a single row.
            for(int i = childCount - 2; i >= 1; i--){
                inline.addChild(active.getChild(i), (childCount - 2) - i);
            }
            
            active.removeChildren(1, childCount - 1);
            
            // Operator forms are set inside the radicand row, where their first and last positions
            // are now measured.
            processOperatorChildren( inline );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateRootModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{       
        try{ 
            WmiRootModel active = (WmiRootModel)getActiveModel();
            
            // Four children means the index and radicand from the markup arrived after the two
            // initial children. They move into slots 0 and 1 as for a fraction.
            if(active.getChildCount() == 4){
                WmiModel[] newChildren = new WmiModel[2];
                newChildren[0] = active.getChild(2);
                newChildren[1] = active.getChild(3);
                active.replaceChildren(newChildren, 0, 2);
                active.replaceChildren(new WmiModel[0], 2, 2);
            }else{
                // Any other count replaces the root with an error model naming the rule, so a
                // malformed mroot stays visible in the document instead of being dropped.
                WmiMathErrorModel error = new WmiMathErrorModel(active.getDocument(), "<mroot> must have two children");                  
                cancelActiveModel();
                openModel(error);
            }
            // Operator forms are set on active, the root read at the top, in both branches.
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
 
    public void updatePaddedModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            WmiMathPaddedModel active = (WmiMathPaddedModel)getActiveModel();
            // Children 1 and after move into the row at child 0 in their original order: for [row,
            // a, b], a goes to row index 0 and b to index 1. Then all but the row are removed.
            WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(0);
            int childCount = active.getChildCount();
            
            for(int i = 1; i < childCount; i++){
                inline.addChild(active.getChild(i), i-1);
            }
            
            active.removeChildren(1, childCount - 1);
            processOperatorChildren( inline );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
        
    }

    public void updatePhantomModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            WmiMathPhantomModel active = (WmiMathPhantomModel)getActiveModel();
            // Same gathering as for mpadded: everything after child 0 ends up inside the row, so
            // the phantom has one child.
            WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(0);
            int childCount = active.getChildCount();
            
            for(int i = 1; i < childCount; i++){
                inline.addChild(active.getChild(i), i-1);
            }
            
            active.removeChildren(1, childCount - 1);    
            processOperatorChildren( inline );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }

    public void updateSubscriptModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{      
        try{             
            WmiSubscriptModel active = (WmiSubscriptModel)getActiveModel();
            WmiModel[] newChildren = new WmiModel[2];
            newChildren[0] = active.getChild(2);
            newChildren[1] = active.getChild(3);
            active.replaceChildren(newChildren, 0, 2);
            active.replaceChildren(new WmiModel[0], 2, 2);
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
       
    public void updateSuperscriptModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            WmiSuperscriptModel active = (WmiSuperscriptModel)getActiveModel();
            WmiModel[] newChildren = new WmiModel[2];
            
            // The move happens only when both the base and the script arrived at indices 2 and 3.
            // Otherwise the children stay as they are, and only operator forms are set.
            if(active.getChild(2) != null && active.getChild(3) != null){
                newChildren[0] = active.getChild(2);
                newChildren[1] = active.getChild(3);
                active.replaceChildren(newChildren, 0, 2);
                active.replaceChildren(new WmiModel[0], 2, 2);
            }
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateSubSuperscriptModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            WmiSubSupModel active = (WmiSubSupModel)getActiveModel();
            WmiModel[] newChildren = new WmiModel[3];
            // A subsup has three initial children, so the base, subscript and superscript arrive
            // at indices 3, 4 and 5 and move into slots 0 to 2. Then the three old entries are
            // removed.
            newChildren[0] = active.getChild(3);
            newChildren[1] = active.getChild(4);
            newChildren[2] = active.getChild(5);
            active.replaceChildren(newChildren, 0, 3);
            active.replaceChildren(new WmiModel[0], 3, 3);
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateUnderModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            WmiUnderModel active = (WmiUnderModel)getActiveModel();
            WmiModel[] newChildren = new WmiModel[2];
            newChildren[0] = active.getChild(2);
            newChildren[1] = active.getChild(3);
            active.replaceChildren(newChildren, 0, 2);
            active.replaceChildren(new WmiModel[0], 2, 2);
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateOverModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{
            WmiOverModel active = (WmiOverModel)getActiveModel();
            WmiModel[] newChildren = new WmiModel[2];
            newChildren[0] = active.getChild(2);
            newChildren[1] = active.getChild(3);
            active.replaceChildren(newChildren, 0, 2);
            active.replaceChildren(new WmiModel[0], 2, 2);
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateUnderOverModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{        
        try{
            WmiUnderOverModel active = (WmiUnderOverModel)getActiveModel();
            WmiAttributeSet attributes = active.getAttributes();
            WmiMathContext context = new WmiMathContext((WmiFontAttributeSet)attributes);
            WmiModel[] newChildren = new WmiModel[3];
            
            // we need to put in placeholders if they are null because there must be
            // 3 children in this model
            newChildren[0] = active.getChild(3);
            // A missing under or over script is filled with an empty identifier, so the model
            // always has three children.
            newChildren[1] = active.getChild(4) != null ? active.getChild(4) : 
                                                          WmiMathFactory.createMathIdentifierToken(active.getDocument(), "", context);
            newChildren[2] = active.getChild(5) != null ? active.getChild(5) : 
                                                          WmiMathFactory.createMathIdentifierToken(active.getDocument(), "", context);
                                                          
            // get rid of the old children, put in the new ones
            active.replaceChildren(newChildren, 0, 3);            
            // Everything from index 3 onward is removed, however many children remain there.
            active.replaceChildren(new WmiModel[0], 3, active.getChildCount() - 3);
            processOperatorChildren( active );
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
  
    public void updateListModel() throws WmiNoReadAccessException, WmiNoWriteAccessException{

        WmiMathFencedModel active = (WmiMathFencedModel)getActiveModel();
        WmiMathDocumentModel doc = active.getDocument();
        WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet() );
        // The cast to String assumes the list carries a semantics attribute; numeric and
        // lexicographic lists are read from it below.
        String semantics = (String)((WmiMathAttributeSet)active.getAttributes()).getAttribute( "Typesetting:-msemantics" );

        // set default brackets to be square
        active.addAttribute("open", "[");
        active.addAttribute("close", "]");
                   
        // A sorted list is shown as a call: list-numeric becomes sort([a, b], numeric) and
        // list-lexicographic becomes sort([a, b], lexorder), with the list as the first argument
        // of the fence.
        if ( semantics.equals( "list-numeric" ) || semantics.equals( "list-lexicographic" ) ) {
            String sortCommand = "numeric";
            if ( semantics.equals( "list-lexicographic" ) ) {
                sortCommand = "lexorder";
            }
            try {
                WmiCompositeModel parent = active.getParent();
                WmiInlineMathModel inline = new WmiInlineMathModel(doc);
                WmiMathModel sort = WmiMathFactory.createMathIdentifierToken( doc, "sort", context );
                WmiMathModel applyF = WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context );
                WmiModel[] kids = {active, 
                                   WmiMathFactory.createMathIdentifierToken( doc, sortCommand, context )};
                WmiMathFencedModel f = new WmiMathFencedModel( doc, kids, context );                
                inline.appendChild(sort);
                inline.appendChild(applyF);
                inline.appendChild(f);
                // The new row takes the list's parent and becomes the active model, so it stands
                // in for the list from here on.
                inline.setParent( parent );
                setActiveModel( inline );                
                // tag the inlinemath so it can be recognized as a list later
                inline.addAttribute("Typesetting:-msemantics", "list");
            } catch(WmiInvalidModelInitializationException e) {
                WmiErrorLog.log(e);
            }            
        }                
    }
    
    public void updateTableModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        try{ 
            WmiMathTableModel active = (WmiMathTableModel)getActiveModel();
            ArrayList childList = new ArrayList();
            int beginIndex = -1;
            int endIndex = 0;
            int i;
            
            // Consecutive children that are not table rows are gathered into one row model. For
            // [x, y, mtr], x and y become one row, giving [row, mtr].
            for(i = 0; i < active.getChildCount(); i++){  
        
                WmiModel child = active.getChild(i);
        
                if(!child.getTag().equals(WmiModelTag.MATH_TABLE_ROW) &&
                   !child.getTag().equals(WmiModelTag.MATH_TABLE_LABELED_ROW)){
                    childList.add(child);
                    if(beginIndex == -1){
                        beginIndex = i;
                    }
                }else{
                    if(!childList.isEmpty()){
                        endIndex = i;
                    
                        try {
                            // The gathered run, from beginIndex up to just before the row that
                            // ended it, is replaced by one row model built from those children.
                            WmiMathTableModel.WmiMathTableRowModel rowModel = new WmiMathTableModel.WmiMathTableRowModel(active.getDocument(),
                                (WmiModel[])childList.toArray(new WmiModel[endIndex - 1 - beginIndex]));
                            WmiModel[] row = {rowModel};
                            active.replaceChildren(row, beginIndex, endIndex - beginIndex);
                        }catch(WmiInvalidModelInitializationException imie){
                            WmiErrorLog.log(imie);
                        }
                
                        childList.clear();
                        beginIndex = -1;
                        // The replacement shrinks the child list, so the scan restarts at index 0
                        // on the next pass instead of going on from shifted positions.
                        i = -1;
                    }
                }
            }

            // check to see if there is any data left over
            if(!childList.isEmpty()){
                endIndex = active.getChildCount() - 1;
                try {
                    WmiMathTableModel.WmiMathTableRowModel rowModel = new WmiMathTableModel.WmiMathTableRowModel(active.getDocument(),
                        (WmiModel[])childList.toArray(new WmiModel[childList.size()]));
                    WmiModel[] row = {rowModel};
                    active.replaceChildren(row, beginIndex, (endIndex - beginIndex) + 1 );
                }catch(WmiInvalidModelInitializationException imie){
                    WmiErrorLog.log(imie);
                }
            }
                
            for(i = 0; i < active.getChildCount(); i++){
                // After grouping, every child is treated as a row and each of its children gets
                // wrapped into a cell.
                updateTableRowModel((WmiMathTableModel.WmiMathTableRowModel)active.getChild(i));
            } 
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateTableRowModel(WmiMathTableModel.WmiMathTableRowModel rowModel) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        
        try{   
            int i = 0;
            for(i = 0; i < rowModel.getChildCount(); i++){  
                WmiModel child = rowModel.getChild(i);        
    
                // Any row child that is not already a cell is wrapped in a new cell at the same
                // index, so the row holds only cells.
                if(!child.getTag().equals(WmiModelTag.MATH_TABLE_CELL)){
                    
                    WmiMathTableModel.WmiMathTableDataModel cellModel = new WmiMathTableModel.WmiMathTableDataModel(rowModel.getDocument(), child);
                    WmiModel[] cell = {cellModel};
                    rowModel.replaceChildren(cell, i, 1);
                }
            }
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }
    
    public void updateTableDataModel() throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException{
        
        try{
            WmiMathTableModel.WmiMathTableDataModel active = (WmiMathTableModel.WmiMathTableDataModel)getActiveModel();
            // Children after the row at child 0 move into that row in order, and then the extras
            // are removed, so each cell holds a single row.
            WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(0);
            int i = 1;
            for(i = 1; i < active.getChildCount(); i++){
                inline.addChild(active.getChild(i), i - 1);
            }
            active.removeChildren(1, active.getChildCount() - 1);
            processOperatorChildren(inline);
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }    
    
    public void updateAlignMarkModel(int edge) throws WmiNoReadAccessException{        
        // Only a token can hold an alignment mark. Any other active model leaves nothing recorded.
        if(getActiveModel() instanceof WmiAbstractMathTokenModel){
          WmiAbstractMathTokenModel token = (WmiAbstractMathTokenModel)getActiveModel();
          // The mark sits at the token's last character: for text 'abc' the index is 2, and empty
          // text gives -1.
          token.alignmarkIndex = token.getAllText().length() - 1;
          token.alignmarkEdge = edge;
        }
    }
    
    public void updateApplyModel() throws WmiNoReadAccessException{ 
        
        // Child 0 of this row is the apply's head, and the rest are its arguments in order.
        WmiInlineMathModel active = (WmiInlineMathModel)getActiveModel();
        WmiCompositeModel parent = active.getParent();
        WmiMathDocumentModel doc = active.getDocument();
        WmiAttributeSet attributes = active.getAttributes();
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet)attributes);
        
        Object function = null;
        String functionName = "";
        
        // A head identifier tagged with function semantics names itself, and the stack is not
        // popped for it.
        if(active.getChild(0) instanceof WmiIdentifierModel){
            function = active.getChild(0);
            
            WmiMathAttributeSet attrs = (WmiMathAttributeSet)((WmiIdentifierModel)function).getAttributesForRead();             
            
            if(!(attrs.getAttribute("Typesetting:-msemantics") == null) && attrs.getAttribute("Typesetting:-msemantics") == "function"){
                functionName = ((WmiIdentifierModel)function).getText();
            }
        }
        
        // Otherwise the head comes from applyStack. A token gives its contents, and a String is
        // taken as is; any other object leaves the name empty, so the generic function layout
        // applies.
        if(functionName.equals("") && applyStack.size() > 0){
            function = popApplyFunction();         
            if(function instanceof WmiMathTokenModel){
              functionName = ((WmiMathTokenModel)function).getTokenContents();    
            }else if(function instanceof String){
              functionName = (String)function;
            }

        }
        
        try{
            
            // the children of this apply are created and replaced in many places, so the
            // model exceptions are handled once for the whole block
            
            if(isOperator(functionNameList, functionName)){
                
             // The head token's text is replaced by the table's text, so 'real' becomes '&real;'.
             // The cast assumes child 0 is a token.
             if(!getOperatorEntity(functionNameList, functionName).equals( "" ) ) {
                String newName = getOperatorEntity(functionNameList, functionName).toString();
                String oldName = ((WmiAbstractMathTokenModel)active.getChild(0)).getText();
                ((WmiAbstractMathTokenModel)active.getChild(0)).replaceText(newName, 0, oldName.length());
             }
                        
                // The arguments are gathered before ApplyFunction is inserted, while they still
                // sit at indices 1 and after.
                ArrayList parameters = new ArrayList();
                
                for(int i = 1; i < active.getChildCount();i++){
                    parameters.add(active.getChild(i));
                }
                
                WmiMathTokenModel apply = WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context );
                active.addChild(apply, 1);
                
                WmiMathFencedModel fenced = new WmiMathFencedModel(doc, (WmiModel[])parameters.toArray(new WmiModel[0]), context);
                WmiModel[] replace = {fenced};
                // The arguments now sit from index 2 on, and they are all replaced by one fence.
                // So [max, a, b] becomes [max, ApplyFunction, fence(a, b)], and sin x becomes
                // sin(x).
                active.replaceChildren(replace, 2, active.getChildCount() - 2);
                active.addAttribute("Typesetting:-msemantics", "function");
            
            }else if(isOperator(infixOperatorList, functionName) && active.getChildCount() >= 3){
            
                // The same operator text is used for every gap, apart from the product case
                // handled in the insert loop below.
                String opEntity = getOperatorEntity(infixOperatorList, functionName).toString();
                WmiMathTokenModel op = WmiMathFactory.createMathOperatorToken(doc, opEntity, context);
                // The head is removed first, so indices 0 onward are the operands while fencing
                // and inserting operators.
                active.removeChild(0);
                
                // except for equations, compound operands are parenthesized unless they are
                // a single item, a negation, or a product or function application
                
                if(!functionName.equals(WmiMathMLTag.EQ.getName()) &&
                        !functionName.equals(WmiMathMLTag.EQUIVALENT.getName())){
                    
                   
                    for(int i = 0; i < active.getChildCount(); i++){
                        
                        WmiModel child = active.getChild(i);
                        // A fence (a set, vector, list or interval) already has its brackets.
                        if(child instanceof WmiInlineMathModel && !(child instanceof WmiMathFencedModel)){
                            WmiInlineMathModel inline = (WmiInlineMathModel)child;
                            // Exempt from fencing are a one-child row, a two-child row starting
                            // with minus (a negation, unless a later factor of a product, so a
                            // times -b is not shown as a -b), and a three-child row joined by
                            // invisible times, a number's product dot or ApplyFunction.
                            if(inline.getChildCount() != 1 &&
                               !(inline.getChildCount() == 2 && inline.getChild(0) instanceof WmiMathOperatorModel &&
                                (i == 0 || !functionName.equals(WmiMathMLTag.TIMES.getName())) &&
                                ((WmiMathOperatorModel)inline.getChild(0)).getSemanticLabel().equals("&minus;")) &&
                                !(inline.getChildCount() == 3 && inline.getChild(1) instanceof WmiMathOperatorModel &&
                                (((WmiMathOperatorModel)inline.getChild(1)).getSemanticLabel().equals("&InvisibleTimes;") ||
                                ((WmiMathOperatorModel)inline.getChild(1)).getSemanticLabel().equals(WmiProductBuilder.EXPLICIT_MULTIPLICATION_OPERATOR) ||
                                ((WmiMathOperatorModel)inline.getChild(1)).getSemanticLabel().equals("&ApplyFunction;")))){
                                
                                WmiModel[] kids = {child};
                                WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);
                                active.replaceChild(fenced, i);
                            }
                        }
                    }
                }
                
                // Operators are inserted from the end backwards so the positions still to visit do
                // not shift: [a, b, c] becomes [a, b, op, c] and then [a, op, b, op, c]. Each gap
                // gets its own new token. A number after another factor takes the explicit product's
                // dot, so 2 times 3 is not shown as 23.
                for(int i = active.getChildCount() -1; i > 0; i--){
                    op = WmiMathFactory.createMathOperatorToken(doc, opEntity.equals(WmiProductBuilder.IMPLICIT_MULTIPLICATION_OPERATOR)
                        && active.getChild(i) instanceof WmiNumericModel ? WmiProductBuilder.EXPLICIT_MULTIPLICATION_OPERATOR : opEntity, context);
                    active.addChild(op, i);
                }
                
                // A cartesian product is tagged apart from other infix rows, so it can still be
                // told from a row with a times sign between operands.
                if(functionName.equals("cartesianproduct")){                    
                    active.addAttribute("Typesetting:-msemantics", "cartesianproduct");
                }else{
                    active.addAttribute("Typesetting:-msemantics", "infix");
                }
            
            }else if(isOperator(postfixOperatorList, functionName)){

                // The single operand is at child 1. If it is a composite with more than one child,
                // it is fenced so that (n+1)! keeps its parentheses.
                String opEntity = getOperatorEntity(postfixOperatorList, functionName).toString();
                WmiMathTokenModel op = WmiMathFactory.createMathOperatorToken(doc, opEntity, context);
                
                WmiMathModel parameters = (WmiMathModel)active.getChild(1);
                
                if(parameters instanceof WmiCompositeModel && ((WmiCompositeModel)parameters).getChildCount() > 1){
                    WmiModel[] kids = {parameters};
                    WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);
                    active.replaceChild(fenced, 1);
                }
                                
                // Removing the head leaves the operand at index 0, and the operator is placed
                // after it, giving [n, !].
                active.removeChild(0);
                active.addChild(op, 1);
            
                active.addAttribute("Typesetting:-msemantics", "postfix");
                
            }else if(isOperator(prefixOperatorList, functionName)){               
               
                // The head is replaced in place by the operator token, so the operands keep their
                // indices 1 onward.
                boolean needFence = false;
                String opEntity = getOperatorEntity(prefixOperatorList, functionName).toString();
                WmiMathTokenModel op = WmiMathFactory.createMathOperatorToken(doc, opEntity, context);
                active.replaceChild(op,0);
                
                // be careful of unary minus!
                if(functionName.equals("minus")){
                  
                  // Minus fences only a row operand whose child 1 is an operator other than
                  // invisible times, so -(a+b) keeps its parentheses while -ab and -x do not.
                  if(active.getChildCount() > 1 && active.getChild(1) instanceof WmiInlineMathModel){
                      
                      WmiInlineMathModel secondTerm = (WmiInlineMathModel)active.getChild(1);
                      
                      // Minus fences a row of three or more children unless its first operator
                      // is invisible times, so -(a+b) and -(a+b+c) keep their parentheses and -ab
                      // does not.
                      if(secondTerm.getChildCount() >= 3 && secondTerm.getChild(1) instanceof WmiMathOperatorModel ){
                          WmiMathOperatorModel secondTermOp = (WmiMathOperatorModel)secondTerm.getChild(1);
                      
                          if(!secondTermOp.getSemanticLabel().equals("&InvisibleTimes;")){
                              needFence = true;
                          }
                      }
                  }
                }else if(active.getChildCount() > 2 || (active.getChild(1) instanceof WmiInlineMathModel &&
                        !(active.getChild(1) instanceof WmiMathFencedModel) && ((WmiInlineMathModel)active.getChild(1)).getChildCount() > 1)){
                     // Other prefix operators fence whenever more than one operand follows, or one
                     // compound operand, so not (a and b) is not shown as (not a) and b.
                     needFence = true;
                }
                  
                // All operands are moved into one row inside a fence at index 1, and any remaining
                // children are removed, giving [op, (operands)].
                if(needFence){              
                    //the prefix is followed by a parenthesized expression 
                    WmiMathFencedModel fenced = new WmiMathFencedModel(doc, new WmiModel[0], context);
                    WmiInlineMathModel inline = new WmiInlineMathModel(doc);

                    for(int i = 1; i < active.getChildCount(); i++){
                        inline.appendChild(active.getChild(i));
                    }
                    fenced.appendChild(inline);
                    active.replaceChild(fenced, 1);
                    active.removeChildren(2, active.getChildCount() - 2);
                }
                
                active.addAttribute("Typesetting:-msemantics", "prefix");
            }else{           
                
                // A name found in no table and with no builder, such as a user function f, gets
                // the generic layout [f, ApplyFunction, fence(args)] with the head text unchanged.
                WmiMathMLParserModelBuilder builder = (WmiMathMLParserModelBuilder)modelFactoryMap.get(functionName);
                
                if (builder == null) { 

                    ArrayList parameters = new ArrayList();
                    
                    for(int i = 1; i < active.getChildCount(); i++){
                        parameters.add(active.getChild(i));
                    }
                    
                    WmiMathTokenModel apply = WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context );
                    active.addChild(apply, 1);
                    
                    WmiMathFencedModel fenced = new WmiMathFencedModel(doc, (WmiModel[])parameters.toArray(new WmiModel[0]), context);
                    WmiModel[] replace = {fenced};
                    active.replaceChildren(replace, 2, active.getChildCount() - 2);
                    active.addAttribute("Typesetting:-msemantics", "function");
                    
                } else {
                    
                    // The builder's returned model becomes the active model, so a builder that
                    // returns a model other than the row takes the row's place as the active
                    // model.
                    setActiveModel(builder.createModel(doc, context, parent, active));
                }
            }
        }catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiModelIndexOutOfBoundsException e){
            WmiErrorLog.log(e);        
        }catch(WmiInvalidModelInitializationException e){
            WmiErrorLog.log(e);            
        }
    }
    
    public WmiModel updateFnModel() throws WmiNoReadAccessException, WmiNoWriteAccessException  {
        WmiInlineMathModel active = (WmiInlineMathModel)getActiveModel();
        WmiMathDocumentModel doc = active.getDocument();  
        WmiAttributeSet attributes = active.getAttributes();
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet)attributes);
        
        try{
            // A compound function head, such as a composition, is fenced so that applying it to
            // arguments reads as (f∘g)(x).
            if(active.getChild(0) instanceof WmiInlineMathModel){
                WmiInlineMathModel fn = (WmiInlineMathModel)active.getChild(0);
                WmiModel[] kids = {fn};
                WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);            
                active.replaceChild(fenced, 0);                
            }
            
            // The first leaf below the fn row is offered as the apply head; it is pushed only if
            // startApply armed the capture.
            WmiModel name = WmiModelUtil.findFirstDescendantLeaf(active);
            
            pushApplyFunction(name);
            
        }catch(WmiInvalidModelInitializationException e){
            WmiErrorLog.log(e);
        }catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiModelIndexOutOfBoundsException e){
            WmiErrorLog.log(e);
        }
        
        active.addAttribute("Typesetting:-msemantics", "fn");
        
        return active;        
    }
    
    public void updateVectorModel(){
        try{
            WmiMathFencedModel active = (WmiMathFencedModel)getActiveModel();
            active.addAttribute("open", "(");
            active.addAttribute("close", ")");            
            // Child 0 is removed, and the remaining children are the vector's entries inside round
            // brackets.
            active.removeChild(0);
            active.addAttribute("Typesetting:-msemantics", "vector");
            setActiveModel(active);           
        }catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiModelIndexOutOfBoundsException e){
            WmiErrorLog.log(e);
        }        
    }
    
    public void updateMatrixModel(){
        try{
            WmiMathFencedModel active = (WmiMathFencedModel)getActiveModel();
            // Child 0 is the table that receives the rows. Each later child is a row of entries
            // that becomes a table row with one cell per entry, so [table, (a, b), (c, d)] gives a
            // 2 by 2 table.
            WmiMathTableModel table = (WmiMathTableModel)active.getChild(0);              
            WmiMathDocumentModel doc = table.getDocument();
            
            // turn the nested inlines holding the table data into rows of cells
            // tagged with the matrix row semantics
            
            for(int i = 1; i < active.getChildCount(); i++){
                WmiMathTableModel.WmiMathTableRowModel row = new WmiMathTableModel.WmiMathTableRowModel(doc);
                WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(i);               
                for(int j = 0; j < inline.getChildCount(); j++){
                    WmiMathTableModel.WmiMathTableDataModel cell = new WmiMathTableModel.WmiMathTableDataModel(doc, inline.getChild(j)); 
                    row.appendChild(cell);          
                    row.addAttribute("Typesetting:-msemantics", "matrixrow");                  
                }
                table.appendChild(row);           
            }
            
            table.addAttribute("Typesetting:-msemantics", "matrix");
            // Once the rows are inside the table, the row children after it are removed, so the
            // fence holds only the table.
            active.removeChildren(1, active.getChildCount() - 1);           
            setActiveModel(active);
        }catch(WmiNoReadAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiModelIndexOutOfBoundsException e){
            WmiErrorLog.log(e);
        }         
    }
    
    public void updateLambdaModel() throws WmiNoReadAccessException{        
        WmiInlineMathModel active = (WmiInlineMathModel)getActiveModel();
        WmiCompositeModel parent = active.getParent();
        WmiMathDocumentModel doc = active.getDocument();
        WmiAttributeSet attributes = active.getAttributes();
        WmiMathContext context = new WmiMathContext((WmiFontAttributeSet)attributes);
         
        try{
            WmiInlineMathModel inline = new WmiInlineMathModel(doc);
            WmiMathTokenModel lambda = WmiMathFactory.createMathIdentifierToken(doc, "&lambda;", context);
            WmiMathTokenModel applyF = WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context );
            ArrayList children = new ArrayList();
            
            // Every child except the last is a bound variable. The body is the last child, so
            // lambda x, y over x+y becomes λ(x, y, x+y).
            for(int i = 0; i < active.getChildCount() -1; i++){
                // each bvar is wrapped in an inline whose first child is the variable
                WmiInlineMathModel bvar = (WmiInlineMathModel)active.getChild(i);
                children.add(bvar.getChild(0));
            }
            
            children.add(active.getChild(active.getChildCount() -1));
            WmiMathFencedModel fenced = new WmiMathFencedModel(doc, (WmiModel[])children.toArray(new WmiModel[0]), context);
            
            inline.appendChild(lambda);
            inline.appendChild(applyF);
            inline.appendChild(fenced);
            // The new row takes the lambda's parent and becomes the active model, so it stands in
            // for the lambda from here on.
            inline.setParent(parent);
            inline.addAttribute("Typesetting:-msemantics", "lambda");
            setActiveModel(inline);
            
        }catch(WmiNoReadAccessException e){
            WmiErrorLog.log(e);
        }catch(WmiInvalidModelInitializationException e){
            WmiErrorLog.log(e);
        }catch(WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }
    }    
    
    public void updateOperatorModelAttributes(WmiMathOperatorModel operator, WmiCompositeModel parent)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        try{        
            int index = 0;
            int form = 0;
            
            // determine if the operator is in the first, center, or last position
            for(int i = 0; i < parent.getChildCount(); i++){
                // The operator's position is the index of the parent child that is the operator or
                // holds it. If none matches, index stays 0 and the operator counts as prefix.
                if(parent.getChild(i) == operator ||
                   WmiModelUtil.isModelAncestorOfModel(parent.getChild(i), operator)){
                    index = i;
                    break;
                }
            }
            
            // First position means prefix, last means postfix, anything else infix; a one-child
            // parent counts as prefix because the first test wins. So '-' in [-, x] is prefix, '+'
            // in [a, +, b] is infix and '!' in [n, !] is postfix.
            if(index == 0){
                form = WmiMathOperatorDictionary.FORM_PREFIX;
            }else if(index == parent.getChildCount() - 1){
                form = WmiMathOperatorDictionary.FORM_POSTFIX;
            }else{
                form = WmiMathOperatorDictionary.FORM_INFIX;
            }

            WmiMathOperatorModel.WmiMathOperatorAttributeSet attrSet = (WmiMathOperatorModel.WmiMathOperatorAttributeSet)operator.getAttributes();
            
            // The operator dictionary sets the operator's attributes for the chosen form.
            WmiMathOperatorDictionary.installAttributes( operator, form );
            
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
    }

    public String getActiveModelTag(){
        
        WmiModelTag tag = null;
        WmiModel model = getActiveModel();
        if(model != null){      
            tag = model.getTag();        
        }
        // Returns null when no model is active or the active model has no tag.
        return tag != null ? tag.getName() : null;
    }
 
    private ArrayList getMSpaceAttribute(String contents){
        // Results are name and value pairs in a flat list, which updateTokenElement reads two at a
        // time. Tab and any unknown name give an empty list.
        ArrayList results = new ArrayList();
        
        try{
            if(contents.equals("Tab")){
                // a tab adds no attributes
            }

            else if(contents.equals("NewLine")){
                results.add("linebreak");
                results.add("newline");              
            }else if(contents.equals("IndentingNewLine")){
                results.add("linebreak");
                results.add("indentingnewline");              
            }else if(contents.equals("NoBreak")){
                results.add("linebreak");
                results.add("nobreak");        
            }else if(contents.equals("GoodBreak")){
                results.add("linebreak");
                results.add("goodbreak");        
            }else if(contents.equals("BadBreak")){
                results.add("linebreak");
                results.add("badbreak");        
            }else if(contents.equals("Space")){
                results.add("width");
                results.add("1em");        
            }else if(contents.equals("NonBreakingSpace") || 
                     contents.equals("nbsp")){
                results.add("width");
                results.add("1em");
                results.add("linebreak");
                results.add("nobreak");        
            }else if(contents.equals("ZeroWidthSpace")){
                results.add("width");
                results.add("0em");        
            }else if(contents.equals("VeryThinSpace")){
                results.add("width");
                results.add("0.056em");        
            }else if(contents.equals("ThinSpace")){
                results.add("width");
                results.add("0.167em");        
            }else if(contents.equals("MediumSpace")){
                results.add("width");
                results.add("0.222em");        
            }else if(contents.equals("ThickSpace")){
                results.add("width");
                results.add("0.278em");
            }else if(contents.equals("NegativeVeryThinSpace")){
                results.add("width");
                results.add("-0.056em");        
            }else if(contents.equals("NegativeThinSpace")){
                results.add("width");
                results.add("-0.167em");        
            }else if(contents.equals("NegativeMediumSpace")){
                results.add("width");
                results.add("-0.222em");        
            }else if(contents.equals("NegativeThickSpace")){
                results.add("width");
                results.add("-0.278em");
            }
        }catch(Exception e){
            WmiErrorLog.log(e);
        }
        return results;
    }
    
    /**
     * Parses the provided reader.  The lines are joined with single spaces and the
     * ampersands are escaped before the text is handed to the XML parser.
     *
     * @param reader the reader providing the MathML.
     * @param parent the parent of the parsed document.
     * @param offset the offset from which the parsing should be done.
     *
     * @return whether the parse succeeded.
     * 
     * @exception WmiParseException on a parse error.
     */
    public boolean parse(Reader reader, WmiCompositeModel parent, int offset)
        throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        boolean success = false;
        StringBuffer s = new StringBuffer();

        try {
            BufferedReader bufferedReader = new BufferedReader(reader);
            // Line breaks are dropped, and each line after the first is prefixed with one space.
            // So '<mi>a</mi>' and '<mi>b</mi>' on two lines become '<mi>a</mi> <mi>b</mi>'.
            String line = bufferedReader.readLine();
            while(line != null) {                 
                s.append(line);
                
                // separate the joined lines with a space
                line = bufferedReader.readLine();
                if(line != null){
                    line = new StringBuilder(" ").append(line).toString();
                }
               
            }            

            String mathml = s.toString();
            
            // Every '&' is escaped, then a doubled escape is undone. Text already written as
            // '&amp;' stays '&amp;', while '&alpha;' becomes '&amp;alpha;'. The replacement
            // strings hold no dollar sign or backslash, so replaceAll treats them literally.
            mathml = mathml.replaceAll("&", "&amp;");
            mathml = mathml.replaceAll("&amp;amp;", "&amp;");

            if(s != null) {
                reader = new StringReader(mathml);
                // The result of the base parse is returned as is. A read failure is logged, and
                // the method returns false.
                success = super.parse(reader, parent, offset);
            }  
        } catch (IOException ioe){
            WmiErrorLog.log(ioe);
        }

        return success;
    }    

    /**
     * Holds the type, argument count, occurrence and definition row of one declaration, stored by
     * name through addDeclaration.
     */
    public static class WmiMathMLDeclaration {
        
        private String type;
        private int nargs;
        private String occurence;
        private WmiInlineMathModel definition;
        
        public void setType(String type){
            this.type = type;
        }
        
        public void setNargs(int nargs){
            this.nargs = nargs;
        }

        public void setOccurence(String occurence){
            this.occurence = occurence;
        }
        
        public void setDefinition(WmiInlineMathModel definition){
            this.definition = definition;
        }

    }

    protected static class MathFencedBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // Child 0 is the fence built for the head. The argument at child 1 is moved into it
            // and dropped from the row, so the row holds just the filled fence. With no argument
            // the fence is left empty.
            WmiMathFencedModel fenced = (WmiMathFencedModel)active.getChild(0);
            WmiModel second = active.getChild(1);
  
            if(second != null){
                fenced.appendChild(second);
                active.removeChild(second);
            }
            
            return active;
        }
    }
    
    protected static class MathInverseBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;
            // The superscript's base becomes the argument and its exponent a fenced -1, giving
            // f^(-1).
            WmiSuperscriptModel inverse = (WmiSuperscriptModel)active.getChild(0);
            WmiModel second = active.getChild(1);            
            
            // With no argument the builder returns null and leaves the superscript unfilled.
            if(second != null){
                try {
                    inverse.replaceChild(second, 0);                
                    WmiMathModel num = WmiMathFactory.createMathNumericToken(doc, "-1", context);
                    WmiModel[] children = {num};
                    WmiMathFencedModel fence = new WmiMathFencedModel(doc, children, context);
                    inverse.replaceChild(fence,1); 
                    // The superscript takes the apply row's parent, so it hangs where the row hung
                    // when it becomes active.
                    inverse.setParent(parent);
                    m = inverse;
                } catch (WmiInvalidModelInitializationException e) {
                    WmiErrorLog.log(e);
                }
            }
            
            return m;
        }
    }

    protected static class MathExpBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;
            WmiSuperscriptModel exp = (WmiSuperscriptModel)active.getChild(0);
            WmiModel second = active.getChild(1);
                        
            if(second != null){
                // exp x is shown as e raised to x: the base is the exponential e entity, and the
                // argument becomes the exponent.
                WmiMathModel e = WmiMathFactory.createMathIdentifierToken(doc,"&exponentiale;", context);
                exp.replaceChild(e, 0);
                exp.replaceChild(second, 1);
                exp.setParent(parent);
                m = exp;
            }
            
            return m;
        }
    }

    protected static class MathTransposeBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;
            WmiSuperscriptModel transpose = (WmiSuperscriptModel)active.getChild(0);
            WmiModel second = active.getChild(1);
                        
            if(second != null){
                // The transpose of A is shown as A^T: the argument is the base and a T identifier
                // the exponent.
                WmiMathModel t = WmiMathFactory.createMathIdentifierToken(doc,"T", context);
                transpose.replaceChild(second, 0);
                transpose.replaceChild(t, 1);
                transpose.setParent(parent);
                m = transpose;
            }
            
            return m;
        }
    }

    protected static class MathPowerBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;
            // Base and exponent come from children 1 and 2, and both are required or null is
            // returned. A compound, power, fraction or negative number base is fenced, so
            // (a+b)^2, (x^2)^y, (1/x)^y and (-2)^y keep their parentheses. A fence (a vector, set,
            // interval or matrix, or a row holding only the bars of an abs) has its own brackets,
            // so |x|^2 is not shown as (|x|)^2.
            WmiSuperscriptModel power = (WmiSuperscriptModel)active.getChild(0);
            WmiModel second = active.getChild(1);
            WmiModel third = active.getChild(2);
            WmiModel inner = second instanceof WmiInlineMathModel && ((WmiInlineMathModel)second).getChildCount() == 1 ? ((WmiInlineMathModel)second).getChild(0) : null;
            
            // Both base and exponent are needed; if either is missing, null is returned and
            // nothing is changed.
            if(second != null && third != null){                
                if(second instanceof WmiInlineMathModel && !(second instanceof WmiMathFencedModel) && !(inner instanceof WmiMathFencedModel)
                        || second instanceof WmiSuperscriptModel || second instanceof WmiFractionModel
                        || (second instanceof WmiNumericModel && ((WmiNumericModel)second).getText().startsWith("-"))){
                    try {
                        WmiModel[] kids = {second};
                        // The base is wrapped in a one-child fence that takes its place as the
                        // superscript's base.
                        WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);            
                        power.replaceChild(fenced, 0);
                    } catch (WmiInvalidModelInitializationException e) {
                        WmiErrorLog.log(e);
                    }
                }else{
                    power.replaceChild(second, 0);
                }
                power.replaceChild(third, 1); 
                power.setParent(parent);
                m = power;
            }
            
            return m;
        }
        
    }
    
    protected static class MathDivideBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;
            WmiFractionModel fraction = (WmiFractionModel)active.getChild(0);
            WmiModel second = active.getChild(1);
            WmiModel third = active.getChild(2);
                        
            // The numerator and denominator come from the row's children 1 and 2. If either is
            // missing, null is returned.
            if(second != null && third != null){
                fraction.replaceChild(second, 0);
                fraction.replaceChild(third, 1); 
                fraction.setParent(parent);
                m = fraction;
            }
            
            return m;
        }
    }    

    protected static class MathRootBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;            
            WmiRootModel root = (WmiRootModel)active.getChild(0);
            
            // Three children mean [root, degree, radicand]: the radicand goes into slot 0 and the
            // degree into slot 1, so the cube root of x uses 3. With two children, a square root
            // is built instead and the argument fills slot 0.
            if(active.getChildCount() == 3){
                root.replaceChild(active.getChild(2), 0);
                root.replaceChild(active.getChild(1), 1);            
            }else{
                root = new WmiRootModel.WmiSquareRootModel(doc, root.getChild(1), context);
                root.replaceChild(active.getChild(1), 0);                
            }
            root.setParent(parent);
            m = root;

            return m;
        }
    }

    protected static class MathConjugateBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiModel m = null;
            WmiOverModel over = (WmiOverModel)active.getChild(0);
            WmiModel second = active.getChild(1);
                        
            // The argument becomes the base and the conjugate overbar operator the script. With no
            // argument, the over model is still returned, tagged conjugate, with its old children.
            if(second != null){
                over.replaceChild(second, 0);
                over.replaceChild(WmiMathFactory.createMathOperatorToken(doc, WmiConjugateBuilder.CONJUGATE_OVERBAR_OPERATOR, context), 1);
            }
            over.setParent(parent);
            over.addAttribute("Typesetting:-msemantics", "conjugate");
            m = over;
            return m;
        }        
    }    

    protected static class MathDiffBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            
            WmiModel m = active;

            // With two children, the row holds only the head and the function, so f is shown as f
            // followed by a prime inside the head row.
            if(active.getChildCount() == 2){
                WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(0);
                               
                inline.appendChild(active.getChild(1));
                inline.appendChild(WmiMathFactory.createMathOperatorToken(doc, "&prime;", context));
                inline.setParent(parent);
                
                m = inline;
            }else{
               
                WmiFractionModel fraction = new WmiFractionModel(doc, context);
                
                String degreeText = "";
                // The first bound variable gives the variable of the derivative. Its degree, if
                // any, becomes a superscript on both d and the variable, so diff with bvar x and
                // degree 2 gives d^2 over dx^2.
                WmiInlineMathModel boundVar = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "bound-variable" );

                // this is for <diff/><bvar><degree>n</degree>...
                WmiInlineMathModel degree = null;

                if ( boundVar != null ) {
                    degree = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute( boundVar,
                        "Typesetting:-msemantics", "degree" );
                    if ( degree != null ) {
                        // The degree text is taken from the first token of the degree row, and the
                        // same text is used for the numerator and the denominator.
                        degreeText = ((WmiMathTokenModel)degree.getChild(0)).getTokenContents();
                    }
                }
                
                WmiInlineMathModel num = new WmiInlineMathModel(doc); 
                WmiMathModel d1 = WmiMathFactory.createMathOperatorToken(doc,"&DifferentialD;", context);
                num.appendChild(d1);
                if(degree != null){
                    WmiSuperscriptModel numSup = new WmiSuperscriptModel(doc);
                    numSup.replaceChild(d1,0);
                    numSup.replaceChild(WmiMathFactory.createMathIdentifierToken(doc, degreeText, context),1);
                    num.replaceChild(numSup, 0);
                }
                
                WmiInlineMathModel denom = new WmiInlineMathModel(doc); 
                
                if(boundVar != null){
                    WmiInlineMathModel inline = new WmiInlineMathModel(doc); 
                    inline.appendChild(WmiMathFactory.createMathOperatorToken(doc, "&DifferentialD;", context));
                    WmiSuperscriptModel sup = new WmiSuperscriptModel(doc);
                    
                    if(degree == null){
                        inline.appendChild(boundVar.getChild(0));
                    }else{
                        sup.replaceChild(boundVar.getChild(0), 0);
                        sup.replaceChild(WmiMathFactory.createMathIdentifierToken(doc, degreeText, context),1);
                        inline.appendChild(sup);
                    }
                    denom.appendChild(inline);                
                    // The bound variable is removed once it has been copied into the denominator,
                    // so only the function body stays after the fraction.
                    active.removeChild(boundVar);
                }
                fraction.replaceChild(num, 0);
                fraction.replaceChild(denom, 1);
                fraction.setParent(active);
                
                // The fraction replaces the head, so the row reads [d/dx, f].
                active.replaceChild(fraction, 0);
            }
            
            // The two-child case tags the head row it returns, and the other case tags the apply
            // row.
            m.addAttribute("Typesetting:-msemantics", "diff");

           return m;
        }        
    }    
    
    protected static class MathPartialDiffBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // we're looking for a bvar
            if(WmiModelUtil.findFirstDescendantWithAttribute(active,
                "Typesetting:-msemantics", "bound-variable" ) != null){
                
                WmiFractionModel fraction = null;
                WmiInlineMathModel numerator = null;
                WmiInlineMathModel denominator = null;
                int boundVarCounter = 0;
                WmiMathModel degreeModel = null;

                // A degree at the top level of the partialdiff model applies to every bound variable,
                // and it becomes the degree of the partial sign in the numerator.
                
                boolean haveDegree = false;
                // Only direct children are checked for a degree here; a degree inside a bvar is
                // handled per variable below.
                for(int i=0; i<active.getChildCount(); i++) {
                    WmiMathModel child = (WmiMathModel)active.getChild(i);
                    WmiMathAttributeSet attrs = (WmiMathAttributeSet)child.getAttributesForRead();                   
                    if(attrs.getAttribute("Typesetting:-msemantics") == "degree"){
                        // the last top-level degree is used
                        degreeModel = child;
                        haveDegree = true;
                    }                    
                }
                
                fraction = new WmiFractionModel(doc, context);
                numerator = new WmiInlineMathModel(doc);                 
                denominator = new WmiInlineMathModel(doc);
                
                // gather up the bvars and deal with the inner superscripts for the denominator
                for(WmiInlineMathModel boundVar = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                        "Typesetting:-msemantics", "bound-variable");
                        boundVar != null;
                        boundVar = (WmiInlineMathModel)WmiModelUtil.findNextModel(active, boundVar,
                            "Typesetting:-msemantics", "bound-variable")){
                    // The counter counts each bound variable once. A numeric degree of its own
                    // adds its value minus one, so bvars x with degree 2 and y give 3, and the
                    // numerator shows the partial sign cubed over ∂x^2 ∂y.
                    boundVarCounter++;
                    denominator.appendChild(WmiMathFactory.createMathOperatorToken(doc,"&PartialD;", context));
                    WmiIdentifierModel varName = (WmiIdentifierModel)WmiModelUtil.findFirstDescendantOfTag(boundVar, 
                            WmiModelTag.MATH_IDENTIFIER);

                    WmiInlineMathModel degree = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(boundVar,
                        "Typesetting:-msemantics", "degree");
                        
                    WmiSuperscriptModel varSup = new WmiSuperscriptModel(doc);
                    // Each denominator factor is ∂ followed by a superscript: its own degree if it
                    // has one, else the top-level degree, else an empty identifier.
                    varSup.replaceChild(varName, 0);
                    
                    if(degree == null){
                        if(haveDegree){
                            varSup.replaceChild(degreeModel, 1);
                        } else {
                            varSup.replaceChild(WmiMathFactory.createMathIdentifierToken(doc,"", context),1);
                        }
                    }else{
                        varSup.replaceChild(degree, 1);
                        // a numeric degree of its own counts that many times in the numerator
                        if(degree.getChild(0) instanceof WmiNumericModel){
                            boundVarCounter += Integer.parseInt(((WmiNumericModel)degree.getChild(0)).getText()) - 1;
                        }
                    }
                    denominator.appendChild(varSup);
                    // Each bound variable is removed once its factor is built, so the row keeps
                    // only the head and the function body.
                    active.removeChild(boundVar);
                }

                // deal with the numerator
                WmiSuperscriptModel numSuper = new WmiSuperscriptModel(doc);
                numSuper.replaceChild(WmiMathFactory.createMathOperatorToken(doc,"&PartialD;", context), 0);

                // Without a top-level degree, the numerator exponent is the bvar count, each bvar
                // with a numeric degree counted that many times, so bvars x and y give partial^2
                // over partial x partial y.
                if(haveDegree){
                    numSuper.replaceChild(degreeModel, 1); 
                } else {
                    numSuper.replaceChild(WmiMathFactory.createMathNumericToken(doc, String.valueOf(boundVarCounter), context), 1);                                        
                }
                
                numerator.appendChild(numSuper);
                
                fraction.replaceChild(numerator, 0);
                fraction.replaceChild(denominator, 1);
                
                // The fraction is appended to the head row at child 0, so it follows the head's
                // existing content.
                fraction.setParent(active);
                
                ((WmiInlineMathModel)active.getChild(0)).appendChild(fraction);
                
            }else{                
                // partial diff looks like this in Maple:
                // <partialdiff><bind><ci>f</ci></bind><ci>&a_;</ci><ci>&b_;</ci></partialdiff>
                // it should end up looking like this when we're done with it:
                // <partialdiff><bind><ci>f</ci></bind><msub>D<mfenced open="" close="">&a_;</mfenced></msub><mfenced>&b_;</mfenced></partialdiff>

                try{                
                    WmiSubscriptModel sub = new WmiSubscriptModel(doc);
                    sub.replaceChild(WmiMathFactory.createMathOperatorToken(doc, "D", context), 0);
                    WmiMathFencedModel fenced = (WmiMathFencedModel)active.getChild(1);
                    WmiMathFencedModel.WmiFencedAttributeSet attrs = (WmiMathFencedModel.WmiFencedAttributeSet)fenced.getAttributes();
                    attrs.addAttribute("open", "");
                    attrs.addAttribute("close", "");
                    fenced.setAttributes(attrs);
                    sub.replaceChild(fenced, 1);
                    ((WmiInlineMathModel)active.getChild(0)).appendChild(sub);
                    WmiModel[] children = {active.getChild(2)};
                    WmiMathFencedModel f2 = new WmiMathFencedModel(doc, children, context);
                    ((WmiInlineMathModel)active.getChild(0)).appendChild(f2);
                    active.removeChildren(1, 2);  
                }catch(WmiInvalidModelInitializationException e){
                    WmiErrorLog.log(e);
                }                
            }

                // A degree still left in the row after either layout is removed, so it does not
                // show as an extra operand.
                WmiInlineMathModel degree = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "degree" );

                if ( degree != null ) {
                    active.removeChild( degree );
                }

                active.addAttribute("Typesetting:-msemantics", "partialdiff");

            return active;            
        }        
    }    
    
    protected static class MathLargeOpBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiUnderOverModel underOver = (WmiUnderOverModel)active.getChild(0);
            WmiMathTokenModel center = (WmiMathTokenModel)underOver.getChild(0);
            String opName = center.getTokenContents();
            WmiInlineMathModel exp = new WmiInlineMathModel(doc);
            // indicates a limit model
            
            if(opName.equals("lim")){
                
                // a lowlimit is written as var -> value under the limit
                WmiInlineMathModel condition = (WmiInlineMathModel)active.getChild(2);
                // A lowlimit (a number, a, infinity, -1, a+1, ...) is shown under lim as
                // var -> value, using the first child of the bvar at child 1.
                if(condition.getAttributesForRead().getAttribute("Typesetting:-msemantics") == "lowlimit"){
                    // For a lowlimit the under script reads var → value, using the first child of
                    // the bound variable at child 1. So lim with bvar x and lowlimit 0 shows x → 0
                    // under lim.
                    WmiInlineMathModel var = (WmiInlineMathModel)active.getChild(1);                    
                    exp.appendChild(var.getChild(0));
                    exp.appendChild(WmiMathFactory.createMathOperatorToken(doc, "&rightarrow;", context));
                    exp.appendChild(condition);                               
                    underOver.replaceChild(exp, 1);
                    // The bound variable and the condition at indices 1 and 2 are removed, leaving
                    // the under-over model and the body.
                    active.removeChildren(1, 2);                    
                }else{                
                    exp.appendChild(active.getChild(2));
                    underOver.replaceChild(exp, 1);                
                    active.removeChildren(1, 2);
                }                
                
                //tag these nodes for later review and content mathml export
                condition.addAttribute("Typesetting:-msemantics", "condition");
                active.getChild(0).addAttribute("Typesetting:-msemantics", "limit");
                active.addAttribute("Typesetting:-msemantics", "limit");
                            
            }else if(opName.equals("\u03A3") || opName.equals("\u03A0")){
                
                // find them an under, over
                
                WmiInlineMathModel boundVar = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "bound-variable");
                        
                // For sum and product, explicit lowlimit and uplimit children take priority over a
                // condition.
                WmiInlineMathModel low = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "lowlimit");
                        
                WmiInlineMathModel up = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "uplimit");
                    
                // Explicit limits take priority over a condition. The bvar's variable stands under
                // the operator, written as var = low with a lower limit, so limits need a bvar.
                if(low != null || up != null){
                    
                    WmiInlineMathModel under = new WmiInlineMathModel(doc);
                    WmiInlineMathModel over = new WmiInlineMathModel(doc);
                    
                    // The under script starts with the bound variable's first child, so sum over k
                    // from 1 to n shows k = 1 under the sign and n over it.
                    under.appendChild(boundVar.getChild(0));
                    if(low != null){
                        under.appendChild(WmiMathFactory.createMathOperatorToken(doc,"&equals;", context));
                        under.appendChild(low);
                        active.removeChild(low);
                    }

                    if(up != null){
                        over.appendChild(up);
                        active.removeChild(up);
                    }

                    underOver.replaceChild(under, 1);
                    underOver.replaceChild(over, 2);
                
                }else{                
                    WmiInlineMathModel condition = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                        "Typesetting:-msemantics", "condition");            
                    
                    if ( condition != null) {
                        
                        WmiInlineMathModel under = new WmiInlineMathModel(doc);                
                        under.appendChild(condition);
                        underOver.replaceChild(under, 1);
                        active.removeChild(condition);
                    }
                }

                // The bound variable is removed in every sum and product case, since its variable
                // now sits under the sign or is not shown.
                active.removeChild(boundVar);    
                
                if(opName.equals("\u03A3")){
                    active.addAttribute("Typesetting:-msemantics", "sum");
                    active.getChild(0).addAttribute("Typesetting:-msemantics", "sum");                    
                }else{
                    active.addAttribute("Typesetting:-msemantics", "product");
                    active.getChild(0).addAttribute("Typesetting:-msemantics", "product");                                        
                }
            }
            // A body of terms (k+1, x-k) is bracketed, so it is not read as (sum of k)+1; a
            // product or a function application is not.
            WmiModel body = active.getChildCount() > 1 ? active.getChild(1) : null;
            // The body is child 1, once the bound variable, limits or condition have been moved
            // out.
            if(body instanceof WmiInlineMathModel && !(body instanceof WmiMathFencedModel) && ((WmiInlineMathModel)body).getChildCount() >= 3 &&
                    ((WmiInlineMathModel)body).getChild(1) instanceof WmiMathOperatorModel &&
                    !((WmiMathOperatorModel)((WmiInlineMathModel)body).getChild(1)).getSemanticLabel().equals("&InvisibleTimes;") &&
                    !((WmiMathOperatorModel)((WmiInlineMathModel)body).getChild(1)).getSemanticLabel().equals("&ApplyFunction;")){
                try{
                    active.replaceChild(new WmiMathFencedModel(doc, new WmiModel[] {body}, context), 1);
                }catch(WmiInvalidModelInitializationException e){
                    WmiErrorLog.log(e);
                }
            }
            return active;            
        }        
    }

    protected static class MathTendsToBuilder implements WmiMathMLParserModelBuilder {

        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // The first two children are swapped, so [→, x, 0] becomes [x, →, 0] and the arrow
            // sits between its operands.
            WmiModel left = active.getChild(1);
            
            active.replaceChild(active.getChild(0), 1);
            active.replaceChild(left, 0);
            active.addAttribute("Typesetting:-msemantics", "tendsto");
            
            return active;
        }
    }
    
    protected static class MathLogBuilder implements WmiMathMLParserModelBuilder {
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            
            // Three children are [log, base, argument]. The head and base form a subscript, so log
            // base 2 shows as log with 2 below it, and the base child is then removed.
            if(active.getChildCount() == 3){
                
                WmiSubscriptModel sub = new WmiSubscriptModel(doc);
    
                sub.replaceChild(active.getChild(0), 0);
                sub.replaceChild(active.getChild(1), 1);
                sub.addAttribute("Typesetting:-msemantics", "log");
                
                active.replaceChild(sub, 0);
                active.removeChild(1);           
            }
            // A compound argument gets ApplyFunction at 1 and its fence at 2, as for det, so
            // log(x+1) keeps its parentheses; a single token stays as log x.
            if(active.getChild(1) instanceof WmiInlineMathModel){
                active.addChild(WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context ), 1);
                try{
                    WmiModel[] kids = {active.getChild(2)};
                    active.replaceChild(new WmiMathFencedModel(doc, kids, context), 2);
                }catch(WmiInvalidModelInitializationException e){
                    WmiErrorLog.log(e);
                }
            }
            active.addAttribute("Typesetting:-msemantics", "log");
            return active;             
        }
    }

    protected static class MathStatisticsBuilder implements WmiMathMLParserModelBuilder {
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            try{
                // The head's text selects the layout. Each case builds the display round a fence
                // holding the arguments, and returns the row.
                WmiMathOperatorModel function = (WmiMathOperatorModel)active.getChild(0);
                
                String name = function.getText();
                
                ArrayList parameters = new ArrayList();
                
                for(int i = 1; i < active.getChildCount();i++){
                    parameters.add(active.getChild(i));
                }
                
                WmiMathTokenModel apply = WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context );
                    
                WmiMathFencedModel fenced = new WmiMathFencedModel(doc, (WmiModel[])parameters.toArray(new WmiModel[0]), context);
                
                // mean is shown as ⟨X⟩: the angle-bracket fence takes the head's place.
                if(name.equals(WmiMathMLTag.MEAN.getName())){
                    fenced.addAttribute("open", "&lang;");
                    fenced.addAttribute("close", "&rang;");
                    active.replaceChild(fenced, 0);
                    active.removeChild(1);
                    
                    active.addAttribute("Typesetting:-msemantics", "mean");
                    return active;
                }else if(name.equals(WmiMathMLTag.SDEV.getName())){                
                    // sdev is shown as σ(X): the head text becomes sigma, ApplyFunction takes
                    // child 1, and the fence is appended.
                    function.replaceText("&sigma;", 0, name.length());
                    active.replaceChild(apply, 1);
                    active.appendChild(fenced);
                    
                    active.addAttribute("Typesetting:-msemantics", "sdev");        
                    return active; 
                }else if(name.equals(WmiMathMLTag.VARIANCE.getName())){
                    // variance is shown as σ(X)^2, with the fenced arguments squared by a
                    // superscript.
                    WmiMathModel squared = WmiMathFactory.createMathNumericToken(doc, "2", context);
                    WmiMathModel[] kids = {fenced, squared};
                    
                    WmiSuperscriptModel sup = new WmiSuperscriptModel(doc, kids, context);
                    function.replaceText("&sigma;", 0, name.length());
                    active.replaceChild(apply, 1);
                    active.appendChild(sup);                    
                    
                    active.addAttribute("Typesetting:-msemantics", "variance");    
                    return active;
                }else if(name.equals(WmiMathMLTag.MEDIAN.getName())){
                    // median and mode keep their name as the head, with ApplyFunction at child 1
                    // and the fence appended.
                    active.replaceChild(apply, 1);
                    active.appendChild(fenced);                    
                    
                    active.addAttribute("Typesetting:-msemantics", "median");    
                    return active;
                }else if(name.equals(WmiMathMLTag.MODE.getName())){
                    active.replaceChild(apply, 1);
                    active.appendChild(fenced);                    
                    
                    active.addAttribute("Typesetting:-msemantics", "mode");    
                    return active;
                }else if(name.equals(WmiMathMLTag.MOMENT.getName())){
                    // For moment, the fence is emptied and refilled with one superscript, giving
                    // ⟨X^n⟩. The degree child is the exponent, any other non-momentabout child the
                    // base.
                    fenced.removeChildren(0, fenced.getChildCount());
                    fenced.addAttribute("open", "&lang;");
                    fenced.addAttribute("close", "&rang;");
                    
                    WmiSuperscriptModel sup = new WmiSuperscriptModel(doc);
                    WmiModel momentaboutModel = null;
                    
                    for(int i = 1; i <  active.getChildCount(); i++){
                        WmiMathAttributeSet attrs  = (WmiMathAttributeSet)active.getChild(i).getAttributesForRead();
                        String semantics = (String)attrs.getAttribute("Typesetting:-msemantics");
                        if(semantics == "degree"){
                            sup.replaceChild(active.getChild(i), 1);
                        }else if(semantics == "momentabout"){
                            momentaboutModel = active.getChild(i);
                        }else{
                            sup.replaceChild(active.getChild(i), 0);
                        }
                    } 
                    
                    fenced.appendChild(sup);
                    
                    active.replaceChild(fenced, 0);                   
                    
                    // A momentabout child moves to index 1 and everything after it is removed.
                    // Without one, only the fence at index 0 stays.
                    if ( momentaboutModel != null ) {
                        active.replaceChild( momentaboutModel, 1 );
                        active.removeChildren( 2, active.getChildCount() - 2 );
                    } else {
                        active.removeChildren(1, active.getChildCount() - 1);
                    }                   
                    active.addAttribute("Typesetting:-msemantics", "moment");   
                    return active;
                }
            }catch(WmiInvalidModelInitializationException e){
                WmiErrorLog.log(e);
            }
            return active;
        }
    }  

    protected static class MathDeterminantBuilder implements WmiMathMLParserModelBuilder {
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // The head text becomes 'det', ApplyFunction goes in at index 1, and the matrix now at
            // index 2 is fenced, giving det(A).
            WmiMathOperatorModel function = (WmiMathOperatorModel)active.getChild(0);
            
            function.replaceText("det", 0, function.getText().length());
            WmiMathModel applyF = WmiMathFactory.createMathOperatorToken( doc, "&ApplyFunction;", context );
            active.addChild(applyF, 1);
            
            try{
                WmiModel[] kids = {active.getChild(2)};
                WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);                    
                active.replaceChild(fenced, 2);
            
            }catch(WmiInvalidModelInitializationException e){
                WmiErrorLog.log(e);
            }
            
            active.addAttribute("Typesetting:-msemantics", "determinant");   
            
            return active;             
        }
    }    

    protected static class MathSelectorBuilder implements WmiMathMLParserModelBuilder {   
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // A selector is shown as a subscript: the object at child 1 is the base, and the
            // indices from child 2 onward go into a fence with empty brackets. So A with indices i
            // and j shows as A with i j below it.
            WmiSubscriptModel sub = new WmiSubscriptModel(doc);
            sub.addAttribute("Typesetting:-msemantics", "selector");
            sub.replaceChild(active.getChild(1), 0);
            try{
                WmiMathFencedModel fenced = new WmiMathFencedModel(doc, new WmiModel[0], context);
                fenced.addAttribute("open", "");
                fenced.addAttribute("close", "");
                
                for(int i = 2; i < active.getChildCount(); i++){
                    fenced.appendChild(active.getChild(i));
                }
                
                sub.replaceChild(fenced, 1);
            }catch(WmiInvalidModelInitializationException e){
                WmiErrorLog.log(e);
            }
            
            // The subscript replaces the head, and everything else is removed, so the row holds
            // only the subscript.
            active.replaceChild(sub, 0);
            active.removeChildren(1, active.getChildCount() - 1);
            
            return active;             
        }
    }        

    protected static class MathForAllBuilder implements WmiMathMLParserModelBuilder {   
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // The head text is replaced with the for-all symbol; the length of 'forall' is the
            // span replaced.
            WmiMathOperatorModel forAll = (WmiMathOperatorModel)active.getChild(0);
            forAll.replaceText("&forall;", 0, "forall".length());
            
            // Inserts a comma after each bound variable and the condition, up to but not including
            // the last child. The i++ steps over the inserted comma, and the bound is re-read after
            // each insert.
            for(int i = 1; i < active.getChildCount() - 1;i++){
                WmiModel child  = active.getChild(i);
                WmiMathAttributeSet attrs  = (WmiMathAttributeSet)child.getAttributesForRead();
                if(attrs.getAttribute("Typesetting:-msemantics") == "bound-variable" || attrs.getAttribute("Typesetting:-msemantics") == "condition"){
                    WmiMathTokenModel comma = WmiMathFactory.createMathOperatorToken(doc, ",", context);
                    active.addChild(comma, i + 1);
                    i++;                    
                }                
            }
            
            active.addAttribute("Typesetting:-msemantics", "forall");            
            return active;
        }
    }    

    protected static class MathExistsBuilder implements WmiMathMLParserModelBuilder {   
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            WmiMathOperatorModel exists = (WmiMathOperatorModel)active.getChild(0);
            exists.replaceText("&Exists;", 0, WmiMathMLTag.EXISTS.getName().length());
            
            // Commas go between the bound variables (and a condition), not after the child before
            // the body: the vertical bar below stands there.
            for(int i = 1; i < active.getChildCount() - 2;i++){
                WmiModel child  = active.getChild(i);
                WmiMathAttributeSet attrs  = (WmiMathAttributeSet)child.getAttributesForRead();
                if(attrs.getAttribute("Typesetting:-msemantics") == "bound-variable"){
                    WmiMathTokenModel comma = WmiMathFactory.createMathOperatorToken(doc, ",", context);
                    active.addChild(comma, i + 1);
                    i++;                    
                }                
            }
            
            // The vertical bar goes just before the last child, so exists x y P shows as ∃ x, y |
            // P.
            WmiMathTokenModel bar = WmiMathFactory.createMathOperatorToken(doc, "&verbar;", context);
            active.addChild(bar, active.getChildCount() - 1);
            active.addAttribute("Typesetting:-msemantics", "exists");            
            return active;
        }
    }        
    
    protected static class MathQuotientBuilder implements WmiMathMLParserModelBuilder {        
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // The quotient of a and b is shown as the fence holding the row a / b. Both operands
            // are moved into that row and then removed from the apply.
            WmiMathFencedModel fenced = (WmiMathFencedModel)active.getChild(0);            
            WmiInlineMathModel inline = new WmiInlineMathModel(doc);
           
            inline.appendChild(active.getChild(1));
            WmiMathModel sol = WmiMathFactory.createMathOperatorToken(doc, "&sol;", context);
            inline.appendChild(sol);
            inline.appendChild(active.getChild(2));

            fenced.appendChild(inline);
            active.removeChildren(1, 2);
            
            return active;
        }                
    }

    protected static class MathIntegralBuilder implements WmiMathMLParserModelBuilder {    
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // get bvars. There may be more than one.
            for(WmiInlineMathModel boundVar = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "bound-variable");
                    boundVar != null;
                    boundVar = (WmiInlineMathModel)WmiModelUtil.findNextModel(active, boundVar, "Typesetting:-msemantics", "bound-variable")){
                
                // Each bound variable becomes a d x row appended after the body, and the bound
                // variable is then removed. So int f with bvars x and y ends with dx dy.
                String name = ((WmiMathTokenModel)boundVar.getChild(0)).getTokenContents();               
                WmiInlineMathModel dx = new WmiInlineMathModel(doc);
                dx.appendChild(WmiMathFactory.createMathOperatorToken(doc, "&DifferentialD;", context));
                dx.appendChild(WmiMathFactory.createMathIdentifierToken(doc, name, context));                
                active.appendChild(dx);                
                active.removeChild(boundVar);                
            }
            
            ((WmiAbstractMathTokenModel)active.getChild(0)).replaceText("&int;", 0, "int".length());
            
            // does it have limits
            WmiInlineMathModel low = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                "Typesetting:-msemantics", "lowlimit");
                        
            WmiInlineMathModel up = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                "Typesetting:-msemantics", "uplimit");
                
            // Explicit limits take priority: the head, now ∫, becomes an under-over model with the
            // low limit below and the up limit above. Either may be missing, which leaves that row
            // empty.
            if(low != null || up != null){

                WmiInlineMathModel under = new WmiInlineMathModel(doc);
                WmiInlineMathModel over = new WmiInlineMathModel(doc);
                
                if(low != null){
                    under.appendChild(low);
                    active.removeChild(low);
                }

                if(up != null){
                    over.appendChild(up);
                    active.removeChild(up);
                }

                WmiUnderOverModel integral = new WmiUnderOverModel(doc, active.getChild(0), under, over, context);
                active.replaceChild(integral, 0);                    
                
            }else{         
                
                // is it an interval?
                WmiMathFencedModel interval = (WmiMathFencedModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                    "Typesetting:-msemantics", "interval");
                
                // An interval gives the lower limit from its first child and the upper limit from
                // its second, so the interval [0, 1] shows as ∫ from 0 to 1.
                if(interval != null ){
                
                    WmiInlineMathModel under = new WmiInlineMathModel(doc);
                    WmiInlineMathModel over = new WmiInlineMathModel(doc);
                    under.appendChild(interval.getChild(0));
                    over.appendChild(interval.getChild(1));
                    WmiUnderOverModel integral = new WmiUnderOverModel(doc, active.getChild(0), under, over, context);
                    active.replaceChild(integral, 0);
                    active.removeChild(interval);
            
                } else {
                    
                    WmiInlineMathModel condition = (WmiInlineMathModel)WmiModelUtil.findFirstDescendantWithAttribute(active,
                        "Typesetting:-msemantics", "condition");            
                    
                    // With only a condition, it goes under the integral sign as in ∫ over a domain
                    // D; with nothing at all, the head stays a plain ∫.
                    if ( condition != null) {
                        
                        WmiInlineMathModel under = new WmiInlineMathModel(doc);
                        under.appendChild(condition);
                        WmiUnderModel integral = new WmiUnderModel(doc, active.getChild(0), under, context);
                        active.replaceChild(integral, 0);
                        active.removeChild(condition);
                    }
                }
            }    
            active.addAttribute("Typesetting:-msemantics", "integral");            
            return active;
        }                
    }

    protected static class MathCurlBuilder implements WmiMathMLParserModelBuilder {
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // curl F is shown as ∇ × F: ∇ replaces the head and the cross is inserted after it.
            WmiMathTokenModel op1 = WmiMathFactory.createMathOperatorToken(doc, "&Del;", context);
            WmiMathTokenModel op2 = WmiMathFactory.createMathOperatorToken(doc, "&times;", context);
            active.replaceChild(op1, 0);
            active.addChild(op2, 1);
            
            // The argument, now at index 2 after the insertion, is fenced when it is a row of more
            // than one child, so ∇ × (F + G) keeps its parentheses.
            if(active.getChild(2) instanceof WmiInlineMathModel){
                WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(2);
                if(inline.getChildCount() > 1){
                    try{
                        WmiModel[] kids = {inline};
                        WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);                    
                        active.replaceChild(fenced, 2);
                    }catch(WmiInvalidModelInitializationException e){
                        WmiErrorLog.log(e);
                    }
                }
            }
            active.addAttribute("Typesetting:-msemantics", "curl");            
            return active;             
        }
    }

    protected static class MathDivergenceBuilder implements WmiMathMLParserModelBuilder {  
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // divergence is shown as ∇ · F, with the dot operator inserted after ∇; the argument
            // is fenced under the same rule as for curl.
            WmiMathTokenModel op1 = WmiMathFactory.createMathOperatorToken(doc, "&Del;", context);
            WmiMathTokenModel op2 = WmiMathFactory.createMathOperatorToken(doc, "&sdot;", context);
            active.replaceChild(op1, 0);
            active.addChild(op2, 1);
            
            if(active.getChild(2) instanceof WmiInlineMathModel){
                WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(2);
                if(inline.getChildCount() > 1){
                    try{
                        WmiModel[] kids = {inline};
                        WmiMathFencedModel fenced = new WmiMathFencedModel(doc, kids, context);                    
                        active.replaceChild(fenced, 2);
                    }catch(WmiInvalidModelInitializationException e){
                        WmiErrorLog.log(e);
                    }
                }
            }
            active.addAttribute("Typesetting:-msemantics", "divergence");            
            return active;
        }
    }

    protected static class MathLaplacianBuilder implements WmiMathMLParserModelBuilder {     
        
        public WmiModel createModel(WmiMathDocumentModel doc, WmiMathContext context, WmiCompositeModel parent,
            WmiInlineMathModel active) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
        {
            // The Laplacian is shown as ∇ squared, built as a superscript that replaces the head.
            WmiMathTokenModel op = WmiMathFactory.createMathOperatorToken(doc, "&Del;", context);
            WmiMathTokenModel two = WmiMathFactory.createMathNumericToken(doc, "2", context);
            
            WmiMathModel[] kids = {op, two};
            
            WmiSuperscriptModel sup = new WmiSuperscriptModel(doc, kids, context);
            // Both parts are given the superscript as their parent explicitly once it has been
            // built.
            op.setParent(sup);
            two.setParent(sup);
            
            active.replaceChild(sup, 0);
            
            // With no operator inserted, the argument stays at index 1, and a row of more than one
            // child is fenced, as in ∇^2 (f + g).
            if(active.getChild(1) instanceof WmiInlineMathModel){
                WmiInlineMathModel inline = (WmiInlineMathModel)active.getChild(1);
                if(inline.getChildCount() > 1){
                    try{
                        WmiModel[] k = {inline};
                        WmiMathFencedModel fenced = new WmiMathFencedModel(doc, k, context);                    
                        active.replaceChild(fenced, 1);
                    }catch(WmiInvalidModelInitializationException e){
                        WmiErrorLog.log(e);
                    }
                }
            }
            active.addAttribute("Typesetting:-msemantics", "laplacian");            
            return active;
        }
    }         
}
