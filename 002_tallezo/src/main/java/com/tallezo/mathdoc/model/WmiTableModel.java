package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Model type for tables in a document.
 * 
 */
public class WmiTableModel
    extends WmiAbstractArrayCompositeModel
{
    public WmiTableModel(WmiMathDocumentModel docModel)
    {
        super(docModel);
    }

    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.WmiModel#getTag()
     */
    public WmiModelTag getTag()
    {
        return WmiModelTag.TABLE;
    }

    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.WmiMathModel#isVisible()
     */
    public boolean isVisible()
    throws WmiNoReadAccessException
    {
        return true;
    }
    
    
    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        return new WmiTableAttributeSet();
    }
    
    
    /** 
     * This method gets the attributes from it's current
     * attribute set and decides what the width of the
     * table should be based on the attributes. 
     * @param zoom This value determines the current 
     *            document zoom factor, this calculation
     *            is needed for nested tables that 
     *            are < 100% of the main table.
     * @param breakWidth This value is the current
     *                   break width for the table, for
     *                   tables that are 100% wide or greater
     *                   this is needed so that they don't
     *                   go beyond the width of the parent
     *                   layout.
     * @throws WmiNoReadAccessException
     *
     * @return The adjusted width of the table
     */
    public int getAdjustedWidth(int zoom, int breakWidth)
    throws WmiNoReadAccessException
    {
        // A missing attribute set or width value gives 0.
        int adjustedWidth = 0;
        
        // Obtain the current attribute set 
        WmiAttributeSet currentAttr = this.getAttributesForRead();
        
        // Make sure it is a valid attribute set 
        if (currentAttr != null) {
            Object value = currentAttr.getAttribute(WmiTableAttributeSet.WIDTH);
            if (value instanceof Integer) {
                Integer iValue = (Integer)value;
                int width = iValue.intValue();

                // apply the zoom to the width
                adjustedWidth = width * zoom / 100;
            }
            else if(value != null) {        
                String strValue = value.toString();
    
                // We want to get the actual value without having
                // the parsing fail for the % sign, so we use indexOf()
                // to find it and then use a substring.
                int offset = strValue.indexOf("%");
                try {
                    float base;
                    if (offset < 0) {
                        base = Float.parseFloat(strValue);
                    } else {
                        base = Float.parseFloat(strValue.substring(0, offset));
                    }
                    
                    // if we actually have had a % then this is a width set in
                    // percentages of the break width.
                    if (strValue.endsWith("%")) {
                        // Percentage widths ignore zoom. For example, "50%" with a break width of
                        // 800 gives 400.
                        adjustedWidth = (int) ((base * breakWidth) / 100.0);
                    } else {
                        // apply the zoom to the width
                        adjustedWidth = (int) ((base * zoom) / 100.0);
                    }
                    
                    
                } catch (NumberFormatException nfe) {
                    // The parsed string is Malformed, just return the break width.
                    WmiErrorLog.log(nfe);
                    // Unparseable text such as "abc" gives the full break width.
                    adjustedWidth = breakWidth;
                }
            }
        }
        
        return adjustedWidth;
    }
    

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.model.WmiModel#createUndoableEdit()
     */
    public WmiUndoableEdit createUndoableEdit()
    {
        return new WmiTableUndoableEdit(this);
    }

    
    /**
     * For tables stored within table cells, this method limits a 
     * table's percentage width to at most 100% if necessary.
     */
    public void update(String name)
    throws WmiNoUpdateAccessException
    {
        // The update lock is checked before any attribute is changed.
        this.verifyUpdateLock();
        
        try {
            // The width limit applies only to a table whose direct parent is a table cell.
            if (this.getParent() != null && this.getParent().getTag() == WmiModelTag.TABLE_CELL) {
                
                WmiTableAttributeSet taSet = (WmiTableAttributeSet)this.getAttributesForRead();
                if (taSet != null) {
                    Object value = taSet.getAttribute(WmiTableAttributeSet.WIDTH);
                    // Integer widths and strings without "%" are left unchanged.
                    if( (value != null) && !(value instanceof Integer) ) {
                        String strValue = value.toString();
    
                        // We want to get the actual value without having
                        // the parsing fail for the % sign, so we use indexOf()
                        // to find it and then use a substring.
                        int offset = strValue.indexOf("%");
                        if (offset > -1) {
                            try {
                                float base = Float.parseFloat(strValue.substring(0, offset));
                                // For example, "150%" is replaced by "100%", while "80%" and
                                // exactly "100%" are kept.
                                if (base > 100) {
                                    WmiTableAttributeSet taNewSet = (WmiTableAttributeSet)this.getAttributes();
                                    taNewSet.addAttribute(WmiTableAttributeSet.WIDTH, WmiTableAttributeSet.MAX_INNER_TABLE_WIDTH);
                                    // The changed set is written back through setAttributes.
                                    this.setAttributes(taNewSet);
                                }
                            } catch (NumberFormatException nfe) {
                                // The parsed string is Malformed, leave the width unchanged.
                                WmiErrorLog.log(nfe);
                            }
                        }
                    }
                }
            }
        }
        catch (WmiNoReadAccessException nre) {
            WmiErrorLog.log(nre);
        }
        catch (WmiNoWriteAccessException nwe) {
            // Access failures are logged, and the base update still runs.
            WmiErrorLog.log(nwe);}
        
        super.update(name);
    }
    
    
    /**
     * Variation of {@link #createTransferModel(int, int, int, int)} that locates
     * the range by the given first and last cells of the table.
     *  
     * @param firstCell An cell that will appear in the table to create the transfer model for
     * @param lastCell An cell that will appear in the table to create the transfer model for
     * @return A sub-table model of the included cells between the parameter cells.
     * @throws WmiNoReadAccessException
     */
    public WmiTransferModel createTransferModel(WmiTableCellModel firstCell, WmiTableCellModel lastCell)
    throws WmiNoReadAccessException
    {
        // A cell that is not found leaves its indexes at -1. The range overload then returns null.
        int startRow = -1, startColumn = -1, endRow = -1, endColumn = -1;

        WmiTableCellIterator cellIterator = new WmiTableCellIterator(this);
        while (cellIterator.hasNext()) {
            WmiTableCellIteratorNode node = (WmiTableCellIteratorNode) cellIterator.next();
            
            WmiTableCellModel cell = node.getCell();
            if (cell == firstCell) {
                startRow = node.getRowIndex();
                startColumn = node.getColumnIndex();
            }
            if (cell == lastCell) {
                endRow = node.getRowIndex();
                endColumn = node.getColumnIndex();
            }
        }
        
        // The argument order of the overload is rows first (start and end), then columns.
        return createTransferModel(startRow, endRow, startColumn, endColumn);
    }
    
    
    /**
     * Given a set of start and end coordinates, this method
     * creates a sub-table of this table by removing the rows 
     * and columns that 'aren't' in the range.  If there is a 
     * problem constructing the new table, then 'null' is
     * returned.
     *
     * @param startRow The starting row
     * @param endRow The last row
     * @param startColumn The starting column 
     * @param endColumn The last column
     * 
     * @return A sub-table model of the included cells between the parameter cells.
     * 
     * @throws WmiNoReadAccessException 
     *
     */
    public WmiTransferModel createTransferModel(int startRow, int endRow, int startColumn, int endColumn)
    throws WmiNoReadAccessException
    {
        boolean success = true;
        WmiTransferModel subTable = null;
        
        WmiTableCellIterator cellIterator = new WmiTableCellIterator(this);
        
        // One cell node is read ahead. It is then advanced in step with the table's row children.
        WmiTableCellIteratorNode node = cellIterator.hasNext() ? (WmiTableCellIteratorNode)cellIterator.next() : null;
        if (startRow >= 0 && endRow >= 0 && startColumn >= 0 && endColumn >= 0) {
            // The transfer model starts with every child of the table, and children outside the
            // range are trimmed from it.
            subTable = new WmiTransferModel(this, 0, this.getChildCount() - 1);
            int column = 0, row = 0;
            
            int tableIndex = 0;
            while (tableIndex < subTable.getChildCount() && success) {
                WmiModel child = subTable.getChild(tableIndex);
                if (child instanceof WmiTableColumnModel) {                
                    // Trim out columns to the left and right of the range.                    
                    if (column < startColumn || column > endColumn) {                 
                        // Trimming removes the child at tableIndex, so the index is not advanced.
                        // The column counter still counts original positions.
                        subTable.trim(tableIndex);
                    }
                    else {                        
                        tableIndex++;
                    }

                    column++;
                }
                else if (child instanceof WmiTableRowModel) {
                    // Trim out rows optionally, based on the range.   
                    if (row < startRow || row > endRow) {
                        subTable.trim(tableIndex);
                        
                        // skip the cells of the trimmed row
                        while (node != null && node.getRowIndex() == row) {                        
                            // Nodes of the trimmed row are consumed so that the cell iterator
                            // stays aligned with the next row.
                            node = cellIterator.hasNext() ? (WmiTableCellIteratorNode)cellIterator.next() : null;
                        }
                    }
                    else {
                        WmiTransferModel rowTransfer = subTable.convertToTransferModel(tableIndex);
    
                        int rowIndex = 0;                        
                        
                        tableIndex++;
                        
                        // trim the cells across columns within this row of the range.
                        while (node != null && node.getRowIndex() == row) {
                            // The remaining children of the row must match the iterator's cells in
                            // order. Any mismatch makes the whole result null.
                            if (node.getCell() != rowTransfer.getChild(rowIndex)) {
                                // synchronization error 
                                WmiErrorLog.log(new Exception("Synchronization error creating subtable"));
                                success = false;
                                break;
                            } else {
                                // check column span
                                int columnIndex = node.getColumnIndex(); 
                                // A cell is kept only if the column where it starts lies inside
                                // the inclusive range. For example, a range of columns 1..2 drops
                                // a cell that starts at column 0 and spans into column 1. Cells
                                // spanning down from earlier rows have no node here.
                                if (columnIndex < startColumn || columnIndex > endColumn) {
                                    rowTransfer.trim(rowIndex);
                                } else {                                
                                    rowIndex++;
                                }
                            }
                            
                            node = cellIterator.hasNext() ? (WmiTableCellIteratorNode)cellIterator.next() : null;                        
                        }                     
                    }
                                            
                    // Row and column counters advance separately, because rows and columns are
                    // sibling children of the table.
                    row++;
                }
                else {                    
                    WmiErrorLog.log(
                        new Exception("Unexpected model " + child));  
                    tableIndex++;
                }            
            }
        }
        
        return success ? subTable : null; 
    }
    
    
    /**
     * Tables are not subselectable across boundaries; only their
     * children can span a boundary.
     */
    public boolean isCrossBoundarySubselectable() {
        return false;
    }
    
    
    /**
     * Returns the number of rows in this table.
     *
     * @return The number of rows in the table
     * @throws WmiNoReadAccessException 
     */
    public int computeRowCount()
    throws WmiNoReadAccessException
    {
        int end = 0, count = this.getChildCount();
        
        for (int i = 0; i < count; i++) {
            WmiModel child = this.getChild(i);
            // Only row children are counted. Column children share the same child list.
            if (child.getTag() == WmiModelTag.TABLE_ROW) {
                end++;
            }
        }
        return end;
    }
    

    /**
     * Returns the number of columns in this table.
     *
     * @return The number of columns in the table
     * @throws WmiNoReadAccessException 
     */
    public int computeColumnCount()
    throws WmiNoReadAccessException
    {
        int end = 0, count = this.getChildCount();
        
        for (int i = 0; i < count; i++) {
            WmiModel child = this.getChild(i);
            if (child.getTag() == WmiModelTag.TABLE_COLUMN) {
                end++;
            }
        }
        return end;
    }
    
    
    /**
     * Determines whether the cells of this table are traversed
     * in column-wise order.
     * 
     * @return true if the execution order of the table is column-wise
     */
    public boolean useColumnwiseTraversal()
    throws WmiNoReadAccessException
    {
        boolean columnwise = false;
        
        WmiAttributeSet attribs = this.getAttributesForRead();
        Object value = attribs.getAttribute(WmiTableAttributeSet.EXECUTION_ORDER);
        if (value != null) {
            // Only the exact value "column" selects column-wise order. Any other value means
            // row-wise order.
            columnwise = value.equals(WmiTableAttributeSet.ORDER_OPTIONS[WmiTableAttributeSet.COLUMN_ORDER_INDEX]);
        }
        return columnwise;
    }


    /**
     * Turns row order randomization of this table on or off. When turned
     * on, a shuffled list of row indexes is stored.
     * @param random Whether the row order is randomized
     * @throws WmiNoReadAccessException 
     * @throws WmiNoWriteAccessException 
     */
    public void randomizeRowOrder(boolean random)
    throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiAttributeSet attrs = this.getAttributes(); 
        if (random) {
            // Stored as a string to match the default "false".
            attrs.addAttribute(WmiTableAttributeSet.RANDOMIZED, "true");
            int rowCount = this.computeRowCount();
            
            ArrayList indexes = new ArrayList();
            for (int i = 0; i < rowCount; i++) {
                indexes.add(new Integer(i));
            }
            
            // The result is a permutation of 0..rowCount-1, for example [2, 0, 1] for three rows.
            // A table with no rows stores an empty list.
            Collections.shuffle(indexes);
            
            attrs.addAttribute(WmiTableAttributeSet.RANDOMIZED_ROW_ORDER, indexes);
        } else {
            attrs.addAttribute(WmiTableAttributeSet.RANDOMIZED, "false");
            attrs.addAttribute(WmiTableAttributeSet.RANDOMIZED_ROW_ORDER, null);
            
        }
        // The modified set is written back to the table.
        this.setAttributes(attrs);
    }
    
    
    /**
     * Inner iterator class for the cells of this table.  Note that this
     * iterator is read-only; table cells can't be removed from the table 
     * using it.
     */
    public static class WmiTableCellIterator
    implements Iterator
    {
        private int iteratorPos = 0;
        private ArrayList list = new ArrayList();

        /**
         * Constructor.  Creates the internal iterator list for a given
         * table.  Table row and column trees are ignored.
         * 
         * @param table The table used to create the iterator list. 
         */
        public WmiTableCellIterator(WmiAbstractArrayCompositeModel table)
        throws WmiNoReadAccessException
        {
            
            // Every cell is listed with its grid position when the iterator is built. Any model
            // that is not a table gives an empty iterator.
            if (table.getTag() == WmiModelTag.TABLE) {
                int size = table.getChildCount();
                int columns = 0;

                for (int i = 0; i < size; i++) {
                    WmiModel child = table.getChild(i);
                    if (child.getTag() == WmiModelTag.TABLE_COLUMN) {
                        columns++;
                    }
                }
                
                // For each column, these hold the remaining rows and the width of a cell spanning
                // down into it. Only the starting column of a span holds the counts. The covered
                // columns are passed over by adding the column span.
                int rowspan[] = new int[columns];
                int columnspan[] = new int[columns];

                WmiTableCellModel cell;
                
                for (int r = 0, i = 0; i < size; i++) {
                    WmiModel child = table.getChild(i);
                    if (child.getTag() == WmiModelTag.TABLE_ROW && child instanceof WmiAbstractArrayCompositeModel) {
                        WmiAbstractArrayCompositeModel trow = (WmiAbstractArrayCompositeModel)child;
                        int rowsize = trow.getChildCount();
                        if (rowsize == 0) {
                            // step to next column
                            for (int k = 0; k < columns && rowspan[k] != 0; k += columnspan[k]) {
                            }
                        }

                        for (int j = 0, k = 0; j < rowsize; ++j) {
                    	
                    	    // Skip columns still occupied by cells spanning from earlier rows.
                            for (; k < columns && rowspan[k] != 0; k += columnspan[k]) {
                            }
                            // Cells beyond the last free column of a row are not listed.
                            if (k >= columns) {
                                break;
                            }
                            cell = (WmiTableCellModel)trow.getChild(j);
                                                        
                            WmiAttributeSet set = cell.getAttributesForRead();
                            if (set instanceof WmiTableCellAttributeSet) {                                                              
                            	WmiTableCellAttributeSet attributes = (WmiTableCellAttributeSet)cell.getAttributesForRead();
                            
                        		rowspan[k] = attributes.getRowSpan();
                            	columnspan[k] = attributes.getColumnSpan();
                            }
                            // The row index r counts only row children, and k is the first grid
                            // column the cell occupies.
                            list.add(new WmiTableCellIteratorNode(r, k, cell)); 
                            
                            k += columnspan[k];                            
                        }

                        r++;
                        // Worked example: a cell at column 0 with rowspan 2 and columnspan 2
                        // leaves rowspan[0] at 1 after its row. The first cell of the next row
                        // then lands at column 2. After that row both counts at column 0 drop to
                        // 0, and the column is free again.
                        for (int colNum = 0; colNum < columns; colNum++) {
                            if (rowspan[colNum] > 0) {
                                rowspan[colNum]--;
                            }
                            if (rowspan[colNum] == 0) {
                                columnspan[colNum] = 0;
                            }
                        }
                    }
                }
            }
        }
        

        public boolean hasNext()
        {
            if (iteratorPos < list.size()) {
                return true;
            }
            return false;
        }
        

        public Object next()
        {
            // Reading past the end throws IndexOutOfBoundsException from the list.
            return list.get(iteratorPos++);
        }
        

        public void remove()
        {
            // this operation is not supported
        }

        
        /**
         * Puts the iterator back at the start of the list.
         */
        public void rewind()
        {
            // Lets the same cell list be walked again without rebuilding it.
            iteratorPos = 0;
        }
    }
    
    
    /**
     * Convenience class for storing the position coodinates of a 
     * table cell.
     */
    public static class WmiTableCellIteratorNode
    {
        private int row, column;
        private WmiTableCellModel cell;
        
        /**
         * Constructor.  Stores all the necessary data.
         * 
         * @param row The row index
         * @param column The column index
         * @param cell The cell model
         */
        private WmiTableCellIteratorNode(int row, int column, WmiTableCellModel cell)
        {
            // The constructor is private, so nodes can only be made within WmiTableModel.
            this.row = row;
            this.column = column;
            this.cell = cell;
        }
        

        /**
         * Returns the row index of the cell.
         *
         * @return The row index
         */
        public int getRowIndex()
        {
            return this.row;
        }
        

        /**
         * Returns the column index of the cell.
         *
         * @return The column index
         */
        public int getColumnIndex()
        {
            return this.column;
        }
        

        /**
         * Returns the cell model in this node.
         *
         * @return The cell model
         */
        public WmiTableCellModel getCell()
        {
            return this.cell;
        }
    }
    
    
    /**
     * Undoable edit for tables.
     *
     */
    private static class WmiTableUndoableEdit
    extends WmiAbstractArrayCompositeModel.WmiUndoableCompositeModelEdit
    {
        /**
         * Constructor.  Creates the table edit.
         *
         * @param model The table model
         */
        WmiTableUndoableEdit(WmiAbstractArrayCompositeModel model)
        {
            super(model);
        }
        

        /*
         * (non-Javadoc)
         * @see com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel.WmiUndoableCompositeModelEdit#undo()
         */
        public void undo()
        throws WmiNoUpdateAccessException
        {
            super.undo();
            
            try {
                // Only edits that changed attributes trigger notification, and it then covers the
                // whole table subtree.
                if (this.containsAttributeEdit()) {
                    updateNotify(this.getModel());
                }
            } catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            }
        }
        

        /*
         * (non-Javadoc)
         * @see com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel.WmiUndoableCompositeModelEdit#redo()
         */
        public void redo()
        throws WmiNoUpdateAccessException
        {
            super.redo();
            
            try {
                if (this.containsAttributeEdit()) {
                    updateNotify(this.getModel());
                }
            } catch (WmiNoReadAccessException nre) {
                WmiErrorLog.log(nre);
            }
        }
        

        /**
         * Notifies the document listeners of an update to the given
         * model and, recursively, to all of its descendants.
         *
         * @param root The model to notify about
         */
        public void updateNotify(WmiModel root)
        throws WmiNoReadAccessException
        {
            // The document is taken from the edit's table, not from root. Recursion depth follows
            // the nesting depth of the children.
            WmiMathDocumentModel docModel = this.getModel().getDocument();
            docModel.notifyModelListeners(root, WmiMathDocumentModel.UPDATE_NOTIFY);
            
            if (root instanceof WmiCompositeModel) {
                WmiCompositeModel composite = (WmiCompositeModel)root;
                int size = composite.getChildCount();
                
                for (int i = 0; i < size; i++) {
                    this.updateNotify(composite.getChild(i));
                }
            }
        }
    }


    /**
     * Hook for calls to createTableCellModel method to
     * allow subclasses to change what class of
     * table cell to create when adding columns or rows. 
     * 
     * @param docModel The document model
     * @return The table cell model.
     */
    public WmiTableCellModel createTableCellModel(WmiMathDocumentModel docModel) {
        // Subclasses can override this hook to supply their own cell class.
        return new WmiTableCellModel(docModel);
    }


    /**
     * Does nothing here; meant to be overridden.
     *
     * @throws WmiNoReadAccessException 
     */
    public void attachPlotsToLinker()
    throws WmiNoReadAccessException
    {
    }

}
