package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Builds a row for an if statement from a Dag whose children alternate condition and body. An odd
 * child count means the last child is the else body. The code assumes at least two children, since
 * children 0 and 1 are always read.
 */
public class WmiIfStatementBuilder implements WmiMathModelBuilder, WmiMathSemantics {
    

    /**
     * Keywords used in the if statements.
     */
    public final static String IF_KEYWORD = "if"; //$NON-NLS-1$
    public final static String THEN_KEYWORD = "then"; //$NON-NLS-1$
    public final static String ELSE_KEYWORD = "else"; //$NON-NLS-1$
    public final static String ELSE_IF_KEYWORD = "elif"; //$NON-NLS-1$
    /**
     * createModel emits this keyword or the short form, depending on
     * WmiProcBuilder.getLongDelimProperty.
     */
    public final static String END_IF_KEYWORD = "end if"; //$NON-NLS-1$
    public static final String END_IF_SHORT_KEYWORD = "fi"; //$NON-NLS-1$
    
    /**
     * Standard set of sizes for an "if" and "else" statements
     */
    public final static int IF_SIZE = 8;
    private final static int ELSE_SIZE = 4;
    
    
    /**
     * Indices into the DAG for the conditional, and the corresponding following statement
     */
    private final static int FIRST_CONDITION_INDEX = 0;
    private final static int FIRST_STATEMENT_INDEX = 1;
    private final static int FIRST_ELSE_INDEX = 2;
    
    /**
     * We have a simple set of semantics for line elements, but not for the whole statement
     */
    private final static WmiIfLineSemantics LINE_SEMANTICS = new WmiIfLineSemantics();
    
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiMathDocumentModel, com.tallezo.mathdoc.model.math.WmiMathContext)
     * Create an instance of a WmiMathModel for the given Dag
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        WmiInlineMathModel ifModel = null;
	
	    // Take a look at what we have here.
	    int ifLength = dag.getLength();
	    // With an odd length, the last child has no condition and becomes the else row. For
	    // example, length 5 gives if, elif and else; length 4 gives if and elif.
	    boolean dagLengthIsOdd = (ifLength & 0x1) == 1;
	    
	    // One row per condition/statement pair, one for a trailing else, plus the end keyword.
	    WmiMathModel children[] = new WmiMathModel[(ifLength/2 + ifLength%2)+1];
	    // The children array holds length/2 + length%2 + 1 entries. Length 5 gives 2+1+1 = 4 (if,
	    // elif, else, end); length 4 gives 2+0+1 = 3 (if, elif, end).
	    int insertIndex = FIRST_CONDITION_INDEX;
	    
	    // we'll process conditions and statements in sequence
	    children[insertIndex++] = createIfCondition(dag.getChild(FIRST_CONDITION_INDEX), dag.getChild(FIRST_STATEMENT_INDEX), docModel, context, IF_KEYWORD);
	    
	    // Stopping at ifLength-1 guarantees that i+1 exists. For an odd length this leaves the
	    // last child for the else step; length 5 runs only i=2.
	    for (int i=2; i < ifLength-1; i+=2) {
	        children[insertIndex++] = createIfCondition(dag.getChild(i), dag.getChild(i+1), docModel, context, ELSE_IF_KEYWORD);
	    }
	    
	    // Handle the else statement.
	    if (dagLengthIsOdd) {
	        children[insertIndex++] = createElseStatement(dag.getChild(ifLength-1), docModel, context);
	    }
	    
	    // finally, add in the end keyword
	    children[insertIndex] = WmiMathFactory.createMathOperatorToken(docModel, 
	            WmiProcBuilder.getLongDelimProperty(docModel) ? END_IF_KEYWORD : END_IF_SHORT_KEYWORD, 
	            context);  

		// Now, ground everything together into a math model
		try {
		   
		    // If construction fails, the error is logged and null is returned, so callers must
		    // allow a null model.
		    ifModel= new WmiInlineMathModel(docModel, children);
		    // And finally some semantic information!
		    ifModel.setSemantics(this);
		}
		catch(WmiInvalidModelInitializationException e) {
			WmiErrorLog.log(e);
		}
		
		return ifModel;		
	
    }
    
   
    /**
     * Create the if condition part of the statement.
     * @param condition
     * @param statement
     * @param docModel
     * @param context
     * @param ifKeyw
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public WmiMathModel createIfCondition(Dag condition, Dag statement, WmiMathDocumentModel docModel, 
            WmiMathContext context, String ifKeyw) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        WmiInlineMathModel ifcondition = null;
        
        // The eight slots are: keyword, space, condition, space, "then", line-break increase,
        // body, line-break decrease. IF_SIZE must match this count.
        WmiMathModel children[] = new WmiMathModel[IF_SIZE];
        children[0] = WmiMathFactory.createMathOperatorToken(docModel, ifKeyw, context);
        children[1] = new WmiMathSpaceModel(docModel);
        children[1].addAttribute("width", "0.5em"); //$NON-NLS-1$ //$NON-NLS-2$
        children[2] = WmiProcBuilder.createStatementSequenceRow(condition, docModel, context);
        children[3] = new WmiMathSpaceModel(docModel);
        children[3].addAttribute("width", "0.5em"); //$NON-NLS-1$ //$NON-NLS-2$
        children[4] = WmiMathFactory.createMathOperatorToken(docModel, THEN_KEYWORD, context);
        // The increase and decrease indicators surround the body as a pair. Keep them paired if
        // slots are added or moved.
        children[5] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR);
        children[6] = WmiProcBuilder.createStatementSequenceRow(statement, docModel, context);
        children[7] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);

        try {
           
            // On failure the error is logged and null is returned in place of this line.
            ifcondition= new WmiInlineMathModel(docModel, children);
			// And some semantics!
            ifcondition.setSemantics(LINE_SEMANTICS);
        }
        catch(WmiInvalidModelInitializationException e) {
        	WmiErrorLog.log(e);
        }
        
        return ifcondition;
    }
    

    /**
     * Create the else statement
     * @param statement
     * @param docModel
     * @param context
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public WmiMathModel createElseStatement(Dag statement, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiInlineMathModel elseModel = null;
        
        // The four slots are: "else", line-break increase, body, line-break decrease. There is no
        // condition and no "then".
        WmiMathModel children[] = new WmiMathModel[ELSE_SIZE];
        children[0] = WmiMathFactory.createMathOperatorToken(docModel, ELSE_KEYWORD, context);
        children[1] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR);
        children[2] = WmiProcBuilder.createStatementSequenceRow(statement, docModel, context);
        children[3] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);
        
		try {
            elseModel= new WmiInlineMathModel(docModel, children);
			// And some semantics!
            elseModel.setSemantics(LINE_SEMANTICS);
        }
        catch(WmiInvalidModelInitializationException e) {
        	WmiErrorLog.log(e);
        }
        
        return elseModel;
        
    }
    
    /**
     * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
     */
    public Dag toDag(WmiMathModel model) {
        return null;
    }

    /**
     * A placeholder holder for the IfLine semantics.  Nothing is translated here yet.
     */
    public static class WmiIfLineSemantics implements WmiMathSemantics {

        /* (non-Javadoc)
         * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
         */
        public Dag toDag(WmiMathModel model) {
            return null;
        }
        
    }
    
}
