package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * Models whose text can be read as one string and whose text offsets can be mapped back to cursor
 * positions.
 */
public interface WmiTextContainingModel
{

	void getAllText(StringBuffer sb)
		throws WmiNoReadAccessException;
	
	String getAllText()
		throws WmiNoReadAccessException;
	
    int getLength()
        throws WmiNoReadAccessException;
	
	/**
	 * Retrieve a valid cursor position (in a TextModel, or a model which can
	 * contain a TextModel) given an offset into the contained text.
	 * @param offset
	 * 	the offset into the text of the model
	 * @param prefer_forward_internal
	 * 	whether a position before or after an internal zero-width model (i.e., a non-text child)
	 * 	should be chosen.  This is also used at model boundaries.  If true, choose the position after.
	 * @return A position representing a cursor position.
	 * @throws WmiNoReadAccessException
	 */
	public WmiModelPosition getModelPosition(int offset, boolean prefer_forward_internal)
		throws WmiNoReadAccessException;

}
