package com.tallezo.client.prettyprinter;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagRenderContext;

/**
 * This class defines the layout parameters used when rendering various notations.
 * The pretty printer lays out an expression using the command getLayout, which creates
 * a data structure where the elements in the expression are given size and position
 * parameters.
 *
 * The basic operation in producing the data structure which describes an output layout
 * is to recursively traverse an expression structure (either an expression DAG or a
 * parse tree).  When a node in the tree/dag is found, an equivalent node in the
 * output structure is created.  Then, each of the children is traversed, and
 * parallel output nodes are created and the layout is done with those nodes.
 * After the children produce the layout, the parent finalizes the size/orientation
 * information as part of the algorithm, so that its work may in turn be used by other
 * nodes at a higher point in the tree.
 *
 * Since this is inherently a recursive process, the pattern provides a useful way to
 * encapsulate the information of the positions and linear relationships of elements
 * which are stored in boxes.  For a given type of node in a Dag/parse tree, we may
 * gather together these position and linear relationships both algorithmically
 * and graphically, which has been done in different cases as detailed in various
 * header comments.
 *
 * This class also provides layout constants which are used by subclasses/clients
 * for parameters used during the layout calculations.
 *
 * @see com.tallezo.client.prettyprinter.LayoutBox
 */

public abstract class AbstractFormatter implements LayoutFormatter {

    /**
     * Nesting depths. Each inc must be matched by a dec, and isInProc and isInSuperscript report
     * true only for a positive depth.
     */
    private int procedureCount = 0;
    private boolean isOperatorProc = false;
    private int superscriptCount = 0;
    private boolean funcName = false;

    protected int displayPrecision = -2;

    protected PostLayoutJobQueue postLayoutQueue = new PostLayoutJobQueue();

    protected DagRenderContext renderContext = null;
    protected static DagRenderContext defaultRenderContext = null;
    protected static DagRenderContext activeRenderContext = null;

    /**
     * Makes the next updateContext call push its context even if it has not changed.
     */
    public static void invalidateContext( ) {
        activeRenderContext = null;
    }

    /**
     * Reaches only formatters whose own context is still null. updateContext copies the default
     * into renderContext, after which later defaults are ignored by that formatter.
     */
    public static void setDefaultContext( DagRenderContext context ) {
        defaultRenderContext = context;
    }

    public void setContext( DagRenderContext context ) {
        renderContext = context;
    }

    public DagRenderContext getContext( ) {
        // Falls back to the default without storing it.
        return( renderContext != null ? renderContext : defaultRenderContext );
    }

    // all of the kernel factory ids whose contexts should change
    // when the active render context of this formatter is changed
    private static int[] contextFactories = new int[] {
        2, 6, 42, 4, 8, 34, 16
    };

    /**
     * Returns true if this formatter adopted the default or pushed its context into the factories.
     * When both its own and the default context are null, it does nothing and returns false.
     */
    public boolean updateContext( ) {
        boolean update = false;
        // if the context hasn't been set yet
        if( renderContext == null ) {
            // set it to the default one
            renderContext = defaultRenderContext;
            update = true;
        }

        // if there is a valid context for this formatter
        if( renderContext != null ) {

            // and it isn't the current one
            if( renderContext != activeRenderContext ) {

                // set the contexts of the various types in the
                // dag factories
                activeRenderContext = renderContext;
                // Every listed factory id receives the same context. Editing contextFactories
                // changes which factories follow the switch.
                for( int i = 0; i < contextFactories.length; i++ ) {
                    DagBuilder.updateContext( contextFactories[ i ], renderContext );
                }
                update = true;
            }
        }
        return( update );

    }

    public double getBearingMultiplier() {
        return 1.0;
    }

    public void incProcCount() {
        procedureCount++;
    }

    public void decProcCount() {
        procedureCount--;
    }

