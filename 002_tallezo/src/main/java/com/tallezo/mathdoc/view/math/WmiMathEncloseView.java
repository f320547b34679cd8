/*
 * Layout reads the notation attribute, splits it on whitespace into a set of names and pads each
 * side of the row to suit those names before the row itself is laid out. Draw paints the children
 * first, then draws each notation's lines over the padded bounds. The notation set and the
 * foreground colour are filled by layout and read by draw, so draw shows the notations of the last
 * layout.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathEncloseModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * View of an enclosure (menclose): its children are laid out as a math row,
 * with room around them for the lines of each notation (box, roundedbox,
 * circle, left, right, top, bottom, the strikes, actuarial and longdiv).
 */
public class WmiMathEncloseView extends WmiMathInlineView {

    /**
     * Room, in pixels at 100% zoom, between the children and a line of the notation.
     */
    private static final int GAP = 3;

    /**
     * The notation names from the last layout; it is cleared and refilled on each layout, so a
     * repeated name counts once.
     */
    private HashSet notations = new HashSet();

    private Color foreground = Color.BLACK;

    public WmiMathEncloseView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid()) {
            WmiMathEncloseModel.WmiMathEncloseAttributeSet attrs =
                (WmiMathEncloseModel.WmiMathEncloseAttributeSet) getModel().getAttributesForRead();
            notations.clear();
            foreground = new Color(attrs.getForeground());
            String notation = attrs.getNotation();
            // A missing notation attribute is treated as empty, which gives no padding and no
            // lines.
            StringTokenizer tokens = new StringTokenizer(notation != null ? notation : "");
            while (tokens.hasMoreTokens()) {
                notations.add(tokens.nextToken());
            }
            // Example: at zoom 150 the gap is 3*150/100 = 4 after integer division; at zoom 25 it
            // would be 0, so the minimum of 1 applies.
            int gap = Math.max(1, GAP * getZoomFactor() / 100);
            boolean all = has("box") || has("roundedbox") || has("circle");
            // A circle doubles the side padding. For example, at zoom 100 a circle gets 6 on the
            // left and right and 3 on the top and bottom.
            setPadding(all || has("left") || has("longdiv") ? gap * (has("circle") ? 2 : 1) : 0, LEFT_INDENT);
            setPadding(all || has("right") || has("actuarial") ? gap * (has("circle") ? 2 : 1) : 0, RIGHT_INDENT);
            // Actuarial pads the top and right, and longdiv pads the left and top, matching the
            // lines drawn for them.
            setPadding(all || has("top") || has("actuarial") || has("longdiv") ? gap : 0, TOP_INDENT);
            setPadding(all || has("bottom") ? gap : 0, BOTTOM_INDENT);
            // The padding must be set before the row layout, so that the view's size includes it.
            super.layoutView();
        }
    }

    private boolean has(String notation) {
        return notations.contains(notation);
    }

    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        super.draw(g, path, bounds);
        g.setColor(foreground);
        int left = path.getHorizontalOffset() + x;
        int top = path.getVerticalOffset() + y;
        // Right and bottom are the last pixel inside the view, hence the -1.
        int right = left + width - 1;
        int bottom = top + height - 1;
        if (has("box")) {
            g.drawRect(left, top, width - 1, height - 1);
        }
        if (has("roundedbox")) {
            // For example, a 40x20 view gets arcs of 5.
            int arc = Math.min(width, height) / 4;
            g.drawRoundRect(left, top, width - 1, height - 1, arc, arc);
        }
        if (has("circle")) {
            g.drawOval(left, top, width - 1, height - 1);
        }
        if (has("left") || has("longdiv")) {
            g.drawLine(left, top, left, bottom);
        }
        if (has("right") || has("actuarial")) {
            g.drawLine(right, top, right, bottom);
        }
        if (has("top") || has("actuarial") || has("longdiv")) {
            g.drawLine(left, top, right, top);
        }
        if (has("bottom")) {
            g.drawLine(left, bottom, right, bottom);
        }
        // The strikes add no padding, so they are drawn across the children.
        if (has("updiagonalstrike")) {
            g.drawLine(left, bottom, right, top);
        }
        if (has("downdiagonalstrike")) {
            g.drawLine(left, top, right, bottom);
        }
        if (has("verticalstrike")) {
            // Integer division puts the line on the left of two middle pixels.
            g.drawLine((left + right) / 2, top, (left + right) / 2, bottom);
        }
        if (has("horizontalstrike")) {
            g.drawLine(left, (top + bottom) / 2, right, (top + bottom) / 2);
        }
    }
}
