/*
 * Lays out and paints one table cell. Layout reads the row and column spans from the cell model
 * and picks an edge bitmask from the enclosing table's "interior" attribute. It pads the content
 * by CELL_BORDER and reads the column's separator setting. Painting clips to the cell, draws the
 * contents, then draws the edges through WmiTableView.drawBorder. The owning row should call
 * setRow and setColumn before layoutView, because break width, cell height and border choices all
 * index the table's columns and rows with these values.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTableCellAttributeSet;
import com.tallezo.mathdoc.model.WmiTableCellModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

public class WmiTableCellView extends WmiRowView
    implements WmiCellView
{
    /**
     * Padding in pixels: returned as the left indent and the top margin, subtracted twice from the
     * break width and added back twice to the laid-out width, and added once to the height.
     */
    public static final int CELL_BORDER = 5;
    private static final String DEBUG_NAME = "Cell";
    public static final int MINIMUM_CELL_WIDTH = 11;
    
    /**
     * Grid position; both stay -1 until the row view assigns them.
     */
    private int row = -1;
    private int column = -1;
    /**
     * Read from the cell attributes during layout and clamped to at least 1.
     */
    private int rowSpan = 1;
    private int columnSpan = 1;
    /**
     * Edge bitmask set by extractBorderStyle (15 for "all", 31 for "group"); drawStub passes it
     * with 1 for left, 2 for top, 4 for right and 8 for bottom edges, and bit 0x10 makes row and
     * column separator settings decide interior edges.
     */
    private int borders = 0;
    
    /**
     * Whether this cell's table column asks for a separator; refreshed at the end of each layout.
     */
    private boolean columnSeparator = false;
    
    public WmiTableCellView(WmiModel m, WmiMathDocumentView dv)
    {
        super(m, dv, DEBUG_NAME);
    }
    
    public void draw(Graphics g, WmiRenderPath path, Rectangle r)
    {
        // The clip is saved so the narrowed clip does not carry over into the border drawing below
        // or into later painting.
        Shape saveClip = ((Graphics2D)g).getClip();
        int left = path.getHorizontalOffset() + x;
        int top = path.getVerticalOffset() + y;
        ((Graphics2D)g).clipRect(left, top, width, height);
        
        super.draw(g, path, r);
        
        ((Graphics2D)g).setClip(saveClip);
        
        // Borders are drawn after the clip is restored, so their strokes are not limited to the
        // cell rectangle.
        drawStub(g, path, r);
    }
    
    public void drawStub(Graphics g, WmiRenderPath path, Rectangle r)
    {
        // Without an enclosing table view nothing is drawn, since border style, column count and
        // row views all come from it.
        WmiTableView tableView = (WmiTableView)WmiViewUtil.findAncestorOfTag(this, WmiModelTag.TABLE);
        if (tableView != null){
            Graphics2D g2d = (Graphics2D)g;
            Stroke saveStroke = g2d.getStroke();
            
            Color saveColor = g.getColor();
            g2d.setStroke(WmiTableView.BORDER_STROKE);
            WmiSelection selection = path.getSelection();
            WmiHighlightPainter highlighter = (selection != null) ? selection.getSelectionHighlighter() : null;
            Color highlightColor = (highlighter != null) ? getDocumentView().getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX) : null;
            int left = path.getHorizontalOffset() + x;
            // Bottom adds the summed height of every spanned row, so a cell spanning rows puts its
            // lower edge below the last of them.
            int top = path.getVerticalOffset();
            int right = left + width;
            int bottom = top + getCellHeight();
            boolean focus = tableView.hasFocus();     
            // Cells in row 0 get no top edge from this step.
            if (row > 0){
                int flag = 2;
                if ((borders & 0x10) != 0){
                    // Separators can be overridden on a row basis, so we need to do some work
                    // to determine whether or not the row of this cell is actually to have
                    // separators drawn
                    WmiTableRowView tableRow = (WmiTableRowView)getParentView();
                    if (tableRow != null && !tableRow.drawSeparator()){
                        flag = 0;
                    }
                }
                WmiTableView.drawBorder(g, borders, flag, focus, left, top, right, top, highlighter, highlightColor);                
            }
            // In separator mode the bottom edge follows the row just past this cell's span. For
            // example, a cell whose row is table child 2 with rowSpan 2 checks child 4. Nothing is
            // drawn if that index is not below the table's child count.
            if ((borders & 0x10) != 0){
                int flag = 0;
                WmiTableRowView tableRow = (WmiTableRowView)getParentView();
                int rowIndex = tableView.indexOf(tableRow);
                if (rowIndex >= 0){
                    rowIndex += rowSpan;
                }
                if (rowIndex > 0 && rowIndex < tableView.getChildCount()){
                    // Separators can be overridden on a row basis, so we need to do some work
                    // to determine whether or not the row of this cell is actually to have
                    // separators drawn
                    tableRow = (WmiTableRowView)tableView.getChild(rowIndex);
                    if (tableRow != null){
                        if (tableRow.drawSeparator()){
                            flag = 8;
                        }
                    }
                    WmiTableView.drawBorder(g, borders, flag, focus, left, bottom, right, bottom, highlighter, highlightColor);
                }
            }

            // The leftmost column draws its outer edge only when the table's border style has bit
            // 1.
            if (column == 0){
                int flag = 1;
                if ((tableView.getBorderStyleIndex() & flag) == 0){
                    flag = 0;
                }
                WmiTableView.drawBorder(g, borders, flag, focus, left, top, left, bottom, highlighter, highlightColor);
            } else {
                // The interior borders of the table, when drawn, are really column separators
                // so we need to do some work to determine if we really should draw the 
                // borders or not
                int flag = 1;
                // In separator mode the interior left edge follows this column's separator
                // setting; it stays 1 if the table has no child view at that column index.
                if ((borders & 0x10) != 0){
                    WmiView columnView = tableView.getChild(column);
                    if (columnView != null){
                        flag = (columnSeparator) ? 1 : 0;
                    }
                }
                WmiTableView.drawBorder(g, borders, flag, focus, left, top, left, bottom, highlighter, highlightColor);
            }
            // Only cells whose span reaches the last column draw a right edge, e.g. column 2 with
            // span 2 in a 4-column table, and only if border style bit 4 is set.
            if ((column + columnSpan) == tableView.getColumnCount()){
                int flag = 4;
                if ((tableView.getBorderStyleIndex() & flag) == 0){
                    flag = 0;
                }
                WmiTableView.drawBorder(g, borders, flag, focus, right, top, right, bottom, highlighter, highlightColor);
            }  
            g.setColor(saveColor);
            g2d.setStroke(saveStroke);
        }
    }
        
    /**
     * A column change invalidates everything under this cell, because both the break width and the
     * outer-edge choice depend on the column.
     */
    public void setColumn(int col) throws WmiNoReadAccessException
    {
        if (col != column) {
            column = col;
            getDocumentView().invalidateAll(this);
        }        
    }
    
    /**
     * A row change only needs a new layout; the cell height is summed from the table's row heights
     * when it is asked for.
     */
    public void setRow(int row)
    {
        if (row != this.row) {
            this.row = row;
            markInvalid(LAYOUT_VALIDITY);
        }
    }
    
    public void layoutView() throws WmiNoReadAccessException
    {
        // A lone resizable child is made non-resizable by the user; this runs on every call, even
        // when the layout is still valid.
        if (getChildCount() == 1 && getChild(0)!= null && getChild(0) instanceof WmiResizableContainerView){
            ((WmiResizableContainerView)getChild(0)).setUserResizable(false);
        }
        if (!isLayoutValid()) {
            WmiTableCellModel model = (WmiTableCellModel)getModel();
            if (model != null) {
                WmiTableCellAttributeSet attr = (WmiTableCellAttributeSet)model.getAttributesForRead();
                int oldColumnSpan = columnSpan;
                if (attr != null) {
                    rowSpan = attr.getRowSpan();
                    columnSpan = attr.getColumnSpan();
                }
                if (rowSpan < 1) {
                    rowSpan = 1;
                }
                if (columnSpan < 1) {
                    columnSpan = 1;
                }
                
                // The children are invalidated so they lay out again against the break width of
                // the new span.
                if (columnSpan != oldColumnSpan && oldColumnSpan != -1) {
                    // Mark the contents of this cell dirty, as if the
                    // user has edited this cell directly. This is a hack 
                    // to deal with the fact that the layout is considered
                    // valid and we do not lay ourselves out if this is the case.
                    for (int i=0; i < length; i++) {
                        WmiView child = getChild(i);
                        getDocumentView().invalidateAll(child);
                    }
                }
            }
            
            extractBorderStyle();
            validateChildren();
            // After the superclass layout, width becomes the full spanned column width: for
            // columns 100 and 80 wide, the break width is 170 and the width is 180. Height grows
            // by one CELL_BORDER.
            super.layoutView();
            // Add magic pixels on to the column width
            width = getBreakWidth() + (CELL_BORDER * 2);
            // adds magic pixels on to the row height
            height = height + CELL_BORDER;
            
            extractColumnSeparator();
        }
    }

    /**
     * Reads the table model's "interior" attribute; a missing attribute or any other value than
     * "all", "none" or "group" leaves the previous mask in place.
     */
    public void extractBorderStyle() throws WmiNoReadAccessException
    {
        WmiModel m = getModel();
        //
        // we need the ancestor model and not the parent model since drawing the table doesn't 
        // necessarily reflect the model structure
        //
        WmiModel tableModel = WmiModelUtil.findAncestorOfTag(m, WmiModelTag.TABLE);
        WmiAttributeSet attrSet = tableModel.getAttributesForRead();
        
        Object value = (attrSet != null) ? attrSet.getAttribute("interior") : null;
        if (value != null) {
            String border = value.toString();
            if (border.equals("all")) {
                // Draw borders on all four sides of the cell
                borders = 15;
            } else if (border.equals("none")) {
                // Don't draw any interior borders, only the outer ones of the table
                WmiTableView tableView = (WmiTableView)WmiViewUtil.findAncestorOfTag(this, WmiModelTag.TABLE);
                // For "none", only outer edges remain: column 0 gets 1 if table style bit 1 is
                // set, and a span ending at the last column gets 4 if style bit 4 is set.
                borders = 0;
                if (column  == 0 && (tableView.getBorderStyleIndex() & 1) != 0){
                    borders = borders | 1;
                }
                if ((column + columnSpan) == tableView.getColumnCount() && (tableView.getBorderStyleIndex() & 4) != 0){
                    borders = borders | 4;
                }                
            } else if (border.equals("group")) {
                borders = 31;
            }
        }  
    }
    
    /**
     * Looks up the table's child view at this cell's column index and reads its "separator"
     * attribute.
     */
    private void extractColumnSeparator() throws WmiNoReadAccessException
    {
        columnSeparator = false;
        
        WmiTableView tableView = (WmiTableView)WmiViewUtil.findAncestorOfTag(this, WmiModelTag.TABLE);
        WmiView columnView = tableView.getChild(column);
        if (columnView != null){
            WmiModel columnModel = columnView.getModel();
            WmiAttributeSet attrSet = (columnModel != null) ? columnModel.getAttributesForRead() : null;
            Object value = (attrSet != null) ? attrSet.getAttribute("separator") : null;
            if (value instanceof Boolean){
                columnSeparator = ((Boolean)value).equals(Boolean.TRUE);
            } else if (value != null){
                // A non-Boolean value counts as true only when its text equals "true", ignoring
                // case.
                columnSeparator = (value.toString().compareToIgnoreCase("true") == 0);
            }
        }
    }
    
    public void setHeight(int h)
    {
        height = h;
    }
    
    public int getLeftIndent()
    {
        return CELL_BORDER;
    }
    
    public int getTopMargin()
    {
        return CELL_BORDER;
    }


    /**
     * Sums the table's widths for every spanned column, then removes the padding on both sides.
     */
    public int getBreakWidth() 
    {
        int cellWidth = 0;
        WmiTableView table = (WmiTableView)WmiViewUtil.findAncestorOfTag(this, WmiModelTag.TABLE);
        if (table != null) {
            for(int i = 0; i < columnSpan; i++) {
                cellWidth += table.getColumnWidth(column + i);
            }
            cellWidth -= (2*CELL_BORDER);
        }
        // With no table, or columns no wider than the padding, the width falls back to 400 pixels.
        if (cellWidth <= 0) {
            // We don't actually have any width constraints...not sure what this should be.
            cellWidth = 400;
        }
        return cellWidth;
    }
    
    /**
     * Counts the earlier siblings whose model is a table cell, so non-cell children of the row are
     * skipped; returns -1 if the parent is not a table row or does not contain this view.
     */
    protected int computeColumnIndex()
    {
        int index = -1;
        WmiCompositeView parent = getParentView();
        if (parent instanceof WmiTableRowView) {
            int childPos = parent.indexOf(this);
            if (childPos >= 0) {
                index = 0;
                for(int i=0; i<childPos; i++) {
                    WmiView child = parent.getChild(i);
                    WmiModel m = (child != null) ? child.getModel() : null;
                    WmiModelTag tag = (m != null) ? m.getTag() : null;
                    if (tag == WmiModelTag.TABLE_CELL) {
                        index++;
                    }
                }
            }
        }
        
        return index;
    }

    /**
     * Sums the table's row heights from this cell's row across its span; returns 0 without a
     * table.
     */
    public int getCellHeight() 
    {
        int cellHeight = 0;
        WmiTableView table = (WmiTableView)WmiViewUtil.findAncestorOfTag(this, WmiModelTag.TABLE);
        if (table != null) {
            for (int i=0; i < rowSpan; i++) {
                cellHeight += table.getRowHeight(row + i);
            }
        }
        
        return cellHeight;
    }
    
    /**
     * Uses the spanned row height rather than the view's own height.
     */
    public Rectangle getBounds()
    {   
        return new Rectangle(x, y, width, getCellHeight());
    }
    
    public void updateView() throws WmiNoReadAccessException
    {
        super.updateView();        
    }
    
    public int getRowIndex()
    {
        return row;
    }
    
    public int getColumnIndex()
    {
        return column;
    }
    
    public int getRowSpan()
    {
        return rowSpan;
    }
    
    public int getColumnSpan()
    {
        return columnSpan;
    }

    /**
     * The parent flag is ignored; the result is always the break width.
     */
    public int getWidthConstraint(boolean considerParent)
    {
        return getBreakWidth();
    }

}
