/*
 * Renders a surface held as a grid of points with OpenGL, in one of several numbered styles. Each
 * structure of the grid data is one grid row, and the value count of structure 0 is taken as the
 * row length. Points with an infinite or NaN coordinate are skipped, so every strip or line run is
 * split around them. The filled pass derives a lighting normal for each point from its four grid
 * neighbours. The wireframe pass can add one diagonal per cell. Contour segments come from the
 * same grid, which is cut into two triangles per cell along that same diagonal.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxDimension;
import com.tallezo.mathdoc.model.plot.AbstractPlotComponentModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;

/** A view for 3-D models that should be drawn on a grid. */
public class Plot3DGridView extends AbstractPlot3DComponentView {
  
  /** Create a new Plot3DGridView instance.
   * @param model the model of the plot component
   */
  public Plot3DGridView(WmiModel model, WmiMathDocumentView documentView) {
    super(model, documentView);
  }

  /** Create a new Plot3DGridView instance.
   * @param model the model of the plot component
   */
  public Plot3DGridView(WmiModel model, WmiMathDocumentView documentView, WmiCompositeView parent) {
    super(model, documentView, parent);
  }

  /**
   * Picks the renderer for a style code: 1 outline, 2 filled with black outline, 3 filled, 4
   * points, 5 contours, 6 filled with contours, 7 hidden-line mesh. Any other code draws nothing.
   * The useTexture flag goes straight into drawFilledMesh and drawOutlineMesh as ignoreColourData,
   * so for styles 1 and 3 a true value means those methods set no colour of their own.
   */
  public void drawStyle(GL gl, int style, boolean useTexture, float symbolscale) {
    if (style == 2) {
      drawMeshWithOutline(gl);
    } else if (style == 3) {
      drawFilledMesh(gl, useTexture);
    } else if (style == 1) {
      drawOutlineMesh(gl, useTexture);
    } else if (style == 4) {
      drawPoints(gl, useTexture, symbolscale);
    } else if (style == 7) {
      drawHiddenMesh(gl);
    } else if (style == 5) {
      drawContours(gl, useTexture);
    } else if (style == 6) {
      drawPatchContours(gl);
    }
  }

  /**
   * Returns false and draws nothing when there is no grid data. drawStyle discards this result.
   */
  private boolean drawMeshWithOutline(GL gl) {
    if (glData != null) {
      gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
      // Pushes the filled triangles slightly back in depth, so the outline drawn over the same
      // points is not hidden by its own surface.
      gl.glPolygonOffset(1.0f, 1.0f);
      drawFilledMesh(gl, false);
      gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
      // The outline below is drawn with ignoreColourData true and so sets no colour, which leaves
      // this black in force for every line.
      gl.glColor3f(0,0,0);
      Plot3DCanvasView.testGLError(gl);
      // With LEQUAL, lines at the same depth as already drawn fragments still pass the depth test.
      // Resetting to LESS afterwards assumes LESS is the depth function the rest of the drawing
      // expects.
      gl.glDepthFunc(GL.GL_LEQUAL);
      drawOutlineMesh(gl, true);
      gl.glDepthFunc(GL.GL_LESS);
      return true;
    }
    return false;
  }
  
  /**
   * Same layering as drawMeshWithOutline, but contour lines go over the fill. The fill uses the
   * per-point colours, and true is passed to drawContours.
   */
  private void drawPatchContours(GL gl) {
    if (glData != null) {
      gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
      gl.glPolygonOffset(1.0f, 1.0f);
      Plot3DCanvasView.testGLError(gl);
      drawFilledMesh(gl, false);
      gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
      gl.glColor3f(0,0,0);
      Plot3DCanvasView.testGLError(gl);
      gl.glDepthFunc(GL.GL_LEQUAL);
      drawContours(gl, true);
      gl.glDepthFunc(GL.GL_LESS);
    }
  }
  
