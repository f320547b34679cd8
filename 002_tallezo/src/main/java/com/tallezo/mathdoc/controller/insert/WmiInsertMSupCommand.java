/*
 * Inserts a superscript structure into a math document, or joins it with a neighbouring subscript
 * into a combined sub-sup structure. The superclass runs the insertion and calls back into the
 * model factories and combine hooks defined here. doCommand first checks one case. If there is no
 * selection and the caret sits at the end of an existing superscript's base, it only moves the
 * caret onward and skips insertion.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.controller.navigation.WmiViewNavigator;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiSuperscriptView;

import java.awt.event.ActionEvent;

public class WmiInsertMSupCommand extends InsertMathStructureCommand
{

	/**
	 * getInsertedText reports this single character as the command's text, instead of a generic
	 * string.
	 */
	private static final char INSERTED_CHAR = '^';


	/**
	 * Uses the default command name; the other constructors pass a caller-chosen name, and
	 * optionally the combinable flag, to the superclass.
	 */
	public WmiInsertMSupCommand()
	{
		super("Insert.Msup");
	}


	public WmiInsertMSupCommand(String name)
	{
		super(name);
	}


	public WmiInsertMSupCommand(String name, boolean combinable)
	{
		super(name, combinable);
	}


	/**
	 * @see com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand#createCompositeInsertModel(com.tallezo.mathdoc.model.WmiMathDocumentModel,
	 *      com.tallezo.mathdoc.model.math.WmiMathContext)
	 */
	@Override
	public WmiCompositeModel createCompositeInsertModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException
	{
		// Two separate placeholders are created so base and script are distinct models; the first
		// is passed as the base and the second as the script.
		WmiMathModel basePlaceholder = createPlaceHolder(doc, context);
		WmiMathModel scriptPlaceholder = createPlaceHolder(doc, context);
		WmiSuperscriptModel msup = new WmiSuperscriptModel(doc, basePlaceholder, scriptPlaceholder, context);
		return msup;
	}


	/**
	 * @see com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand#getExistingPlaceholder(com.tallezo.mathdoc.model.WmiModel)
	 */
	@Override
	protected WmiModelPosition getExistingPlaceholder(WmiModel model) throws WmiNoReadAccessException
	{
		WmiModelPosition placeholder = null;
		WmiModelTag tag = (model != null) ? model.getTag() : null;
		// The position is placed in child 1 of a superscript or child 2 of a sub-sup model, each
		// at offset -1. Any other tag, including the null tag from a null model, leaves the result
		// null.
		if (tag == WmiModelTag.MATH_SUPERSCRIPT) {
			model = ((WmiCompositeModel) model).getChild(1);
			placeholder = new WmiModelPosition(model, -1);
		}
		else if (tag == WmiModelTag.MATH_SUB_SUP) {
			model = ((WmiCompositeModel) model).getChild(2);
			placeholder = new WmiModelPosition(model, -1);
		}
		return placeholder;
	}


	@Override
	protected int getInsertBias()
	{
		return -1;
	}


	/**
	 * Creates combined sub and sup model.
	 * 
	 * @param doc
	 * @param context
	 */
	@Override
	public WmiCompositeModel createCombinedInsertModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException
	{
		// The combined form of this command is the sub-sup model built by the superclass helper.
		return createSubSupModel(doc, context);
	}


	/**
	 * Returns superscript character and not a generic string.
	 * 
	 * @see com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand#getInsertedText()
	 */
	@Override
	public String getInsertedText()
	{
		return String.valueOf(INSERTED_CHAR);
	}


	@Override
	protected WmiModelTag combineTag()
	{
		// Subscript is the partner tag; the combine hooks below take an msub and this superscript
		// and rebuild them as one sub-sup model.
		return WmiModelTag.MATH_SUBSCRIPT;
	}


	/**
	 * @see com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand#doInnerCombine(com.tallezo.mathdoc.model.WmiCompositeModel,
	 *      com.tallezo.mathdoc.model.WmiCompositeModel,
	 *      com.tallezo.mathdoc.model.math.WmiMathContext)
	 */
	@Override
	protected void doInnerCombine(WmiCompositeModel model, WmiCompositeModel base, WmiMathContext context) throws WmiNoReadAccessException,
			WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
	{
		// base = msub
		createSubSupModel(model, base.getChild(0), base.getChild(1), model.getChild(1), context);
	}


	/**
	 * @see com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand#doOuterCombine(com.tallezo.mathdoc.model.WmiCompositeModel,
	 *      com.tallezo.mathdoc.model.WmiCompositeModel,
	 *      com.tallezo.mathdoc.model.math.WmiMathContext)
	 */
	@Override
	protected void doOuterCombine(WmiCompositeModel model, WmiCompositeModel parent, WmiMathContext context) throws WmiNoReadAccessException,
			WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
	{
		// Unlike doInnerCombine, the result is built into parent. Parent's child 1 fills the slot
		// that doInnerCombine fills from the msub's script, and model supplies both the base and
		// the last script argument.
		createSubSupModel(parent, model.getChild(0), parent.getChild(1), model.getChild(1), context);
	}


	/**
	 * <p>
	 * Overridden doCommand method
	 * </p>
	 * 
	 * @param e
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// Set when the caret is moved onward instead, which replaces the normal insertion.
		boolean cancel = false;
		WmiMathDocumentView docView = getDocumentView(e);
		// Only a bare caret is checked; with a selection the superclass handles the command
		// directly.
		if (docView.getSelection() == null) {
			WmiPositionMarker marker = docView.getPositionMarker();
			WmiView view = marker.getView();
			int offset = marker.getOffset();
			WmiCompositeView parent = view.getParentView();
			// Caret at the end of an existing superscript's base: move into the
			// script instead of inserting a new superscript.
			if (parent != null && parent instanceof WmiSuperscriptView) {
				// Only a caret in the base (child 0) qualifies; a caret in the script falls
				// through to normal insertion.
				if (parent.getChild(0) == view) {
					// End of base means offset -1, or offset equal to a composite view's child
					// count, or equal to a text view's length. Example: in a base text view of
					// length 3, offset 3 matches but offset 2 does not.
					if (offset == -1 || (view instanceof WmiCompositeView) && ((WmiCompositeView) view).getChildCount() == offset
							|| (view instanceof WmiTextView) && ((WmiTextView) view).getLength() == offset) {
						// A navigator built at the caret is advanced by 1 and the marker is
						// updated from it, then insertion is cancelled.
						WmiViewNavigator navigator = new WmiViewNavigator(view, offset, false);
						navigator.updateLeftRight(1);
						navigator.updateMarker();
						cancel = true;
					}
				}
			}
		}

		if (!cancel) {
			// Normal insertion path for every other caret or selection state.
			super.doCommand(e);
		}
	}


}
