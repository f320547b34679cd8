package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiTextFragmentView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;

/**
 *  WmiMathTextFragmentView represents a range of characters from within a 
 *  WmiTextView. It is used to deal with splitting and merging WmiTextView
 *  objects.
 */
public class WmiMathTextFragmentView extends WmiTextFragmentView {

   
    public WmiMathTextFragmentView(WmiModel model, WmiMathDocumentView docView, int startOffset, int endOffset) throws WmiNoReadAccessException {
        super(model, docView, startOffset, endOffset);
    }
    

    public WmiMathTextFragmentView(WmiModel model, WmiMathDocumentView docView, int endOffset) throws WmiNoReadAccessException {
        super(model, docView, endOffset);
    }
    
    
    /**
     * Wraps an existing text view of any type so it can be split. splitMathTextView and
     * splitFragmentView both build fragments this way.
     */
    public WmiMathTextFragmentView(WmiTextView textView, WmiMathDocumentView docView) throws WmiNoReadAccessException {
        super(textView, docView);
    }
    

    /**
     * Place the caret at the given position.
     *
     * @param position int position offset
     */
    public void setPositionMarker(int position) {
        try {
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
                // The superclass bounds fix the caret's upright position before the bounds from
                // getCaretBounds are used for drawing.
                int[] obounds = super.getCaretBounds(parent, position);
                if( caret instanceof WmiMathCaret ) {
                    ((WmiMathCaret)caret).setUprightPosition(obounds[0], obounds[2]);
                }

                int[] bounds = getCaretBounds(parent, position);

                // Keep whichever third entry is larger, so the drawn caret never ends before the
                // superclass bounds do.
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
    }


    /**
     * Implemented to take into account nesting of OPT/SUP elements inside an
     * exponent template
     *
     * @return the body font zoom factor, scaled as necessary for script sizing
     * @throws WmiNoReadAccessException
     */
    public int getCorrectedZoomFactor() throws WmiNoReadAccessException {
        int zoom = getZoomFactor();
        boolean scriptSize = false;
        WmiModel targetChild = getModel();
        WmiModel parent = targetChild.getParent();
        // Only the first math ancestor that asks for script size shrinks the zoom, and then the
        // walk stops, so nesting does not compound: zoom 100 gives 80, not 64. The walk ends at
        // the first parent that is not a math model, including a null parent.
        while ((parent instanceof WmiMathModel)) {
            scriptSize = ((WmiMathModel)parent).useScriptSize(targetChild);
            if (scriptSize) {
                // Rounded to the nearest int, so 15 becomes 12 and 13 becomes 10.
                zoom = Math.round(zoom*0.8F);
                break;
            }
            targetChild = parent;
            parent = targetChild.getParent();
        }
        
        return zoom;
    }

    
    /**
     * Implements a forced linebreak inside this fragment view (@see WmiTextView#doForcedLinebreak)
     * 
     * @throws WmiNoReadAccessException 
     */
    public int doForcedLinebreak(WmiParagraphView paraView, int lineWidth, int width) throws WmiNoReadAccessException {
        boolean broke = false;

        // create a terminator, capture the width
        WmiMathDocumentView docView = this.getDocumentView();
        WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
        // The terminator is a backslash operator token in the enclosing math font. It is laid out
        // here only to learn its width.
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
            WmiTextView[] fragViews = splitMathTextView(this, offset, 0);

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

    
    /**
     * Splits a text view into two math text fragment views.
     * 
     * @param textView target text view (of any type)
     * @param offset characters preceding this offset will be in the front half of the split
     * @param removeCount number of characters following the offset to place in neither fragment.
     * @throws WmiNoReadAccessException 
     */
    public static WmiTextView[] splitMathTextView(WmiTextView textView, int offset, int removeCount) throws WmiNoReadAccessException {

        // The text view must belong to a math document view, or this cast fails.
        WmiMathDocumentView docView = textView.getDocumentView();
        WmiMathTextFragmentView backFragView = new WmiMathTextFragmentView(textView, docView);
        
        // The wrapper keeps the leading characters and becomes the first result. The returned
        // split holds the rest and becomes the second.
        WmiMathTextFragmentView frontFragView = backFragView.splitFragmentView(offset, removeCount);

        // It's possible that the second fragment will have a zero-width layout. If so, we
        // have to invalidate it
        WmiTextLayout layout = (frontFragView == null ? null : frontFragView.getLayout());
        if (layout != null && layout.getWidth() == 0) {
            frontFragView.layout = null;
        }

        WmiTextView[] fragments = new WmiTextView[2];
        fragments[0] = backFragView;
        fragments[1] = frontFragView;

        backFragView.markInvalid(LAYOUT_VALIDITY);
        frontFragView.markInvalid(LAYOUT_VALIDITY);

        return fragments;
    }

    /**
     * Offsets are inclusive. With startOffset 10, offset 3 and removeCount 2, this view keeps 10
     * to 12, 13 and 14 go into neither fragment, and the split starts at 15. The layout is split
     * with the same relative offset and count.
     */
    private WmiMathTextFragmentView splitFragmentView(int offset, int removeCount) throws WmiNoReadAccessException {
        WmiMathTextFragmentView split = new WmiMathTextFragmentView(this, this.getDocumentView());
        split.layout = (this.layout == null ? null : this.layout.splitLayout(offset, removeCount));
        endOffset = startOffset + offset - 1;
        split.startOffset = endOffset + removeCount + 1;
        split.markInvalid(LAYOUT_VALIDITY);
        this.markInvalid(LAYOUT_VALIDITY);
        return split;
    }
}