  /**
   * Draws a wireframe in which hidden lines are masked. The mesh is filled in the background
   * colour, then the outline is drawn in its normal colours. There is no null check here because
   * both helpers return early without grid data.
   */
  private void drawHiddenMesh(GL gl) {
    gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
    float colour[] = new float[4];
    // Reads the colour the frame is cleared to, so the fill blends into the background and only
    // blocks the lines behind it.
    gl.glGetFloatv(GL.GL_COLOR_CLEAR_VALUE, colour, 0);
    gl.glColor3f(colour[0], colour[1], colour[2]);
    gl.glPolygonOffset(1.0f, 1.0f);
    Plot3DCanvasView.testGLError(gl);
    // ignoreColourData is true so that neither the constant colour nor the per-point colour
    // replaces the background colour set above.
    drawFilledMesh(gl, true);
    gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
    gl.glDepthFunc(GL.GL_LEQUAL);
    drawOutlineMesh(gl, false);
    gl.glDepthFunc(GL.GL_LESS);
  }
  
  /**
   * A point can be drawn only when its x and y are finite and not NaN. Z is tested only when the
   * array has more than two dimensions.
   */
  private boolean isValid(GfxArray arr, int x, int y) {
    boolean doesDraw =
    !Double.isInfinite(arr.getXValueD(x, y)) && !Double.isInfinite(arr.getYValueD(x, y)) && 
    !Double.isNaN(arr.getXValueD(x, y)) && !Double.isNaN(arr.getYValueD(x, y));
    if (arr.getDimensionCount() > 2 && doesDraw) {
      doesDraw = 
        !Double.isInfinite(arr.getZValueD(x, y)) && !Double.isNaN(arr.getZValueD(x, y));
    }
    return doesDraw;
  }
  
