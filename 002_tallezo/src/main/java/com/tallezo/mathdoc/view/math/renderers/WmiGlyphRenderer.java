package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * <p>
 * Abstract class that deals with scaling glyphs of operators.
 * </p>
 * 
 *         Subclasses supply the glyph outline and may override the steps
 *         that morph it. The outline is copied, morphed with morphGlyph()
 *         and then turned into a path that is cached per font and size.
 *         Convenience methods such as horizontalReflection(),
 *         verticalReflection(), xyReflection(), rotate90(),
 *         rotate90AboutCenter(), rotate180(), uniformScale() and
 *         stretchScale() are available to transform the outline. The
 *         stretchScale() routine applies the morph rules to each segment and
 *         moves the glyph so that its minimum point is at (0,0).
 * 
 */

public abstract class WmiGlyphRenderer extends WmiAbstractOperatorRenderer {
    
    /**
     * Morph Rule: Leave the position of this segment unchanged
     */
    protected static final int FIXED_POS = 0;
    /**
     * Morph Rule: Move the position of this segment up
     */
    protected static final int MOVE_UP = 1;
    /**
     * Morph Rule: Move the end point of this segment up
     */
    protected static final int STRETCH_UP = 2;
    /**
     * Alias of STRETCH_UP with the same value, so stretchScale treats both names identically.
     */
    protected static final int MOVE_FIXED_UP = 2;
    /**
     * Morph Rule: Move the position of this segment down
     */
    protected static final int MOVE_DOWN = 3;
    /**
     * Morph Rule: Move the end point of this segment down
     */
    protected static final int STRETCH_DOWN = 4;
    /**
     * Alias of STRETCH_DOWN with the same value, so stretchScale treats both names identically.
     */
    protected static final int MOVE_FIXED_DOWN = 4;
    /**
     * Morph Rule: Move the top and bottom of the segment
     */
    protected static final int MOVE_UP_DOWN = 5;
    /**
     * Morph Rule: Move the position of this segment up and leave the bottom
     * fixed.
     */
    protected static final int MOVE_UP_FIXED = 6;
    /**
     * Morph Rule: Move the position of this segment down and leave the top
     * fixed.
     */
    protected static final int MOVE_DOWN_FIXED = 7;    
    /**
     * Morph Rule: Move the position of this segment left
     */
    protected static final int MOVE_LEFT = 8;
    /**
     * Morph Rule: Move the position of this segment right
     */
    protected static final int MOVE_RIGHT = 9;
    /**
     * Morph Rule: Move the position of this segment up by a fraction of the
     * requested delta, limited by half the uniform scale factor.
     */
    protected static final int MOVE_UPHALF = 10;
    /**
     * Morph Rule: Move the first point of this segment right and leave the
     * rest fixed.
     */
    protected static final int MOVE_RIGHT_FIXED = 11;
    /**
     * Morph Rule: Move the first point of this segment left and leave the
     * rest fixed.
     */
    protected static final int MOVE_LEFT_FIXED = 12;    
    /**
     * Morph Rule: Move the second point of this segment right and leave the
     * rest fixed.
     */
    protected static final int MOVE_FIXED_RIGHT = 13;
    /**
     * Morph Rule: Move the second point of this segment left and leave the
     * rest fixed.
     */
    protected static final int MOVE_FIXED_LEFT = 14;    
    /**
     * Morph Rule: Move the fixed points (left and right) towards each other.
     */
    protected static final int MOVE_RIGHT_LEFT = 15;
    /**
     * Morph Rule: Move the first and second points left.
     */
    protected static final int MOVE_LEFT_LEFT_FIXED = 16;
    /**
     * Morph Rule: Move the second and third points right.
     */
    protected static final int MOVE_FIXED_RIGHT_RIGHT = 17;
    /**
     * Morph Rule: Move the second and third points left.
     */
    protected static final int MOVE_FIXED_LEFT_LEFT = 18;
    /**
     * Morph Rule: Move the first and second points right.
     */
    protected static final int MOVE_RIGHT_RIGHT_FIXED = 19;
    /**
     * Morph Rule: Move the first, second and third points right.
     */
    protected static final int MOVE_RIGHT_RIGHT_RIGHT = 20;
    /**
     * Morph Rule: Move the first, second and third points left.
     */
    protected static final int MOVE_LEFT_LEFT_LEFT = 21;    
    /**
     * Morph Rule: Move the position of this segment left by a fraction of the
     * requested delta, limited by half the uniform scale factor.
     */
    protected static final int MOVE_LEFTHALF = 22;
    /**
     * Morph Rule: Move the first point right by half the delta and up by the
     * delta.
     */
    protected static final int MOVE_UPRIGHT = 23;
        
