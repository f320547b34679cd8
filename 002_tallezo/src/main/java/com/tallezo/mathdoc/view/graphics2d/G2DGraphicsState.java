/*
 * Holds the optional paint, stroke and composite used to outline and fill a shape, and pushes them
 * into a Graphics2D before drawing. The copy methods apply outline or fill attributes only when
 * the matching paint is set, and return whether anything was applied. saveState records the
 * Graphics2D attributes that this state may overwrite, plus the transform and antialiasing hint,
 * and restoreState writes them back and clears them. Callers are expected to call saveState, then
 * the copy methods, then restoreState. The static highlight method draws selection or pin feedback
 * independently of the stored attributes.
 */
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.RuntimePlatform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class G2DGraphicsState
{
    /**
     * Each attribute may be null, which means the matching Graphics2D attribute is left as it is.
     */
    private Paint outlinePaint;
    private Stroke outlineStroke;
    private Paint fillPaint;
    private Composite fillComposite;
    private Composite outlineComposite;

    // save states
    private Stroke savedStroke = null;
    /**
     * Values captured by saveState; null means there is nothing to put back for that attribute.
     */
    private Paint savedPaint = null;
    private Composite savedComposite = null;
    private Object savedAntialias = null;
    private AffineTransform savedTransform = null;


    public G2DGraphicsState()
    {
        // With every attribute null, both copy methods return false and saveState captures only
        // the transform and antialiasing hint.
        this(null, null, null, null, null);
    }

    public G2DGraphicsState(Paint outlinePaint, Stroke outline, Paint fillPaint, Composite fillComposite, Composite outlineComposite)
    {
        this.outlinePaint = outlinePaint;
        this.outlineStroke = outline;
        this.fillPaint = fillPaint;
        this.fillComposite = fillComposite;
        this.outlineComposite = outlineComposite;
    }

    /**
     * Copy attributes for drawing the outline of shapes into the given
     * Graphics2D context.
     */
    public boolean copyOutlineStateIntoGraphics(G2DView view, Graphics2D g2d)
    {
        // The paint decides everything here: without an outline paint, the stroke and composite
        // are not applied either, and the method returns false.
        boolean outlineSpecified = false;

        // check for paint
        if (this.outlinePaint != null) {
            g2d.setPaint(this.outlinePaint);
            outlineSpecified = true;
        }
        // check for stroke
        if (outlineSpecified && this.outlineStroke != null) {
            g2d.setStroke(this.outlineStroke);
        }
        // check for composite
        if (outlineSpecified && this.outlineComposite != null) {
            g2d.setComposite(this.outlineComposite);
        }

        return outlineSpecified;
    }

    /**
     * Copy attributes for filling shapes into the given
     * Graphics2D context.
     */
    public boolean copyFillStateIntoGraphics(G2DView view, Graphics2D g2d)
    {
        // The fill never changes the stroke, so an outline stroke set earlier stays in effect
        // while filling.
        boolean fillSpecified = false;

        // check for paint
        if (this.fillPaint != null) {
            g2d.setPaint(this.fillPaint);
            fillSpecified = true;
        }
        // check for composite
        if (fillSpecified && this.fillComposite != null) {
            g2d.setComposite(this.fillComposite);
        }
        return fillSpecified;
    }

    /**
     * Copy the attributes for indicating that the geometry is selected into
     * the given Graphics2D context.
     */
    public boolean copyHighlightStateIntoGraphics(Graphics2D g2d, int level, WmiMathDocumentView docView)
    {
        float width = 0.0f;
        // A non-null outline stroke must be a BasicStroke for this cast to succeed; with no stroke
        // the base width is 0, giving a highlight stroke 6 wide.
        if (outlineStroke != null) {
            width = ((BasicStroke)this.outlineStroke).getLineWidth();
        }
        return copyHighlightStateIntoGraphics(g2d, level, width, docView);
    }

    public static boolean copyHighlightStateIntoGraphics(Graphics2D g2d, int level, float width, WmiMathDocumentView docView)
    {
        // The highlight stroke is 6 units wider than the line it surrounds, for example a 2-unit
        // outline gets an 8-unit highlight.
        final float widthDelta = 6.0f;
        
        float strokeWidth = width + widthDelta;
        Color paint = null;
        // The pin bit is tested first, so when both bits are set the pin color wins; when neither
        // is set, no color is chosen and g2d is left untouched.
        if ((level & G2DView.HIGHLIGHT_PIN) != 0) {
            paint = new Color(172, 255, 120);
        }
        else if ((level & G2DView.HIGHLIGHT_SELECTED) != 0) {
            // docView is read only on this Mac selected path, so other calls do not depend on it.
            if (RuntimePlatform.isMac()) {
                paint = docView.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX);
            }
            else {
                paint = new Color(181, 213, 255);
            }
        }
            
        if (paint != null) {
            g2d.setColor(paint);
            g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE,
                                          RuntimePlatform.isMac() ? BasicStroke.JOIN_MITER : BasicStroke.JOIN_ROUND));  

        }
        // True only when a highlight color and stroke were actually set.
        return (paint != null);
    }

    public void saveState(Graphics2D g2d)
    {
        // Only attributes this state can overwrite are captured, so restoreState does not touch
        // unrelated paint, stroke or composite settings.
        if (this.outlinePaint != null || this.fillPaint != null) {
            this.savedPaint = g2d.getPaint();
        }
        if (this.outlineStroke != null) {
            this.savedStroke = g2d.getStroke();
        }
        if (this.fillComposite != null || this.outlineComposite != null) {
            this.savedComposite = g2d.getComposite();
        }
        // The transform and antialiasing hint are always captured, whatever attributes are set.
        this.savedTransform = g2d.getTransform();

        this.savedAntialias = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    }

    public void restoreState(Graphics2D g2d)
    {
        // Each restored value is cleared afterwards, so a second restoreState without a new
        // saveState changes nothing; a second saveState overwrites the earlier values instead of
        // nesting.
        if (this.savedPaint != null) {
            g2d.setPaint(this.savedPaint);
            this.savedPaint = null;
        }
        if (this.savedStroke != null) {
            g2d.setStroke(this.savedStroke);
            this.savedStroke = null;
        }
        if (this.savedComposite != null) {
            g2d.setComposite(this.savedComposite);
            this.savedComposite = null;
        }
        if (this.savedTransform != null) {
            g2d.setTransform(this.savedTransform);
            this.savedTransform = null;
        }
        if (this.savedAntialias != null) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, this.savedAntialias);
            this.savedAntialias = null;
        }
    }

    public Paint getFillPaint()
    {
        return fillPaint;
    }

    /**
     * saveState decides what to capture from these fields when it runs, so they should be set
     * before saving.
     */
    public void setFillPaint(Paint fillPaint)
    {
        this.fillPaint = fillPaint;
    }

    public Paint getOutlinePaint()
    {
        return outlinePaint;
    }

    public void setOutlinePaint(Paint outlinePaint)
    {
        this.outlinePaint = outlinePaint;
    }

    public Stroke getOutlineStroke()
    {
        return outlineStroke;
    }

    public void setOutlineStroke(Stroke outlineStroke)
    {
        this.outlineStroke = outlineStroke;
    }

    public Composite getFillComposite() {
        return fillComposite;
    }

    public void setFillComposite(Composite fillComposite) {
        this.fillComposite = fillComposite;
    }

    public Composite getOutlineComposite() {
        return outlineComposite;
    }

    public void setOutlineComposite(Composite outlineComposite) {
        this.outlineComposite = outlineComposite;
    }

}