  /**
   * Draws the surface as lit triangle strips, one strip for each pair of neighbouring rows. When
   * ignoreColourData is true, whatever colour is current on entry is used for every vertex.
   */
  private void drawFilledMesh(GL gl, boolean ignoreColourData) {
    if (glData != null) {
      // Saves the lighting state so the colour-material and glossiness changes made here are
      // undone by glPopAttrib at the end.
      gl.glPushAttrib(GL.GL_LIGHTING_BIT);
      gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE);
      gl.glEnable(GL.GL_COLOR_MATERIAL);
      this.setupGlossiness(gl, this.glossiness);
      
      int xIterations = glData.getStructureCount();
      // All rows are assumed to be as long as row 0. An empty grid gives zero in both counts, so
      // no strip is started.
      int yIterations = (xIterations > 0) ? glData.getValueCount(0) : 0;
      
      // Normals are recomputed on every draw, from the current grid data.
      PlotMatrixUtilities.Vector3 normals[][] = this.calculateNormals();
      PlotMatrixUtilities.Vector3 surface_normal = null;
      
      if (!ignoreColourData) {
        float colour[] = this.getConstantColour();
        if (colour != null) {
          gl.glColor4f(colour[0], colour[1], colour[2], alpha);
        }
      }
      Plot3DCanvasView.testGLError(gl);
      boolean currentlyDrawing = false;
      
      // Each strip zigzags between row x-1 and row x. For example, 3 rows of 4 points give 2
      // strips of up to 8 vertices each, which is 6 triangles per strip.
      for (int x = 1; x < xIterations; x++) {
        // The strip is opened before the first points are checked. If a point is invalid, the loop
        // below closes the strip at that point and may reopen it later.
        currentlyDrawing = true;
        gl.glBegin(GL.GL_TRIANGLE_STRIP);
        if (isValid(this.glData, x - 1, 0)) {
          if (colourData != null && !ignoreColourData) {
            gl.glColor4f(this.colourData.getXValueF(x - 1, 0), this.colourData.getYValueF(x - 1, 0), this.colourData.getZValueF(x - 1, 0), alpha);
          }
          surface_normal = normals[x - 1][0];
          gl.glNormal3f(surface_normal.value(0), surface_normal.value(1), surface_normal.value(2));
          gl.glVertex3f(glData.getXValueF(x - 1, 0), glData.getYValueF(x - 1, 0), glData.getZValueF(x - 1, 0));
          // The colour of the paired point in row x is set right after the row x-1 vertex is
          // emitted, so that colour is current when that point's vertex follows.
          if (colourData != null && !ignoreColourData) {
            gl.glColor4f(this.colourData.getXValueF(x, 0), this.colourData.getYValueF(x, 0), this.colourData.getZValueF(x, 0), alpha);
          }
        }
        if (isValid(this.glData, x, 0)) {
          surface_normal = normals[x][0];
          gl.glNormal3f(surface_normal.value(0), surface_normal.value(1), surface_normal.value(2));
          gl.glVertex3f(glData.getXValueF(x, 0), glData.getYValueF(x, 0), glData.getZValueF(x, 0));
        }
        
        for (int y = 1; y < yIterations; y++) {
          // An invalid point ends the current strip. Stitching across the gap would make triangles
          // that join points that are not neighbours.
          if (isValid(this.glData, x - 1, y)) {
            if (!currentlyDrawing) {
              gl.glBegin(GL.GL_TRIANGLE_STRIP);
              currentlyDrawing = true;
            }
            if (colourData != null && !ignoreColourData) {
              gl.glColor4f(this.colourData.getXValueF(x - 1, y), this.colourData.getYValueF(x - 1, y), this.colourData.getZValueF(x - 1, y), alpha);
            }
            surface_normal = normals[x - 1][y];
            gl.glNormal3f(surface_normal.value(0), surface_normal.value(1), surface_normal.value(2));
            gl.glVertex3f(glData.getXValueF(x - 1, y), glData.getYValueF(x - 1, y), glData.getZValueF(x - 1, y));
            if (colourData != null && !ignoreColourData) {
              gl.glColor4f(this.colourData.getXValueF(x, y), this.colourData.getYValueF(x, y), this.colourData.getZValueF(x, y), alpha);
            }
          } else if (currentlyDrawing) {
            // We failed on this iteration, but may be valid on the next.
            gl.glEnd();
            currentlyDrawing = false;
            Plot3DCanvasView.testGLError(gl);
          }
          if (isValid(this.glData, x, y)) {
            if (!currentlyDrawing) {
              gl.glBegin(GL.GL_TRIANGLE_STRIP);
              currentlyDrawing = true;
            }
            surface_normal = normals[x][y];
            gl.glNormal3f(surface_normal.value(0), surface_normal.value(1), surface_normal.value(2));
            gl.glVertex3f(glData.getXValueF(x, y), glData.getYValueF(x, y), glData.getZValueF(x, y));
          } else if (currentlyDrawing) {
            // We failed on this iteration, but may be valid on the next.
            gl.glEnd();
            currentlyDrawing = false;
            Plot3DCanvasView.testGLError(gl);
          }
        }
        // Closes the strip still open at the end of a row pair, so the next pair starts a fresh
        // strip.
        if (currentlyDrawing) {
          gl.glEnd();
          currentlyDrawing = false;
          Plot3DCanvasView.testGLError(gl);
        }
      }
      // Every path through the loops must leave no glBegin without a matching glEnd.
      assert !currentlyDrawing : "Failed to close a GL strip.";
      Plot3DCanvasView.testGLError(gl);
      gl.glDisable(GL.GL_COLOR_MATERIAL);
      gl.glPopAttrib();
      Plot3DCanvasView.testGLError(gl);
    }
  }
  
  /**
   * Draws the wireframe as line strips, first along each row, then across the rows, then
   * optionally along the cell diagonals. Each run breaks at invalid points.
   */
  private void drawOutlineMesh(GL gl, boolean ignoreColourData) {
    if (glData != null) {
      int xIterations = glData.getStructureCount();
      int yIterations = (xIterations > 0) ? glData.getValueCount(0) : 0;
      
      // The constant colour, when present, is only a starting colour. Per-point colour data, when
      // present, overrides it at each vertex.
      float colour[] = this.getConstantColour(); 
      if (colour != null && !ignoreColourData) {
        gl.glColor4f(colour[0], colour[1], colour[2], alpha);
      }
      boolean currentlyDrawing = false;
      
      // First pass: for each row x, one polyline through its points in y order.
      for (int x = 0; x < xIterations; x++) {
        assert !currentlyDrawing : "Strip open when it should be closed.";
        for (int y = 0; y < yIterations; y++) {
          if (isValid(this.glData, x, y)) {
            if (!currentlyDrawing) {
              gl.glBegin(GL.GL_LINE_STRIP);
              currentlyDrawing = true;
            }
            if (!ignoreColourData && this.colourData != null) {
              gl.glColor4f(this.colourData.getXValueF(x, y), this.colourData.getYValueF(x, y), this.colourData.getZValueF(x, y), alpha);
            }
            gl.glVertex3f(glData.getXValueF(x, y), glData.getYValueF(x, y), glData.getZValueF(x, y));
          } else if (currentlyDrawing) {
            // We failed on this iteration, but may be valid on the next.
            gl.glEnd();
            currentlyDrawing = false;
            Plot3DCanvasView.testGLError(gl);
          }
        }
        if (currentlyDrawing) {
          gl.glEnd();
          currentlyDrawing = false;
          Plot3DCanvasView.testGLError(gl);
        }
      }
  
      // Second pass: for each column y, one polyline joining the rows in x order.
      for (int y = 0; y < yIterations; y++) {
        assert !currentlyDrawing : "Strip open when it should be closed.";
        for (int x = 0; x < xIterations; x++) {
          if (isValid(this.glData, x, y)) {
            if (!currentlyDrawing) {
              gl.glBegin(GL.GL_LINE_STRIP);
              currentlyDrawing = true;
            }
            if (!ignoreColourData && this.colourData != null) {
              gl.glColor4f(this.colourData.getXValueF(x, y), this.colourData.getYValueF(x, y), this.colourData.getZValueF(x, y), alpha);
            }
            gl.glVertex3f(glData.getXValueF(x, y), glData.getYValueF(x, y), glData.getZValueF(x, y));
          } else if (currentlyDrawing) {
            // We failed on this iteration, but may be valid on the next.
            gl.glEnd();
            currentlyDrawing = false;
            Plot3DCanvasView.testGLError(gl);
          }
        }
        if (currentlyDrawing) {
          gl.glEnd();
          currentlyDrawing = false;
          Plot3DCanvasView.testGLError(gl);
        }
      }
      // Read after both passes, and used only to decide whether the diagonal pass runs.
      int gridstyle = this.modelAttributes.getGridstyle();
      assert !currentlyDrawing : "Strip open when it should be closed.";
      // Grid style 0 also draws the diagonals of each cell
      if (gridstyle == 0) {
        // Each diagonal is the set of points with indexX + indexY equal to the diagonal number.
        // The first and last sums, 0 and x+y-2, hold only a corner point each, so they are left
        // out. With 3 rows of 4 points this gives diagonals 1 to 4.
        int maxDiagonal = xIterations + yIterations - 3;
        for (int diagonal = 1; diagonal <= maxDiagonal; diagonal++) {
          // These limits keep both indices inside the grid. For 3 by 4, diagonal 4 gets lowerX
          // max(0,1)=1 and upperX min(4,2)=2, which gives the points (1,3) and (2,2).
          int lowerX = Math.max(0, diagonal - yIterations + 1);
          int upperX = Math.min(diagonal, xIterations - 1);
          for (int indexX = lowerX; indexX <= upperX; indexX++) {
            // Unlike the first two passes, the strip is opened before the validity test. An
            // invalid point then closes it at once.
            if (!currentlyDrawing) {
              gl.glBegin(GL.GL_LINE_STRIP);
              currentlyDrawing = true;
            }
            if (isValid(this.glData, indexX, diagonal - indexX)) {
              if (!ignoreColourData && this.colourData != null) {
                gl.glColor4f(this.colourData.getXValueF(indexX,  diagonal - indexX), this.colourData.getYValueF(indexX, diagonal - indexX), this.colourData.getZValueF(indexX, diagonal - indexX), alpha);
              }
              gl.glVertex3f(glData.getXValueF(indexX, diagonal - indexX), glData.getYValueF(indexX, diagonal - indexX), glData.getZValueF(indexX, diagonal - indexX));
            } else if (currentlyDrawing) {
              // We failed on this iteration, but may be valid on the next.
              gl.glEnd();
              currentlyDrawing = false;
              Plot3DCanvasView.testGLError(gl);
            }
          }
          if (currentlyDrawing) {
            gl.glEnd();
            currentlyDrawing = false;
            Plot3DCanvasView.testGLError(gl);
          }          
        }
        assert !currentlyDrawing : "Failed to close a GL strip.";        
      }
    }
  }
  
  /**
   * Compute the values of the normal vector at the point indexed 
   * by the given x and y values.
   * @param x the index into the structure array
   * @param y the index into the value arrays
   * @return the computed normal vector at the given x and y index;
   * will return a zero vector in the case that there are no neighbouring points.
   */
  private PlotMatrixUtilities.Vector3 calculateNormal(int x, int y) {
    // An invalid point keeps the default-constructed vector and contributes no lighting direction.
    PlotMatrixUtilities.Vector3 average = new PlotMatrixUtilities.Vector3();
    PlotMatrixUtilities.Vector3 normal = new PlotMatrixUtilities.Vector3();
    // Each neighbour pair is taken as vectors from the pivot point. Their order follows the cycle
    // x-1, y-1, x+1, y+1, so every cross product points to the same side of the surface.
    if (isValid(this.glData, x, y)) {
      PlotMatrixUtilities.Vector3 pivot = new PlotMatrixUtilities.Vector3(glData.getXValueF(x, y), glData.getYValueF(x, y), glData.getZValueF(x, y));
      
      // Four quadrants, with a vector in each direction:
      //   z
      //   ^ |  / |
      //  1| (+*)|2
      //   | L\ |
      // ___________ -> y
      //   | \ L|
      //  3| *+)|4
      //   | \  |
      
      if (x > 0 && y > 0 && isValid(this.glData, x - 1, y) && isValid(this.glData, x, y - 1)) {
        // Quadrant with the previous row and the previous column. It is used only when both
        // neighbours exist and are valid.
        PlotMatrixUtilities.Vector3 x_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x - 1, y), glData.getYValueF(x - 1, y), glData.getZValueF(x - 1, y));
        x_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 y_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x, y - 1), glData.getYValueF(x, y - 1), glData.getZValueF(x, y - 1));
        y_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 cross = PlotMatrixUtilities.crossProduct(x_value, y_value);
        // Each cross product is made unit length before it is added, so a large cell counts no
        // more than a small one in the average.
        cross.normalize();
        average.add(cross);
      }
      // Quadrant with the previous column and the next row. The row bound comes from the structure
      // count.
      if (x < (glData.getStructureCount() - 1) && y > 0 && isValid(this.glData, x + 1, y) && isValid(this.glData, x, y - 1)) {
        PlotMatrixUtilities.Vector3 x_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x, y - 1), glData.getYValueF(x, y - 1), glData.getZValueF(x, y - 1));
        x_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 y_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x + 1, y), glData.getYValueF(x + 1, y), glData.getZValueF(x + 1, y));
        y_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 cross = PlotMatrixUtilities.crossProduct(x_value, y_value);
        cross.normalize();
        average.add(cross);
      }
      // Quadrant with the next row and the next column. The column bound uses the length of row 0,
      // as the draw loops do.
      if (x < (glData.getStructureCount() - 1) && y < (glData.getValueCount(0) - 1) && isValid(this.glData, x + 1, y) && isValid(this.glData, x, y + 1)) {
        PlotMatrixUtilities.Vector3 x_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x + 1, y), glData.getYValueF(x + 1, y), glData.getZValueF(x + 1, y));
        x_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 y_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x, y + 1), glData.getYValueF(x, y + 1), glData.getZValueF(x, y + 1));
        y_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 cross = PlotMatrixUtilities.crossProduct(x_value, y_value);
        cross.normalize();
        average.add(cross);
      }
      // Quadrant with the next column and the previous row, which closes the cycle started in the
      // first quadrant.
      if (x > 0 && y < (glData.getValueCount(0) - 1) && isValid(this.glData, x - 1, y) && isValid(this.glData, x, y + 1)) {
        PlotMatrixUtilities.Vector3 x_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x, y + 1), glData.getYValueF(x, y + 1), glData.getZValueF(x, y + 1));
        x_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 y_value = new PlotMatrixUtilities.Vector3(glData.getXValueF(x - 1, y), glData.getYValueF(x - 1, y), glData.getZValueF(x - 1, y));
        y_value.subtract(pivot);
        PlotMatrixUtilities.Vector3 cross = PlotMatrixUtilities.crossProduct(x_value, y_value);
        cross.normalize();
        average.add(cross);
      }
      // Normalising the sum gives the unit mean direction of the one to four quadrant normals
      // found.
      average.normalize();
      normal = average; 
    }
    return normal;
  }
  
  /**
   * Gives one normal per grid point, indexed [row][column] the same way as the draw loops.
   */
  private PlotMatrixUtilities.Vector3[][] calculateNormals() {
    if (glData != null && glData.getStructureCount() > 0) {
      // Sized from row 0, so every row is assumed to share that length.
      PlotMatrixUtilities.Vector3 normals[][] = new PlotMatrixUtilities.Vector3[glData.getStructureCount()][glData.getValueCount(0)];
      for (int indexX = 0; indexX < glData.getStructureCount(); indexX++) {
        for (int indexY= 0; indexY < glData.getValueCount(0); indexY++) {
          normals[indexX][indexY] = this.calculateNormal(indexX, indexY);
        }
      }
      return normals;
    }
    // A 0 by 0 array for missing or empty data. drawFilledMesh never indexes it, because its loop
    // needs at least two rows.
    return new PlotMatrixUtilities.Vector3[0][0];
  }
  
  /**
   * Get the smallest possible alpha value taken on by this surface.
   * Eg, if the point colours included 0.6 alpha values and 1.0 alpha values,
   * the minimum alpha would be 0.6.
   */
  public float minimumAlpha() {
    // Returns the component-wide alpha. Colour data is never consulted.
    return this.alpha;
  }

  protected boolean shouldCreateSymbol() {
    // Plot style 4 is the same number that drawStyle maps to drawPoints.
    return modelAttributes.getPlotstyle() == 4;
  }
  
  protected boolean applyUserColourToVertex() {
    return true;
  }
    
  public boolean isSelectable() {
    return true;
  }
  
  /**
   * Finds the contour segments across the model's grid. The model and its data are read fresh here
   * rather than taken from glData. Each cell is cut into two triangles, and the z contour levels
   * are traced through each triangle. For example, 3 rows of 4 points give 6 cells and so 12
   * triangles. The result is empty when the model, its data or the contour levels are missing.
   */
  protected List<LineSegment3D> generateContourSegments(GfxArray colour) throws WmiNoReadAccessException {
    ArrayList<LineSegment3D> contours = new ArrayList<LineSegment3D>();
    AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();
    if (model != null) {
      GfxArray data = model.getData();
      double zContours[] = this.getZContours();
      
      if (zContours != null && data != null) {
        // One three-vertex array is filled in place for every triangle, while a new colour array
        // is made for each triangle that has colour.
        double polygon[][] = new double[3][3];
        double colourPolygon[][] = null;
        // The length of row x bounds y here, and row x+1 is read at the same y+1. So each row is
        // assumed to be no shorter than the row before it.
        for (int x = 0; x < data.getStructureCount() - 1; x++) {
          for (int y = 0; y < data.getValueCount(x) - 1; y++) {
            // Vertically aligned triangles
            // 0, 1
            // 2
            polygon[0][0] = data.getValueD(x, GfxDimension.X_DIMENSION, y);
            polygon[0][1] = data.getValueD(x, GfxDimension.Y_DIMENSION, y);
            polygon[0][2] = data.getValueD(x, GfxDimension.Z_DIMENSION, y);
            
            polygon[1][0] = data.getValueD(x + 1, GfxDimension.X_DIMENSION, y);
            polygon[1][1] = data.getValueD(x + 1, GfxDimension.Y_DIMENSION, y);
            polygon[1][2] = data.getValueD(x + 1, GfxDimension.Z_DIMENSION, y);
            
            polygon[2][0] = data.getValueD(x, GfxDimension.X_DIMENSION, y + 1);
            polygon[2][1] = data.getValueD(x, GfxDimension.Y_DIMENSION, y + 1);
            polygon[2][2] = data.getValueD(x, GfxDimension.Z_DIMENSION, y + 1);
            
            if (colour != null) {
              // Colour values are taken at the same three grid points as the triangle, in the same
              // vertex order.
              colourPolygon = new double[3][3];
              colourPolygon[0][0] = colour.getValueD(x, GfxDimension.X_DIMENSION, y);
              colourPolygon[0][1] = colour.getValueD(x, GfxDimension.Y_DIMENSION, y);
              colourPolygon[0][2] = colour.getValueD(x, GfxDimension.Z_DIMENSION, y);
              
              colourPolygon[1][0] = colour.getValueD(x + 1, GfxDimension.X_DIMENSION, y);
              colourPolygon[1][1] = colour.getValueD(x + 1, GfxDimension.Y_DIMENSION, y);
              colourPolygon[1][2] = colour.getValueD(x + 1, GfxDimension.Z_DIMENSION, y);
  
              colourPolygon[2][0] = colour.getValueD(x, GfxDimension.X_DIMENSION, y + 1);
              colourPolygon[2][1] = colour.getValueD(x, GfxDimension.Y_DIMENSION, y + 1);
              colourPolygon[2][2] = colour.getValueD(x, GfxDimension.Z_DIMENSION, y + 1);
            }
            // The segments found for this triangle go into the shared contours list.
            this.contourLinesOfPolygon(polygon, colourPolygon, zContours, contours);
            
            // Vertically aligned triangles
            //    1
            // 0, 2
            polygon[0][0] = data.getValueD(x, GfxDimension.X_DIMENSION, y + 1);
            // The second triangle shares the edge from (x+1,y) to (x,y+1) with the first. This is
            // the same cell diagonal that gridstyle 0 draws in the wireframe.
            polygon[0][1] = data.getValueD(x, GfxDimension.Y_DIMENSION, y + 1);
            polygon[0][2] = data.getValueD(x, GfxDimension.Z_DIMENSION, y + 1);
            
            polygon[1][0] = data.getValueD(x + 1, GfxDimension.X_DIMENSION, y);
            polygon[1][1] = data.getValueD(x + 1, GfxDimension.Y_DIMENSION, y);
            polygon[1][2] = data.getValueD(x + 1, GfxDimension.Z_DIMENSION, y);
            
            polygon[2][0] = data.getValueD(x + 1, GfxDimension.X_DIMENSION, y + 1);
            polygon[2][1] = data.getValueD(x + 1, GfxDimension.Y_DIMENSION, y + 1);
            polygon[2][2] = data.getValueD(x + 1, GfxDimension.Z_DIMENSION, y + 1);
  
            if (colour != null) {
              colourPolygon = new double[3][3];
              colourPolygon[0][0] = colour.getValueD(x, GfxDimension.X_DIMENSION, y + 1);
              colourPolygon[0][1] = colour.getValueD(x, GfxDimension.Y_DIMENSION, y + 1);
              colourPolygon[0][2] = colour.getValueD(x, GfxDimension.Z_DIMENSION, y + 1);
              
              colourPolygon[1][0] = colour.getValueD(x + 1, GfxDimension.X_DIMENSION, y);
              colourPolygon[1][1] = colour.getValueD(x + 1, GfxDimension.Y_DIMENSION, y);
              colourPolygon[1][2] = colour.getValueD(x + 1, GfxDimension.Z_DIMENSION, y);
  
              colourPolygon[2][0] = colour.getValueD(x + 1, GfxDimension.X_DIMENSION, y + 1);
              colourPolygon[2][1] = colour.getValueD(x + 1, GfxDimension.Y_DIMENSION, y + 1);
              colourPolygon[2][2] = colour.getValueD(x + 1, GfxDimension.Z_DIMENSION, y + 1);
            }
            // Together the two triangles cover the whole cell (x,y) to (x+1,y+1).
            this.contourLinesOfPolygon(polygon, colourPolygon, zContours, contours);
          }
        }
      }
    }
    // The list is never null, even when no contour was found.
    return contours;
  }
  
  /**
   * Determines the transparency type for this plot component.
   */
  public Plot3DComponentView.TransparencyType getTransparencyType() {
    // Styles 1 and 5 are the outline and contour codes in drawStyle.
    if (modelAttributes != null &&
      (modelAttributes.getPlotstyle() == 1 ||
       modelAttributes.getPlotstyle() == 5)) {
      // These styles are classed as lines whatever transparency the model asks for.
      return Plot3DComponentView.TransparencyType.LINE;
    } else
    if (modelAttributes.getTransparency() > 0.0) {
      return Plot3DComponentView.TransparencyType.SEMITRANSPARENT;
    } else {
      // With no transparency the surface is drawn opaque.
      return Plot3DComponentView.TransparencyType.OPAQUE;
    }
  }
}
