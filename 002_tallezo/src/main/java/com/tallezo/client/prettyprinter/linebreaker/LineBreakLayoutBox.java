package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.AbstractBranchLayoutBox;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutPoint;
import com.tallezo.client.prettyprinter.LayoutSwitchBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.IndentSelectionData;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * LineBreakLayoutBox is a variant of the DagTreeNode used by the PrettyPrinter.  However, rather than having children, it contains rows.  The rows
 * are implemented as LineBrokenRows, each of which can have children.  This class implements a hybrid between array and tree-based traversal, where
 * the array references point to an arrayList.
 *
 */
public class LineBreakLayoutBox extends DefaultLayoutBox {
	/**
	 * Finished rows alternate with spacer boxes; the current row is added only by
	 * finishCurrentRow.
	 */
	protected ArrayList childRows;  // a list of rows
	protected LineBrokenRow currentRow;		// the current line
	
	/**
	 * createNewRow does not reset these two, so they reach across every row added so far.
	 */
	protected LayoutBox firstChild = null;  // first child in the row
	protected LayoutBox lastChild = null;  // last child in the row
	protected LayoutFormatter formatter = null; // the formatter for this tree structure
	
	protected double procWidth = 0.0;  // how wide the procedure is
	
	protected double currentBaseline = 0.0; // the baseline for the current row
	
	
	public static int LEFT = 0;
	public static int RIGHT = 1;
	
	/**
	 * The traditional constructor
	 * @param f is the formatter which stores a set of instructions
	 */
	public LineBreakLayoutBox(LayoutFormatter f) {
		super();
		this.formatter = f;
		// The first row gets neither an indent nor IndentSelectionData, unlike rows from
		// createNewRow(LayoutFormatter).
		this.childRows = new ArrayList();
		// the current row starts as a LineBrokenRow
		this.currentRow = new LineBrokenRow();

	}
	
	/**
	 * A generic function for adding children
	 * @param child This is the box to add to the row.
	 */
	public void addChild(LayoutBox child) {
		this.addChild(child, 0.0, 0.0);
	}

	/**
	 * A more specific function for adding children, which specifies a baseline.
	 * @param child The box to add to the row
	 * @param xOffset The x-offset for the row
	 * @param yOffset The y-offset for the row
	 */
	public void addChild(LayoutBox child, double xOffset, double yOffset) {
		// This code is here to handle a specific problem with procedure lines breaking in the wrong place
		// In short, in order to make the procedures look good, we ensure the former bullet is the last
		// thing on a row.  All statements should be standalone items be in procedures.
		int type = -4;
		// A type of -4 means no notation type was found. Only the box itself and its first child
		// are examined.
		if(child instanceof NotationLayoutBox) {
			NotationLayoutBox nchild = (NotationLayoutBox)child;
			type = nchild.getType();
		} else if(child.numChildren() > 0) {
			LayoutBox nchild = child.getChild(0);
			if(nchild instanceof NotationLayoutBox) {
				// we might need to check for multiple levels
				type = ((NotationLayoutBox)nchild).getType();
			}
		}

		
		// For the listed notation types, when the row holds exactly one box, that box is dropped
		// and, if the proc count exceeds 1, replaced by a proc-level indent.
		if(type != -4 && 
		   (type == NotationLayoutBox.NB_ENDPROC || type == NotationLayoutBox.NB_ENDIF || type == NotationLayoutBox.NB_ELSE || type == NotationLayoutBox.NB_ELSEIF || type == NotationLayoutBox.NB_ENDDO || type == NotationLayoutBox.NB_CATCH
			|| type == NotationLayoutBox.NB_FINALLY || type == NotationLayoutBox.NB_ENDTRY || type == NotationLayoutBox.NB_ENDMODULE) &&
			this.currentRow.numChildren() == 1) {
			this.currentRow.removeChild(this.currentRow.numChildren() - 1);
			if(this.formatter.getProcCount() > 1) {
				addIndentChild(formatter, this.formatter.getProcCount() - 1);
			}
			// If the indent was added, firstChild now refers to it.
			this.firstChild = this.currentRow.getChild(this.currentRow.numChildren() - 1);
		}

		// firstChild keeps the first box ever added, and lastChild is always the newest.
		this.firstChild = (this.firstChild == null) ? child : this.firstChild;
		this.lastChild = child;
		// The row places the child at its running width, so xOffset has no effect on placement;
		// only yOffset is used.
		this.currentRow.addChild(child, xOffset, yOffset);
		// The baseline is the largest baseline in the current row; createNewRow resets it to 0.
		this.currentBaseline = Math.max(this.currentBaseline, child.getBaseline());
	}

