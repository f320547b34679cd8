package com.tallezo.mathdoc.model.math;

/**
 * Cost on linebreaks.  Linebreaks can get real costs (0 = good, 1 = bad) or special
 * values, all negative.  These are the numbers used by the line layout engine.
 */
public interface WmiLinebreakCosts {
    /**
     * A good breaking point
     */
	public static final int LINEBREAK_COST_GOOD=0;
	/**
	 * A bad breaking point
	 */
	public static final int LINEBREAK_COST_BAD=1;
	/**
	 * A point that must stay on the same line as the next element
	 */
	public static final int LINEBREAK_COST_NO_BREAK=1+2;
	
	/**
     * A good place to sever a linebreak on a math formula
     */
    public static final int LINEBREAK_COST_GOOD_BREAK = 0;
    /**
     * These are graded costs above LINEBREAK_COST_GOOD_BREAK. HIGH has the same value as
     * LINEBREAK_COST_BAD, and HIGHEST the same as LINEBREAK_COST_NO_BREAK, so code comparing
     * values cannot tell these pairs apart.
     */
    public static final int LINEBREAK_COST_HIGH = 1;
    /**
     * Larger means a worse break point. Graded costs stay non-negative, so they never collide with
     * the negative special codes below.
     */
    public static final int LINEBREAK_COST_HIGHER = 2;
    public static final int LINEBREAK_COST_HIGHEST= 3;
	/**
	 * Cost of an auto-generated linebreak
	 */
	public static final int LINEBREAK_COST_AUTO = -1;
	/**
	 * Cost of an explicit linebreak
	 */
	public static final int LINEBREAK_COST_NEWLINE = -2;
	/**
	 * Cost of an explicit linebreak that respects and alters indenting levels
	 */
	public static final int LINEBREAK_COST_INDENTING_NEWLINE = -3;
    /**
     * Cost of an explicit linebreak that increases the indenting
     */
    public static final int LINEBREAK_COST_INCREASE_INDENT_NEWLINE = -4;
    /**
     * Cost of an explicit linebreak that decreases the indenting
     */
    public static final int LINEBREAK_COST_DECREASE_INDENT_NEWLINE = -5;
	/**
	 * Cost of a linebreak for the first 2D math proc added to a worksheet
	 */
	public static final int LINEBREAK_COST_FIRSTPROC_NEWLINE = -6;
	/**
	 * This should be assigned to break it in the first place that it possibly can
	 */
	public static final int LINEBREAK_COST_RESET = -7;
	/**
	 * Resets the break to a preferred break.
	 */
	public static final int LINEBREAK_COST_PREFERRED_RESET = -8;	
	
}
