package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableDataModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * This represents a cell of a math table; it looks like a ParagraphView in order
 * to support multiple lines.
 */
public class WmiMathTableCellView extends WmiParagraphView
{
	// If we should display a box around the Carray/Array on a display that doesn't support
	// the attributes
	private static final boolean DISPLAY_TABLE_BOX = false;

	// Alignments that we apply to the cell's children
	private Integer verticalAlignment = WmiMathTableView.ALIGN_STYLE_UNSET;
	private Integer horizontalAlignment = WmiMathTableView.ALIGN_STYLE_UNSET;


	// the number of rows this cell spans, default is 1
	private int rowSpan;


	// the number of columns this cell spans, default is 1
	private int columnSpan;

	/**
	 * Width at which lines are built. It is Integer.MAX_VALUE when linebreaking is off, when there
	 * is no table, or when the spanned columns have no positive width.
	 */
	private int cellBreakWidth;
	private int rowIndex;
	private int columnIndex;
	private ArrayList alignGroupAlignments;

	// the only child of the table cell
	private static final int CHILD_INDEX = 0;

	/**
	 * Constructor
	 *
	 * @param model our model
	 * @param docView our parent document view
	 */
	public WmiMathTableCellView(WmiModel model, WmiMathDocumentView docView)
	{
		super(model, docView);
		alignGroupAlignments = new ArrayList();
	}

	/**
	 * The default layout function for the view.  This assumes that this view will NOT be
	 * used in an alignment group.  If it is then layoutView(boolean, boolean) should explicitly
	 * be called with the second argument true.
	 *
	 */
    @Override
    public void layoutView() throws WmiNoReadAccessException
	{
		// The default pass breaks lines but never lays out alignment groups.
		layoutView(true);
	}

    /**
     * The width at which lines will be built inside the cell.
     */
    @Override
    public int getLinebreakWidth() {
        return cellBreakWidth;
    }

	/**
	 * Lines up each alignment group with the same group in the other cells of this column.
	 * maxAlignGroupWidths holds a left and right width per group at indices 2k and 2k+1. The table
	 * arrays must already be filled for this cell, the parent must be a row, the grandparent a
	 * table, and child 0 an inline view.
	 */
	public void layoutWithAlignment() throws WmiNoReadAccessException {
		WmiMathTableRowView row = (WmiMathTableRowView)this.getParentView();
		WmiMathTableView table = (WmiMathTableView)row.getParentView();
		ArrayList maxAlignGroupWidths = table.maxAlignGroupWidths[this.columnIndex];
		WmiInlineView inline = (WmiInlineView)getChild(CHILD_INDEX);
		WmiMathAlignGroupView groupView = (WmiMathAlignGroupView)WmiViewUtil.findFirstDescendantOfTag(inline, WmiModelTag.MATH_ALIGN_GROUP);
		int alignGroupOffset = 0;
		int alignGroupCounter = 0;
		while (groupView != null) {
			ArrayList alignGroupWidths = table.alignGroupWidths[this.rowIndex][this.columnIndex];
			WmiPositionedView view = (WmiPositionedView)groupView.getParentView();
			view.setHorizontalOffset(0);
			int leftMaxWidth = ((Integer)maxAlignGroupWidths.get(alignGroupCounter*2)).intValue();
			int rightMaxWidth = ((Integer)maxAlignGroupWidths.get(alignGroupCounter*2+1)).intValue();
			// The view after the group is shifted so this cell's left part ends where the widest
			// left part ends. For example, a column maximum of 30 and a left width of 20 gives an
			// offset of 10.
			int offset = leftMaxWidth - ((Integer)alignGroupWidths.get(alignGroupCounter*2)).intValue();
			WmiCompositeView parent = groupView.getParentView().getParentView();
			if (parent instanceof WmiPositionedView) {
				((WmiPositionedView)parent).setHorizontalOffset(0);
			}
			view = (WmiPositionedView)WmiViewUtil.findNextSibling(groupView);
			view.setHorizontalOffset(alignGroupOffset+offset);
			offset += view.getWidth();
			int childIndex = parent.indexOf(groupView.getParentView())+1;
			for (int i = childIndex; i < parent.getChildCount(); i++) {
				view = (WmiPositionedView)parent.getChild(i);
				// A sibling holding the next group ends this run; the next loop pass places that
				// run.
				if (WmiViewUtil.findFirstDescendantOfTag(view, WmiModelTag.MATH_ALIGN_GROUP) != null) {
					break;
				}
				view.setHorizontalOffset(alignGroupOffset+offset);
				offset += view.getWidth();
			}
			// Each group reserves its widest left plus widest right width, so later groups start
			// at the same x in every cell.
			alignGroupOffset += leftMaxWidth + rightMaxWidth;
			alignGroupCounter++;
			groupView = (WmiMathAlignGroupView)WmiViewUtil.findNextDescendantOfTag(inline, groupView, WmiModelTag.MATH_ALIGN_GROUP);
		}
	}