	/**
	 * Return the first child for the current row.
	 * @return The first child
	 */
	public LayoutBox getFirstChild() {
		return firstChild;
	}

	/**
	 * Return the last child for the current row.
	 * @return The last child
	 */
	public LayoutBox getLastChild() {
		return lastChild;
	}

	/**
	 * Count the total number of justified rows contained in this structure.
	 * @return The total number of rows.
	 */
	public int numChildren() {
		// This counts finished rows and spacers, not the row still being filled.
		return childRows.size();
	}

	/**
	 * Return the current row a type of LineBrokenRow.
	 * @return The current, newly minted row.
	 */
	public LayoutBox getCurrentRow() {
		return currentRow;
	}

	/**
	 * Return the baseline associated with this row
	 * @return The baseline for the row
	 */
	public double getCurrentBaseline() {
		return this.currentBaseline;
	}
	/**
	 * Return the SelectionData object assigned to this LayoutBox if this box is its own
	 * ideal layout box.  Otherwise the ideal box's selection data is returned.
	 * @return SelectionData The SelectionData object.
	 */
	public SelectionData getSelectionData() {
		SelectionData data = null;
		if (getIdealLayoutBox() == this) {
			data = super.getSelectionData();
		} else {
			data = getIdealLayoutBox().getSelectionData();
		}
		return data;
	}
	/**
	 * Indicate whether this container actually contains any rows of data.
	 * @return True if this structure contains rows.
	 */
	public boolean hasChildren() {
		return !childRows.isEmpty();
	}
	/**
	 * Return an iterator over the children rows.
	 * @return childcollection iterator.
	 */
	public Iterator getChildren() {
		return childRows.iterator();
	}
	/**
	 * Return the arraylist of rows.
	 * @return ArrayList The arraylist of rows.
	 */
	public ArrayList getChildArray() {
		// This returns the live list, so changes made by callers alter the rows.
		return childRows;
	}
	/**
	 * Set the width of the current procedure.  It is used in defining
	 * the alignment of wrapped lines in procedures
	 * @param rwidth The width of the procedure line
	 */
	public void setProcWidth(double rwidth) {
		procWidth = rwidth;
	}
	
	/**
	 * Retrieve the value of the procedure width for the current depth.
	 * @return the width that the procedure takes up
	 */
	public double getProcWidth() {
		return procWidth;
	}

	/**
	 * Create a new row and assign it a fresh SelectionData Object.
	 * This linebreakLayoutBox object is then used to store an
	 * accumulating collection of rows which have been broken
	 * off of the total.
	 */
	public void createNewRow(LayoutFormatter formatter) {
		this.currentBaseline = 0.0;
		this.currentRow = new LineBrokenRow();
		// every time new selection data is created, assign it to the
		// row to which it belongs.
		IndentSelectionData sd = new IndentSelectionData();
		// LineBrokenRow ignores setSelectionData, so sd is not stored on the row.
		this.currentRow.setSelectionData(sd);

		// add padding space
		int numLevels = formatter.getProcCount();
		// The indent is proc count times the column separator; for example, 3 levels with
		// separator 10 give 30.
		if(formatter.isInProc() || (numLevels != 0)) {
			int indentAmount = 0;

			for(int i=0; i < numLevels; i++) {
				indentAmount += formatter.getColumnSeparator();
			}

			// wrap the indent so it stays within the procedure width
		    while (procWidth > 0 && indentAmount > procWidth) {
		        indentAmount = (int)(indentAmount - procWidth);
		    }
			
			// A zero indent adds no box.
			if(indentAmount > 0) {
				addIndentChild(indentAmount);
				sd.setNumIndents(1);
			}
		} else {
			// Outside any procedure, wrapped rows get one column-separator indent.
			addIndentChild(formatter, 1);
			sd.setNumIndents(1);
		}
	}

