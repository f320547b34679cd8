package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;

/**
 *  The linebreaking method {@link  #linebreak(com.tallezo.client.prettyprinter.LayoutBox, 
 * com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox, 
 * com.tallezo.client.prettyprinter.LayoutFormatter, double, boolean, double, double) linebreak()}
 * is pretty generic, but must be overridden for lines requiring
 * distinct custom behaviour.  There is an another
 * {@link #linebreak(com.tallezo.client.prettyprinter.LayoutBox box, 
 * com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox, 
 * com.tallezo.client.prettyprinter.LayoutFormatter, double, boolean, double, double) linebreak()}
 * routine defined in the subclass
 * {@link com.tallezo.client.prettyprinter.linebreaker.BracketLineBreaker BracketLineBreaker}.
 * subclasses:
 * {@link com.tallezo.client.prettyprinter.linebreaker.BracketLineBreaker BracketLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.BinopLineBreaker BinopLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.CentralGlyphLineBreaker CentralGlyphLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.ExpSeqLineBreaker ExpSeqLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.FloatLineBreaker FloatLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.FunctionLineBreaker FunctionLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.IntegerLineBreaker IntegerLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.MultilineTextLineBreaker MultilineTextLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.NoBreakLineBreaker NoBreakLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.PowerLineBreaker PowerLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.ProcStmtLineBreaker ProcStmtLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.ProcLineBreaker ProcLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.ProductLineBreaker ProductLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.RationalLineBreaker RationalLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.ScientificNotationLineBreaker ScientificNotationLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.StringLineBreaker StringLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.SumLineBreaker SumLineBreaker}
 * {@link com.tallezo.client.prettyprinter.linebreaker.UnaryOperationLineBreaker UnaryOperationLineBreaker}
 * @see  com.tallezo.client.prettyprinter.linebreaker.SumLineBreaker SumLineBreaker
 */

public class DefaultLineBreaker implements LineBreaker {

	protected static final double LINEBREAKING_MINIMUM_CHARACTERS = 5.0;


	/**
	 * Call the overloaded linebreaking function.
	 * 
	 * @param source The entire dag which will need to be broken up
	 * @param rwidth The width available for each line.
	 * @return  Returns the root of the tree of LayoutBoxes
	 * associated with the broken dag.
	 */
	public LayoutBox startLinebreak(LayoutBox source, LayoutFormatter formatter, double rwidth) {
		// Sizes and origins must exist before any width test, because fitsOnLine and
		// findGoodBreakPoint read getWidth and getXorig.
		source.applyLayout();
		LineBreakLayoutBox lineBreakLayout = new LineBreakLayoutBox(formatter);
		// The top level is broken as optional, starting at offset (0,0).
		LayoutBox result = linebreak(source, lineBreakLayout, formatter, rwidth, false, 0.0, 0.0);
		// A row joins the row list only through finishCurrentRow, so without this call the last
		// partial row would be lost. A result of another type is returned unfinished.
		if (result instanceof LineBreakLayoutBox) {
			((LineBreakLayoutBox) result).finishCurrentRow(formatter);
		}
		// All rows are stacked only after every row has been collected.
		result.applyLayout();
		return result;
	}
	
