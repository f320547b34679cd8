package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * The caret used inside math. Its bounds span the whole token or structure the
 * caret is in, which is underlined, and an upright line marks the insertion
 * point. The upright line leans with italic text: its bottom and top may lie at
 * different horizontal positions.
 */
public class WmiMathCaret extends WmiCaret {

    private int uprightBottom = 0;

    private int uprightTop = 0;

    public WmiMathCaret(WmiMathDocumentView view) {
        super(view);
    }

    /**
     * Sets the horizontal positions, in container coordinates, of the upright
     * line at the bottom and at the top of the caret.
     */
    public void setUprightPosition(int bottom, int top) {
        this.uprightBottom = bottom;
        this.uprightTop = top;
    }

    /**
     * @return the horizontal position of the middle of the upright line
     */
    public int getUprightPosition() {
        return (uprightBottom + uprightTop) / 2;
    }

    /**
     * @return the horizontal position of the bottom of the upright line
     */
    public int getUprightBottom() {
        return uprightBottom;
    }

    /**
     * Draws the underline across the caret bounds and the upright line.
     */
    protected void drawCaret(Graphics g) {
        Color saveColor = g.getColor();
        g.setColor(Color.BLACK);
        Point offset = WmiViewUtil.offsetForContainer(container);
        g.drawLine(getLeft() + offset.x, getBottom() + offset.y,
                getRight() + offset.x, getBottom() + offset.y);
        g.drawLine(uprightTop + offset.x, getTop() + offset.y,
                uprightBottom + offset.x, getBottom() + offset.y);
        g.setColor(saveColor);
    }

    /**
     * Places the math caret at the left (offset 0) or right (any other offset)
     * edge of a view, with the caret bounds spanning the whole view.
     *
     * @param view the view to place the caret at
     * @param offset 0 for the left edge, otherwise the right edge; -1 is the end
     */
    public static void setBoundaryCaret(WmiPositionedView view, int offset) {
        try {
            WmiMathDocumentView docView = view.getDocumentView();
            if (docView != null) {
                WmiScrollableContainerView container = WmiViewUtil.findEnclosingContainer(view);
                Point pt = WmiViewUtil.containerRelativeOffset(view, container);
                int uprightOffset = offset == 0 ? 0 : view.getWidth();
                WmiCaret caret = docView.getCaret();
                boolean setMarker = false;
                // A caret of another kind is replaced; the new one is installed once placed.
                if (!(caret instanceof WmiMathCaret)) {
                    caret = new WmiMathCaret(docView);
                    setMarker = true;
                }
                caret.updateCaretBounds(container, pt.x, pt.y, pt.x + view.getWidth(), pt.y + view.getHeight());
                ((WmiMathCaret) caret).setUprightPosition(pt.x + uprightOffset, pt.x + uprightOffset);
                caret.updateView(view, offset);
                if (setMarker) {
                    docView.setPositionMarker(caret);
                }
                caret.show();
            } else {
                // this should only occur if a view is orphaned from a document
                WmiErrorLog.log(new Exception("unable to find document view"));
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }
}
