package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.template.ProcTemplate;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

public class ProcDagFactory extends AbstractDagFactory {
    //
    // Configuration parameters
    //

    /** DEFAULT_LONGDELIM 
     * defines whether or not the long delimiters for 
     * proc/end, table/end, etc. are used by default..
     * true will cause them to be used, default is false
     */
    private final static boolean DEFAULT_LONGDELIM = false;

    /** DEFAULT_VERBOSEPROC
     * defines how much output to print when typesetting procedures by default..
     * 0 is the default level..
     */
    private final static int DEFAULT_VERBOSEPROC = 0;

    /** longForm
	 * indicates whether or not we should print the long
	 * delimiters for proc/end, table/end, etc.
	 */
    private static boolean longForm = DEFAULT_LONGDELIM;

    /** verboseProc
	 * indicates how much we should print when typesetting procedures
	 */
    private static int verboseProc = DEFAULT_VERBOSEPROC;
    
    
    static public final int MIN_DAG_LENGTH  = 8; // the minimum # of args for a Proc Dag type (we add a null if the last argument is missing from the argument list).
    static public final int NEW_PROC_MIN_LENGTH = MIN_DAG_LENGTH+1;
	static public final int OLD_PROC_LENGTH = NEW_PROC_MIN_LENGTH-2;

    private static final int FIRST = 0;
    
    public static final int PARAM_INDEX = FIRST; // the parameters
    public static final int LOCAL_INDEX = FIRST+1; // the locals
    public static final int OPTION_INDEX = FIRST+2; // the options
    public static final int REMEMBER_INDEX = FIRST+3; // the remember table
    public static final int STATEMENT_INDEX = FIRST+4; // the statement sequence
    public static final int DESCRIPTION_INDEX = FIRST+5; // the description
    public static final int GLOBAL_INDEX = FIRST+6; // the globals
    public static final int LEXICAL_INDEX = FIRST+7; // the lexicals
    public static final int EOP_INDEX = FIRST+8; 	// Excess of Parameters
    private static final int NORMAL_PARAM_COUNT = MIN_DAG_LENGTH;

    private static Stack parameterStack_read = new Stack();
    private static Stack localStack_read = new Stack();
    private static Stack exportStack_read = new Stack();

    private static Stack lexicalStack_read = new Stack();

	public final static String END_OF_PARAM_MARKER = " $" ;

	/* 
	The subtype assigned to proc dags when converting from dotm
	format to the abstract syntax tree. */
	private static int procSubType = 70;
	
	public void updateContext(DagRenderContext context) {
		longForm = context.getInterfaceProperty("longdelim", ProcDagFactory.DEFAULT_LONGDELIM);
        verboseProc = context.getInterfaceProperty("verboseproc", ProcDagFactory.DEFAULT_VERBOSEPROC);
	}
	
	public static int getActiveProcSubtype() {
		return procSubType;
	}
	
	public static void setActiveProcSubtype(int subtype) {
        procSubType = subtype;
    }
    
    public static boolean useLongForm() {
        return longForm;
    }
    
    public static int getVerbosity() {
		return verboseProc;
	}

    public Dag readDotm(WmiByteArrayInputStream is)
    	throws IOException  {

		// The stored length counts one more than the children that follow, so the two-argument
		// overload decrements it before reading.
		int dagLength  = DagBuilder.parseShortInteger(is);
		return readDotm(is, dagLength);
		
	}


