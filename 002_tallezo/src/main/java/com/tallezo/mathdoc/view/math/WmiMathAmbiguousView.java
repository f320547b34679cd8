package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Display ambiguous child views enclosed in a red dashed line border.
 *
 *
 */
public class WmiMathAmbiguousView extends WmiArrayCompositeView implements WmiPositionedView {

    private static final Color HIGHLIGHT_COLOR = new Color(255, 0, 0, 100);
    private static final Color BORDER_COLOR = Color.RED;
    private static final int STROKES_PER_SIDE = 3;

    public WmiMathAmbiguousView( WmiModel model, WmiMathDocumentView view ) {
        super( model, view );
    }

    public WmiMathAmbiguousView( WmiModel model, WmiMathDocumentView view, WmiCompositeView viewParent ) {
        super( model, view, viewParent );
    }

    public void layoutView() throws WmiNoReadAccessException {

        if( !isLayoutValid() ){
            // Children are validated before children[0] is used. The view needs exactly one child,
            // which supplies its whole size.
            validateChildren();

            // Assume that our parent set the offsets correctly.
            super.layoutView();

            // Use our, single, child to set us up.
            ((WmiPositionedView)children[ 0 ]).layoutView();

            // The size is copied from the child so that the border frames the child exactly.
            width = ((WmiPositionedView)children[ 0 ]).getWidth();
            height = ((WmiPositionedView)children[ 0 ]).getHeight();
            baseline = ((WmiPositionedView)children[ 0 ]).getBaseline();
        }
    }

    public void draw( Graphics g, WmiRenderPath path, Rectangle bounds ) {
        int boundX, boundY;
        Color preserve;
        Graphics2D g2d;
        Stroke saveStroke;
        // Dash pattern: 2 units drawn, 3 skipped.
        float[] dash = { 2, 3 };
        
        path.push(getHorizontalOffset(), getVerticalOffset());

        // Use our, single, child to draw.
        WmiPositionedView childToDraw =  (WmiPositionedView) children[0];

        // Draw a highlighted rect around the children.
        boundX = path.getHorizontalOffset();
        boundY = path.getVerticalOffset();

        //  Draw it, save, and restore the color.
        preserve = g.getColor();
        g.setColor( BORDER_COLOR );

        if( g instanceof Graphics2D ) {
            g2d = (Graphics2D)g;
            // The stroke is saved and restored so that later drawing isn't dashed.
            saveStroke = g2d.getStroke();

            g2d.setStroke( new BasicStroke( 1.5f, BasicStroke.CAP_ROUND,
                                            BasicStroke.JOIN_ROUND, 1.0f,
                                            dash, 0.0f ) );
            // drawRect covers width+1 by height+1 pixels, one pixel beyond the child on the right
            // and bottom.
            g2d.drawRect( boundX, boundY, width, height );

            g2d.setStroke( saveStroke );
        } else {
            // Draw a regular line.
            g.drawRect( boundX, boundY, width, height );
        }
        // The colour is restored before the child draws, which then draws over the border.
        g.setColor(preserve);
        childToDraw.draw( g, path, bounds );
    
        // Since we are bypassing the mechanisms in the view hierarchy for poping the path
        // we are responsible for maintaining it correctly
        path.next();
        path.pop();
        g.setColor(preserve);
    }
}
