package com.tallezo.mathdoc.view.plot;

import static java.lang.Math.PI;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxDimension;
import com.tallezo.mathdoc.model.plot.IllegalPlotStructureException;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot3DAxisModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.PlotViewModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.plot.Plot3DCanvasView.AxisLocations;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Matrix4;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Vector3;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GLException;

/**
 * Plot3DAxisView is the view for an axis in a 3-d scene.  It consists of a line and some tickmarks,
 * all of which are drawn using OpenGL.
 */
public class Plot3DAxisView extends AbstractPlot3DComponentView {

    /** The child view that is responsible for rendering the label for the axis */
    private WmiPositionedView labelView = null;

    /**
     * The point on the axis where the axis label is to be placed
     */
    private float[] labelPoint = null;

    /** The maximal diagonal length of all the child tick labels (a measure of how big they can get) */
    private double maxLabelDiagonal = 0;

    /**
     * This factor scales the tick size to a number relevant to the axis length.  If this value
     * is .4, the tickmarks will be .4 times the size of the axis.
     */
    private float tickSize = 0.4f;

    /** The subtick positions in opengl coordinates (if they exist) */
    float[][] subtickGLPositions = null;

    /** Caches the dimension along which this axis lies */
    private GfxDimension axisDimension = null;

    /** Bitmaps of the axis label (if one exists) */
    private BufferedImage labelImage = null;
    /**
     * RGBA bytes of labelImage for glDrawPixels. The buffer is rewound before every read.
     */
    private ByteBuffer imageBuffer = null;

    /** The axis style */
    private int axisStyle;

    // The canvas view we're in
    private Plot3DCanvasView canvasView = null;

    // Upper bound for raster positions accepted as lying in the window.
    private static int WELL_OUTSIDE_WINDOW = 20000;

    /**
     * Window pixel position (y up) of the axis label's lower-left corner, as last recorded by
     * drawAxisLabel. layoutView turns it into the label view's offsets.
     */
    private float xLabelPixelPos;
    private float yLabelPixelPos;

    /** The transform to switch the model to the correct orientation */
    private Matrix4 orientTransform = null;

    /** The unit vector in which this axis' ticks point.  This is in model coordinates */
    private Vector3 tickDirection = null;

    /* The specified location of the axis in its dimension */
    private AxisLocations specifiedAxisLocation = null;
    /**
     * Union of the tick label rectangles this axis has drawn since clearTicklabelBounds was last
     * called.
     */
    private Rectangle labelBounds = null;

