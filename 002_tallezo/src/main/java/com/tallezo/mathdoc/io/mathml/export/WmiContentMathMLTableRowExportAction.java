/*
 * Writes a table row as a matrixrow element. The contents of every cell are written directly
 * inside it during openModel, with no element of their own per cell.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;

import java.io.IOException;

public class WmiContentMathMLTableRowExportAction extends WmiMathMLExportAction {

	
    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        target.writeBinary("<matrixrow>");
        // Cells are written here, before closeModel adds </matrixrow>.
        process(target, model);
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        target.writeBinary("</matrixrow>");
    }
    
    /**
     * Walks the cells left to right and writes each cell's children in order through the content
     * formatter. If a read-access failure occurs, it is logged and the rest of the row is not
     * written. The casts require a row model made of data models and a WmiMathMLContentFormatter
     * target.
     */
    private void process(WmiExportFormatter target, WmiModel model) throws IOException {
	    	WmiMathTableModel.WmiMathTableRowModel rm;
		try {
			rm = (WmiMathTableModel.WmiMathTableRowModel)model;
	        for (int i=0; i < rm.getChildCount(); i++ ) {
	        		WmiMathTableModel.WmiMathTableDataModel dm = (WmiMathTableModel.WmiMathTableDataModel)rm.getChild(i);
	        		for (int j=0; j < dm.getChildCount(); j++) {
	        			((WmiMathMLContentFormatter)target).processModel(dm.getChild(j));
	        		}
	        }
		} catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
		}
	    	
    }

}