    /**
     * Brackets get this fraction of the layout font size as space above, in place of the layout's
     * computed space. A 12pt font gives a trim of 3 pixels.
     */
    private static final float BRACKET_SHIFT_FACTOR = 0.25f;
    
    /**
     * A cache used to store the rendered glyphs at various sizes.
     */
    protected GlyphCache cache = new GlyphCache();
    
    /**
     * Method that is used to specify the desired height of a stretchy glyph
     * outline.  Most subclasses will use the vertical height of the view
     * unless they override this method.
     */
    protected int getStretchySize(WmiPositionedView view){
        // The height passed here is also the cache key that draw and computeSpaceAbove/Below look
        // up. It has to match the height layoutView stored, or those lookups miss.
        return view.getHeight();
    }
    

    /**
     * When true, layoutView trims space above by getBracketShiftFactor() and trims nothing below.
     */
    protected boolean isBracket(){
        return false;
    }
    

    protected float getBracketShiftFactor(){
        return BRACKET_SHIFT_FACTOR;
    }
    

    /**
     * Creates the glyph to be rendered with the given font and specified height.
     * 
     * @param font
     *            The source for the glyph (some glyph info can come from the
     *            font). It has already been screened for font attributes, etc.
     * @param h
     *            The target height for stretchable operators.
     */
    public RenderedGlyph createGlyph(Font font, int h) {
        // Copy the outline to allow destructive scaling operations (used by
        // subclasses).
        float[][] source = getGlyphOutline();
        // Each segment is copied so that morphGlyph can change coordinates in place without
        // changing the array that getGlyphOutline returns.
        float[][] clone = new float[source.length][];
        for (int i = 0; i < source.length; i++) {
            float[] segment = source[i];
            clone[i] = new float[segment.length];
            System.arraycopy(segment, 0, clone[i], 0, segment.length);
        }
        // Morph the glyph if the subclasses ask for it
        morphGlyph(clone, font, h);
        // The morphed outline must already have its minimum point at (0,0), because RenderedGlyph
        // takes its bounds from the origin to the maximum x and y.
        return new RenderedGlyph(clone);
    }


    /**
     * Extracts the translated and scaled glyph outline that the operator
     * renderer is using. There are many convenience method that handle common
     * operations on glyph outlines.
     */
    protected abstract float[][] getGlyphOutline();
    

    /**
     * Morph the glyph before any scaling at all.
     */
    protected void morphGlyph(float[][] n, Font font, int size) {
        // do nothing - most glyphs do not need this operation
    }
    
    /**
     * One rule per outline segment, indexed the same way as the outline. A null return means there
     * are no stretch rules.
     */
    protected int[] getStretchRules(){
        return null;
    }
    

