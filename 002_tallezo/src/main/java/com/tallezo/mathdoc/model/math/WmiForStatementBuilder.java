package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;

public class WmiForStatementBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /**
     * toDag accepts a model only if it has more children than this.
     */
    private static final int FOR_MINIMUM_MODEL_CHILDREN = 3;

    public static final String FOR_KEYWORD = "for";
    public static final String FROM_KEYWORD = "from";
    public static final String BY_KEYWORD = "by";
    public static final String TO_KEYWORD = "to";
    public static final String WHILE_KEYWORD = "while";
    public static final String IN_KEYWORD = "in";
    public static final String DO_KEYWORD = "do";
    public static final String OD_KEYWORD = "od";
    public static final String END_DO_KEYWORD = "end do";

    // The number of children of a FOR dag in the long form, which holds the "for",
    // "from", "by", "to" and "while" parts and the statement sequence.
    private static final int LONG_FORM_LENGTH = 6;

    // The number of direct children of a FOR model.
    private static final int FOR_MODEL_LENGTH = 5;

    /**
     * Dag index of the statement sequence in a six-child dag. This must match
     * DAG_LONG_STATESEQ_INDEX.
     */
    private static final int LONG_FORM_STATEMENT_INDEX = 5;
    /**
     * Dag index of the statement sequence in a four-child dag. This must match
     * DAG_SHORT_STATESEQ_INDEX.
     */
    private static final int SHORT_FORM_STATEMENT_INDEX = 3;
    private static final int STATEMENT_MODEL_INDEX = 2;

    // The index of the FOR variable.
    private static final int FOR_VAR_INDEX = 0;

    // The index of the FROM variable.
    private static final int FROM_VAR_INDEX = 1;

    // The index of the BY variable.
    private static final int BY_VAR_INDEX = 2;

    // The index of the LIMIT variable.
    private static final int LIMIT_VAR_INDEX = 3;

    // The index of the CONDITIONAL variable.
    private static final int CONDITIONAL_VAR_INDEX = 4;
    
    // The index of the line sequence that represents the FOR statement.
    private static final int FOR_LINE_INDEX = 0;

    private static final int DAG_FOR_CLAUSE_INDEX = 0;
    private static final int DAG_TO_INDEX = 3;
    private static final int DAG_FROM_INDEX = 1;
    private static final int DAG_BY_INDEX = 2;
    private static final int DAG_LONG_STATESEQ_INDEX = 5;
    private static final int DAG_SHORT_STATESEQ_INDEX = 3;
    private static final int DAG_LONG_WHILE_INDEX = 4;
    private static final int DAG_SHORT_WHILE_INDEX = 2;
    private static final int DAG_IN_INDEX = 1;
    
    /**
     * Given a DAG representation of a for loop, this returns a WmiInlineMathModel that
     * has five child nodes.  The first child is the header line of the For statement, which has child
     * edit regions for the 'for part', the 'from part', 'to part', 'while clause', etc. 
     * 
     * The remaining children are a linebreak indicator, the statement sequence, a second linebreak
     * indicator and the closing 'od' or 'end do' keyword.
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        WmiInlineMathModel forModel = null;
        int dagLength = dag.getLength();
        int statementDagLocation = 0; // Initialized to prevent compilation errors.
        WmiMathModel[] children = new WmiMathModel[FOR_MODEL_LENGTH];
        // Build the first line of the FOR statement, including the empty children for FOR, TO, etc.
        // Create either the FOR...FROM...BY...TO...WHILE...DO form or the FOR...IN...WHILE...DO form, depending on the size of the DAG
        if (dagLength == LONG_FORM_LENGTH) {
        	children[FOR_LINE_INDEX] = buildFirstLineLong(dag, docModel, context);
        	statementDagLocation = LONG_FORM_STATEMENT_INDEX;
        } else {
        	children[FOR_LINE_INDEX] = buildFirstLineShort(dag, docModel, context);
        	statementDagLocation = SHORT_FORM_STATEMENT_INDEX; 
        } 
        // Add in the Linebreak indicator
        children[1] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_INC_LINEBREAK_ATTR); 
        // Build the statement sequence in the FOR statement
        children[2] = WmiProcBuilder.createStatementSequenceRow(dag.getChild(statementDagLocation), docModel, context, false);
        // Set the line-break attributes
        children[3] = WmiProcBuilder.createLinebreakIndicator(docModel, WmiProcBuilder.PROC_DEC_LINEBREAK_ATTR);
      
        // Create the 'od' or 'end do' keyword that is dependent upon whether the option: 'Use end with block keywords' is clicked.
        children[children.length - 1] = WmiMathFactory.createMathOperatorToken(
                                                                              docModel, 
                                                                              WmiProcBuilder.getLongDelimProperty(docModel)
                                                                                  ? END_DO_KEYWORD 
                                                                                  : OD_KEYWORD, context);
        // If the model cannot be built, the error is logged and null is returned.
        try {
            forModel = new WmiInlineMathModel(docModel, children);
            forModel.setSemantics(this);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }

        return forModel;
    }
    
    
    
    private WmiMathModel buildFirstLineLong(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) 
                throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	WmiInlineMathModel forline = null;
        int childSize = 1;
        Dag forVarDag = dag.getChild(DAG_FOR_CLAUSE_INDEX);
        // The FOR variable and the TO limit are shown only when their dag is not NULL.
        boolean forPresent = !DagUtil.isNull(forVarDag);
        // Each clause present takes four slots: keyword, space, expression, space. The starting 1
        // reserves the slot for "do". For example, "for i to 10" gives 1 + 4 + 4 = 9 children.
        childSize += forPresent ? 4 : 0;
        Dag fromDag = dag.getChild(DAG_FROM_INDEX);
        // FROM and BY default to one, so they are shown only when their value differs from one.
        boolean fromPresent = !DagUtil.isOne(fromDag);
        childSize += fromPresent ? 4 : 0;
        Dag incDag = dag.getChild(DAG_BY_INDEX);
        boolean byPresent = !DagUtil.isOne(incDag);
        childSize += byPresent ? 4 : 0;
        Dag limDag = dag.getChild(DAG_TO_INDEX);
        boolean limPresent = !DagUtil.isNull(limDag);
        childSize += limPresent ? 4 : 0;
        Dag conDag = dag.getChild(DAG_LONG_WHILE_INDEX);
        // The while clause counts as absent only when it is the name true, so a default "while
        // true" is never shown on the line.
        boolean conditionPresent = !DagUtil.isName(conDag) || !DagUtil.isTrue(conDag);
        childSize += conditionPresent ? 4 : 0;
        int addIndex = 0;
        // The array is sized exactly from the presence flags, so adding a clause here without
        // updating childSize overflows the array.
        WmiMathModel[] children = new WmiMathModel[childSize];
        // Add the children in order, if they are present in the Dag
        if (forPresent) {
            children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, FOR_KEYWORD, context);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            // A 0.5em space sits on each side of every clause expression, and every clause uses
            // the same layout.
            children[addIndex++].addAttribute("width", "0.5em");
            children[addIndex++] = WmiProcBuilder.createStatementSequenceRow(forVarDag, docModel, context, false);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
        }

        if (fromPresent) {
            children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, FROM_KEYWORD, context);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
            children[addIndex++] = WmiProcBuilder.createStatementSequenceRow(fromDag, docModel, context, false);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
        }

        if (byPresent) {
            children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, BY_KEYWORD, context);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
            children[addIndex++] = WmiProcBuilder.createStatementSequenceRow(incDag, docModel, context, false);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
        }

        if (limPresent) {
            children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, TO_KEYWORD, context);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
            children[addIndex++] = WmiProcBuilder.createStatementSequenceRow(limDag, docModel, context, false);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
        }

        if (conditionPresent) {
            children[addIndex++] = WmiMathFactory.createMathOperatorToken(docModel, WHILE_KEYWORD, context);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
            children[addIndex++] = WmiProcBuilder.createStatementSequenceRow(conDag, docModel, context, false);
            children[addIndex] = new WmiMathSpaceModel(docModel);
            children[addIndex++].addAttribute("width", "0.5em");
        }

        // addIndex now points at the single slot reserved by the starting size of 1, so "do" is
        // always the last child.
        children[addIndex] = WmiMathFactory.createMathOperatorToken(docModel, DO_KEYWORD, context);
        try {
            forline = new WmiInlineMathModel(docModel, children);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return forline;
    }
    
    /**
     * Given a document model, a math context and a DAG representation of the short (for...in) form of the
     * FOR statement, this method builds the first line of the statement as a WmiMathModel.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private WmiMathModel buildFirstLineShort(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
    	WmiInlineMathModel forline = null;
        Dag forVar = dag.getChild(DAG_FOR_CLAUSE_INDEX);
        Dag inDag = dag.getChild(DAG_IN_INDEX);
        // Get the while clause.
        Dag whileDag = dag.getChild(DAG_SHORT_WHILE_INDEX); 
        
        // Count the number of basic elements added to the DAG in this method.
        boolean forPresent = !DagUtil.isNull(forVar);
        boolean inDagPresent = !DagUtil.isOne(inDag);
        // As in the long form, a while clause equal to the name true is treated as absent, and an
        // IN value of one is not shown.
        boolean whilePresent = !DagUtil.isName(whileDag) || !DagUtil.isTrue(whileDag);
        int appendIndex = 0;
        // One slot for "do" plus four for each clause present. With all three clauses present this
        // gives 13.
        int childSize = 1;
        childSize += forPresent ? 4 : 0;
        childSize += inDagPresent ? 4 : 0;
        childSize += whilePresent ? 4 : 0;
        WmiMathModel[] children = new WmiMathModel[childSize];
        // Add the children in order, if they are present in the Dag
        if (forPresent) {
            children[appendIndex++] = WmiMathFactory.createMathOperatorToken(docModel, FOR_KEYWORD, context);
            children[appendIndex] = new WmiMathSpaceModel(docModel);
            children[appendIndex++].addAttribute("width", "0.5em");
            children[appendIndex++] = WmiProcBuilder.createStatementSequenceRow(forVar, docModel, context, false);
            children[appendIndex] = new WmiMathSpaceModel(docModel);
            children[appendIndex++].addAttribute("width", "0.5em");
        }
        
        if (inDagPresent) {
        	children[appendIndex++] = WmiMathFactory.createMathOperatorToken(docModel, IN_KEYWORD, context);
            children[appendIndex] = new WmiMathSpaceModel(docModel);
            children[appendIndex++].addAttribute("width", "0.5em");
            children[appendIndex++] = WmiProcBuilder.createStatementSequenceRow(inDag, docModel, context, false);
            children[appendIndex] = new WmiMathSpaceModel(docModel);
            children[appendIndex++].addAttribute("width", "0.5em");
        }
        if (whilePresent) {
        	children[appendIndex++] = WmiMathFactory.createMathOperatorToken(docModel, WHILE_KEYWORD, context);
            children[appendIndex] = new WmiMathSpaceModel(docModel);
            children[appendIndex++].addAttribute("width", "0.5em");
            children[appendIndex++] = WmiProcBuilder.createStatementSequenceRow(whileDag, docModel, context, false);
            children[appendIndex] = new WmiMathSpaceModel(docModel);
            children[appendIndex++].addAttribute("width", "0.5em");
        }
        children[appendIndex] = WmiMathFactory.createMathOperatorToken(docModel, DO_KEYWORD, context);
        try {
            forline = new WmiInlineMathModel(docModel, children);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return forline;
        
    }
    
    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        Dag producedDag = null;
        
        // Drill down past inline math models that have a single child.
        WmiModel source = model;
        // Wrappers with a single child are unwrapped, so a FOR model nested in such wrappers is
        // still recognised.
        while (source instanceof WmiInlineMathModel) {
            WmiInlineMathModel inline = (WmiInlineMathModel) source;
            if (inline.getChildCount() == 1) {
                source = inline.getChild(0);
            } else {
                break;
            }
        }

        // Anything with three or fewer children is not read as a FOR statement, and null is
        // returned. A model from createModel has five.
        if (source instanceof WmiInlineMathModel && ((WmiInlineMathModel) source).getChildCount() > FOR_MINIMUM_MODEL_CHILDREN) {
            WmiInlineMathModel inline = (WmiInlineMathModel) source;
            // Start from the long-form defaults. A clause that is not found on the line keeps its
            // default value.
            Dag[] forDagChildren = createDefaultForDagChildren();
            // The long form and the short (for...in) form keep the while clause and the statement
            // sequence at different indices of the dag.
            int statementSequenceIndex = DAG_LONG_STATESEQ_INDEX;
            int whileIndex = DAG_LONG_WHILE_INDEX;
            // Set the 'for line' to whatever the first child of the inline math model is 
            WmiModel possibleForLine = retrieveForLine(inline);
            if (possibleForLine instanceof WmiInlineMathModel) {
            	// Inspect each item on the 'for' line and check if it is an edit-region that was added.
            	WmiInlineMathModel forLine = (WmiInlineMathModel) possibleForLine;
            	int childCount = forLine.getChildCount();
            	for (int inspectionIndex = 0; inspectionIndex < childCount; inspectionIndex++) {
            		WmiModel child = forLine.getChild(inspectionIndex);
            		if (child instanceof WmiMathOperatorModel) {
            			// Compare the text representation against the base text for the While, For, From, By and To clauses. 
            			String name = ((WmiMathOperatorModel)child).getText();
            			if (name.equals(FOR_KEYWORD)) {
                			// populateChild moves the index onto the clause expression after the
                			// keyword's spacer. The loop's own increment then steps past it.
                			inspectionIndex = populateChild(forDagChildren, forLine, inspectionIndex, DAG_FOR_CLAUSE_INDEX);
                		} else if (name.equals(IN_KEYWORD)) {
                			// Handle the SHORT form of the LOOP statement case, and the IN clause in particular! 
                			
                			// Skip the spacer and grab the model which is in the IN clause, as represented in the current line.
                			inspectionIndex += 2; 
                			child = forLine.getChild(inspectionIndex);
                			// The six-slot long-form array is replaced by the four-slot short
                			// form: for variable, IN value, while clause, statement sequence. The
                			// FOR clause is copied over, so it must appear on the line before
                			// "in".
                			Dag[] newKids = new Dag[4];
                			newKids[0] = forDagChildren[DAG_FOR_CLAUSE_INDEX];
                			newKids[1] = DagUtil.createExpSeqDag(new Dag[] {});
                			if (child instanceof WmiMathModel) {
                				newKids[1] = ((WmiMathModel)child).toDag();
                			}
                			// The while clause is copied from the long-form index. A "while" that
                			// comes after "in" is written later through whileIndex, which is now
                			// the short index.
                			newKids[2] = forDagChildren[DAG_LONG_WHILE_INDEX];
                			newKids[3] = DagUtil.createExpSeqDag(new Dag[] {});
                	        // Since this is now in the short form for the loop, the locations of certain elements changes.
                			forDagChildren = newKids;
                			// After this point the while clause and the statement sequence are
                			// written at their short-form indices.
                			statementSequenceIndex = DAG_SHORT_STATESEQ_INDEX;
                			whileIndex = DAG_SHORT_WHILE_INDEX;
                		} else if (name.equals(WHILE_KEYWORD)) {
                			// whileIndex depends on whether "in" was already seen, so the order of
                			// keywords on the line decides where the while clause lands.
                			inspectionIndex = populateChild(forDagChildren, forLine, inspectionIndex, whileIndex);
                		} else if (name.equals(FROM_KEYWORD)) {
                			inspectionIndex = populateChild(forDagChildren, forLine, inspectionIndex, DAG_FROM_INDEX);
                		} else if (name.equals(BY_KEYWORD)) {
                			inspectionIndex = populateChild(forDagChildren, forLine, inspectionIndex, DAG_BY_INDEX);
                		} else if (name.equals(TO_KEYWORD)) {
                			inspectionIndex = populateChild(forDagChildren, forLine, inspectionIndex, DAG_TO_INDEX);
                		}
            		}
            	}
            }
            WmiModel possibleStatSeq = retrieveForStatSeq(inline);
            if (possibleStatSeq instanceof WmiMathModel) {
            	forDagChildren[statementSequenceIndex] = ((WmiMathModel) possibleStatSeq).toDag();
            }
            // The array length, six or four, is what tells the long form from the short form. This
            // matches the length test in createModel.
            producedDag = Dag.createDag(MapleNumbers.FOR_CASE, forDagChildren, null, false);
        }
        return producedDag;

    }
    
    /**
     * Increment the inspectionIndex to point to the model that should be at the index "dagIndex" within forDagChildren[]
     * Set forDagChildren[dagIndex] = the model at index (inspectionIndex + 2).toDag(), skipping the spacer after the keyword
     * @return the value of inspection index
     * @throws WmiNoReadAccessException
     */
    private int populateChild(Dag[] forDagChildren, WmiInlineMathModel forLine, int inspectionIndex, int dagIndex) throws WmiNoReadAccessException {
    	inspectionIndex += 2; 
		WmiModel child = forLine.getChild(inspectionIndex);
    	if (child instanceof WmiMathModel) {
			forDagChildren[dagIndex] = ((WmiMathModel)child).toDag();
		}
    	return inspectionIndex;
    }
    
    /**
     * Returns the last child of the FOR model that is an inline math model, which holds the
     * statement sequence of this FOR loop.
     * @return WmiModel object representing the statement sequence of the FOR statement.
     * A return value of null means that there is no statementSequence
     * @throws WmiNoReadAccessException
     */
    private WmiModel retrieveForStatSeq(WmiInlineMathModel inline) throws WmiNoReadAccessException {
    	
    	WmiModel possibleStatSeq = null;
        // The scan runs backward from the end and stops at the first inline math model it meets.
        // So the statement sequence is taken as the last inline child, not the child at a fixed
        // index.
        int i = inline.getChildCount() - 1;
        while (i > -1 && possibleStatSeq == null) {
        	WmiModel child = inline.getChild(i);
        	if (child instanceof WmiInlineMathModel) {
        		possibleStatSeq = (WmiInlineMathModel)child;
        	}
        	i--;
        }
    	return possibleStatSeq;
    }
    
    
    /**
     * This retrieves the WmiModel that represents the 'for line' portion of the FOR statement.
     * @throws WmiNoReadAccessException
     */
    private WmiModel retrieveForLine(WmiInlineMathModel inline) throws WmiNoReadAccessException {
    	// Set the 'for line' to whatever the first child of the inline math model is 
        WmiModel possibleForLine = inline.getChild(FOR_LINE_INDEX);
        // If the first child is an empty identifier, the for line is taken from the next child.
        if (WmiModelUtil.isEmptyIdentifierModel(possibleForLine)) {
            possibleForLine = inline.getChild(FOR_LINE_INDEX + 1);
        }
        return possibleForLine;
    }
    
    
    /**
     * Create an array of DAGS that reflect the default children of a FOR statement.
     */
    private Dag[] createDefaultForDagChildren() {
        // The defaults follow the dag layout: an empty sequence for the for variable, ONE for FROM
        // and BY, an empty sequence for TO, true for the while clause, and an empty statement
        // sequence. ONE and true are the values that buildFirstLineLong hides, so omitted clauses
        // round-trip unchanged.
        Dag[] defaultDags = new Dag[] { 
                DagUtil.createExpSeqDag(new Dag[] {}), 
                DagConstants.ONE,
                DagConstants.ONE, 
                DagUtil.createExpSeqDag(new Dag[] {}),
                DagConstants.NAME_TRUE, 
                DagUtil.createExpSeqDag(new Dag[] {}) 
        };
        return defaultDags;
    }
}
