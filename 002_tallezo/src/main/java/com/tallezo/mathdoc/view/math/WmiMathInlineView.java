package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiDimensionUnit;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * Inline view of a math row (mrow, mstyle, merror, maction). Its children are
 * laid out by the math rules: kerning between tokens, and operators that
 * stretch to the height of the row.
 */
public class WmiMathInlineView extends WmiInlineView {

    public WmiMathInlineView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
        applyMathRules(true);
        lockOperatorSize(false);
    }

    /**
     * Computes the factor by which a script position inside an mstyle scales the
     * font. The style's scriptsizemultiplier replaces the default scale when it
     * was set, its scriptlevel adds levels to the one script level, and the
     * result never makes the style's font smaller than its scriptminsize.
     *
     * @param attribs the attributes of the enclosing mstyle
     * @param defaultScale the scale of one script level when the style sets no multiplier
     * @param docView the document view (print or screen metrics)
     * @return the scale factor
     */
    public static float calculateScaleFactor(WmiMathStyleModel.WmiMathStyleAttributeSet attribs,
                                             float defaultScale, WmiMathDocumentView docView) {
        float multiplier = attribs.getScriptSizeMultiplier();
        if (multiplier <= 0.0f
                || multiplier == WmiMathStyleModel.WmiMathStyleAttributeSet.DEFAULT_SCRIPTSIZEMULTIPLIER) {
            multiplier = defaultScale;
        }
        int levels = 1;
        String level = attribs.getScriptLevel();
        if (level != null) {
            level = level.trim();
            try {
                // "+n" and "-n" change the level; a plain number sets it.
                if (level.startsWith("+")) {
                    levels += Integer.parseInt(level.substring(1));
                } else if (level.startsWith("-")) {
                    levels -= Integer.parseInt(level.substring(1));
                } else if (level.length() > 0) {
                    levels = Math.max(Integer.parseInt(level), 1);
                }
            } catch (NumberFormatException e) {
                // an unreadable level leaves one script level
            }
        }
        float scale = (float) Math.pow(multiplier, levels);
        WmiDimensionUnit minSize = attribs.getScriptMinSize();
        int size = attribs.getSize();
        if (minSize != null && size > 0) {
            boolean forPrint = docView != null && docView.isPrintView();
            int minPixels = WmiMathViewUtil.getPixelValueForDimension(minSize, attribs, forPrint);
            if (size * scale < minPixels) {
                scale = Math.min(1.0f, (float) minPixels / size);
            }
        }
        return scale;
    }
}
