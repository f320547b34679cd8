/*
 * Lays out and paints a math table whose children are row views holding cell views. layoutView
 * rebuilds the per-layout arrays and lists and parses the table attributes into per-row and
 * per-column entries. It then measures every cell into cellWidths and cellHeights and derives
 * column widths, either from the columnwidth, width, fit and equal-column rules or, when alignment
 * elements are present, from align-group widths. Cells wider than their column are laid out again
 * with line breaking, and the rows are stacked top to bottom with row and frame spacing; draw
 * paints the frame and row lines from the same data before the children. doImplicitLinebreak
 * breaks an oversized table by replacing a bracketed matrix with an inline list, or by resizing
 * the table and splitting the paragraph after it.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiDimensionUnit;
import com.tallezo.mathdoc.model.math.WmiMathAlignGroupModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignGroupModel.WmiMathAlignGroupAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableDataModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableLabeledRowModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.view.WmiCellView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Children are cast to WmiMathTableRowView and their children to WmiMathTableCellView throughout,
 * so any other child type fails with a ClassCastException during layout or drawing.
 */
public class WmiMathTableView extends WmiLinebrokenView
{

	/**
	 * Font attributes of the enclosing math wrapper, passed to every em and ex conversion to
	 * pixels; this stays null if reading the wrapper failed in the constructor.
	 */
	private WmiFontAttributeSet fontAttributes;

	/**
	 * Pixel width of each column, reallocated per layout; it is first filled from measured cells
	 * and then overwritten by columnwidth, fit, fixed-table, equal-column or alignment-group
	 * rules.
	 */
	private int[] columnMaxWidth;

	/**
	 * Tallest cell height per row, filled by calculateMaxRowHeights from cellHeights; it is
	 * reallocated at zero on each layout.
	 */
	private int[] rowMaxHeight;

	/**
	 * Measured widths indexed [row][column], with -1 marking a slot no cell wrote. Slots covered
	 * by a column-spanning cell keep -1, while slots under a row-spanning cell from above receive
	 * the width of the previous cell in that row.
	 */
	private int[][] cellWidths;

	/**
	 * Heights indexed [row][column], with -1 where nothing was written; a column-spanning cell
	 * writes its height into every column it covers, and slots covered by a row span from above
	 * stay -1.
	 */
	public int[][] cellHeights;

	/**
	 * Column count of the widest row, summing each cell's column span; it sizes every per-column
	 * array.
	 */
	private int maxColumnCount;

	/**
	 * When the table width is not auto, calculateMaxColumnWidths presets this to the table width
	 * minus both horizontal frame spacings, but layoutView then resets it to 0 and takes the
	 * widest laid-out row.
	 */
	private int maxRowWidth = 0;

	/**
	 * Zoom percentage applied to every converted dimension as value * zoomFactor / 100, so 10
	 * pixels at 150 becomes 15.
	 */
	private int zoomFactor;

	/**
	 * When set, calculateMaxColumnWidths uses Integer.MAX_VALUE as the table width, so the
	 * preferred width never exceeds it and no fit shrinking happens.
	 */
	private boolean dontLineBreakCells = false;

	/**
	 * Styles are compared with == and !=, so only the LINE_STYLE_* constant instances may be
	 * stored here, not equal Integers from elsewhere.
	 */
	private Integer frameStyle = LINE_STYLE_NONE; //frame attributes

	/**
	 * One style per gap between rows; entry i is the line drawn below row i.
	 */
	private ArrayList rowlineStyles = new ArrayList();

	/**
	 * Pixel spacing per gap between rows; entry i sits between rows i and i+1.
	 */
	private ArrayList rowSpacing = new ArrayList();

	/**
	 * One vertical alignment constant per row.
	 */
	private ArrayList rowAlignments = new ArrayList();

	/**
	 * One line style per column.
	 */
	private ArrayList columnlineStyles = new ArrayList();

	/**
	 * Pixel spacing per gap between columns, so it holds maxColumnCount - 1 entries.
	 */
	private ArrayList columnSpacing = new ArrayList();

	/**
	 * One horizontal alignment per column, with the label column forced to left or right.
	 */
	private ArrayList columnAlignments = new ArrayList();

	/**
	 * One list per brace group of the groupalign attribute, indexed by column, each holding
	 * ALIGN_STYLE_* values for that column's groups.
	 */
	private ArrayList alignGroupAlignments = new ArrayList();

	// Spacing style importantly has space at the edges in which the
	// frame will be drawn.
	private int frameSpacing[] = new int[2];

	/**
	 * Selects how adjustAlignment places the table's baseline; compared by identity against the
	 * ALIGN_STYLE_* constants.
	 */
	private Integer alignStyle = ALIGN_STYLE_AXIS;

	/**
	 * One-based row used by top and bottom alignment; 0 makes both use offset 0 and height 0.
	 */
	private int alignRow = 0;

	/**
	 * Copied from the equalrows and equalcolumns attributes on each layout.
	 */
	private boolean useEqualRows = false, //equal rows and columns attributes
	useEqualColumns = false;

	/**
	 * Raw width attribute: "auto", a percentage such as "50%", or a dimension converted by
	 * calculateTableWidth.
	 */
	private String tableWidth = ""; //width attributes

	/**
	 * Per column either a String ("auto", "fit" or "N%") or an Integer pixel width, as produced by
	 * getColumnWidth.
	 */
	private ArrayList columnWidth = new ArrayList();

	/**
	 * Set by checkForLabeledRow when any row is a labeled row view; that method only sets it and
	 * never clears it.
	 */
	private boolean containsLabeledRow = false; // labeled row attribute

	/**
	 * One of the four side constants, compared by identity.
	 */
	private Integer side = RIGHT_SIDE; // side attribute

	/**
	 * Pixels added to each label-column cell width during measurement.
	 */
	private int minLabelSpacing = 0;

	/**
	 * Set by linebreakCells when any cell was laid out again with line breaking; overlap label
	 * rows are laid out and drawn only while this is true.
	 */
	public boolean cellLinebroken = false;

	// stores the maximum number of alignment groups in a column.
	private int[] maxAlignGroupCount = null;

	// stores the widths on either side of the alignment point for the
	// alignment groups in each cell.
	public ArrayList[][] alignGroupWidths;

	// stores the maximum alignment width for alignments groups
	// in a column.
	public ArrayList[] maxAlignGroupWidths;

	/**
	 * Constructor
	 */
	public WmiMathTableView(WmiModel model, WmiMathDocumentView docView)
	{
		// The initial break width comes from the document view; getBreakWidth later refines it
		// from the enclosing cell.
		super(model, docView, docView.getBreakWidth());
		WmiMathDocumentView topView = getDocumentView();
		// Without a document view the zoom defaults to 100, meaning no scaling.
		this.zoomFactor = (topView != null) ? topView.getZoomFactor() : 100;
		try {
			// Font attributes come from the nearest MATH ancestor model; without one, a fresh
			// default attribute set is used.
			WmiMathWrapperModel wrapper = (WmiMathWrapperModel) WmiModelUtil.findAncestorOfTag(model,
					WmiModelTag.MATH);
			if (wrapper != null) {
				this.fontAttributes = (WmiFontAttributeSet) wrapper.getAttributesForRead();
			} else {
				this.fontAttributes = new WmiFontAttributeSet();
			}
		} catch (WmiNoReadAccessException e) {
			// On a read failure the error is only logged, and fontAttributes stays null for every
			// later dimension conversion.
			WmiErrorLog.log(e);
		}
	}

	/**
	 * Returns true if this table is within matrix delimiters.
	 */
	public boolean isMatrix() throws WmiNoReadAccessException
	{
		boolean isMatrix = false;
		// Nearest fenced ancestor view, or null when the table is not inside a fence.
		WmiFencedView fencedView = (WmiFencedView) (WmiViewUtil.findAncestorOfTag(this, WmiModelTag.MATH_FENCED) != null ? WmiViewUtil
				.findAncestorOfTag(this, WmiModelTag.MATH_FENCED)
				: null);
		if (fencedView != null) {
			WmiMathFencedModel fencedModel = (WmiMathFencedModel) fencedView.getModel();
			WmiMathTokenModel leftModel = (WmiMathTokenModel) fencedModel.getModelForLeft();
			WmiMathTokenModel rightModel = (WmiMathTokenModel) fencedModel.getModelForRight();
			// Only fences whose left and right tokens are exactly "[" and "]" count, so a table in
			// parentheses is not a matrix.
			if (leftModel.getTokenContents().equals("[") && rightModel.getTokenContents().equals("]")) {
				isMatrix = true;
			}
		}
		if (!isMatrix) {
			// Fallback for brackets written as operators: the parent inline view, or the
			// grandparent when that is also inline, must have exactly three children with "[" at
			// index 0 and "]" at index 2; only the else branch sets the flag.
			WmiCompositeView parentView = this.getParentView();
			if (parentView instanceof WmiMathInlineView) {
				WmiCompositeView grandParentView = parentView.getParentView();
				parentView = grandParentView instanceof WmiMathInlineView ? grandParentView : parentView;
				if (!(parentView instanceof WmiMathInlineView) || parentView.getChildCount() != 3
						|| !(parentView.getChild(0) instanceof WmiMathOperatorView)
						|| !((WmiMathOperatorView) parentView.getChild(0)).getText().equals("[")
						|| !(parentView.getChild(2) instanceof WmiMathOperatorView)
						|| !((WmiMathOperatorView) parentView.getChild(2)).getText().equals("]")) {
				} else {
					isMatrix = true;
				}
			}
		}
		return isMatrix;
	}

