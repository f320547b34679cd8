/*
 * Inserts an under-script structure flagged as an accent, or joins it with a neighbouring over
 * structure into a combined form. The superclass runs the insertion and calls the model factory,
 * combined-model factory and combine hooks defined here.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;

public class WmiInsertMUnderCommand extends InsertMathStructureCommand
{

	public WmiInsertMUnderCommand()
	{
		// Uses the default command name; the other constructors pass a caller-chosen name and
		// combinable flag to the superclass.
		super("Insert.Munder");
	}


	public WmiInsertMUnderCommand(String name)
	{
		super(name);
	}


	public WmiInsertMUnderCommand(String name, boolean combinable)
	{
		super(name, combinable);
	}


	/**
	 * @see com.tallezo.mathdoc.controller.insert.InsertMathStructureCommand#createCompositeInsertModel(com.tallezo.mathdoc.model.WmiMathDocumentModel,
	 *      com.tallezo.mathdoc.model.math.WmiMathContext)
	 */
	@Override
	public WmiCompositeModel createCompositeInsertModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException,
			WmiNoReadAccessException
	{
		// The first placeholder is passed as the base and the second as the under-script.
		WmiMathModel basePlaceholder = createPlaceHolder(doc, context);
		WmiMathModel scriptPlaceholder = createPlaceHolder(doc, context);
		WmiUnderModel munder = new WmiUnderModel(doc, basePlaceholder, scriptPlaceholder, context);
		// Attributes are read, given accent=true, and written back with addAttributes so the new
		// model carries the flag. The cast expects the model's attribute set to be its own
		// WmiUnderAttributeSet type.
		WmiUnderModel.WmiUnderAttributeSet attrs = (WmiUnderModel.WmiUnderAttributeSet) munder.getAttributes();
		attrs.addAttribute("accent", new Boolean(true));
		munder.addAttributes(attrs);
		return munder;
	}


	/**
	 * Creates combined under and over model.
	 * 
	 * @param doc
	 * @param context
	 */
	@Override
	public WmiCompositeModel createCombinedInsertModel(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException
	{
		// The combined form is the under-over model from the superclass helper.
		return createUnderOverModel(doc, context);
	}


	@Override
	protected WmiModelTag combineTag()
	{
		// Over structures are the partner for combining, as MATH_SUBSCRIPT is for the superscript
		// command.
		return WmiModelTag.MATH_OVER;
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
		// Model's script goes in the third argument and the partner's script in the fourth. This
		// is the reverse of WmiInsertMSupCommand, where the partner's script comes first.
		createSubSupModel(model, base.getChild(0), model.getChild(1), base.getChild(1), context);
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
		// Here the result is built into parent, and the base comes from model's child 0. Model's
		// script still takes the third argument and parent's script the fourth, the same order as
		// doInnerCombine.
		createSubSupModel(parent, model.getChild(0), model.getChild(1), parent.getChild(1), context);
	}

}