	/**
	 * Calculate the dimensions of the table cell.  Linebreaking is used only if requested.
	 * The width is taken as the maximum of all our child views' widths.
	 * If we contain one child which holds an alignment group view, then that child view will
	 * potentially be manually set up for horizontal positioning.
	 */
    public void layoutView(boolean linebreak) throws WmiNoReadAccessException
	{
		layoutView( linebreak, false );
	}

    /**
     * Spans are read before the allowed width is summed, because that sum depends on columnSpan.
     */
    public void layoutView(boolean linebreak, boolean alignment) throws WmiNoReadAccessException
	{
		if (isLayoutValid()) {
			return;
		}
		WmiMathTableDataAttributeSet attrs = (WmiMathTableDataAttributeSet)this.getModel().getAttributesForRead();
		getRowAlignment(attrs);
		getColumnAlignment(attrs);
		getRowSpan(attrs);
		getColumnSpan(attrs);
		getAlignGroupAlignments(attrs);
		WmiMathTableView table = getTableView();
		int allowedWidth = 0;
		if (table != null) {
			// Sums the maximum widths of every spanned column. For example, columnIndex 1 with
			// span 2 over widths 40 and 60 allows 100.
			for (int i = this.columnIndex; i < this.columnIndex + this.columnSpan; i++) {
				allowedWidth += table.getMaximumColumnWidth(i);
			}
		} else {
			allowedWidth = Integer.MAX_VALUE;
		}
		this.cellBreakWidth = ((allowedWidth <= 0) || !linebreak) ? Integer.MAX_VALUE : allowedWidth;
		super.layoutView();
		// The cell's width is taken again from the widest child after the superclass layout.
		this.width = 0;
		int size = this.getChildCount();
		for (int i = 0; i < size; i++) {
			WmiPositionedView child = (WmiPositionedView)this.getChild(i);
			if (child.getWidth() > this.width) {
				this.width = child.getWidth();
			}
		}
		this.adjustAlignment(this.width);
		// Alignment applies only to a single child that holds a group. The cell then takes the
		// column's full maximum width.
		if (size == 1 && alignment && findAlignmentElement() != null) {
			layoutWithAlignment();
			this.width = table.getMaximumColumnWidth(this.columnIndex);
		}
		if (table != null) {
			// Records this height so row and span layout can read it. A zero entry is how
			// adjustVerticalAlignment finds rows covered by a span.
			table.cellHeights[this.rowIndex][this.columnIndex] = this.height;
		}
		markValid(LAYOUT_VALIDITY);
		checkRepaint();
	}

	/**
	 * A method to find an alignment group somewhere in our subtree
	 *
	 * @return the WmiView subclass that may be aligning stuff
	 */
	private WmiView findAlignmentElement()
	{
		return WmiViewUtil.findFirstDescendantOfTag(this, WmiModelTag.MATH_ALIGN_GROUP);
	}

	/**
	 * Get the WmiMathTableView, which should be the grandparent, but be careful
	 * because the parent could also be null
	 */
	private WmiMathTableView getTableView()
	{
		WmiCompositeView parent = getParentView();
		WmiCompositeView grandParent = (parent != null) ? parent.getParentView() : null;

		return (grandParent instanceof WmiMathTableView) ? (WmiMathTableView)grandParent : null;
	}

	/**
	 * Get the WmiMathTableRowView, which should be the parent
	 */
	private WmiMathTableRowView getRowView()
	{
		WmiCompositeView parent = getParentView();
		return (parent instanceof WmiMathTableRowView) ? (WmiMathTableRowView)parent : null;
	}