	/**
	 * For labels on an overlap side, inserts an extra label row above or below each labeled row,
	 * holding a copy of the label cell padded with empty cells.
	 */
	protected void initializeView(WmiCompositeModel model) throws WmiNoReadAccessException
	{
		// Children must exist before label rows are inserted among them.
		super.initializeView(model);

		WmiMathTableModel table = (WmiMathTableModel) model;
		WmiMathTableAttributeSet attrs = (WmiMathTableAttributeSet) table.getAttributesForRead();
		// Nothing is added unless the table has a labeled row and its side is "leftoverlap" or
		// "rightoverlap".
		if (!table.containsLabeledRow() || !attrs.getSide().endsWith("overlap"))
			return;
		else {
			int childCount = this.getChildCount();
			for (int i = 0; i < childCount; i++) {
				WmiMathTableRowView rowView = (WmiMathTableRowView) this.getChild(i);
				if (rowView instanceof WmiMathTableLabeledRowView) {
					WmiMathTableCellView cellView;
					// On a left overlap the label is the first cell of the labeled row, otherwise
					// the last.
					if (attrs.getSide().equals("leftoverlap")) {
						cellView = (WmiMathTableCellView) rowView.getChild(0);
					} else {
						cellView = (WmiMathTableCellView) rowView.getChild(rowView.getChildCount() - 1);
					}
					WmiMathTableCellView newCellView = (WmiMathTableCellView) cellView.copyView();
					// The new row shares the labeled row's model (the label cell's parent), so
					// both views observe the same row.
					WmiMathTableRowView newRowView = new WmiMathTableRowView(cellView.getModel().getParent(),
							this.getDocumentView());
					// Marked as a label row so layoutView skips it unless some cell was line
					// broken.
					newRowView.setLabelRow(true);

					WmiMathDocumentModel doc = model.getDocument();
					// An empty text model wrapped in a data model gives a blank cell; on a left
					// overlap it occupies column 0 before the label copy.
					WmiTextModel textModel = new WmiTextModel(doc);
					WmiMathTableDataModel cellModel = new WmiMathTableDataModel(doc, textModel);
					WmiMathTableCellView emptyCellView = new WmiMathTableCellView(cellModel, this.getDocumentView());
					emptyCellView.updateView();
					emptyCellView.setParentView(newRowView);

					if (!attrs.getSide().equals("leftoverlap")) {
						// On a right overlap the label copy is preceded by childCount - 2 blank
						// cells; for a labeled row of three data cells plus a label (4 children),
						// two blanks and the label give three cells.
						for (int c = 0; c < rowView.getChildCount() - 2; c++) {
							// Each padding slot gets its own empty cell view.
							WmiMathTableCellView padCellView = new WmiMathTableCellView(new WmiMathTableDataModel(doc,
									new WmiTextModel(doc)), this.getDocumentView());
							padCellView.updateView();
							padCellView.setParentView(newRowView);
							newRowView.appendView(padCellView);
						}
						newRowView.appendView(newCellView);
					} else {
						newRowView.appendView(emptyCellView);
						newRowView.appendView(newCellView);
					}

					WmiMathTableLabeledRowModel rowModel = (WmiMathTableLabeledRowModel) rowView.getModel();
					WmiMathTableRowAttributeSet rowAttrs = (WmiMathTableRowAttributeSet) rowModel.getAttributesForRead();
					// A labeled row whose rowalign is "top" gets its label row above it; any other
					// value, or none, puts the label row below.
					if (rowAttrs.getRowAlign() != null && rowAttrs.getRowAlign().equals("top")) {
						this.insertView(newRowView, i);
					} else {
						this.insertView(newRowView, i + 1);
					}
					// Bumping both counters skips the inserted view: inserted at i, the labeled
					// row moves to i + 1 and i++ lands on it; inserted at i + 1, i++ lands on the
					// new row; the loop's own increment then moves past.
					childCount++;
					i++;
				}
			}
		}
	}

	public WmiInlineView createRow(WmiModel model, int width)
	{
		// Each row model becomes a table row view tied to this document view.
		return new WmiMathTableRowView(model, this.getDocumentView());
	}

	public void dontLineBreakCells()
	{
		// Takes effect at the next calculateMaxColumnWidths.
		dontLineBreakCells = true;
	}

	public void layoutView() throws WmiNoReadAccessException
	{
		// An already valid layout is kept; resize and invalidate clear validity.
		if (isLayoutValid())
			return;

		// Must come first: the attribute parsers append to the per-row and per-column lists and
		// read maxColumnCount, and the bookkeeping resets those lists and arrays.
		initializeRowAndColumnBookkeeping();

		// Every parser below reads the same attribute set and writes the fields used by the
		// measurement steps that follow.
		WmiMathTableModel table = (WmiMathTableModel) this.getModel();
		WmiMathTableAttributeSet attrs = (WmiMathTableAttributeSet) table.getAttributesForRead();

		//retrieve all the attributes
		getFrameStyle(attrs);
		getRowLineStyle(attrs);
		getRowSpacing(attrs);
		getRowAlignment(attrs);
		getColumnLineStyle(attrs);
		getColumnSpacing(attrs);
		getSide(attrs);

		// getSide above must run before this, because the label column's forced alignment depends
		// on the side.
		getColumnAlignment(attrs);
		getFrameSpacing(attrs);
		getAlign(attrs);
		getEqualRows(attrs);
		getEqualColumns(attrs);
		getWidth(attrs);
		getColumnWidth(attrs);
		getMinLabelSpacing(attrs);
		getAlignGroupAlignments(attrs);

		// Rows are stacked starting below the vertical frame spacing.
		int i, maxHeight = 0, accumOffs = frameSpacing[1];
		WmiMathTableRowView rowView;

		// for a table with no alignment groups
		if (!table.containsAlignmentElement()) {
			// Cells are measured at their natural width first; linebreakCells then relays out with
			// line breaking only those wider than their computed column.
			calculateMaxColumnWidths();
			cellLinebroken = false;
			linebreakCells();
			// For overlap labels, once a cell broke the label column is fixed at 0 pixels because
			// labels move to their own rows; widths are recomputed and the cells checked again.
			if (containsLabeledRow && (side == LEFT_OVERLAP_SIDE || side == RIGHT_OVERLAP_SIDE)) {
				// drop the label column width if cells were linebroken
				if (cellLinebroken) {
					columnWidth.set(side == LEFT_OVERLAP_SIDE ? 0 : columnWidth.size() - 1, new Integer(0));
				}
				calculateMaxColumnWidths();
				linebreakCells();
			}

			// Must follow the final linebreakCells, since relayout changes cell heights.
			calculateMaxRowHeights();

			maxRowWidth = 0;
			for (i = 0; i < this.getChildCount(); i++) {
				rowView = (WmiMathTableRowView) this.getChild(i);

				// Label rows are skipped while nothing broke, so their offsets and sizes are not
				// updated and they do not add to the table height.
				if (!cellLinebroken && rowView.isLabelRow()) {
					continue;
				}

				rowView.layoutView();
				rowView.setHorizontalOffset(frameSpacing[0]);

				if (i != 0) {
					// The gap above row i is entry i - 1; a skipped label row still counts in this
					// index.
					accumOffs += getRowSpacing(i - 1);
				}
				rowView.setVerticalOffset(accumOffs);
				accumOffs += rowView.getHeight();
				maxRowWidth = maxRowWidth > rowView.getWidth() ? maxRowWidth : rowView.getWidth();
				maxHeight = (maxHeight > rowView.getHeight() ? maxHeight : rowView.getHeight());
			}

			// For example, vertical frame spacing 4, rows of height 20 and 30, and row spacing 6
			// give 4 + 20 + 6 + 30 + 4 = 64.
			height = accumOffs + frameSpacing[1];
			width = maxRowWidth + frameSpacing[0] * 2;
		}

		// for a table that uses alignment groups
		else {
			// With alignment groups the measured widths are replaced by the sums of per-group
			// widths left and right of each alignment point; no line breaking is attempted on this
			// path.
			calculateMaxColumnWidths();
			calculateAlignGroupWidths();
			calculateAlignGroupMaxWidths();
			calculateAlignedColumnWidths();

			calculateMaxRowHeights();

			maxRowWidth = 0;
			for (i = 0; i < this.getChildCount(); i++) {
				rowView = (WmiMathTableRowView) this.getChild(i);

				if (!cellLinebroken && rowView.isLabelRow()) {
					continue;
				}

				rowView.layoutView();
				rowView.setHorizontalOffset(frameSpacing[0]);

				if (i != 0) {
					accumOffs += getRowSpacing(i - 1);
				}
				rowView.setVerticalOffset(accumOffs);
				accumOffs += rowView.getHeight();
				maxRowWidth = maxRowWidth > rowView.getWidth() ? maxRowWidth : rowView.getWidth();
				maxHeight = (maxHeight > rowView.getHeight() ? maxHeight : rowView.getHeight());
			}

			height = accumOffs + frameSpacing[1];
			width = maxRowWidth + frameSpacing[0] * 2;
		}

		// The baseline is computed from the height found above, before any equal-row adjustment.
		adjustAlignment();

		if (useEqualRows) {
			// maxHeight is the tallest row actually laid out, so skipped label rows do not affect
			// it.
			adjustRowHeights(maxHeight);
		}

		// Navigation links are rebuilt on every layout so inserted rows are included.
		this.addNavigationLinks();
		this.markValid(LAYOUT_VALIDITY);
		this.checkRepaint();
	}

