package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Implements an expression that is enclosed within fences.  These fences
 * can be set to auto-size to the height of the enclosed expression
 *
 *
 */
public class WmiFencedView extends WmiMathInlineView implements WmiTraversableView {

    // Because the width of the left and right fences can sometimes be a tiny
    // amount when compared to the width of entire expression, create a minimum width
    // scaling for auto-size.  In this case, the fences have - at a minimum - the following
    // scaling factor with respect to the total expression width
    private static final float MINIMUM_WIDTH_SCALE_FACTOR = 0.3f;

    // The minimum distance (as a percentage) between the baseline of the currect expression
    // and the top (in order to have a matching size for the fences)
    private static final float MIN_HEIGHT_BASELINE_ADJUST = 0.8f;

    // These hold the views for the left and right fences
    private WmiMathOperatorView leftView = null;
    /**
     * Null when there is no right fence. It may instead hold a trailing separator when the right
     * fence is suppressed.
     */
    private WmiMathOperatorView rightView = null;

    // This array holds the separator views (if any)
    private WmiMathOperatorView[] sepViews = null;

    // These flags are used for breaking of this fenced view.  When
    // a fence is broken, the side where the expression continues does not
    // get fences
    private boolean suppressLeft = false;
    /**
     * splitView sets these: the split-off fragment loses its right fence and the view it came from
     * loses its left one.
     */
    private boolean suppressRight = false;

    // When breaking, the separator attribute needs to be evaluated
    private boolean addTrailingSeparator = false;