	/**
	 * Draws the cell, skipping the cell that is overlapped by the label
	 */
    @Override
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds)
	{
		// Ask the row if your column is supposed to be skipped
		WmiMathTableRowView rowView = getRowView();

        WmiMathTableView tableView = getTableView();
		// When the table draws an overlapped label, data rows skip their cell on the label's side:
		// the first for left and the last for right.
		if ((tableView != null) && tableView.drawOverlappedLabel()) {
			if ( (rowView != null) && !rowView.isLabelRow() ) {
				if (tableView.getSide() == WmiMathTableView.LEFT_OVERLAP_SIDE) {
					if (rowView.indexOf(this) == 0) {
						return ;
					}
				} else if (tableView.getSide() == WmiMathTableView.RIGHT_OVERLAP_SIDE) {
					if (rowView.indexOf(this) == rowView.getChildCount()-1) {
						return ;
					}
				}
			}
		}

		super.draw(g, path, bounds);
	}

	/**
	 * Sets the width at which lines will be built inside the cell
	 */
	@Override
	public void setLinebreakWidth(int width)
	{
		cellBreakWidth = width;
	}

	/**
	 * Access the vertical alignment style enumeration for the cell
	 */
	public Integer getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * A little utility function, to get the vertical alignment attribute
	 */
	private void getRowAlignment(WmiMathTableDataAttributeSet attrs) {
		String alignment = "";
		if (attrs.getRowAlign() != null) {
			alignment = attrs.getRowAlign();
		}
		// An absent or unknown value leaves the previous alignment, which starts as
		// ALIGN_STYLE_UNSET. "baseline" is treated as center.
		if (alignment.equals("top")) {
			verticalAlignment = WmiMathTableView.ALIGN_STYLE_TOP;
		} else if (alignment.equals("bottom")) {
			verticalAlignment = WmiMathTableView.ALIGN_STYLE_BOTTOM;
		} else if (alignment.equals("center") || alignment.equals("baseline")) {
			verticalAlignment = WmiMathTableView.ALIGN_STYLE_CENTER;
		} else if (alignment.equals("axis")) {
			verticalAlignment = WmiMathTableView.ALIGN_STYLE_AXIS;
		}
	}

	/**
	 * Access the horizontal alignment style enumeration for the cell
	 */
	public Integer getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * A little utility function, to get the horizontal alignment attribute
	 */
	private void getColumnAlignment(WmiMathTableDataAttributeSet attrs) {
		String alignment = "";
		if (attrs.getColumnAlign() != null) {
			alignment = attrs.getColumnAlign();
		}
		WmiMathTableRowView row = this.getRowView();
		if (alignment.equals("left")) {
			horizontalAlignment = WmiMathTableView.ALIGN_STYLE_LEFT;
		} else if (alignment.equals("right")) {
			horizontalAlignment = WmiMathTableView.ALIGN_STYLE_RIGHT;
		} else if (alignment.equals("center")) {
			horizontalAlignment = WmiMathTableView.ALIGN_STYLE_CENTER;
		} else {
			// An unknown value in a label row aligns toward the label side: left for
			// LEFT_OVERLAP_SIDE, right otherwise.
			if (row != null && row.isLabelRow()) {
				WmiMathTableView table = getTableView();
				if (table != null) {
					if (table.getSide() == WmiMathTableView.LEFT_OVERLAP_SIDE) {
						horizontalAlignment = WmiMathTableView.ALIGN_STYLE_LEFT;
					} else {
						horizontalAlignment = WmiMathTableView.ALIGN_STYLE_RIGHT;
					}
				}
			}
		}
	}

	private void getAlignGroupAlignments(WmiMathTableDataAttributeSet attrs)	{
		alignGroupAlignments.clear();
		String alignment = "";
		if (attrs.getGroupAlign() != null) {
		   alignment = attrs.getGroupAlign();
		}
		// using space to split the string for multiple group align, e.g., "left center right", "left right left center"
		// each child may have different group align
		String[] s = alignment.split(" ");
		// Only the first getChildCount()+1 tokens are read. Empty tokens from repeated spaces add
		// nothing but still use up an index. An unrecognised token maps to
		// ALIGN_STYLE_DECIMALPOINT.
		for (int kid=0; kid<=this.getChildCount(); kid++) {
			if (kid<s.length && !s[kid].trim().equals("")) {
				String[] list = s[kid].split(" ");
				for (int i=0; i<list.length; i++) {
					if (list[i].equals("left")) {
						alignGroupAlignments.add(WmiMathTableView.ALIGN_STYLE_LEFT);
					} else if (list[i].equals("right")) {
						alignGroupAlignments.add(WmiMathTableView.ALIGN_STYLE_RIGHT);
					} else if (list[i].equals("center")) {
						alignGroupAlignments.add(WmiMathTableView.ALIGN_STYLE_CENTER);
					} else {
						// the default value
						alignGroupAlignments.add(WmiMathTableView.ALIGN_STYLE_DECIMALPOINT);
					}
				}
			}
		}
	}

	public ArrayList getAlignmentGroupAlignments() {
		return alignGroupAlignments;
	}

	public void setCellIndex(int row, int column) {
		// Layout is invalidated only when the position really changes.
		if (row != this.rowIndex || column != this.columnIndex) {
			this.rowIndex = row;
			this.columnIndex = column;
 		    this.markInvalid(LAYOUT_VALIDITY);
		}
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	public int getColumnIndex() {
		return this.columnIndex;
	}

    public void adjustVerticalAlignment(WmiMathTableView table, WmiMathTableRowView row) {
        boolean useRowSpan = false;
        int rowIndex = table.indexOf(row);
        int accumOffs = table.getMaximumRowHeight(rowIndex);
        int colIndex = table.getColumnIndex(rowIndex, row.indexOf(this));
        if (++rowIndex < table.getChildCount()) {
            // Rows below whose cell height in this column is 0 count as spanned. Their heights and
            // the spacing before each are added. For example, rows of 20 and 30 with spacing 5
            // give 55.
            while (rowIndex < table.getChildCount() && (table.getCellHeight(rowIndex, colIndex) == 0)) {
                useRowSpan = true;
                accumOffs += table.getMaximumRowHeight(rowIndex) + table.getRowSpacing(rowIndex - 1);
                rowIndex++;
            }
        }

        if (this.verticalAlignment == WmiMathTableView.ALIGN_STYLE_TOP) {
            this.setVerticalOffset(0);
        } else if (this.verticalAlignment == WmiMathTableView.ALIGN_STYLE_BOTTOM) {
            if (useRowSpan) {
               this.setVerticalOffset(accumOffs - this.getHeight());
            }
            else {
               this.setVerticalOffset(row.getMaxHeight() - this.getHeight());
            }
        } else if (this.verticalAlignment == WmiMathTableView.ALIGN_STYLE_CENTER && !useRowSpan) {
            WmiPositionedView child = (WmiPositionedView)this.getChild(CHILD_INDEX);
            if (child.getBaseline() < row.getMaxBaseline()) {
                this.setVerticalOffset(row.getMaxBaseline() - child.getBaseline());
            }
        } else if (this.verticalAlignment == WmiMathTableView.ALIGN_STYLE_AXIS || useRowSpan) {
            if (useRowSpan) {
                this.setVerticalOffset((accumOffs - this.getHeight()) / 2);
            }
            else {
                this.setVerticalOffset((row.getMaxHeight() - this.getHeight()) / 2);
            }
        }
    }

	private void getRowSpan(WmiMathTableDataAttributeSet attrs) {
		// A missing attribute means a span of 1.
		rowSpan = (attrs.getRowSpan() != null) ? attrs.getRowSpan().intValue() : 1;
	}

    /**
     * @return  how many rows this cell spans
     */
    public int getRowSpan() {
        // A non-positive span is read again from the model. If reading fails, it is logged and the
        // stored value, possibly 0, is returned.
        if (rowSpan > 0) {
            return rowSpan;
        }

        try {
            WmiMathTableDataModel model = (WmiMathTableDataModel) getModel();
            WmiMathTableDataAttributeSet attrs = (WmiMathTableDataAttributeSet) model.getAttributesForRead();
            getRowSpan(attrs);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        return rowSpan;
    }

	private void getColumnSpan(WmiMathTableDataAttributeSet attrs) {
		columnSpan = (attrs.getColumnSpan() != null) ? attrs.getColumnSpan().intValue() : 1;
	}


    /**
     * @return how many columns this cell spans
     */
    public int getColumnSpan() {
        // A non-positive span is read again from the model. If reading fails, it is logged and the
        // stored value, possibly 0, is returned.
        if (columnSpan > 0) {
            return columnSpan;
        }

        try {
            WmiMathTableDataModel model = (WmiMathTableDataModel) getModel();
            WmiMathTableDataAttributeSet attrs = (WmiMathTableDataAttributeSet) model.getAttributesForRead();
            getColumnSpan(attrs);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        return columnSpan;
    }
}
