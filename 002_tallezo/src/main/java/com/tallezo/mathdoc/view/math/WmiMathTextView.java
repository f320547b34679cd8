package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Font;
import java.awt.Point;

/**
 * Text view for math tokens. Caret placement, zoom and line breaking follow the enclosing math
 * structure, and the fragments it creates are math fragments.
 */
public class WmiMathTextView extends WmiTextView {

    public WmiMathTextView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }

    /**
     * Place the caret at the given position. An offset of -1 places it
     * after the last traversable position.
     *
     * @param position int position offset
     */
    public void setPositionMarker(int position) {                            
        // Make sure we always get a good lock
        if (WmiModelLock.readLock(this.getModel(), true)){
            // If the read lock is not granted, the whole body is skipped and the caret stays where
            // it was. The unlock in finally runs only after a granted lock.
            try {
                // -1 is turned into the traversable count before any bounds are computed, so every
                // later call sees a real offset.
                if (position == -1) {
                    position = this.getTraversableCount();
                }
                                        
                WmiMathDocumentView docView = this.getDocumentView();
                
                if (docView != null) {
                    WmiCaret caret = docView.getCaret();
                    
                    boolean setMarker = false;
                    
                    // If the caret is not a math caret (for instance if is a placement or selection caret)
                    // we will create a new math caret. We set the setMarker flag so we can restore the caret
                    // in the document view after adding the appropriate position marker.
                    if (!(caret instanceof WmiMathCaret)) {
                        caret = new WmiMathCaret(docView);
                        setMarker = true;
                    }
                    
                    WmiScrollableContainerView parent = WmiViewUtil.findEnclosingContainer(this);
                    // Bounds from the superclass set the upright position. The ones from
                    // getCaretBounds below span the whole token instead.
                    int[] obounds = super.getCaretBounds(parent, position);
                    if( caret instanceof WmiMathCaret ) {
                        ((WmiMathCaret)caret).setUprightPosition(obounds[0], obounds[2]);
                    }

                    int[] bounds = getCaretBounds(position);

                    // Keep the larger right edge, so the caret reaches at least as far as the
                    // superclass bounds.
                    bounds[2] = ( bounds[2] > obounds[2] ) ? bounds[2] : obounds[2];
                    caret.updateCaretBounds(parent, bounds[0], bounds[1], bounds[2], bounds[3]);
            
                    // Update the caret position
                    caret.updateView(this, position);
                    
                    // Set the view marker if necessary
                    if (setMarker) {
                        docView.setPositionMarker(caret);
                    }
                    
                    // Make sure the caret is visible.
                    caret.show();
                }
                else {
                    WmiErrorLog.log(new Exception("unable to find document view"));
                }
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);        
            }
            finally {
                WmiModelLock.readUnlock(this.getModel());
            }
        }
    }

    /**
     * Keeps the second and fourth entries from the superclass but replaces the first and third
     * with this view's left and right edges in the enclosing container, so the caret spans the
     * whole token. A view at x 40 with width 25 gives 40 and 65.
     */
    public int[] getCaretBounds(int offset) throws WmiNoReadAccessException {
        WmiScrollableContainerView parent = WmiViewUtil.findEnclosingContainer(this);
        Point relativeOffset = WmiViewUtil.getRelativeOffset(this, parent);
        int[] bounds = super.getCaretBounds(parent, offset);
        bounds[0] = relativeOffset.x;
        bounds[2] = relativeOffset.x + this.getWidth();
        return bounds;
    }

    /**
     * Returning a math fragment keeps split pieces under the math caret, zoom and line break
     * rules.
     */
    public WmiView createViewFragment(int startOffset, int endOffset) throws WmiNoReadAccessException {
        return new WmiMathTextFragmentView(this.getModel(), this.getDocumentView(), startOffset, endOffset);
    }

    
    /**
     * Implemented to take into account nesting of OPT/SUP elements inside an
     * exponent template
     * 
     * @return the body font zoom factor, scaled as necessary for script sizing
     * @throws WmiNoReadAccessException
     */
    public int getCorrectedZoomFactor() throws WmiNoReadAccessException {
        return WmiMathTextView.getCorrectedZoomFactor(this);
    }
    
    
    /**
     * utility that can be used by WmiMathTextView and WmiMathInline views to get the
     * appropriate size of the body font in a nested context
     * 
     * @throws WmiNoReadAccessException 
     */
    public static int getCorrectedZoomFactor(WmiPositionedView view) throws WmiNoReadAccessException {
        // The view must belong to a math document view; the cast fails otherwise.
        WmiMathDocumentView docView = view.getDocumentView();
        int zoom = view.getZoomFactor();
        boolean scriptSize = false;
        WmiModel targetChild = view.getModel();
        WmiModel parent = targetChild.getParent();
        // Only the first math ancestor that wants script size changes the zoom, and then the walk
        // stops, so deeper nesting does not shrink it again. The walk ends at the first parent
        // that is not a math model, including null.
        while ((parent instanceof WmiMathModel)) {
            scriptSize = ((WmiMathModel)parent).useScriptSize(targetChild);
            if (scriptSize) {
                // Inside an mstyle, its attributes decide the scale, with 0.8 as the base. Without
                // one, the plain factor applies, so zoom 100 becomes 80.
                WmiMathStyleModel mstyle = (WmiMathStyleModel)WmiModelUtil.findAncestorOfTag(parent, WmiModelTag.MATH_STYLE);
                
                if (mstyle != null) {
                    WmiMathStyleModel.WmiMathStyleAttributeSet attribs = (WmiMathStyleModel.WmiMathStyleAttributeSet) mstyle.getAttributesForRead();
                    float scale = WmiMathInlineView.calculateScaleFactor(attribs, 0.8F, docView);
                    zoom = Math.round(zoom*scale);
                }
                else {
                    zoom = Math.round(zoom*0.8F);
                }
                break;
            }
            targetChild = parent;
            parent = targetChild.getParent();
        }
        
        return zoom;
    }

   
    /**
     * Sets the baseline and height of the view from the metrics of its model's font
     * at the corrected zoom factor
     * 
     * @param view
     * @throws WmiNoReadAccessException 
     */
    public static void setDefaultHeight(WmiPositionedView view) throws WmiNoReadAccessException {

        // Nothing changes unless the model exists and its attributes are font attributes.
        WmiAttributeSet as;
        WmiModel viewModel = view.getModel();
        as = (viewModel != null ? viewModel.getAttributesForRead() : null);
        if (as instanceof WmiFontAttributeSet) {

            // gather criteria
            int zoom = WmiMathTextView.getCorrectedZoomFactor(view);
            WmiFontAttributeSet fas = (WmiFontAttributeSet) as;

            // get the font to use
            Font font = WmiFontResolver.getFont(fas, zoom, false);
            WmiFontMetrics fontMetrics = WmiFontResolver.getFontMetrics(font);

            view.setBaseline(fontMetrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT));
            view.setHeight(fontMetrics.getFontProperty(WmiFontMetrics.FONT_HEIGHT));
        }
    }


    @Override
    public int doImplicitLinebreak(WmiParagraphView paraView, int lineWidth, int width, int thresholdWidth) throws WmiNoReadAccessException {
        int status;
        if (thresholdWidth > 0) {
            // we don't know enough about mathTextView, so allow the super class to decide
            status = super.doImplicitLinebreak(paraView, lineWidth, width, thresholdWidth);
        }
        else {
            // without a threshold width, the break point can not be known yet, thus no answer on this trip
            status = LINEBREAK_FAIL;
        }
        return status;
    }


    public int doForcedLinebreak(WmiParagraphView paraView, int lineWidth, int width) throws WmiNoReadAccessException {
        boolean broke = false;

        // create a terminator, capture the width
        WmiMathDocumentView docView = this.getDocumentView();
        WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
        // A backslash operator token in the enclosing math font, laid out here only to measure its
        // width.
        WmiMathTokenModel termModel = WmiMathFactory.createMathOperatorToken(docModel, "\\", getContext());
        WmiMathOperatorView termView = new WmiMathOperatorView(termModel, docView);
        termView.layoutView();
        
        // This is the room left for the front part. With width 500, lineWidth 420 and a 12 pixel
        // terminator, characters up to x = 68 stay on this line.
        int width1 = width - lineWidth - termView.getWidth();

        // Then get the character that should manage the width
        // split the token view at that offset
        Point pt = new Point(width1, 0);
        int offset = getOffset(pt);

        // An offset of 0 means not even one character fits, so nothing is split and 0 is returned.
        if (offset > 0) {
            broke = true;
            // Split the view into fragments
            WmiTextView[] fragViews = WmiMathTextFragmentView.splitMathTextView(this, offset, 0);

            // substitute the term into the view tree
            WmiCompositeView tokenParent = this.getParentView();
            int index = (tokenParent != null ? tokenParent.indexOf(this) : -1);

            // The new children sit at index, index + 1 and index + 2 in that order. The paragraph
            // split is taken at index + 2, the rear fragment's position.
            if (index >= 0) {
                // replace the original text view with the front fragment
                tokenParent.replaceChild(fragViews[0], index);
                fragViews[0].setParentView(tokenParent);

                //insert the terminator view
                tokenParent.insertView(termView, index + 1);

                //insert the rear fragment view
                tokenParent.insertView(fragViews[1], index + 2);
                
                tokenParent.markInvalid(LAYOUT_VALIDITY);
                ((WmiPositionedView)tokenParent).layoutView();
                
                //finally, propagate the split up to the parent model
                paraView.split(tokenParent, index + 2, 0);
                broke = true;
                // This view has left the tree; its slot in the parent now holds the front
                // fragment.
                release();
            }
        }
        // 2 reports that a break was made, 0 that it was not.
        return broke ? LINEBREAK_SUCCESS_INCREMENT : LINEBREAK_FAIL;
    }

    /**
     * Font attributes come from the nearest MATH ancestor only when its model is a math wrapper;
     * otherwise a context built from null is used.
     */
    private WmiMathContext getContext() throws WmiNoReadAccessException {
        // ok, create a context
        WmiMathContext context = null;
        WmiView wrapper = WmiViewUtil.findAncestorOfTag(this, WmiModelTag.MATH);
        if (wrapper != null && (wrapper.getModel() instanceof WmiMathWrapperModel)) {
            WmiAttributeSet as = wrapper.getModel().getAttributesForRead();
            if (as instanceof WmiFontAttributeSet) {
                context = new WmiMathContext((WmiFontAttributeSet)as);
            }
        }
        if (context == null) {
            // use the default context
            context = new WmiMathContext(null);
        }
        return context;
    }


}
