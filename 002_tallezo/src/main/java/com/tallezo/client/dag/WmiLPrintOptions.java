package com.tallezo.client.dag;

/**
 * LPrintOptions encapsulates the global variables and options involved in
 * output to Maple
 *
 */
public class WmiLPrintOptions implements Cloneable {
	
	private boolean quoteResult;
	private boolean lPrintRTableIDForm;
	private String imaginaryUnit;
	private boolean noCommasInExpression;
	private boolean inLineIfPossible;
	private boolean dropStringQuotes;

    /**
     * Every flag starts off and the imaginary unit starts as "I"; clone relies on these defaults
     * for any field it does not copy.
     */
    public WmiLPrintOptions() {
    	super();
    	quoteResult = false;
    	lPrintRTableIDForm = false;
    	imaginaryUnit = "I";
    	noCommasInExpression = false;
    	inLineIfPossible = false;
    	dropStringQuotes = false;
    }

	/**
	 * @return Returns the quoteResult.
	 */
	public boolean isQuoteResult() {
		return quoteResult;
	}
	/**
	 * @param quoteResult The quoteResult to set.
	 */
	public void setQuoteResult(boolean quoteResult) {
		this.quoteResult = quoteResult;
	}
	/**
	 * @return Returns the lPrintRTableIDForm.
	 */
	public boolean isLPrintRTableIDForm() {
		return lPrintRTableIDForm;
	}
	/**
	 * @param printRTableIDForm The lPrintRTableIDForm to set.
	 */
	public void setLPrintRTableIDForm(boolean printRTableIDForm) {
		this.lPrintRTableIDForm = printRTableIDForm;
	}
	/**
	 * @return Returns the imaginaryUnit.
	 */
	public String getImaginaryUnit() {
		return imaginaryUnit;
	}
	/**
	 * @param imaginaryUnit The imaginaryUnit to set.
	 */
	public void setImaginaryUnit(String imaginaryUnit) {
		this.imaginaryUnit = imaginaryUnit;
	}
	/**
	 * @return Returns the noCommasInExpression.
	 */
	public boolean isNoCommasInExpression() {
		return noCommasInExpression;
	}
	/**
	 * @param noCommasInExpression The noCommasInExpression to set.
	 */
	public void setNoCommasInExpression(boolean noCommasInExpression) {
		this.noCommasInExpression = noCommasInExpression;
	}
	/**
	 * @return Returns the inLineIfPossible.
	 */
	public boolean isInLineIfPossible() {
		return inLineIfPossible;
	}
	/**
	 * @param inLineIfPossible The inLineIfPossible to set.
	 */
	public void setInLineIfPossible(boolean inLineIfPossible) {
		this.inLineIfPossible = inLineIfPossible;
	}
	
	
	/**
	 * Builds a fresh instance instead of calling super.clone, so no CloneNotSupportedException can
	 * arise. A new field must also be copied here, or the clone silently gets the constructor
	 * default. Sharing the imaginaryUnit reference is enough because String is immutable.
	 */
	public Object clone() {
		WmiLPrintOptions newOptions = new WmiLPrintOptions();
		newOptions.imaginaryUnit = imaginaryUnit;
		newOptions.inLineIfPossible = inLineIfPossible;
		newOptions.lPrintRTableIDForm = lPrintRTableIDForm; 
		newOptions.noCommasInExpression = noCommasInExpression;
		newOptions.quoteResult = quoteResult;
		newOptions.dropStringQuotes = dropStringQuotes;
		return newOptions;
	}
	
	/**
	 * Returns true if we should drop quotes around string values
	 * in the lprint representation.
	 */
	public boolean isDropStringQuotes() {
		return this.dropStringQuotes;
	}

	/**
	 * Set to true if we should drop quotes around string values
	 * in the lprint representation.
	 */
	public void setDropStringQuotes(boolean dropStringQuotes) {
		this.dropStringQuotes = dropStringQuotes;
	}
}
