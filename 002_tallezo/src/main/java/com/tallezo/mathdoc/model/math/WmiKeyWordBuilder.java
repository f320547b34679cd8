package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Builds a row holding a keyword operator, followed by a 0.5em space and one child per Dag
 * argument when there are arguments. No semantics are set here, so the row keeps implied
 * semantics.
 */
public class WmiKeyWordBuilder implements WmiMathModelBuilder, WmiMathSemantics {
    

    /**
     * Keywords
     */
    public final static String SAVE_KEYWORD = "save";
    public final static String READ_KEYWORD = "read";
    public final static String STOP_KEYWORD = "stop";
    public final static String BREAK_KEYWORD = "break";
    public final static String NEXT_KEYWORD = "next";
    public final static String RETURN_KEYWORD = "return";
    public final static String ERROR_KEYWORD = "error";
    
    private String keyword;

    /**
     * Create a keyword statement model builder
     */
    public WmiKeyWordBuilder(String keyword) {
        this.keyword = keyword;
    }
    
    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.math.WmiMathModelBuilder#createModel(com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiMathDocumentModel, com.tallezo.mathdoc.model.math.WmiMathContext)
     * Create an instance of a WmiMathModel for the given Dag
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        WmiInlineMathModel keywordRow = null;
	
	    // Take a look at what we have here.
	    int dagLength = dag.getLength();
	    // The keyword always takes one slot; the space and arguments are added only when there are
	    // arguments. For example, 0 arguments give size 1 and 2 arguments give 1+1+2 = 4.
	    int size = 1;
	    if (dagLength > 0) {  // Keyword, a space, and then one entry per argument
	        size += (1 + dagLength);
	    }
	    
	    WmiMathModel children[] = new WmiMathModel[size];
	    
	    // Put in the keyword, a space, and then everything else.
	    
	    children[0] = WmiMathFactory.createMathOperatorToken(docModel, getKeyword(), context);
	    if (size > 1) {
	        children[1] = new WmiMathSpaceModel(docModel);
	        children[1].addAttribute("width", "0.5em"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    
	    for (int i=0; i<dagLength; i++) {
   	        // Arguments start at slot 2, after the keyword and the space.
   	        children[2 + i] = WmiMathFactory.createMath(docModel, dag.getChild(i), context);
	    }
	    
		
		// Now, ground everything together into a math model
		try {
            // On failure the error is logged and null is returned.
            keywordRow= new WmiInlineMathModel(docModel, children);
        }
        catch(WmiInvalidModelInitializationException e) {
        	WmiErrorLog.log(e);
        }
		
		return keywordRow;		
	
    }
    

    /**
     * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
     */
    public Dag toDag(WmiMathModel model) {
        return null;
    }


	public String getKeyword() {
		return keyword;
	}



}