	public void draw(Graphics g, WmiRenderPath path, Rectangle bounds)
	{
		Graphics2D g2 = (Graphics2D) g;

		// The frame is drawn only for "solid" or "dashed"; the original stroke is restored
		// afterwards.
		if (frameStyle != LINE_STYLE_NONE) {
			//draw the frame styles
			java.awt.Stroke s = g2.getStroke();
			// Dashed lines use a 1-pixel stroke with 1.5-pixel dashes and gaps.
			if (frameStyle == LINE_STYLE_DASHED) {
				float[] dash = { 1.5f };
				g2.setStroke(new java.awt.BasicStroke(1.0f, java.awt.BasicStroke.CAP_BUTT,
						java.awt.BasicStroke.JOIN_MITER, 1.0f, dash, 1.0f));
			}

			// adjust the size of the frame according to the
			// labeled row attributes
			int leftOffset = path.getHorizontalOffset() + this.getHorizontalOffset();
			int verticalOffset = path.getVerticalOffset() + this.getVerticalOffset();
			int w = this.width, h = this.height;
			// With labels, the frame leaves out the label column; on the left it shifts right past
			// the label column, the horizontal frame spacing and half the first column gap, and
			// narrows by the label column width.
			if (containsLabeledRow) {
				if (side == LEFT_SIDE || side == LEFT_OVERLAP_SIDE) {
					// For example, a label column of 30, frame spacing 5 and a first gap of 10
					// move the frame 30 + 5 + 5 = 40 pixels right.
					leftOffset += columnMaxWidth[0] + frameSpacing[0] + getColumnSpacing(0) / 2;
					w -= columnMaxWidth[0];
				} else {
					int lastChildIndex = this.getMaxNumberOfColumns() - 1;
					// On the right the width shrinks by the last column width, the vertical frame
					// spacing and half the last gap.
					w -= columnMaxWidth[lastChildIndex] + frameSpacing[1] + getColumnSpacing(lastChildIndex - 1) / 2;
				}
			}
			// The height is reduced by one so the bottom edge stays inside the table's own height.
			g2.drawRect(leftOffset, verticalOffset, w, h - 1);
			g2.setStroke(s);
		}

		// Lines go only between rows, so the last row gets none; with labels that are not drawn as
		// overlapped rows, the last gap is dropped as well.
		int lastRowIndex = this.getChildCount() - 1;
		if (containsLabeledRow && !drawOverlappedLabel()) {
			lastRowIndex--;
		}
		for (int i = 0; i < lastRowIndex; i++) {
			// Gaps without a parsed style entry get no line.
			if (i >= rowlineStyles.size()) {
				continue;
			}

			Integer style = (rowlineStyles != null && i < rowlineStyles.size() ? (Integer) rowlineStyles.get(i)
					: WmiMathTableView.LINE_STYLE_NONE);
			if (style != LINE_STYLE_NONE) {
				WmiMathTableRowView row = (WmiMathTableRowView) this.getChild(i);

				// Label rows are skipped unless overlapped labels are being drawn.
				if (drawOverlappedLabel() || !row.isLabelRow()) {

					// draw the row lines according to where the row is
					// located, where its containing view is located and
					// the labels frame spacing.
					int y = path.getVerticalOffset() + this.getVerticalOffset() + row.getVerticalOffset()
							+ row.getHeight() + this.getRowSpacing(i) / 2;
					java.awt.Stroke s = g2.getStroke();
					if (style == LINE_STYLE_DASHED) {
						float[] dash = { 1.5f };
						g2.setStroke(new java.awt.BasicStroke(1.0f, java.awt.BasicStroke.CAP_BUTT,
								java.awt.BasicStroke.JOIN_MITER, 1.0f, dash, 1.0f));
					}

					// Determine the starting point for the row line.
					// X is the left edge of the table inside the frame spacing.
					// Y is halfway into the spacing below the current row.
					int x = path.getHorizontalOffset() + this.getHorizontalOffset() + getFrameSpacing(FRAME_SPACING_HORIZONTAL);

					// Determine the length of the row line.
					// boolean skipFirstColumnForLabel is a boolean used to
					// skip the line in the first column when it holds the
					// label.
					// boolean skipLastColumnForLabel is a boolean used to
					// skip the line in the last column when it holds the
					// label.
					// cellWidth is length of the column.
					// x is the beginning row line coordinate.
					// x + cellWidth is the last row line coordinate and
					// also the next row lines starting coordinate.
					// The line segment of a column is not drawn where the
					// cell height below is -1 while its width is set.
					int cellWidth = 0;
					// The row below the line decides, per column, whether a segment is drawn.
					int rowIndex = i + 1;
					int lastChildIndex = this.getMaxNumberOfColumns();
					for (int c = 0; c < lastChildIndex; c++) {
						boolean skipFirstColumnForLabel = false;
						boolean skipLastColumnForLabel = false;
						int frameSpacing = 0;
						int columnSpacing = 0;

						// Segment widths take half of each adjacent column gap plus frame-spacing
						// corrections at the ends: with columns 30 and 40, a gap of 10 and frame
						// spacing 5, the first segment is 30 + 5 + 5 = 40 and the last is 40 + 5 -
						// 5 = 40.
						if (c == 0) {
							if (containsLabeledRow && (side == LEFT_SIDE || side == LEFT_OVERLAP_SIDE)) {
								skipFirstColumnForLabel = true;
							}
							frameSpacing = this.getFrameSpacing(FRAME_SPACING_HORIZONTAL);
							columnSpacing = this.getColumnSpacing(c) / 2;

							if (c == lastChildIndex - 1) {
								frameSpacing += this.getFrameSpacing(FRAME_SPACING_HORIZONTAL);
							}
						} else if (c == lastChildIndex - 1) {
							frameSpacing = this.getFrameSpacing(FRAME_SPACING_HORIZONTAL) * -1;
							columnSpacing = this.getColumnSpacing(c - 1) / 2;

							if (containsLabeledRow) {
								if (side == RIGHT_SIDE || side == RIGHT_OVERLAP_SIDE) {
									skipLastColumnForLabel = true;
								} else {
									frameSpacing += this.getFrameSpacing(FRAME_SPACING_HORIZONTAL);
									columnSpacing += this.getColumnSpacing(c - 1) / 2;
								}
							}

						} else {
							frameSpacing = 0;
							columnSpacing = this.getColumnSpacing(c - 1) / 2 + this.getColumnSpacing(c) / 2;
						}

						// x + cellWidth is both this segment's end and the next segment's start.
						cellWidth = this.columnMaxWidth[c] + columnSpacing + frameSpacing;

						// A slot with height -1 but a width set is a row-spanning cell from above
						// that continues into the row below, so the line is not drawn through it;
						// slots where both are -1 still get a line.
						if ((this.cellHeights[rowIndex][c] != -1)
								|| (this.cellHeights[rowIndex][c] == -1 && this.cellWidths[rowIndex][c] == -1)) {

							if (!skipFirstColumnForLabel && !skipLastColumnForLabel) {

								g2.drawLine(x, y, x + cellWidth, y);
							}
						}
						// x advances even when a segment is skipped, so later segments stay
						// aligned with their columns.
						x += cellWidth;
					}
					g2.setStroke(s);
				}
			}
		}
		// Children are painted after the frame and lines, so cell content lies on top of them.
		super.draw(g, path, bounds);
	}