    /**
     * Multiplies every coordinate, control points included, so the shape keeps its proportions.
     */
    protected void uniformScale(float[][] n, float scalefactor) {
        for (int i = 0; i < n.length; i++) {
            float[] r = n[i]; // for each [x,y] segment in the glyph path
            for (int j = 0; j < r.length; j++) {
                n[i][j] = n[i][j] * scalefactor; // scale x and y
            }
        }
    }

    
    /**
     * Coordinates are read as (x, y) pairs. Every segment must have an even length, or reading j+1
     * goes past the end of the array.
     */
    protected void nonuniformScale(float[][] n, float sf1, float sf2) {
        for (int i = 0; i < n.length; i++) {
            float[] r = n[i]; // for each [x,y,x1,y1,x2,y2] segment in the glyph path
            for (int j = 0; j < r.length; j+=2) {
                n[i][j] = n[i][j] * sf1; // scale x 
                n[i][j+1] = n[i][j+1] * sf2; // scale y
            }
        }
    }


    /**
     * Does a horizontal reflection of the glyph. The horizontal midline of the
     * glyph is determined by finding the maximum x value in the glyph
     * coordinate space.
     * 
     * @param n -
     *            This array represents all of the glyph info. Each array is a
     *            segments that starts out as a path (2 coordinates), a bezier
     *            curve (6 coordinates) or something else.
     */
    protected void horizontalReflection(float[][] n) {
        // Starts at 0, so the mirror line is x = max/2 and a point x maps to max - x. Negative x
        // values never raise max.
        float max = (float) 0.0;

        // Determine the max X value
        for (int i = 0; i < n.length; i++) {
            // Loop over all coordinates in the bounding polygon/polyline
            float[] r = n[i];
            for (int j = 0; j < r.length; j += 2) {
                if (max < n[i][j]) {
                    max = n[i][j];
                }
            }
        }
        // Reflects every pair, including bezier control points, so curves mirror along with their
        // end points.
        int ul = n.length;
        for (int i = 0; i < ul; i++) {
            float[] r = n[i];
            int js = r.length;
            for (int j = 0; j < js; j+=2) {
                r[j] = max - r[j]; // reflect x about the vertical midline.
            }
        }
    }

    
    /**
     * @param n -
     *            This array represents all of the glyph info. Each array is a
     *            segments that starts out as a path (2 coordinates), a bezier
     *            curve (6 coordinates) or something else.
     */
     protected float[] findBounds(float[][]n) {
         // Both maxima start at 0, so for coordinates that are all negative the result is (0,0).
         // Only the maxima are returned, so the glyph is assumed to start at the origin.
         float maxX = (float) 0.0;
         float maxY = (float) 0.0;
         float[] bds = new float[2];
        //Find max value of document boundaries
        for (int i = 0; i < n.length; i++) {
            // Loop over all coordinates in the bounding polygon/polyline
            float[] r = n[i];
            for (int j = 0; j < r.length; j += 2) {
                if (maxX < n[i][j]) {
                    maxX = n[i][j];
                }
                if (maxY < n[i][j+1]){
                    maxY = n[i][j+1];
                }
            }
        }
        bds[0] = maxX;
        bds[1] = maxY;
        return bds;
    }

    /**
     * Does a 180 degree rotation of the glyph.
     * 
     * @param n -
     *            This array represents all of the glyph info. Each array is a
     *            segments that starts out as a path (2 coordinates), a bezier
     *            curve (6 coordinates) or something else.
     */
    
    
    protected void rotate180(float[][] n) {
        // Maps (x,y) to (maxX-x, maxY-y). For a glyph inside [0,2]x[0,1], the point (0,0) goes to
        // (2,1).
        float[] bds = findBounds(n);
        float maxX = bds[0];
        float maxY = bds[1];
        int ul = n.length;
        for (int i = 0; i < ul; i++) {
            float[] r = n[i];
            int js = r.length;
            for (int j = 0; j < js; j+=2) {
                r[j] = maxX - r[j]; // rotate x about the horizontal centerline
                r[j+1] = maxY - r[j+1]; // rotate y about the vertical centerline
            }
        }
    }
    