	/**
	 * A fast way to create a simple row.
	 */
	public void createNewRow() {
		// The row gets no indent and no selection data.
		this.currentBaseline = 0.0;
		this.currentRow = new LineBrokenRow();
	}

	/**
	 * Create an indentLayout object for anchoring.
	 *
	 *@param numIndents This is the number of indents
	 */
	public void addIndentChild(LayoutFormatter f, int numIndents) {
		// just add a box with some width to it
	    LayoutBox procIndent = new IndentLayoutBox();
        // The width is numIndents times the column separator. Zero height keeps it out of the
        // row's vertical extent in computeSize.
        procIndent.setSize(numIndents*f.getColumnSeparator(), 0);
        
        // The indent is placed at the row's current width.
        this.currentRow.addChild(procIndent, 0, 0);
        if(this.currentRow.getSelectionData() instanceof IndentSelectionData) {
        	IndentSelectionData sd = (IndentSelectionData)this.currentRow.getSelectionData();
        	sd.setNumIndents(sd.getNumIndents()+ 1);
        }

	}

	/**
	 * Create an indentLayout object for anchoring.
	 *
	 *@param indentSize This is the width of the indent
	 */
	public void addIndentChild(double indentSize)
	{
		LayoutBox procIndent = new IndentLayoutBox();
        procIndent.setSize(indentSize, 0);
		this.currentRow.addChild(procIndent);
	}
	
	/**
	 * Add the current row to the total collection, followed by an
	 * indentLayoutBox used as a row spacer.
	 */
	public void finishCurrentRow(LayoutFormatter formatter) {
		// This does not start a new row, so callers pair it with createNewRow; otherwise the same
		// row object would be added twice.
		childRows.add(this.currentRow);
		// After the add the count is at least 1, so a spacer always follows the row.
		if(this.numChildren() != 0) {
			LayoutBox rowSpacer = new IndentLayoutBox();
			// height should never be below 1.  if it is, bump it up by one point.
			double height = 0.5 * formatter.getRowSeparator();
			// any inline linebreak shoiuld show a different behaviour
			if(height < 1.0 && !formatter.isInProc()) {
				height += 1.0;
			}
			rowSpacer.setSize(0.0, height);
			
			childRows.add(rowSpacer);
		}
	}

	/**
	 * Add the current row to the total collection
	 */
	public void finishCurrentRow() {
		// No spacer is added here.
		childRows.add(this.currentRow);
	}
	
	/**
	 * Accessor method for the width of the current row
	 * @return Return the currentLine width.  Not very tricky.
	 */
	public double getCurrentLineWidth() {
		// This is the sum of child widths in the current row only.
		return currentRow.getLineWidth();
	}
	
	/**
	 * Return a particular row of the justifcation.
	 * @param index An integer offset for the row
	 */
	public LayoutBox getChild(int index) {
		// An out-of-range index gives null rather than an exception.
		LayoutBox child = null;
		if(index >= 0 && index < childRows.size()) {
			child = (LayoutBox)childRows.get(index);
		}
		return child;
	}

	/**
	 * Take the value determined by the calculation and apply it to the layout of local tree.
	 */
	public void applyLayout() {
		// Rows are stacked downward from y 0, so the height is the sum of row heights and the
		// width is that of the widest row.
		double height = 0.0;
		double width = 0.0;
		// iterate over each row and concatenate the width and heights
		Iterator cIt = this.childRows.iterator();
		while(cIt.hasNext()){
			LayoutBox row = (LayoutBox)cIt.next();
			if(row instanceof LineBrokenRow) {
				((LineBrokenRow)row).applyLayout();
			}
			width = Math.max(row.getWidth(), width);
			row.setOrigin(0.0, height);
			height += row.getHeight();
		}
		this.setSize(width, height);
		this.setOrigin(0.0, 0.0);
	}

	
	/**
	 * Blank method which appears mandatory.
	 */
	public void computeSize() {
	}

