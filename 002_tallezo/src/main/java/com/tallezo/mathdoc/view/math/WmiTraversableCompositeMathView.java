package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiTraversableView;

import java.awt.Point;

/**
 * This is a traversable composite view for the basic math view types. It provides appropriate
 * traversal, nearest child view info with basic math view typical bits. Following that, we get
 * everything from WmiArrayCompositeView.
 */
public class WmiTraversableCompositeMathView extends WmiArrayCompositeView implements WmiTraversableView {

    public WmiTraversableCompositeMathView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }
    
    @Override
    public void setPositionMarker(int offset) {
        WmiMathCaret.setBoundaryCaret(this, offset);
    }

    @Override
    public WmiPositionedView getNearestChildView(Point pt) {
        return getNearestChildView(pt, getNearestSearchRule());
    }

    /**
     * The sub and superscript views override this to return 2.
     */
    public int getNearestSearchRule() {
        return 3;
    }
    
    @Override
    public int getTraversalType() {
        return 6;
    }

    @Override
    public int getOffset(Point pt) {
        // Every point maps to offset 0.
        return 0;
    }

    @Override
    public int getTraversableCount() {
        // Reports two traversable positions, whatever the child count.
        return 2;
    }

    @Override
    public boolean isRepeatable() {
        return false;
    }
}