    /**
     * Does a vertical reflection of the glyph. The vertical midline of the
     * glyph is determined by finding the maximum y value in the glyph
     * coordinate space.
     * 
     * @param n -
     *            This array represents all of the glyph info. Each array is a
     *            segments that starts out as a path (2 coordinates), a bezier
     *            curve (6 coordinates) or something else.
     */
    protected void verticalReflection(float[][] n) {
        // Starts at 0, so the mirror line is y = max/2 and y maps to max - y.
        float max = (float) 0.0;

        // Determine the max Y value
        for (int i = 0; i < n.length; i++) {
            // Loop over all coordinates in the bounding polygon/polyline
            float[] r = n[i];
            for (int j = 0; j < r.length; j += 2) {
                if (max < n[i][j+1]) {
                    max = n[i][j+1];
                }
            }
        }
        for (int i = 0; i < n.length; i++) {
            float[] r = n[i];
            for (int j = 0; j < r.length; j+=2) {
                n[i][j+1] = max - n[i][j+1]; // reflect y about the horizontal midline.
            }
        }
    }

    /**
     * This will perform a reflection about the line y = x. This is the same as
     * a transpose operation on a 2d array that is distorted so that each
     * rectangle becomes a parallelogram.
     */
    protected void xyReflection(float[][] n) {

        // Swapping x and y turns a horizontal glyph into a vertical one and back. Applying it
        // twice restores the outline.
        for (int i = 0; i < n.length; i++) {
            float[] r = n[i];
            for (int j = 0; j < r.length; j+=2) {
                float t = r[j];
                r[j] = r[j+1];
                r[j+1] = t;
            }
        }
    }

    /**
     * Rotate 90 degrees about the center of the glyph. This
     * can be used if the glyph has a weird vertical midline and it should be
     * repositioned to rotate vertically.
     */
    protected void rotate90AboutCenter(float[][] n) {
        // cx and cy are half the bounds, so the rotation centre is only the true centre when the
        // glyph starts at (0,0).
        float[] bds = findBounds(n);
        float maxX = bds[0]/2;
        float maxY = bds[1]/2;
        for (int i = 0; i < n.length; i++) {
            float[] r = n[i];
            for (int j = 0; j < r.length; j+=2) {
                float t = r[j];
                // x' = cx + cy - y and y' = x - cx + cy. With bounds 2x4 (cx=1, cy=2), the point
                // (0,0) maps to (3,1).
                r[j] = (maxX+maxY) - r[j+1];
                r[j+1] = (t-maxX) + maxY;
            }
        }
    }

    // Below is good when points are in the [0.0, 1.0] range:
    protected void rotate90(float[][] n) {
        // Maps (x,y) to (1-y, x), which keeps points of the unit square inside the unit square.
        // Coordinates outside [0,1] end up shifted rather than rotated in place.
        for (int i = 0; i < n.length; i++) {
            float[] r = n[i];
            for (int j = 0; j < r.length; j+=2) {
                float t = r[j];
                r[j] = 1.0f - r[j+1];
                r[j+1] = t;
            }
        }
    }