    public boolean isInProc() {
        if (procedureCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getProcCount() {
        return procedureCount;
    }

    public void incSuperscriptCount() {
        superscriptCount++;
    }

    public void decSuperscriptCount() {
        superscriptCount--;
    }

    public boolean isInSuperscript() {
        if (superscriptCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isInOperatorProc() {
        return isOperatorProc;
    }

    public void setInOperatorProc(boolean b) {
        isOperatorProc = b;
    }

    public void setDisplayPrecision( int displayPrecision ) {
        this.displayPrecision = displayPrecision;
    }

    public NotationLayoutBox createNotationBox(int type) {
        return new NotationLayoutBox(type);
    }

    public boolean isFunctionName() {
        return funcName;
    }

    public void setIsFunctionName(boolean funcName) {
        this.funcName = funcName;
    }

    /**
     * AbstractFormatter uses the DagBuilder to create a LayoutBox from a Dag. The Dag is first
     * normalized to handle cases where a Dag with special type bits is equivalent to
     * a different non-normalized Dag. This keeps the logic of normalization in one place rather
     * than spreading it through the Layout and GeneralFormatter classes.
     *
     * @param dag is the Dag to render.
     * @param styleName is the name of the layout style to render.
     * @param breakWidth is the maximum amount of space available in which to render this dag.
     * @return a LayoutBox that has been initialized and laid out.
     */
    public LayoutBox format( Dag dag, String styleName, double breakWidth ) {

        // If the topmost dag is a type 29 wrapper around a single child, work on the inner dag.
        if( dag.getType() == MapleNumbers.EXPSEQ_CASE && dag.getLength() == 1) {
            dag = dag.getChild(0);
        }

        // Try to normalize. If it is not possible, then just use the dag as
        // is.
        Dag normalized = DagBuilder.normalize( dag );
        // A null result from normalize means there is no normalized form, so the original dag is
        // used.
        normalized = (normalized == null) ? dag : normalized;

        LayoutBox layout = DagBuilder.createNewLayoutBox( this, normalized );

        // Layout is applied before returning, so callers receive an already laid-out box.
        layout.applyLayout();

        return layout;
    }

    public void addPostLayoutJob( Object identifier, PostLayoutJob job )
    {
        postLayoutQueue.addJob( identifier, job );
    }

    public boolean containsJobForIdentifier( Object jobID )
    {
        return postLayoutQueue.containsJobForIdentifier( jobID );
    }

    public PostLayoutJobQueue getPostLayoutJobQueue()
    {
        return postLayoutQueue;
    }

    public double getSafeBreakWidth() {
        // Example: a break width of 500 and a column separator of 10 give 490.
        return getBreakWidth() - getColumnSeparator();
    }

    public static class SubexpressionLabelJob implements PostLayoutJob {
        private LayoutBox legendItem;
        private SubexpressionLabelLayoutBox subexpressionBox;


        public SubexpressionLabelJob( LayoutFormatter formatter, SubexpressionLabelLayoutBox subexpr ) {
            subexpressionBox = subexpr;

            // The legend item is built and laid out once, here, at construction.
            buildLegendItem( formatter, subexpr );
        }

        public SubexpressionLabelLayoutBox getSubexpressionBox() {
            return subexpressionBox;
        }

        public LayoutBox getLegendItem() {
            return legendItem;
        }

        private void buildLegendItem( LayoutFormatter formatter, SubexpressionLabelLayoutBox subexpr ) {

            /*
             * Lay out horizontally the label, a notation box and the
             * subexpression.
             */
            legendItem = new DefaultLayoutBox();

            legendItem.addChild( NotationLayoutBox.createCustomBox( formatter, subexpr.getLabel() ) );
            legendItem.addChild( NotationLayoutBox.createNotationBox( formatter, NotationLayoutBox.NB_ASSIGN ) );
            legendItem.addChild( subexpr.getLabelTarget() );

            LayoutAnchor.anchorLeftToRight( legendItem, 0, 2 );
            legendItem.applyLayout();

        }
    }


    public static class AssumptionLabelJob implements PostLayoutJob {
        private LayoutBox labelBox;

        public AssumptionLabelJob( LayoutFormatter formatter, String variable ) {

            // Exactly one trailing "~" is dropped: "x~" shows as "x" and "x~~" as "x~". A null
            // name throws.
            if (variable.endsWith("~")) {
                String tmpVar = variable.substring(0, variable.length()-1);
                labelBox = NotationLayoutBox.createCustomBox( formatter, tmpVar );
            } else {
                labelBox = NotationLayoutBox.createCustomBox( formatter, variable );
            }
        }


        public LayoutBox getVariable() {
            return labelBox;
        }
    }


}
