package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTableRowAttributeSet;

import java.awt.Point;

/**
 * View for one table row. It places cells left to right, skips columns still covered by
 * row-spanning cells from rows above, and aligns the cells vertically.
 */
public class WmiTableRowView extends WmiArrayCompositeView
{
    private int row = -1;
    private boolean separator = true;
    
    public WmiTableRowView(WmiModel m, WmiMathDocumentView dv)
    {
        super(m, dv);
    }
    
    public void layoutView() throws WmiNoReadAccessException
    {
        if (!isLayoutValid()) {
            int l = getChildCount();
            width = 0;
            height = 0;
            int column, baseline, heightUnder;
            WmiTableCellView cell;
            WmiTableView table = (WmiTableView)getParentView();
            
            WmiModel model = getModel();
            WmiAttributeSet attrSet = (model != null) ? model.getAttributesForRead() : null;
            Object value = (attrSet != null) ? attrSet.getAttribute("align") : null;
            int alignment = getAlignmentIndex(value);
            value = (attrSet != null) ? attrSet.getAttribute("separator") : null;
            // Separator defaults to true and is overwritten only when the attribute is present.
            // Text values count as true only for "true", ignoring case.
            if (value instanceof Boolean){
                separator = ((Boolean)value).equals(Boolean.TRUE);
            } else if (value != null) {
                separator = (value.toString().compareToIgnoreCase("true") == 0);
            }
            
            baseline = 0;
            heightUnder = 0;
            column = 0;
            for(int i=0; i < l; i++) {
                // Account for the column width occupied by cells that span
                // the current row.
                cell = table.getActiveCell(column);
                // An active cell spans from an earlier row. It still covers this row while
                // rowIndex + rowSpan > row. For example, a cell at row 1 with span 2 covers row 2
                // but not row 3 (1 + 2 = 3). Covered columns are skipped and their width is added,
                // so the next cell is placed after them.
                while (cell != null) {
                    if ((cell.getRowIndex() + cell.getRowSpan()) > row) {
                        column += cell.getColumnSpan();
                        width += cell.getWidth();
                    } else {
                        // The table has a reference, but the cell doesn't
                        // span this row, so stop here and depend on the table's
                        // house-cleaning ability.
                        break;
                    }
                    cell = table.getActiveCell(column);
                }
                
                cell = (WmiTableCellView)getChild(i);
                // Set the column in case the cells are not laid out
                // in sequential order
                cell.setColumn(column);
                cell.setRow(row); // just in case
                cell.layoutView();
                // Registered after the cell's layout, because rowSpan is read from the attributes
                // during that layout. A single-row cell clears the slot so later rows do not skip
                // the column.
                if (cell.getRowSpan() > 1) {
                    // Add cell to view's list of active cells
                    table.setActiveCell(column, cell);
                } else {
                    // Clear table's active cell
                    table.setActiveCell(column, null);
                }
                column += cell.getColumnSpan();
         
                // x offset into the row
                cell.setHorizontalOffset(width);
                width += cell.getWidth();
                // We only max the extents out if the cell
                // does not span multiple rows.
                if (cell.getRowSpan() == 1) {
                    // a cell exists only on this row
                    if (cell.getHeight() > height) {
                         height = cell.getHeight();
                     }
                    if (cell.getBaseline() > baseline) {
                        baseline = cell.getBaseline();
                    }
                    if ((cell.getHeight() - cell.getBaseline()) > heightUnder) {
                        heightUnder = (cell.getHeight() - cell.getBaseline());
                    }
                }
            }
            
            // Fix up the vertical positions in the row and align the
            // contents of each row properly. 
            switch(alignment) {
                case WmiTableRowAttributeSet.ALIGN_TOP_INDEX:
                    alignTop();
                    break;
                    
                case WmiTableRowAttributeSet.ALIGN_CENTER_INDEX:
                    alignCenter();
                    break;
                    
                case WmiTableRowAttributeSet.ALIGN_BOTTOM_INDEX:
                    alignBottom();
                    break;
                    
                // getAlignmentIndex returns 0 for a missing or unknown value, so baseline
                // alignment applies only when the value matches index 3 or above.
                default:
                    alignBaseline(baseline, heightUnder);
            }
            
            addNavigationLinks();
            super.layoutView();
        } else {
            // Even when the layout is valid, the table's active-cell slots must be refreshed so
            // rows below still skip columns covered by spanning cells.
            updatePendingRows();
        }
    }
    
