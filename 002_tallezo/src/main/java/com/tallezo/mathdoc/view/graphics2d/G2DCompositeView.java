package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiCompositeView;

/**
 * The <code>G2DCompositeView</code> interface defines behaviour of G2D 
 * views that are themselves navigable containers of other G2DStructuredViews
 */
public interface G2DCompositeView extends G2DView, WmiCompositeView {

}