    /*
	 *	read dag for 'proc' from the input stream
	 */	
	public Dag readDotm(WmiByteArrayInputStream is, int dagLength)
		throws IOException {
			
			int         cnt;
			
			// The count is taken before any child is read, so this proc is registered under that
			// number even though its children are counted after it.
			cnt         =       DagBuilder.dagCountPlus();
			--dagLength;

			int size = dagLength;
			int subType = getActiveProcSubtype();
			int originalSize = size;
			// Shorter procs are padded to 8 slots with EMPTY; originalSize keeps the count
			// actually read, so a 7-child proc keeps size 7 in the ProcDag.
			if (dagLength < MIN_DAG_LENGTH) size = MIN_DAG_LENGTH;
			
			Dag[] myDag = new Dag[size];
			for (int i = 0; i < dagLength; ++i) {
				myDag[i] = DagBuilder.create(is);
			
			}
			// Fill the array with empty dags if necessary
			if (dagLength < size) {
				for(int j = dagLength; j < size; j++) {
					myDag[j] = DagConstants.EMPTY;
				}
			}
			
			Dag options = myDag[OPTION_INDEX];
			boolean builtin = false;
			for (int i=0; i < options.getLength(); i++) {
				String opt = options.getChild(i).getData();
				if ((opt != null) && opt.equals("builtin"))
					builtin = true;
			}
			
			Dag attributes = null;
			// Only a proc whose options include "builtin" has an extra attributes dag after its
			// children in the stream.
			if (builtin) {
				attributes = DagBuilder.create(is);
			}
			
			Dag newDag =  new ProcDag(subType, originalSize, myDag);
			if (attributes != null) {
				newDag.setAttributes(attributes);
			}				
			
	        DagBuilder.putDag(newDag,cnt);
	        
			return newDag;
			
	}

	public void writeDotm(StringBuffer sb, Dag dag) {
		int type = dag.getType();
		
		int backrefPosition = isABackref(dag, type);
		if (backrefPosition > 0) {
			writeBackref(sb, backrefPosition);
			return;
		}
		
		 int length = dag.getLength();
		char ch = '\0';
		if (dag instanceof ProcDag) {
			// A ProcDag writes its subtype as the tag character.
			ch = (char)((ProcDag)dag).getSubType();
			length = ((ProcDag)dag).getLength();
		} else if (length == NEW_PROC_MIN_LENGTH 
			&& !dag.getChild(EOP_INDEX).equals(DagConstants.EMPTY)) {
				// We need to find a new notation... 't' is not very good...
					ch = 't';
	    } else {
	    	ch = 'f';
			// With an empty slot 8 the proc is written as 8 children, so a reader pads it back to
			// the same 8 slots.
			if (length == NEW_PROC_MIN_LENGTH) {
				--length; // Back to using the old standard
				
			}
		}
	
		sb.append(ch);
	
		if (length > 0) {
			// Written as length+1 to match the decrement in readDotm; a length of 0 writes only
			// the tag character.
			DagBuilder.writeShortInteger(sb, length+1);
			for (int i=0; i < length; i++) {
				DagBuilder.writeDotm(sb, dag.getChild(i));
			}
			Dag attributes = dag.getAttributes();
			if (attributes != null) {
				DagBuilder.writeDotm(sb, attributes);
			}
		}
	}
	public static boolean hasReturnType(Dag dag) {
		boolean hasReturnType = false;
		int length = (dag != null) ? dag.getLength() : 0;
		// Only a type-34 dag of at least 9 children can carry a return type, held in its last
		// child.
		if ((dag != null) && dag.getType() == MapleNumbers.PROC_CASE && length > NEW_PROC_MIN_LENGTH-1) { // 34: proc dag type
			Dag typeDag = dag.getChild(length-1);
			hasReturnType = false;
			if (typeDag != null && typeDag != DagConstants.EMPTY) {
				// A type counts only if some leaf inside it is a name dag.
				hasReturnType =  containsNameDag(typeDag);
			}
		}
		return hasReturnType;
	}
	private static boolean containsNameDag(Dag typeDag) {
		boolean hasName = false;
		if (!(typeDag instanceof LeafDag)) {
			int size = typeDag.getLength();
			for(int i = 0; i < size; i++) {
				if (containsNameDag(typeDag.getChild(i))) {
					hasName = true;
					break;
				}
			}
		} else {
			hasName = typeDag.getType() == MapleNumbers.NAME_CASE; // 8: name dag type
		}
		return hasName;
	}

	public int getPrecedence()
	{
		return MapleNumbers.PROC_PRECEDENCE;
	}

    /**
     * Returns the precedence of the Proc dag.  Needs to consider the options sequence to see if the proc can accept arrow input. 
     */
    public int getPrecedence(Dag term) 
    {
	    	// Child 2 is the options; an "arrow" option raises the precedence from 1 to 19.
	    	Dag options = term.getChild(OPTION_INDEX);
	    	for (int i=0; i < options.getLength(); i++) {
	    		String opt = options.getChild(i).getData();
	    		if ((opt != null) && opt.equals("arrow"))
	    			return MapleNumbers.ARROW_PRECEDENCE; // arrow precedence
	    	}
    	
		return getPrecedence();
    }
    