	/**
	 * Class to embody a single row in the general episode.
	 */
	public static class LineBrokenRow extends AbstractBranchLayoutBox {
		/**
		 * All rows share this single selection data object.
		 */
		private static final SelectionData sd = new StandardSelectionData(SelectionData.SUBSELECTABLE);
		/**
		 * This is the sum of child widths, and it also serves as the x origin of the next child
		 * added.
		 */
		protected double lineWidth = 0.0;

		/**
		 * Default constructor for the LineBrokenRow inner-class.
		 */
		public LineBrokenRow() {
		}
		
		public double getLineWidth() {
			return lineWidth;
		}
		
		public void addLineWidth(double width) {
			this.lineWidth += width;
		}


		public void addChild(LayoutBox child) {
			this.addChild(child, 0.0, 0.0);
		}
		//======================================================
		// Overridden methods
		//======================================================
		public void removeChild(int index) {
			LayoutBox child = super.getChild(index);
			// lineWidth stays equal to the sum of remaining widths; later children keep their x
			// origins.
			lineWidth -= child.getWidth();
			super.removeChild(index);
		}

		/**
		 * Adds a new child to the row of this LayoutBox.
		 *
		 * @param child The box to be added as a child of the LayoutBox.
		 */
		public void addChild(LayoutBox child, double xOffset, double yOffset) {
			// The child is placed at the current lineWidth, and xOffset is not used.
			LineBrokenRowBox box = new LineBrokenRowBox(child, lineWidth, yOffset);
			super.addChild(box);
			this.addLineWidth(child.getWidth());
			this.validate(false);
		}

		/**
		 * Initialize the layout calculation for this LayoutBox.
		 */
		public void applyLayout() {
			// the width/height boxes are uninitialized until this routine
			// starts
			this.computeSize();
		}

		/**
		 * Not used in the LineBrokenRow concatenation process.
		 */
		public void addLayoutAnchor(LayoutAnchor a) {
		}

		/**
		 * This is the size is the plain old concatenation type.
		 */
		public void computeSize() {
			int i = 0;
			int numChildren = this.numChildren();
			double top = 0.0;
			double bottom = 0.0;

			double height = 0.0;
			double maxTop = 0.0;
			double minBottom = 0.0;
			boolean assigned = false; // indicates whethert there
                                // are any children with height
			LayoutBox child = null;

			// determine the min and max values for the top and bottom
			// of a row
			for (i = 0; i < numChildren; i++) {
				child = this.getChild(i);
				bottom = child.getYorig();
				height = child.getHeight();
				top = bottom + height;

				// Zero-height children, such as indent boxes, do not affect the vertical extent.
				if (height > 0.0) {
					if (bottom < minBottom || !assigned) {
						minBottom = bottom;
					}
					if (top > maxTop || !assigned) {
						maxTop = top;
					}
					assigned = true;
				}
			}

			// bottom up traversal of the tree, aligning each item
			if (minBottom != 0.0) {
				// All children are shifted so the lowest bottom lands at y 0. For example, a span
				// of -3 to 7 becomes 0 to 10, height 10.
				LayoutPoint offset = new LayoutPoint(0.0, -minBottom);
				for (i = 0; i < numChildren; i++) {
					super.getChild(i).translateOrigin(offset);
				}
				maxTop = maxTop - minBottom;
			}
			// The width is the running lineWidth, not a measured extent.
			this.setSize(this.lineWidth, maxTop);
			this.setOrigin(0.0, 0.0);
		}

		/**
		 * For some reason this routine is called.  It should not be but it is required.
		 */
		public Iterator getAnchors() {
			// Callers receive null, not an empty iterator.
			return null;
		}

		/**
		 * Return the Selectiondata associated with this LayoutBox.
		 * @return The SelectionData object associated with this LayoutBox.
		 */
		public SelectionData getSelectionData() {
			return LineBrokenRow.sd;
		}