    private void updatePendingRows()
    {
        int column;
        int l = getChildCount();
        WmiTableCellView cell;
        WmiTableView table = (WmiTableView)getParentView();
        column = 0;

        // Cells that span multiple rows can be left in the wrong state when the
        // layout stays valid, so scan the child views and register the cells
        // that are still pending with the table.
        for(int i = 0; i < l; i++) {
            // Account for the column width occupied by cells that span
            // the current row.
            cell = table.getActiveCell(column);
            while (cell != null) {
                if ((cell.getRowIndex() + cell.getRowSpan()) > row) {
                    column += cell.getColumnSpan();
                } else {
                    // The table has a reference, but the cell doesn't
                    // span this row, so stop here and depend on the table's
                    // house-cleaning ability.
                    break;
                }
                cell = table.getActiveCell(column);
            }
            
            cell = (WmiTableCellView)getChild(i);
            if (cell.getRowSpan() > 1) {
                // marks cell position in table
                table.setActiveCell(column, cell);
            } else {
                // Clear table's active cell; the cell does not span
                // multiple rows.
                table.setActiveCell(column, null);
            }
            column += cell.getColumnSpan();
        }

    }
    
    private void alignTop()
    {
        int l = getChildCount();
        WmiTableCellView cell;
        for(int i=0; i<l; i++) {
            cell = (WmiTableCellView)getChild(i);
            cell.setVerticalOffset(0);
        }
    }
    
    private void alignCenter()
    {
        int l = getChildCount();
        WmiTableCellView cell;
        for(int i=0; i<l; i++) {
            cell = (WmiTableCellView)getChild(i);
            // Integer division rounds down, so an odd leftover pixel ends up below the cell.
            cell.setVerticalOffset((height - cell.getHeight()) / 2);
        }
    }
    
    private void alignBottom()
    {
        int l = getChildCount();
        WmiTableCellView cell;
        for(int i=0; i<l; i++) {
            cell = (WmiTableCellView)getChild(i);
            cell.setVerticalOffset(height - cell.getHeight());            
        }
    }
    
    private void alignBaseline(int baseline, int heightUnder)
    {
        int l = getChildCount();
        WmiTableCellView cell;
        for(int i=0; i<l; i++) {
            cell = (WmiTableCellView)getChild(i);
            // Example: row baseline 12 and cell baseline 8 give an offset of 4. A cell of height
            // 20 then needs 12 + 12 = 24, which grows the row if it is taller.
            int y = baseline - cell.getBaseline();
            int proposedHeight = (cell.getHeight() - cell.getBaseline()) + baseline;
            // Align on baseline and grow the row to fit
            cell.setVerticalOffset(y);
            if (proposedHeight > height) {
                height = proposedHeight;
            }
        }
    }
    
    public void setHeight(int h) 
    {
        height = h;
    }
    
    public void setRow(int row)
    {
        if (row != this.row) {
            this.row = row;
            markInvalid(LAYOUT_VALIDITY);
        }
    }
    
    /**
     * Links adjacent cells in both directions. The last cell gets no forward link, and a row with
     * fewer than two cells gets no links at all.
     */
    public void addNavigationLinks()
    {
    	for (int i=0; i < length - 1; i++) {
        WmiPositionedView base, next;
    		base = (WmiPositionedView)getChild(i);
            next = (WmiPositionedView)getChild(i+1);
            if (base != null) {
                base.setNextView(next, DIRECTION_RIGHT);
            }
            if (next != null) {
                next.setNextView(base, DIRECTION_LEFT);
            }
    	}
    }

    public WmiPositionedView getNearestChildView(Point pt)
    {
        return getNearestChildView(pt, SEARCH_HORIZONTAL);
    }
    
    public int getRow()
    {
        return row;
    }
    
    /**
     * Index into ALIGNMENT_VALUES. It defaults to 0 when the value is null or matches none of the
     * first four entries.
     */
    protected int getAlignmentIndex(Object value)
    {
        int alignmentIndex = WmiTableRowAttributeSet.ALIGN_TOP_INDEX;
        
        if (value != null) {
            String alignment = value.toString();
            for (int i=0; i < 4; i++) {
                if (alignment.equals(WmiTableRowAttributeSet.ALIGNMENT_VALUES[i])) {
                    alignmentIndex = i;
                    break;
                }
            }
        }
        
        return alignmentIndex;
    }
    
    public boolean drawSeparator()
    {
        return separator;
    }
}
