/*
 * Keeps a connection's interface settings as Dag values keyed by canonical lowercase name. Shared
 * static tables give each property a default, a validator, its alternate spellings and whether it
 * survives a reset. A static initializer builds the default, alias and retained-on-reset lookups
 * once per class load, and each constructor copies the defaults into its own map and registers the
 * validators. Every read or write first maps the caller's key through the alias table; setters
 * then run the new Dag through that property's validator, store the accepted result, hand back the
 * previous value and notify registered listeners when the value changed. Failures become error
 * Dags, either returned or set as the response of a kernel event.
 */
package com.tallezo.client;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.preprocessor.PreprocessorSubstitutionTable;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class KernelInterfaceProperties {

    public static final int LPRINT = 0;
    public static final int TTY = 1;
    public static final int J2D_LABEL = 2;
    public static final int J2D_NO_LABEL = 3;
    public static final int DOTM = 4;
    public static final int XML_PRE_NORMALIZE = 5;
    public static final int XML_POST_NORMALIZE = 6;
    public static final int DAG_TOSTRING = 7;
    public static final int DAG_TOSTRING_NORMALIZE = 8;

    /**
     * Name text that setValue(String,String,KernelEvent) turns into a name Dag when a number will
     * not parse, so that integer properties guarded by InfinityPositiveIntegerValidator can be set
     * to infinity.
     */
    public static final String INFINITY_STRING = "infinity";

    /**
     * Canonical property names, which are the keys of propertyMap, defaultMap and validatorMap and
     * the targets of every alias entry.
     */
    public static final String PROPERTY_ANSI = "ansi";
    public static final String PROPERTY_CURRENTDIR = "currentdir";
    public static final String PROPERTY_DIGIT_ELISION_AFTER = "elisiondigitsafter";
    public static final String PROPERTY_DIGIT_ELISION_BEFORE = "elisiondigitsbefore";
    public static final String PROPERTY_DIGIT_ELISION_THRESHOLD = "elisiondigitsthreshold";
    public static final String PROPERTY_DISPLAY_PRECISION = "displayprecision";
    public static final String PROPERTY_ECHO = "echo";
    public static final String PROPERTY_ERROR_BREAK = "errorbreak";
    public static final String PROPERTY_ERROR_CURSOR = "errorcursor";
    public static final String PROPERTY_IMAGINARY_UNIT = "imaginaryunit";
    public static final String PROPERTY_INDENT_AMOUNT = "indentamount";
    public static final String PROPERTY_LABELLING = "labelling";
    public static final String PROPERTY_LABEL_WIDTH = "labelwidth";
    public static final String PROPERTY_LATEX_WIDTH = "latexwidth";
    public static final String PROPERTY_LONG_DELIM = "longdelim";
    public static final String PROPERTY_PLOT_DEVICE = "plotdevice";
    public static final String PROPERTY_PLOT_DRIVER = "plotdriver";
    public static final String PROPERTY_PLOT_OPTIONS = "plotoptions";
    public static final String PROPERTY_PLOT_OUTPUT = "plotoutput";
    public static final String PROPERTY_POSTPLOT = "postplot";
    public static final String PROPERTY_PREPLOT = "preplot";
    public static final String PROPERTY_PRETTYPRINT = "prettyprint";
    public static final String PROPERTY_PROMPT = "prompt";
    public static final String PROPERTY_QUIET = "quiet";
    public static final String PROPERTY_RTABLE_SIZE = "rtablesize";
    public static final String PROPERTY_SCREEN_HEIGHT = "screenheight";
    public static final String PROPERTY_SCREEN_WIDTH = "screenwidth";
    public static final String PROPERTY_SHOW_ASSUMED = "showassumed";
    public static final String PROPERTY_TERM_ELISION_AFTER = "elisiontermsafter";
    public static final String PROPERTY_TERM_ELISION_BEFORE = "elisiontermsbefore";
    public static final String PROPERTY_TERM_ELISION_THRESHOLD ="elisiontermsthreshold";
    public static final String PROPERTY_TYPESETTING = "typesetting";
    /**
     * The only two names TypesetValidator stores for the typesetting property; inputs equal to
     * them ignoring case are normalized to these.
     */
    public static final String PROPERTY_TYPESETTING_OFF = "standard";
    public static final String PROPERTY_TYPESETTING_ON = "extended";          
    public static final String PROPERTY_USE_CLIENT_JVM = "useclientjvm";
    public static final String PROPERTY_VERBOSE_PROC = "verboseproc";
    public static final String PROPERTY_VERSION = "version";
    public static final String PROPERTY_WARN_LEVEL = "warnlevel";

    /**
     * Text of the name Dags used by boolean properties; convertDag maps names with exactly these
     * texts to Boolean objects.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    /**
     * Created fresh in each constructor, so every instance has its own table.
     */
    private PreprocessorSubstitutionTable subsTable;
    private static final String VERSION_NAME = "Standard Worksheet Interface";
    private static final String VERSION_NUM = "Maple 10";
    private static final String VERSION_OS = System.getProperty("os.name");
    private static final String VERSION_DATE = "August 11 2010";
    private static final String VERSION_BUILD_SEP = " Build ID ";
    private static final int VERSION_BUILDID = 999999;
    private static final String VERSION_SEP = ", ";
    /**
     * Composite string stored as the read-only default of the version property; its operating
     * system part is read from os.name once, when the class loads.
     */
    private static final String VERSION = VERSION_NAME + VERSION_SEP + VERSION_NUM + VERSION_SEP + VERSION_OS + VERSION_SEP + VERSION_DATE + VERSION_BUILD_SEP + VERSION_BUILDID;
    
    public static String getVersionDate(){
    	return VERSION_DATE;
    }
    
    public static int getVersionBuildID(){
    	return VERSION_BUILDID;
    }

    /**
     * Default for the currentdir property, computed once during class loading while the static
     * table is built. On Windows the working directory is run through the locale export encoder,
     * and if that changes the text because a character cannot be represented, the root of the
     * drive holding java.home is used instead.
     */
    private static String getInitCurrentDir(){
    	String currentdir = System.getProperty( "user.dir" );
    	if( RuntimePlatform.isWindows() ){
		    String encoded = RuntimeLocale.getExportEncoder().fromUnicode(currentdir);
		    if( !currentdir.equals(encoded) ){
		    	// there was a non-ascii sequence; change to "<java.home.drive>:\\"
		    	String javahome = System.getProperty( "java.home" );
		    	// The Java literal yields the drive letter, a colon and two backslash characters,
		    	// so a java.home of C:\jre gives C:\\ here.
		    	currentdir = ""+javahome.charAt(0)+":\\\\";
		    }
    	}
	    return currentdir;
    }
    
    // Triples of property name, default value and validator
    private static Object[] propertyInitTable = {
        PROPERTY_ANSI, DagUtil.createNameDag(FALSE), new BooleanValidator(),
        PROPERTY_CURRENTDIR, DagUtil.createStringDag(getInitCurrentDir()), new BaseValidator(),
        PROPERTY_DIGIT_ELISION_AFTER, DagUtil.createIntDag(100), new PositiveIntegerValidator(),
        PROPERTY_DIGIT_ELISION_BEFORE, DagUtil.createIntDag(100), new PositiveIntegerValidator(),
        PROPERTY_DIGIT_ELISION_THRESHOLD, DagUtil.createIntDag(10000), new InfinityPositiveIntegerValidator(),
        PROPERTY_DISPLAY_PRECISION, DagUtil.createIntDag(-1), new IntegerRangeValidator(-1,100),
        PROPERTY_ECHO, DagUtil.createIntDag(1), new IntegerRangeValidator(0,4),
        PROPERTY_ERROR_BREAK, DagUtil.createIntDag(1), new IntegerRangeValidator(0,2),  
        PROPERTY_ERROR_CURSOR, DagUtil.createNameDag(FALSE), new BooleanValidator(),
        PROPERTY_IMAGINARY_UNIT, DagUtil.createNameDag("I"), new BaseValidator(),
        PROPERTY_INDENT_AMOUNT, DagUtil.createIntDag(4), new PositiveIntegerValidator(),
        PROPERTY_LABELLING, DagUtil.createNameDag(TRUE), new BooleanValidator(),
        PROPERTY_LABEL_WIDTH, DagUtil.createIntDag(20), new PositiveIntegerValidator(),
        PROPERTY_LATEX_WIDTH, DagUtil.createFloatDag(5.0F), new DoubleRangeValidator(0.0,100.0),
        PROPERTY_LONG_DELIM, DagUtil.createNameDag(TRUE), new BooleanValidator(),
        PROPERTY_PLOT_DEVICE, DagUtil.createStringDag("inline"), new BaseValidator(),
        PROPERTY_PLOT_DRIVER, DagUtil.createStringDag("openviz"), new ReadOnlyValidator(),
        PROPERTY_PLOT_OPTIONS, DagUtil.createStringDag(""), new BaseValidator(),
        PROPERTY_PLOT_OUTPUT, DagUtil.createStringDag("terminal"), new BaseValidator(),
        PROPERTY_POSTPLOT, DagUtil.createStringDag(""), new BaseValidator(),
        PROPERTY_PREPLOT, DagUtil.createStringDag(""), new BaseValidator(),
        PROPERTY_PRETTYPRINT, DagUtil.createIntDag(3), new IntegerRangeValidator(0,3),
        PROPERTY_PROMPT, DagUtil.createStringDag("> "), new BaseValidator(),
        PROPERTY_QUIET, DagUtil.createNameDag(FALSE), new BooleanValidator(),
        PROPERTY_RTABLE_SIZE, DagUtil.createIntDag(10), new InfinityPositiveIntegerValidator(),
        PROPERTY_SCREEN_HEIGHT, DagUtil.createIntDag(25), new IntegerRangeValidator(1,9999),
        PROPERTY_SCREEN_WIDTH, DagUtil.createIntDag(79), new IntegerRangeValidator(10,9999),
        PROPERTY_SHOW_ASSUMED, DagUtil.createIntDag(1), new IntegerRangeValidator(0,2),
        PROPERTY_TERM_ELISION_AFTER, DagUtil.createIntDag(100), new PositiveIntegerValidator(),
        PROPERTY_TERM_ELISION_BEFORE, DagUtil.createIntDag(100), new PositiveIntegerValidator(),
        PROPERTY_TERM_ELISION_THRESHOLD, DagUtil.createIntDag(10000), new InfinityPositiveIntegerValidator(),
        PROPERTY_TYPESETTING, DagUtil.createNameDag("standard"), new TypesetValidator(),
        PROPERTY_USE_CLIENT_JVM, DagUtil.createNameDag(TRUE), new BooleanValidator(),
        PROPERTY_VERBOSE_PROC, DagUtil.createIntDag(1), new IntegerRangeValidator(0,3),
        PROPERTY_VERSION, DagUtil.createNameDag(VERSION), new ReadOnlyValidator(),
        PROPERTY_WARN_LEVEL, DagUtil.createIntDag(3), new IntegerRangeValidator(0,4)
    };
    /**
     * Canonical name to default Dag from propertyInitTable, filled by the static initializer.
     * BaseValidator reads it to resolve the name default, and getType and
     * setValue(String,String,KernelEvent) read it to learn a property's type. The same Dag objects
     * also seed each instance's propertyMap, so defaults and a new instance's values start out as
     * the same references.
     */
    private static HashMap defaultMap = new HashMap();

    /**
     * Canonical names for which shouldChangeOnReset returns false; the static initializer copies
     * them into retainedPropertySet.
     */
    private static String[] retainsValueOnReset = {
        PROPERTY_DISPLAY_PRECISION, PROPERTY_LATEX_WIDTH, PROPERTY_PLOT_DEVICE,
        PROPERTY_PLOT_OUTPUT, PROPERTY_PRETTYPRINT, PROPERTY_SHOW_ASSUMED,
        PROPERTY_VERSION,
        PROPERTY_DIGIT_ELISION_THRESHOLD, PROPERTY_DIGIT_ELISION_BEFORE, PROPERTY_DIGIT_ELISION_AFTER,
        PROPERTY_TERM_ELISION_THRESHOLD, PROPERTY_TERM_ELISION_BEFORE, PROPERTY_TERM_ELISION_AFTER,
        PROPERTY_PLOT_DRIVER
    };
    /**
     * Flat list of pairs, alternate spelling followed by canonical name, read two entries at a
     * time by the static initializer, so its length must stay even. Matching is exact and
     * case-sensitive: RtableSize maps to rtablesize, but RTABLESIZE matches nothing and is left as
     * it is. A spelling listed twice keeps its later target.
     */
    private static String[] aliasTable = {
        "Ansi", PROPERTY_ANSI, "ANSI", PROPERTY_ANSI,
        "CurrentDir", PROPERTY_CURRENTDIR, "currentDir", PROPERTY_CURRENTDIR,
        "displayPrecision", PROPERTY_DISPLAY_PRECISION, "DisplayPrecision", PROPERTY_DISPLAY_PRECISION,
        "Echo", PROPERTY_ECHO,
        "errorBreak", PROPERTY_ERROR_BREAK, "ErrorBreak", PROPERTY_ERROR_BREAK,
        "errorCursor", PROPERTY_ERROR_CURSOR, "ErrorCursor", PROPERTY_ERROR_CURSOR,
        "imaginaryUnit", PROPERTY_IMAGINARY_UNIT, "ImaginaryUnit", PROPERTY_IMAGINARY_UNIT,
        "indentAmount", PROPERTY_INDENT_AMOUNT, "IndentAmount", PROPERTY_INDENT_AMOUNT,
        "Labelling", PROPERTY_LABELLING,
        "latexWidth", PROPERTY_LATEX_WIDTH, "LatexWidth", PROPERTY_LATEX_WIDTH,
        "longDelim", PROPERTY_LONG_DELIM, "LongDelim", PROPERTY_LONG_DELIM,
        "plotDevice", PROPERTY_PLOT_DEVICE, "PlotDevice", PROPERTY_PLOT_DEVICE,
        "plotOptions", PROPERTY_PLOT_OPTIONS, "PlotOptions", PROPERTY_PLOT_OPTIONS,
        "plotOutput", PROPERTY_PLOT_OUTPUT, "PlotOutput", PROPERTY_PLOT_OUTPUT,
        "prePlot", PROPERTY_PREPLOT, "PrePlot", PROPERTY_PREPLOT,
        "postPlot", PROPERTY_POSTPLOT, "PostPlot", PROPERTY_POSTPLOT,
        "prettyPrint", PROPERTY_PRETTYPRINT, "PrettyPrint", PROPERTY_PRETTYPRINT,
        "Prompt", PROPERTY_PROMPT,
        "Quiet", PROPERTY_QUIET,
        "rTableSize", PROPERTY_RTABLE_SIZE, "RTableSize", PROPERTY_RTABLE_SIZE, "RtableSize", PROPERTY_RTABLE_SIZE, 
        "screenHeight", PROPERTY_SCREEN_HEIGHT, "ScreenHeight", PROPERTY_SCREEN_HEIGHT,
        "screenWidth", PROPERTY_SCREEN_WIDTH, "ScreenWidth", PROPERTY_SCREEN_WIDTH,
        "showAssumed", PROPERTY_SHOW_ASSUMED, "ShowAssumed", PROPERTY_SHOW_ASSUMED,
        "verboseProc", PROPERTY_VERBOSE_PROC, "VerboseProc", PROPERTY_VERBOSE_PROC,
        "Version", PROPERTY_VERSION,
        "warnLevel", PROPERTY_WARN_LEVEL, "WarnLevel", PROPERTY_WARN_LEVEL,
        "labeling", PROPERTY_LABELLING, "Labeling", PROPERTY_LABELLING, "Labelling", PROPERTY_LABELLING,
        "ElisionThreshold", PROPERTY_DIGIT_ELISION_THRESHOLD, "elisionthreshold", PROPERTY_DIGIT_ELISION_THRESHOLD,
		"ElisionDigitsThreshold", PROPERTY_DIGIT_ELISION_THRESHOLD, "ElisionDigitsAfter", PROPERTY_DIGIT_ELISION_AFTER,
		"ElisionDigitsBefore", PROPERTY_DIGIT_ELISION_BEFORE,
		"TermElisionThreshold", PROPERTY_TERM_ELISION_THRESHOLD, "termelisionthreshold", PROPERTY_TERM_ELISION_THRESHOLD, 
        "ElisionTermsThreshold", PROPERTY_TERM_ELISION_THRESHOLD, "elisiontermthreshold", PROPERTY_TERM_ELISION_THRESHOLD,
        "termelisionafter", PROPERTY_TERM_ELISION_AFTER, "termelisionbefore", PROPERTY_TERM_ELISION_BEFORE,
        "TermElisionAfter", PROPERTY_TERM_ELISION_AFTER, "TermElisionBefore", PROPERTY_TERM_ELISION_BEFORE,
        PROPERTY_TERM_ELISION_AFTER, PROPERTY_TERM_ELISION_AFTER, 
        PROPERTY_TERM_ELISION_BEFORE, PROPERTY_TERM_ELISION_BEFORE, 
        "ElisionTermsAfter", PROPERTY_TERM_ELISION_AFTER,
        "ElisionTermsBefore", PROPERTY_TERM_ELISION_BEFORE,
        "UseClientJVM", PROPERTY_USE_CLIENT_JVM,
        "Typesetting", PROPERTY_TYPESETTING,
        "plotDriver", PROPERTY_PLOT_DRIVER, "PlotDriver", PROPERTY_PLOT_DRIVER
    };
    /**
     * Filled from aliasTable; alias() consults it and passes through any key it lacks, which is
     * why canonical names work without entries of their own.
     */
    private static HashMap aliasMap = new HashMap();
    /**
     * Static and shared by all instances; each constructor call puts the same validator objects
     * from propertyInitTable again, so its contents do not depend on how many instances exist.
     */
    private static HashMap validatorMap = new HashMap();
    private static HashSet retainedPropertySet = new HashSet();

    /**
     * Current value of each property for this instance, keyed by canonical name. The constructor
     * fixes the key set: every setter checks containsKey first and never adds a name, so an
     * unknown name can never be created by setting it.
     */
    private HashMap propertyMap = new HashMap();

    /**
     * Connection passed to the constructor; in this class it is only tested for null, and a null
     * connection stops throwInterfaceErrorToKernel from attaching errors to events.
     */
    private KernelConnection user = null;

    /**
     * Listeners in registration order; the list allows duplicates, so a listener added twice is
     * notified twice per change.
     */
    private LinkedList changeListeners = new LinkedList();

    /**
     * Walks propertyInitTable three entries at a time as name, default Dag and validator; the
     * table's length must be a multiple of three and each slot must hold the expected type, or the
     * casts throw ClassCastException. The static initializer has already filled defaultMap before
     * any instance is built.
     */
    public KernelInterfaceProperties( KernelConnection user ) {
        int i;

        for ( i = 0; i < propertyInitTable.length; i += 3 ) {
            String prop = (String)propertyInitTable[i];
            Dag value = (Dag)propertyInitTable[i+1];
            Validator validator = (Validator)propertyInitTable[i+2];
            this.propertyMap.put(prop, value);
            validatorMap.put(prop, validator);
        }
        this.user = user;
        this.subsTable = new PreprocessorSubstitutionTable();
    }

    /**
     * Returns the current value converted by convertDag to a Java object, or null for an unknown
     * name. The error built for an unknown name is passed with a null event, so
     * throwInterfaceErrorToKernel drops it and the caller sees only the null.
     */
    public Object getValue( String key ) {
    	Object returned = null;
    	String aliasedKey = alias( key );
    	if ( this.propertyMap.containsKey( aliasedKey ) ) {
    		Dag dag = (Dag)this.propertyMap.get( aliasedKey );
    		returned = convertDag( dag );
    	} else {
    		Dag error = DagUtil.createErrorDag(aliasedKey + " not a valid property name");
            throwInterfaceErrorToKernel(error,null);
    	}

    	return returned;
    }

    /**
     * Reports the type code of the property's default Dag rather than of its current value, so an
     * rtablesize set to infinity still reports the type of its integer default; unknown names give
     * -1.
     */
    public int getType( String key ) {
        Dag defaultDag = (Dag)defaultMap.get( alias( key ) );
        return (defaultDag != null ? defaultDag.getType() : -1);
    }

    /**
     * Raw stored Dag, with no conversion and no error reporting; null for an unknown name.
     */
    public Dag getDagValue( String key ) {
    	return (Dag)this.propertyMap.get( alias( key ) );
    }
    
    /**
     * Checks in a fixed order: integer Dags become Integer, float Dags Float, the names true and
     * false Boolean, text Dags their string data, and anything else the string from
     * DagBuilder.lPrint. The true and false checks come before the text check, so those names
     * become Boolean even if DagUtil.isText would also accept them.
     */
    protected Object convertDag(Dag dag) {
        Object result = null;
        if (DagUtil.isInt(dag)) {
            result = new Integer(DagUtil.parseInt(dag));
        } else if (DagUtil.isFloat(dag)) {
        	result = new Float(DagUtil.parseFloat(dag));
        } else if (DagUtil.isNameNamed(dag,TRUE)) {
            result = Boolean.TRUE;
        } else if (DagUtil.isNameNamed(dag,FALSE)) {
            result = Boolean.FALSE;
        } else if (DagUtil.isText(dag)) {
            result = dag.getData();
        } else {
            result = DagBuilder.lPrint(dag);
        }
        return result;
    }

    /**
     * Accepts canonical names and any alias in aliasTable, case-sensitively.
     */
    public boolean isValidProperty(String key) {
        return this.propertyMap.containsKey(alias(key));
    }

    /**
     * Event-driven setter whose caller learns the outcome only through the event's response. On
     * success the response is the previous Dag and listeners may hear of the change; on failure it
     * is an error Dag, attached only when both the event and the connection are non-null.
     */
    public void setValue( String key, Dag value, KernelEvent event ) {
        String aliasedKey = alias( key );
        if ( this.propertyMap.containsKey( aliasedKey ) ) {
            Dag existing = (Dag)this.propertyMap.get( aliasedKey );
            Validator validator = (Validator)validatorMap.get( aliasedKey );
            // The validator may return a different Dag from the one given, such as the default Dag
            // when value is the name default or a new true for the name True; the returned Dag is
            // what gets stored.
            Dag validatedResult = validator.validate(aliasedKey,value);
            if (DagUtil.isError(validatedResult)) {
                throwInterfaceErrorToKernel(validatedResult,event);
            } else if (validatedResult != null) {
                // Stored before fireChangeEvent runs, so listeners reading the property through
                // getValue see the new value.
                this.propertyMap.put( aliasedKey, validatedResult );
                // The previous value is reported and listeners notified only when an event is
                // supplied; with a null event the value still changes silently. The comparison
                // uses Dag.equals, so setting an equal value again fires nothing.
                if (existing != null && event != null) {
                    event.setResponseAsDag(existing);
                    if (!existing.equals(validatedResult)) {
                    	fireChangeEvent( aliasedKey, DagBuilder.lPrint(existing) );
                    }
                }
            } else {
            	// A validator returning null is reported here instead of being stored; the message
            	// names the key as the caller wrote it, not the canonical name.
            	Dag error = DagUtil.createErrorDag("null property detected for property " + key);
                throwInterfaceErrorToKernel(error,event);
            }
        } else {
        	Dag error = DagUtil.createErrorDag(aliasedKey + " not a valid property name");
            throwInterfaceErrorToKernel(error,event);
        }
    }

    /*
     * Dag version of setValue; returns the previous value, or an error Dag.
     */
    public Dag setValue( String key, Dag value ) {
        // Unlike the event form, listeners are notified on every accepted change regardless of any
        // event, and the null check runs before the error check. The previous value and an error
        // are both returned as Dags, so the caller must test the result with DagUtil.isError to
        // tell them apart.
        Dag result = null;
        String aliasedKey = alias( key);
        if ( this.propertyMap.containsKey( aliasedKey ) ) {
            Dag existing = (Dag)this.propertyMap.get( aliasedKey );
            Validator validator = (Validator)validatorMap.get( aliasedKey );
            Dag validatedResult = validator.validate(aliasedKey,value);
            if ( validatedResult == null ) {
                result = DagUtil.createErrorDag("null property detected for property " + key);
            } else if ( DagUtil.isError(validatedResult)) {
                result = validatedResult;
            } else {
            	result = existing;
            	this.propertyMap.put( aliasedKey, validatedResult );
            	if( existing != null && !existing.equals(validatedResult)){
            		fireChangeEvent( aliasedKey, DagBuilder.lPrint(existing) );
            	}
            }
        } else {
           	result = DagUtil.createErrorDag(aliasedKey + " not a valid property name");
        }
        return result;
    }


    /**
     * Builds a Dag from text, using the type of the property's default as the guide, then hands it
     * to the event setter, which aliases the key again and validates. For example screenwidth has
     * an integer default, so "120" becomes the integer Dag 120 and passes the 10..9999 range,
     * while "wide" fails to parse, is not infinity, and yields the error Could not construct
     * property for screenwidth : wide.
     */
    public void setValue( String key, String value, KernelEvent event ) 
    {
    	String aliasedKey = alias( key );
    	if ( this.propertyMap.containsKey( aliasedKey ) ) {
    		Dag defaultDag = (Dag)defaultMap.get( aliasedKey );
    		Dag dagVal = null;
    		if ( DagUtil.isString(defaultDag) ) {
    			dagVal = DagUtil.createStringDag( value );
    		} else if ( DagUtil.isName(defaultDag) ) {
    			dagVal = DagUtil.createNameDag( value );
    		} else if ( DagUtil.isInt(defaultDag) ) {
    			try {
    				// Integer.parseInt rejects decimals, blanks and values beyond int range, all
    				// of which leave dagVal null.
    				int ival = Integer.parseInt( value );
    				dagVal = DagUtil.createIntDag( ival );
    			} catch ( NumberFormatException e ) {
    				// Ignore blindly, leaving dagVal set to null
    			}
    		} else if ( DagUtil.isFloat(defaultDag) ) {
    			try {
    				// Float.parseFloat accepts forms such as 7.5 or 1e1 and trims surrounding
    				// whitespace.
    				float fval = Float.parseFloat( value );
    				dagVal = DagUtil.createFloatDag( fval );
    			} catch ( NumberFormatException e ) {
    				// Ignore blindly, leaving dagVal set to null
    			}
    		}

    		// infinity is special in that it is allowed where ints are normally expected,
    		// so check for it in the string value, even though the default may have been an Int;
    		if ( dagVal == null && (INFINITY_STRING.equals(value))) {
    			// For rtablesize and the text infinity, parseInt fails, this name Dag is built,
    			// and InfinityPositiveIntegerValidator accepts it if DagUtil.isPosInfinity
    			// recognizes it. The comparison is exact, so other capitalizations are not rescued
    			// here.
    			dagVal = DagUtil.createNameDag( INFINITY_STRING );
    		}

    		if ( dagVal != null ) {
    			setValue( key, dagVal, event );
    		} else {
    			Dag error = DagUtil.createErrorDag( "Could not construct property for " + key + " : " + value);
    			throwInterfaceErrorToKernel(error,event);
    		}
    	}
    }

    /**
     * Returns the preprocessor substitution table.
     */
    public PreprocessorSubstitutionTable getSubstitutionTable()
    {
        return this.subsTable;
    }

    /**
     * Its only effect is to make the error the event's response; with a null event or no
     * connection the error is discarded and nothing is thrown.
     */
    protected void throwInterfaceErrorToKernel( Dag message, KernelEvent event ) {
        if ( event != null && user != null ) {
            event.setResponseAsDag(message);
        }
    }

    /**
     * This method converts the aliased property names given by the user
     * to the property name stored in the property map.
     *
     * @param key the aliased value for the property name
     * @return the anti-aliased value for the property name.
     */
    private String alias( String key ) {
        // Keys absent from aliasMap, canonical and unknown names alike, come back unchanged.
        String returnedKey = key;
        if ( aliasMap.containsKey( returnedKey ) ) {
            returnedKey = (String) aliasMap.get( returnedKey );
        }
        return returnedKey;
    }

    /**
     * Sets the values of the requested properties as the response of the event.
     *
     * @param dag expression sequence of property names
     */
    public KernelEvent createGetReply( Dag dag, KernelEvent event ) {
        // Only a non-empty expression sequence is handled; anything else returns the event with
        // its response untouched.
        if ( DagUtil.isExpSeq(dag) && dag.getLength() > 0 ) {
            Dag[] results = new Dag[ dag.getLength() ];
            Dag errorDag = null;
            // Every child is examined even after a bad one, and errorDag is overwritten each time,
            // so the error reported is the last bad entry's and none of the good values are sent.
            // For the sequence screenwidth, bogus, 42 the reply is Malformed interface property
            // get, from the 42.
            for ( int i = 0; i < dag.getLength(); i++ ) {
                Dag child = dag.getChild( i );
                if ( DagUtil.isName( child ) ) {
                    String name = child.getData();
                    if (name != null && isValidProperty(name)) {
                        // Results keep input order and go through aliasing, so ScreenWidth, prompt
                        // returns the stored screenwidth and prompt Dags in that order.
                        results[i] = (Dag) this.propertyMap.get( alias( name ) );
                    } else {
                    	errorDag = DagUtil.createErrorDag("unknown interface variable, " + name);
                    }
                } else {
                	errorDag = DagUtil.createErrorDag("Malformed interface property get");
                }
            }
            if (errorDag == null) {
                Dag result = Dag.createDag( MapleNumbers.EXPSEQ_CASE, results, null, false );
                event.setResponseAsDag( result );
            } else {
                throwInterfaceErrorToKernel(errorDag,event);
            }
        } 
        return event;
    }

    /**
     * Sets the previous value of a property as the response of the event.
     *
     * @param name the property name
     * @param oldValue the previous value
     */
    public KernelEvent createSetReply( String name, Dag oldValue, KernelEvent event ) {
        // The name may be an alias; oldValue is wrapped in a one-element expression sequence, the
        // same shape createGetReply produces.
        if ( isValidProperty(name) ) {
            Dag result = Dag.createDag(MapleNumbers.EXPSEQ_CASE,new Dag[]{ oldValue },null,false);
            event.setResponseAsDag(result);
        } else {
        	Dag error = DagUtil.createErrorDag("unknown interface variable, " + name);
            throwInterfaceErrorToKernel(error,event);
        }
        return event;
    }


    /**
     * The listener joins the list before its CONNECTED callback runs, so a change fired from
     * inside that callback already reaches it.
     */
    public void addChangeListener( KernelInterfacePropertiesChangeListener listener ) {
        this.changeListeners.add(listener);
        KernelInterfacePropertiesChangeEvent e = new KernelInterfacePropertiesChangeEvent(KernelInterfacePropertiesChangeEvent.CONNECTED,this);
        listener.processConnected(e);
    }

    /**
     * Removes only the first registration equal to the argument and sends it DISCONNECTED; returns
     * null, with no callback, when no such listener is registered.
     */
    public KernelInterfacePropertiesChangeListener removeChangeListener(KernelInterfacePropertiesChangeListener listener) {
        KernelInterfacePropertiesChangeListener rl = null;
        int index = -1;
        if ((index = changeListeners.indexOf(listener)) >= 0) {
            rl = (KernelInterfacePropertiesChangeListener) changeListeners.remove(index);
            KernelInterfacePropertiesChangeEvent e = new KernelInterfacePropertiesChangeEvent(KernelInterfacePropertiesChangeEvent.DISCONNECTED,this);
            rl.processDisconnected(e);
        }
        return rl;
    }

    /**
     * The event carries the new value as getValue's converted Java object and the previous value
     * as DagBuilder.lPrint text, so the two come in different forms. Listeners run in registration
     * order on the caller's thread; adding or removing a listener during the loop makes the
     * LinkedList iterator throw ConcurrentModificationException.
     */
    void fireChangeEvent( String property, String previous ) {
        KernelInterfacePropertiesChangeEvent e = new KernelInterfacePropertiesChangeEvent(KernelInterfacePropertiesChangeEvent.PROPERTY_CHANGED,this,property,getValue(property),previous);
        Iterator listIt = changeListeners.iterator();
        while (listIt.hasNext()) {
            ((KernelInterfacePropertiesChangeListener)listIt.next()).processPropertiesUpdated(e);
        }
    }

    /**
     * Counts canonical properties only, since aliases are never keys of propertyMap.
     */
    public int getNumberProperties() {
        return this.propertyMap.size();
    }

    /**
     * Iterates the live key set of canonical names; removing through this iterator removes that
     * property from this instance.
     */
    public Iterator getIterator() {
        return this.propertyMap.keySet().iterator();
    }

    /**
     * Expects a canonical name, since no aliasing happens here: displayprecision gives false but
     * DisplayPrecision gives true, and unknown names also give true.
     */
    public static boolean shouldChangeOnReset(String name) {
        return !retainedPropertySet.contains(name);
    }

    /**
     * Setters call validate with the canonical key and the incoming Dag; a non-error result is
     * stored, an error Dag is reported, and null is turned into an error by the setters.
     */
    protected interface Validator {
        Dag validate( String key, Dag value );
    }

    /**
     * Rejects every value, the name default included, so plotdriver and version cannot be changed
     * through the setters.
     */
    protected static class ReadOnlyValidator implements Validator {
        public Dag validate( String key, Dag value ) {
            return DagUtil.createErrorDag(key + " is Read Only");
        }
    }

    /**
     * Common first step of the other validators: null becomes an error Dag, the name default
     * becomes the property's default Dag, and anything else passes through for the subclass to
     * check. Used alone for free-form properties such as prompt and currentdir.
     */
    protected static class BaseValidator implements Validator {

        public Dag validate( String key, Dag value ) {
            Dag result = null;
            if ( value != null ) {
                if ( DagUtil.isNameNamed(value,"default") ) {
                    result = this.getDefaultValue(key);
                } else {
                    result = value;
                }
            } else {
                result = DagUtil.createErrorDag("property "+key+" can not be set to NULL");
            }
            return result;
        }

        /**
         * Looks up defaultMap with the key as given, which the setters pass already aliased; an
         * unknown key yields null.
         */
        protected Dag getDefaultValue(String key) {
            return (Dag)defaultMap.get(key);
        }
    }

    /**
     * Keeps the names true and false as they are and replaces other names equal to them ignoring
     * case with a new lowercase name Dag, so True is stored as true. Anything else yields the
     * error key must be true or false.
     */
    protected static class BooleanValidator extends BaseValidator {
        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            if ( DagUtil.isNameNamed(sresult,TRUE) || DagUtil.isNameNamed(sresult,FALSE) ) {
                result = sresult;
            } else if ( DagUtil.isName(sresult) ) {
                String data = sresult.getData();
                if ( TRUE.equalsIgnoreCase(data) ) {
                    result = DagUtil.createNameDag(TRUE);
                } else if ( FALSE.equalsIgnoreCase(data) ) {
                    result = DagUtil.createNameDag(FALSE);
                }
            }
            if ( result == null ) {
                result = DagUtil.createErrorDag(key+" must be true or false");
            }
            return result;
        }
    }

    /**
     * Accepts only Dags that DagUtil.isFloat recognizes, with a value inside min..max inclusive.
     * For latexwidth, 150.0 gives latexwidth must be a number in the range 0.0..100.0, while
     * default resolves to the 5.0 default, which passes.
     */
    protected static class DoubleRangeValidator extends BaseValidator {
        double min = 0.0D;
        double max = 0.0D;

        protected DoubleRangeValidator( double min, double max ) {
            this.min = min;
            this.max = max;
        }
        

        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            if ( DagUtil.isFloat(sresult) ) {
                double dval = DagUtil.parseFloat(sresult);
                if ( dval >= this.min && dval <= this.max ) {
                    result = sresult;
                }
            }
            if ( result == null ) {
                result = DagUtil.createErrorDag(key+" must be a number in the range "+this.min+".."+this.max);
            }
            return result;
        }
    }

    /**
     * Accepts any Dag that DagUtil.isInt recognizes, with no range check; anything else becomes an
     * error.
     */
    protected static class IntegerValidator extends BaseValidator {

        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            if ( DagUtil.isInt(sresult) ) {
                result = sresult;
            } else {
                result = DagUtil.createErrorDag(key+" must be an integer");
            }
            return result;
        }
    }

    /**
     * Positivity is decided by DagUtil.isPosInt; unlike InfinityPositiveIntegerValidator it has no
     * infinity case, so properties such as indentamount and labelwidth cannot be set to infinity.
     */
    protected static class PositiveIntegerValidator extends BaseValidator {

        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            if ( DagUtil.isPosInt(sresult) ) {
                result = sresult;
            } else {
                result = DagUtil.createErrorDag(key+" must be a positive integer");
            }
            return result;
        }
    }

    /*
     * This validator is for properties that need to be able to
     * accept both a positive integer and the value infinity.
     */

    protected static class InfinityPositiveIntegerValidator extends BaseValidator {

        /**
         * The name default resolves to the integer default, 10000 or 10 in propertyInitTable,
         * which then meets the positive-integer test.
         */
        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            if ( !DagUtil.isPosInt(sresult) && !DagUtil.isPosInfinity(sresult) ) {
                result = DagUtil.createErrorDag(key+" must be a positive integer, or infinity");
            } else {
            	result = sresult;
            }
            return result;
        }
    }
    

    /**
     * Bounds are inclusive and checked on the parsed int. For screenwidth, with 10..9999, the
     * value 5 gives screenwidth must be an integer in the range 10..9999 while 10 and 9999 pass;
     * displayprecision takes -1 as its lowest value.
     */
    protected static class IntegerRangeValidator extends BaseValidator {
        int min = 0;
        int max = 0;

        protected IntegerRangeValidator( int min, int max ) {
            this.min = min;
            this.max = max;
        }
        

        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            if ( DagUtil.isInt(sresult) ) {
                int val = DagUtil.parseInt(sresult);
                if ( val >= this.min && val <= this.max ) {
                    result = sresult;
                }
            }
            if ( result == null ) {
                result = DagUtil.createErrorDag(key+" must be an integer in the range "+this.min+".."+this.max);
            }
            return result;
        }
    }

    /**
     * Stores the typesetting property only as the name standard or extended. Exact names pass as
     * they are; otherwise, when the incoming value passes DagUtil.isText, its text is compared
     * ignoring case and replaced by the matching lowercase name, so Extended becomes extended. The
     * name default resolves to standard.
     */
    protected static class TypesetValidator extends BaseValidator {

        public Dag validate( String key, Dag value ) {
            Dag result = null;
            Dag sresult = super.validate(key,value);
            // Only 'standard' or 'extended' are accepted
            if ( DagUtil.isNameNamed(sresult,PROPERTY_TYPESETTING_OFF) || DagUtil.isNameNamed(sresult,PROPERTY_TYPESETTING_ON) ) {
                result = sresult;
            } else if ( DagUtil.isText(value) ) {
                String val = sresult.getData();
                if ( PROPERTY_TYPESETTING_ON.equalsIgnoreCase(val) ) {
                    result = DagUtil.createNameDag(PROPERTY_TYPESETTING_ON);
                } else if ( PROPERTY_TYPESETTING_OFF.equalsIgnoreCase(val) ) {
                    result = DagUtil.createNameDag(PROPERTY_TYPESETTING_OFF);
                } 
            }
            if ( result == null ) {
                result = DagUtil.createErrorDag(key+" must be a string of "+PROPERTY_TYPESETTING_ON+" or "+PROPERTY_TYPESETTING_OFF);
            }
            return result;
        }
    }

    static {
        // Runs once, after all the static fields above are initialized since it comes last in the
        // class, so defaultMap and aliasMap are filled before any constructor or lookup uses them.
        int i;
        for ( i = 0; i < propertyInitTable.length; i += 3 ) {
            String prop = (String)propertyInitTable[i];
            Dag value = (Dag)propertyInitTable[i+1];
            defaultMap.put(prop,value);
        }

        for ( i = 0; i < aliasTable.length; i++ ) {
            // The pre-increment takes the following element as the target, so each pass consumes
            // one pair; an odd table length would make the last ++i run past the end and throw
            // ArrayIndexOutOfBoundsException.
            aliasMap.put(aliasTable[i], aliasTable[++i]);
        }

        for ( i = 0; i < retainsValueOnReset.length; i++ ) {
            retainedPropertySet.add( retainsValueOnReset[i] );
        }
    }
}