    /**
     * This method performs a non uniform scaling operation that ends up
     * fattening or shrinking the glyph depending on what is requested by the
     * specific operator or view's height. There are some
     * simple rules to support non uniform scaling.
     * 
     * @param n -
     *            This array represents all of the glyph info. Each float[] is a
     *            segment that starts out as a path (2 coordinates), a bezier
     *            curve (6 coordinates) or something else.
     * @param sf -
     *            The uniform scale factor.
     * @param scalefactor -
     *            The non-uniform scale factor that is used to perform any
     *            stretching of the glyph.
     * @param rules -
     *            This is a list of morph rules that have been assigned to each
     *            segment.
     */
    protected void stretchScale(float[][] n, float sf, float scalefactor,
            int[] rules) {
        int i;
        
        // uniform the glyph so that it still looks right;
        uniformScale(n, sf);
        // Each moving rule shifts by half the extra size over the uniform scale. With sf=10 and
        // scalefactor=30 the shift is 10. When scalefactor is less than sf the shift is negative
        // and the rules shrink the glyph instead.
        float HalfSpacing = 0.5f * (scalefactor - sf);
        
        for (i = 0; i < n.length; i++) {
            float[] r = n[i];
            // rules must have at least n.length entries. Index-based rules need enough coordinates
            // in the segment: r[3] needs 4 and r[4] needs 5. Unknown rule values leave the segment
            // unchanged.
            switch (rules[i]) {
            case FIXED_POS:
                break;
            case MOVE_UP:
                //move all y coordinates
                for (int j = 0; j < r.length; j +=2){
                    r[j+1] -= HalfSpacing;
                }
                break;
            // r[3] is the y of the second pair, which is the end point of a quadratic segment or
            // the second control point of a cubic one.
            case STRETCH_UP:
                //scale head of arc or line
                r[3] -= HalfSpacing;
                break;
            case MOVE_DOWN:
                //move all y coordinates
                for (int j = 0; j < r.length; j +=2){
                    r[j+1] += HalfSpacing;
                }
                break;
            case STRETCH_DOWN:
                //scale head of arc or line
                r[3] += HalfSpacing;
                break;
            case MOVE_UP_DOWN:
                r[1] -= HalfSpacing;
                r[3] += HalfSpacing;
                break;
            case MOVE_UP_FIXED:
                r[1] -= HalfSpacing;
                break;
            case MOVE_DOWN_FIXED:
                r[1] += HalfSpacing;
                break;
            case MOVE_LEFT:
                for (int j = 0; j < r.length; j +=2){
                    r[j] -= HalfSpacing;
                }
                break;
            case MOVE_RIGHT:
                for (int j = 0; j < r.length; j +=2){
                    r[j] += HalfSpacing;
                }
                break;
            // The shift is capped by half of sf. With sf=10 and a shift of 10 this gives min(1.5,
            // 5) = 1.5, so small glyphs are not pushed too far.
            case MOVE_UPHALF: // handles the case where scale factor is small
                for (int j = 0; j < r.length; j +=2){
                    int jp1 = j+1;
                    r[jp1] -= Math.min(0.15*HalfSpacing, 0.5*sf);
                }
                break;
            case MOVE_RIGHT_FIXED:
                r[0] += HalfSpacing;
                break;
            case MOVE_LEFT_FIXED:
                r[0] -= HalfSpacing;
                break;
            case MOVE_FIXED_RIGHT:
                r[2] += HalfSpacing;
                break;
            case MOVE_FIXED_LEFT:
                r[2] -= HalfSpacing;
                break;
            case MOVE_RIGHT_LEFT:
                r[0] += HalfSpacing;
                r[2] -= HalfSpacing;
                break;
            case MOVE_LEFT_LEFT_FIXED:
                r[0] -= HalfSpacing;
                r[2] -= HalfSpacing;
                break;
            case MOVE_FIXED_RIGHT_RIGHT:
                r[2] += HalfSpacing;
                r[4] += HalfSpacing;
                break;
            case MOVE_FIXED_LEFT_LEFT:
                r[2] -= HalfSpacing;
                r[4] -= HalfSpacing;
                break;
            case MOVE_RIGHT_RIGHT_FIXED:
                r[0] += HalfSpacing;
                r[2] += HalfSpacing;
                break;
            case MOVE_RIGHT_RIGHT_RIGHT:
                r[0] += HalfSpacing;
                r[2] += HalfSpacing;
                r[4] += HalfSpacing;
                break;
            case MOVE_LEFT_LEFT_LEFT:
                r[0] -= HalfSpacing;
                r[2] -= HalfSpacing;
                r[4] -= HalfSpacing;
                break;
            case MOVE_LEFTHALF: // handles the case where scale is small
                for (int j = 0; j < r.length; j +=2){
                    r[j] -= Math.min(0.15*HalfSpacing, 0.5*sf);
                }
                break;
            // The x shift is half of the y shift. With a shift of 10, the first point moves right
            // by 5 and up by 10.
            case MOVE_UPRIGHT:                
                r[0] += HalfSpacing/2;
                r[1] -= HalfSpacing;
                break;
            default:
            }
        }
        //find the minimum X and Y
        float minX = n[0][0];
        // Both minima start from the first point, so n[0] must hold at least one pair.
        float minY = n[0][1];
        // After the rules have run, the whole outline is shifted so its smallest x and y are 0.
        // RenderedGlyph relies on this for its bounds.
        for (i = 0; i < n.length; i++){
            float[] r = n[i];
            for (int j = 0; j < r.length; j+=2){
                if (minX > n[i][j]) minX = n[i][j]; //minimum x coordinate
                if (minY > n[i][j+1]) minY = n[i][j+1]; //minimum y coordinate
            }
        }        
        // Move the minimum point to (0,0)
        for (i =0; i < n.length; i++){
            float[] r = n[i];
            for (int j =0; j < r.length; j+=2){
                n[i][j] -= minX;
                n[i][j+1] -= minY;
            }
        }
    }    
    

    
    /**
     * heightHint is raised to at least the layout height and becomes both the view height and the
     * cache key. The glyph itself is built at that height minus the vertical trims.
     */
    public void layoutView(WmiMathOperatorView view, int heightHint) throws WmiNoReadAccessException{        
        WmiTextLayout layout = view.getLayout();
        
        int trimAbove = 0;
        int trimBelow = 0;
        Font renderFont = getFont(view);
        if (this.isBracket()) {
            //do something befitting brackets
            Font faceFont = layout.getFont();
            // For example, a 16pt face font with the default factor gives a trim of 4 pixels above
            // and none below.
            trimAbove = (int) (getBracketShiftFactor() * faceFont.getSize2D());
            trimBelow = 0;
        } else {
            trimAbove = layout.computeSpaceAbove();
            trimBelow = layout.computeSpaceBelow();
        }
        int h = layout.getHeight();
        if (heightHint <  h) {
            heightHint = h;
        }
        // Height has to be set before the cache lookup below, because draw later looks the glyph
        // up by getStretchySize(view), which by default is this height.
        view.setStretchHeight(heightHint);
        view.setHeight(heightHint);
        // Now that the height is set, look up the glyph in the cache and set
        // the width as well
        synchronized (this.cache) {
            RenderedGlyph glyph = this.cache.getGlyph(renderFont, heightHint);
            if (glyph == null) {
                
                // The cache key is the untrimmed height, while the outline gets the trimmed one.
                // The trim is added back as padding so the bounds still span heightHint.
                glyph = this.createGlyph(renderFont, heightHint - trimAbove - trimBelow);
                if (glyph != null) {
                    // Only newly built glyphs get padding. A cached glyph keeps the padding from
                    // when it was built for this font and height.
                    glyph.setVerticalPadding(trimAbove, trimBelow);
                    this.cache.setGlyph(renderFont, heightHint, glyph );
                }
            }
            
            if (glyph != null) {
                // set the width
                Rectangle2D.Float bounds = glyph.getBounds();
                
                // Bounds width comes from the outline alone, so the view padding is added to it on
                // both sides.
                int w = Math.round(bounds.width);
                int lPadding = view.getLeftPadding();
                int rPadding = view.getRightPadding();
                view.setWidth(w + lPadding + rPadding);
                view.setStretchWidth(w + lPadding + rPadding);
                
                
            }
        }
    }
   
/**
 * Render the glyph into the graphics.
 */
    public void draw(Graphics g, WmiRenderPath renderPath, Rectangle bounds, WmiMathOperatorView view){
         
        Font renderFont = getFont(view);
        int xx = renderPath.getHorizontalOffset();
        int yy = renderPath.getVerticalOffset();
        // This must match the key layoutView used, so that draw reuses the padded glyph.
        int h = getStretchySize(view);
        int width = view.getWidth();

        // determine the attributes and colors to use
        WmiFontAttributeSet atts = view.getFontAttributes();
        // A selected midpoint uses the document's selection color and skips the background fill.
        boolean midPointSeleted = renderPath.isMidpointSelected(view);
        if (midPointSeleted) {
            WmiMathDocumentView docView = view.getDocumentView();
            Color color = docView.getColor(WmiMathDocumentView.SELECTION_FOREGROUND_COLOR_INDEX);
            g.setColor(color);
        }
        else {
            // fill the background if the view is opaque
            if (atts.isOpaque()) {
                //fill the background using the view's fonts back ground color
                g.setColor(new Color(atts.getBackground()));
                //Be careful to fill the rect for this view, not all the views box boundary
                g.fillRect(xx + view.getHorizontalOffset(), yy, width, view.getHeight());
            }
            //  set the forground color
            g.setColor(new Color(atts.getForeground()));
        }
        // Now use it to render the glyph
        
        synchronized (this.cache) {
            RenderedGlyph glyph = cache.getGlyph(renderFont, h);
            if (glyph == null) {
                // When the cache misses here, the glyph is built at the full height with no
                // vertical padding and is then cached under that height.
                glyph = createGlyph(renderFont, h);
                cache.setGlyph(renderFont, h, glyph);
            }
            
            if (glyph != null) {
                // Left padding is added to match the width that layoutView reserved. The glyph's
                // space above is applied inside RenderedGlyph.draw.
                glyph.draw((Graphics2D) g, xx + view.getHorizontalOffset() + view.getLeftPadding(), yy + view.getVerticalOffset());    
            } else {
                WmiErrorLog.log(new Exception("Failed to find glyph: size = " + h));
            }
        }        
        
    }
    