    /**
     * Constructor
     * 
     * @param model the model for this view
     * @param documentView the document view in which this model is embedded
     */
    public Plot3DAxisView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }

    /**
     * Constructor
     * 
     * @param model the model for this view
     * @param documentView the document view in which this model is embedded
     * @param compositeView the composite view, of which this view is a child
     */
    public Plot3DAxisView(WmiModel model, WmiMathDocumentView documentView, WmiCompositeView compositeView) {
        super(model, documentView, compositeView);
    }

    /**
     * Set up axis model transform to match standard orientation from axis location
     * 
     * This translates model coordinates into standard orientation.
     * 
     * @param gl The GL context
     * @param dim The coordinate for this axis
     * @param axisStyle flag of the possible axis styles
     * @param axis location of the axis
     */
    public void doAxisMapping(GL gl, GfxDimension dim, int axisStyle, AxisLocations axis) {

        // Styles 1 and 4 return before touching the GL matrix, so their axes are drawn unflipped
        // and no transform is cached for them.
        if (axisStyle == PlotAttributeSet.AXES_STYLE_NORMAL || axisStyle == PlotAttributeSet.AXES_STYLE_NONE) {
            return;
        }

        // Mapping from standard orientation (in negative octant)
        // to 8 possible orientations
        if (orientTransform == null) {

            // These matrices transforms between the standard orientation and reverse orientations along a
            // given axis.  Since multiplication is commutative on these, applying these to flip an axis
            // multiple times is unnecessary
            Matrix4 flipX = new Matrix4(new float[] { -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
            Matrix4 flipY = new Matrix4(new float[] { 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
            Matrix4 flipZ = new Matrix4(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1 });

            // flips is indexed by dimension index, so dim.getIndex() must be 0, 1 or 2.
            // orientTransform is built once from the location passed on that call. Later calls
            // reuse it and ignore the axis argument until changeOrientation clears it.
            Matrix4[] flips = new Matrix4[3];
            flips[0] = flipX;
            flips[1] = flipY;
            flips[2] = flipZ;

            // We need to save this matrix
            orientTransform = new Matrix4();

            // Whether we need to flip high or low
            boolean flip1 = axis == AxisLocations.HIGHLOW | axis == AxisLocations.HIGHHIGH;
            boolean flip2 = axis == AxisLocations.LOWHIGH | axis == AxisLocations.HIGHHIGH;

            // Flip in the correct dimensions
            if (flip1) {
                // HIGHLOW and HIGHHIGH flip the next dimension, and LOWHIGH and HIGHHIGH flip the
                // one after that, wrapping at 3. For an axis of index 0, HIGHHIGH post-multiplies
                // flipY then flipZ. Any other location, including ORIGIN and LOWLOW, leaves the
                // identity.
                orientTransform.postMultiply(flips[(dim.getIndex() + 1) % 3]);
            }
            if (flip2) {
                orientTransform.postMultiply(flips[(dim.getIndex() + 2) % 3]);
            }

        }

        // Apply the stored flipping matrix to our model
        gl.glMultMatrixf(orientTransform.getFloat(), 0);

    }

    /**
     * Render the portion of the axis that is drawn behind the other objects.
     * Only used for axis style 2: draws the structures that have at least one
     * vertex close to the front in depth.
     */
    public final void displayBehind(GL gl) {

        // Don't draw for mouse picking
        if (isSelectMode(gl)) {
            // Returning in select mode skips setupLineType as well as restoreLineType.
            return;
        }

        // Set up line style for transparent mode
        setupLineType(gl);

        try {

            if (glData != null) {

                if (axisStyle == PlotAttributeSet.AXES_STYLE_BOX) {

                    int numStructures = glData.getStructureCount();

                    double[] tempmat = new double[16];
                    double[] projmat = new double[16];
                    Matrix4 modelView;
                    Matrix4 projection;
                    int[] viewport = new int[4];

                    gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, tempmat, 0);
                    modelView = new Matrix4(tempmat);
                    gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projmat, 0);
                    projmat[15] = 1.0;
                    projection = new Matrix4(projmat);
                    gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);

                    // doAxisMapping multiplies the flip into the current modelview. This push and
                    // the matching pop keep that flip from carrying into later drawing.
                    gl.glPushMatrix();

                    AxisLocations axis = null;
                    if (axisDimension == GfxDimension.X_DIMENSION) {
                        axis = canvasView.getXAxisLocation();
                    } else if (axisDimension == GfxDimension.Y_DIMENSION) {
                        axis = canvasView.getYAxisLocation();
                    } else {
                        axis = canvasView.getZAxisLocation();
                    }
                    doAxisMapping(gl, axisDimension, axisStyle, axis);

                    // The modelview is read again after doAxisMapping, so the depth test below
                    // sees vertices in their flipped position.
                    gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, tempmat, 0);
                    modelView = new Matrix4(tempmat);

                    float[] axisLineColour = getConstantColour();

                    // Find the z value for the "front" shell, so we can decide
                    // which structures need the two shells
                    float zLevel = Float.NEGATIVE_INFINITY;
                    // zLevel becomes the largest projected z over every vertex of every structure.
                    for (int i = 0; i < numStructures; i++) {
                        int pointCount = glData.getValueCount(i);
                        for (int j = 0; j < pointCount; j++) {
                            float[] vertex = new float[3];
                            vertex[0] = glData.getValueF(i, GfxDimension.X_DIMENSION, j);
                            vertex[1] = glData.getValueF(i, GfxDimension.Y_DIMENSION, j);
                            vertex[2] = glData.getValueF(i, GfxDimension.Z_DIMENSION, j);

                            // Transform to screen space
                            Vector3 scrvertex = new Vector3(vertex);
                            scrvertex.preMultiply(modelView);
                            scrvertex.preMultiply(projection);

                            // Store the max z value
                            if (scrvertex.value(2) > zLevel) {
                                zLevel = scrvertex.value(2);
                            }
                        }
                    }

                    // Now we have the z value of the front shell up here
                    float zThreshold = (float) (zLevel - .03);

                    // Draw all the structures
                    gl.glLineWidth(1.0f);
                    // A structure is drawn when any of its vertices lies within 0.03 of that
                    // maximum. With zLevel 0.90 the threshold is 0.87. A structure with no
                    // vertices is never drawn.
                    for (int i = 0; i < numStructures; i++) {

                        // Get all the points in this structure
                        int pointCount = glData.getValueCount(i);
                        float[] xcoords = new float[pointCount];
                        float[] ycoords = new float[pointCount];
                        float[] zcoords = new float[pointCount];

                        // Determine if we should draw this structure
                        boolean draw = false;

                        for (int j = 0; j < pointCount; j++) {

                            // Fill out the points
                            xcoords[j] = glData.getValueF(i, GfxDimension.X_DIMENSION, j);
                            ycoords[j] = glData.getValueF(i, GfxDimension.Y_DIMENSION, j);
                            zcoords[j] = glData.getValueF(i, GfxDimension.Z_DIMENSION, j);

                            // Find the z position of this point
                            Vector3 depthVec = new Vector3(new float[] { xcoords[j], ycoords[j], zcoords[j] });
                            depthVec.preMultiply(modelView);
                            depthVec.preMultiply(projection);

                            // It's good enough if any vertices are on the front
                            if (depthVec.value(2) > zThreshold) {
                                draw = true;
                            }
                        }

                        // Draw it
                        if (draw) {
                            drawLine(gl, xcoords, ycoords, zcoords, null, null, null, null, pointCount,
                                    axisLineColour);
                        }
                    }

                    gl.glPopMatrix();

                }
            }
        } catch (RuntimeException e) {
            // Log any failure while drawing
            WmiErrorLog.log(e);
        }

        restoreLineType(gl);

    }

    /**
     * Draw function for Plot3DAxisView.  This will draw the simple lines of
     * the axis, and call methods to draw the labels and ticks
     * 
     * @param gl The current drawing GL.
     * @param style the style passed in by the caller.
     * @param doPreDraw unused.
     * @param lineWidth unused.
     */
    @Override
    protected void drawStyle(GL gl, int style, boolean doPreDraw, float lineWidth) {

        if (glData != null) {

            int numStructures = glData.getStructureCount();

            double[] tempmat = new double[16];
            double[] projmat = new double[16];
            Matrix4 modelView;
            Matrix4 projection;
            int[] viewport = new int[4];

            gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, tempmat, 0);
            modelView = new Matrix4(tempmat);
            gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projmat, 0);
            projmat[15] = 1.0;
            projection = new Matrix4(projmat);
            gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);

            gl.glPushMatrix();

            AxisLocations axis = null;
            if (axisDimension == GfxDimension.X_DIMENSION) {
                axis = canvasView.getXAxisLocation();
            } else if (axisDimension == GfxDimension.Y_DIMENSION) {
                axis = canvasView.getYAxisLocation();
            } else {
                axis = canvasView.getZAxisLocation();
            }
            doAxisMapping(gl, axisDimension, axisStyle, axis);

            gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, tempmat, 0);
            modelView = new Matrix4(tempmat);

            // This must follow the second modelview read so the tick direction reflects the
            // flipped orientation. It is computed only on the first draw after changeOrientation.
            calculateTickDirection(modelView, projection);

            float[] axisLineColour = getConstantColour();

            gl.glLineWidth(1.0f);

            // Draw the axis lines
            for (int i = 0; i < numStructures; i++) {

                // Get all the points in this structure
                int pointCount = glData.getValueCount(i);
                float[] xcoords = new float[pointCount];
                float[] ycoords = new float[pointCount];
                float[] zcoords = new float[pointCount];

                for (int j = 0; j < pointCount; j++) {

                    // Fill out the points
                    xcoords[j] = glData.getValueF(i, GfxDimension.X_DIMENSION, j);
                    ycoords[j] = glData.getValueF(i, GfxDimension.Y_DIMENSION, j);
                    zcoords[j] = glData.getValueF(i, GfxDimension.Z_DIMENSION, j);

                }
                drawLine(gl, xcoords, ycoords, zcoords, null, null, null, null, pointCount, axisLineColour);
            }

            // Draw the subticks
            if (subtickGLPositions != null && subtickGLPositions.length > 0) {
                // Each subtick is one GL_LINES pair: the subtick point and its tick end.
                gl.glBegin(GL.GL_LINES);
                for (int j = 0; j < subtickGLPositions.length; j++) {

                    gl.glVertex3fv(subtickGLPositions[j], 0);
                    gl.glVertex3fv(
                            getTickEnd(new Vector3(subtickGLPositions[j]), tickSize, tickDirection).getFloat(), 0);
                }
                gl.glEnd();
                Plot3DCanvasView.testGLError(gl);
            }

            // Place the Label
            if (labelView != null && !hasActiveEdit()) {
                if (imageBuffer != null && labelPoint != null) {
                    imageBuffer.rewind();
                    // draw the axis label
                    Vector3 labelVector = new Vector3(labelPoint);
                    drawAxisLabel(gl, labelVector, getTickEnd(labelVector, tickSize, tickDirection), modelView,
                            projection);
                }
            }

            // Draw the tickmarks
            drawTickmarks(gl, modelView, projection, viewport, tickDirection);

            gl.glPopMatrix();
        }

    }

    /**
     * Draws all the tickmarks and their labels for the axis.  Labels are thinned
     * out until the remaining ones don't overlap each other.
     * 
     * @param gl The current GL to draw in
     * @param tickDirection the direction in which the ticks point
     */
    private void drawTickmarks(GL gl, Matrix4 modelView, Matrix4 projection, int[] viewport, Vector3 tickDirection) {

        assert axisDimension != null : "Axis Dimension not set up when drawing tickmarks";

        // Cache other axes
        List<Plot3DAxisView> otherAxes = findOtherAxes();

        // Find the tickmarks container
        Plot2DTickmarkContainerView tickContainer;
        // Only the first tickmark container holding at least one Plot3DTickmarkView is used.
        // Containers without 3-D ticks are passed over.
        for (int i = 0; i < getChildCount(); i++) {

            // Only look at tickmark containers
            WmiView child = getChild(i);
            if (child != null && child.getModel() != null
                    && child.getModel().getTag() == PlotModelTag.PLOT_2D_TICKMARK_CONTAINER) {
                tickContainer = (Plot2DTickmarkContainerView) child;
            } else {
                continue;
            }

            // Cache the list of tickmarks relating to this axis
            List<Plot3DTickmarkView> axisTicks = new ArrayList<Plot3DTickmarkView>();
            for (int j = 0; j < tickContainer.getChildCount(); j++) {
                WmiView view = tickContainer.getChild(j);
                if (view instanceof Plot3DTickmarkView) {
                    Plot3DTickmarkView ticker = (Plot3DTickmarkView) view;
                    // for each, draw the tick mark and calculate the label offset
                    ticker.drawTickmark(gl, modelView, projection, tickDirection);
                    ticker.calculatelabelOffset(modelView, projection);
                    axisTicks.add(ticker);
                }
            }

            // If there are tickmarks, decide which of their labels to draw
            if (axisTicks.size() > 0) {

                // If some are drawn, assume we're drawing everything, unless something else is in the way
                boolean[] drawTicks = new boolean[axisTicks.size()];
                Arrays.fill(drawTicks, true);

                // With custom tickmarks, we can't do any of these checks
                List<Rectangle> ticklabelBounds = null;
                // Only the first tick is checked for being custom. A custom first tick means every
                // label is drawn, unsorted, and nothing is added to labelBounds.
                if (!axisTicks.get(0).isCustomTickmark()) {

                    // Sort the tickmarks based on positions, so we can start from
                    // the ends and work our way in
                    Collections.sort(axisTicks, new Comparator<Plot3DTickmarkView>() {

                        // Orders ticks by their GL coordinate along this axis, and ticks with no
                        // GL position sort first. Math.signum keeps the result at -1, 0 or 1, so
                        // float differences below 1 are not lost by the int cast.
                        public int compare(Plot3DTickmarkView o1, Plot3DTickmarkView o2) {

                            if (o1 == o2) {
                                return 0;
                            } else if (o1 == null || o1.getTickmarkPositionGL() == null) {
                                return -1;
                            } else if (o2 == null || o2.getTickmarkPositionGL() == null) {
                                return 1;
                            } else {

                                float[] f1 = o1.getTickmarkPositionGL().getFloat();
                                float[] f2 = o2.getTickmarkPositionGL().getFloat();

                                return (int) Math.signum(f1[axisDimension.getIndex()]
                                        - f2[axisDimension.getIndex()]);
                            }
                        }

                    });

                    // Cache the bounds of the tickmarks
                    ticklabelBounds = new ArrayList<Rectangle>(axisTicks.size());
                    for (Plot3DTickmarkView tick : axisTicks) {
                        ticklabelBounds.add(tick.getLabelBounds(gl));
                    }
                    assert ticklabelBounds.size() == axisTicks.size() : "Bad number of ticklabel bounds";

                    // If the first and last labels overlap, the labels can't fit on the axis,
                    // so none of them are drawn
                    if (ticklabelBounds.get(0).intersects(ticklabelBounds.get(ticklabelBounds.size() - 1))) {
                        drawTicks = new boolean[axisTicks.size()];
                    } else {

                        // If this is a crossed or crossed-thrice axes set, and there are other axes, avoid drawing ticks over another axis
                        boolean[] avoidOther = new boolean[drawTicks.length];
                        Arrays.fill(avoidOther, true);
                        // For crossed styles 2 and 3, unless the axis is placed at the origin, a
                        // tick is suppressed when its label bounds intersect the label area
                        // already recorded by another axis. That area comes from axes that drew
                        // earlier, so the drawing order between axes decides which one gives way.
                        if ((axisStyle == PlotAttributeSet.AXES_STYLE_BOX || axisStyle == PlotAttributeSet.AXES_STYLE_FRAME)
                                && specifiedAxisLocation != Plot3DCanvasView.AxisLocations.ORIGIN
                                && axisTicks.size() > 1) {

                            // For each Tick
                            for (int j = 0; j < axisTicks.size(); j++) {
                                // For each axis
                                for (Plot3DAxisView otherAxis : otherAxes) {
                                    if (otherAxis.inTickLabelBounds(ticklabelBounds.get(j))) {
                                        avoidOther[j] = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // Start removing tickmarks until it all fits, or until the initial tickmark is reached
                        int step = 0;
                        // Labels are thinned in passes. Pass s keeps interior tick j only when j %
                        // (s+1) == 0 and always keeps both end ticks. From pass 1 on it also drops
                        // the second-last tick. Every kept tick still needs its avoidOther flag.
                        // With 7 ticks, pass 1 keeps 0, 2, 4, 6 and pass 2 keeps 0, 3, 6. The last
                        // pass (s = size-2) keeps only the two ends. If that pass still overlaps,
                        // its pattern is what gets drawn.
                        OUTERLOOP: for (step = 0; step < axisTicks.size() - 1; step++) {

                            // Start the labels with whether or not it's OK to draw at each tick 
                            System.arraycopy(avoidOther, 0, drawTicks, 0, avoidOther.length);

                            if (step > 0) {
                                // If we're after the first pass (step=0), deal with the spacing

                                // Draw every (step+1)th tick, plus the end ticks
                                for (int j = 1; j < axisTicks.size() - 1; j++) {
                                    if (j % (step + 1) != 0) {
                                        drawTicks[j] = false;
                                    }
                                }

                                // Remove the second-last ticks
                                if (step > 0 && axisTicks.size() > 2) {
                                    drawTicks[drawTicks.length - 2] = false;
                                }
                            }

                            // Look down the line to see if anything will overlap
                            boolean overlaps = false;
                            // The ticks are sorted along the axis, so each kept label is checked
                            // only against the nearest earlier kept label. The first overlap found
                            // ends this pass.
                            for (int j = 1; j < ticklabelBounds.size(); j++) {

                                // Look at labels that won't be removed that might overlap
                                if (drawTicks[j]) {

                                    // Go backwards to find an intersection, because we only care about the previous label
                                    // (since these are in order)
                                    for (int k = j - 1; k >= 0; k--) {

                                        if (drawTicks[k]) {
                                            if (labelsOverlap(ticklabelBounds.get(j), ticklabelBounds.get(k))) {
                                                overlaps = true;
                                            }
                                            break;
                                        }

                                    }

                                }
                                if (overlaps) {
                                    break;
                                }
                            }

                            // If none of them overlap, draw all of them
                            if (!overlaps) {
                                break OUTERLOOP;
                            }
                        }
                    }
                }

                // Now that the drawTicks array has been finalized, draw everything
                for (int j = 0; j < axisTicks.size(); j++) {
                    if (drawTicks[j]) {
                        axisTicks.get(j).drawTickmarkLabel(gl, modelView, projection);

                        if (ticklabelBounds != null && ticklabelBounds.size() > j) {
                            // labelBounds only grows here. It is the union of every label drawn
                            // since the last clearTicklabelBounds call, and other axes read it
                            // through inTickLabelBounds.
                            if (labelBounds == null) {
                                labelBounds = new Rectangle(ticklabelBounds.get(j));
                            } else {
                                labelBounds = labelBounds.union(ticklabelBounds.get(j));
                            }
                        }
                    }
                }

                // Only the first tickmark container with tickmarks is drawn
                break;
            }
        }

    }

    /**
     * Finds whether two tickmark labels overlap, given their bounds
     * 
     * @param rect1 The first rectangle
     * @param rect2 The second rectangle
     * @return True if they overlap (if the overlap is more than 20% of the area of the smaller rectangle)
     */
    private boolean labelsOverlap(Rectangle rect1, Rectangle rect2) {

        // Example: a 10x10 and a 20x20 rectangle sharing a 5x5 corner give 25 / 100 = 0.25, which
        // exceeds 0.2, so they overlap. If either rectangle has zero area the intersection is
        // empty, so the division is never reached with a zero divisor.
        float minArea = Math.min(Math.abs(rect1.height * rect1.width), Math.abs(rect2.height * rect2.width));

        Rectangle inter = rect1.intersection(rect2);
        if (inter.isEmpty()) {
            return false;
        } else {
            return ((float) (Math.abs(inter.height * inter.width))) / minArea > .2f;
        }

    }

    /**
     * Returns false until this axis has drawn at least one non-custom tick label since the last
     * clear.
     */
    boolean inTickLabelBounds(Rectangle bounds) {

        if (labelBounds != null && labelBounds.intersects(bounds)) {
            return true;
        } else {
            return false;
        }
    }

    void clearTicklabelBounds() {
        labelBounds = null;
    }

    /**
     * @return A List of all the other Plot3DAxisViews in this scene
     */
    List<Plot3DAxisView> findOtherAxes() {

        // Only children of the canvas' first view tagged PLOT_3D_AXIS are returned, and never this
        // view. A missing canvas or view gives an empty list.
        List<Plot3DAxisView> retval = new ArrayList<Plot3DAxisView>();

        PlotCanvasView canvasView = findCanvasView();

        if (canvasView != null) {

            PlotViewView view = canvasView.getView(0);
            if (view != null) {
                // If the child's model is a 3D axis, add it to the list
                for (int i = 0; i < view.getChildCount(); i++) {
                    if (view.getChild(i) != null) {
                        if (view.getChild(i) != this) { // not interested in the one doing the drawing
                            if (view.getChild(i).getModel() != null) {
                                if (view.getChild(i).getModel().getTag() == PlotModelTag.PLOT_3D_AXIS) {
                                    retval.add((Plot3DAxisView) view.getChild(i));
                                }
                            }
                        }
                    }
                }
            }
        }

        return retval;

    }

    /**
     * Calculates the pixel offsets of a label for the given angle.
     * 
     * This doesn't set offsets -- it just returns them
     * 
     * This method is static because it retains no state and can be used to calculate offsets when
     * the axis view is temporarily unavailable.
     * 
     * @param angle the angle, in radians between 0 and 2pi
     * @param labelWidth the width of the label
     * @param labelHeight the height of the label
     * @return the horizontal and vertical offsets
     */
    public static double[] calculateLabelOffests(double angle, int labelWidth, int labelHeight) {

        // The angle is the screen direction the tick points, in [0, 2π). The offsets move the
        // label's lower-left corner (y up) so the label sits beyond the tick end and slides
        // continuously around it. At 0 they are (0, -h/2), at π/2 (-w/2, 0), at π (-w, -h/2) and
        // at 3π/2 (-w/2, -h). For a 40x20 label at π/2 the result is (-20, 0). In this range the
        // horizontal offset stays between -w and 0 and the vertical between -h and 0.
        double horizontalOffset = 0.0;
        double verticalOffset = 0.0;

        // If we're off by less than 45 degrees...
        if (angle < PI / 4) {

            // Get the vertical offset so the rectangle descends below it
            verticalOffset = -(labelHeight / 2.0 - ((angle / (PI / 4)) * labelHeight / 2.0));

        } else if (angle < 3 * (PI / 4)) {

            // Set the horizontal offset so the rectangle mostly slides off left
            horizontalOffset = -(angle - PI / 4) / (PI / 2) * labelWidth;

        } else if (angle < 5 * (PI / 4)) {

            // Set the horizontal offset so the rectangle is off to the left, and raise it off the ground
            horizontalOffset = -labelWidth;
            verticalOffset = -(angle - 3 * (PI / 4)) / (PI / 2) * labelHeight;

        } else if (angle < 7 * (PI / 4)) {

            // Set the horizontal offset so it slides right, and raise it to the top
            horizontalOffset = -(labelWidth - (angle - 5 * (PI / 4)) / (PI / 2) * labelWidth);
            verticalOffset = -labelHeight;

        } else {

            // Leave the horizontal offset and set the vertical so it falls below it
            verticalOffset = -(labelHeight - (angle - 7 * (PI / 4)) / (PI / 4) * labelHeight / 2.0);

        }

        return new double[] { horizontalOffset, verticalOffset };

    }

    /**
     * Draws the axis label image at the end of the tick drawn from the label point,
     * offset according to the screen direction of that tick.
     * 
     * @param gl the GL to draw in
     * @param labelPoint the point on the axis for the label
     * @param tickEnd the end of the tick starting at the label point
     * @param modelView the model view matrix
     * @param projection the projection matrix
     */
    private void drawAxisLabel(GL gl, Vector3 labelPoint, Vector3 tickEnd, Matrix4 modelView, Matrix4 projection) {

        assert labelPoint != null && tickEnd != null && modelView != null : "Null argument to drawAxisLabel";

        double angle, verticalOffset, horizontalOffset;

        // Get the image dimensions
        int labelImageHeight = labelImage.getHeight();
        int labelImageWidth = labelImage.getWidth();

        // Move the label point and tick end into screen space
        Vector3 labelPointVec = labelPoint.copy();
        Vector3 tickEndVec = tickEnd.copy();

        labelPointVec.preMultiply(modelView);
        labelPointVec.preMultiply(projection);
        tickEndVec.preMultiply(modelView);
        tickEndVec.preMultiply(projection);

        // Get the difference between the two points
        Vector3 diff = labelPointVec.copy();
        // diff points from the tick end back to the label point. atan2 of its negation is
        // therefore the direction the tick points in projected coordinates, measured from the
        // positive x axis.
        diff.subtract(tickEndVec);

        // Get the angle between the x axis and the ray between the two points
        angle = Math.atan2(-diff.value(1), -diff.value(0));
        if (angle < 0.0) { //atan2 can return a negative value, and it must be between 0 and 2pi
            angle += 2 * PI;
        }

        // Pushing the label further out by the largest tick label diagonal keeps the axis label
        // beyond the tick labels. With a diagonal of 30 and an angle of π/2, (0, 30) is added to
        // the offsets.
        double scale = maxLabelDiagonal;

        double[] offsets = calculateLabelOffests(angle, labelImageWidth, labelImageHeight);
        horizontalOffset = offsets[0];
        verticalOffset = offsets[1];

        // Move the label further out along the tick direction
        horizontalOffset += scale * Math.cos(angle);
        verticalOffset += scale * Math.sin(angle);

        // The raster position is set from the tick end in model coordinates, so it goes through
        // the current GL matrices, including the orientation flip. The window position is recorded
        // only when GL reports it valid and it lies between 0 and WELL_OUTSIDE_WINDOW. Otherwise
        // xLabelPixelPos and yLabelPixelPos keep their earlier values.
        try {
            // Set the Raster Position to the end of the tick
            gl.glRasterPos3fv(tickEnd.getFloat(), 0);
            float winpos[] = new float[4];
            byte[] bool = new byte[1];

            // Get the raw pixel positions if the raster position is valid
            gl.glGetBooleanv(GL.GL_CURRENT_RASTER_POSITION_VALID, bool, 0);
            if (bool[0] == 1) {
                gl.glGetFloatv(GL.GL_CURRENT_RASTER_POSITION, winpos, 0);
                // Only accept positions within range
                if (winpos[0] >= 0 && winpos[0] < WELL_OUTSIDE_WINDOW && winpos[1] >= 0
                        && winpos[1] <= WELL_OUTSIDE_WINDOW) {

                    // Store the pixel positions of the label offset from the raster point.
                    xLabelPixelPos = (int) (Math.round(winpos[0]) + horizontalOffset);
                    yLabelPixelPos = (int) (Math.round(winpos[1]) + verticalOffset);

                }
            }

            // Move over based on the label image dimensions
            gl.glBitmap(0, 0, 0.0f, 0.0f, (float) horizontalOffset, (float) verticalOffset, null);

            // The zero-size glBitmap call shifts the raster position by the offsets without
            // drawing, so glDrawPixels places the image's lower-left corner at the shifted point.
            // The buffer is rewound because it is read from its current position. A GLException
            // leaves the label undrawn.
            imageBuffer.rewind();
            // Draw the image
            gl.glDrawPixels(labelImage.getWidth(), labelImage.getHeight(), GL.GL_RGBA, GL.GL_UNSIGNED_BYTE,
                    imageBuffer);

        } catch (GLException e) {
        }

    }

    /**
     * Get the end of the tick
     * 
     * @param tickStart The location of the start of the tick mark 
     * @param tickSize The length of the tick
     * @param tickUnitVec The direction of the tick
     * @return A point with the location of the end of the tick
     */
    public Vector3 getTickEnd(Vector3 tickStart, float tickSize, Vector3 tickUnitVec) {

        // The tick runs along +tickUnitVec only for HIGHHIGH, and along -tickUnitVec for every
        // other location, including null. Example: start (1,0,0), size 0.4, direction (0,1,0) and
        // location LOWLOW give (1,-0.4,0). The tickSize parameter hides the field of the same
        // name.
        float tickLengthGL;
        boolean tickPointingUp = specifiedAxisLocation == AxisLocations.HIGHHIGH;

        // Based on minima/maxima or origin
        if (tickPointingUp) {
            tickLengthGL = tickSize;
        } else {
            tickLengthGL = -tickSize;
        }

        Vector3 tickOffsetVector = tickUnitVec.clone();
        tickOffsetVector.scale(tickLengthGL);
        Vector3 end = tickStart.clone();
        end.add(tickOffsetVector);

        return end;

    }

    public float minimumAlpha() {
        return 1.0f;
    }

    @Override
    protected boolean shouldCreateSymbol() {
        return false;
    }

    @Override
    protected boolean applyUserColourToVertex() {
        return false;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiView#layoutView()
     */
    @Override
    public void layoutView() throws WmiNoReadAccessException {

        super.layoutView();

        // get the label view
        labelView = getLabelView();

        // The draw methods read axis locations from this ancestor, so layout must run before the
        // first draw.
        canvasView = (Plot3DCanvasView) WmiViewSearcher.findFirstAncestor(this,
                WmiViewSearcher.matchViewClass(Plot3DCanvasView.class));

        WmiModel model = getModel();
        if (model != null) {

            Plot3DAxisModel axisModel = (Plot3DAxisModel) model;

            // This local canvasView hides the field for the rest of the block. Its first view must
            // be a Plot3DViewView.
            PlotCanvasView canvasView = findCanvasView();

            Plot3DViewView view = (Plot3DViewView) canvasView.getView(0);

            // get the subtick positions
            double[][] subtickModelPositions = axisModel.getSubtickPositions();
            // Row k of subtickModelPositions holds coordinate k of every subtick. Row 0's length
            // is the subtick count, and rows 1 and 2 must be at least that long.
            subtickGLPositions = new float[subtickModelPositions[0].length][3];

            // Convert to GL coordinates
            double[] subtickModelPoint = new double[3];

            for (int i = 0; i < subtickModelPositions[0].length; i++) {
                subtickModelPoint[0] = subtickModelPositions[0][i];
                subtickModelPoint[1] = subtickModelPositions[1][i];
                subtickModelPoint[2] = subtickModelPositions[2][i];

                view.convertOnePoint(subtickModelPoint, subtickGLPositions[i]);
            }

            // If the axis location was manually set
            int location = PlotAxisAttributeSet.AXIS_LOCATION_KEY.getIntValue(axisModel.getAttributesForRead());
            // Values -1, 1 and 0 map to LOWLOW, HIGHHIGH and ORIGIN. Any other value leaves the
            // location null, which getTickEnd treats like LOWLOW.
            if (location == -1) {
                specifiedAxisLocation = AxisLocations.LOWLOW;
            } else if (location == 1) {
                specifiedAxisLocation = AxisLocations.HIGHHIGH;
            } else if (location == 0) {
                specifiedAxisLocation = AxisLocations.ORIGIN;
            } else {
                specifiedAxisLocation = null;
            }

            // get the renderer style
            axisDimension = axisModel.getAxis();
            // createAxisLabel relies on labelView, which is set at the top of this method.
            // axisStyle must be read before the placement decision below.
            axisStyle = PlotAttributeSet.AXES_STYLE_KEY.getIntValue(axisModel.getAttributesForRead());

            // Create the axis label bitmap
            createAxisLabel();

            // The label is not placed for axis style 4, or when there is no label image
            if (axisStyle != PlotAttributeSet.AXES_STYLE_NONE && labelImage != null) {

                // Start from the axis position, converted to GL coordinates
                double[] axisPosition = axisModel.getAxisPosition().clone();
                labelPoint = new float[axisPosition.length];

                // Convert
                view.convertOnePoint(axisPosition, labelPoint);

                // Get the view model so we can get the extents
                PlotViewModel viewModel = axisModel.get3DViewModel();
                if (viewModel == null) {
                    throw new IllegalPlotStructureException("No view for axis");
                }

                // Get the extents of the bounding box in model coordinates
                double[] extents = viewModel.getCoordinateExtents();

                // Translate the two opposite corners into GL space
                float[] corners0 = new float[3];
                // Indices 0, 2, 4 and 1, 3, 5 of the extents give two opposite corners of the box.
                view.convertOnePoint(new double[] { extents[0], extents[2], extents[4] }, corners0);
                float[] corners1 = new float[3];
                view.convertOnePoint(new double[] { extents[1], extents[3], extents[5] }, corners1);

                // For crossed styles, put the label at the centre of the axis
                if (axisStyle == PlotAttributeSet.AXES_STYLE_BOX || axisStyle == PlotAttributeSet.AXES_STYLE_FRAME) {
                    // Crossed styles put the label at the box centre along this axis. The other
                    // two coordinates stay at the axis position.
                    if (axisDimension == GfxDimension.X_DIMENSION) {
                        labelPoint[0] = (corners0[0] + corners1[0]) / 2;
                    } else if (axisDimension == GfxDimension.Y_DIMENSION) {
                        labelPoint[1] = (corners0[1] + corners1[1]) / 2;
                    } else if (axisDimension == GfxDimension.Z_DIMENSION) {
                        labelPoint[2] = (corners0[2] + corners1[2]) / 2;
                    }

                } else {
                    // For other styles, use the middle of the longer side of the axis position
                    if (axisDimension == GfxDimension.X_DIMENSION) {
                        // The label goes halfway along the longer of the two pieces into which the
                        // axis position splits the box. With corners at 0 and 10 and the axis
                        // position at 3, the longer piece is 3..10 and the label goes at 6.5. A
                        // tie picks the upper piece.
                        labelPoint[0] = (corners1[0] - labelPoint[0]) >= (labelPoint[0] - corners0[0]) ? (corners1[0] + labelPoint[0]) / 2
                                : (labelPoint[0] + corners0[0]) / 2;
                    } else if (axisDimension == GfxDimension.Y_DIMENSION) {
                        labelPoint[1] = (corners1[1] - labelPoint[1]) >= (labelPoint[1] - corners0[1]) ? (corners1[1] + labelPoint[1]) / 2
                                : (labelPoint[1] + corners0[1]) / 2;
                    } else if (axisDimension == GfxDimension.Z_DIMENSION) {
                        labelPoint[2] = (corners1[2] - labelPoint[2]) >= (labelPoint[2] - corners0[2]) ? (corners1[2] + labelPoint[2]) / 2
                                : (labelPoint[2] + corners0[2]) / 2;
                    }
                }

            } else {
                labelPoint = null;
            }

            // Find the maximum tickmark label diagonal
            maxLabelDiagonal = 0;
            // This is recomputed from zero on every layout, over all descendant tick views, not
            // only the ones whose labels were drawn.
            for (WmiView tickmark : WmiViewSearcher.collectDescendants(this,
                    WmiViewSearcher.matchViewClass(Plot3DTickmarkView.class))) {
                maxLabelDiagonal = Math.max(maxLabelDiagonal, ((Plot3DTickmarkView) tickmark).getTickmarkLabelDiagonal());
            }

            // this positions the label to meet our drawing routine
            if (labelView != null) {
                labelView.setHorizontalOffset((int) xLabelPixelPos);
                // The pixel position comes from the latest drawAxisLabel, so layout uses the
                // position of the previous draw. GL window y grows upward, so it is flipped here:
                // canvas height 400, y 100 and label height 20 give 280.
                labelView.setVerticalOffset(canvasView.getHeight() - ((int) yLabelPixelPos + labelView.getHeight()));
            }

        }

    }

    /**
     * Gets the view that is the label: the first child whose model is neither
     * a gridline nor a tickmark container.
     * 
     * @return The view of the label, or null if it doesn't exist
     */
    public WmiPositionedView getLabelView() {

        // Children without a model are skipped. The first remaining child that is neither a
        // gridline nor a tickmark container is taken as the label and must be a WmiPositionedView.
        WmiPositionedView retview = null;

        for (int i = 0; i < getChildCount(); i++) {
            WmiModel model = getChild(i).getModel();
            if (model != null && !(model instanceof Plot2DGridlineModel)) {
                if (model.getTag() != PlotModelTag.PLOT_2D_TICKMARK_CONTAINER) {
                    retview = (WmiPositionedView) getChild(i);
                    break;
                }
            }
        }
        return retview;

    }

    private void createAxisLabel() {

        // Create a bufferedImage to display
        int width, height;
        int dir = 0;

        if (labelView != null) {

            // Get the direction from the model (PlotAxisAttributeSet.LABELDIRECTION_KEY)
            WmiModel model = getModel();
            // If the read lock cannot be taken, dir stays 0 and the label is drawn unrotated.
            if (model != null && WmiModelLock.readLock(model, true)) {
                try {
                    dir = PlotAxisAttributeSet.LABELDIRECTION_KEY.getIntValue(model.getAttributesForRead());
                } catch (WmiNoReadAccessException e) {
                    e.printStackTrace();
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }

            // Quick check to see if that direction is sideways (then we need to rotate about 90 degrees)
            if (dir == 2 || dir == 1) {
                // Directions 1 and 2 turn the label a quarter turn, so the image gets the label's
                // width and height swapped.
                width = labelView.getHeight();
                height = labelView.getWidth();

            } else {
                width = labelView.getWidth();
                height = labelView.getHeight();
            }

            //Only create a new BufferedImage if the new bounds would be bigger
            if (labelImage == null || labelImage.getWidth() < width || labelImage.getHeight() < height) {
                // The image is reused when it is at least as large in both directions, so it can
                // be bigger than the current label. A new image needs both sizes positive, because
                // BufferedImage rejects zero.
                labelImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }

            // Stick us in a context
            WmiRenderPath context = new WmiRenderPath(getDocumentView());

            Graphics2D theGraphic = labelImage.createGraphics();
            // The Clear composite wipes the whole image to transparent, including any area left
            // over from a larger earlier label.
            theGraphic.setComposite(AlphaComposite.Clear);
            theGraphic.fillRect(0, 0, labelImage.getWidth(), labelImage.getHeight());

            // Draw over the cleared image normally.
            theGraphic.setComposite(AlphaComposite.SrcOver);

            // Cancels the label view's own offset so the label draws at the image origin.
            context.push(-labelView.getHorizontalOffset(), -labelView.getVerticalOffset());
            // Rotate based on the direction: 1 (rotate by pi/2), 2 (rotate by -pi/2) or 3 (upside down)
            if (dir == 1) {
                // rotate 90 degrees vertical
                theGraphic.rotate(Math.PI / 2.0);
                // After each rotation the content lies outside the image, and the translate brings
                // it back in: -width for π/2, -height for -π/2, and both for π.
                theGraphic.translate(0, -labelImage.getWidth());
            } else if (dir == 2) {
                theGraphic.rotate(-Math.PI / 2.0);
                theGraphic.translate(-labelImage.getHeight(), 0);
            } else if (dir == 3) {
                // flip upside down
                theGraphic.rotate(Math.PI);
                theGraphic.translate(-labelImage.getWidth(), -labelImage.getHeight());
            }

            labelView.draw(theGraphic, context, new Rectangle(0, 0, labelImage.getWidth(), labelImage.getHeight()));

            // Create the image buffer to draw
            imageBuffer = convertImageToBuffer(labelImage);

        } else {
            labelImage = null;
            imageBuffer = null;
        }
    }

    /**
     * Returns the style for the axis.
     */
    @Override
    protected int styleForThisComponent() throws WmiNoReadAccessException {
        return 1;
    }

    @Override
    protected boolean useDisplayList() {
        return false;
    }

    public BufferedImage getLabelImage() {
        return labelImage;
    }

    public float[] getLabelPoint() {
        return labelPoint;
    }

    public double getMaxLabelDiagonal() {
        return maxLabelDiagonal;
    }

    public float getTickSize() {
        return tickSize;
    }

    public float[][] getSubtickGLPositions() {
        return subtickGLPositions;
    }

    /**
     * Search for the PlotDrawingContainerView to see if there are any active edits.
     */
    public boolean hasActiveEdit() {

        // Only the first PlotDrawingContainerView child is consulted.
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof PlotDrawingContainerView) {
                return ((PlotDrawingContainerView) child).hasActiveEdit();
            }
        }
        return false;
    }

    @Override
    protected void doDraw(java.awt.Graphics2D g, WmiRenderPath renderContext, java.awt.Rectangle bounds) {
        if (labelView != null) {
            renderContext.push(getHorizontalOffset(), getVerticalOffset());
            labelView.draw(g, renderContext, bounds);
            renderContext.pop();
        }
        /*
         * The tickmarks are not drawn here; they are drawn with the rest of
         * the view in the OpenGL stage.
         */
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * Find the direction of ticks in this axis.  This will be a unit vector along one of the other
     * two model axes, or along the diagonal between them.  The result is cached until
     * changeOrientation is called.
     * 
     * @param modelView Takes a vector in plot model coordinates and translates it to world coordinates
     * @param modelProj The projection matrix, translating world coordinates to screen coordinates
     */
    private void calculateTickDirection(Matrix4 modelView, Matrix4 modelProj) {

        double rt2 = Math.sqrt(2.0);
        
        //The tick direction is for the axis as a whole, so we should only calculate it once
        if (tickDirection == null) {

            // Projecting the origin and the unit vectors, then subtracting, gives each model axis'
            // direction on screen. Dropping z keeps the lengths and angles in the screen plane.
            Vector3 origin = new Vector3(0, 0, 0);
            origin.preMultiply(modelView);
            origin.preMultiply(modelProj);

            //Fetch the unit vectors in screen coordinates
            Vector3 modelX = new Vector3(1, 0, 0);
            modelX.preMultiply(modelView);
            modelX.preMultiply(modelProj);
            modelX.subtract(origin);
            Vector3 worldX = new Vector3(modelX.value(0), modelX.value(1), 0);
            Vector3 worldXUnit = worldX.clone();
            worldXUnit.normalize();

            Vector3 modelY = new Vector3(0, 1, 0);
            modelY.preMultiply(modelView);
            modelY.preMultiply(modelProj);
            modelY.subtract(origin);
            Vector3 worldY = new Vector3(modelY.value(0), modelY.value(1), 0);
            Vector3 worldYUnit = worldY.clone();
            worldYUnit.normalize();

            Vector3 modelZ = new Vector3(0, 0, 1);
            modelZ.preMultiply(modelView);
            modelZ.preMultiply(modelProj);
            modelZ.subtract(origin);
            Vector3 worldZ = new Vector3(modelZ.value(0), modelZ.value(1), 0);
            Vector3 worldZUnit = worldZ.clone();
            worldZUnit.normalize();

            if (axisDimension == GfxDimension.X_DIMENSION) {

                // The diagonal is used only when both other axes project mostly onto the same
                // screen direction (both with |x| above 0.5, or both with |y| above 0.5) and this
                // axis is not seen nearly head on. Style 1 and an axis placed at the origin never
                // use the diagonal.
                if (!(((worldXUnit.value(0) == 0 || Math.abs(worldXUnit.value(1) / worldXUnit.value(0)) > 10) && //Not head on or near-head on
                Math.abs(worldYUnit.value(0)) > .5 && Math.abs(worldZUnit.value(0)) > .5) ||
                ((worldXUnit.value(1) == 0 || Math.abs(worldXUnit.value(0) / worldXUnit.value(1)) > 10) && //Not head on or near-head on
                Math.abs(worldYUnit.value(1)) > .5 && Math.abs(worldZUnit.value(1)) > .5)) ||
                (axisStyle == PlotAttributeSet.AXES_STYLE_NORMAL) || (specifiedAxisLocation == AxisLocations.ORIGIN)) {

                    // If one candidate projects shorter than 0.4 of the other, the longer one is
                    // used. With projected y length 1.0 and z length 0.3, 0.3 < 0.4, so ticks run
                    // along y. Otherwise the candidate with the smaller absolute dot product with
                    // this axis on screen, the more perpendicular one, wins.
                    if (worldZ.length() < worldY.length() * .4) {
                        tickDirection = new Vector3(0, 1, 0);
                    } else if (worldY.length() < worldZ.length() * .4) {
                        tickDirection = new Vector3(0, 0, 1);
                    } else {
                        // Choose between y and z based on which one is more perpendicular to the axis on screen
                        if (Math.abs(PlotMatrixUtilities.dotProduct(worldX, worldY)) < Math.abs(PlotMatrixUtilities.dotProduct(worldX, worldZ))) {
                            tickDirection = new Vector3(0, 1, 0);
                        } else {
                            tickDirection = new Vector3(0, 0, 1);
                        }
                    }

                } else {

                    // Point diagonally between the positive Y and Z directions
                    tickDirection = new Vector3(0, rt2 / 2, rt2 / 2);

                } 

            } else if (axisDimension == GfxDimension.Y_DIMENSION) {

                if (!(((worldYUnit.value(0) == 0 || Math.abs(worldYUnit.value(1) / worldYUnit.value(0)) > 10) && //Not head on or near head on
                Math.abs(worldZUnit.value(0)) > .5 && Math.abs(worldXUnit.value(0)) > .5) ||
                ((worldYUnit.value(1) == 0 || Math.abs(worldYUnit.value(0) / worldYUnit.value(1)) > 10) && //Not head on or near head on
                Math.abs(worldZUnit.value(1)) > .5 && Math.abs(worldXUnit.value(1)) > .5)) ||
                (axisStyle == PlotAttributeSet.AXES_STYLE_NORMAL) || (specifiedAxisLocation == AxisLocations.ORIGIN)) {

                    // Same rule as for the x axis, with x and z as the candidates.
                    if (worldX.length() < worldZ.length() * .4) {
                        tickDirection = new Vector3(0, 0, 1);
                    } else if (worldZ.length() < worldX.length() * .4) {
                        tickDirection = new Vector3(1, 0, 0);
                    } else {
                        // Choose between x and z based on which one is more perpendicular to the axis on screen
                        if (Math.abs(PlotMatrixUtilities.dotProduct(worldY, worldX)) < Math.abs(PlotMatrixUtilities.dotProduct(worldY, worldZ))) {
                            tickDirection = new Vector3(1, 0, 0);
                        } else {
                            tickDirection = new Vector3(0, 0, 1);
                        }
                    }

                } else {
                    // Point diagonally between the positive X and Z directions
                    tickDirection = new Vector3(rt2 / 2, 0, rt2 / 2);
                }
                
            } else if (axisDimension == GfxDimension.Z_DIMENSION) {

                if (!(((worldZUnit.value(0) == 0 || Math.abs(worldZUnit.value(1) / worldZUnit.value(0)) > 10) && //Not head on or near head on
                Math.abs(worldYUnit.value(0)) > .5 && Math.abs(worldXUnit.value(0)) > .5) ||
                ((worldZUnit.value(1) == 0 || Math.abs(worldZUnit.value(0) / worldZUnit.value(1)) > 10) && //Not head on or near head on
                Math.abs(worldYUnit.value(1)) > .5 && Math.abs(worldXUnit.value(1)) > .5)) ||
                (axisStyle == PlotAttributeSet.AXES_STYLE_NORMAL) || (specifiedAxisLocation == AxisLocations.ORIGIN)) {

                    // Same rule as for the x axis, with x and y as the candidates.
                    if (worldX.length() < worldY.length() * .4) {
                        tickDirection = new Vector3(0, 1, 0);
                    } else if (worldY.length() < worldX.length() * .4) {
                        tickDirection = new Vector3(1, 0, 0);
                    } else {
                        // Choose between x and y based on which one is more perpendicular to the axis on screen
                        if (Math.abs(PlotMatrixUtilities.dotProduct(worldZ, worldY)) < Math.abs(PlotMatrixUtilities.dotProduct(worldZ, worldX))) {
                            tickDirection = new Vector3(0, 1, 0);
                        } else {
                            tickDirection = new Vector3(1, 0, 0);
                        }
                    }

                } else {

                    // Point diagonally between the positive X and Y directions
                    tickDirection = new Vector3(rt2 / 2, rt2 / 2, 0);
                }
            }
            assert tickDirection != null : "Failed to calculate a tick direction";
        }
    }

    public Plot3DComponentView.TransparencyType getTransparencyType() {
        return Plot3DComponentView.TransparencyType.AXIS;
    }

    /**
     * Clears the cached orientation transform and tick direction so that they
     * are recalculated on the next draw.
     */
    void changeOrientation() {

        // Get rid of the saved matrices so they have to be recalculated once we update
        orientTransform = null;
        // The next draw rebuilds both from the axis location and the matrices current at that
        // time.
        tickDirection = null;

    }

    @Override
    protected void setupLineType(GL gl) {
        // Axes are drawn without line stipples
        gl.glDisable(GL.GL_LINE_STIPPLE);
    }

    /**
     * Nothing is restored, so line stippling stays disabled after an axis has drawn.
     */
    @Override
    protected void restoreLineType(GL gl) {

        // Nothing to restore
    }

    public static enum TickDirection {
        Positive, Negative
    };

}
