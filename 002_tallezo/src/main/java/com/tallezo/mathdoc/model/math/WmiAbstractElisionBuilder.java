package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagRenderContext;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Abstract base class for parts of the model building process that involve
 * looking at the size of inputs and then applying elision to that data in order
 * to create the model.
 * 
 */
public abstract class WmiAbstractElisionBuilder implements WmiMathModelBuilder, WmiRenderContextAwareBuilder {

    /**
     * Typical elision threshold for showing the digit extension.
     */ 
    protected static final int DEFAULT_DIGIT_ELIDETHRESHOLD = 10000;
    /**
     * Typical elision threshold for showing the term extension.
     */ 
    protected static final int DEFAULT_TERM_ELIDETHRESHOLD = 1000;
    
    /**
     * Default size for the left side of the expression if elision is required. This is the number
     * of characters shown before the ellipses in the elision marker.
     */
    protected static final int DEFAULT_LEFTSAMPLE = 100;
    /**
     * Default size for the right side of the expression if elison is required. This is the number
     * of characters shown after the ellipses in the elision marker.
     */
    protected static final int DEFAULT_RIGHTSAMPLE = 100;

    /**
     * These defaults apply until updateContext reads the interface properties.
     */
    protected int elideThreshold = DEFAULT_TERM_ELIDETHRESHOLD;
    protected int leftSample = DEFAULT_LEFTSAMPLE;
    protected int rightSample = DEFAULT_RIGHTSAMPLE;

    /**
     * Termination string based on the Maple elision convention. We support 
     * this because we might import some semantic 2D data.
     */
    protected final static String MARKER_TERMINATION_STRING = "...]";
    protected final static String MARKER_START_STRING = "[...";

    protected WmiAbstractElisionBuilder() {
        super();
    }

    public abstract WmiMathModel createModel(Dag expressionDAG, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    public void updateContext(DagRenderContext context) {
        this.elideThreshold = context.getInterfaceProperty(getElisionThresholdProperty(), getDefaultElideThreshold());
        this.rightSample = context.getInterfaceProperty(getElisionAfterProperty(), getDefaultRightSample());
        // The "after" property sets rightSample, the count shown after the marker, and the
        // "before" property sets leftSample.
        this.leftSample = context.getInterfaceProperty(getElisionBeforeProperty(), getDefaultLeftSample());

        // a negative threshold disables elision
        if (this.elideThreshold < 0) {
            this.elideThreshold = Integer.MAX_VALUE;
        }
    }
    
    /**
     * 
     * @param length
     *          The size of the expression (number of characters in the 
     *          expression).
     * @return
     *          True, if expression elison should occur.
     */
    public boolean isElisionRequired(int length) {
        boolean useElision = false;
        
        // Elision is considered only for a real threshold; after updateContext a negative or
        // MAX_VALUE threshold always yields false.
        if (this.elideThreshold >= 0 && this.elideThreshold < Integer.MAX_VALUE) {
            // Elision needs the length to pass the threshold and to exceed both samples together,
            // so something is left to hide. With threshold 1000 and samples 100/100, length 1500
            // elides, but length 150 with threshold 100 does not, since 150 <= 200. Both samples
            // must be positive, and the sum > 0 test also rejects a pair whose int sum overflows.
            useElision = (length > this.elideThreshold) && 
                (length > (this.leftSample + this.rightSample)) &&
                ((this.leftSample + this.rightSample) > 0) &&
                (this.leftSample < Integer.MAX_VALUE) && 
                (this.rightSample < Integer.MAX_VALUE) &&
                (this.rightSample > 0) &&
                (this.leftSample > 0);
        }
        
        return useElision;
    }

    /**
     * Builds "[..." + elisionSize + " " + marker text + "...]". For example, 5 with "items" gives
     * "[...5 items...]". Any size of 1 or less, including 0 or negative, uses the single-item
     * text.
     */
    public WmiMathModel getElisionMarker(WmiMathDocumentModel docModel, int elisionSize,
            WmiMathContext context) {
        WmiMathTokenModel elide = null;
    
        StringBuffer elText = new StringBuffer(MARKER_START_STRING);
        elText.append(elisionSize);
        elText.append(" ");
    
        // Determine the correct string to display based on how many items
        // have been elided. 
        if (elisionSize > 1) {
            elText.append(getElisionMarkerText());
        } else {
            elText.append(getSingleElisionMarkerText());
        }
    
        elText.append(MARKER_TERMINATION_STRING);
        // The whole marker is a single identifier token, so it renders as one unit.
        elide = WmiMathFactory.createMathIdentifierToken(docModel, elText.toString(), context);
    
        return elide;
    }

    /**
     * 
     * @return
     *          The MarkerText that should be used when only one item has
     *          been elided. For example 1 item has been elided from a list, the
     *          result would be:
     *          
     *          <pre>
     *              [...1 item...]
     *          </pre>
     */
    public abstract String getSingleElisionMarkerText();
    
    /**
     * 
     * @return
     *          The MarkerText that should be used when more than one item has
     *          been elided. The number of elided items is placed before it,
     *          for example:
     *          
     * <pre>
     *              [...5 items...]
     *          </pre> 
     */
    public abstract String getElisionMarkerText();
    
    /**
     * Get the default elision view size (number of chars) from before the 
     * elison marker in the expression when elision should occur.
     * 
     * @return the default number of chars shown before the marker
     */
    protected int getDefaultLeftSample(){
        return DEFAULT_LEFTSAMPLE;
    }

    /**
     * Get the default elision view size (number of chars) after the 
     * elison marker in the expression when elision should occur.
     * 
     * @return the default number of chars shown after the marker
     * 
     */
    protected int getDefaultRightSample(){
        return DEFAULT_RIGHTSAMPLE;
    }

    /**
     * Property names and default that updateContext reads through the render context.
     */
    protected abstract String getElisionThresholdProperty();
    protected abstract String getElisionAfterProperty();
    protected abstract String getElisionBeforeProperty();
    protected abstract int getDefaultElideThreshold();
}
