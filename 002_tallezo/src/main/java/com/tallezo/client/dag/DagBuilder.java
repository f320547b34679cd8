package com.tallezo.client.dag;

import com.tallezo.client.KernelInterfaceProperties;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.preprocessor.PreprocessorSubstitutionTable;
import com.tallezo.client.prettyprinter.AbstractFormatter;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.PostLayoutJob;
import com.tallezo.client.prettyprinter.PostLayoutJobQueue;
import com.tallezo.client.prettyprinter.SubexpressionLabelLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.WmiByteArrayInputStream;
import com.tallezo.util.encoder.KernelEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This class is a collection of static methods which is
 * responsible for converting character streams into Dag objects and
 * rendering Dag objects back onto character streams. The work for
 * each Dag type is delegated to the factory registered for that type.</p>
 */
public class DagBuilder {
    String PositiveINT = "INTPOS(1)";
    String NegativeINT = "INTNEG(1)";
    static String DotMParseErrorString = "Input Error at 4: unexpected end of input";
    static HandleAssumptionPostProcessor assumptionHandler = new HandleAssumptionPostProcessor();
    /**
     * Builds the reverse of the dotm output table and registers the codes
     * which are read with special handling.
     */
    static void FillInputTable() {
        /* we need a second table to give us the reverse mapping */
        for (int i = 1; i < MapleNumbers.dotMOutputTable.length; i++)
            MapleNumbers.dotMInputTable[MapleNumbers.dotMOutputTable[i]] = (byte) i;
        
        /* codes handled specially by create() */
        MapleNumbers.dotMInputTable[MapleNumbers.OLD_PROC_TAG] = (byte) MapleNumbers.OLD_PROC_CASE;
        // These overrides run after the reverse loop, so they replace any reverse entries at the
        // same indexes. Their values 104 to 109 are all above 60, which sends them to the switch
        // in create().
        MapleNumbers.dotMInputTable[MapleNumbers.TEMP_LEXICAL_TAG] = (byte) MapleNumbers.TEMP_LEXICAL_CASE;
        MapleNumbers.dotMInputTable[MapleNumbers.TEMP_LOCAL_TAG] = (byte) MapleNumbers.TEMP_LOCAL_CASE;
        MapleNumbers.dotMInputTable[MapleNumbers.TEMP_PARAM_TAG] = (byte) MapleNumbers.TEMP_PARAM_CASE;
        MapleNumbers.dotMInputTable[MapleNumbers.OLD_HFARRAY_TAG] = (byte) MapleNumbers.OLD_HFARRAY_CASE;
        MapleNumbers.dotMInputTable[MapleNumbers.NORETURNTYPE_PROC_TAG] = (byte) MapleNumbers.NORETURNTYPE_PROC_CASE;
    }

    /**
     * Maps the XML element names to the Dag type codes.
     */
    public static HashMap elementToType = new HashMap();

    /**
     * The index of each name is its Dag type code, in the same order as CLASS_NAMES; index 0 is
     * unused.
     */
    public static final String[] ELEMENT_NAME = new String[]{"",

	/* 01 */ "intneg", "intpos", "rational", "float", "hfloat", "complex", "string",
	
	/* 08 */ "name", "member", "tableref", "dcolon", "catenate", "power",
	
	/* 14 */ "prod", "series", "sum",
    
	/* 17 */ "zppoly", "function", "uneval",

	/* 20 */ "equation", "inequat", "lesseq", "lessthan",

	/* 24 */ "and", "not", "or", "xor", "implies",

	/* 29 */ "expseq", "list", "local", "param", "lexical", "proc", "range", "set", "table", "rtable",  

	/* 39 */ "moddef", "module",

	/* 41 */ "assign", "for", "if", "read", "save",

	/* 46 */ "statseq", "stop", "error", "try", "return", "break", "next", "use",

	/* 54 */"binary", "hash", "backref", "garbage", "foreign", "control", "debug"};

    public static String[] CLASS_NAMES = new String[]{"",

	/* 01 */ "IntnegDagFactory", "IntposDagFactory", "RationalDagFactory", "FloatDagFactory", "HfloatDagFactory",
    "ComplexDagFactory", "StringDagFactory",
	
	/* 08 */ "NameDagFactory", "MemberDagFactory", "TablerefDagFactory", "DcolonDagFactory", "CatenateDagFactory",
	"PowerDagFactory",
	
	/* 14 */ "ProdDagFactory", "SeriesDagFactory", "SumDagFactory",
	
	
	/* 17 */ "ZppolyDagFactory", "FunctionDagFactory", "UnevalDagFactory",
	

	/* 20 */ "EquationDagFactory", "InequatDagFactory", "LesseqDagFactory", "LessthanDagFactory",
	

	/* 24 */ "AndDagFactory", "NotDagFactory", "OrDagFactory", "XorDagFactory", "ImpliesDagFactory",
	

	/* 29 */ "ExpseqDagFactory", "ListDagFactory", "LocalDagFactory", "ParamDagFactory", 
	"LexicalDagFactory", "ProcDagFactory", "RangeDagFactory", "SetDagFactory", "TableDagFactory", "RtableDagFactory",
	
	/* 39 */ "ModdefDagFactory", "ModuleDagFactory",
	
	/* 41 */ "AssignDagFactory", "ForDagFactory", "IfDagFactory", "ReadDagFactory", "SaveDagFactory",
		
	/* 46 */ "StatseqDagFactory", "StopDagFactory", "ErrorDagFactory", "TryDagFactory", "ReturnDagFactory",
	"BreakDagFactory",
	"NextDagFactory", "UseDagFactory",

	/* 54 */ "BinaryDagFactory", "HashTableDagFactory", "BackrefDagFactory", "GarbageDagFactory",
	"ForeignDagFactory", "ControlDagFactory", "DebugDagFactory"};

    protected static SelectionData assumptionStatementSelectionData = new SelectionData();
    protected static SelectionData assumptionSelectionData = new SelectionData();

    static {
        // The input table must be filled before any dotm is parsed, and the factories must be
        // loaded before any type lookup.
        FillInputTable();
        readClasses();
        fillElement2TypeTable();
        
        assumptionSelectionData.setFirstCaretPosition(0);		// start on the left
        assumptionSelectionData.setLastCaretPosition(1);		// stop on the right
        assumptionSelectionData.setContextHelpAvailable(false);
        assumptionSelectionData.setSelectionCode(SelectionData.SELECT_ALL_IN_PARENT);
        assumptionSelectionData.setTraversalNorthSouth(new int[]{0, 1, -10});
        assumptionSelectionData.setTraversalEastWest(new int[]{0, 1, -10});
        
        assumptionStatementSelectionData.setContextHelpAvailable(false);
        assumptionStatementSelectionData.setSelectionCode(SelectionData.SELECT_ALL_IN_PARENT);
        assumptionStatementSelectionData.setTraversalNorthSouth(new int[]{-10}); 
        assumptionStatementSelectionData.setTraversalEastWest(new int[]{-10}); 
        
    }