	/**
	 * The index is 1-based and refers to the innermost proc on the stack; 0 or below, or an empty
	 * stack, gives null.
	 */
	public static Dag getParameter(int index) {
		Dag result = null;
		if (!parameterStack_read.empty()) {
			Dag dagFromStack = (Dag)parameterStack_read.peek();
			result = (index > 0) ? dagFromStack.getChild(index - 1) : null;
		}
		
		return result;
	}
	
	public static Dag getLocal(int index) {
		Dag reply = null;
		Dag locals = null;
		int llen = 0;
		int childIndex = 0;
		
		// first, get the number of locals
		if (!localStack_read.empty()) {
			locals = (Dag) localStack_read.peek();
			llen = locals.getLength();
		}
		
		// Indices past the locals refer to exports: with 3 locals, index 5 gives export child 1.
		if (index - 1 >= llen) {
			/* In this case, are in an export..
			   fetch the export dag from the export stack */
			Dag exports = exportStack_read.isEmpty() ? null : (Dag) exportStack_read.peek();	  		   	
			if (exports != null) {
				childIndex = index - llen - 1;
				if (childIndex >= 0 && childIndex < exports.getLength()) {
					reply = exports.getChild(childIndex);
				}
			}
		} 
		else {
			//we are talking about a local
			if (locals != null) {
				childIndex = index - 1;
				if (childIndex >= 0  && childIndex < locals.getLength()) {
					reply = locals.getChild(childIndex);
				}
			}
		} 

		return reply;
	}
		
	public static Dag getLexical(int index) {
			Dag result = null;
			if (!lexicalStack_read.empty()) {
				Dag dagFromStack = (Dag)lexicalStack_read.peek();
				result = (index > 0) ? dagFromStack.getChild(index - 1) : null;
			}
				return result;
	}
	
	/**
	 * The lexical stack is pushed only for dags longer than 7, so removeStacks(Dag) must get the
	 * same dag or the pops fall out of step. The export stack is not touched here.
	 */
	public static void addToStacks(Dag dag) {
		
		parameterStack_read.push(dag.getChild(PARAM_INDEX));
		localStack_read.push(dag.getChild(LOCAL_INDEX));
		if (dag.getLength() > LEXICAL_INDEX) {
			lexicalStack_read.push(dag.getChild(LEXICAL_INDEX));	
		}
	}

	/**
	 * Pushes all four stacks; pair it with removeStacks() with no arguments.
	 */
	public static void addToStacks(Dag params, Dag locals, Dag lexicals, Dag exports) {
		parameterStack_read.push(params);
		localStack_read.push(locals);
		lexicalStack_read.push(lexicals);
		exportStack_read.push(exports);
	}

	public static void removeStacks(Dag dag) {
		// If the parameter stack is empty the exception skips the remaining pops.
		try {
			parameterStack_read.pop();
			localStack_read.pop();
			if (dag.getLength() > LEXICAL_INDEX) {
				lexicalStack_read.pop();
			}
		} catch(EmptyStackException e) {
			// there should always be at least one 
			// because the procs dag is there.
		}
	}
	
	public static void removeStacks() {
		parameterStack_read.pop();
		localStack_read.pop();
		lexicalStack_read.pop();
		exportStack_read.pop();
	}

	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        DagBuilder.inProc = true;
		int length = dag.getLength();
		// Pushed before printing so parameter, local and lexical references in the body resolve
		// against this proc.
		addToStacks(dag);
		
		result.append("proc ");
		result.append("(");
		int paramCount  = countNormalParams(dag);
//		 first output the parameters
		Dag params = dag.getChild(PARAM_INDEX);
		
		/* Check for $ param */
		int endOfParamMarkerIndex = paramCount;
		// A last normal parameter named " $" is held back and printed after the brace group;
		// params (a, b, $, c) with 3 normal gives a, b, { c }, then the marker.
		if (paramCount > 0 && 
			DagUtil.isNameNamed(params.getChild(paramCount-1), END_OF_PARAM_MARKER))  {
				--endOfParamMarkerIndex;
		}
		
