package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

/**
 * Supplies the baseline of an operator view whose drawn shape does not sit on
 * the baseline of its font (large operators, integrals).
 */
public interface WmiBaselineProvider {

    /**
     * @param view the operator view
     * @return the baseline of the view, measured from its top
     */
    public int calculateBaseline(WmiMathOperatorView view);
}