    /**
     * Reads only from the cache and never builds a glyph. It returns 0 until layoutView or draw
     * has cached one for this height.
     */
    public int computeSpaceAbove(WmiMathOperatorView view) {
        int space = 0;
        Font renderFont = getFont(view);
        int h = this.getStretchySize(view);
        synchronized (this.cache) {
            RenderedGlyph glyph = this.cache.getGlyph(renderFont, h);
            if (glyph != null) {
                space = glyph.getSpaceAbove();
            }
        }
        return space;
        
    }

    public int computeSpaceBelow(WmiMathOperatorView view) {
        int space = 0;
        Font renderFont = getFont(view);
        int h = this.getStretchySize(view);
        synchronized (this.cache) {
            RenderedGlyph glyph = this.cache.getGlyph(renderFont, h);
            if (glyph != null) {
                space = glyph.getSpaceBelow();
            }
        }
        return space;
        
    }

    public int computePostKernAdjustment(WmiMathOperatorView view) {
        return 0;
    }

    public int computePreKernAdjustment(WmiMathOperatorView view) {
        return 0;
    }
    
    
    /**
     * Holds one morphed outline as a filled path, together with its bounds and vertical padding.
     */
    public class RenderedGlyph{
        private GeneralPath gp;
        private Rectangle2D.Float bounds;
        private int spaceAbove = 0;
        private int spaceBelow = 0;
        
        
        public RenderedGlyph(float[][] coeffs) {
            this.createGeneralPath(coeffs);
        }

