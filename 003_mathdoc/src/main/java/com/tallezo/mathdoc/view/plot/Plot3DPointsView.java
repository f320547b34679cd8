package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import javax.media.opengl.GL;

/** A view for 3-D models that should be drawn as points. */
public class Plot3DPointsView extends AbstractPlot3DComponentView {
  
  /** Create a new Plot3DPointsView instance.
   * @param model the model of the plot component
   */
  public Plot3DPointsView(WmiModel model, WmiMathDocumentView documentView) {
    super(model, documentView);
  }

  /** Create a new Plot3DPointsView instance.
   * @param model the model of the plot component
   */
  public Plot3DPointsView(WmiModel model, WmiMathDocumentView documentView, WmiCompositeView parent) {
    super(model, documentView, parent);
  }

  /**
   * The style and texture arguments are ignored, and points are always drawn without texture.
   */
  public void drawStyle(GL gl, int style, boolean useTexture, float symbolscale) {
    if (glData != null) {
      drawPoints(gl, false, symbolscale);
    }
  }
  
  /**
   * Always use the point style for this kind of view.
   */
  protected int getActualStyle(int dontCare) {
    // 4 is the point style, matching drawStyle in the grid view.
    return 4;
  }
  
  /**
   * Get the smallest possible alpha value taken on by this surface.
   * This linestyle never uses alpha values, so it will always return 1.0f.
   */
  public float minimumAlpha() {
    return 1.0f;
  }
  
  protected boolean shouldCreateSymbol() {
    return true;
  }
  
  protected boolean applyUserColourToVertex() {
    return true;
  }
  
  public boolean useClipping() {
    return false;
  }
  
  public boolean isSelectable() {
    return true;
  }
  
  /**
   * Determines the transparency type for this plot component.
   */
  public Plot3DComponentView.TransparencyType getTransparencyType() {
    // Only the transparency attribute is consulted, since there is no line-only style here.
    if (modelAttributes != null &&
        modelAttributes.getTransparency() > 0.0) {
      return Plot3DComponentView.TransparencyType.SEMITRANSPARENT;
    } else {
      return Plot3DComponentView.TransparencyType.OPAQUE;
    }
  }
}
