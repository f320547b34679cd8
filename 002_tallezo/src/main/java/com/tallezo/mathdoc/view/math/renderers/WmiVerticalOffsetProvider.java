package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

/**
 * WmiVerticalOffsetProvider is an interface that is implemented by
 * WmiMathOperatorRenderer's if they need a special vertical offset that
 * differs from WmiMathOperatorView's getVerticalOffset().
 */
public interface WmiVerticalOffsetProvider {

    /**
     * This method returns a vertical offset to apply to the view's layout when
     * it is drawn.
     *
     * @return A pixel offset.
     */
    public int calculateVerticalOffset(WmiMathOperatorView view);
}