        private void createGeneralPath(float[][] coeffs) {
            // Both maxima start at 0, and the bounds are built from the origin to them. This holds
            // only when the outline's minimum is (0,0).
            float xmax = (float) 0.0;
            float ymax = (float) 0.0;
            this.gp = new GeneralPath();
            // The first segment, and each segment after a close, supplies only the start point
            // through moveTo. Any extra coordinates in that segment affect only the bounds.
            boolean doMove = true;
                        
            for (int i = 0; i < coeffs.length; i++) {
                float[] seg = coeffs[i];
                float ptx = 0;
                float pty = 0;
                for (int j = 0; j < seg.length; j += 2) {
                    ptx = seg[j];
                    pty = seg[j + 1];

                    // keep track of the max x and y. The min should always be
                    // zero (0,0)

                    if (ptx > xmax) {
                        xmax = ptx;
                    }
                    if (pty > ymax) {
                        ymax = pty;
                    }
                } // end for loop for indiv. arc in xy pairs for coeffs.len

                //Here we establish if we use GP.moveTo which starts a new
                //region after PathIterator.Type set or if we just add to an
                // existing one which was previously set
                if (doMove) {
                    // require a new starting start for Path
                    this.gp.moveTo(seg[0], seg[1]);
                    doMove = false;
                } else {
                    // Segment length picks the path operation: 2 is a line, 4 is a quadratic, and
                    // 6 is a cubic.
                    switch (seg.length) {
                        case 2:
                            this.gp.lineTo(seg[0], seg[1]);
                            break;
                        case 4:
                            this.gp.quadTo(seg[0], seg[1], seg[2], seg[3]);
                            break;
                        case 6:
                            this.gp.curveTo(seg[0], seg[1], seg[2], seg[3], seg[4], seg[5]);
                            break;
                        // Any other length, such as the empty segment that ends each outline,
                        // closes the subpath. The next segment then starts a new one.
                        default:
                            this.gp.closePath();
                            doMove = true;
                    }
                } // end if doMove
            } // end for loop over all of coeffs

            // Create a bounding rectangle from the origin to the max x and y
            this.bounds = new Rectangle2D.Float(0.0f, 0.0f, xmax, ymax);

        }