    static void fillElement2TypeTable() {
        for (int i = 0; i < ELEMENT_NAME.length; i++) {
            elementToType.put(ELEMENT_NAME[i], new Integer(i));
        }
    }

    
    private static final int PROC_LAST_NORMALIZE_DAG = 6;

    public static final String ATTRIBUTE_LENGTH = "length";
    public static final String ATTRIBUTE_DATA = "data";
    private static DocumentBuilder docBuilder;
	static DocumentBuilder getDocBuilder() {
		// The parser is built once and cached. If it cannot be created, this returns null and
		// creation is tried again on the next call.
		if (docBuilder == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep external entities and DTDs out of parsed documents
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (Exception e) {}
				// A parser that does not support one of the features above is still created and
				// used.
				docBuilder = factory.newDocumentBuilder();
			} catch (Exception e) {}
		}
		return docBuilder;
	}

    private static int currentMark;
    
    /**
     * This is an instance of the Dag class used
     * as the multiplicative identity.
     */
    static Dag dagPosIdentity;
    /**
     * This is an instance of the Dag class used
     * as the negative multiplicative identity.
     */
    static Dag dagNegIdentity;
    /**
     * This is an array of AbstractDagFactory objects with
     * at index i being the factory for an object of type i.
     */
    static AbstractDagFactory[] factories;
    /**
     * A counter for the number assigned to a new Dag; the
     * position of a Dag in the backref table.
     */
    static int dagCount;
    /**
     * Used to limit the size of theDag's vector to be the original size.
     * This avoids unbounded growth from large dotm streams.
     */
    static final int ORIGINALBACKREFARRAYSIZE = 400;
    /**
     * A vector for keeping track of created Dags;
     * the count when a Dag is created is the Dag's position
     * and the Dag is used when the dotm encounters a
     * backref entry.
     */
    private static Vector theDags = new Vector(ORIGINALBACKREFARRAYSIZE);
    /**
     * The back references for the Dag being written as dotm.
     * Only populated when we are creating a backref table.
     */
    private static BackrefBuilder backRefMap;

    private static boolean wantBackRef = true;

    InputStream sr;

    static boolean inProc = false;

    /**
     * During depth checking, this is the current recursion depth.
     */
    private static int depthCount;
    /**
     * The limit on how many recursive calls are allowed.
     */
    private static final int MAXDEPTH = 600;

    private static final boolean LPrintDebug = false;

    /**
     * Create one factory instance for each Dag type listed in CLASS_NAMES.
     */
    static void readClasses () {
        // Slot i holds the factory for type code i, so CLASS_NAMES, ELEMENT_NAME and the type
        // codes used in this class must stay in the same order.
        factories = new AbstractDagFactory[CLASS_NAMES.length];
        int good = 0;  // number of factories that were created
        // index 0 has no factory
        for (int i = 1; i < CLASS_NAMES.length; i++) {
            try {
                String s = "com.tallezo.client.dag." + CLASS_NAMES[i];
                // Factories are loaded by name from this package. A class that fails to load or
                // instantiate leaves its slot null without any error.
                Class c = Class.forName(s);
                factories[i] = (AbstractDagFactory) c.newInstance();
                good++;

            } catch (Exception e) {
            }
        }

        dagPosIdentity = DagConstants.ONE;
        dagNegIdentity = DagConstants.MINUS_ONE;
    }

    /**
     * Called every time something is added to the stack. If too many things are added an exception is thrown
     * to prevent a stack overflow.
     *
     * @throws ArrayIndexOutOfBoundsException
     */
    public static void depthPlus() throws ArrayIndexOutOfBoundsException {
        // Each depthPlus must be paired with a depthMinus. Beyond 600 nested levels, reading stops
        // with a DotMParseError.
        depthCount++;
        if (depthCount > MAXDEPTH)
            throw new DotMParseError("Too many levels of recursion for display");
    }

    /**
     * Called every time something is removed from the stack.
     */
    public static void depthMinus() {
        depthCount--;
    }

    /**
     * Place a Dag into the theDags vector and assign it a position
     * equal to its Dag count.
     *
     * @param dag The instance of Dag to put into the vector.
     * @param cnt The position in the vector at which to put Dag.
     */
    public static void putDag (Dag dag, int cnt) {
        // Positions are 1-based, and dagCountPlus must already have added the slot for cnt.
        theDags.set(cnt - 1, dag);
    }

    /**
     * Retrieve the Dag instance which is at the
     * specified position in the theDags vector.
     *
     * @param pos The position in the vector which the Dag occupies.
     * @return The instance of Dag in position pos.
     */
    public static Dag getDag (int pos) {
        return (Dag) theDags.get(pos - 1);
    }

    /**
     * Increment theDags Vector and increment
     * the dagCount static field which counts now how many
     * Dag instances have been built for use by backref entries.
     *
     * @return The value of the newly incremented dagCount static field.
     */
    public static int dagCountPlus () {
        // A placeholder is added so that putDag can later fill slot dagCount - 1.
        theDags.add(DagConstants.EMPTY);

        return ++dagCount;
    }

    /**
     * Return the current count of created Dag instances,
     * which can be used as the position entry for retrieval
     * of a Dag from the theDags vector.
     *
     * @return The current count of created Dag instances.
     */
    public static int getCount () {
        return dagCount;
    }

    /**
     * Initialize all the static fields and calls create()
     * to read the bytes and create a Dag object. The
     * other Dag instances are then removed from the vector
     * once control returns to the calling method.
     *
     * @param dotm A string of dotm to create the Dag object from.
     * @return The root node of the Dag tree generated by dotm.
     * @throws IOException if reading the input fails.
     */
    public synchronized static Dag createDag (String dotm) throws IOException {
        return createDag(dotm.getBytes());
    }

    /**
     * Initialize all the static fields and calls create()
     * to read the bytes and create a Dag object. The
     * other Dag instances are then removed from the vector
     * once control returns to the calling method.
     *
     * @param dotm A byte array of dotm to create the Dag object from.
     * @return The root node of the Dag tree generated by dotm.
     * @throws IOException if reading the input fails.
     */
    public synchronized static Dag createDag (byte[] dotm) throws IOException {
        // dagCount, theDags and depthCount are shared static state; the resets here and below are
        // why this method is synchronized.
        dagCount = 0;  // Reset dag count

        WmiByteArrayInputStream sr = new WmiByteArrayInputStream(dotm);
        Dag tmp = null;
        try {
            tmp = create(sr);
            sr.available();
        } catch (DotMParseError dpe) {
            // A parse error is returned as a name Dag holding its message, so callers always get a
            // Dag rather than this exception.
            tmp = NameDagFactory.createNameDag(dpe.getMessage());
        }

        // we can have large dotm streams with many backrefs.  In this case limit the size of the array used
        if (theDags.size() > ORIGINALBACKREFARRAYSIZE)
            theDags.setSize(ORIGINALBACKREFARRAYSIZE);
        // This drops every Dag kept for back references, so none is held after the call.
        theDags.clear();
        // The depth is reset so that a parse stopped midway cannot shorten the depth limit for the
        // next one.
        depthCount = 0;   // just in case any coding missed the depthMinus calls
        return tmp;
    }

    /**
     * Read the type code of the next Dag from the stream and let the
     * matching factory read the rest of it.
     *
     * @param sr The WmiByteArrayInputStream which contains the dotm.
     * @return The root node of the Dag tree generated by dotm.
     * @throws IOException if read fails.
     */
    public static Dag create (WmiByteArrayInputStream sr) throws IOException {

        Dag dag = null;
        int ch;
        ch = sr.read();
        if (ch == -1)
            return DagConstants.EMPTY;

        // Type characters start at '!', so '!' gives index 1. A character below '!' leaves dag
        // null, and end of stream gives EMPTY.
        int dagIndex = ch - 33 + 1;
        // The raw code character is recorded for every Dag read, before any factory is called.
        ProcDagFactory.setActiveProcSubtype((char) ch);

        int dagType = 0;

        if (dagIndex > 0) {
            try {
                // both of these codes are read as procedures
                if (dagIndex == MapleNumbers.NEW_PROC_CASE_TAG || dagIndex == MapleNumbers.NOKEY_PROC_TAG)
                    dagType = MapleNumbers.PROC_CASE;
                else if (dagIndex >= MapleNumbers.dotMInputTable.length) {
                    // An index beyond the input table is not looked up; the index itself is passed
                    // to the param factory.
                    dag = ParamDagFactory.createParamDag(dagIndex);
                    dagType = 0;  // This is to indicate that we already have a dag.
                } else
                    dagType = MapleNumbers.dotMInputTable[dagIndex];

                // codes above 60 are either the special codes set up in FillInputTable
                // or attributed variants of a Dag type
                boolean attributed = false;
                // Input-table values above 60 are either the special codes from FillInputTable
                // ('h' to 'm', 104 to 109) or mark an attributed Dag.
                if (dagType > MapleNumbers.MAX_TAG_CASE) {
                    switch (dagType) {
                    case MapleNumbers.OLD_PROC_CASE:
                        dag = factories[MapleNumbers.PROC_CASE].readDotm(sr, 8);
                        dagType = 0;
                        break;

                    case MapleNumbers.TEMP_LEXICAL_CASE:
                        dag = factories[MapleNumbers.LOCAL_CASE].readDotm(sr);
                        // This is read with the local factory and then retagged as type 33.
                        dag.setType(MapleNumbers.LEXICAL_CASE);
                        dagType = 0;
                        break;

                    case MapleNumbers.TEMP_LOCAL_CASE:
                        dagType = MapleNumbers.LOCAL_CASE;
                        break;

                    case MapleNumbers.TEMP_PARAM_CASE:
                        dagType = MapleNumbers.PARAM_CASE;
                        break;

                    case MapleNumbers.OLD_HFARRAY_CASE:
                        dag = factories[MapleNumbers.RTABLE_CASE].readDotm(sr, 0);
                        dagType = 0;
                        break;

                    case MapleNumbers.NORETURNTYPE_PROC_CASE:
                        dag = factories[MapleNumbers.PROC_CASE].readDotm(sr, 9);
                        dagType = 0;
                        break;

                    default:
                        // attributed Dag: the attributes follow the Dag itself
                        attributed = true;
                        // An attributed code maps back to its base type by subtracting 57. A table
                        // value of 65 reads as type 8, followed by its attributes.
                        dagType = dagType - MapleNumbers.ATTRIBUTE_SHIFT;
                    }
                }

                if (dagType > 0) {
                    dag = factories[dagType].readDotm(sr);
                }
                if (attributed) {
                    // The attributes are the next complete Dag in the stream, read recursively
                    // after the Dag itself.
                    dag.setAttributes(create(sr));
                }
            }
            catch (java.lang.NullPointerException npe) {
                // Any NullPointerException during the read, including one from a type with no
                // factory, yields EMPTY instead of an error.
                dag = DagConstants.EMPTY;
            }
            catch (ArrayIndexOutOfBoundsException aiobe) {
                // An out-of-range index becomes a DotMParseError, which createDag turns into a
                // name Dag.
                throw new DotMParseError("...");
            }
        }

        return dag;
    }

    /**
     * Create a String of dotm from a
     * dag rooted at the passed Dag instance.
     *
     * @param dag The root Dag from which the String should be built.
     * @return A String of dotm representing the Dag tree.
     */
    public synchronized static String createDotm (Dag dag) {
        return createDotm(dag, true);
    }

    /**
     * Create a String of dotm from a
     * dag rooted at the passed Dag instance.
     *
     * @param dag  The root Dag from which the String should be built.
     * @param wbr indicates if we want to include the back reference table.
     * @return A String of dotm representing the Dag tree.
     */
    public synchronized static String createDotm (Dag dag, boolean wbr) {
        wantBackRef = wbr;
        // The back-reference table is built only when requested and the root has more than one
        // child or has attributes.
        backRefMap = (wantBackRef && (dag.getLength() > 1 || dag.getAttributes() != null)) ? (backRefMap = new BackrefBuilder(dag)) : null;
        dag.clearHash();
        StringBuffer sb = new StringBuffer();
        writeDotm(sb, dag);
        // This is reset so that getBackrefs returns null outside a write.
        backRefMap = null;

        return sb.toString();
    }

    public static boolean getBackRefFlag () {
        return wantBackRef;
    }

    static void pBinLong (long l) {

    }

    public static BackrefBuilder getBackrefs () {
        return backRefMap;
    }

    /**
     * Append the dotm for the Dag tree rooted at the passed
     * Dag instance to the passed buffer.
     *
     * @param sb  The buffer to write to.
     * @param dag The root Dag for the Dag tree.
     */
    public static void writeDotm (StringBuffer sb, Dag dag) {
        if (dag != null && sb != null) {
            int dagType = dag.getType();
            // The factory for the Dag's type does the writing; a null Dag or null buffer writes
            // nothing.
            factories[dagType].writeDotm(sb, dag);
        }
    }

    /**
     * Create the dotm for a Dag and return it as a String.
     *
     * @param dag root node.
     * @return The dotm
     */
    public static String writeDotm (Dag dag) {
        StringBuffer sb = new StringBuffer();
        writeDotm(sb, dag);
        return sb.toString();
    }

    /**
     * Create a Dag from an XML document.
     *
     * @param xmlDAG The XML document describing the Dag.
     * @return The Dag created from the document.
     */
    public static Dag createDag (Document xmlDAG) {
        Dag dag = null;

        dag = dagFromXML(xmlDAG.getDocumentElement());

        return dag;
    }

    static Dag dagFromXML (Node xmlDagSection) {

        NamedNodeMap attributes = xmlDagSection.getAttributes();
        NodeList docChildren = xmlDagSection.getChildNodes();
        String typeName = xmlDagSection.getNodeName();
        int typeCode = -1;
        // An element name missing from ELEMENT_NAME makes the lookup return null, and the unboxing
        // then throws NullPointerException.
        typeCode = ((Integer) elementToType.get(typeName)).intValue();
        Node data = attributes.getNamedItem(DagBuilder.ATTRIBUTE_DATA);

        int numberChildren = 0;
        for (int i = 0; i < docChildren.getLength(); i++) {
            // Only element children count, so whitespace text and comment nodes are skipped.
            if (docChildren.item(i) instanceof Element) {
                numberChildren++;
            }
        }

        Dag[] children = null;
        children = new Dag[numberChildren];
        int dagIndexCount = 0;
        for (int i = 0; i <= docChildren.getLength(); i++) {
            if (docChildren.item(i) instanceof Element) {
                children[dagIndexCount++] = dagFromXML(docChildren.item(i));
            }
        }

        // A leaf carries its value in the data attribute and gets a null child array rather than
        // an empty one.
        if (data != null && numberChildren == 0)
            children = null;


        return Dag.createDag(typeCode, children, data != null ? data.getNodeValue() : null, true);
    }

    /**
     * Return the precedence for the expression type represented by the passed
     * Dag object
     *
     * @param dag The dag whose expression type's precedence is to be
     *            returned
     * @return The precedence of the expression type represented by dag or 20
     *         if dag is null.
     */
    public static int getPrecedence (Dag dag) {
        int precedence = MapleNumbers.DEFAULT_PRECEDENCE;   // default is highest possible
        if (dag != null) {
            int type = dag.getType();
            precedence = factories[type].getPrecedence(dag);
        }
        return precedence;
    }

    /**
     * Returns the precedence of the passed Dag object in
     * the context of the passed LayoutFormatter object.
     *
     * @param dag    The dag whose expression type's precedence is to be
     *               returned
     * @param format a layout formatter
     * @return The precedence of the expression type represented by dag or 20
     *         if dag is null.
     */
    public static int getPrecedence (Dag dag, LayoutFormatter format) {
        int precedence = MapleNumbers.DEFAULT_PRECEDENCE;   // default is highest possible
        if (dag != null) {
            int type = dag.getType();
            precedence = factories[type].getPrecedence(dag, format);
        }
        return precedence;
    }

    public static int getPrecedence(Dag dag, WmiLPrintOptions options){
        int precedence = MapleNumbers.DEFAULT_PRECEDENCE;
        if(dag != null){
            int type = dag.getType();
            precedence = factories[type].getPrecedence(dag, options);
        }
        return precedence;
    }

    /**
     * Get the DagConstructor for the type of DagFactory represented by type.
     * Not all factories provide a <type>DagConstructor</type>, so this method may return null.
     *
     * @param type The type identifying the DagFactory from which to retrieve the DagConstructor.
     * @return The DagConstructor for the factory for the type represented by type or null if no such
     *         factory or constructor exists.
     */
    public static DagConstructor getConstructor (int type) {
        // This returns null when the factories are not set up or the type has no factory.
        AbstractDagFactory builder = ((null != factories) ? factories[type] : null);
        return ((builder != null) ? builder.getConstructor() : null);
    }

    /**
     * Update the context for the type of DagFactory represented by type.
     *
     * @param type The type identifying the DagFactory whose context update is applied.
     * @param context the <type>DagRenderContext</type> to update
     */
    public static void updateContext (int type, DagRenderContext context) {
        AbstractDagFactory builder = ((null != factories) ? factories[type] : null);
        if (builder != null) {
            builder.updateContext(context);
        }
    }

    /**
     * Construct a name from the next len encoded characters in the input stream.
     *
     * @param sr  The stream to read from.
     * @param len The number of encoded characters to read.
     * @return The decoded name.
     * @throws IOException if read fails.
     */
    public static String getName (InputStream sr, int len) throws IOException {
        StringBuffer result = new StringBuffer();
        int i;
        char ch;
        for (i = 0; i < len; i++) {
            ch = (char) getNextChar(sr);
            // Characters from '!' to 'z' are stored as themselves, and '~' stands for a space. A
            // '|' introduces any other character as its code in short-integer form. All other
            // characters are dropped.
            if (ch > ' ' && ch < '{') {
                result.append(ch);
            } else if (ch == '~') {
                result.append(' ');
            } else {
                // any other character is written as '|' followed by its code as a short integer
                if (ch == '|') {
                    result.append((char) parseShortInteger(sr));
                }
            }
        }

        String reply = null;
        reply = result.toString();
        // We want to encode the characters based on the current locale setting
        KernelEncoder encoder = RuntimeLocale.getKernelEncoder();
        // With no kernel encoder for the current locale, the raw decoded characters are returned.
        if (encoder != null) {
            reply = encoder.toUnicode(reply, true);
        }
        return reply;
    }

    public static void writeNameAsDotm (StringBuffer sb, String name) {
        int i;
        char ch;
        for (i = 0; i < name.length(); i++) {
            ch = name.charAt(i);
            // This mirrors getName: '!' to 'z' are written as themselves, and space as '~'.
            // Everything else, including '|' and '~' themselves, is written as '|' plus its code.
            if (ch > ' ' && ch < '{') {
                sb.append(ch);
            } else if (ch == ' ') {
                sb.append("~");
            } else {
                sb.append("|");
                writeShortInteger(sb, ch);
            }
        }
    }

    /**
     * Return the next char in input.
     *
     * @return The char read, or -1 at the end of the stream.
     * @throws IOException if read fails.
     */
    public static int getNextChar (InputStream sr) throws IOException {
        int ch = sr.read();
        return ch;
    }

    private static final char[] DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static StringBuffer digitsBuffer = new StringBuffer();

    /**
     * Parse the next len decimal digits from the stream. Each encoded
     * character holds one or two digits.
     *
     * @param sr  The stream containing the dotm.
     * @param len The number of digits to parse.
     * @return A String of the digits parsed.
     */
    public static String parseDigits (InputStream sr, int len) throws IOException {
        String s = null;
        // The shared buffer is used under its own lock, and the result is copied to a String
        // before the lock is released.
        synchronized (digitsBuffer) {
            parseDigitsIntoBuffer(sr, len, digitsBuffer);
            s = digitsBuffer.toString();

            // The buffer is only emptied once its capacity passes 1000. Otherwise
            // parseDigitsIntoBuffer resets its length on the next use.
            if (digitsBuffer.capacity() > 1000) {  // don't let it get too large
                digitsBuffer.setLength(0);
            }
        }
        return s;
    }

    public static void parseDigitsIntoBuffer (InputStream sr, int len, StringBuffer buffy) throws IOException {

        int ch, q, r;
        /* digits are filled in from the low order end */
        buffy.setLength(len);
        ch = 0;

        while (len > 0) {
            ch = getNextChar(sr);
            // Characters '!' through '*' hold a single digit 0 to 9. Any higher character holds a
            // pair 0 to 79 as '+' plus the pair, and the low digit is stored first because digits
            // fill from the right end.
            if (ch >= '!' && ch < '+') {
                len--;
                buffy.setCharAt(len, DIGITS[ch - '!']);
            } else {
                // split into quotient and remainder of 10
                ch = ch - '+';
                // Multiplying by 52429 and shifting right by 19 divides by 10 for the small values
                // read here, since 52429 / 2^19 is just over 0.1. For ch = 47 this gives 2464163
                // >>> 19 = 4, and the next line gives the remainder 7.
                q = (ch * 52429) >>> 19;
                r = ch - ((q << 3) + (q << 1));  // ch - 10 * q
                len--;
                buffy.setCharAt(len, DIGITS[r]);
                ch = q;
                if (ch > 0) {  // have more digits
                    q = (ch * 52429) >>> 19;
                    r = ch - ((q << 3) + (q << 1));
                    if (len > 0) {
                        len--;
                        buffy.setCharAt(len, DIGITS[r]);
                    } else {// shouldn't happen!
                        buffy.insert(0, DIGITS[r]);
                        break;
                    }
                } else {
                    // A pair below 10 still stands for two digits, so its high digit is stored as
                    // an explicit '0'.
                    if (len > 0) {
                        len--;
                        buffy.setCharAt(len, '0');
                    } else {  // shouldn't happen!
                        buffy.insert(0, '0');
                        break;
                    }
                }
            }
        }
    }

    /**
     * skip short integer starting at index start
     *
     * @param dotm  The string containing the dotm.
     * @param start The starting location for the short integer.
     * @return the first position after the skipped short integer
     */
    public static int skipShortInteger (String dotm, int start) {
        int i = start;
        int ch = dotm.charAt(i);
        if (ch == '~') {
            i++;
            ch = dotm.charAt(i);
        }
        i++;

        if (ch >= '!' && ch <= 'Z') {
            return i;
        }
        // Each pass reads the next character and moves past it. The loop stops just after the
        // first character outside '[' to 'k', so the terminator is skipped too.
        while (ch >= '[' && ch <= 'k') {
            ch = dotm.charAt(i);
            i++;
        }
        return i;
    }

    /**
     * Parse a short integer: either a single character, or a run of
     * base 16 characters ended by a terminating character, optionally
     * preceded by '~' for a negative value.
     *
     * @param sr The stream containing the dotm.
     * @return The value of the short integer.
     */
    public static int parseShortInteger (InputStream sr) throws IOException {

        int sign, ch;
        sign = 1;
        int shift;
        ch = getNextChar(sr);
        if (ch == '~') {
            sign = -1;
            ch = getNextChar(sr);
        }

        // A single character from '!' to 'Z' is the whole value, 0 to 57, as written by
        // writeShortInteger.
        if (ch >= '!' && ch <= 'Z')
            return sign * (ch - '!');

        shift = 0;  // we have at least one of the base 16 values
        int n = 0;
        // Nibbles arrive low first, so each one is shifted four bits further left. For example,
        // '_' then 'q' gives 4 + (6 << 4) = 100.
        while (ch >= '[' && ch <= 'k') {
            if (shift > 32)
                throw new IOException("short integer too large for this system");
            n = n + ((ch - '[') << shift);
            shift = shift + 4;
            ch = getNextChar(sr);
        }

        // The terminating character, 'k' plus the highest nibble, adds the last nibble and ends
        // the number. Any other character here is an encoding error.
        if (ch >= 'k' && ch < '{') {
            n = n + ((ch - 'k') << shift);  // this concludes the numeric value
            return n * sign;
        }
        throw new DotMParseError("invalid character in short integer encoding " + ch + " " + (char) ch);
    }

    /**
     * parse the double in IEEE 754 hex format
     *
     * @param sr The stream containing the dotm.
     * @return d The double value of the parsed string.
     */
    public static double parseDouble (InputStream sr) throws IOException {
        long tmpL = 0;
        int i;
        int ch;
        for (i = 0; i < 16; i++) {
            ch = sr.read();
            // This expects exactly 16 hex characters with uppercase A to F, high nibble first, as
            // written by doubleToHex.
            if (ch <= '9')
                ch = ch - '0';
            else {
                ch = ch - 'A';
                ch = ch + 10;
            }
            tmpL = (tmpL << 4) + ch;
        }
        return Double.longBitsToDouble(tmpL);
    }

    private static char[] hexdigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static void doubleToHex (double d, StringBuffer out) {
        // Raw bits keep the exact bit pattern, including NaN payloads; 1.0 is written as
        // 3FF0000000000000.
        long theBits = Double.doubleToRawLongBits(d);
        int i, b;
        for (i = 15; i >= 0; i--) {
            // each hex character is from 4 bits so 0XF is a mask for 1111 to get those hex bits
            b = (int) ((theBits >> (i * 4)) & (long) 0XF);
            out.append(hexdigits[b]);
        }
    }

    /**
     * Return the current assigned number in the backreference count.
     *
     * @return The current assigned number in the backreference count.
     */
    public static int getCurrentMarkID () {
        return currentMark;
    }

    /**
     * Take a Dag tree and return a normalized Dag tree. The children are
     * normalized first; the Dag is copied only if one of them changes, and
     * then the factory for the Dag's type normalizes the Dag itself.
     *
     * @param dag The Dag instance to normalize.
     * @return The normalized Dag tree.
     */
    public static synchronized Dag normalize (Dag dag) {
        Dag result = null;
        int count = 0;
        // A Dag already normalized returns its cached form without rework.
        result = dag.isNormalized() ? dag.getNormalized() : null;

        if (result == null) {
            count = dag.getLength();
            int type = dag.getType();
            // Only the first six children of a proc or moddef are normalized. The addToStacks here
            // is undone by removeStacks after the factory call, so the two must stay paired.
            if (type == MapleNumbers.PROC_CASE /* proc */) {
                // only the first children of a procedure are normalized
                ProcDagFactory.addToStacks(dag);
                count = PROC_LAST_NORMALIZE_DAG;
            } else if (type == MapleNumbers.MODDEF_CASE /* moddef */) {
                count = PROC_LAST_NORMALIZE_DAG;
                ProcDagFactory.addToStacks(dag.getChild(ModdefDagFactory.PARAM_INDEX), dag.getChild(ModdefDagFactory.LOCAL_INDEX), dag.getChild(ModdefDagFactory.LEXICAL_INDEX), dag.getChild(ModdefDagFactory.EXPORT_INDEX));
            }

            Dag copy = null, norm = null, child = null;
            if (dag.getLength() > 0) {
                int ii;
                for (ii = 0; ii < count; ii++) {
                    child = dag.getChild(ii);

                    // param, local and lexical children are rebuilt before being normalized
                    int childType = child.getType();
                    // Children of type 31, 32 and 33 are rebuilt from their children and data
                    // before being normalized.
                    if (childType == MapleNumbers.PARAM_CASE || childType == MapleNumbers.LOCAL_CASE ||
                            childType == MapleNumbers.LEXICAL_CASE)
                        child = Dag.createDag(childType, child.getChildrenAsArray(), child.getData(), false);

                    if (child != null) {
                        norm = normalize(child);
                        if (norm != child) {
                            // The original Dag is never modified. The copy is made at the first
                            // changed child, and later changes go into that same copy.
                            if (copy == null)  // Make a copy of self for the first changed child
                                copy = dag.copy();

                            copy.setChild(ii, norm);

                        }
                    }
                }
                if (copy != null) {
                    dag = copy;
                }
            }

            result = factories[dag.getType()].normalize(dag);
            if (dag.getType() == MapleNumbers.PROC_CASE) {
                ProcDagFactory.removeStacks(dag);
            } else if (dag.getType() == MapleNumbers.MODDEF_CASE) {
                ProcDagFactory.removeStacks();
            }

            // A null from the factory means the Dag needs no change.
            if (result == null) {
                result = dag;  // the factory left the Dag unchanged
            }
        }

        return result;
    }

    public static String getModuleName (Dag attr) {
        String s = null;
        synchronized (moduleNameBuffer) {
            createModuleName(attr, moduleNameBuffer);
            s = moduleNameBuffer.toString();
            // The shared buffer is emptied after every use, under the same lock, so the next call
            // starts empty.
            moduleNameBuffer.setLength(0);
        }
        return s;
    }

    private static StringBuffer moduleNameBuffer = new StringBuffer();

    private static void createModuleName (Dag attr, StringBuffer name) {
        // Anything other than a BranchDag has no attribute children to search.
        if (!(attr instanceof BranchDag))
            return;
        int attrlen = attr.getLength();
        for (int i = 0; i < attrlen; i++) {
            Dag attrChild = attr.getChild(i);
            // Only check ='s
            if (attrChild.getType() != MapleNumbers.EQUATION_CASE)
                continue;
            Dag lhs = attrChild.getChild(0);
            // The first "modulename" equation wins. Its right side is prepended, and the search
            // continues in that side's attributes, so outer modules come first: an inner B whose
            // name carries A gives "A:-B".
            if (lhs instanceof AttributedLeafDag && lhs.getData().equals("modulename")) {
                Dag rhs = attrChild.getChild(1);
                // add the current module to the name
                if (name.length() > 0)
                    name.insert(0, ":-");
                String data = null;
                if (rhs instanceof AttributedLeafDag)
                    data = ((AttributedLeafDag) rhs).getDataOnly(); // no attributes
                else
                    data = rhs.getData();
                name.insert(0, data);
                // call recursively for the rhs attributes of the declared module
                createModuleName(rhs.getAttributes(), name);
                return;
            }
        }

    }

    /**
     * Collects the assumption labels found during layout and builds
     * the "with assumptions on" legend for them.
     */
    private static class HandleAssumptionPostProcessor {
        /**
         * The layout box holding the assumptions legend.
         *
         * @see LayoutBox
         */
        LayoutBox assumptions;
        /**
         * A list to hold all of the assumption variables we run into.
         *
         * @see LinkedList
         */
        LinkedList assumpList = new LinkedList();

        LayoutFormatter f;

        /**
         * Create a new HandleAssumptionPostProcessor.
         */
        public HandleAssumptionPostProcessor () {

        }

        /**
         * @return The assumptions LayoutBox object for this object.
         */
        public LayoutBox getAssumptionsLayout () {
            return assumptions;
        }

        public void init (LayoutFormatter formatter) {
            assumptions = null;
            assumpList.clear();
            f = formatter;
        }

        public void releaseResources () {
            assumptions = null;
            assumpList.clear();
            f = null;
        }

        /**
         * Handle the given AssumptionLabelJob. If an assumptions layout object does not already
         * exist one is initialized and we add the given job's variable to the list.
         *
         * @param job the AssumptionLabelJob to handle
         */
        protected void handleAssumptionJob (AbstractFormatter.AssumptionLabelJob job) {
            // The legend header is made at the first assumption, so an expression without
            // assumptions gets no legend.
            if (assumptions == null) {
                // create the layout box to hold the assumptions if we need to
                assumptions = new DefaultLayoutBox();
                LayoutBox withBox = NotationLayoutBox.createCustomBox(f, "with ");
                LayoutBox assumpBox = NotationLayoutBox.createCustomBox(f, "assumptions ");
                LayoutBox onBox = NotationLayoutBox.createCustomBox(f, "on ");

                withBox.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING));
                assumpBox.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING));
                onBox.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_STRING));

                assumptions.addChild(withBox);
                assumptions.addChild(assumpBox);
                assumptions.addChild(onBox);
                assumptions.setSelectionData(assumptionStatementSelectionData);
            }
            assumpList.add(job.getVariable());
        }

        /**
         * Links the constructed assumptions Layoutbox with the separator items
         */
        protected void completeAssumptions () {
            if (assumptions != null) {
                // lay out assumptions
                for (int i = 0; i < assumpList.size(); i++) {
                    // Items are separated by ", " with " and " before the last, so x, y, z reads
                    // "x, y and z". A single item gets no separator.
                    if (i != 0) {
                        if (i == assumpList.size() - 1)
                            assumptions.addChild(NotationLayoutBox.createCustomBox(f, " and "));
                        else
                            assumptions.addChild(NotationLayoutBox.createCustomBox(f, ", "));
                    }
                    assumptions.addChild((LayoutBox) assumpList.get(i));
                }

                // make anchors
                for (int i = 0; i < assumptions.numChildren() - 1; i++) {
                    assumptions.addLayoutAnchor(LayoutAnchor.createLeftToRightAnchor(i));
                }
            }
        }
    }

	/**
	 * Lay out a Dag for display, adding the subexpression labels and the
	 * assumptions legend when they are produced.
	 *
	 * @param f   the formatter to use
	 * @param dag the Dag to lay out
	 * @return the layout box for the Dag
	 */
	public static LayoutBox createNewLayoutBox (LayoutFormatter f, Dag dag) {
		LayoutBox parent = null;
		boolean firstSubexpression = true;
		PreprocessorSubstitutionTable subs = null;
		LayoutBox subexpressions = null;
		DagRenderContext context = f.getContext();
		KernelInterfaceProperties props = context != null ? context.getInterfaceProperties() : null;
		boolean allowedLabel = false;
		int labelWidth = 20;
		if (props != null) {
			int prettyprintSetting = ((Integer) props.getValue("prettyprint")).intValue();
			boolean labelling = ((Boolean) props.getValue("labelling")).booleanValue();
			// Labels are used only when labelling is on and prettyprint is 1 or 2. Otherwise the
			// queue is left as it is.
			allowedLabel = labelling && (prettyprintSetting == 2 || prettyprintSetting == 1);
			if (allowedLabel) {
				labelWidth = ((Integer) props.getValue("labelwidth")).intValue();
			}
			subs = props.getSubstitutionTable();
		}
		// assumptionHandler is a single static instance. This init and the releaseResources at the
		// end bracket its use for one layout.
		assumptionHandler.init(f);
		PostLayoutJobQueue queue = f.getPostLayoutJobQueue();
		if (allowedLabel) {
			// Duplicates are found before layout because createLayout applies labels while it
			// builds the boxes.
			queue.locateDuplicates(dag);
			queue.setLabelAllowed(allowedLabel);
			queue.setLabelWidth(labelWidth);
		}
		LayoutBox box = createLayout(f, dag);
		box.setDag(dag);
		// Jobs queued during layout are handled only after the whole expression has been laid out.
		while (!queue.isEmpty()) {
			PostLayoutJob job = queue.removeFirstJob();
			if (job instanceof AbstractFormatter.SubexpressionLabelJob) {
				// The substitution table is flushed once, and only when this layout produces at
				// least one label.
				if (firstSubexpression && subs != null) {
					subs.flush();
					firstSubexpression = false;
				}
				if (subexpressions == null) {
					subexpressions = new DefaultLayoutBox();
				}
				AbstractFormatter.SubexpressionLabelJob slj = (AbstractFormatter.SubexpressionLabelJob) job;
				subexpressions.addChild(slj.getLegendItem());
				SubexpressionLabelLayoutBox sebx = slj.getSubexpressionBox();
				if (subs != null) {
					subs.addCommand(sebx.getLabel(), sebx.getLPrint());
				}
			} else if (job instanceof AbstractFormatter.AssumptionLabelJob) {
				assumptionHandler.handleAssumptionJob((AbstractFormatter.AssumptionLabelJob) job);
			}
		}
		if (subexpressions != null) {
			parent = new DefaultLayoutBox();
			parent.addChild(box);
			// Legend items are chained top to bottom, so n items need n - 1 anchors.
			for (int i = 0; i < subexpressions.numChildren() - 1; i++) {
				subexpressions.addLayoutAnchor(LayoutAnchor.createTopToBottomAnchor(i));
			}
			parent.addChild(subexpressions);
		}
		assumptionHandler.completeAssumptions();
		LayoutBox assumptions = assumptionHandler.getAssumptionsLayout();
		if (assumptions != null) {
			if (parent == null) {
				parent = new DefaultLayoutBox();
				parent.addChild(box);
			}
			// The assumptions selection data goes on the parent, which may be the one already
			// built for the label legend.
			parent.setSelectionData(assumptionSelectionData);
			parent.addChild(assumptions);
		}
		if (parent != null) {
			box = parent;
			// stack the expression and its legends vertically
			for (int i = 0; i < box.numChildren() - 1; i++) {
				// This stacks the expression, then the label legend, then the assumptions legend,
				// each below the one before.
				box.addLayoutAnchor(new LayoutAnchor(i, LayoutVector.SOUTH, i + 1, LayoutVector.NORTH));
			}
		}
		if (subexpressions != null || assumptions != null) {
			box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_ANNOTATED));
		}
		assumptionHandler.releaseResources();
		return box;
	}

	/**
	 * Lay out the normalized form of a Dag using the factory for its type.
	 *
	 * @param f   the formatter to use
	 * @param dag the Dag to lay out
	 * @return the layout box for the Dag
	 */
	public static LayoutBox createLayout (LayoutFormatter f, Dag dag) {
		Dag normalized = dag.getNormalized();
		PostLayoutJobQueue queue = f.getPostLayoutJobQueue();
		if (normalized == null) {
			normalized = dag;
		}
		int type = normalized.getType();
		// The layout is built from the normalized form, but the box and any label refer to the
		// original Dag.
		LayoutBox b = factories[type].createLayout(f, normalized);
		b.setDag(dag);
		if (queue.getLabelAllowed()) {
			b = queue.subexpressionLabel(f, b, dag);
		}
		return b;
	}

	public static String lPrintRTable (Dag dag) {
		dag = DagUtil.unwrapExpSeq(dag);

		StringBuffer sb = new StringBuffer();
		// Child 1 of the unwrapped Dag must hold the id as the data of its own first child. The
		// output is "Matrix(%id = <id> )".
		Dag idDag = dag.getChild(1);
		String idValue = idDag.getChild(0).getData();
		sb.append("Matrix");
		sb.append("(%id = ");
		sb.append(idValue);
		sb.append(" )");
		return sb.toString();
	}

	/**
	 * Create the line print representation of the Dag tree passed to it.
	 *
	 * @param dag Head of the Dag tree from which the line print is to be built.
	 * @return A String of Maple line print representing the Dag tree.
	 */
	public static synchronized String lPrint (Dag dag) {
		return lPrint(dag, new WmiLPrintOptions());
	}

	/**
	 * Create the line print representation of the Dag tree passed to it.
	 *
	 * @param dag Head of the Dag tree from which the line print is to be built.
	 * @param options the options to use when printing.
	 * @return A String of Maple line print representing the Dag tree.
	 */
	public static synchronized String lPrint (Dag dag, WmiLPrintOptions options) {
		StringBuffer sb = new StringBuffer();

		if (dag != null) {
			int type = dag.getType();
			Dag normalized = null;
			// inProc is reset for each top-level print.
			inProc = false;
			// A one-element expression sequence is printed as its single element.
			if (type == MapleNumbers.EXPSEQ_CASE /* expseq */ && dag.getLength() == 1) {
				normalized = dag.getChild(0).getNormalized();
				if (normalized == null) {
					normalized = dag.getChild(0);
				}
				return lPrint(normalized, options);
			}

			normalized = dag.getNormalized();
			if (normalized == null) {
				normalized = dag;
			}
			linePrint(sb, normalized, options);
		}
		return sb.toString();
	}

	public static void linePrint (StringBuffer sb, Dag dag) {
		linePrint(sb, dag, new WmiLPrintOptions());
	}

	/**
	 * Append the line print representation of the Dag tree passed to it.
	 *
	 * @param sb  StringBuffer to which the line print is to be written
	 * @param dag Head of the Dag tree from which the line print is to be built.
	 */
	public static void linePrint (StringBuffer sb, Dag dag, WmiLPrintOptions options) {
		if (dag == null) {
			return;
		}
		// The cached normalized form is printed when there is one; otherwise the Dag itself is
		// printed.
		Dag normalized = dag.getNormalized();
		if (normalized == null) {
			normalized = dag;
		}

		factories[normalized.getType()].linePrint(sb, normalized, options);
	}

	public static String toMathML( Dag dag ) {
		int type = dag.getType();
		StringBuffer sb = new StringBuffer();
		sb.append( factories[type].toMathML( dag ) );
		return sb.toString();
	}

	/**
	 * Write the value of a short integer to the passed
	 * StringBuffer, as one character for small values or
	 * as a run of base 16 characters otherwise.
	 *
	 * @param sb  StringBuffer to which integer is to be appended.
	 * @param num The integer value to write.
	 */
	public static void writeShortInteger (StringBuffer sb, int num) {
		int d = 0;
		char ch = 0;
		// A negative value is marked by a leading '~' and written as its magnitude.
		if (num < 0) {
			sb.append('~');
			num = -num;
		}
		// Values 0 to 57 fit in one character, '!' to 'Z'. Larger values are written four bits at
		// a time, low nibble first, as '[' plus the nibble, and the last nibble as 'k' plus it.
		// For example, 100 = 0x64 becomes '_' then 'q'.
		if (num >= MapleNumbers.NUM_SHORT_INT_TAGS) {
			while (num != 0) {
				d = (num & 0x0F);
				num = num >> 4;
				if (num == 0)
					sb.append((char) (d + 'k'));
				else
					sb.append((char) (d + '['));
			}
			return;
		} /* Single character */
		ch = (char) ((((char) num) + '!'));
		sb.append(ch);
	}

	/**
	 * Write the encoded digits of the passed number string
	 * to the passed StringBuffer.
	 *
	 * @param sb  StringBuffer to which integer is to be written.
	 * @param num The digits to write.
	 * @param len The number of digits.
	 */
	public static void writeDigits (StringBuffer sb, String num, int len) {
		// Digits are encoded from the right end in pairs. For "12345", "45" becomes 'X' ('+' +
		// 45), "23" becomes 'B', and the lone "1" becomes '"' ('!' + 1).
		int index = len;
		int temp, low, high;
		while (index > 0) {
			if (index == 1) {
				low = Integer.parseInt(num.substring(index - 1, index));
				index -= writeOneOrTwoDigits(-1, low, sb);
			} else {
				temp = Integer.parseInt(num.substring(index - 2, index));
				high = temp / 10;
				low = temp % 10;
				index -= writeOneOrTwoDigits(high, low, sb);
			}

		}
	}

	public static void writeDigits1 (StringBuffer sb, String num, int len) {
		int index = len;
		int temp, low, high;
		while (index > 0) {
			if (index == 1) {
				low = Integer.parseInt(num.substring(index - 1, index));
				index -= writeOneOrTwoDigits(-1, low, sb);
			} else {
				temp = Integer.parseInt(num.substring(index - 2, index));
				high = temp / 10;
				low = temp % 10;
				index -= writeOneOrTwoDigits(high, low, sb);
			}
		}
	}

	/**
	 * Write two digits as one character when the pair fits, otherwise only the low digit.
	 *
	 * @return the number of digits written
	 */
	private static int writeOneOrTwoDigits (int high, int low, StringBuffer sb) {
		// A high of -1 marks a lone leading digit with no partner.
		if (high > -1) {
			int pair = (10 * high + low);
			// A pair is kept only if it is at most 79, so its character stays at or below 'z' (43
			// + 79 = 122). Otherwise only the low digit is written, and the high digit starts the
			// next pair, so "85" is written as '&' then ')'.
			if (pair <= MapleNumbers.MAX_TWO_DIDGIT_CODE) {
				sb.append((char) (('+' + pair)));
				return 2;
			}
		}
		sb.append((char) (('!' + low)));
		return 1;
	}

}// end class
