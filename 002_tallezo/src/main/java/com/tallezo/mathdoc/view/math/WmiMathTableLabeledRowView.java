package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * The labeled version is same as the regular version, but when the table's label side is
 * right or unset it moves its first cell to the end
 */
public class WmiMathTableLabeledRowView extends WmiMathTableRowView {
    public WmiMathTableLabeledRowView(WmiModel model, WmiMathDocumentView parent)
    {
        super(model, parent);
    }

    @Override
    protected void initializeView(WmiCompositeModel model) throws WmiNoReadAccessException {
        super.initializeView(model);

	    WmiMathTableModel table = (WmiMathTableModel)model.getParent();
	    WmiMathTableModel.WmiMathTableAttributeSet attrs = (WmiMathTableModel.WmiMathTableAttributeSet)table.getAttributesForRead();
	    // An empty side counts as right. The label cell, built first, is moved to the end.
	    if (attrs.getSide().startsWith("right") || attrs.getSide().equals("")) {
	        WmiMathTableCellView cell = (WmiMathTableCellView)this.getChild(0);
	

	        // shift all children over one
	        System.arraycopy(this.children, 1, this.children, 0, this.getChildCount() - 1);

	        // stick the cell on the end
	        this.replaceChild(cell, this.getChildCount() - 1);
	    }
    }

}
