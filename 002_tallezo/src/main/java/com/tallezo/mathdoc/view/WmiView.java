package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.Cursor;

import javax.accessibility.Accessible;

/** 
	A view topologically and visually corresponds to a model, in order to display it
    and provide an interface to it.
    <p>
    Most of the work related to views comes from examining the current model state
    in order to update the view individually.  Changes to the model should be updated
    on demand in the updateView method.
 */
public interface WmiView extends Accessible, Cloneable
{
    /**
     * Validity flag for the layout of the view.
     */
    int LAYOUT_VALIDITY = 1;
    /**
     * Validity flag for the contents of the view.
     */
    int CONTENTS_VALIDITY = 2;
    /**
     * If the view is clean, then both its layout and its contents are valid.
     */
    int CLEAN_VALIDITY = 3;
    
    /**
	 * @return The model associated with this view.
	 */
	public WmiModel getModel();

    /**
     * Callers that walk upward, such as the WmiViewPath constructor, stop at null or at a
     * WmiMathDocumentView.
     */
    public WmiCompositeView getParentView();

    public void setParentView(WmiCompositeView parent);
    
    /**
     * Validity arguments are bit flags. CLEAN_VALIDITY (3) is LAYOUT_VALIDITY (1) ORed with
     * CONTENTS_VALIDITY (2), so passing it covers both.
     */
    public void invalidate(int validity);

    public void markValid(int validity);

    public void markInvalid(int validity);

    /**
     * Tells whether the contents of this view are valid.
     * @return true if the contents of this view are valid
     */
    public boolean isContentValid();

    public boolean isLayoutValid();

    /** 
     * Updates this view from the current state of its connected model.
     */
    public void updateView() throws WmiNoReadAccessException;

    /**
     * Releases any resources associated with this view.
     */
    public void release();

    public String debugPrint(int level) throws WmiNoReadAccessException;
    
    public String getDebugName();

	/**
	 *  This method should return a deep copy of a view and its related children.
	 *  The parent of the top level view should be null.
	 */
	WmiView copyView();

    /**
     * @return the <code>WmiMathDocumentView</code> housing this view
     */
    public WmiMathDocumentView getDocumentView();

    public void setCursor(Cursor cursor);
}