    /**
     * The default constructor
     *
     * @param model
     * @param docView
     */
    public WmiFencedView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }


    /**
     * Lays out the enclosed expression together with the fences and separators
     *
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException {
        // Skip if the layout is up to date
        if( isLayoutValid() ){
            // A valid layout is returned as is. Callers that change the fences must mark the view
            // invalid first.
            return;
        }

        // The superclass lays out the children without fences. The locals keep the content-only
        // size for positioning the right fence.
        super.layoutView();
        int width = this.width;
        int height = this.height;
        int baseline = this.baseline;

        // Calculate the fence views
        createFenceViews(getModel());

        // cantorOffset is the running horizontal shift for children: the left fence width plus the
        // widths of the separators placed so far.
        int dy, cantorOffset, fenceWidth, minWidth;
        dy = cantorOffset = fenceWidth = minWidth = 0;
        WmiPositionedView childView;
        WmiPositionedView sepView;

        // First, layout the left bracket
        if( leftView != null ){
            leftView.layoutView();

            // Get the height for this fence and compare it to that of the total expression
            height = leftView.getHeight();
            // Only the left fence can raise the height. With a 50px fence the baseline becomes 40,
            // and dy pushes the children down by the baseline change.
            if( height > this.height ){
                // Make sure the baseline stays somewhere in the middle
                baseline = Math.round( MIN_HEIGHT_BASELINE_ADJUST*height );
                dy = baseline - this.baseline;
                this.baseline = baseline;
                this.height = height;
            }

            // Set the baseline for the left fence
            if( leftView.layoutStretchView(this.height) ){
                leftView.setBaseline(baseline);
            }

            // Set the offset
            fenceWidth = cantorOffset = leftView.getWidth();

            // Calculate the minimum width for this fenced expression
            minWidth = Math.round( MINIMUM_WIDTH_SCALE_FACTOR*cantorOffset );
        }

        // Next, offset the expression (and layout separators, if they exist
        for( int i=0, size = getChildCount(); i<size; i++ ){
            childView = (WmiPositionedView)getChild(i);

            // Set the offset
            childView.setHorizontalOffset( childView.getHorizontalOffset() + cantorOffset );

            if( dy != 0 ){
                // Offset the view vertically (if the left fence is taller than
                // the expression
                childView.setVerticalOffset( childView.getVerticalOffset() + dy );
            }

            // Layout the separator (if one exists)
            if( sepViews != null && i < sepViews.length ){
                sepView = sepViews[i];
                sepView.layoutView();
                sepView.setHorizontalOffset( childView.getHorizontalOffset() + childView.getWidth() );

                // For the separators, we can just line up the baselines
                sepView.setVerticalOffset( childView.getVerticalOffset() + childView.getBaseline() - sepView.getBaseline() );

                // Grow the shift only after placing the separator, so it moves the next child and
                // not this one.
                cantorOffset += sepView.getWidth();
            }
        }

        // Finally, position the right fence (if it exists)
        int tempWidth = 0;
        if( rightView != null ){
            rightView.layoutView();

            // The right fence stretches to the height set by the left fence, but never raises it.
            if( rightView.layoutStretchView(this.height) ){
                rightView.setBaseline(baseline);
            }

            // Offset the fence horizontally to the proper position
            rightView.setHorizontalOffset( width + cantorOffset );

            // Add the fence's size to our overall size
            tempWidth = rightView.getWidth();
            fenceWidth += tempWidth;
            cantorOffset += tempWidth;

            // If the right fence should be bigger than the left, the total minimum
            // width needs to be a bit larger
            if( MINIMUM_WIDTH_SCALE_FACTOR*tempWidth > minWidth ){
                minWidth = Math.round( MINIMUM_WIDTH_SCALE_FACTOR*tempWidth );
            }
        }

        // Adjust the width for the fences (if they exist)
        this.width += cantorOffset;

        // Make sure the total width isn't too small
        if( rightView != null && this.width-fenceWidth < minWidth ){
            // The size is too small.  Adjust the horizontal offset for the right fence, if the fence exists
            this.width = minWidth + fenceWidth;
            rightView.setHorizontalOffset( this.width - tempWidth );
        }
    }


    /**
     * This is just like WmiArrayCompositeView, except we also need to draw the fences (if they exist)
     * <p/>
     *
     * @param g    The <code>Graphics</code> device to draw the content on.
     * @param path The <code>RenderPath</code> for this view relative to the root document view.
     * @param bounds
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        // Fences and separators are not children, so the superclass doesn't draw them. They are
        // drawn here relative to this view's origin.
        super.draw(g,path,bounds);

        path.push( x, y );

        //==================================================
        // Draw the left fence (if it exists)
        //==================================================
        if( leftView != null ){
            leftView.draw(g, path, bounds);
        }

        //==================================================
        // Draw the right fence (if it exists)
        //==================================================
        if( rightView != null ){
            rightView.draw(g, path, bounds);
        }


        //==================================================
        // Draw the separators (if they exist)
        //==================================================
        if( sepViews != null ){
            for( int i=0; i<sepViews.length; i++ ){
                sepViews[i].draw(g, path, bounds);
            }
        }

        // This pop must match the push above, or later siblings draw at the wrong offset.
        path.pop();
    }


    /**
     * Create the left and right fence views (if such fences exists).  Also,
     * create separator views (ie: for math such as:  f(a, b, x)
     *
     * @param cmodel the <code>WmiMathFencedModel</code> containing the information
     * necessary to construct the views for the fences
     */
    protected void createFenceViews(WmiModel cmodel) throws WmiNoReadAccessException {
        if( !(cmodel instanceof WmiMathFencedModel) ){
            // For a model that isn't fenced, the existing fence and separator views are kept
            // unchanged.
            return;
        }

        WmiMathFencedModel model = (WmiMathFencedModel)cmodel;

        // The number of children in this fence
        int childCount = getChildCount();

        // The separator model(s) are indexed relative to the first model in this fence
        boolean includeSeparators = (childCount > 1);
        // Separator models are indexed by model position. A split fragment whose first child sits
        // at model index k therefore uses separators from k on, and so does a one-child fragment
        // that shows a trailing separator. Otherwise, with one child, sepIdx stays 0.
        int sepIdx = 0;
        if( includeSeparators || addTrailingSeparator ){
            WmiView childView = getChild(0);
            WmiModel child = childView.getModel();
            WmiCompositeModel parent = child.getParent();

            sepIdx = parent.indexOf( child );
        }

        // Instantiate the WmiMathOperatorModels
        WmiMathOperatorModel leftModel =
            ( !suppressLeft ) ? (WmiMathOperatorModel) model.getModelForLeft() : null;
        // If the right fence is suppressed, the separator at childCount-1+sepIdx is used as the
        // right view, but only when addTrailingSeparator is set.
        WmiMathOperatorModel rightModel = ( !suppressRight ) ? (WmiMathOperatorModel)model.getModelForRight() :
                                          ( addTrailingSeparator ) ? (WmiMathOperatorModel)
                                          model.getModelForSeparator( childCount-1+sepIdx ) : null;

        // Instantiate the views using the models
        if( leftModel != null ){
            // Fence views are rebuilt on every layout so that changed suppress flags take effect.
            // Parenting them to this view places them relative to it.
            leftView = new WmiMathOperatorView( leftModel, getDocumentView() );
            leftView.setParentView(this);
        }else{
            leftView = null;
        }

        if( rightModel != null ){
            rightView = new WmiMathOperatorView( rightModel, getDocumentView() );
            rightView.setParentView(this);
        }else{
            rightView = null;
        }


        // Separators next
        WmiMathOperatorModel sepModel;
        if( includeSeparators ){
            // n children get n-1 separators.
            sepViews = new WmiMathOperatorView[childCount - 1];
            for( int i=0; i<childCount - 1; i++ ){
                sepModel = (WmiMathOperatorModel)model.getModelForSeparator( i+sepIdx );

                // Instantiate the WmiMathOperatorView using the model
                sepViews[i] = new WmiMathOperatorView( sepModel, getDocumentView() );
                sepViews[i].setParentView(this);
            }
        }else{
            sepViews = null;
        }
    }

    /**
     * Returns the left fence bracket for this fenced view.
     *
     * @return an <code>WmiMathOperatorView</code> object which represents the
     * left bracket, or null if it doesn't exist.
     */
    public WmiPositionedView getLeftBracket(){
        return( leftView );
    }


    /**
     * Returns the right fence bracket for this fenced view.
     *
     * @return an <code>WmiMathOperatorView</code> object which represents the
     * right bracket, or null if it doesn't exist.
     */
    public WmiPositionedView getRightBracket(){
        return( rightView );
    }


    /**
     * Returns the separator view for this fenced view.
     *
     * @return an <code>WmiMathOperatorView</code> object which represents the
     * separator, or null if it doesn't exist (or, if the passed index is out of range)
     */
    public WmiPositionedView getSeparator( int index ){
        WmiPositionedView sep = null;
        if( sepViews != null && sepViews.length > index ){
            sep = sepViews[index];
        }

        return( sep );
    }

    /**
     * Draw the position marker in this view
     *
     * @param offset
     */
    public void setPositionMarker(int offset) {
        WmiMathCaret.setBoundaryCaret(this, offset);
    }

    public WmiPositionedView getNearestChildView(Point pt) {
        return getNearestChildView(pt, getNearestSearchRule());
    }

    protected WmiPositionedView getNearestChildView(Point pt, int searchType) {
        return super.getNearestChildView(pt, searchType);
    }

    public int getNearestSearchRule() {
        return 2;
    }


    /**
     * Return the traversal type for this view.
     *
     * @return the flag corresponding to the traversal type for this view.
     */
    public int getTraversalType(){
        // Bit 2 is set for a left fence and bit 4 for a right fence. The result is 0 when neither
        // exists.
        int type = 0;
        // Add the left type (if left fence exists)
        if( leftView != null ){
            type |= LEFT_TRAVERSAL_BOUNDARY;
        }

        // Add the right type (if right fence exists)
        if( rightView != null ){
            type |= RIGHT_TRAVERSAL_BOUNDARY;
        }

        return( type );
    }



    /**
     * Return the text offset of the given x offset.
     *
     * @param p is a pointer to the x offset.
     * @return always 0
     */
    public int getOffset(Point p) {
        return 0;
    }


    /**
     * Return the number of traversable sub-objects in this object
     *
     * @return the number of positions available.
     */
    public int getTraversableCount() {
        // Any fence gives two positions, whichever side exists.
        return( (leftView==null && rightView==null) ? 0 : 2 );
    }


    /**
     * This view is not a repeatable view, so it should not be drawn on
     * subsequent pages after a split
     *
     * @return true if this view should be drawn each time it is split,
     *         false if this view should be drawn part of the time
     */
    public boolean isRepeatable() {
        return false;
    }


    /**
     * Splits a view at the given offset.  This calls the super-class split to make sure that
     * everything is ok, then sets the proper flags for separator, etc.
     *
     * @param offset the position at which the split is taking place
     * @param consume the amount consumed by the split
     * @return the newly split view
     */
    public WmiView splitView(int offset, int consume){
        // The new fragment drops its right fence and takes over the trailing-separator flag. This
        // view drops its left fence and clears the flag.
        WmiFencedView fragment = (WmiFencedView) super.splitView(offset, consume);
        fragment.suppressRight = true;
        fragment.addTrailingSeparator = addTrailingSeparator;
        suppressLeft = true;
        addTrailingSeparator = false;

        // Mark both views containing the fences as invalid, so that the layouts get
        // recalculated correctly
        this.markInvalid(LAYOUT_VALIDITY);
        fragment.markInvalid(LAYOUT_VALIDITY);

        return( fragment );
    }


    /**
     * Does nothing for the fenced view.  This prevents the super-class
     * <code>WmiMathInlineView</code>, from performing some operations which will
     * mess up the fenced view.
     */
    public void updateLayout(){
    }

    /**
     * Overridden to include the sub-view in the navigation links.
     */
    public void addNavigationLinks() {
        super.addNavigationLinks();

        if ( leftView != null ) {
            leftView.setNextView( this.getNextView( LOCATION_START ), DIRECTION_RIGHT );
        }

        if ( rightView != null ) {
            rightView.setNextView( this.getNextView( LOCATION_END ), DIRECTION_LEFT );
        }
    }

    /**
     *  The layout has changed, so mark it invalid, and relayout if necessary.
     *
     * @throws WmiNoReadAccessException
     */
    public void adjustVerticalLayout() throws WmiNoReadAccessException {
        // Invalidate first: layoutView returns at once while the layout is marked valid.
        this.markInvalid( LAYOUT_VALIDITY );
        this.layoutView();
    }




    /**
     * This method enforces fenced views to "line-break as a unit" whenever possible since
     * breaking should be performed at separators.  If the next child is too long to fit on the line,
     * but the fenced view itself is not, then the fenced view will be moved to the next line,
     * even if the next child fits partially.  For this special case, the left fence will be dropped down
     * so that the opening fence bracket doesn't appear alone on the line.
     */
    public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost)
        throws WmiNoReadAccessException {

        int success = LINEBREAK_FAIL;

        // if the fenced view fits on the current line
        if ((horizontalOffset + this.getWidth()) < breakWidth) {
            // if this fenced view has some trailing content
            if ( ( rightView != null ) && ( leftView == null ) ) {

                // check if the fenced view needs to be dropped to the next line
                // don't wrap this since we should always find the parent of a view.
                WmiCompositeView parent = this.getParentView();
                int index = (parent != null) ? parent.indexOf( this ) : -1;

                if (index >= 0) {
                    paragraph.split( parent, index+1, 0 );

                    success = LINEBREAK_SUCCESS_INCREMENT;
                }

            }

        }

        // The superclass breaking is tried only when no split was made above.
        if ( success == LINEBREAK_FAIL ) {
            success = super.doImplicitLinebreak(paragraph, horizontalOffset, breakWidth, thresholdCost);
        }

        // if no breaks were modified and this is the highest allowed cost,
        // break the leading content before the fenced view so that it begins on its own line
        if ( ( success == LINEBREAK_FAIL ) && ( thresholdCost == 2 ) ) {

            // if this fenced view has some leading content
            if ( leftView != null ) {
                paragraph.split( this, 0, 0 );

                success = LINEBREAK_SUCCESS_INCREMENT;
            }

        }

        return success;
    }


    /**
     * This method enforces fenced views to "explicit-line-break as a unit" whenever possible since
     * breaking should be performed at separators.  This method splits off the separator of the fenced
     * view at which the explicit break has been called at.  The content following the break is
     * therefore moved onto the next line
     */
    protected int breakAtDelimiter( WmiParagraphView paragraph, int index ) throws WmiNoReadAccessException {
        int size = getChildCount();

        if ( size > 1 ) {
            // Set before splitting. splitView passes this flag to the new fragment and clears it
            // on this view.
            addTrailingSeparator = true;
            paragraph.split( this, index, 0 );

            return 2;
        }

        return super.breakAtDelimiter( paragraph, index );

    }


    /**
     * This method gets the child view at the provided point.  This is the same as <code>WmiArrayCompositeView</code>'s method,
     * except with a check to make sure that the point is not outside of the scope of this view (ie: over the fences)
     *
     * @param p - The point to match, relative to this view's parent (or origin if this is a page or line view).
     *
     * @return the child view at the given point (or, null if the point is outside of the scope)
     */
    public WmiPositionedView getChildView(Point p) {
        WmiPositionedView childView = null;

        // Even though the nearest view will be placed under the
        // "caret", we don't want to return a view that should be an error (eg: point over a fence)
        if( (leftView == null || ( p.x >= leftView.getWidth() )) && (rightView == null || ( p.x <= getWidth()-rightView.getWidth()) ) ){
            childView = super.getChildView( p );
        }

        return( childView );
    }
}
