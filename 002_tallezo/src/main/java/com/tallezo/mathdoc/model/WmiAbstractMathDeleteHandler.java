package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;

/**
 * Delete handler for math composites. The subclass must set model before processDelete runs, since
 * its children are read directly.
 */
public abstract class WmiAbstractMathDeleteHandler implements WmiDeleteHandler
{
	protected WmiCompositeModel model;

	/**
	 * Runs after placeholder replacement, so it sees empty identifiers in place of placeholders
	 * that stood for non-empty models.
	 */
	protected abstract void processRestructure(
		WmiDeleteManager deleteOperation)
		throws
			WmiNoWriteAccessException,
			WmiNoReadAccessException,
			WmiModelIndexOutOfBoundsException;

	/**
	 * @see com.tallezo.mathdoc.model.WmiDeleteHandler#processDelete(com.tallezo.mathdoc.model.WmiDeleteManager)
	 */
	public void processDelete(
		WmiDeleteManager deleteOperation)
		throws
			WmiNoReadAccessException,
			WmiNoWriteAccessException,
			WmiModelIndexOutOfBoundsException
	{
		//Take care of any placeholder models of any type.
		replaceNonEmptyPlaceholders(deleteOperation);
		//Do the row/col delete normalization.
		processRestructure(deleteOperation);
	}

	/**
	 * In some math structures, certain components are to be ignored for delete purposes.
	 * We indicate this by replacing these components with a special representative
	 * model called a {@link WmiDeletePlaceholderModel}.
	 * Here we determine whether the given model is such a model and that the replaced
	 * model is not equivalent to an empty model.
	 * @param model the model to be tested.
	 * @return true if this model is a placeholder model standing in for a non-empty model.
	 * @throws WmiNoReadAccessException
	 */
	protected boolean isNonEmptyPlaceholder (
		WmiModel model)
		throws
			WmiNoReadAccessException
	{
		boolean nonEmptyPlaceholder = false;
		if (model instanceof WmiDeletePlaceholderModel)
		{
			WmiDeletePlaceholderModel placeHolder = (WmiDeletePlaceholderModel)model;
			WmiModel replaced = placeHolder.getReplacedModel();
			nonEmptyPlaceholder = !WmiModelUtil.isEmptyModel(replaced);
		}
		return nonEmptyPlaceholder;
	}

	/**
	 * The children of this model are examined for placeholder models
	 * that represent non-empty replaced models. These models
	 * are replaced by empty identifiers.
	 * @param deleteOperation the delete operation in progress.
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 * @throws WmiModelIndexOutOfBoundsException
	 */
	protected void replaceNonEmptyPlaceholders(
		WmiDeleteManager deleteOperation)
		throws
			WmiNoReadAccessException,
			WmiNoWriteAccessException,
			WmiModelIndexOutOfBoundsException
	{
		// The count is read once, so each replacement must keep the child count unchanged and the
		// later indices valid.
		int childCount = model.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			if (isNonEmptyPlaceholder(model.getChild(i)))
			{
				replaceWithEmptyIdentifier(deleteOperation, i);
			}
		}
	}

	/**
	 * Replaces the i'th child with an empty identifier that derives
	 * its attributes from the <code>replacedModel</code> which
	 * the i'th child <code>WmiDeletePlaceholderModel</code> provides
	 * access to. We register this model's position for later retrieval
	 * post-delete.
	 * @param deleteOperation the current delete operation.
	 * @param i the position of the child to replace.
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 * @throws WmiModelIndexOutOfBoundsException
	 */
	protected void replaceWithEmptyIdentifier(
		WmiDeleteManager deleteOperation,
		int i)
		throws
			WmiNoReadAccessException,
			WmiNoWriteAccessException,
			WmiModelIndexOutOfBoundsException
	{
		//Extract document and attributes of the model we're replacing.
		WmiMathDocumentModel doc = model.getDocument();
		WmiDeletePlaceholderModel placeHolder =
			(WmiDeletePlaceholderModel)model.getChild(i);
		// Only called for children that isNonEmptyPlaceholder accepted, so the cast above holds.
		WmiModel deleted = placeHolder.getReplacedModel();
		WmiFontAttributeSet attribs;
		// The replaced model's font attributes are reused so the empty identifier keeps its
		// styling. Without them, a fresh math attribute set is used.
		if (deleted.getAttributes() instanceof WmiFontAttributeSet)
		{
			attribs = (WmiFontAttributeSet)deleted.getAttributes();
		}
		else
		{
			attribs = new WmiMathAttributeSet();
		}
		WmiMathContext context = new WmiMathContext(attribs);
		WmiModel identifier = WmiMathFactory.createMathIdentifierToken(doc, "", context);
		// The placeholder at index i is swapped out before its position is registered. The
		// registered position is offset 0 inside the new empty identifier.
		model.replaceChild(identifier, i);
		//Since the identifier is actually the correct result of the
		//delete, we register its position for later retrieval.
		deleteOperation.setModelToReposition(new WmiModelPosition(identifier, 0));
	}

	/**
	 * Indicates if this delete handler can act without the current exception
	 * handling mechanism intervening. By default this is false.
	 */
	public boolean forceDeleteHandling()
	{
		return false;
	}
}
