/*
 * Layout chooses either a one-glyph vector from the named font or, failing that, the alt text, and
 * sizes the view from the font's metrics. Draw renders whichever layout chose at the view's
 * baseline. Until the first layout the font is null and nothing is drawn.
 */
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathGlyphModel;
import com.tallezo.mathdoc.view.WmiGenericView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

/**
 * View for a math glyph (mglyph): one glyph, chosen by its index, of the font
 * family named in the model. Where the font has no such glyph the alt text is
 * shown instead.
 */
public class WmiMathGlyphView extends WmiGenericView {

    /**
     * Size of the glyph font at 100% zoom.
     */
    public static final int DEFAULT_FONT_SIZE = 13;

    /**
     * One shared context with no transform, antialiasing and fractional metrics, used both to
     * build and to measure glyphs and text.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    /**
     * After layout exactly one of glyphs and altText is non-null.
     */
    private GlyphVector glyphs = null;

    private String altText = null;

    private Font font = null;

    public WmiMathGlyphView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid()) {
            super.layoutView();
            WmiMathGlyphModel model = (WmiMathGlyphModel) getModel();
            WmiMathGlyphModel.WmiMathGlyphAttributeSet attrs =
                (WmiMathGlyphModel.WmiMathGlyphAttributeSet) model.getAttributesForRead();
            String fontName = attrs.getFontFamily();
            // The font size scales with zoom. For example, zoom 200 gives 200*13/100 = 26.
            font = new Font(fontName, Font.PLAIN, getZoomFactor() * DEFAULT_FONT_SIZE / 100);
            glyphs = null;
            altText = null;
            Rectangle2D bounds = null;
            // An unnamed font or a glyph index outside the font gives the alt text.
            if (fontName != null && !fontName.equals("")
                    && attrs.getIndex() >= 0 && attrs.getIndex() < font.getNumGlyphs()) {
                glyphs = font.createGlyphVector(FRC, new int[] { attrs.getIndex() });
                bounds = glyphs.getGlyphMetrics(0).getBounds2D();
                // A glyph with zero-width bounds is treated as missing, so the alt text is used
                // instead.
                if (bounds.getWidth() <= 0) {
                    glyphs = null;
                }
            }
            if (glyphs == null) {
                // A missing alt text becomes empty, so draw and measuring always have a string.
                altText = attrs.getAlt();
                if (altText == null) {
                    altText = "";
                }
            }
            // The line metrics come from the alt text, or from a single space when a glyph is
            // shown. Ascent and descent give the baseline and the height.
            java.awt.font.LineMetrics lm = font.getLineMetrics(altText != null ? altText : " ", FRC);
            // The width is the glyph's advance or the text's width, rounded up so that nothing is
            // clipped.
            width = glyphs != null
                ? (int) Math.ceil(glyphs.getGlyphMetrics(0).getAdvance())
                : (int) Math.ceil(font.getStringBounds(altText, FRC).getWidth());
            baseline = (int) Math.ceil(lm.getAscent());
            height = baseline + (int) Math.ceil(lm.getDescent());
            markValid(LAYOUT_VALIDITY);
        }
    }

    public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
        if (font == null) {
            return;
        }
        int left = path.getHorizontalOffset() + x;
        // Both drawing calls take the baseline's y rather than the top, so the baseline is added
        // to the view's top.
        int base = path.getVerticalOffset() + y + baseline;
        Font saveFont = g.getFont();
        g.setFont(font);
        if (glyphs != null) {
            ((Graphics2D) g).drawGlyphVector(glyphs, left, base);
        } else {
            g.drawString(altText, left, base);
        }
        // The caller's font is restored for the views drawn later.
        g.setFont(saveFont);
    }
}