	/**
	 * perform a generic linebreaking operation on this layout box and add it to the target.
	 * 
	 * @param source The line which may need to be broken.  This line is broken up and the associated
	 * LayoutBox structure is added to the output.
	 * @param target The default implementation uses this to receive the LayoutBox structure associated
	 * with the broken row.  It is often ignored.
	 * @param formatter A structure of variables describing font and layout settings
	 * @param forceLine This flag indicates whether the linebreaking operation is required or optional.  Linebreaking
	 * may not be a viable solution for some dags.
	 * @param xOffset This is the x-axis offset of the start of the line to be broken.
	 * @param yOffset This is the y-axis offset of the start of the line to be broken.
	 */
	public LayoutBox linebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean forceLine, double xOffset, double yOffset) {
		LineBreakLayoutBox rootBox = target;
		
		// The offsets collect each nested source's origin. Rows use only the y part, because x
		// placement comes from the row's running width.
		xOffset += source.getXorig();
		yOffset += source.getYorig();

		// each box represents an item in the dag which may need to be broken over
		// multiple rows.
		for(int j=0; j < source.numChildren(); j++) {
			LayoutBox child = source.getChild(j);
			// Null children are skipped without affecting the row.
			if(child != null) {
				// It seems general that if a single line could fit over the
				// screen, simply write it onto the current line and
				// state that performing a linebreak is voluntary.
				if(fitsOnLine(child, rootBox, rwidth) && !forceLine) {
					// A child that fits while breaking is optional is appended whole.
					rootBox.addChild(child, xOffset, yOffset);
				// In the case that the box does not fit within a single line, further
				// testing is required.
				} else if(!fitsOnLine(child, rootBox, rwidth) && !forceLine) {
					// if the linebreak is necessary and there is currently enough room to place
					// a meaningful unit onto the current line, do it so.  Otherwise
					// write it to the next line.
					// the statment is redundant.
					if(!forceLine && ! findGoodBreakPoint(child, rootBox, rwidth, 0) && rootBox.getCurrentLineWidth() > 0) {
						// No usable break point is left in the remaining width, so the child
						// starts on a fresh row (an empty first row is kept, not left blank).
						rootBox.finishCurrentRow(formatter);
						rootBox.createNewRow(formatter);
					}
					// This is tested again after the possible new row: the child may now fit
					// whole, and otherwise its own breaker splits it.
					if(fitsOnLine(child, rootBox, rwidth)) {
						rootBox.addChild(child, xOffset, yOffset);
					} else {
						nextLinebreak(child, rootBox, formatter, rwidth, false, xOffset, yOffset);						
					}
				// we are entering this call with the expectation that
				// a linebreak must occur.
				} else {
					// This is reached whenever forceLine is true: every child goes to its own
					// breaker regardless of fit, and the forced flag is not passed on.
					nextLinebreak(child, rootBox, formatter, rwidth, false, xOffset, yOffset);
				}
			}
		}
		return rootBox;
	}

	/**
	 * generically consider linebreaking the last box in the dag tree.
	 * @param source This is the box to be considered for linebreaking.
	 * @param target This is the rootBox
	 * @param rwidth The width remaining on the current line
	 * @param forceLine The behaviour will be different if the operation is mandatory or optional.
	 */
	public static void nextLinebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean forceLine, double xOffset, double yOffset) {
		if(source != null) {
			// The breaker comes from the ideal layout box, not the source. A source with no ideal
			// box or no breaker adds nothing to the target.
			LayoutBox ideal = source.getIdealLayoutBox();
			if(ideal != null) {
				LineBreaker linebreaker = ideal.getLineBreaker();
				// Bracket breakers are always continued with true, which BracketLineBreaker only
				// uses when it falls back to the default breaker.
				if(linebreaker instanceof BracketLineBreaker) {
					linebreaker.continueLinebreak(source, target, formatter, rwidth, true, xOffset, yOffset);
				} else if(linebreaker != null) {
					linebreaker.continueLinebreak(source, target, formatter, rwidth, forceLine, xOffset, yOffset);
				}
			}
		}
	}
	/**
	 * This method does not do anything but "fail gracefully" by calling the generic linebreaker.
	 * @param source This is the top level box of the dag.
	 * @param target The root of the linebreaking structure used to hold a single row.
	 * @param rwidth The width remaining on the current line.
	 * @param isVoluntary This particular assumption varies depending on the kind of linebreaking occurring.
	 */
	public void continueLinebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean isVoluntary, double xOffset, double yOffset) {
		// isVoluntary is passed through unchanged as forceLine.
		linebreak(source, target, formatter, rwidth, isVoluntary, xOffset, yOffset);
	}
	/**
	 * Write a row onto the current line, and trigger a newline operation.
	 * @param rootBox This is used as a container with multiple rows.
	 * @param currentLine This is the currentline which has filled up the amount
	 * of width alowed on one screen.
	 */
	public void finishRow(LayoutBox rootBox, LayoutBox currentLine, LayoutFormatter formatter) {
		// A zero-width spacer as tall as the row separator is placed above the line.
		LayoutBox rowSpacer = new DefaultLayoutBox();
		rowSpacer.setSize(0.0, formatter.getRowSeparator());
		rootBox.addChild(rowSpacer);
		rootBox.addChild(currentLine);
	}

	/**
     * Establish horizontal anchoring
     * @param box This is the parent box containing the horizontal row
     */
	public void addLRAnchors(LayoutBox box) {
        // n children get n-1 anchors, one per adjacent pair (indices 0 to n-2). Zero or one child
        // gets none.
        for(int i=0; i < box.numChildren()-1; i++) {
           box.addLayoutAnchor(LayoutAnchor.createLeftToRightAnchor(i));            
        }
	}

	/**
     * Establish vertical anchoring
     * @param box This is the parent box containing the vertical row
     */
	public void addTBAnchors(LayoutBox box) {
        for(int i=0; i < box.numChildren()-1; i++) {
           box.addLayoutAnchor(LayoutAnchor.createTopToBottomAnchor(i));             
        }
	}

	/**
	 * This method checks to see if a suitable breaking point exists in the line.  This method is recursive.
	 * @param box This is the top level box of the dag which has been determined to exceeds the available width.
	 * @param rootBox The root of the linebreaking structure
	 * @param rwidth The remaining width on the current line.
	 * @param startIndex The index of the child from which to start.
	 */
	public boolean findGoodBreakPoint(LayoutBox box, LineBreakLayoutBox rootBox, double rwidth, int startIndex) {
		// look for a legal linebreak point.  Start by considering the
		// operand layout box.
		boolean goodBreak = false;
		
		// A box that fits whole is itself an acceptable break point.
		if(fitsOnLine(box, rootBox, rwidth)) {
			goodBreak = true;
		} else {
			
			int size = box.numChildren();
			// simple children like strings and characters are not a linebreak point
			if(size > startIndex) {
				// Child x positions are measured relative to the first child searched.
				double baseOffset = box.getChild(startIndex).getXorig();

				for (int i=startIndex; i < size && !goodBreak; i++) {
					LayoutBox child = box.getChild(i);
					double xOffset = child.getXorig();

					// the width remaining
					double adjustedWidth = rwidth - (xOffset - baseOffset);
					// Example: rwidth 50 and a child starting 60 past the first give -10, so the
					// search stops and reports false.
					if (adjustedWidth < 0) {
						return goodBreak;
					} else {
					
						LineBreaker breaker = child.getLineBreaker();
						if(validLineBreakerForSearch(breaker)) {
							// The search recurses with the width left at this child's start, and
							// the first success ends the loop.
							goodBreak = breaker.findGoodBreakPoint(child, rootBox, adjustedWidth, 0);
						}
					}
				}
			}
		}
		return goodBreak;
	}
	
	/**
	 * Subclasses can override this to keep breakers out of the search; by default every breaker is
	 * accepted.
	 */
	public boolean validLineBreakerForSearch(LineBreaker breaker) {
		return true;
	}
		
	//============================================================================
	// Common width calculation functions
	//============================================================================
	public static double getCharacterBreakWidth(double rwidth, LayoutFormatter formatter) {
		return rwidth;
	}

	public static double getMinimumBreakWidth(double rwidth, LayoutFormatter formatter) {
		return rwidth;
	}
	//============================================================================
	// Common boolean fitsOnLine() variants
	//============================================================================
	public static boolean fitsOnLine(double rwidth, double minwidth) {
		return (rwidth < minwidth);
	}
	
	public static boolean fitsOnLine(LayoutBox target, LineBreakLayoutBox rootBox, double rwidth) {
		// The comparison is strict. With rwidth 100 and a row already 70 wide, a box 30 wide does
		// not fit.
		return (target.getWidth() + rootBox.getCurrentLineWidth() < rwidth);
	}


}// DefaultLineBreaker class
