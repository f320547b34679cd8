/*
 * Inserts a table row at the caret in a math document. When the caret is not inside a table cell,
 * performInsert puts a new two-row, one-column table in the place of the caret's model, with that
 * model in one cell and a placeholder in the other. It then selects the placeholder and records an
 * undoable update. When the caret is inside a cell, insertRow adds a row of placeholder cells
 * directly below that cell's row. Both paths first clear the selection, and nothing happens when
 * the view has no position marker.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableDataModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel.WmiMathTableRowModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

public class WmiInsertTableRowCommand extends InsertMathStructureCommand {

    public WmiInsertTableRowCommand() {
        super("Insert.Tablerow");
    }

    public WmiInsertTableRowCommand(String commandString) {
        super(commandString);
    }

    public WmiInsertTableRowCommand(String commandString, boolean createNewMath) {
        super(commandString, createNewMath);
    }

    /**
     * Returns false when there is no marker or when the target is not found among its parent's
     * children; in that case the new table is built but never attached to the document.
     */
    protected boolean performInsert(WmiMathDocumentView docView, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException, WmiNoUpdateAccessException {
        boolean success = false;
        WmiMathDocumentModel doc = (WmiMathDocumentModel) docView.getModel();
        WmiPositionMarker marker = docView.getPositionMarker();
        if (marker != null) {
            docView.setSelection(null); // Clear any selection
            int offset = marker.getOffset();
            WmiView view = marker.getView();
            WmiModel targetModel = view.getModel();
            
            // The search goes upward from the caret's model, so a null result means the caret is
            // outside any table cell and a new table is built instead of extending one.
            WmiModel tableCellModel = WmiModelUtil.findAncestorOfTag(targetModel, WmiModelTag.MATH_TABLE_CELL);
            if (tableCellModel == null) {
                WmiMathTableModel table = new WmiMathTableModel(doc);
                WmiMathTableRowModel row1 = new WmiMathTableRowModel(doc);
                WmiMathTableRowModel row2 = new WmiMathTableRowModel(doc);
                WmiMathTableDataModel data1 = new WmiMathTableDataModel(doc);
                WmiMathTableDataModel data2 = new WmiMathTableDataModel(doc);
                // Only offset 0 puts the placeholder cell (data2) in the first row. Any other
                // offset keeps the target on top: with the caret after "x" at offset 1, the rows
                // become x, then the placeholder.
                if (offset == 0) {
                    // The caret is at the start of the expression so insert
                    // the placeholder into the first cell
                    row1.appendChild(data2);
                    row2.appendChild(data1);
                }
                else {
                    // The caret is at the end of the expression, so insert
                    // the placeholder into the second cell
                    row1.appendChild(data1);
                    row2.appendChild(data2);                    
                }
                WmiMathModel placeholder = createTablePlaceholder(doc, context);
                data2.appendChild(placeholder);
                
                table.appendChild(row1);
                table.appendChild(row2);
                WmiCompositeModel parent = targetModel.getParent();
                // A negative index means the target is not a child of its parent; the whole
                // replacement is skipped and success stays false.
                int targetIndex = parent.indexOf(targetModel);
                if (targetIndex >= 0) {
                    parent.replaceChild(table, targetIndex);
                    // The table takes the target's slot first, and appending afterwards moves the
                    // target into data1, which sits in the first or second row depending on the
                    // branch above.
                    data1.appendChild(targetModel); // this reparents the target
                    selectModel(docView, placeholder);
                    doc.update(getResource(UNDO_KEY));
                    success = true;
                }
            }
            else {
                success = insertRow(docView, tableCellModel, context);
            }
        }
        return success;
    }

    /**
     * Walks from the cell to its row and from the row to its table, then checks that every row has
     * as many cells as the caret's row. With rows of 2, 2 and 3 cells, the scan stops at the third
     * row and nothing is inserted.
     */
    private boolean insertRow(WmiMathDocumentView docView, WmiModel tableCellModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException, WmiNoUpdateAccessException {
        boolean success = true;
        WmiCompositeModel row = tableCellModel.getParent();
        WmiCompositeModel table = row.getParent();
        WmiMathDocumentModel doc = tableCellModel.getDocument();
        
        int tableSize = table.getChildCount();
        int rowSize = row.getChildCount();
        int rowIndex = -1;
        // Ensure the table is rectangular
        for (int i = 0; i < tableSize; i++) {
            WmiCompositeModel child = (WmiCompositeModel) table.getChild(i);
            if (child.getChildCount() != rowSize) {
                success = false;
                break;
            }
            // Remembers which row holds the caret's cell, so the new row can be placed relative to
            // it.
            if (tableCellModel.getParent() == child) {
                rowIndex = i;
            }
        }
        if (!success || rowIndex < 0) {
            return success;
        }
        // The new row goes just after the caret's row: a caret in row 0 gives insertion index 1.
        rowIndex++;
        WmiCompositeModel[] rowContents = new WmiCompositeModel[rowSize];
        // Each new cell gets its own placeholder at child index 0, so the new row matches the
        // width of the existing rows.
        for (int i = 0; i < rowSize; i++) {
            WmiModel placeholder = createTablePlaceholder(doc, context);
            rowContents[i] = new WmiMathTableDataModel(doc);
            rowContents[i].addChild(placeholder, 0);
        }
        try {
            row = new WmiMathTableRowModel(doc, rowContents);
            table.addChild(row, rowIndex);
            // The caret moves to the placeholder in the first cell of the new row.
            selectModel(docView, rowContents[0].getChild(0));
            doc.update(getResource(UNDO_KEY));
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        
        return success;
    }
}
