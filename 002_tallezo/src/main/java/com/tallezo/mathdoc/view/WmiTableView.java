/*
 * Lays out and paints a table view whose children are column views and row views. layoutView
 * re-reads the model's attributes (visibility flags, randomized row order, exterior border, page
 * breaking, alignment) and turns the columns' proportional widths into pixel widths. It then lays
 * out each row, stacks the rows vertically, stretches rows under cells that span several rows, and
 * links the rows for keyboard navigation. Cells with a rowspan above one are registered through
 * setActiveCell into a list that layoutRows clears before the rows lay out and reads afterwards.
 * draw paints the rows and then the top and bottom exterior borders, splitting a border where it
 * crosses the selection highlight. The remaining methods look up rows, columns and cells by index
 * or by nearest point.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTableModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * View for the composite table object
 */
public class WmiTableView extends WmiArrayCompositeView
{
    /**
     * Pixels reserved above the first row and below the last one; computeVerticalLayout adds both
     * to the height, and drawStub insets the top and bottom borders by them.
     */
    private static final int TABLE_TOP_MARGIN = 4;
    private static final int TABLE_BOTTOM_MARGIN = 4;

    /**
     * The stroke and colours for the Table exterior border
     * graphics.
     */
    public final static Stroke BORDER_STROKE = new BasicStroke(1.0f);
    /**
     * A side whose bit is set in the border mask is drawn black; an unset side is drawn light gray
     * only while this table is the focused one.
     */
    public final static Color VISIBLE_BORDER_COLOR = Color.BLACK;
    public final static Color FOCUS_BORDER_COLOR = Color.LIGHT_GRAY;

    /*
     * Binary Exterior Border Style constants
     */
    public final static int LEFT_SIDE = 1;
    public final static int TOP_SIDE = 2;
    public final static int RIGHT_SIDE = 4;
    public final static int BOTTOM_SIDE = 8;
    public final static int DYNAMIC_BORDER = 16;
    /**
     * ALL_SIDES is the four side bits OR-ed together (1+2+4+8 = 15), so DYNAMIC_BORDER (16) lies
     * outside that mask.
     */
    public final static int ALL_SIDES = 15;

    /**
     * Shared by all instances; hasFocus compares by identity, so at most one table reports focus
     * at a time.
     */
    protected static WmiTableView focusedTable = null;

    /**
     * Pixel width per column, in the order of TABLE_COLUMN children; kept between layouts so
     * computeColumnWidths can detect a change and force the rows to re-layout.
     */
    private int[] columnWidth = null;
    /**
     * Row heights indexed by row position; in randomized mode the positions follow the display
     * order, not the child order.
     */
    private int[] rowHeight = null;
    /**
     * One slot per column for the currently active cell, allocated with one spare slot beyond the
     * column count and cleared at the start of each layoutRows.
     */
    private WmiTableCellView[] rowBuilder = null;
    /**
     * Null until the first cell with a rowspan above one is registered; cleared, not discarded, at
     * each layoutRows.
     */
    private ArrayList multiRowCells = null; // to detect rowspan cells

    /**
     * Counts of TABLE_COLUMN and TABLE_ROW children, recomputed by computeColumnWidths and
     * layoutRows respectively.
     */
    private int columns = 0;
    private int rows = 0;
    /**
     * Bitmask of the side constants; keeps its previous value when the "exterior" attribute is
     * missing or not one of the recognised words.
     */
    private int borders = ALL_SIDES;

    private boolean showGroups = true;
    private boolean showInput = true;
    private boolean showLabels = true;
    /**
     * When true, rowOrderList holds Integer row numbers from the "randomizedroworder" attribute,
     * listed in display order.
     */
    private boolean useRandomRowOrder = false;
    private ArrayList rowOrderList;
    /**
     * 0 means no page breaks, 1 allows breaks between rows, 2 also allows breaks inside cells.
     */
    private int pagebreak = 0x0;

    /**
     * Horizontal shift in pixels produced by center or right alignment; applied to every row and
     * to the left end of the borders.
     */
    private int leftIndent = 0;

    /**
     * Recomputed at the end of every layoutView call, even when the layout was already valid.
     */
    private boolean mutable = true; // this is true if there is something in the table that can be resized or edited
    
    /**
     *
     * @see WmiView#WmiView(WmiModel, WmiMathDocumentView)
     */
    public WmiTableView(WmiModel model, WmiMathDocumentView docView)
    {
        // Layout state is left at its defaults here and filled in by the first layoutView.
        super(model, docView);
    }