	public void invalidate(int flag)
	{
		super.invalidate(flag);

		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			// Each row is invalidated with the same flag, so a table invalidation also forces rows
			// to lay out again.
			getChild(i).invalidate(flag);
		}
	}

	// The parse of the frame style attribute
	private void getFrameStyle(WmiMathTableAttributeSet attrs)
	{
		// A missing frame attribute is treated as empty; only "solid" and "dashed" draw a frame.
		String style = attrs.getFrame() != null ? attrs.getFrame() : "";

		if (style.equals("solid")) {
			this.frameStyle = LINE_STYLE_SOLID;
		} else if (style.equals("dashed")) {
			this.frameStyle = LINE_STYLE_DASHED;
		} else {
			this.frameStyle = LINE_STYLE_NONE;
		}
	}

	// The parse for the align attributes
	private void getAlign(WmiMathTableAttributeSet attrs)
	{
		String align = attrs.getAlign() != null ? attrs.getAlign() : "";
		// The attribute splits on single spaces, so "bottom 2" gives style "bottom" and row 2.
		String[] s = align.split(" ");

		if (s[0].equals("top")) {
			alignStyle = ALIGN_STYLE_TOP;
		} else if (s[0].equals("bottom")) {
			alignStyle = ALIGN_STYLE_BOTTOM;
		} else if (s[0].equals("center") || s[0].equals("baseline")) {
			alignStyle = ALIGN_STYLE_CENTER;
		} else {
			alignStyle = ALIGN_STYLE_AXIS;
		}

		// Makes sure the row index is correct
		if (s.length > 1) {
			try {
				alignRow = Integer.parseInt(s[1]);
				// A negative row counts from the end: with 4 rows, -1 becomes 4 + (-1) + 1 = 4,
				// the last row in this one-based numbering; a non-numeric row is ignored and
				// alignRow keeps its old value.
				alignRow = alignRow < 0 ? this.getChildCount() + alignRow + 1 : alignRow;
			} catch (NumberFormatException e) {
			} // Dont care what the error is
		}
	}

	// Parses the attribute for row lines
	private void getRowLineStyle(WmiMathTableAttributeSet attrs)
	{
		String style = attrs.getRowLines() != null ? attrs.getRowLines() : "";
		String[] s = style.split(" ");

		// Entries are made for each of the childCount - 1 gaps, and a missing value repeats the
		// last one given; "solid dashed" over 4 rows yields solid, dashed, dashed.
		Integer lastStyle = LINE_STYLE_NONE;
		//The last style is repeated for all the missing values.
		for (int kid = 0; kid < this.getChildCount() - 1; kid++) {
			// Not really careful if there are extra elements so just ignore
			// them and move on.
			if (kid < s.length && !s[kid].equals("")) {
				if (s[kid].equals("solid")) {
					this.rowlineStyles.add(kid, LINE_STYLE_SOLID);
				} else if (s[kid].equals("dashed")) {
					this.rowlineStyles.add(kid, LINE_STYLE_DASHED);
				} else {
					this.rowlineStyles.add(kid, LINE_STYLE_NONE);
				}

				lastStyle = (Integer) rowlineStyles.get(kid);

			} else {
				// Missing positions repeat the last parsed style, which is none if no value was
				// given.
				this.rowlineStyles.add(lastStyle);
			}
		}
	}

	//Parses the attribute for rowspacing
	public void getRowSpacing(WmiMathTableAttributeSet attrs) throws WmiNoReadAccessException
	{
		String spacing = attrs.getRowSpacing() != null ? attrs.getRowSpacing() : "";
		// Each gap gets a spacing; the default 1.0ex applies until the first explicit value, and
		// later missing values repeat the last one, all scaled by the zoom.
		String[] s = spacing.split(" ");

		// Default spacing of 1.0ex.
		int lastSpacing = Math.round(WmiMathViewUtil.getPixelValueForDimension(WmiDimensionUnit.createDimension("1.0ex",
				null), fontAttributes, this.getDocumentView().isPrintView())
				* (this.zoomFactor / 100f));

		//The last style is repeated for all the missing values.
		for (int kid = 0; kid < this.getChildCount() - 1; kid++) {
			// Not really careful if there are extra elements so just ignore
			// them and move on.
			if (kid < s.length && !s[kid].equals("")) {
				int space = Math.round(WmiMathViewUtil.getPixelValueForDimension(
						WmiDimensionUnit.createDimension(s[kid], null), fontAttributes, this.getDocumentView()
								.isPrintView())
						* (this.zoomFactor / 100f));
				this.rowSpacing.add(kid, new Integer(space));
				lastSpacing = space;
			} else {
				this.rowSpacing.add(kid, new Integer(lastSpacing));
			}
		}
	}

	public int getRowSpacing(int index)
	{
		// Indices past the parsed gaps give 0, so a one-row table has no row spacing.
		if (index < rowSpacing.size()) {
			return ((Integer) rowSpacing.get(index)).intValue();
		} else {
			return 0;
		}
	}

	// Parse for the frame spacing style
	private void getFrameSpacing(WmiMathTableAttributeSet attrs)
	{
		// The first value is horizontal frame spacing (default 0.4em) and the second is vertical
		// (default 0.5ex), both converted to pixels at the current zoom.
		String spacing = attrs.getFrameSpacing() != null ? attrs.getFrameSpacing() : "";
		String[] s = spacing.split(" ");

		if (!s[0].equals("")) {
			// Explicit horizontal frame spacing
			frameSpacing[0] = Math.round(WmiMathViewUtil.getPixelValueForDimension(
					WmiDimensionUnit.createDimension(s[0], null), fontAttributes, this.getDocumentView()
							.isPrintView())
					* (this.zoomFactor / 100f));
		} else {
			// Default 0.4 em pixel value
			frameSpacing[0] = Math.round(WmiMathViewUtil.getPixelValueForDimension(
					WmiDimensionUnit.createDimension("0.4em", null), fontAttributes, this.getDocumentView()
							.isPrintView())
					* (this.zoomFactor / 100f));
		}

		// Grab the second argument if it exist
		if (s.length == 2 && !s[1].equals("")) {
			// The second value is read only when exactly two values are given; any other count
			// uses the vertical default.
			frameSpacing[1] = Math.round(WmiMathViewUtil.getPixelValueForDimension(
					WmiDimensionUnit.createDimension(s[1], null), fontAttributes, this.getDocumentView()
							.isPrintView())
					* (this.zoomFactor / 100f));
		} else {
			// Default 0.5 ex pixel value
			frameSpacing[1] = Math.round(WmiMathViewUtil.getPixelValueForDimension(
					WmiDimensionUnit.createDimension("0.5ex", null), fontAttributes, this.getDocumentView()
							.isPrintView())
					* (this.zoomFactor / 100f));
		}
	}

	public int getFrameSpacing(int index)
	{
		// The index is FRAME_SPACING_HORIZONTAL (0) or FRAME_SPACING_VERTICAL (1); any other index
		// throws ArrayIndexOutOfBoundsException.
		return frameSpacing[index];
	}

	private void getEqualRows(WmiMathTableAttributeSet attrs)
	{
		useEqualRows = attrs.getEqualRows();
	}

	private void getEqualColumns(WmiMathTableAttributeSet attrs)
	{
		useEqualColumns = attrs.getEqualColumns();
	}

	// This function parses the attribute for row alignment
	private void getRowAlignment(WmiMathTableAttributeSet attrs)
	{
		// Each row gets an alignment, defaulting to center; "baseline" is treated as center and
		// any other unknown word as axis.
		String alignment = attrs.getRowAlign() != null ? attrs.getRowAlign() : "";
		String[] s = alignment.split(" ");

		//The last style is repeated for all the missing values.
		Integer lastAlignment = ALIGN_STYLE_CENTER;
		for (int kid = 0; kid < this.getChildCount(); kid++) {

			if (kid < s.length && !s[kid].equals("")) {
				if (s[kid].equals("top")) {
					this.rowAlignments.add(kid, ALIGN_STYLE_TOP);
				} else if (s[kid].equals("bottom")) {
					this.rowAlignments.add(kid, ALIGN_STYLE_BOTTOM);
				} else if (s[kid].equals("center") || s[kid].equals("baseline")) {
					this.rowAlignments.add(kid, ALIGN_STYLE_CENTER);
				} else {
					this.rowAlignments.add(kid, ALIGN_STYLE_AXIS);
				}

				lastAlignment = (Integer) this.rowAlignments.get(kid);
			} else {
				this.rowAlignments.add(lastAlignment);
			}
		}
	}

	public Integer getRowAlignment(int index)
	{
		// Valid only for row indexes filled during the last layout; anything else throws
		// IndexOutOfBoundsException.
		return (Integer) this.rowAlignments.get(index);
	}

	// Parse for column alignment attribute
	private void getColumnAlignment(WmiMathTableAttributeSet attrs)
	{
		String alignment = attrs.getColumnAlign() != null ? attrs.getColumnAlign() : "";
		String[] s = alignment.split(" ");

		//The last style is repeated for all the missing values.
		Integer lastAlignment = ALIGN_STYLE_CENTER;
		// The label column, the first for a left side and the last otherwise, is forced to left or
		// right alignment and does not change the value repeated for missing entries.
		Integer labelAlignment = null;
		int labelIndex = -1;
		if (containsLabeledRow) {
			if (side == LEFT_SIDE || side == LEFT_OVERLAP_SIDE) {
				labelAlignment = ALIGN_STYLE_LEFT;
				labelIndex = 0;
			} else {
				labelAlignment = ALIGN_STYLE_RIGHT;
				labelIndex = getMaxNumberOfColumns() - 1;
			}
		}

		for (int kid = 0; kid < getMaxNumberOfColumns(); kid++) {
			// The attribute is indexed by absolute column, label column included, so the label
			// column consumes one word of the attribute.
			if (kid == labelIndex) {
				this.columnAlignments.add(labelAlignment);
			} else if (kid < s.length && !s[kid].equals("")) {
				if (s[kid].equals("left")) {
					this.columnAlignments.add(kid, ALIGN_STYLE_LEFT);
				} else if (s[kid].equals("right")) {
					this.columnAlignments.add(kid, ALIGN_STYLE_RIGHT);
				} else {
					this.columnAlignments.add(kid, ALIGN_STYLE_CENTER);
				}

				lastAlignment = (Integer) this.columnAlignments.get(kid);
			} else {
				this.columnAlignments.add(lastAlignment);
			}
		}
	}

	// Parse for align group attribute
	private void getAlignGroupAlignments(WmiMathTableAttributeSet attrs)
	{
		// Braces split the attribute into one word list per column; "{left right} {center}" gives
		// [left, right] for column 0 and [center] for column 1, with blank pieces between braces
		// skipped.
		String alignment = attrs.getGroupAlign() != null ? attrs.getGroupAlign() : "";

		// Split at curly braces.
		String[] s = alignment.split("[\\{\\}]");

		for (int i = 0; i < s.length; i++) {
			if (!(s[i].trim().equals(""))) {
				ArrayList groupList = new ArrayList();
				String[] list = s[i].split(" ");
				for (int j = 0; j < list.length; j++) {
					if (list[j].equals("left")) {
						groupList.add(ALIGN_STYLE_LEFT);
					} else if (list[j].equals("right")) {
						groupList.add(ALIGN_STYLE_RIGHT);
					} else if (list[j].equals("center")) {
						groupList.add(ALIGN_STYLE_CENTER);
					} else {
						// Any word other than left, right or center maps to decimal-point
						// alignment.
						groupList.add(ALIGN_STYLE_DECIMALPOINT);
					}
				}
				alignGroupAlignments.add(groupList);
			}
		}
	}

	// Gets the alignment group alignments for a certain column.
	public ArrayList getAlignGroupAlignments(int columnIndex)
	{
		// Returns null for columns with no brace group, which lets getGroupAlign fall through to
		// its default.
		return columnIndex < alignGroupAlignments.size() ? (ArrayList) alignGroupAlignments.get(columnIndex) : null;
	}

	public Integer getColumnAlignment(int index)
	{
		return (Integer) this.columnAlignments.get(index);
	}

	// Parse for column spacing style
	public void getColumnSpacing(WmiMathTableAttributeSet attrs) throws WmiNoReadAccessException
	{
		// Each of the maxColumnCount - 1 gaps gets a spacing, defaulting to 0.8em and then
		// repeating the last explicit value.
		String spacing = attrs.getColumnSpacing() != null ? attrs.getColumnSpacing() : "";
		String[] s = spacing.split(" ");

		// Default spacing of 0.8em.
		int lastSpacing = Math.round(WmiMathViewUtil.getPixelValueForDimension(WmiDimensionUnit.createDimension("0.8em",
				null), fontAttributes, this.getDocumentView().isPrintView())
				* (this.zoomFactor / 100f));
		for (int kid = 0; kid < getMaxNumberOfColumns() - 1; kid++) {
			if (kid < s.length && !s[kid].equals("")) {
				int space = Math.round(WmiMathViewUtil.getPixelValueForDimension(
						WmiDimensionUnit.createDimension(s[kid], null), fontAttributes, this.getDocumentView()
								.isPrintView())
						* (this.zoomFactor / 100f));
				this.columnSpacing.add(kid, new Integer(space));
				lastSpacing = space;
			} else {
				this.columnSpacing.add(kid, new Integer(lastSpacing));
			}
		}
	}

	public int getColumnSpacing(int index)
	{
		// Indices past the parsed gaps give 0, so a single-column table has no column spacing.
		if (index < columnSpacing.size()) {
			return ((Integer) this.columnSpacing.get(index)).intValue();
		} else {
			return 0;
		}
	}

	// Parse for column line attribute
	private void getColumnLineStyle(WmiMathTableAttributeSet attrs)
	{
		// Each column gets a style; missing entries repeat the last one, starting from none.
		String style = attrs.getColumnLines() != null ? attrs.getColumnLines() : "";

		String[] s = style.split(" ");

		//The last style is repeated for all the missing values.
		Integer lastStyle = LINE_STYLE_NONE;
		for (int kid = 0; kid < getMaxNumberOfColumns(); kid++) {
			if (kid < s.length && !s[kid].equals("")) {
				if (s[kid].equals("solid")) {
					this.columnlineStyles.add(kid, LINE_STYLE_SOLID);
				} else if (s[kid].equals("dashed")) {
					this.columnlineStyles.add(kid, LINE_STYLE_DASHED);
				} else {
					this.columnlineStyles.add(kid, LINE_STYLE_NONE);
				}
				lastStyle = (Integer) this.columnlineStyles.get(kid);
			} else {
				this.columnlineStyles.add(lastStyle);
			}
		}
	}

	public Integer getColumnLineStyle(int index)
	{
		// Out-of-range indexes, negatives included, give no line instead of throwing.
		return (Integer) ((index >= 0 && index < columnlineStyles.size()) ? columnlineStyles.get(index)
				: WmiMathTableView.LINE_STYLE_NONE);
	}

	//Parse for width style
	private void getWidth(WmiMathTableAttributeSet attrs)
	{
		// A missing width attribute means "auto", which follows the break width.
		tableWidth = attrs.getWidth() != null ? attrs.getWidth() : "auto";
	}

	//Parse for column width attributes
	private void getColumnWidth(WmiMathTableAttributeSet attrs)
	{
		// Keyword and percentage widths stay as strings for calculateMaxColumnWidths to resolve;
		// any other value becomes an Integer pixel width, and missing columns repeat the last
		// entry, starting from "auto".
		String width = attrs.getColumnWidth() != null ? attrs.getColumnWidth() : "";

		String[] w = width.split(" ");

		//The last style is repeated for all the missing values.
		Object lastWidthObject = "auto";
		for (int kid = 0; kid < getMaxNumberOfColumns(); kid++) {
			if (kid < w.length && !w[kid].equals("")) {
				Object widthObject;

				if (w[kid].equals("auto") || w[kid].equals("fit") || w[kid].endsWith("%")) {
					widthObject = w[kid];
				} else {
					int colWidth = Math.round(WmiMathViewUtil.getPixelValueForDimension(
							WmiDimensionUnit.createDimension(w[kid], null), fontAttributes, this.getDocumentView()
									.isPrintView())
							* (this.zoomFactor / 100f));

					widthObject = new Integer(colWidth);
				}

				this.columnWidth.add(kid, widthObject);
				lastWidthObject = widthObject;

			} else {
				this.columnWidth.add(kid, lastWidthObject);
			}
		}
	}

	//Parse for side attribute
	private void getSide(WmiMathTableAttributeSet attrs)
	{
		// A missing or unknown side defaults to right.
		String sideString = attrs.getSide() != null ? attrs.getSide() : "";
		if (sideString.equals("left")) {
			side = LEFT_SIDE;
		} else if (sideString.equals("rightoverlap")) {
			side = RIGHT_OVERLAP_SIDE;
		} else if (sideString.equals("leftoverlap")) {
			side = LEFT_OVERLAP_SIDE;
		} else {
			side = RIGHT_SIDE;
		}
	}

	public Integer getSide()
	{
		return this.side;
	}

	public boolean containsLabeledRow()
	{
		return this.containsLabeledRow;
	}

	public boolean drawOverlappedLabel()
	{
		// True only for a labeled table on an overlap side after some cell was line broken, which
		// is when the separate label rows are laid out.
		if ((containsLabeledRow && (side == LEFT_OVERLAP_SIDE || side == RIGHT_OVERLAP_SIDE) && cellLinebroken)) {
			return true;
		} else {
			return false;
		}
	}

	// Parse for the label spacing style
	private void getMinLabelSpacing(WmiMathTableAttributeSet attrs)
	{
		// The default 0.8em applies when the attribute is missing; the result is in pixels at the
		// current zoom.
		String spacingString = attrs.getMinLabelSpacing() != null ? attrs.getMinLabelSpacing() : "0.8em";
		this.minLabelSpacing = Math.round(WmiMathViewUtil.getPixelValueForDimension(
				WmiDimensionUnit.createDimension(spacingString, null), fontAttributes, this.getDocumentView()
						.isPrintView())
				* (this.zoomFactor / 100f));
	}

	private void adjustAlignment() throws WmiNoReadAccessException
	{
		WmiFontMetrics metrics;
		WmiModel model = this.getModel();
        // Font attributes on this table's own model are used when present, otherwise the default
        // font attributes, at the view's zoom.
        WmiAttributeSet attrs = (model != null) ? model.getAttributesForRead() : null;
		Font font = null;
        boolean printing = getDocumentView().isPrintView();
        if (attrs instanceof WmiFontAttributeSet) {
            font = WmiFontResolver.getFont((WmiFontAttributeSet)attrs, getZoomFactor(), printing);
        }
        else {
            font = WmiFontResolver.getFont(WmiFontAttributeSet.DEFAULT_FONT_ATTRIBUTES,
                                           getZoomFactor(), printing);
        }
		metrics = WmiFontResolver.getFontMetrics(font);

		// Axis alignment puts the baseline half the maximum ascent below the middle: height 60 and
		// ascent 12 give 30 + 6 = 36.
		if (alignStyle == ALIGN_STYLE_AXIS) {
			this.setBaseline(height / 2 + metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, printing) / 2);
		} else if (alignStyle == ALIGN_STYLE_TOP) {
			// Top and bottom use the one-based alignRow, so alignRow 0 gives baseline 0.
			this.setBaseline(this.getVerticalOffsetOfRow(alignRow));
		} else if (alignStyle == ALIGN_STYLE_BOTTOM) {
			this.setBaseline(this.getVerticalOffsetOfRow(alignRow) + this.getHeightOfRow(alignRow));
		} else if (alignStyle == ALIGN_STYLE_CENTER) {
			this.setBaseline(height / 2);
		}
		// A negative computed baseline is clamped to 0.
		baseline = baseline >= 0 ? baseline : 0;
	}

	private void adjustRowHeights(int maxHeight)
	{
		WmiMathTableCellView cellView;
		// All rows are restacked at the same height from the top frame spacing, so earlier offsets
		// are replaced.
		int accumOffs = frameSpacing[1];
		WmiMathTableRowView rowView;

		//adjust the rowHeights
		for (int i = 0; i < this.getChildCount(); i++) {
			rowView = (WmiMathTableRowView) this.getChild(i);

			if (i != 0) {
				accumOffs += getRowSpacing(i - 1);
			}
			rowView.setVerticalOffset(accumOffs);
			// Both the current and maximum height are set so the row reports maxHeight.
			rowView.setHeight(maxHeight);
			rowView.setMaxHeight(maxHeight);
			accumOffs += rowView.getHeight();
		}

		// The table height is recomputed here and replaces the one set by layoutView.
		setHeight(accumOffs + frameSpacing[1]);

		//adjust Vertical alignment
		for (int r = 0; r < this.getChildCount(); r++) {
			rowView = (WmiMathTableRowView) this.getChild(r);
			for (int c = 0; c < rowView.getChildCount(); c++) {
				cellView = (WmiMathTableCellView) rowView.getChild(c);
				// Each cell re-aligns inside its now taller row, using this table's alignment
				// data.
				cellView.adjustVerticalAlignment(this, rowView);
			}
		}
	}

	private int getVerticalOffsetOfRow(int rowIndex)
	{
		//wont getVerticalOffset unless its a valid row
		if (rowIndex > 0) {
			// rowIndex is one-based: row 1 is child 0; 0 or a negative index gives 0, and an index
			// beyond the row count throws.
			return ((WmiMathTableRowView) getChild(rowIndex - 1)).getVerticalOffset();
		} else {
			return 0;
		}
	}

	private int getHeightOfRow(int rowIndex)
	{
		//wont height the row unless its valid
		if (rowIndex > 0) {
			// Same one-based mapping as getVerticalOffsetOfRow.
			return ((WmiMathTableRowView) getChild(rowIndex - 1)).getHeight();
		} else {
			return 0;
		}
	}

	public int getMaxNumberOfColumns()
	{
		// Valid only after initializeRowAndColumnBookkeeping has run during layout or resize.
		return maxColumnCount;
	}

	public int getNumberOfRows()
	{
		// Counts every child row, including inserted label rows.
		return getChildCount();
	}

	public void addNavigationLinks()
	{
		int viewCount = this.getChildCount();
		WmiMathTableRowView prevRowView, nextRowView;

		// Set up cell navigation links.
		if (viewCount > 0) {
			// The first row has no neighbour up or left and the last row none down or right.
			nextRowView = (WmiMathTableRowView) this.getChild(0);
			nextRowView.setNextView(null, DIRECTION_UP);
			nextRowView.setNextView(null, DIRECTION_LEFT);
			prevRowView = (WmiMathTableRowView) this.getChild(viewCount - 1);
			prevRowView.setNextView(null, DIRECTION_DOWN);
			prevRowView.setNextView(null, DIRECTION_RIGHT);
		}

		// Adjacent rows are linked both ways, and left and right follow the same order as up and
		// down, so navigation moves row by row.
		for (int i = 0; i < viewCount - 1; i++) {
			prevRowView = (WmiMathTableRowView) this.getChild(i);
			nextRowView = (WmiMathTableRowView) this.getChild(i + 1);
			prevRowView.setNextView(nextRowView, DIRECTION_DOWN);
			prevRowView.setNextView(nextRowView, DIRECTION_RIGHT);
			nextRowView.setNextView(prevRowView, DIRECTION_UP);
			nextRowView.setNextView(prevRowView, DIRECTION_LEFT);
		}
	}

	public int getCellWidth(int rowIndex, int columnIndex)
	{
		// No bounds check; the indexes must fit the arrays built at the last layout.
		return cellWidths[rowIndex][columnIndex];
	}

	public int getCellHeight(int rowIndex, int columnIndex)
	{
		return cellHeights[rowIndex][columnIndex];
	}

	public void calculateMaxColumnWidths() throws WmiNoReadAccessException
	{
		// The available width is the break width, a percentage of it, or a fixed dimension, unless
		// line breaking of cells is disabled.
		int tableWidthValue = dontLineBreakCells ? Integer.MAX_VALUE : calculateTableWidth();

		// Only a non-auto width presets maxRowWidth, to the inner width inside both horizontal
		// frame spacings.
		if (!tableWidth.equals("auto")) {
			maxRowWidth = tableWidthValue - 2 * frameSpacing[0];
		}

		// we must take care of cells that span multiple rows and columns.
		WmiMathTableRowView rowView;
		int rowCount, columnSpanTotal, cellWidth, columnSpan, rowSpan, cellHeight;
		// rowSpans[c] counts how many more rows column c stays covered by a cell spanning rows
		// from above.
		int[] rowSpans = new int[maxColumnCount];
		Arrays.fill(rowSpans, 0);
		for (int r = 0; r < this.getChildCount(); r++) {
			rowView = (WmiMathTableRowView) this.getChild(r);
			rowCount = rowView.getChildCount();
			columnSpanTotal = cellWidth = 0;
			for (int c = 0, i = 0; i < rowCount; i++) {
				// Covered columns are skipped and get the width of the previous cell in this row,
				// or 0 at the row start, while their height stays -1.
				while (rowSpans[c] > 0) {
					cellWidths[r][c++] = cellWidth;
				}

				WmiMathTableCellView cellView = (WmiMathTableCellView) rowView.getChild(i);
				// Each cell is forced to lay out again without line breaking, so widths are
				// natural widths.
				cellView.invalidate(LAYOUT_VALIDITY);
				cellView.setCellIndex(r, c);
				cellView.layoutView(false);
				cellWidth = cellView.getWidth();

				cellHeight = cellView.getHeight();
				columnSpan = cellView.getColumnSpan();
				columnSpanTotal += columnSpan > 1 ? columnSpan - 1 : 0;
				rowSpan = cellView.getRowSpan();

				// A cell spanning 2 rows sets 2 here; the decrement at the end of this row leaves
				// 1, so the next row skips column c, and the next decrement clears it.
				if (rowSpan > 1) {
					rowSpans[c] = rowSpan;
				}

				// Label cells, in column 0 for a left side or the last column for a right side,
				// get minLabelSpacing added to their width.
				if (containsLabeledRow
						&& ((c == 0 && (side == LEFT_SIDE || side == LEFT_OVERLAP_SIDE)) || (c == getMaxNumberOfColumns()
								- 1 && (side == RIGHT_SIDE || side == RIGHT_OVERLAP_SIDE)))) {
					cellWidth += minLabelSpacing;
				}

				// store the maximum column width.
				if (columnSpan != 1) {
					// A column-spanning cell records its height in each covered column but
					// contributes to no column width.
					for (int j = c; j < c + columnSpan; j++) {
						cellHeights[r][j] = cellHeight;
					}
				} else {
					// Single-column cells raise the column maximum and record their own width and
					// height.
					columnMaxWidth[c] = cellWidth > columnMaxWidth[c] ? cellWidth : columnMaxWidth[c];
					cellWidths[r][c] = cellWidth;
					cellHeights[r][c] = cellHeight;
				}
				// A span of 3 at column 1 moves the next cell to column 4.
				c += columnSpan;
			}
			// decrement each element that is greater than zero by one.
			for (int i = 0; i < maxColumnCount; i++) {
				// Row spans count down once per row, so they expire after the spanned rows.
				if (rowSpans[i] > 0) {
					rowSpans[i]--;
				}
			}
		}
		// Preferred width is both horizontal frame spacings plus every column width and every
		// column gap.
		int preferredWidth = frameSpacing[0] * 2;
		int totalColumnSpacing = 0;

		for (int i = 0; i < columnMaxWidth.length; i++) {
			preferredWidth += columnMaxWidth[i];
		}

		for (int i = 0; i < columnSpacing.size(); i++) {
			preferredWidth += getColumnSpacing(i);
			totalColumnSpacing += getColumnSpacing(i);
		}

		// A computed width of 0 falls back to the preferred width.
		if (tableWidthValue == 0) {
			tableWidthValue = preferredWidth;
		}

		// X sums the widths fixed by percentages and explicit pixel values, and columnWidthCount
		// counts the columns that share the remaining space.
		int columnWidthCount = 0, X = 0;
		for (int i = 0; i < columnWidth.size(); i++) {
			Object widthObject = columnWidth.get(i);

			if (widthObject instanceof String) {
				// calculate the percentage width of columns as well
				// as the number of columns set to fit the width.
				String widthString = widthObject.toString();
				if (widthString.endsWith("%")) {
					// A percentage is taken of the table width: 25% of 400 gives 100, and the
					// value must be a plain integer or parseInt throws.
					int percentage = Integer.parseInt(widthString.substring(0, widthString.indexOf("%")));
					columnMaxWidth[i] = Math.round(tableWidthValue * (float) (percentage * 0.01));
					X += columnMaxWidth[i];
				} else if (widthString.equals("fit") || (preferredWidth > tableWidthValue && widthString.equals("auto"))) {
					columnWidthCount++;
				}
			} else {
				int width = ((Integer) widthObject).intValue();
				columnMaxWidth[i] = width;
				X += columnMaxWidth[i];
			}
		}

		// this will check if the column widths are greater
		// than the available space, or if columns are set to "fit".
		// If so, the remaining space is split up equally among
		// the fitted columns.
		// If the table is a matrix, don't do this column adjustment
		// we want the columns to be big enough to fit the contents.
		if (!isMatrix() && (columnWidthCount > 0 || preferredWidth > tableWidthValue)) {
			// Space left for sharing columns: a width of 500 with frame spacing 5, gaps totalling
			// 20 and fixed columns of 100 leaves 500 - 10 - 20 - 100 = 370, and two sharing
			// columns get 185 each.
			int availableWidth = tableWidthValue - 2 * frameSpacing[0] - totalColumnSpacing - X;
			int fitWidth = columnWidthCount > 0 ? availableWidth / columnWidthCount : 0;
			for (int i = 0; i < columnMaxWidth.length; i++) {
				// With more than one sharing column, each column narrower than the current share
				// is subtracted from the available space and the share is recomputed over
				// columnWidthCount - 1.
				if (columnWidthCount > 1 && columnMaxWidth[i] < fitWidth) {
					availableWidth -= columnMaxWidth[i];
					fitWidth = availableWidth / (columnWidthCount - 1);
				}
			}

			for (int i = 0; i < columnWidth.size(); i++) {
				Object widthObject = columnWidth.get(i);

				if (widthObject instanceof String) {
					String widthString = widthObject.toString();
					// Only sharing columns wider than the share are cut to it; narrower ones keep
					// their measured width.
					if ((widthString.equals("fit") || (preferredWidth > tableWidthValue && widthString.equals("auto")))
							&& getMaximumColumnWidth(i) > fitWidth) {
						// adjust column lengths according to whether
						// a column needs less space than the average
						// column width.
						columnMaxWidth[i] = fitWidth;
					}
				}
			}
		}

		// A fixed-width table wider than its content divides the width equally, with integer
		// division first: 500 over 3 columns gives 166 each.
		if (tableWidthValue > preferredWidth && !tableWidth.equals("auto")) {
			for (int i = 0; i < columnWidth.size(); i++) {
				columnMaxWidth[i] = Math.round(tableWidthValue / columnWidth.size());
			}
		}

		// Equal columns set every column to the widest; the outer row loop repeats the same
		// assignment for each row.
		if (useEqualColumns) {
			int maxWidth = this.getMaxColumnWidth();
			for (int r = 0; r < this.getChildCount(); r++) {
				for (int c = 0; c < maxColumnCount; c++) {
					columnMaxWidth[c] = maxWidth;
				}
			}
		}
	}

	// goes through all the cells in the alignment groups to determine
	// the marks and widths of them.
	public void calculateAlignGroupWidths() throws WmiNoReadAccessException
	{
		// For each cell, each alignment group gets two entries: at 2k the width left of its
		// alignment point and at 2k+1 the width right of it up to the next group or the cell edge.
		int rowCount = getChildCount();
		for (int r = 0; r < rowCount; r++) {
			WmiMathTableRowView row = (WmiMathTableRowView) getChild(r);
			WmiMathTableRowAttributeSet rowAttrs = (WmiMathTableRowAttributeSet) row.getModel()
					.getAttributesForRead();
			// The row parses its own group alignments here so that getGroupAlign can fall back to
			// them.
			row.getAlignGroupAlignments(rowAttrs);

			int cellCount = row.getChildCount();
			// Both arrays are sized from the table's column count and allocated once per layout,
			// while still null.
			if (maxAlignGroupCount == null) {
				// Both arrays are sized by maxColumnCount and are reset to null by the bookkeeping
				// before each layout.
				maxAlignGroupCount = new int[maxColumnCount];
			}
			if (alignGroupWidths == null) {
				alignGroupWidths = new ArrayList[rowCount][maxColumnCount];
			}

			for (int c = 0; c < cellCount; c++) {
				// Each cell starts with an empty list, so lists hold only groups found in the
				// current layout.
				alignGroupWidths[r][c] = new ArrayList();
				WmiMathTableCellView cell = (WmiMathTableCellView) row.getChild(c);

				// Group positions come from positions relative to the cell, so the cell must
				// already be laid out by calculateMaxColumnWidths.
				WmiMathAlignGroupView alignGroupView = (WmiMathAlignGroupView) WmiViewUtil.findFirstDescendantOfTag(
						cell, WmiModelTag.MATH_ALIGN_GROUP);
				WmiMathAlignGroupView nextAlignGroupView = null;
				if (alignGroupView != null) {
					nextAlignGroupView = (WmiMathAlignGroupView) WmiViewUtil.findNextDescendantOfTag(cell,
							(WmiView) alignGroupView, WmiModelTag.MATH_ALIGN_GROUP);
				}
				int alignGroupCount = 0;
				while (alignGroupView != null) {
					WmiMathAlignMarkView alignMarkView = (WmiMathAlignMarkView) WmiViewUtil.findNextDescendantOfTag(
							cell, (WmiView) alignGroupView, WmiModelTag.MATH_ALIGN_MARK);

					//alignMarkView is now the first alignmark descendent in the current alignment group
					alignMarkView = nextAlignGroupView != null
							&& WmiViewUtil.getRelativeOffset(alignMarkView, cell).getX() >= WmiViewUtil
									.getRelativeOffset(nextAlignGroupView, cell).getX() ? null : alignMarkView;

					// A mark at or beyond the next group's x belongs to that group, so it was
					// discarded above and this group has no explicit mark.
					if (alignMarkView == null) {
						// didnt find an align mark, so find a token that contains an embedded align
						// mark
						boolean embeddedAlignMark = false;
						WmiCompositeView grandparent = alignGroupView.getParentView()
								.getParentView();
						// Search for a token carrying an embedded mark starts among text views
						// under the group's grandparent, ignoring any left of the group.
						WmiPositionedView tokenView = (WmiPositionedView) WmiViewUtil.findFirstDescendantOfClass(
								grandparent, WmiTextView.class);
						tokenView = WmiViewUtil.getRelativeOffset(tokenView, cell).getX() < WmiViewUtil
								.getRelativeOffset(alignGroupView, cell).getX() ? null : tokenView;

						while (tokenView != null) {
							// A non-negative alignmarkIndex is the character position of the
							// embedded mark in the token.
							int index = ((WmiAbstractMathTokenModel) tokenView.getModel()).alignmarkIndex;
							if (index >= 0) {
								Point tokenPt = WmiViewUtil.getRelativeOffset(tokenView, cell);
								Point alignPt = WmiViewUtil.getRelativeOffset(alignGroupView, cell);
								WmiTextLayout layout = ((WmiTextView) tokenView).getLayout();
								int offset = layout.getCaretPosition(index, true);
								// For example, a token at x 14, a group at x 10 and the mark caret
								// 7 pixels into the token give a left width of 14 - 10 + 7 = 11.
								int leftWidth = tokenPt.x - alignPt.x + offset;
								alignGroupWidths[r][c].add(alignGroupCount * 2, new Integer(leftWidth));
								int rightWidth;
								if (nextAlignGroupView != null) {
									Point nextPt = WmiViewUtil.getRelativeOffset(nextAlignGroupView, cell);
									rightWidth = nextPt.x - tokenPt.x - offset;
								} else {
									rightWidth = cell.getWidth() - tokenPt.x - offset;
								}
								alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(rightWidth));
								// The group is flagged so it is known that its alignment point
								// comes from a token rather than a mark view.
								alignGroupView.containsEmbeddedAlignMark = true;
								embeddedAlignMark = true;
								break;
							} else {
								tokenView = (WmiPositionedView) WmiViewUtil.findNextDescendantOfClass(grandparent,
										tokenView, WmiTextView.class);
								tokenView = WmiViewUtil.getRelativeOffset(tokenView, cell).getX() < WmiViewUtil
										.getRelativeOffset(alignGroupView, cell).getX() ? null : tokenView;
							}
						}
						if (!embeddedAlignMark) {
							WmiMathAlignGroupModel alignGroup = (WmiMathAlignGroupModel) alignGroupView.getModel();
							WmiMathAlignGroupAttributeSet groupAttrs = (WmiMathAlignGroupAttributeSet) alignGroup
									.getAttributesForRead();
							// Without any mark, the group's alignment decides the split, taken
							// from the group, cell, row or table in that order.
							Integer align = getGroupAlign(groupAttrs, c, alignGroupCount, row, cell);

							// calculate alignment when no align mark, based on total group alignment
							if (align == ALIGN_STYLE_LEFT || align == ALIGN_STYLE_CENTER || align == ALIGN_STYLE_RIGHT) {
								// Group width runs to the next group or to the cell's right edge.
								Point pt = WmiViewUtil.getRelativeOffset(alignGroupView, cell);
								int groupWidth;
								if (nextAlignGroupView != null) {
									Point nextPt = WmiViewUtil.getRelativeOffset(nextAlignGroupView, cell);
									groupWidth = nextPt.x - pt.x;
								} else {
									groupWidth = cell.getWidth() - pt.x;
								}

								// A group 40 wide splits as 0 and 40 for left, 20 and 20 for
								// center, and 40 and 0 for right.
								if (align == ALIGN_STYLE_LEFT) {
									alignGroupWidths[r][c].add(alignGroupCount * 2, new Integer(0));
									alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(groupWidth));
								} else if (align == ALIGN_STYLE_CENTER) {
									alignGroupWidths[r][c].add(alignGroupCount * 2, new Integer(groupWidth / 2));
									alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(groupWidth / 2));
								} else if (align == ALIGN_STYLE_RIGHT) {
									alignGroupWidths[r][c].add(alignGroupCount * 2, new Integer(groupWidth));
									alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(0));
								}
							} else if (align == ALIGN_STYLE_DECIMALPOINT) {
								WmiCompositeView parent = alignGroupView.getParentView()
										.getParentView();
								// Decimal-point alignment uses the first numeric view after the
								// group.
								WmiMathTextView numeric = (WmiMathTextView) WmiViewUtil.findNextDescendantOfTag(parent,
										(WmiView) alignGroupView, WmiModelTag.MATH_NUMERIC);
								if (numeric != null) {
									Point decimalPt = WmiViewUtil.getRelativeOffset(numeric, cell);
									Point alignPt = WmiViewUtil.getRelativeOffset(alignGroupView, cell);
									int decimalOffset = decimalPt.x - alignPt.x;
									String number = ((WmiNumericModel) numeric.getModel()).getText();
									WmiTextLayout layout = numeric.getLayout();
									// The alignment point is the caret before the first "."; a
									// number without one aligns at its right end, so "3.25" and
									// "17" line up at their units.
									int index = number.indexOf(".");
									int offset;
									if (index >= 0) {
										offset = layout.getCaretPosition(number.indexOf("."), true);
									} else {
										offset = layout.getWidth();
									}
									alignGroupWidths[r][c].add(alignGroupCount * 2,
											new Integer(decimalOffset + offset));
									int rightWidth;
									if (nextAlignGroupView != null) {
										Point nextPt = WmiViewUtil.getRelativeOffset(nextAlignGroupView, cell);
										rightWidth = nextPt.x - decimalPt.x - offset;
									} else {
										rightWidth = cell.getWidth() - decimalPt.x - offset;
									}
									alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(rightWidth));
								}
							}
						}
					} else {
						// With an explicit mark, left is the mark's distance from the group start
						// and right runs from the mark to the next group or the cell edge.
						Point pt = WmiViewUtil.getRelativeOffset(alignMarkView, cell);
						Point groupPt = WmiViewUtil.getRelativeOffset(alignGroupView, cell);
						alignGroupWidths[r][c].add(alignGroupCount * 2, new Integer(pt.x - groupPt.x));
						if (nextAlignGroupView != null) {
							Point nextPt = WmiViewUtil.getRelativeOffset(nextAlignGroupView, cell);
							alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(nextPt.x - pt.x));
						} else {
							alignGroupWidths[r][c].add(alignGroupCount * 2 + 1, new Integer(cell.getWidth() - pt.x));
						}
					}
					// Groups are visited in order, and alignGroupCount gives each its pair of
					// slots.
					alignGroupView = nextAlignGroupView;
					if (nextAlignGroupView != null) {
						nextAlignGroupView = (WmiMathAlignGroupView) WmiViewUtil.findNextDescendantOfTag(cell,
								nextAlignGroupView, WmiModelTag.MATH_ALIGN_GROUP);
					}
					alignGroupCount++;
				}
				// The column keeps the largest group count of any of its cells.
				this.maxAlignGroupCount[c] = alignGroupCount > this.maxAlignGroupCount[c] ? alignGroupCount
						: this.maxAlignGroupCount[c];
			}
		}
	}

	// calculates the maximum number of widths within each column.
	public void calculateAlignGroupMaxWidths()
	{
		int rowCount = getChildCount();
		for (int r = 0; r < rowCount; r++) {
			WmiMathTableRowView row = (WmiMathTableRowView) getChild(r);
			int cellCount = row.getChildCount();
			// The array is built once per layout, and each column list is created on first use
			// with 2 * maxAlignGroupCount zeros.
			if (maxAlignGroupWidths == null) {
				maxAlignGroupWidths = new ArrayList[maxColumnCount];
			}
			for (int c = 0; c < cellCount; c++) {
				if (maxAlignGroupWidths[c] == null) {
					maxAlignGroupWidths[c] = new ArrayList(maxAlignGroupCount[c] * 2);
					for (int i = 0; i < maxAlignGroupCount[c] * 2; i++) {
						maxAlignGroupWidths[c].add(new Integer(0));
					}
				}
				ArrayList alignGroupList = alignGroupWidths[r][c];
				// Each slot keeps the largest width any cell in the column has at that position,
				// so points line up down the column.
				for (int i = 0; i < alignGroupList.size(); i++) {
					if (((Integer) alignGroupList.get(i)).intValue() > ((Integer) maxAlignGroupWidths[c].get(i))
							.intValue()) {
						maxAlignGroupWidths[c].set(i, alignGroupList.get(i));
					}
				}
			}
		}
	}

	// goes through and calculates the width of each column according
	// to the maximum widths of the alignment groups.
	public void calculateAlignedColumnWidths()
	{
		// The column count is taken from the first row's cell count.
		WmiMathTableRowView row = (WmiMathTableRowView) getChild(0);
		int columnCount = row.getChildCount();
		for (int c = 0; c < columnCount; c++) {
			columnMaxWidth[c] = 0;
			// A column's width is the sum of its left and right slot maxima: slots 11, 9, 5 and 20
			// give 45.
			for (int i = 0; i < maxAlignGroupCount[c] * 2; i += 2) {
				columnMaxWidth[c] += ((Integer) maxAlignGroupWidths[c].get(i)).intValue();
				columnMaxWidth[c] += ((Integer) maxAlignGroupWidths[c].get(i + 1)).intValue();
			}
		}
	}

	// check whether the group alignment is explicitly set locally, if not,
	// fall back to the cell, row and then the table attributes.
	private Integer getGroupAlign(WmiMathAlignGroupAttributeSet attrs, int columnIndex, int alignGroupIndex,
			WmiMathTableRowView row, WmiMathTableCellView cell)
	{
		// Left is the result when no level supplies an alignment.
		Integer align = WmiMathTableView.ALIGN_STYLE_LEFT;
		String alignAttr = attrs.getGroupAlign();
		// check local alignment group attribute
		if (!alignAttr.equals("")) {
			// A non-empty local attribute wins; any value other than left, right or center means
			// decimal point.
			if (alignAttr.equals("left")) {
				align = WmiMathTableView.ALIGN_STYLE_LEFT;
			} else if (alignAttr.equals("right")) {
				align = WmiMathTableView.ALIGN_STYLE_RIGHT;
			} else if (alignAttr.equals("center")) {
				align = WmiMathTableView.ALIGN_STYLE_CENTER;
			} else {
				align = WmiMathTableView.ALIGN_STYLE_DECIMALPOINT;
			}
		} else {
			// check the cell attributes, if doesnt exist, check the row, if doesnt exist check
			// the table.
			ArrayList alignList = cell.getAlignmentGroupAlignments();
			// Cell-level alignments apply only when they have an entry for this group index; row
			// and table lists are indexed without that check.
			if (alignList != null && alignGroupIndex < alignList.size()) {
				align = (Integer) alignList.get(alignGroupIndex);
			} else {
				alignList = row.getAlignGroupAlignments(columnIndex);
				if (alignList != null) {
					align = (Integer) alignList.get(alignGroupIndex);
				} else {
					alignList = this.getAlignGroupAlignments(columnIndex);
					if (alignList != null) {
						align = (Integer) alignList.get(alignGroupIndex);
					}
				}
			}
		}
		return align;
	}

	public void linebreakCells() throws WmiNoReadAccessException
	{
		// Walks cells with the same row-span and column-span bookkeeping as
		// calculateMaxColumnWidths, so column indexes match.
		cellLinebroken = false;
		// we must take care of cells that span multiple rows and columns.
		WmiMathTableRowView rowView;
		int rowCount, columnSpan, rowSpan;
		int[] rowSpans = new int[maxColumnCount];
		Arrays.fill(rowSpans, 0);
		for (int r = 0; r < this.getChildCount(); r++) {
			rowView = (WmiMathTableRowView) this.getChild(r);
			rowCount = rowView.getChildCount();
			for (int c = 0, i = 0; i < rowCount; i++) {
				// Columns covered by a row span from above hold no cell in this row and are
				// skipped.
				while (rowSpans[c] > 0) {
					c++;
				}
				WmiMathTableCellView cellView = (WmiMathTableCellView) rowView.getChild(i);
				columnSpan = cellView.getColumnSpan();
				rowSpan = cellView.getRowSpan();

				if (rowSpan > 1) {
					rowSpans[c] = rowSpan;
				}

				// For a spanning cell, c moves to its last covered column, whose width is the one
				// compared.
				if (columnSpan > 1) {
					c += columnSpan - 1;
				}

				if (cellView.getWidth() > columnMaxWidth[c]) {
					cellView.invalidate(LAYOUT_VALIDITY);
					// Matrices are laid out again without line breaking; other cells may break to
					// fit.
					cellView.layoutView(!isMatrix());
					cellLinebroken = true;
				}
				c++;
			}
			// decrement each element that is greater than zero by one.
			for (int i = 0; i < maxColumnCount; i++) {
				if (rowSpans[i] > 0) {
					rowSpans[i]--;
				}
			}
		}
	}

	private int calculateTableWidth()
	{
		if (tableWidth.equals("auto")) {
			// Auto follows getBreakWidth and stores it in breakWidth, which a percentage width
			// reads.
			breakWidth = this.getBreakWidth();
			return breakWidth;
		} else {
			if (tableWidth.endsWith("%")) {
				// Percentages are taken of the stored breakWidth: 50% of 600 gives 300.
				int percentage = Integer.parseInt(tableWidth.substring(0, tableWidth.indexOf("%")));
				return Math.round(breakWidth * (float) (percentage * 0.01));
			} else {
				return Math.round(WmiMathViewUtil.getPixelValueForDimension(
						WmiDimensionUnit.createDimension(tableWidth, null), fontAttributes, this.getDocumentView()
								.isPrintView())
						* (this.zoomFactor / 100f));
			}
		}
	}

	public void calculateMaxRowHeights()
	{
		// Calculate the maxRowHeights
		for (int r = 0; r < this.getChildCount(); r++) {
			for (int c = 0; c < maxColumnCount; c++) {
				// Cell heights of -1 never raise the maximum, since rowMaxHeight starts at 0 each
				// layout.
				rowMaxHeight[r] = cellHeights[r][c] > rowMaxHeight[r] ? cellHeights[r][c] : rowMaxHeight[r];
			}
		}

		// With equal rows every row takes the tallest row's height.
		if (useEqualRows) {
			int maxHeight = this.getMaxRowHeight();
			for (int r = 0; r < this.getChildCount(); r++) {
				rowMaxHeight[r] = maxHeight;
			}
		}
	}

	public int getColumnIndex(int rowIndex, int childIndex)
	{
		int columnIndex = 0;
		WmiMathTableRowView row = (WmiMathTableRowView) this.getChild(rowIndex);
		// Summing the spans of earlier cells gives the first column this cell can occupy.
		for (int i = 0; i < childIndex; i++) {
			WmiMathTableCellView cell = (WmiMathTableCellView) row.getChild(i);
			columnIndex += cell.getColumnSpan();
		}
		// Columns whose recorded height is 0 are skipped, and the index can reach the column count
		// when all remaining ones are.
		while (columnIndex < cellHeights[rowIndex].length && getCellHeight(rowIndex, columnIndex) == 0) {
			columnIndex++;
		}
		return columnIndex;
	}

	public int getMaxColumnWidth()
	{
		int maxWidth = 0;

		for (int i = 0; i < columnMaxWidth.length; i++) {
			maxWidth = columnMaxWidth[i] > maxWidth ? columnMaxWidth[i] : maxWidth;
		}

		return maxWidth;
	}

	public int getMaxRowHeight()
	{
		int maxHeight = 0;
		for (int i = 0; i < rowMaxHeight.length; i++) {
			maxHeight = rowMaxHeight[i] > maxHeight ? rowMaxHeight[i] : maxHeight;
		}

		return maxHeight;
	}

	public int getMaxRowWidth()
	{
		return this.maxRowWidth;
	}

	public int getMaximumColumnWidth(int column)
	{
		if (column < columnMaxWidth.length) {
			return columnMaxWidth[column];
		}
		// Columns past the end report the last column's width; an empty array throws.
		return columnMaxWidth[columnMaxWidth.length - 1];
	}

	public int getMaximumRowHeight(int row)
	{
		if (row < rowMaxHeight.length) {
			return rowMaxHeight[row];
		}
		// Rows past the end report the last row's height; an empty array throws.
		return rowMaxHeight[rowMaxHeight.length - 1];
	}

	private void initializeRowAndColumnBookkeeping()
	{
		// The labeled-row flag must be known before the side and alignment parsing.
		checkForLabeledRow();

		// Calculate the maximum number of columns in the table.
		// based on the row with highest column span.
		this.maxColumnCount = 0;
		// maxColumnCount is the widest row by summed spans: cells spanning 1, 2 and 1 count as 4
		// columns.
		for (int r = 0; r < this.getChildCount(); r++) {
			WmiMathTableRowView row = (WmiMathTableRowView) this.getChild(r);
			int columnCount = 0;
			for (int c = 0; c < row.getChildCount(); c++) {
				WmiMathTableCellView cell = (WmiMathTableCellView) row.getChild(c);
				columnCount += cell.getColumnSpan();
			}
			this.maxColumnCount = columnCount > this.maxColumnCount ? columnCount : this.maxColumnCount;
		}

		cellWidths = new int[getChildCount()][this.maxColumnCount];
		for (int r = 0; r < getChildCount(); r++) {
			// Widths and heights start at -1, the marker for slots no cell writes.
			Arrays.fill(cellWidths[r], 0, maxColumnCount, -1);
		}

		columnMaxWidth = new int[maxColumnCount];
		cellHeights = new int[getChildCount()][maxColumnCount];
		for (int r = 0; r < getChildCount(); r++) {
			Arrays.fill(cellHeights[r], 0, maxColumnCount, -1);
		}
		rowMaxHeight = new int[getChildCount()];

		// The lists are replaced because the parsers append to them, and the align-group arrays
		// are nulled so they are rebuilt.
		columnWidth = new ArrayList();
		columnSpacing = new ArrayList();
		rowSpacing = new ArrayList();
		rowlineStyles = new ArrayList();
		rowAlignments = new ArrayList();
		columnlineStyles = new ArrayList();
		columnAlignments = new ArrayList();
		alignGroupAlignments = new ArrayList();
		maxAlignGroupCount = null;
		alignGroupWidths = null;
		maxAlignGroupWidths = null;
	}

	public void checkForLabeledRow()
	{
		//Check whether the table contains labeled rows
		for (int i = 0; i < getChildCount(); i++) {
			WmiView row = getChild(i);
			// Any labeled row view among the children turns the flag on.
			if (row instanceof WmiMathTableLabeledRowView) {
				this.containsLabeledRow = true;
			}
		}
	}

	public void resize(int width) throws WmiNoReadAccessException
	{
		// An invalid layout needs fresh arrays before the cells are touched.
		if (!isLayoutValid()) {
			initializeRowAndColumnBookkeeping();
		}

		// Invalidate the layout first, so that cell contents are not
		// constrained by previous estimates of cell width.
		WmiMathTableCellView cell;
		WmiMathTableRowView row;
		for (int r = 0; r < this.getChildCount(); r++) {
			row = (WmiMathTableRowView) this.getChild(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				cell = (WmiMathTableCellView) row.getChild(c);
				// Cell layouts are invalidated so they are not held to widths from an earlier,
				// possibly narrower, layout.
				cell.invalidate(LAYOUT_VALIDITY);
			}
		}
		this.width = width;
		// The new width becomes the break width and then the layout runs again.
		this.breakWidth = width;
		this.layoutView();
	}

	public int getBreakWidth()
	{
		WmiCompositeView parent = getParentView();
		WmiCellView cell = null;

		// find the closest cell view ancestor of this table view
		while (parent != null) {
			// The nearest WmiCellView ancestor sets the width the table may use.
			if (parent instanceof WmiCellView) {
				cell = (WmiCellView) parent;
				break;
			}
			parent = parent.getParentView();
		}

		// we have found the cell that matters as far as the breaking width goes. Now we must
		// take into account the left and right indents of any rowViews present between cell
		// and the table
		if (cell != null) {
			// Indents of row views between the table and the cell are subtracted: a cell break
			// width of 600 with indents 20 and 10 leaves 570.
			breakWidth = cell.getBreakWidth();
			// now we traverse again to ensure that left and right indents are taken into account
			parent = getParentView();
			while (parent != cell) {
				if (parent instanceof WmiRowView) {
					breakWidth -= ((WmiRowView) parent).getLeftIndent();
					breakWidth -= ((WmiRowView) parent).getRightIndent();
				}
				parent = parent.getParentView();
			}
		} else {
			// no cell found, normal breaking
			breakWidth = super.getBreakWidth();
		}

		return breakWidth;
	}

	public int doImplicitLinebreak(WmiParagraphView paragraph, int horizontalOffset, int breakWidth, int thresholdCost)
			throws WmiNoReadAccessException
	{
		// Returns LINEBREAK_FAIL when no break is needed: the cost is below 1 and the table fits
		// the break width.
		int success = LINEBREAK_FAIL;
		// linebreak, if have no choice, or if can without exceeding the
		// breakWidth.
		if ((thresholdCost >= 1 || this.getWidth() > breakWidth)) {

			// if we are in a matrix, we cannot use the row views to break the matrix up so we
			// must replace it with a list of pieces.
			if (isMatrix()) {
				// A matrix cannot be split by rows, so it is replaced in its parent by an inline
				// list of its contents.
				WmiMathContext context = getContext();
				WmiInlineView inline = convertToList(context);
				WmiCompositeView parent = this.getParentView();
				int index = parent.indexOf(this);
				// After this replacement the table is no longer among its parent's children, so
				// the inline list takes its place.
				parent.replaceChild(inline, index);
				inline.setParentView(parent);
				// Math rules are applied and operator sizes unlocked before laying out, so the new
				// bracket and comma tokens are sized as normal operators.
				inline.applyMathRules(true);
				inline.lockOperatorSize(false);
				inline.markInvalid(LAYOUT_VALIDITY);
				inline.layoutView();
				success = LINEBREAK_SUCCESS_NO_INCREMENT;
			}
			// table isnt a matrix, so we break up the table based on the rows
			else {
				// A non-matrix table is resized to the width left on the line, and its parent is
				// laid out again.
				this.resize(breakWidth - horizontalOffset);
				WmiCompositeView parent = this.getParentView();
				parent.markInvalid(LAYOUT_VALIDITY);
				((WmiPositionedView) parent).layoutView();
				int index = parent.indexOf(this);
				if (index >= 0) {
					// The paragraph is split just after the table, and success is reported only if
					// the table is still found in its parent.
					paragraph.split(parent, index + 1, 0);
					success = LINEBREAK_SUCCESS_INCREMENT;
				}
			}
		}
		return success;
	}

	//Converts the table into an inline list of bracketed rows with newlines
	//between the rows.
	private WmiInlineView convertToList(WmiMathContext context) throws WmiNoReadAccessException
	{
		WmiMathDocumentView docView = getDocumentView();
		WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
		WmiInlineView inline = new WmiInlineView(getModel(), getDocumentView());
		// The list takes over this table's model for display; observing is released, leaving the
		// view's content fixed to the views added here.
		inline.releaseObserver();
		int numRows = getChildCount();
		for (int i = 0; i < numRows; i++) {
			WmiView child = getChild(i);
			// With more than one row each row is wrapped in brackets; rows [a, b] and [c, d]
			// become "[a, b], newline, [c, d]", while a single row gives just "a, b".
			if (numRows > 1) {
				addToken(inline, context, docModel, docView, "[");
			}
			if (child instanceof WmiCompositeView) {
				WmiCompositeView composite = (WmiCompositeView) child;
				int size = composite.getChildCount();
				for (int j = 0; j < size; j++) {
					WmiView grandChild = composite.getChild(j);
					// Cell content is moved over child by child; any other child type is appended
					// as it is.
					if (grandChild instanceof WmiMathTableCellView) {
						appendCell(inline, (WmiMathTableCellView) grandChild);
					} else {
						inline.appendView(grandChild);
					}
					if (j < size - 1) {
						addToken(inline, context, docModel, docView, ", ");
					}
				}
			}
			if (numRows > 1) {
				addToken(inline, context, docModel, docView, "]");
			}
			// Rows are separated by a comma token followed by a forced line break.
			if (i < numRows - 1) {
				addToken(inline, context, docModel, docView, ", ");
				addNewline(inline, docModel, docView);
			}
		}
		return inline;
	}

	private WmiMathContext getContext() throws WmiNoReadAccessException
	{
		WmiMathContext context = null;
		WmiView view = WmiViewUtil.findAncestorOfTag(this, WmiModelTag.MATH);
		// The math context takes its font attributes from the nearest MATH ancestor's wrapper
		// model.
		if (view != null && view.getModel() instanceof WmiMathWrapperModel) {
			WmiAttributeSet attrs = view.getModel().getAttributesForRead();
			if (attrs instanceof WmiFontAttributeSet) {
				context = new WmiMathContext((WmiFontAttributeSet) attrs);
			}
		}

		if (context == null) {
			// Without suitable attributes a context with null attributes is used.
			context = new WmiMathContext(null);
		}
		return context;
	}

	private void appendCell(WmiInlineView inline, WmiMathTableCellView cell)
	{
		int size = cell.getChildCount();
		for (int i = 0; i < size; i++) {
			// The cell's children are appended without a wrapper.
			inline.appendView(cell.getChild(i));
		}
	}

	private void addToken(WmiInlineView inline, WmiMathContext context, WmiMathDocumentModel docModel,
			WmiMathDocumentView docView, String token) throws WmiNoReadAccessException
	{
		// Creates an operator token with the given text for the context's font, so commas and
		// brackets match the surrounding math.
		WmiMathTokenModel comma = WmiMathFactory.createMathOperatorToken(docModel, token, context);
		WmiMathOperatorView commaV = new WmiMathOperatorView(comma, docView);
		// Laid out before appending so the list can place it right away.
		commaV.layoutView();
		inline.appendView(commaV);
	}

	private void addNewline(WmiInlineView inline, WmiMathDocumentModel docModel, WmiMathDocumentView docView)
	{
		WmiMathSpaceModel spaced = new WmiMathSpaceModel(docModel);
		try {
			// The space model carries linebreak="newline"; a write failure is only logged, and the
			// space is still appended.
			spaced.addAttribute("linebreak", "newline");
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		}
		WmiMathSpaceView spaceView = new WmiMathSpaceView(spaced, docView);
		inline.appendView(spaceView);
	}

	/**
	 * Indices into frameSpacing, as used by getFrameSpacing.
	 */
	public final static int FRAME_SPACING_HORIZONTAL = 0;

	public final static int FRAME_SPACING_VERTICAL = 1;

	/**
	 * Line styles are separate Integer instances and are compared by identity throughout.
	 */
	public final static Integer LINE_STYLE_NONE = new Integer(0);

	public static final Integer LINE_STYLE_SOLID = new Integer(1);

	public final static Integer LINE_STYLE_DASHED = new Integer(2);

	/**
	 * Alignment constants share one value space for the table, row, column and group alignments.
	 */
	public final static Integer ALIGN_STYLE_UNSET = new Integer(-1);

	public final static Integer ALIGN_STYLE_AXIS = new Integer(0);

	public final static Integer ALIGN_STYLE_TOP = new Integer(1);

	public final static Integer ALIGN_STYLE_BOTTOM = new Integer(2);

	public final static Integer ALIGN_STYLE_CENTER = new Integer(3);

	public final static Integer ALIGN_STYLE_LEFT = new Integer(4);

	public final static Integer ALIGN_STYLE_RIGHT = new Integer(5);

	public final static Integer ALIGN_STYLE_DECIMALPOINT = new Integer(6);

	/**
	 * Label side constants, compared by identity with the side field.
	 */
	public final static Integer RIGHT_SIDE = new Integer(0);

	public final static Integer LEFT_SIDE = new Integer(1);

	public final static Integer RIGHT_OVERLAP_SIDE = new Integer(2);

	public final static Integer LEFT_OVERLAP_SIDE = new Integer(3);
}