		/**
		 * This overriden method overrides the method used for setting the
		 * SelectionData object associated with this LayoutBox and ignores it.
		 *
		 * @param selectionData The SelectionData object to set.
		 */
		public void setSelectionData(SelectionData selectionData) {
			// this method should not be called on a LineBrokenRow.
		}
		/**
		 * Simple String override
		 * @return String identifying this class.
		 */
		public String toString() {
			return "LineBreakLayoutBox";	
		}
	}

	/**
	 * Specific overriden class here to pass selection data up a dag tree
	 * far just far enough.
	 */
	
	public static class LineBrokenRowBox extends AbstractBranchLayoutBox {
		private static SelectionData selectionData = null;
		
		/**
		 * Wrap a child box, positioning this box at the given offset.
		 *
		 *@param child This is the LayoutBox which is to become a child of this box.
		 *@param xOffset indicate the amount of white space required to apply.
		 *@param yOffset the vertical offset of the row
		 */
		public LineBrokenRowBox(LayoutBox child, double xOffset, double yOffset) {
			// A switch box is replaced by its inner box, which takes over the switch box's origin.
			if(child instanceof LayoutSwitchBox) {
				double xOrigin = child.getXorig();
				double yOrigin = child.getYorig();
				child = ((LayoutSwitchBox)child).getChildBox();
				child.setOrigin(xOrigin, yOrigin);
			}
			// The child's y origin moves onto the wrapper, and the child is reset to (0,0), so it
			// is positioned only through this box.
			double childOrigin = child.getYorig();
			super.addChild(child);
			// Example: xOffset 40, yOffset 2 and child y 3 place the wrapper at (40, 5).
			this.setOrigin(xOffset, yOffset + childOrigin);
			this.setSize(child.getWidth(), child.getHeight());
			child.setOrigin(0.0, 0.0);
		}
		
		/**
		 * Return the selection boxes of the wrapped child.
		 */
		public List getSelectionBoxes() {
			LayoutBox lb = super.getChild(0);
			return lb.getSelectionBoxes();
		}

		public LayoutBox getPairEndPointBox() {
			return super.getChild(0).getPairEndPointBox();
		}

		public void setPairEndPointBox(LayoutBox box) {
			super.getChild(0).setPairEndPointBox(box);
		}

		/**
		 * No idea why this function would be called
		 * @return Iterator this doesn't even work.
		 */
		public Iterator getAnchors() {
			// Callers receive null, not an empty iterator.
			return null;
		}
		/**
		 * Return the dag of the wrapped child.
		 * @return the dag belonging to the child
		 */
		public Dag getDag() {
			Dag dag = null;
			LayoutBox child = null;
			if((child = super.getChild(0)) != null) {
				dag = child.getDag();
			}
			return dag;
		}
		/**
		 * return the standard SelectionData for any of the
		 * LayoutBoxes which compose a LineBreakedRow
		 * @return the SelectionData object associated with the child
		 */
		public SelectionData getSelectionData() {
			SelectionData sd = null;
			LayoutBox child = null;
			if((child = super.getChild(0)) != null) {
				sd = child.getSelectionData();
			}
			return sd;
		}

		/**
		 * Setting the selection data is ignored.
		 */
		public void setSelectionData(SelectionData selectionData) {
			// setting the selection data of a LineBrokenRowBox
			// counts as a NO-OP.
		}
		
		/**
		 * A LineBrokenRowBox has no anchors of its own.
		 */
		public void addLayoutAnchor(LayoutAnchor a) {
			// a LineBrokenRow does not need anchoring
		}

		public void applyLayout() {
			// these shouldn't ever be called
		}

		public void computeSize() {
			// these shouldn't ever be called
		}
		/**
		 * Print a simple string representation of this object to allow debugging
		 * @return String representation of this box.
		 */
		public String toString() {
			return "row-box";
		}
	}
	
	/**
	 * This inner class is used to signal an indent level is desired,
	 * maintaining the indentation level of wrapped lines using an
	 * abstract size.
	 */
	public static class IndentLayoutBox extends DefaultLayoutBox {
	}


}// LineBreakLayoutBox class