        for(int i = 0; i < endOfParamMarkerIndex; i++) {
    			DagBuilder.linePrint(result, params.getChild(i),options);
    			// The comparison is against all parameters, so a comma also precedes the brace
    			// group or the held-back marker.
    			if (i < params.getLength()-1)
                	result.append(", ");
        }

	if (params.getLength() > paramCount) {
		result.append("{ ");
		for (int i=paramCount; i < params.getLength(); i++) {
			DagBuilder.linePrint(result, params.getChild(i), options);
    		if (i < params.getLength()-1)
            	result.append(", ");
		}
		result.append(" }");
	}	
	
		if (endOfParamMarkerIndex < paramCount) {
			if (params.getLength() > paramCount) {
				result.append(", ");
			}
			DagBuilder.linePrint(result, params.getChild(endOfParamMarkerIndex), options);
		}
		result.append(")");
		if (hasReturnType(dag)) {
			Dag typeDag = dag.getChild(length-1); // last index
			result.append("::");
			DagBuilder.linePrint(result, typeDag, options);
			result.append(";");
		}
		result.append(" ");
		// locals
		Dag locals = dag.getChild(LOCAL_INDEX);
		if(locals.getLength() > 0) {
			result.append("local ");
			DagBuilder.linePrint(result, locals,options);
			result.append("; ");
		}

		// options
		Dag opt = dag.getChild(OPTION_INDEX);
		if(opt.getLength() > 0) {
			if (opt.getLength() > 1) {
				result.append("options ");
			} else {
				result.append("option ");
			}
			DagBuilder.linePrint(result, opt, options);
			result.append("; ");
		}

		// globals
		Dag globals = dag.getChild(GLOBAL_INDEX);
		if(globals.getLength() > 0) {
			result.append("global ");
			DagBuilder.linePrint(result, globals, options);
			result.append("; ");
		}

		// description
		Dag d = dag.getChild(DESCRIPTION_INDEX);
		// A leaf description is always printed; a branch one only when non-empty.
		if(!(d instanceof BranchDag) || d.getLength() > 0){
            result.append("description ");
            DagBuilder.linePrint(result, d, options);
            result.append("; ");
		}

		// remember
		Dag remember = dag.getChild(REMEMBER_INDEX);
		if(remember.getLength() > 0) {
			DagBuilder.linePrint(result, remember, options);
			result.append(" ");
		}

		Dag statements = dag.getChild(STATEMENT_INDEX);
		if (statements != null) {
			DagBuilder.linePrint(result, statements, options);
			// An empty expression sequence prints nothing, so no trailing space is added after it.
			if (statements.getType() == MapleNumbers.EXPSEQ_CASE) { // 29: expression sequence type
				if (statements.getLength() > 0)
					result.append(" ");
			} else
				result.append(" ");
		}
		result.append("end proc");

		removeStacks(dag);
        DagBuilder.inProc = false;
	}
	/**
	 * Returns the integer in the first child of slot 8 when that slot holds a non-null expression
	 * sequence starting with an integer; otherwise every parameter is normal.
	 */
	public static int countNormalParams(Dag dag) {
		
//		 How many parameters to output?
//		 we have to check for the EOP_INDEX dag, if it exists and it is not NULL, then we have to print out the parmater list 
//		 as proc(Params...){....}
	
	int paramCount = dag.getChild(PARAM_INDEX).getLength();
	
	// Look for an Excess of Parameters.. index 8 in the dag.
		int result = paramCount;
	if (dag.getLength() > EOP_INDEX) {
		Dag eop = dag.getChild(EOP_INDEX);
		if (eop != null && !DagUtil.isNull(eop)) {
			if (DagUtil.isExpSeq(eop)) {
				Dag count = eop.getChild(0);
				if (count.getType() == MapleNumbers.INTPOS_CASE) { // 2: integer dag type
					result = Integer.parseInt(count.getData());
				}
			}
		}
	}
	return result;
	}
	public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
		LayoutBox box = null;
		// The stacks and the formatter's proc count are raised only while the template runs, then
		// restored in reverse order.
		addToStacks(dag);
		f.incProcCount();
		box = ProcTemplate.apply(f,dag);
		f.decProcCount();
		removeStacks(dag);
		
		return box;
	}

}
