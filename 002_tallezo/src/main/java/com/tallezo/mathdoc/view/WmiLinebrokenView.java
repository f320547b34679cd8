package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * Base view for all views that are capable of taking part in a linebreak calculation.
 */

public abstract class WmiLinebrokenView extends WmiRowView
{
	/**
	 * This class handles breaking lines for different view types, so it needs to be aware of
	 * the different types of rows that may need to be produced.  This method allows a 
	 * particular view break algorithm to create a new child view.  The child type will depend
	 * on the parent and its context.
	 */
	public abstract WmiInlineView createRow(WmiModel parentModel, int availableWidth);
	
	/**
	 * Create a view object for the specified model
	 */
	public WmiLinebrokenView(WmiModel inModel, WmiMathDocumentView inDocView, int breakWidth)
	{
		// No break width given: it defaults to Integer.MAX_VALUE, the same as the field default.
		super(inModel, inDocView);
		this.breakWidth = breakWidth;
		this.parentModel = null;
	}

    public WmiLinebrokenView(WmiModel inModel, WmiMathDocumentView inDocView)
    {
        super(inModel, inDocView);
        this.breakWidth = Integer.MAX_VALUE;
        this.parentModel = null;
    }
	
	/**
	 * @see WmiLinebrokenView#createRow(WmiModel, int) 
	 */
	public WmiInlineView addRow()
	{
		// The row is built for whatever model setParentModel last set (null until then) and this
		// view's current width, then appended as the last child.
		WmiInlineView line = this.createRow(this.parentModel, super.width);
		super.appendView(line);
		return line;
	}
	
	public int getBreakWidth()
	{
	    return this.breakWidth;
	}

	protected void setBreakWidth(int width)
	{
	    this.breakWidth = width;
	}
	
	public void setParentModel(WmiModel parentModel)
	{
		this.parentModel = parentModel;
	}
	    
	
	public void setMathIndentLevel(int indentLevel)
	{
	    this.indentLevel = indentLevel;
	}
	
	public void incrementMathIndentLevel()
	{
	    this.indentLevel++;
	}
	
	public void decrementMathIndentLevel()
	{
	    // No lower bound, so decrementing past zero gives a negative indent level.
	    this.indentLevel--;
	}
	
	public int getMathIndentLevel()
	{
	    return this.indentLevel;
	}

    protected void setTextMode(boolean textMode)
    {
        this.textMode = textMode;
    }

    public boolean isTextMode()
    {
        return this.textMode;
    }
	
	protected int breakWidth = Integer.MAX_VALUE;
	protected WmiModel parentModel = null;
	protected boolean textMode = true;
	protected int indentLevel = 0;
}