        public void draw( Graphics2D g, int x, int y ) {
            
            // The outline is drawn below the trimmed space above, so it lines up with the padded
            // bounds.
            g.translate(x, y + this.spaceAbove);
            // Save the current anti-aliasing hint
            Object oldAnti = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            g.fill(this.gp);
            
            // restore the previous anti-aliasing hint
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAnti);
            
            // Undoes the translation above so the caller's transform is left as it was.
            g.translate(-x, -y - this.spaceAbove);
            
        }


        public Rectangle2D.Float getBounds() {
            return this.bounds;
        }


        /**
         * The bounds grow to include the padding. For bounds (0,0,w,20) with 5 above and 0 below,
         * the result is y=-5 and height 25.
         */
        public void setVerticalPadding( int pixelsAbove, int pixelsBelow ) {
            this.spaceAbove = pixelsAbove;
            this.spaceBelow = pixelsBelow;
            
            this.bounds.y -= pixelsAbove;
            this.bounds.height += pixelsAbove + pixelsBelow;
            
        }


        public int getSpaceAbove() {
            return this.spaceAbove;
        }


        public int getSpaceBelow() {
            return this.spaceBelow;
        }
                
    }
    
    
    /**
     * Per font, glyphs are stored in an array indexed by height. Heights must be non-negative.
     */
    public static class GlyphCache{
        private HashMap map = new HashMap();

        public synchronized RenderedGlyph getGlyph( Font font, int size ) {
            RenderedGlyph glyph = null;
            RenderedGlyph[] cache = (RenderedGlyph[]) this.map.get(font);
            // Heights beyond the array length, or fonts never stored, return null.
            if (cache != null && size < cache.length) {
                glyph = cache[size];
            }
            
            return glyph;
        }

        public synchronized void setGlyph( Font fnt, int size, RenderedGlyph glyph ) {
            RenderedGlyph[] cache = (RenderedGlyph[]) this.map.get(fnt);
            if (cache == null || cache.length <= size) {
                // The array grows to twice the requested height, or to 2 for height 0. For height
                // 7 the new length is 14, and existing entries are copied.
                RenderedGlyph[] newCache = new RenderedGlyph[size == 0 ? 2 : size * 2];
                if (cache != null) {
                    System.arraycopy(cache, 0, newCache, 0, cache.length);
                }
                cache = newCache;
            }
            cache[size] = glyph;
            this.map.put(fnt, cache);
        }
        
    }
    
}
