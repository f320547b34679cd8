/*
 * Exposes a composite view's text to assistive tools as editable text; reading comes from the
 * inherited text composite, while every edit request here is accepted and ignored.
 */
package com.tallezo.mathdoc.view;

import javax.accessibility.AccessibleEditableText;
import javax.swing.text.AttributeSet;

/**
 * An editable-text variant of the accessible text composite.  The editing
 * operations are no-ops.
 * 
 */
public class WmiAccessibleEditableTextComposite extends WmiAccessibleTextComposite implements AccessibleEditableText {
	
	public WmiAccessibleEditableTextComposite(WmiCompositeView parentView){
		super(parentView);
	}

	public void setTextContents(String string) {

	}

	public void insertTextAtIndex(int index, String string) {

	}

	/**
	 * Returns null for any range, even a valid one, rather than extracting a substring.
	 */
	public String getTextRange(int startIndex, int endIndex) {
		return null;
	}

	public void delete(int startIndex, int endIndex) {

	}

	public void cut(int startIndex, int endIndex) {

	}

	public void paste(int startIndex) {

	}

	public void replaceText(int startIndex, int endIndex, String string) {

	}

	/**
	 * Selecting through the accessibility interface leaves the document's selection unchanged.
	 */
	public void selectText(int startIndex, int endIndex) {

	}

	public void setAttributes(int startIndex, int endIndex, AttributeSet as) {

	}

}