    /**
     * Draws the table rows, then the exterior border of the table
     */
    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds)
    {
        // Rows paint relative to the table origin pushed here; path.next runs for every child,
        // including column children that are not painted.
        path.push(this.x, this.y);
        
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
	    WmiView childView = getChild(i);
	    WmiModel childModel = (childView != null) ? childView.getModel() : null;
	    WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

            // Only TABLE_ROW children are painted; columns only contribute widths.
            if(childTag == WmiModelTag.TABLE_ROW){
                ((WmiTableRowView)childView).draw(g, path, bounds);
            }
	    path.next();
        }

        // The table offset is popped first, so drawStub reads the parent's offsets and adds this.x
        // and this.y itself.
        path.pop();

        drawStub(g, path, bounds);
    }


    /**
     * Draws only the top and bottom exterior borders; the left and right bits are not drawn here.
     * Stroke and colour are saved and restored around the drawing.
     */
    public void drawStub(Graphics g, WmiRenderPath path, Rectangle bounds)
    {
        Graphics2D g2d = (Graphics2D)g;
        Stroke saveStroke = g2d.getStroke();
        Color saveColor = g.getColor();
	g2d.setStroke(BORDER_STROKE);

        int xOffset = path.getHorizontalOffset();
        int yOffset = path.getVerticalOffset();

	// Example: x = 10, leftIndent = 50, width = 450 gives left = 60 and right = 510, so the border
	// spans from the indent to the table's right edge.
	int left = xOffset + this.x + leftIndent;
	int top = yOffset + this.y + getTopMargin();
	int right = left + this.width - leftIndent;
        // The bottom line sits one bottom margin above the table's lower edge, mirroring the top
        // inset.
        int bottom = top + this.height - getTopMargin() - getBottomMargin();

	boolean focus = hasFocus();

	WmiSelection selection = path.getSelection();
	// The highlight colour is only fetched when the selection supplies a highlighter; with either
	// one null, drawBorder uses the plain colour.
	WmiHighlightPainter highlighter = (selection != null) ? selection.getSelectionHighlighter() : null;
	// selection highlight colour
	Color highlightColor = (highlighter != null) ? getDocumentView().getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX) : null;

        drawBorder(g, this.borders, TOP_SIDE, focus, left, top, right, top, highlighter, highlightColor);  //top
	drawBorder(g, this.borders, BOTTOM_SIDE, focus, left, bottom, right, bottom, highlighter, highlightColor); //bottom

	g2d.setColor(saveColor);
	g2d.setStroke(saveStroke);
    }


    /**
     * Picks black for a side whose bit is set, light gray for an unset side while focused, and
     * draws nothing otherwise. With a highlighter, a horizontal or vertical border is cut into at
     * most three pieces: plain before the selection, plain after it, and highlight colour for the
     * overlapping middle.
     */
    public static void drawBorder(Graphics g, int borders, int side, boolean focus, int x1, int y1, int x2, int y2, WmiHighlightPainter highlighter, Color highlightColor)
    {
	Color drawColor = null;
	if((borders & side) != 0) {
	    drawColor = VISIBLE_BORDER_COLOR;
	} else if(focus) {
	    drawColor = FOCUS_BORDER_COLOR;
	}

	if(drawColor != null) {
	    if(highlighter != null && highlightColor != null) {
                // For a horizontal line the highlighter is asked for its horizontal extent at that
                // line's y.
                if(y1 == y2){
                    // horizontal line
                    int selectLeft = highlighter.getLeftBoundary(y1);
                    int selectRight = highlighter.getRightBoundary(y1);
                    // Touching counts as outside: a selection ending exactly at x1 leaves the
                    // whole line in the normal colour.
                    if((selectRight <= x1) || (selectLeft >= x2)) {
                        // Highlight box is outside the range of the border, we
                        // can safely draw the border in the normal color.
                        drawLine(g, x1, y1, x2, y2, drawColor);
                    } else {
                        // Draw the parts (if any) to the left and then right
                        // of the selection in the normal color.
                        if((x1 < selectLeft) && (x2 > selectLeft)) {
                            drawLine(g, x1, y1, selectLeft, y2, drawColor);
                        }
                        if((x2 > selectRight) && (selectRight > x1)) {
                            drawLine(g, selectRight, y1, x2, y2, drawColor);
                        }

                        // Now draw the middle, in the selection highlight
                        // color.
                        selectLeft = (selectLeft < x1 ? x1 : selectLeft);
                        // Clamping keeps the highlighted piece within the border's own ends.
                        selectRight = (selectRight > x2 ? x2 : selectRight);
                        drawLine(g, selectLeft, y1, selectRight, y2, highlightColor);
                    }
                } else if(x1 == x2) {
                    // vertical line
                    int selectTop = highlighter.getTopBoundary(x1);
                    int selectBottom = highlighter.getBottomBoundary(x1);
                    if((selectBottom <= y1) || (selectTop >= y2)) {
                        // Highlight box is outside the range of the border, we
                        // can safely draw the border in the normal color.
                        drawLine(g, x1, y1, x2, y2, drawColor);
                    } else {
                        // Draw the parts (if any) above and then below the
                        // selection in the normal color.
                        if((y1 < selectTop) && (y2 > selectTop)) {
                            drawLine(g, x1, y1, x2, selectTop, drawColor);
                        }
                        if((y2 > selectBottom) && (selectBottom > y1)) {
                            drawLine(g, x1, selectBottom, x2, y2, drawColor);
                        }

                        // Now draw the middle, in the selection highlight
                        // color.
                        selectTop = (selectTop < y1 ? y1 : selectTop);
                        // Clamping keeps the highlighted piece within the border's own ends.
                        selectBottom = (selectBottom > y2 ? y2 : selectBottom);
                        drawLine(g, x1, selectTop, x2, selectBottom, highlightColor);
                    }
                }
            } else {
		// no highlight, use normal color
		drawLine(g, x1, y1, x2, y2, drawColor);
	    }
	}
    }


    /**
     * Leaves the colour set on g; drawStub restores the caller's colour afterwards.
     */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, Color color)
    {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }



    /**
     * Returns the raw border bitmask built from the side constants.
     */
    public int getBorderStyleIndex()
    {
        return borders;
    }


    /**
     * Layout the children of this table.  We first determine the
     * widths of all of our columns.  Then each row is asked to layout its
     * children.
     *
     * @see WmiView#layoutView()
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        // The whole pipeline is skipped while the layout is valid. The order matters:
        // computeColumnWidths sets width and columns, adjustAlignment widens width and sets
        // leftIndent, layoutRows needs the column count, alignRows needs leftIndent and
        // addNavigationLinks needs the row count.
        if(!isLayoutValid()){
            // Attributes that can affect the layout
            WmiAttributeSet attributes = getModel().getAttributesForRead();
	    // Each flag defaults to true when its attribute is absent, so a missing attribute shows
	    // groups, input and labels.
	    if (attributes != null) {
		this.showGroups = parseBooleanAttribute(attributes, "showgroup");
		this.showInput = parseBooleanAttribute(attributes, "showinput");
		this.showLabels = parseBooleanAttribute(attributes, "showlabel");
		this.useRandomRowOrder = parseBooleanAttribute(attributes, "randomized");

		// rowOrderList is only refreshed when randomization is on; otherwise it keeps its previous
		// value.
		if (this.useRandomRowOrder) {
		    this.rowOrderList = (ArrayList)((attributes != null)
			? attributes.getAttribute("randomizedroworder") : null);
		}
	    }

            extractBorderStyle();
            extractPagebreakOption();

            /*
              Compute the column widths, and force a layout update on the rows if
              any of them have changed.  The layout of the rows normally depends entirely
              on the width of the columns.  If this doesn't change, and the layout is valid
              and has been calculated for the current column widths, we don't have to re-layout
              the rows, they will do nothing if asked to.
            */
            boolean forceRowUpdate= computeColumnWidths();
            adjustAlignment();
            layoutRows(forceRowUpdate);
            alignRows();
            addNavigationLinks();
            super.layoutView();
        }
        // Runs even when the layout was valid, so mutable follows the current cell contents.
        this.mutable = !isEntirelyResizable();
    }
    
    /**
     * A missing attribute keeps the previous setting; any value other than "row" or "cell" resets
     * it to 0.
     */
    private void extractPagebreakOption() throws WmiNoReadAccessException{
	WmiModel model = getModel();
	WmiAttributeSet attributes = model.getAttributesForRead();
	Object value = attributes != null ? attributes.getAttribute("pagebreak") : null;

	if (value != null){
	    String strValue = value.toString();
	    // 1: break between rows, 2: break within cells
	    if (strValue.equals("row")){
		this.pagebreak = 1;
	    }else if (strValue.equals("cell")){
		this.pagebreak = 2;
	    }else{
		this.pagebreak = 0;
	    }
	}
    }
    
    /**
     * "horizontal" yields TOP_SIDE|BOTTOM_SIDE = 10 and "vertical" yields LEFT_SIDE|RIGHT_SIDE =
     * 5; an unrecognised word leaves the mask unchanged.
     */
    private void extractBorderStyle() throws WmiNoReadAccessException{
        WmiModel model = getModel();
	WmiAttributeSet attributes = model.getAttributesForRead();
        Object value = attributes != null ? attributes.getAttribute("exterior") : null;
        if (value != null){
            String strValue = value.toString();
            
            if (strValue.equals("all")){
                this.borders = WmiTableView.ALL_SIDES;
            }else if (strValue.equals("none")){
                this.borders = 0;
            }else if (strValue.equals("left")){
                this.borders = WmiTableView.LEFT_SIDE;
            }else if (strValue.equals("top")){
                this.borders = WmiTableView.TOP_SIDE;
            }else if (strValue.equals("right")){
                this.borders = WmiTableView.RIGHT_SIDE;
            }else if (strValue.equals("bottom")){
                this.borders = WmiTableView.BOTTOM_SIDE;
            }else if (strValue.equals("horizontal")){
                this.borders = WmiTableView.TOP_SIDE | WmiTableView.BOTTOM_SIDE;
            }else if (strValue.equals("vertical")){
                this.borders = WmiTableView.LEFT_SIDE | WmiTableView.RIGHT_SIDE;
            }
        }
    }


    /**
     * A missing attribute yields true; a Boolean is taken as is; any other value is true only if
     * its text is exactly "true", so "TRUE" or "yes" give false.
     */
    private boolean parseBooleanAttribute(WmiAttributeSet attributes, String name)
    {
        boolean set = true;
        Object value = (attributes != null) ? attributes.getAttribute(name) : null;

        if (value instanceof Boolean) {
            set = value.equals(Boolean.TRUE);
        } else if(value != null) {
            set = value.toString().equals("true");
        }

        return set;
    }


    /**
     * Sums the proportional widths of the TABLE_COLUMN children, then gives each column its share
     * of the model's adjusted width. Each column's pixel width is set on the column view and that
     * column is laid out. Returns whether any width changed.
     */
    private boolean computeColumnWidths() throws WmiNoReadAccessException
    {
        boolean columnWidthChange = false;

        int size = getChildCount();
        int totalWidth = ((WmiTableModel)getModel()).getAdjustedWidth(
            getZoomFactor(), getLinebreakWidth());
        int widthTally = 0;

        /*
         * Add up the relative widths of all the columns.
         */
        columns = 0;
        for (int i = 0; i < size; i++) {
	    WmiView childView = getChild(i);
	    WmiModel childModel = (childView != null) ? childView.getModel() : null;
	    WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

	    if (childTag == WmiModelTag.TABLE_COLUMN) {
		widthTally += ((WmiTableColumnView)childView).getProportionalWidth();
		columns++;
	    }
        }

        // A new array is all zeros, so the comparison below also marks every column as changed.
        if (columnWidth == null || columns != columnWidth.length) {
            columnWidth = new int[columns];
            columnWidthChange = true;
        }

        /* Determine the exact (rounded to nearest pixel) size of each column.
           We cannot do this on a per column basis, as rounding errors will be
           introduced, we must track the error as we go across all the columns.
            */
        int columnIndex = 0;
        double exactTally = 0;
        int roundTally = 0;
        for (int i = 0; i < size; i++) {
	    WmiView childView = getChild(i);
	    WmiModel childModel = (childView != null) ? childView.getModel() : null;
	    WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

	    if (childTag == WmiModelTag.TABLE_COLUMN) {
		// Each column's exact share is totalWidth times its proportion over the sum of all
		// proportions.
		double exact = (totalWidth * ((WmiTableColumnView)childView).getProportionalWidth()) / (widthTally * 1.0);

		/*
		 * Set the minimum width of any column to 11 pixels.  This
		 * is to ensure people use the cursor can still interact with
		 * the column (click, drag, etc).
		 */
		if(exact < WmiTableCellView.MINIMUM_CELL_WIDTH) {
		    exact = WmiTableCellView.MINIMUM_CELL_WIDTH;
		}

		// Rounding the running total instead of each share keeps the pixel widths summing to the
		// rounded total.
		exactTally += exact;
	    
		/*
		 * TODO: Watch this, it is possible that the requested column width
		 * will violate the maximum table width, where the width would
		 * have otherwise been ok.  It only happens in extreme cases where
		 * more than two columns have been resized to the minimum width.
		 */

		int w = (int) Math.round(exactTally - roundTally);
		// Example: total 100 over three equal columns gives exact tallies 33.33, 66.67, 100;
		// widths are 33, then round(66.67 - 33) = 34, then 100 - 67 = 33, summing to 100.
		roundTally += w;
		((WmiTableColumnView)childView).setWidth(w);
		((WmiTableColumnView)childView).layoutView();

		// Only a changed pixel width counts, so proportion edits that round to the same pixels do
		// not force a row update.
		if (w != columnWidth[columnIndex]) {
		    columnWidthChange = true;
		    columnWidth[columnIndex] = w;
		}

		columnIndex++;
	    }
        }

        // The table width is the requested total even when minimum-width clamping makes the
        // columns add up to more.
        this.width = totalWidth;
        return columnWidthChange;
    }
    
    
    /**
     * For "center" with break width 600 and table width 400, leftIndent becomes 100 and width 500;
     * for "right", leftIndent becomes 200 and width 600. The value must itself equal the String,
     * unlike the other attributes, which are read via toString; a missing attribute keeps the
     * previous indent.
     */
    private void adjustAlignment() throws WmiNoReadAccessException{
        WmiModel model = getModel();
        WmiAttributeSet attributes = model.getAttributesForRead();
        Object value = attributes != null ? attributes.getAttribute("alignment") : null;
        
        if (value != null){
            if (value.equals("center")){
    	    	int breakWidth = getLinebreakWidth();
    		    if (breakWidth > this.width){
    	    	    leftIndent = (breakWidth - this.width) / 2;
    	    	    this.width += leftIndent;
    	    	}else{
    	    	    leftIndent = 0;
    		    }
            }else if (value.equals("right")){
                int breakWidth = getLinebreakWidth();
                if (breakWidth > this.width){
                    leftIndent = breakWidth - this.width;
                    this.width = breakWidth;
                }else{
                    leftIndent = 0;
                }                
            }else{
                leftIndent = 0;
            }
        }
    }
    
    /**
     * Selects rows by class rather than by model tag, and applies the same indent to each.
     */
    private void alignRows(){
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
	    WmiView child = getChild(i);
	    if (child instanceof WmiTableRowView)
	        ((WmiTableRowView)child).setHorizontalOffset(leftIndent);
	}
    }

    /**
     * Numbers the rows, re-lays them out, then stacks them. In randomized mode each row's number
     * is its position in rowOrderList; with [2,0,1], child rows 0, 1, 2 get 1, 2, 0, and a number
     * missing from the list gives -1.
     */
    private void layoutRows(boolean forceUpdate) throws WmiNoReadAccessException
    {
        // Ensure we don't have too many cells active for rowspan from before
        if(rowBuilder != null && rowBuilder.length > getColumnCount()) {
            // Large enough already, just clear out the old values
            Arrays.fill(rowBuilder, null);
        } else {
            // The array is reused only when strictly longer than the column count; otherwise it is
            // reallocated with one spare slot.
            rowBuilder = new WmiTableCellView[getColumnCount() + 1];
        }

        if(multiRowCells != null){
            // Emptied so that only cells registered during this layout are stretched below.
            multiRowCells.clear();
        }

        int size = getChildCount();
        rows = 0;
        
        for (int i = 0; i < size; i++) {
	    WmiView childView = getChild(i);
	    WmiModel childModel = (childView != null) ? childView.getModel() : null;
	    WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

	    if (childTag == WmiModelTag.TABLE_ROW) {
		WmiTableRowView row = (WmiTableRowView)childView;
                if (!useRandomRowOrder) {
                    row.setRow(rows++);
                } else {
                    row.setRow(rowOrderList.indexOf(new Integer(rows++)));
                }
                /*
                 * If anything on the table has changed, we must invalidate all the
                 * rows, so they are included in the dirty sets.
                 * TODO: Only set the actual row invalid if something has changed,
                 * i.e. has grouping brackets changed, is it selected, etc
                 */
                if(forceUpdate) {
                    // When widths changed, every row is invalidated so it joins the dirty set for
                    // repainting.
                    getDocumentView().invalidateAll(row);
                }
                row.layoutView();
	    }
        }
        
        // The stack is computed once; if stretching for row spans grew any row, it is computed
        // again with the new heights.
        computeVerticalLayout();
        if (multiRowCells != null && multiRowCells.size() > 0){
            if (adjustLayoutForRowSpan()){
                computeVerticalLayout();
            }
        }
    }

    /**
     * Sums the row heights between the two margins and gives each row its vertical offset.
     * Example: heights 20, 30, 25 give offsets 4, 24, 54 and a height of 4 + 75 + 4 = 83.
     */
    private void computeVerticalLayout()
    {
        height = getTopMargin();
        int offset;
        int size = getChildCount();

        if (rowHeight == null || rows != rowHeight.length) {
            rowHeight = new int[rows];
        }

        // In randomized mode, display position k takes child offset + rowOrderList[k], which
        // counts from the first row only if all row children follow the other children.
        offset = getChildCount() - getRowCount();
        int rowIndex = 0;
        for (int i = 0; i < size; i++) {
	    WmiView childView = getChild(i);
	    WmiModel childModel = (childView != null) ? childView.getModel() : null;
	    WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

	    if (childTag == WmiModelTag.TABLE_ROW) {
                if (useRandomRowOrder) {
                    // Example: three columns then three rows give offset 3; with order [2,0,1],
                    // position 0 uses child 5.
                    childView = getChild(offset + ((Integer)rowOrderList.get(rowIndex)).intValue());
                }
		int h = ((WmiTableRowView)childView).getHeight();
                rowHeight[rowIndex++] = h;
                height += h;
	    }
        }

        int rowOffset = getTopMargin();
        rowIndex = 0;
        for (int i = 0; i < size; i++) {
	    WmiView childView = getChild(i);
	    WmiModel childModel = (childView != null) ? childView.getModel() : null;
	    WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

	    if (childTag == WmiModelTag.TABLE_ROW) {
                if (useRandomRowOrder) {
                    childView = getChild(offset + ((Integer)rowOrderList.get(rowIndex)).intValue());
		}

                ((WmiTableRowView)childView).setVerticalOffset(rowOffset);
                rowOffset += rowHeight[rowIndex++];
	    }
        }

        height += getBottomMargin();
    }


    /**
     * Out-of-range or negative indices, or a call before the first layout, return 0.
     */
    public int getColumnWidth(int column)
    {
        int w = 0;

        if (columnWidth != null && columnWidth.length > column && column >= 0) {
            w = columnWidth[column];
        }

        return w;
    }


    /**
     * Out-of-range or negative indices, or a call before the first layout, return 0.
     */
    public int getRowHeight(int row)
    {
        int h = 0;

        if (rowHeight != null && rowHeight.length > row && row >= 0) {
            h = rowHeight[row];
        }
        
        return h;
    }


    /**
     * Returns null before the first layoutRows or for a column at or beyond the column count.
     */
    public WmiTableCellView getActiveCell(int column)
    {
        return (rowBuilder != null && column < columns) ? rowBuilder[column] : null;
    }

    /**
     * The cell is stored only for an in-range column, but a cell with rowspan above one is
     * registered for stretching either way; registering the same cell twice lists it twice.
     */
    public void setActiveCell(int column, WmiTableCellView cell)
    {
        if (rowBuilder != null && column < columns) {
	    rowBuilder[column] = cell;
        }

        int rowspan = (cell == null ? 1 : cell.getRowSpan());
        if(rowspan > 1){
            if(multiRowCells == null) {
                multiRowCells = new ArrayList();
            }
            multiRowCells.add(cell);
        }
    }
    
    public int getColumnCount(){
        return this.columns;
    }

    public int getRowCount(){
        return this.rows;
    }

    /**
     * Counts TABLE_COLUMN children only; returns null when no column has that index.
     */
    public WmiTableColumnView getColumn(int columnIndex)
    {
        WmiTableColumnView view = null;
        int size = getChildCount();
        int index = 0;

        for (int i = 0; i < size; i++) {
            WmiView childView = getChild(i);
            WmiModel childModel = (childView != null) ? childView.getModel() : null;
            WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

            if (childTag == WmiModelTag.TABLE_COLUMN) {
                if (index == columnIndex) {
                    view = (WmiTableColumnView)childView;
                    break;
                } else {
                    index++;
                }
            }
        }

        return view;
    }



    /**
     * Linear search for the row view whose row number matches (the display position in randomized
     * mode), then for its cell with the given column index; returns null when either is missing.
     */
    public WmiTableCellView findCell(int row, int column)
    {
        WmiTableCellView cell = null;
        int size = getChildCount();

        WmiTableRowView rowView = null;
        for(int i = 0; i< size; i++){
            WmiView child = getChild(i);
            if(child instanceof WmiTableRowView){
                if(((WmiTableRowView)child).getRow() == row){
                    rowView = (WmiTableRowView)child;
                    break;
                }
            }
        }

        if(rowView != null){
            size = rowView.getChildCount();
            for(int i=0; i< size; i++){
                WmiTableCellView child = (WmiTableCellView)rowView.getChild(i);
                if(child.getColumnIndex() == column){
                    cell = child;
                    break;
                }
            }
        }
        return cell;
    }


    /** This will fill the integer array bounds with coordinates of the
     *  bottom right extents for the table grid
     *  int[] bounds needs to contain 4 integers
     */
    public void getExtremeBounds(int[] bounds){
        // Slots 0 and 1 are always zero; slot 2 gets the largest row number and slot 3 the largest
        // column index within that row. Ties use >=, so the later child wins, and a table with no
        // rows gives all zeros.
        if(bounds == null || bounds.length < 4) {
            throw new IllegalArgumentException("WmiTableView.getExtremeBounds argument must have length at least 4");
        }
        bounds[0] = 0;
        bounds[1] = 0;
        int size = getChildCount();
        
        WmiTableRowView rowView = null;
        int rowNumber = 0;
        for(int i = 0; i< size; i++){
            WmiView child = getChild(i);
            if(child instanceof WmiTableRowView){
                if(((WmiTableRowView)child).getRow() >= rowNumber){
                    rowView = (WmiTableRowView)child;
                    rowNumber = ((WmiTableRowView)child).getRow();
                }
            }
        }
        int columnNumber = 0;
        if(rowView != null){
            size = rowView.getChildCount();
            for(int i=0; i< size; i++){
                WmiTableCellView child = (WmiTableCellView)rowView.getChild(i);
                if(child.getColumnIndex() >= columnNumber){
                    columnNumber = child.getColumnIndex();
                }
            }
        }
        bounds[2] = rowNumber;
        bounds[3] = columnNumber;
    }
    
    /**
     * Picks the row with the highest number and its cell with the highest column index. Starting
     * at -1 with a strict comparison means the first of equal candidates wins; returns null when
     * there are no rows or the row has no cells.
     */
    public WmiTableCellView findLastCell()
    {
        WmiTableCellView cell = null;
        int size = getChildCount();

        WmiTableRowView rowView = null;
        int rowNumber = -1;
        for(int i = 0; i< size; i++){
            WmiView child = getChild(i);
            if(child instanceof WmiTableRowView){
                if(((WmiTableRowView)child).getRow() > rowNumber){
                    rowView = (WmiTableRowView)child;
                    rowNumber = ((WmiTableRowView)child).getRow();
                }
            }
        }
        if(rowView != null){
            size = rowView.getChildCount();
            int columnNumber = -1;
            for(int i=0; i< size; i++){
                WmiTableCellView child = (WmiTableCellView)rowView.getChild(i);
                if(child.getColumnIndex() > columnNumber){
                    cell = child;
                    columnNumber = child.getColumnIndex();
                }
            }
        }
        return cell;
    }

    /**
     * For each registered spanning cell, if the rows it covers are shorter than the cell, those
     * rows are scaled up in proportion. Rows 20 and 30 under a 75-pixel cell become 30 and 45.
     * Cells are handled in order, so later cells see the growth from earlier ones; returns whether
     * any row grew.
     */
    private boolean adjustLayoutForRowSpan(){
        WmiTableCellView cell;
        boolean resize = false;
        int currentHeight;
        int index;
        int span;
        int cellHeight;

        for(int i=0; i< multiRowCells.size(); i++){
            cell = (WmiTableCellView)multiRowCells.get(i);
            currentHeight = 0;
            span = cell.getRowSpan();
            index = cell.getRowIndex();
            for(int j=0; j < span; j++){
                currentHeight += rowHeight[index + j];
            }
            cellHeight = cell.getHeight();
            if(currentHeight < cellHeight){
                for(int j=0; j < span; j++){
                    rowHeight[index + j] = Math.round((((float)rowHeight[index+j])*cellHeight)/currentHeight);
                    resize = true;
                }    
            }
        }
        // Row views receive the new heights in child order, one TABLE_ROW child per rowHeight
        // entry.
        int size = getChildCount();
        int rowIndex = 0;
        for (int i = 0; i < size; i++) {
            WmiView childView = getChild(i);
            WmiModel childModel = (childView != null) ? childView.getModel() : null;
            WmiModelTag childTag = (childModel != null) ? childModel.getTag() : null;

            if (childTag == WmiModelTag.TABLE_ROW) {
                ((WmiTableRowView)childView).setHeight(rowHeight[rowIndex++]);
            }
        }
        // Each spanning cell is then given the combined height of the rows it covers, so it fills
        // them exactly.
        for(int i=0; i< multiRowCells.size(); i++){
            cell = (WmiTableCellView)multiRowCells.get(i);
            currentHeight = 0;
            span = cell.getRowSpan();
            index = cell.getRowIndex();
            for(int j=0; j < span; j++){
                currentHeight += rowHeight[index + j];
            }
            cell.setHeight(currentHeight);
        }
        return resize;
    }


    /**
     * Fixed 4 pixels, matching the inset used when drawing the top border.
     */
    public int getTopMargin()
    {
        return TABLE_TOP_MARGIN;
    }


    public int getBottomMargin()
    {
        return TABLE_BOTTOM_MARGIN;
    }


    /**
     * The left margin is the alignment indent, so it is 0 for left-aligned tables.
     */
    public int getLeftMargin()
    {
        return this.leftIndent;
    }
    

    /**
     * Inside a table cell the cell's own break width is used; otherwise the document break width
     * is reduced by the left and right indents of every WmiRowView ancestor. Example: 800 with one
     * row ancestor indented 40 and 20 gives 740.
     */
    public int getLinebreakWidth()
    {
        int breakWidth = 400;
        WmiView parent = null;

        WmiTableCellView cell = (WmiTableCellView)WmiViewUtil.findAncestorOfTag(this, WmiModelTag.TABLE_CELL);

        if (cell == null){
            breakWidth = getDocumentView().getBreakWidth();
	    for (parent = getParentView(); parent != null; parent = parent.getParentView()) {
	        if (parent instanceof WmiRowView){
                    breakWidth -= ((WmiRowView)parent).getLeftIndent();
	            breakWidth -= ((WmiRowView)parent).getRightIndent();
        	}
            }
	}else{
            breakWidth = cell.getBreakWidth();
	}

        return breakWidth;
    }

    /**
     * True only for the single table held in the shared focusedTable field.
     */
    public boolean hasFocus()
    {
        return (focusedTable == this);
    }

    public boolean isInputVisible()
    {
        return showInput;
    }

    public boolean isGroupBracketVisible()
    {
        return showGroups;
    }

    public boolean isGroupLabelVisible()
    {
        return showLabels;
    }

    /**
     * Row breaks are allowed for both "row" (1) and "cell" (2), cell breaks only for 2.
     */
    public boolean allowRowBreak(){
        if(this.pagebreak != 0){
            return true;
        }
        return false;
    }

    public boolean allowCellBreak(){
        if(this.pagebreak == 2){
            return true;
        }
        return false;
    }


    /**
     * Gathers the TABLE_ROW children in child order and links each one to its neighbours: the next
     * row for down and right, the previous row for up and left. The first row gets no up or left
     * link and the last no down or right link. Run after layoutRows, because the array is sized by
     * its row count.
     */
    public void addNavigationLinks()
    {
        int i, index;
        WmiView childView;
        WmiModel childModel;

        WmiModelTag childTag;
        WmiPositionedView[] rowViews = new WmiPositionedView[rows];
        int size = getChildCount();

        for(i = 0, index = 0; i < size; i++){
            childView = getChild(i);
            childModel = (childView != null) ? childView.getModel() : null;
            childTag = (childModel != null) ? childModel.getTag() : null;

            if(childTag == WmiModelTag.TABLE_ROW){
                rowViews[index++] = (WmiTableRowView)childView;
            }
        }

        for(i = 0; i < rows; i++){
            WmiPositionedView child = rowViews[i];
            // Link each row to the rows after and before it
            if(i < rows - 1){
                WmiPositionedView next = rowViews[i + 1];
		child.setNextView(next, DIRECTION_DOWN);
		child.setNextView(next, DIRECTION_RIGHT);
            }
            if(i > 0){
                WmiPositionedView next = rowViews[i - 1];
		child.setNextView(next, DIRECTION_UP);
		child.setNextView(next, DIRECTION_LEFT);
            }

        }

    }


    /**
     * Returns the first cell whose bounds contain the point, else the cell whose bounds are
     * nearest by squared distance, with ties kept by the earlier cell. The caller's Point is
     * shifted into each row's coordinates and restored before moving on or stopping.
     */
    public WmiPositionedView getNearestChildView(Point pt)
    {
        WmiPositionedView view = null;
        WmiPositionedView closestView = null;
        int minError = Integer.MAX_VALUE;

        for(int i = 0; i < this.length; i++){
            int dy = 0;
            int dx = 0;
            int error = 0;

            WmiView uncastChild = this.getChild(i);

            // the children of our children require an up cast
            if(!(uncastChild instanceof WmiTableRowView)){
                continue;
            }

            WmiTableRowView rowView = (WmiTableRowView)uncastChild;

            // modify the coordinates to be accurate for the children
            // of this child
            pt.x -= rowView.getHorizontalOffset();
            pt.y -= rowView.getVerticalOffset();

            int rowSize = rowView.getChildCount();
            for(int j = 0; j < rowSize; j++){

                WmiPositionedView cell = (WmiPositionedView)rowView.getChild(j);
                Rectangle cellBounds = cell.getBounds();
                dx = 0;
                dy = 0;

                if (cellBounds != null && cellBounds.contains(pt)) {
                    // We have found the view, no need to save up all of
                    // the closest view
                    view = cell;
                    break;
                }

                // determine the distance on both axis
                if((cellBounds.x > pt.x)){
                    dx = cellBounds.x - pt.x;
                }else if((cellBounds.x + cellBounds.width) < pt.x){
                    dx = pt.x - cellBounds.x - cellBounds.width;
                }

                if((cellBounds.y > pt.y)){
                    dy = cellBounds.y - pt.y;
                }else if((cellBounds.y + cellBounds.height) < pt.y){
                    dy = pt.y - cellBounds.y - cellBounds.height;
                }

                error = dx*dx + dy*dy;

                if(error < minError){
                    minError = error;
                    closestView = cell;
                }
            }

            // undo the correction we made to the coordinate system for the
            // children
            pt.x += rowView.getHorizontalOffset();
            pt.y += rowView.getVerticalOffset();

            if(view != null){
                break;
            }
        }

        if(view == null){
            view = closestView;
        }

        return view;
    }

    /** This is a smart class for caching the row and column range of
     *  a table (with respect to a contiguous selection of cells)
     */
    public class WmiRowColumnRange{
	/**
	 * Inclusive row and column bounds, public and enlarged in place by
	 * extendRangeForSpanningCells.
	 */
	public int startRow;
	public int startColumn;
	public int endRow;
	public int endColumn;

	/**
	 * Being a non-static inner class, a range is created through a table instance.
	 */
	public WmiRowColumnRange(int startRow, int startColumn, int endRow, int endColumn){
	    this.startRow = startRow;
	    this.startColumn = startColumn;
	    this.endRow = endRow;
	    this.endColumn = endColumn;
	}
    }

    /** Takes a WmiRowColumnRange and resizes it to contain any cells
     *  that are spanning but do not have the same range
     */
    public void extendRangeForSpanningCells(WmiRowColumnRange range){
	// Repeats full scans until a pass moves no bound, because a widened range can overlap further
	// spanning cells. A cell counts when it spans more than one row or column and its covered
	// rectangle intersects the range. Example: range rows 2..3, column 1, and a cell at row 1,
	// column 0 spanning two rows and two columns grow it to rows 1..3, columns 0..1. Bounds only
	// grow and are limited by cell extents, so the loop ends.
	WmiTableCellView cell;
        boolean done = false;
        while(!done){
            done = true;
            // Both loops run to the count inclusive, and each findCell call is itself a linear
            // search.
            for(int r=0; r<=getRowCount(); r++){
                for(int c=0; c<=getColumnCount(); c++){
                    cell = findCell(r,c);
                    if(cell != null){
                        int rowIndex = cell.getRowIndex();
                        int columnIndex = cell.getColumnIndex();
                        int rowSpan = cell.getRowSpan();
                        int columnSpan = cell.getColumnSpan();
                        if ((columnSpan >1 || rowSpan > 1) && rowIndex + rowSpan-1 >= range.startRow && rowIndex <= range.endRow && columnIndex + columnSpan-1 >= range.startColumn && columnIndex <= range.endColumn){
                    	    if (range.startRow > rowIndex){
                                range.startRow = rowIndex;
				done = false;
                    	    }
                    	    if (range.endRow < rowIndex + rowSpan-1){
                        	range.endRow = rowIndex + rowSpan-1;
				done = false;
                    	    }
                    	    if (range.startColumn > columnIndex){
                        	range.startColumn = columnIndex;
				done = false;
                    	    }
                    	    if (range.endColumn < columnIndex + columnSpan-1){
                	        range.endColumn = columnIndex + columnSpan-1;
				done = false;
                    	    } 
		        }
                    }
                }                
            }
        }
    }

     /** Indicates if the table has something that can be edited or changed by the user right on the document
      *  (like a plot, or an input region)
      */   
    public boolean isMutable(){
        // True before the first layout; afterwards, the negation of isEntirelyResizable as
        // computed by the latest layoutView.
        return mutable;
    }

    /**
     * True when every cell of every TABLE_ROW row is empty or holds exactly one
     * WmiResizableContainerView; a table with no cells is also true. The break leaves only the
     * current row's loop, but the false result stays.
     */
    private boolean isEntirelyResizable() throws WmiNoReadAccessException
    {
        int childCount = this.getChildCount();
        boolean resizable = true;
        for (int i = 0; i < childCount; i++) {
            WmiView row = this.getChild(i);
            if (row.getModel().getTag() == WmiModelTag.TABLE_ROW){                
                for (int cellIndex = 0; cellIndex < ((WmiTableRowView)row).getChildCount(); cellIndex++){
                    WmiView cell = ((WmiTableRowView)row).getChild(cellIndex);
                    if (cell.getModel().getTag() == WmiModelTag.TABLE_CELL){
                        WmiCompositeView comp = (WmiCompositeView) cell;
                        if (comp.getChildCount() > 1){
                            resizable = false;
                            break;
                        }
                        else if (comp.getChildCount() == 1){
                            if (!(comp.getChild(0) instanceof WmiResizableContainerView)){
                                resizable = false;
                                break;
                            }                            
                        }
                    }
                }
            }
        }
        return resizable;
    }
    
}
