package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.AbstractPlotComponentModel;
import com.tallezo.mathdoc.model.plot.IllegalPlotStructureException;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotCanvasModel;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.PlotViewModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.util.WmiConsoleLog;
import com.sun.opengl.util.BufferUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.media.opengl.GL;
import javax.media.opengl.GLException;
import javax.media.opengl.Threading;

public abstract class AbstractPlot3DComponentView extends AbstractPlotView implements Plot3DComponentView {

	/**
	 * Constant for the width of the highlight band.
	 */
    protected static final int HIGHLIGHT_WIDTH = 5;

    /**
     * Parameters controlling the size of symbols when rendered as a highlight.
     */
    private static final float SYMBOL_HIGHLIGHT_MULTIPLY = 1.2f;
    private static final float SYMBOL_HIGHLIGHT_ADD = 4.0f;

    /**
     * Maximum number of points for which a display list is used.
     */
    private static final int DISPLAYLIST_MAXIMUM = 10000;

    /**
     * Number of points before we'll draw the bounding box instead of the plot.
     */
    private static final int BOUNDINGBOX_DATA_MINIMUM = 500000;

    /**
     * Used to store the identity of the display list for a drawn object.
     */
    private int displayList = -1;

    /**
     * Set by layoutView when the data may have changed, so display rebuilds the list.
     */
    private boolean displayListDirty = false;

    /**
     * RGBA. The alpha of 0.4 makes the highlight translucent over the plot.
     */
    protected static final float[] HIGHLIGHT_COLOR = new float[]{0.59f, 0.59f, 1.0f, 0.4f};

	/**
	 * The same tint in 0..255 units: 0.59 * 255 is about 150.
	 */
	protected final static Color HIGHLIGHT_COLOR_2D = new Color(150,150,254);

	// OpenGL rendering context the display list was created in.
	private GL displayGL = null;

	// Raw data in 3-D space.
	protected GfxArray glData = null;

	// Colour data.
	protected GfxArray colourData = null;

	// Contour data.
	private GfxArray contourData = null;

	// Raw contour data in 3-D space.
	protected GfxArray contourGLData = null;

	// Contour colour data.
	protected GfxArray contourColourData = null;

	// The backing model's attributes.
	protected PlotAttributeSet modelAttributes = null;

	// Line style.
	private StipplePattern stipplePattern = null;

	// Line width.
	protected float lineWidth = -1f;

	// Whether the line type has been changed during the lifetime of this object.
    private boolean lineTypeChanged = false;

	// Data alpha.
	protected float alpha = 1.0f;

	// Data glossiness.
	protected float glossiness = 0.0f;

	// The plot extents expressed in GL coordinates.
	protected float[] plotGLExtents = null;

	/**
	 * False only after style 4, whose data the view already clipped during layout.
	 */
	private boolean useClipping;

    /**
     * Holds [minX, maxX, minY, maxY, minZ, maxZ] in GL coordinates, or null when there are no
     * points. dataCount is the number of points it was built from.
     */
    private float[] boundingBox = null;
    int dataCount = 0;

	/**
	 * Stipple patterns for custom line styles. OpenGL accepts a 16 bit pattern where
	 * a set bit means that the pixel should be drawn.
	 */
    public final static short DASH_PATTERN = (short)0x7777;
    public final static int DASH_MULTIPLIER = 3;
    public final static short DOT_PATTERN = (short)0x2222;
    public final static int DOT_MULTIPLIER = 1;
    public final static short DASHDOT_PATTERN = (short)0x4F4F;
    public final static int DASHDOT_MULTIPLIER = 2;
    /**
     * This is the same bit pattern as DASH_PATTERN. Long dash differs only by its larger
     * multiplier, 5 against 3.
     */
    public final static short LONGDASH_PATTERN = (short)0x7777;
    public final static int LONGDASH_MULTIPLIER = 5;
    public final static short SPACEDASH_PATTERN = (short)0x7070;
    public final static int SPACEDASH_MULTIPLIER = 3;
    public final static short SPACEDOT_PATTERN = (short)0x2020;
    public final static int SPACEDOT_MULTIPLIER = 1;
    /**
     * All 16 bits are set, so nothing is skipped. createStipplePattern compares against this value
     * to decide whether to scale.
     */
    public final static short SOLID_PATTERN = (short)0xFFFF;
    public final static int SOLID_MULTIPLIER = 1;
    
    /**
     * Applied to (lineThickness - 1) before rounding in createStipplePattern.
     */
    protected static final float PATTERN_SCALE = 0.75f;
    

	/**
	 * pattern is the 16-bit mask passed to glLineStipple, and multiplier is its repeat factor,
	 * which OpenGL clamps to 1..256.
	 */
	public static class StipplePattern {
		public short pattern;
		public int multiplier;
	}

	/**
	 * Standard constructor.
	 * 
	 * @param model
	 * @param view
	 */
	public AbstractPlot3DComponentView(WmiModel model, WmiMathDocumentView view) {
		super(model, view);
	}

	/**
	 * Extended constructor.
	 * 
	 * @param model
	 * @param view
	 * @param parent
	 */
	public AbstractPlot3DComponentView(WmiModel model, WmiMathDocumentView view, WmiCompositeView parent) {
		super(model, view, parent);
	}

	@Override
	public void layoutView() throws WmiNoReadAccessException {
		super.layoutView();

		// Data is rebuilt only when the content is invalid or there is no GL data. The display
		// list reset and the glossiness below run on every layout.
		if (!this.isContentValid() || (this.glData == null)) {
			AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();

			if (model != null) {
				// Get attributes and data.
				this.modelAttributes = (PlotAttributeSet)model.getAttributes();

				GfxArray unclipedData = model.getData();
				
				// Conversion and clipping use the component's own view, chosen by its view number.
				Plot3DViewView viewView = (Plot3DViewView)this.findCanvasView().getView(PlotAttributeSet.VIEWNUMBER_KEY.getIntValue(model.getAttributesForRead()));

				// Get the GL extents of the first view.
				Plot3DViewView vView = ((Plot3DViewView)((Plot3DCanvasView)WmiViewSearcher.findFirstAncestor(this, WmiViewSearcher.matchViewClass(Plot3DCanvasView.class))).getView(0));
                // Extents always come from view 0, whatever view the component belongs to.
                // isInGLExtents tests points against them.
                this.plotGLExtents = vView.getScaledGLExtents();

                int plotStyle = this.styleForThisComponent();
				// ---------- Generate data ----------
                // We'll only do something if we have valid data.
                if (null != unclipedData && unclipedData.getStructureCount() > 0){
                    // Every style except 4 leaves clipping to drawing time.
                    this.useClipping = true;
                    switch (plotStyle){
                        case 5:
                        case 6:
                            Shape3D contourResult = this.generateContourData();
                            this.contourData = contourResult.getData();
                            // Covert contour data.
                            if (this.contourData != null) {
                                this.contourGLData = viewView.convertData(this.contourData);
                                // Light model needs this on per-view basis.
                                if (plotStyle == 5){
                                    this.contourColourData = contourResult.getColourData();
                                }
                            }
                            // Convert 3D data - surface style needs it.
                            if (plotStyle == 6) {
                                this.glData = viewView.convertData(unclipedData);
                                this.colourData = this.generateColourData();
                            }
                            break;
                        case 4:
                        	// Converts to GL space, then clips points and colours together so the
                        	// two arrays stay aligned.
                        	Shape3D shape = viewView.clipData(new Shape3D(viewView.convertData(unclipedData),this.generateColourData()));
                        	this.glData = shape.getData();
                        	this.colourData = shape.getColourData();
                        	// The data is already clipped.
                        	this.contourGLData = null;
                            this.contourData = null;
                            this.contourColourData = null;
                            this.useClipping = false;
                        	break;
                        default:
                            this.glData = viewView.convertData(unclipedData);
                            this.colourData = this.generateColourData();
                            // A hook that does nothing in this class.
                            this.splitLinesIfNeeded();
                            this.contourGLData = null;
                            this.contourData = null;
                            this.contourColourData = null;
                            break;
                    }
                }
                else{
                    this.contourGLData = null;
                    this.contourData = null;
                    this.contourColourData = null;
                    this.glData = null;
                    this.colourData = null;
                }

                // Set default bounding box
                if (this.contourGLData != null){
                    // Contour data wins when present, so for styles 5 and 6 the box and dataCount
                    // measure contour points, not the surface.
                    this.calculateBoundingBox(this.contourGLData);
                }
                else if (this.glData != null){
                    this.calculateBoundingBox(this.glData);
                }
                else{
                    this.boundingBox = null;
                    this.dataCount = 0;
                }

				// ---------- Line style ----------
				if (!this.modelAttributes.isInherited(GfxAttributeKeys.LINESTYLE_KEY)) {
					// An inherited line style leaves stipplePattern as it was, which is null until
					// first set.
					this.stipplePattern = AbstractPlot3DComponentView.createStipplePattern(this.modelAttributes.getLinestyle(), this.modelAttributes.getLinethickness());
				}
				// The width is taken even when the style is inherited. Below, alpha is one minus
				// transparency, so 0.25 gives 0.75.
				this.lineWidth = this.modelAttributes.getLinethickness();

				// ---------- Data alpha ----------
				this.alpha = 1.0f - (float)GfxAttributeKeys.TRANSPARENCY_KEY.getDoubleValue(this.modelAttributes);
			}
		}
        // Forces a new display list on the next display, since the data may have changed.
        this.displayListDirty = true;
        PlotAttributeSet modelAttr = (PlotAttributeSet)((PlotModel)getModel()).getAttributesForRead();
        this.glossiness = (float)PlotAttributeSet.GLOSSINESS_KEY.getDoubleValue(modelAttr);
	}

    /**
     * Expands a box over every point of every structure. Example: points (1,5,2) and (3,0,4) give
     * [1,3, 0,5, 2,4] and a dataCount of 2. No points leaves the box null and the count 0.
     */
    private void calculateBoundingBox(GfxArray dataArray){
        assert dataArray.getDimensionCount() == 3 : "AbstractPlot3DComponentView.calculateBOundingBox must have a 3D data array.";

        this.boundingBox = null;
        this.dataCount = 0;

        int cCount = dataArray.getStructureCount();
        for (int c = 0; c < cCount; c++){
            int vCount = dataArray.getValueCount(c);
            for (int v = 0; v < vCount; v++){
                double[] point = dataArray.getPoint3Dv(c, v);
                // if Bounding box, check new point for bounding.
                if (this.boundingBox == null){
                    this.boundingBox = new float[]{
                            (float)point[0], (float)point[0],
                            (float)point[1], (float)point[1],
                            (float)point[2], (float)point[2]
                    };
                }
                else{
                    for (int p = 0; p < 3; p++){
                        if (point[p] < this.boundingBox[2*p]){
                            this.boundingBox[2*p] = (float)point[p];
                        }
                        if (point[p] > this.boundingBox[2*p + 1]){
                            this.boundingBox[2*p + 1] = (float)point[p];
                        }
                    }
                }
                this.dataCount++;
            }
        }
    }

	/**
	 * Get the plot's z-contours.
	 *
     * @return A double[] containing the z-contours in world coordinates.
	 * @throws WmiNoReadAccessException
     */
    protected double[] getZContours() throws WmiNoReadAccessException {
        double[] contours = null;

        AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();
		if (model != null) {
            // The attribute takes three forms. Empty means 10 evenly spaced levels, a bare integer
            // means that many evenly spaced levels, and a bracketed list gives explicit levels.
            String spec = PlotAttributeSet.CONTOURNUMBER_KEY.getStringValue(model.getAttributesForRead());

            if (spec.length() == 0){
                contours = this.generateEvenlySpacedContours(10);
            }
            else if (spec.charAt(0) != '['){
                // Integer.parseInt throws NumberFormatException for anything that is not a plain
                // integer.
                int nContours = Integer.parseInt(spec);
                assert nContours >= 0 : "Number of contours should be positive.";
                contours = this.generateEvenlySpacedContours(nContours);
            }
            else{
                // Scan the string for table entries.
                Scanner s = new Scanner(spec);
                // The English locale fixes '.' as the decimal separator, whatever the default
                // locale is.
                s.useLocale(Locale.ENGLISH);
                // Commas and both brackets are delimiters, so "[0.5,1,2]" yields 0.5, 1 and 2.
                s.useDelimiter(Pattern.compile("[,\\[\\]]"));

                // Read each contour level.
                ArrayList<Double> levels = new ArrayList<Double>(50);
                // Reading stops at the first token that is not a number, and later entries are
                // ignored. "[]" gives an empty array.
                while (s.hasNextDouble()){
                    levels.add(s.nextDouble());
                }

                // Store in the contours.
                contours = new double[levels.size()];
                for (int i = 0; i < levels.size(); i++){
                    contours[i] = levels.get(i);

                    // Sanity test
                    assert  i == 0 || contours[i] > contours[i - 1] : "Z contours not in ascending order";
                }
            }
		}

        return contours;
	}

    /**
     * Returns null when the model, main model, canvas or view is missing. Zero levels give an
     * empty array.
     */
    private double[] generateEvenlySpacedContours(int nContours) throws WmiNoReadAccessException{
        double[] contours = null;

        AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();
        if (model != null){
            PlotMainModel mainModel = (PlotMainModel)model.findPlotModel();

            if (mainModel != null) {
                PlotCanvasModel canvasModel = mainModel.getCanvasModel();
                if (canvasModel != null) {
                    PlotViewModel viewModel = canvasModel.getView(this.modelAttributes.getViewNumber());
                    if (viewModel != null) {
                        double[] extents = viewModel.getCartesianExtents();
                        contours = new double[nContours];
                        for (int i = 0; i < nContours; i++){
                            // Each level sits in the middle of one of nContours equal bands
                            // between extents[4] and extents[5]. Example: 4 and 14 with nContours
                            // 5 give 5, 7, 9, 11, 13. Neither extent is ever a level itself.
                            contours[i] = extents[4] + (2 * i + 1) * (extents[5] - extents[4]) / (2.0 * nContours);
                        }
                    }
                }
            }
        }

        return contours;
    }

	// Generate the contour data. This is independent of OpenGL.

	/**
	 * Generate a GfxArray containing the 3-D contours for this plot component.
	 *
     * @return A Shape3D object containing the data used for contour rendering.
	 * @throws WmiNoReadAccessException.
     */
    private Shape3D generateContourData() throws WmiNoReadAccessException{
		// A PlotException from colour packing or segment generation is logged and yields a Shape3D
		// with null data, which layoutView treats as no contours.
		int shadingScheme = this.modelAttributes.getShadingscheme();
        int plotStyle = this.styleForThisComponent();

        // Each contour segment is a group of structures with 2 values each (for the end points), stored in
        // a List<LineSegment3D>.

		// Collect contour data.
		// The data that makes up the contours, before it is written to the gfxArrays
		List<LineSegment3D> localContourSegments = null;
		GfxArray colourInfo = null;
		try {
            // Colours for external colour arrays must be in [0..1]
            if (plotStyle == 5 && shadingScheme == GfxAttributeKeys.SHADING_USER_VALUE){
                colourInfo = this.packUserColour();
            }
            localContourSegments = this.generateContourSegments(colourInfo);
		}
		catch (PlotException e) {
            WmiErrorLog.log(e);
        }

        // For efficiency, we convert the array back into a GfxArray.
		GfxArray lineData = null;
		GfxArray lineColourData = null;
		if (localContourSegments != null && localContourSegments.size() > 0) {
			// Each segment becomes its own structure of two end points: [x1,x2], [y1,y2], [z1,z2].
			double[][][] data = new double[localContourSegments.size()][3][];
			double[][][] colourData = new double[localContourSegments.size()][3][];
			boolean hasColour = false;
			for (int i = 0; i < localContourSegments.size(); i++) {
				LineSegment3D segment = localContourSegments.get(i);
				data[i][0] = segment.getX();
				data[i][1] = segment.getY();
				data[i][2] = segment.getZ();

				// Segment colours are only used with user-defined shading.
                if (shadingScheme == GfxAttributeKeys.SHADING_USER_VALUE && segment.hasColour()){
                    hasColour = true;
                    colourData[i][0] = segment.getR();
                    colourData[i][1] = segment.getG();
                    colourData[i][2] = segment.getB();
                }
			}

			// Encase the data in GfxArrays.
			lineData = GfxArrayFactory.createMultiStructureArrayD(data, new boolean[data.length]);
            if (hasColour){
                lineColourData = GfxArrayFactory.createMultiStructureArrayD(colourData, new boolean[colourData.length]);
            }
            else if (plotStyle == 5 && shadingScheme != GfxAttributeKeys.SHADING_USER_VALUE){
                // Style 5 without user colours derives its colours from the contour points. Style
                // 6 gets no contour colours here.
                lineColourData = this.computeColourDataFromData(lineData);
            }
		}

		return new Shape3D(lineData, lineColourData);
	}

    /**
     * Returns an empty list here, so no contours are produced unless a subclass overrides this.
     */
    protected List<LineSegment3D> generateContourSegments(GfxArray colourInfo) throws WmiNoReadAccessException {
        return new ArrayList<LineSegment3D>();
    }

    /**
     * This method does the common work needed to draw contours.
	 *
     * @param gl OpenGL rendering context.
     * @param isHighlight true if we're drawing the highlighted version of the contours.
	 */
    protected void drawContours(GL gl, boolean isHighlight){
		// Initialise colour data. If no colours are available, use the
		// constant colour.
		float[] defaultColour = null;
        // The constant colour is set once for all contours. A highlight sets no colour, leaving
        // the caller's highlight colour current.
        if (this.contourColourData == null && !isHighlight){
			defaultColour = this.getConstantColour();
            if (defaultColour != null){
                gl.glColor3f(defaultColour[0], defaultColour[1], defaultColour[2]);
            }
		}

        if (this.contourGLData != null){
            float[] r = null;
			float[] g = null;
			float[] b = null;
			float[] a = null;

            // Each structure is drawn as its own line strip, so separate contours are never
            // joined.
            for (int c = 0; c < this.contourGLData.getStructureCount(); c++){
                int vCount = this.contourGLData.getValueCount(c);
                float[] x = new float[vCount];
                float[] y = new float[vCount];
                float[] z = new float[vCount];

                // Initialise colour data. If this is a highlight then we treat
                // the contours as constant-coloured.
                if (this.contourColourData != null && !isHighlight){
                    r = new float[vCount];
                    g = new float[vCount];
                    b = new float[vCount];
                    a = new float[vCount];
                }
                for (int v = 0; v < vCount; v++){
                    x[v] = this.contourGLData.getXValueF(c, v);
                    y[v] = this.contourGLData.getYValueF(c, v);
                    z[v] = this.contourGLData.getZValueF(c, v);

                    if (r != null){
                        r[v] = this.contourColourData.getXValueF(c, v);
                        g[v] = this.contourColourData.getYValueF(c, v);
                        b[v] = this.contourColourData.getZValueF(c, v);
                        // Contour colours are RGB, and alpha comes from the component's
                        // transparency.
                        a[v] = this.alpha;
                    }
                }

                AbstractPlot3DComponentView.drawLine(gl, x, y, z, r, g, b, a, vCount, defaultColour);
            }
        }
    }

	/**
	 * Stub for drawing. This is used to draw the actual plot, disregarding any
	 * other selected entities. Derived classes should over-ride this method.
	 * 
	 * @param gl The GL context.
	 * @param plotStyle
	 * @param isHighlight true if this drawing is the highlight for a selection.
	 * @param pixelToVertexFactor pixel-to-vertex factor. 
	 */
    protected abstract void drawStyle(GL gl, int plotStyle, boolean isHighlight, float pixelToVertexFactor);

    protected int getActualStyle(int plotStyle){
        return plotStyle;
    }

    protected abstract boolean shouldCreateSymbol();

    protected abstract boolean applyUserColourToVertex();

	/**
	 * Draw the highlight for a selected component.
	 *
	 * @param gl OpenGL context.
	 * @param toScreen Multiplier for oversample curves.
	 */
	public final void drawHighlight(GL gl, float toScreen) {
        int plotStyle = this.getActualStyle(this.modelAttributes.getPlotstyle());

		// Styles 2, 3, 7 and 6 are all highlighted by redrawing them as style 3.
		if (plotStyle == 2 ||
				plotStyle == 3 ||
				plotStyle == 7 ||
				plotStyle == 6) {
			gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
			// The negative polygon offset pulls the highlight toward the viewer, so it wins the
			// depth test against the plot already drawn at the same depth.
			gl.glPolygonOffset(-2.0f, -2.0f);
            gl.glColor4fv(HIGHLIGHT_COLOR, 0);
			this.drawStyle(gl, 3, true, toScreen);
			gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
		}
		else if (plotStyle == 1) {
			gl.glEnable(GL.GL_POLYGON_OFFSET_LINE);
            // The matching glPopAttrib restores the line width and the current colour.
            gl.glPushAttrib(GL.GL_LINE_BIT | GL.GL_CURRENT_BIT);
			gl.glPolygonOffset(-2.0f, -2.0f);
            gl.glColor4fv(HIGHLIGHT_COLOR, 0);
            // Example: a line width of 2 gives a 7 pixel highlight band.
            gl.glLineWidth(this.lineWidth + HIGHLIGHT_WIDTH);
            this.drawStyle(gl, plotStyle, true, toScreen);
            gl.glPopAttrib();
			gl.glDisable(GL.GL_POLYGON_OFFSET_LINE);
		}
		else if (plotStyle == 4) {
			gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
			gl.glPolygonOffset(-2.0f, -2.0f);
            gl.glColor4fv(HIGHLIGHT_COLOR, 0);

			// Have a new thickened line to go with the bold symbol.
			gl.glEnable(GL.GL_POLYGON_OFFSET_LINE);
            gl.glPushAttrib(GL.GL_LINE_BIT | GL.GL_CURRENT_BIT);
			gl.glPolygonOffset(-2.0f, -2.0f);
            gl.glLineWidth(this.lineWidth + HIGHLIGHT_WIDTH);

			// Draw enlarged symbols for the highlight.
			this.drawPoints(gl, true, toScreen, SYMBOL_HIGHLIGHT_MULTIPLY, SYMBOL_HIGHLIGHT_ADD);

			// Make sure 3D modifications are turned off.
            gl.glPopAttrib();
			gl.glDisable(GL.GL_POLYGON_OFFSET_LINE);
			gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
		}
		else if (plotStyle == 5) {
			gl.glEnable(GL.GL_POLYGON_OFFSET_LINE);
            gl.glPushAttrib(GL.GL_LINE_BIT | GL.GL_CURRENT_BIT);
			gl.glPolygonOffset(-2.0f, -2.0f);
            gl.glColor4fv(HIGHLIGHT_COLOR, 0);
            gl.glLineWidth(this.lineWidth + HIGHLIGHT_WIDTH);
            this.drawStyle(gl, plotStyle, true, toScreen);
            gl.glPopAttrib();
			gl.glDisable(GL.GL_POLYGON_OFFSET_LINE);
		}

		Plot3DCanvasView.testGLError(gl);
	}

	/**
	 * Test whether the render mode is select (true) or render (false).
	 * 
	 * @param gl the GL context.
	 * @return
	 */
	public static boolean isSelectMode(GL gl) {
		int[] renderMode = new int[1];
		gl.glGetIntegerv(GL.GL_RENDER_MODE, renderMode, 0);

        Plot3DCanvasView.testGLError(gl);

		// True while picking with GL_SELECT. display uses this to skip display lists and the
		// bounding-box shortcut.
		return (renderMode[0] == GL.GL_SELECT);
	}

    public static StipplePattern createStipplePattern(int lineStyle, int lineThickness) {
        // -----------------------------------------------------------
        // Generate a stipple pattern based on the line type.
        // -----------------------------------------------------------

        StipplePattern stipplePattern = new StipplePattern();

        // Any line style not listed below falls through to solid.
        stipplePattern.pattern = AbstractPlot3DComponentView.SOLID_PATTERN;
        stipplePattern.multiplier = AbstractPlot3DComponentView.SOLID_MULTIPLIER;

        switch (lineStyle) {
            case GfxAttributeKeys.LINESTYLE_DOT_VALUE: // dotted
                stipplePattern.pattern = AbstractPlot3DComponentView.DOT_PATTERN;
                stipplePattern.multiplier = AbstractPlot3DComponentView.DOT_MULTIPLIER;
                break;
            case GfxAttributeKeys.LINESTYLE_DASH_VALUE: // dashed
                stipplePattern.pattern = AbstractPlot3DComponentView.DASH_PATTERN;
                stipplePattern.multiplier = AbstractPlot3DComponentView.DASH_MULTIPLIER;
                break;
            case GfxAttributeKeys.LINESTYLE_DASHDOT_VALUE: // dash-dot
                stipplePattern.pattern = AbstractPlot3DComponentView.DASHDOT_PATTERN;
                stipplePattern.multiplier = AbstractPlot3DComponentView.DASHDOT_MULTIPLIER;
                break;
            case GfxAttributeKeys.LINESTYLE_LONGDASH_VALUE: // long dash
                stipplePattern.pattern = AbstractPlot3DComponentView.LONGDASH_PATTERN;
                stipplePattern.multiplier = AbstractPlot3DComponentView.LONGDASH_MULTIPLIER;
                break;
            case GfxAttributeKeys.LINESTYLE_SPACEDASH_VALUE: // space dash
                stipplePattern.pattern = AbstractPlot3DComponentView.SPACEDASH_PATTERN;
                stipplePattern.multiplier = AbstractPlot3DComponentView.SPACEDASH_MULTIPLIER;
                break;
            case GfxAttributeKeys.LINESTYLE_SPACEDOT_VALUE: // space dot
                stipplePattern.pattern = AbstractPlot3DComponentView.SPACEDOT_PATTERN;
                stipplePattern.multiplier = AbstractPlot3DComponentView.SPACEDOT_MULTIPLIER;
                break;
        }

        // Pen is thicker, which means the stipple pattern needs
        // to be scaled up.
        if (stipplePattern.pattern != AbstractPlot3DComponentView.SOLID_PATTERN && lineThickness > 2) {
            // Dash lengths grow with the pen. Example: dashed at thickness 4 gives 3 * round(3 *
            // 0.75) = 3 * 2 = 6. A thickness of 2 or less keeps the base multiplier, and solid
            // lines are never scaled.
            stipplePattern.multiplier = stipplePattern.multiplier * Math.round((lineThickness - 1)* AbstractPlot3DComponentView.PATTERN_SCALE);
        }

        return stipplePattern;
    }

	protected void setupLineType(GL gl) {
		// -----------------------------------------------------------
		// Set up the line type.
		// -----------------------------------------------------------

		if (this.stipplePattern != null || this.lineWidth != -1.0f) {
			// GL_LINE_BIT is pushed only when a pattern or a width is set. A lineWidth of -1 means
			// no width was given. restoreLineType must follow each setupLineType on the same GL.
			gl.glPushAttrib(GL.GL_LINE_BIT);

			gl.glEnable( GL.GL_LINE_STIPPLE );

			if (this.stipplePattern != null) {
				gl.glLineStipple(this.stipplePattern.multiplier, this.stipplePattern.pattern);
			}

			if (this.lineWidth != -1) {
				gl.glLineWidth(this.lineWidth);
			}
			
			this.lineTypeChanged = true;
		}
	}

	protected void restoreLineType(GL gl) {
		// -----------------------------------------------------------
		// Restore line states
		// -----------------------------------------------------------
		
		if (this.lineTypeChanged) {
			gl.glPopAttrib();
	        Plot3DCanvasView.testGLError(gl);
		}
	}

	protected boolean useDisplayList(){
		return true;
	}

    /**
     * Indicates whether this object uses clipping.
     * @return True if this object uses clipping.
     */
    public boolean useClipping(){ return this.useClipping; }

	/**
	 * Draw the plot. The painstaking work is in the over-riden drawStyle
	 * method.
	 * 
	 * @param gl OpenGL drawing context.
	 * @param toScreen Fudge factor for converting pixels to physical distance.
	 */
    public final void display(GL gl, float toScreen, boolean modelChanged) {
        try {
            boolean isSelectMode = AbstractPlot3DComponentView.isSelectMode(gl);
            WmiSelection selection = this.getDocumentView().getSelection();
            boolean selectionIsPlot = selection instanceof PlotSelection;

            // check if we render the bounding box
            if (modelChanged && !isSelectMode && this.dataCount > AbstractPlot3DComponentView.BOUNDINGBOX_DATA_MINIMUM && this.boundingBox != null) {
                // draw the edges of the bounding box
                gl.glDisable(GL.GL_LINE_STIPPLE);
                // This shortcut runs only for a changed model, outside select mode and above
                // BOUNDINGBOX_DATA_MINIMUM points. Select mode always draws the full plot. Each
                // consecutive vertex pair is one edge of the axis-aligned box, 12 edges in all.
                // Stippling is switched off first so the edges draw solid.
                gl.glBegin(GL.GL_LINES);
                // horizontal front
                gl.glVertex3f(this.boundingBox[0], this.boundingBox[2], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[2], this.boundingBox[4]);

                gl.glVertex3f(this.boundingBox[0], this.boundingBox[2], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[0], this.boundingBox[3], this.boundingBox[4]);

                gl.glVertex3f(this.boundingBox[0], this.boundingBox[2], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[0], this.boundingBox[2], this.boundingBox[5]);

                gl.glVertex3f(this.boundingBox[1], this.boundingBox[2], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[3], this.boundingBox[4]);

                gl.glVertex3f(this.boundingBox[1], this.boundingBox[2], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[2], this.boundingBox[5]);
                // back
                gl.glVertex3f(this.boundingBox[0], this.boundingBox[3], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[3], this.boundingBox[4]);

                gl.glVertex3f(this.boundingBox[0], this.boundingBox[3], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[0], this.boundingBox[3], this.boundingBox[5]);

                gl.glVertex3f(this.boundingBox[0], this.boundingBox[2], this.boundingBox[5]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[2], this.boundingBox[5]);

                gl.glVertex3f(this.boundingBox[0], this.boundingBox[2], this.boundingBox[5]);
                gl.glVertex3f(this.boundingBox[0], this.boundingBox[3], this.boundingBox[5]);

                gl.glVertex3f(this.boundingBox[0], this.boundingBox[3], this.boundingBox[5]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[3], this.boundingBox[5]);

                gl.glVertex3f(this.boundingBox[1], this.boundingBox[2], this.boundingBox[5]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[3], this.boundingBox[5]);

                gl.glVertex3f(this.boundingBox[1], this.boundingBox[3], this.boundingBox[4]);
                gl.glVertex3f(this.boundingBox[1], this.boundingBox[3], this.boundingBox[5]);
                gl.glEnd();
                Plot3DCanvasView.testGLError(gl);
            }
            else { // render the plot normally
                if (this.shouldCreateSymbol()) {
                    // Set up a symbol if we have have symbol-style data set.
                    Plot3DSymbolFactory factory = this.getSymbolFactory();
                    if (factory != null) {
                        factory.createSymbol(gl, this.modelAttributes.getSymbol(),
                                this.modelAttributes.getSymbolsize(), toScreen);
                    }
                }

                // ---------- Outline ----------
                int plotStyle = this.getActualStyle(this.modelAttributes.getPlotstyle());

                // create a display list or just render the plot
                boolean displayListCreated = false;
                boolean displayListCalled = false;

                // Display lists are used only outside select mode, not while a plot selection is
                // active on a selectable component, and below DISPLAYLIST_MAXIMUM points.
                // Everything else draws in immediate mode on every frame.
                if (this.useDisplayList() && !isSelectMode && !(selectionIsPlot && this.isSelectable()) && this.dataCount < AbstractPlot3DComponentView.DISPLAYLIST_MAXIMUM) {
                    Plot3DCanvasView.testGLError(gl);

                    // check if valid cached list
                    if (this.displayGL != gl && this.displayList >= 0) {
                        // A list id is meaningful only in the context that created it. A list from
                        // another context is deleted through that context and rebuilt in this one.
                        if (this.displayGL.glIsList(this.displayList)) {
                            this.displayGL.glDeleteLists(this.displayList, 1);
                        }
                        this.displayList = -1;
                    }
                    if (this.displayListDirty && this.displayList >= 0) {
                        if (gl.glIsList(this.displayList)) {
                            gl.glDeleteLists(this.displayList, 1);
                        }
                        this.displayList = -1;
                    }
                    this.displayListDirty = false;

                    if (this.displayList < 0 || !gl.glIsList(this.displayList)) {
                        // create new list
                        this.displayGL = gl;
                        this.displayList = gl.glGenLists(1);
                        // COMPILE_AND_EXECUTE records the list and draws it in the same pass, so
                        // the first frame needs no separate draw.
                        gl.glNewList(this.displayList, GL.GL_COMPILE_AND_EXECUTE);

                        this.setupLineType(gl);
                        // Pushed after setupLineType and popped before restoreLineType, so the
                        // attribute stack unwinds in reverse order.
                        gl.glPushAttrib(GL.GL_LIGHTING_BIT);
                        if (plotStyle == 7 ||
                                plotStyle == 1 ||
                                plotStyle == 5) {
                            gl.glDisable(GL.GL_LIGHTING);
                        }
                        // A drawing failure is logged rather than thrown, so glPopAttrib,
                        // restoreLineType and glEndList still run and the attribute stack and list
                        // stay balanced.
                        try {
                            this.drawStyle(gl, plotStyle, false, toScreen);
                        }
                        catch (RuntimeException e) {
                            WmiErrorLog.log(e);
                        }
                        // restore old light state
                        gl.glPopAttrib();
                        this.restoreLineType(gl);

                        // leave list
                        gl.glEndList();
                        // glGetError also clears the error flag. On failure the id is dropped, the
                        // block below draws in immediate mode, and the next frame tries to compile
                        // again.
                        if( gl.glGetError() == GL.GL_NO_ERROR) {
                        	displayListCreated = true;

                        }
                        else{
                        	this.displayList = -1;
                        }
                    }
                    else {
                        // reuse cached list
                        gl.glCallList(this.displayList);
                        displayListCalled = true;
                    }
                }

                // Immediate mode runs when no list was compiled or called, or when the compile
                // failed.
                if ((!displayListCreated && !displayListCalled) || this.displayList < 0 ) {
                    this.displayGL = gl;
                    this.setupLineType(gl);

                    try {
                        if (isSelectMode) {
                            // In select mode the view ID is pushed as the GL name so hits can be
                            // traced back to this component. It is popped right after drawing.
                            gl.glPushName(Plot3DSelectionIdentityManager.getInstance().getViewID(this));
                        }
                        this.drawStyle(gl, plotStyle, false, toScreen);
                        if (isSelectMode) {
                            gl.glPopName();
                        }
                    }
                    catch (RuntimeException e) {
                        WmiErrorLog.log(e);
                    }
                    this.restoreLineType(gl);
                }

                // ---------- Draw highlight ----------
                // only draw the highlight if this component is fully selected
                if (selectionIsPlot && this.isSelectable() && selection.contains(this) == 2 && !isSelectMode) {
                    // The highlight is drawn only for a full selection, outside select mode, and
                    // not while the plot animation plays.
                    PlotMainView mainView = this.findPlotView();
                    if (mainView != null) {
                        PlotMainModel mainModel = (PlotMainModel) mainView.getModel();
                        if (mainModel != null && !mainModel.isAnimationPlaying()) {
                            this.drawHighlight(gl, toScreen);
                        }
                    }
                }
            }
        }
        catch (GLException e) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "GLException detected.");
        }
	}

	public abstract boolean isSelectable();

    /**
     * Get the constant colour that OpenGL would be set to if we are not using
     * an OpenGL colourData array.
     *
     * @return The OpenGL constant colour, as stored as floats.
     */
    protected float[] getConstantColour(){
        // Only schemes 7 and 6 give a constant colour. Scheme 7 returns RGB and scheme 6 returns
        // RGBA. Any other scheme returns null, so callers use per-vertex colours.
        float[] ret = null;
        if (this.modelAttributes != null){
            if (this.modelAttributes.getShadingscheme() == GfxAttributeKeys.SHADING_NONE_VALUE){
                // We need to set the colour to white.
                ret = new float[]{1f, 1f, 1f};
            }
            else if (this.modelAttributes.getShadingscheme() == GfxAttributeKeys.SHADING_SINGLE_COLOUR_VALUE){
                //We will set the colour to the custom solid colour.
                int customColour = this.modelAttributes.getColor();
				// Unpacks 0xRRGGBB, so 0xFF8000 gives (1.0, 0.502, 0.0).
				ret = new float[]{
                    ((customColour >> 16) & 0xFF) / 255.0f,
                    ((customColour >> 8) & 0xFF) / 255.0f,
                    (customColour & 0xFF) / 255.0f,
                    this.alpha
                };
            }
        }

        return ret;
    }

	/**
	 * Collect candidates for picking.
	 * 
	 * @param candidates The current set of candidates (added to).
	 * @param point Mouse position (i.e. the target for nearness).
	 * @param pixelToCartesian Conversion factor. 
	 */
	public void collectNearestComponentCandidates(
			Collection<PlotView.NearestCandidate> candidates,
			Point2D point, float pixelToCartesian) {
	}

	public void collectNearestComponentCandidates(
			Collection<PlotView.NearestCandidate> candidates,
			Point2D point, float pixelToCartesian, PlotModelTag[] filterList) {
		// filterList is ignored.
		this.collectNearestComponentCandidates(candidates, point, pixelToCartesian);
	}

	@Override
	protected void doDraw(Graphics2D g2, WmiRenderPath context, Rectangle parentBounds) {
	}

	public void setupAllStates() throws WmiNoReadAccessException {
	}

	public Font getFont() {
		return null;
	}

	public void postLayoutCalculations() throws WmiNoReadAccessException {
	}

	public final PlotLayoutLimitEnumeration getLayoutLimitEnumeration(
			double[] extents, int region) throws WmiNoReadAccessException {
		// 3-D plots have no layout adjustment, so any call is an error.
		throw new IllegalStateException("Attempt to run layout adjustment code on 3D plot");
	}

	/**
	 * Draw a polygon
	 * 
	 * @param gl
	 * @param xPoints
	 * @param yPoints
	 * @param zPoints
	 * @param rColours
	 * @param gColours
	 * @param bColours
	 * @param aColours
	 * @param nPoints
	 * @param constantColour
	 */
	private static void drawPolygon(
			GL gl, int primitive, 
			float[] xPoints, float[] yPoints, float[] zPoints, 
			float[] rColours, float[] gColours, float[] bColours, float[] aColours, 
			int nPoints,
			float[] constantColour) {

		// Argument checking.
		assert xPoints.length >= nPoints : "AbstractPlot3DComponentView.drawPolygon():nPoints greater than x length.";
		assert yPoints.length >= nPoints : "AbstractPlot3DComponentView.drawPolygon():nPoints greater than y length.";
		assert yPoints.length >= nPoints : "AbstractPlot3DComponentView.drawPolygon():nPoints greater than y length.";

		// Checking for bad values: do not draw a polygon with Nan values.
		boolean allValuesGood = true;
		// A single non-finite coordinate skips the whole polygon without any error.
		for(int i= 0; i < nPoints && allValuesGood; i++){
			if(Float.isNaN(xPoints[i]) || Float.isInfinite(xPoints[i])
					||
					Float.isNaN(yPoints[i]) || Float.isInfinite(yPoints[i])
					||
					Float.isNaN(zPoints[i]) || Float.isInfinite(zPoints[i])){
				allValuesGood = false;
			}
		}

		if(allValuesGood){
			// Only GL_TRIANGLE_FAN, GL_LINE_LOOP and GL_LINE_STRIP are accepted. Anything else
			// throws IllegalArgumentException.
			if (	(primitive == GL.GL_TRIANGLE_FAN) || 
					(primitive == GL.GL_LINE_LOOP) ||
					(primitive == GL.GL_LINE_STRIP) ){
				if (xPoints != null && yPoints != null){
					if (xPoints.length >= nPoints && yPoints.length >= nPoints && zPoints.length >= nPoints){
						// Per-vertex colours need all four arrays. If any of them is null, the
						// constant colour is used instead.
						boolean isColoured = (rColours != null && gColours != null && bColours != null && aColours != null);
						if (!isColoured || (rColours.length >= nPoints && gColours.length >= nPoints && bColours.length >= nPoints && aColours.length >= nPoints)){
							// If no colour information is available, we use constant colour fill.
							if (!isColoured){
                                if (constantColour != null){
                                    // A four-element colour carries alpha. Three elements draw
                                    // opaque, since glColor3f sets alpha to 1.
                                    if(constantColour.length == 4){
                                        gl.glColor4f(constantColour[0], constantColour[1], constantColour[2], constantColour[3]);
                                    }
                                    else{
                                        gl.glColor3f(constantColour[0], constantColour[1], constantColour[2]);
                                    }
                                }
							}

							Plot3DCanvasView.testGLError(gl);
                            gl.glBegin(primitive);

							// Calculate the poly's normal.
							if (xPoints.length >= 3){
								PlotMatrixUtilities.Vector3 p0 = new PlotMatrixUtilities.Vector3(xPoints[0], yPoints[0], zPoints[0]);
								PlotMatrixUtilities.Vector3 p1 = new PlotMatrixUtilities.Vector3(xPoints[1], yPoints[1], zPoints[1]);
								PlotMatrixUtilities.Vector3 p2 = new PlotMatrixUtilities.Vector3(xPoints[2], yPoints[2], zPoints[2]);

								PlotMatrixUtilities.Vector3 cand1 = p1.copy();
								cand1.subtract(p0);
								PlotMatrixUtilities.Vector3 cand2 = p2.copy();
								cand2.subtract(p1);
								// One normal from (p1 - p0) x (p2 - p1) is set before the
								// vertices, so the whole polygon shades flat. Winding order
								// decides which way it faces.
								PlotMatrixUtilities.Vector3 normal = PlotMatrixUtilities.crossProduct(cand1,cand2);
								normal.normalize();
                                gl.glNormal3f(normal.value(0), normal.value(1), normal.value(2));
							}

							// Draw the polygon
							for (int i = 0; i < nPoints; i++){
								if (isColoured){
                                    gl.glColor4f(rColours[i], gColours[i], bColours[i], aColours[i]);
								}
                                gl.glVertex3f(xPoints[i], yPoints[i], zPoints[i]);
							}
                            gl.glEnd();

							Plot3DCanvasView.testGLError(gl);
						}else{
							throw new IllegalArgumentException("AbstractPlot3DComponent.drawPolygon:Colour arrays are not long enough for " + nPoints + " vertices.");
						}
					}else{ 
						throw new IllegalArgumentException("AbstractPlot3DComponent.drawPolygon:Coordinate arrays are not long enough for " + nPoints + " vertices.");
					}
				}else{
					throw new IllegalArgumentException("AbstractPlot3DComponent.drawPolygon:Must have X, Y and Z values");
				}
			}else{
				throw new IllegalArgumentException("AbstractPlot3DComponent.drawPolygon:Illegal value of GL primitive type");
			}
		}
	}

	/**
	 * Draw a polygon with filled sides.
	 * 
	 * @param gl
	 * @param xPoints
	 * @param yPoints
	 * @param zPoints
	 * @param rColours
	 * @param gColours
	 * @param bColours
	 * @param aColours
	 * @param nPoints
	 * @param constantColour
	 */
	protected static void fillPolygon(
			GL gl,
			float[] xPoints, float[] yPoints, float[] zPoints, 
			float[] rColours, float[] gColours, float[] bColours, float[] aColours, 
			int nPoints,
			float[] constantColour) {
		AbstractPlot3DComponentView.drawPolygon(gl, GL.GL_TRIANGLE_FAN,
				xPoints, yPoints, zPoints,
				rColours, gColours, bColours, aColours,
				nPoints, constantColour);
	}

	/**
	 * Draw a polygon with only outline.
	 * 
	 * @param gl
	 * @param xPoints
	 * @param yPoints
	 * @param zPoints
	 * @param rColours
	 * @param gColours
	 * @param bColours
	 * @param aColours
	 * @param nPoints
	 * @param constantColour
	 */
	protected static void outlinePolygon(
			GL gl,
			float[] xPoints, float[] yPoints, float[] zPoints, 
			float[] rColours, float[] gColours, float[] bColours, float[] aColours, 
			int nPoints,
			float[] constantColour) {
		AbstractPlot3DComponentView.drawPolygon(gl, GL.GL_LINE_LOOP,
				xPoints, yPoints, zPoints,
				rColours, gColours, bColours, aColours,
				nPoints, constantColour);
	}

	/**
	 * Draw a polyline.
	 * 
	 * @param gl
	 * @param xPoints
	 * @param yPoints
	 * @param zPoints
	 * @param rColours
	 * @param gColours
	 * @param bColours
	 * @param aColours
	 * @param nPoints
	 * @param constantColour
	 */
	protected static void drawLine(
			GL gl,
			float[] xPoints, float[] yPoints, float[] zPoints, 
			float[] rColours, float[] gColours, float[] bColours, float[] aColours, 
			int nPoints,
			float[] constantColour) {
		AbstractPlot3DComponentView.drawPolygon(gl, GL.GL_LINE_STRIP,
				xPoints, yPoints, zPoints,
				rColours, gColours, bColours, aColours, 
				nPoints, constantColour);
	}

	/**
	 * Get the symbol factory from the 3D canvas.
	 * 
	 * @return Symbol factory for the 3D canvas.
	 */
	protected Plot3DSymbolFactory getSymbolFactory() {
		WmiCompositeView canvasView = WmiViewSearcher.findFirstAncestor(this, WmiViewSearcher.matchModelTag(PlotModelTag.PLOT_3D_CANVAS));
		if (canvasView != null){
			return ((Plot3DCanvasView)canvasView).getSymbolFactory();
		}else{
			throw new IllegalPlotStructureException("No 3D canvas found");
		}
	}

	/**
	 * Draw the data points as symbols.
	 * 
	 * @param gl
	 * @param isHighlight
	 * @param toScreen
	 * @param sizeMultiply
	 * @param sizeAdd
	 */
	protected void drawPoints(GL gl, boolean isHighlight, float toScreen, float sizeMultiply, float sizeAdd) {
		if (this.glData != null){
			// Get the symbol factory from the canvas.
			Plot3DSymbolFactory factory = this.getSymbolFactory();
			if (factory != null){
				// Initialise symbol data. If no colours are available, use the
				// constant colour.
				float[] defaultColour = null;
				if (!isHighlight){
					defaultColour = this.getConstantColour();
					if (defaultColour != null){
                        gl.glColor3f(defaultColour[0], defaultColour[1], defaultColour[2]);
					}
				}

				// Go through every value in array and draw each point.
				for (int c = 0; c < this.glData.getStructureCount(); c++){
					int structValueCount = this.glData.getValueCount(c);
					for (int v = 0; v < structValueCount; v++){
						float x = this.glData.getXValueF(c, v);
						float y = this.glData.getYValueF(c, v);
						float z = this.glData.getZValueF(c, v);
						// Points outside plotGLExtents, or not finite, are skipped rather than
						// clamped.
						if(this.isInGLExtents(x, y, z)){
							// Set colour if appropriate.
							if (defaultColour == null && this.colourData != null && !isHighlight){
                                gl.glColor3f(this.colourData.getXValueF(c,v), this.colourData.getYValueF(c,v), this.colourData.getZValueF(c,v));
							}

							factory.drawSymbol(gl, x, y, z,
									this.modelAttributes.getSymbol(), 
									(int)(this.modelAttributes.getSymbolsize() * sizeMultiply + sizeAdd),
									toScreen);
						}
					}
				}

				Plot3DCanvasView.testGLError(gl);
			}
		}
	}

	/**
	 * Test to see if the point falls within the extents of the plot. The
	 * extents are specified in GL coordinates.
	 * 
	 * @return
	 */
	protected boolean isInGLExtents(float x, float y, float z) {
		// plotGLExtents is [minX, maxX, minY, maxY, minZ, maxZ] in GL units, set by layoutView.
		// The bounds are inclusive.
		boolean ret = true;
		// Check for bad values allocated to the point.
		if(Float.isNaN(x) || Float.isInfinite(x) || x < this.plotGLExtents[0] || x > this.plotGLExtents[1]){
			ret = false;
		}
		if(Float.isNaN(y) || Float.isInfinite(y) || y < this.plotGLExtents[2] || y > this.plotGLExtents[3]){
			ret = false;
		}
		if(Float.isNaN(z) || Float.isInfinite(z) || z < this.plotGLExtents[4] || z > this.plotGLExtents[5]){
			ret = false;
		}
		return ret;
	}

	/**
	 * Draw the points for the plot. Scale and offset are not used.
	 * 
	 * @param gl
	 */
	protected void drawPoints(GL gl, boolean isHighlight, float toScreen) {
		this.drawPoints(gl, isHighlight, toScreen, 1.0f, 0.0f);
	}

	/**
	 * Converts a Java AWT BufferedImage into an OpenGL ByteBuffer, for use
	 * as a texture.
	 * 
	 * @param image the BufferedImage. Do not modify this in another thread
	 * until the OpenGL call is complete. 
	 * @return The buffer in RGBA form.
	 */
	protected static ByteBuffer convertImageToBuffer(BufferedImage image){
		int width = image.getWidth();
		int height = image.getHeight();

		// Four bytes per pixel, in R, G, B, A order.
		ByteBuffer buffer = BufferUtil.newByteBuffer(width * height * 4);
		
		// Load the buffer in a flipped-y form.
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				// Rows are written bottom-up because OpenGL texture rows start at the bottom. For
				// a height of 3, buffer row 0 is image row 2.
				int rgb = image.getRGB(x,height - y - 1);
				
				byte r = (byte)((rgb>>16) & 0xFF);
				byte g = (byte)((rgb>>8) & 0xFF);
				byte b = (byte)(rgb & 0xFF);
				// getRGB returns packed ARGB, so alpha comes from the top byte and is written
				// last.
				byte a = (byte)((rgb>>24) & 0xFF);
				buffer.put(r).put(g).put(b).put(a);
			}
		}			
		
		// Rewound so the consumer reads from the first byte.
		buffer.rewind();
		return buffer;
	}
	
	/**
	 * Given a polygon with data and colour values (optionally) at each vertex,
     * build up a list of line segments describing the contour lines from 'levels'.
	 *
     * @param data The three dimensional coordinates of the polygon.
     * @param colourData The three dimensional colour values (as [0..1] RGB) of the polygon.
     * @param levels The list of zContours that must be calculated.
     * @param resultList A List<LineSegment3D> into which results will be added.
	 */
    protected void contourLinesOfPolygon(double[][] data,
        double[][] colourData,
		double[] levels,
        List<AbstractPlot3DComponentView.LineSegment3D> resultList) {
        // Treats data as a closed ring of vertices, each [x, y, z], and appends one segment per
        // level that cuts it. Levels must be ascending, because each level is searched only from
        // where the previous one left off. resultList is only added to, never cleared.
        assert resultList != null : "AbstractPlot3DComponentView.contourLinesOfPolygon must have a non-null list of segments.";
        assert data != null : "AbstractPlot3DComponentView.contourLinesOfPolygon must have a non-null polygon.";
        assert data.length > 2 : "AbstractPlot3DComponentView.contourLinesOfPolygon 'polygon' must have more than 2 vertices.";

        if (levels != null && levels.length != 0) {
            // Sanity test - make sure that the input data does not have NaN or infinite values in it.
            for (int v = 0; v < data.length; v++) {
                for (int d = 0; d < 3; d++) {
                    if (Double.isNaN(data[v][d]) || Double.isInfinite(data[v][d])) {
                        // One non-finite coordinate anywhere drops the whole polygon, so no
                        // segments are added for any level.
                        return;
                    }
                }
            }

            // Spread a pair of paddles on the left and right side of the manifold (in terms
            // of Z). Both paddles start at the lowest point (defined as the minimum Z).
            // We sweep up the plot by widening the paddles until they can no longer cross
            // the next level.
            int n = data.length;
			// Find first contour start point.
			int lowestIndex = 0;
			// The sweep starts from the lowest vertex. On a tie, the first one in ring order wins
			// because the comparison is strict.
			double lowestZ = Double.MAX_VALUE;
            for (int runner = 0; runner < n; runner++) {
                assert data[runner].length == 3 : "AbstractPlot3DComponentView.contourLinesOfPolygon 'polygon' must have a second dimension of 3.";
				if (data[runner][2] < lowestZ){
					lowestZ = data[runner][2];
					lowestIndex = runner;
				}
			}

            // The paddles extend from the first point (the infimum of the dataset), outwards.
            int leftArrow = lowestIndex;
            int rightArrow = lowestIndex;
            int leftArrowBack = leftArrow == 0 ? data.length - 1 : leftArrow - 1;
            // leftArrow still equals rightArrow here, so this is the successor of the lowest
            // vertex, wrapping from the last index to 0. leftArrowBack is its predecessor, with
            // the same wrap.
            int rightArrowFwd = leftArrow == data.length - 1 ? 0 : rightArrow + 1;

            // Generate the contour segments.
            int runner = 0;
            double[] left = new double[3];
            double[] right = new double[3];
            double[] leftColour = new double[3];
            double[] rightColour = new double[3];
            // runner indexes levels. Each pass moves each walker at most one vertex: the right one
            // forward, the left one backward. A level is consumed only once both edges next to the
            // walkers straddle it, so one level can take several passes.
            while (runner < levels.length){
                // Skip the levels below both paddles.
                while (runner < levels.length && levels[runner] < data[rightArrow][2] && levels[runner] < data[leftArrow][2]){
                    runner++;
                }

                // Break if we have exhausted the level list.
                if (runner >= levels.length){
                    break;
                }

				// Widen the paddles only as far as the first positive level edge
                if (data[rightArrowFwd][2] <= levels[runner]){
                    // Advances over vertices at or below the level. The wrap keeps both indices in
                    // 0..n-1.
                    rightArrow++;
                    rightArrowFwd = rightArrow + 1;
                    if (rightArrow >= data.length){
                        rightArrow -= data.length;
                    }
                    if (rightArrowFwd >= data.length){
                        rightArrowFwd -= data.length;
                    }
                }
                // If the paddles meet, then we have gone all the way around the manifold.
                if (leftArrowBack == rightArrow){
                    // The walkers have met, so every vertex is at or below the current level and
                    // no higher level can cut the polygon.
                    break;
                }
                // Widen the paddles only as far as the first negative level edge
                if (data[leftArrowBack][2] <= levels[runner]){
                    leftArrow--;
                    leftArrowBack = leftArrow - 1;
                    if (leftArrowBack < 0){
                        leftArrowBack += data.length;
                    }
                    if (leftArrow < 0){
                        leftArrow += data.length;
                    }
                }
                if (leftArrowBack == rightArrow){
                    break;
                }

                // Skip if we are out of the central range
                if (!(data[rightArrowFwd][2] >= levels[runner] && data[rightArrowFwd][2] > data[rightArrow][2] && data[leftArrowBack][2] >= levels[runner] && data[leftArrowBack][2] > data[leftArrow][2])) {
                    // runner is not advanced, so the same level is tried again once the walkers
                    // have moved further.
                    continue;
                }

                // Determine position along the left before and after position, and
                // position along the right before and after position. This level should
				// cut one edge on the left and one edge on the right.
                double leftWeight = (levels[runner] - data[leftArrow][2]) / (data[leftArrowBack][2] - data[leftArrow][2]);
                // Example: leftArrow z 1, leftArrowBack z 3 and level 2 give leftWeight
                // (2-1)/(3-1) = 0.5, the edge midpoint. For the right edge, rightArrow z 1 and
                // rightArrowFwd z 5 give rightWeight (2-5)/(1-5) = 0.75, so right z = 0.75*1 +
                // 0.25*5 = 2.
                double rightWeight = (levels[runner] - data[rightArrowFwd][2]) / (data[rightArrow][2] - data[rightArrowFwd][2]);
                assert leftWeight <= 1.0 && leftWeight >= 0.0 : "AbstractPlot3DComponentView.contourLinesOfPolygon 'before' weight error.";
                assert rightWeight <= 1.0 && rightWeight >= 0.0 : "AbstractPlot3DComponentView.contourLinesOfPolygon 'after' weight error.";

                for (int dimension = 0; dimension < 3; dimension++) {
                    // Find the left point (before, plus some weighting to "after")
                    left[dimension] = leftWeight * data[leftArrowBack][dimension] + (1 - leftWeight) * data[leftArrow][dimension];
                    // Find the right point (after, plus some weighting to "before")
                    right[dimension] = rightWeight * data[rightArrow][dimension] + (1 - rightWeight) * data[rightArrowFwd][dimension];

					// Similarly weight the colours, if they exist
                    if (colourData != null) {
                        // Colours use the same weights as the positions, so the colour at each cut
                        // matches its place along the edge.
                        leftColour[dimension] = leftWeight * colourData[leftArrowBack][dimension] + (1 - leftWeight) * colourData[leftArrow][dimension];
                        rightColour[dimension] = rightWeight * colourData[rightArrow][dimension] + (1 - rightWeight) * colourData[rightArrowFwd][dimension];
                    }
                }
                // Add the segment
                if (colourData != null) {
                    // left, right and the colour arrays are reused on every pass. LineSegment3D
                    // copies their values into its own fields, so later passes do not alter
                    // segments already added.
                    resultList.add(new AbstractPlot3DComponentView.LineSegment3D(left, right, leftColour, rightColour));
                } else {
                    resultList.add(new AbstractPlot3DComponentView.LineSegment3D(left, right));
                }
                runner++;
            }
        }
	}

    /**
     * Determine which rendering style should be used when drawing the given attribute set.
     *
     * @return The style for rendering.
	 * @throws WmiNoReadAccessException
     */
    protected int styleForThisComponent() throws WmiNoReadAccessException {
        // Reads the model's plot style directly, whereas display passes modelAttributes through
        // getActualStyle, which subclasses may remap.
        AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();
        PlotAttributeSet attributes = (PlotAttributeSet)model.getAttributesForRead();
        return PlotAttributeSet.PLOT_STYLE_KEY.getIntValue(attributes);
    }

    /**
     * Decode per-vertex or per-structure user-defined colours from the
	 * model's colour array.
	 *
     * @throws WmiNoReadAccessException, PlotException.
     */
    private GfxArray packUserColour() throws WmiNoReadAccessException, PlotException {
        GfxArray ret = null;
        try {
            // Get the number of structures and data points count.
            AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();
            PlotAttributeSet attributes = (PlotAttributeSet)model.getAttributesForRead();
            GfxArray queryData = model.getData();
            int nStruct = queryData.getStructureCount();
            float[][][] colour = new float[nStruct][][];
            int nData = 0;
            for (int i = 0; i < nStruct; i++){
                nData+= queryData.getValueCount(i);
            }

            // Map the colour array of the attributes onto the data structures.
            int[] colorList = attributes.getColorArray();
            int colorid = 0;
            // apply on a per vertex base?
            if (this.applyUserColourToVertex()) {
                for (int cs = 0; cs < nStruct; cs++) {
                    int vCount = queryData.getValueCount(cs);
                    float[] r = new float[vCount];
                    float[] g = new float[vCount];
                    float[] b = new float[vCount];
                    for (int v = 0; v < vCount; v++) {
                        int iColor = colorList[colorid];
                        colorid++;
                        // Example: 0x00FF80 gives (0.0, 1.0, 0.502).
                        r[v] = ((iColor >> 16) & 0xff) / 255.0f;
                        g[v] = ((iColor >> 8) & 0xff) / 255.0f;
                        b[v] = (iColor & 0xff) / 255.0f;
                    }

                    colour[cs] = new float[][]{r, g, b};
                }
            }
            else // apply on a per structure base
            {
                for (int cs = 0; cs < nStruct; cs++) {
                    int vCount = queryData.getValueCount(cs);
                    float[] r = new float[vCount];
                    float[] g = new float[vCount];
                    float[] b = new float[vCount];
                    int iColor = colorList[colorid];
                    colorid++;
                    float rc = ((iColor >> 16) & 0xff) / 255.0f;
                    float gc = ((iColor >> 8) & 0xff) / 255.0f;
                    float bc = (iColor & 0xff) / 255.0f;

                    for (int v = 0; v < vCount; v++) {
                        r[v] = rc;
                        g[v] = gc;
                        b[v] = bc;
                    }

                    colour[cs] = new float[][]{r, g, b};
                }
            }

            // A single structure uses the single-structure array form.
            if (nStruct == 1) {
                ret = GfxArrayFactory.createSingleStructureArrayF(colour[0], false);
            } else {
                ret = GfxArrayFactory.createMultiStructureArrayF(colour, new boolean[colour.length]);
            }
        }
        catch (RuntimeException e) {
            // A colour list too short for the data fails as an index error and is rethrown as a
            // PlotException.
            WmiErrorLog.log(e);
            throw new PlotException(e.getMessage());
        }

        return ret;
    }

    /**
     * Function to create colour data for the current plot style.
	 *
     * @return The GfxArray containing colour information for the plot
	 * @throws WmiNoReadAccessException
     */
    private GfxArray generateColourData() throws WmiNoReadAccessException {
		GfxArray colorArray= null;
        int shadingStyle = this.modelAttributes.getShadingscheme();
      
        try {
        	// For user-defined colour, we'll try to find the data colours.
            if (shadingStyle == GfxAttributeKeys.SHADING_USER_VALUE){
                colorArray= this.packUserColour();
            }
            else {
            	// For all other types of colouring, calculate the colours ourselves.
                AbstractPlotComponentModel model = (AbstractPlotComponentModel)this.getModel();
                GfxArray queryData = model.getData();
                if (queryData != null){
                    colorArray= this.computeColourDataFromData(queryData);
                }
            }
        }
        catch (PlotException e) {
            // A packing failure is logged and null is returned, leaving the component without
            // colour data.
            WmiErrorLog.log(e);
        }
        
        return colorArray;
	}

	/**
	 * Method to fill a GfxArray with colour values, calculated from the
	 * underlying data.
	 * 
	 * @return A GfxArray of (r,g,b) data, for use with OpenGL draw calls.
	 */
	private GfxArray computeColourDataFromData(GfxArray queryData) throws WmiNoReadAccessException {
		assert queryData != null: "Call getColorDataForRendering only when you have valid data.";

		// -----------------------------------------------------------
		// Pick colours from original data
		// -----------------------------------------------------------

        GfxArray colorArray= null;

        int shadingScheme = this.modelAttributes.getShadingscheme();
        if (shadingScheme == GfxAttributeKeys.SHADING_USER_VALUE){
            throw new UnsupportedOperationException("This method does not support custom shading. Consider to use packUserColour() instead.");
        }

		// Get FractionGfxData from attached view.
        AbstractPlotComponentModel model = (AbstractPlotComponentModel)getModel();
        Plot3DViewView viewView = (Plot3DViewView)this.findCanvasView().getView(PlotAttributeSet.VIEWNUMBER_KEY.getIntValue(model.getAttributesForRead()));
        // Fractions map each coordinate to [0,1] across the view, which is the range makeColor
        // expects.
        GfxArray fractionGfxData = viewView.fractionData(queryData);

        // Convert the colour information from (x,y,z):[0,1] form to (r,g,b):[0,1] form.
		int nStruct = fractionGfxData.getStructureCount();
        float[][][] colour = new float[nStruct][][];

		// Scheme 8 is coloured exactly like scheme 1.
		if (shadingScheme == GfxAttributeKeys.SHADING_DEFAULT_VALUE)
			shadingScheme = GfxAttributeKeys.SHADING_XYZ_VALUE;

		// Schemes outside 0..4 produce no colour array, and the method returns null.
		if (shadingScheme == GfxAttributeKeys.SHADING_XY_VALUE
				|| shadingScheme == GfxAttributeKeys.SHADING_XYZ_VALUE
				|| shadingScheme == GfxAttributeKeys.SHADING_Z_VALUE
				|| shadingScheme == GfxAttributeKeys.SHADING_Z_HUE_VALUE
				|| shadingScheme == GfxAttributeKeys.SHADING_Z_GREYSCALE_VALUE){
            float[] tempColour = new float[3];
			for(int cs = 0; cs < nStruct; cs++){

				int vCount = fractionGfxData.getValueCount(cs);

				float[] r = new float[vCount];
				float[] g = new float[vCount];
				float[] b = new float[vCount];
				for (int v = 0; v < vCount; v++){
					double x = fractionGfxData.getXValueD(cs, v);
					double y = fractionGfxData.getYValueD(cs, v);
					double z = fractionGfxData.getZValueD(cs, v);

					// If all values are good then draw this point. 
					if(!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(z)){
                        AbstractPlot3DComponentView.makeColor(x, y, z, shadingScheme, tempColour);
                        r[v] = tempColour[0];
                        g[v] = tempColour[1];
                        b[v] = tempColour[2];
					}else{
						// NaN coordinates give NaN colours, so every vertex keeps its place in the
						// arrays.
						r[v] = g[v] = b[v] = Float.NaN;
					}
				}

				colour[cs] = new float[][] {r, g, b};
			}

			if (nStruct == 1) {
				colorArray= GfxArrayFactory.createSingleStructureArrayF(colour[0], false);
			} else {
				colorArray= GfxArrayFactory.createMultiStructureArrayF(colour, new boolean[colour.length]);
			}
		}

        return colorArray;
	}

	/**
	 * Set up the material to reflect the light - if we want more than a flat
	 * shade.
	 * 
	 * @param glossiness The glossiness factor.
	 */
    protected void setupGlossiness(GL gl, float glossiness) {
		// Specular is half the glossiness, so 0.6 gives 0.3. Shininess is fixed at 10.
		float shineLevel = glossiness * 0.5f;
		float[] glossColour = {shineLevel, shineLevel, shineLevel, 1.0f};
		float[] glossy = {10};
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, glossColour, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, glossy, 0);
        Plot3DCanvasView.testGLError(gl);
    }

	/**
	 * Compute an (r,g,b) colour in [0..1] from fractional (x,y,z) coordinates
	 * for the given shading scheme.
	 */
	private static float[] makeColor(double x, double y, double z, int shadingScheme, float[] result) {
		// result is reused when it holds at least three values. Otherwise a new array is returned,
		// so callers must use the return value.
		if (result == null || result.length < 3) {
			result = new float[3];
		}
		float r;
		float g;
		float b;
		switch (shadingScheme) {
			case GfxAttributeKeys.SHADING_XY_VALUE:
				r = 220 / 255.0f;
				g = (float)(75.0 + 180.0 * x) / 255.0f;
				b = (float)(25.0 + 210.0 * y) / 255.0f;
				break;
			case GfxAttributeKeys.SHADING_XYZ_VALUE:
				// Example: a fraction of 0.5 gives (75 + 90) / 255, about 0.647. A fraction of 0
				// gives 75/255, about 0.29.
				r = (float)(75.0 + 180.0 * x) / 255.0f;
				g = (float)(75.0 + 180.0 * y) / 255.0f;
				b = (float)(75.0 + 180.0 * z) / 255.0f;
				break;
			case GfxAttributeKeys.SHADING_Z_VALUE:
				r = (float)(95.0 + 160.0 * z) / 255.0f;
				g = 0.0f;
				// The int cast truncates before dividing, so z = 0.5 gives 145/255.
				b = (int)(255.0 - 220.0 * z) / 255.0f;
				break;
			case GfxAttributeKeys.SHADING_Z_HUE_VALUE: {
				// Hue falls from 0.85 at z = 0 to 0 at z = 1.
				int rgb = Color.HSBtoRGB((float)(0.85f - z * 0.85f), 1.0f, 1.0f);
				r = ((rgb >> 16) & 0xFF) / 255.0f;
				g = ((rgb >> 8) & 0xFF) / 255.0f;
				b = (rgb & 0xFF) / 255.0f;
				break;
			}
			case GfxAttributeKeys.SHADING_Z_GREYSCALE_VALUE: {
				float grey = (float)z;
				r = grey;
				g = grey;
				b = grey;
				break;
			}
			default:
				throw new IllegalArgumentException("Plot3DRangeViewMapper.makeColor shading scheme is not recognised. ("
						+ shadingScheme + ")");
		}
		// Clamped to [0,1], so fractions outside that range saturate.
		result[0] = (float)Math.min(1.0, Math.max(0.0, r));
		result[1] = (float)Math.min(1.0, Math.max(0.0, g));
		result[2] = (float)Math.min(1.0, Math.max(0.0, b));
		return result;
	}
    

	/**
	 * Exposing the gfx data. Only return valid data if it won't be
	 * modified subsequently.
	 * 
	 * @return The transformed GfxArray.
     */
    public GfxArray getGLData() {
		// -----------------------------------------------------------
		// Expose the data.
		// -----------------------------------------------------------

		return this.glData;
	}

	/**
	 * Exposing the colour data. Only return valid data if it won't be
	 * modified subsequently.
	 * 
	 * @return The transformed colourData array.
     */
    public GfxArray getColourData() {
		// -----------------------------------------------------------
		// Expose the data.
		// -----------------------------------------------------------

		return this.colourData;
	}

	public GfxArray getContourGLData(){
		return this.contourGLData;
	}

	public GfxArray getContourData(){
		return this.contourData;
	}

	public GfxArray getContourColourData(){
		return this.contourColourData;
	}

	protected void splitLinesIfNeeded(){
	}

	// Package class - shape data with colours.
	static class Shape3D{
		private GfxArray data, colourData;

		Shape3D(GfxArray data, GfxArray colourData){
			this.data = data;
			this.colourData = colourData;
		}

		public GfxArray getData(){ return this.data; }
		public GfxArray getColourData(){ return this.colourData; }
	}

	// Line segment with optional colours at its end points.
	protected static class LineSegment3D{
		/**
		 * The colour fields stay 0 when hasColour is false.
		 */
		double x1, x2;
		double y1, y2;
		double z1, z2;

		double r1, r2;
	    double g1, g2;
	    double b1, b2;

		boolean hasColour;

		LineSegment3D(double[] first, double[] second){
			this.x1 = first[0]; this.y1 = first[1]; this.z1 = first[2];
			this.x2 = second[0]; this.y2 = second[1]; this.z2 = second[2];
			this.hasColour =  false;
		}

		LineSegment3D(double[] first, double[] second, double[] firstColour, double[] secondColour){
			this.x1 = first[0]; this.y1 = first[1]; this.z1 = first[2];
			this.x2 = second[0]; this.y2 = second[1]; this.z2 = second[2];
			this.r1 = firstColour[0]; this.g1 = firstColour[1]; this.b1 = firstColour[2];
			this.r2 = secondColour[0]; this.g2 = secondColour[1]; this.b2 = secondColour[2];
			this.hasColour = true;
		}

		boolean hasColour(){ return this.hasColour; }

		/**
		 * Each getter returns a new two-element array: first end point, then second.
		 */
		double[] getR(){ return new double[]{ this.r1, this.r2 }; }
		double[] getG(){ return new double[]{ this.g1, this.g2 }; }
		double[] getB(){ return new double[]{ this.b1, this.b2 }; }

		double[] getX(){ return new double[]{ this.x1, this.x2 }; }
		double[] getY(){ return new double[]{ this.y1, this.y2 }; }
		double[] getZ(){ return new double[]{ this.z1, this.z2 }; }
	}
    
    @Override
    public void release(){
		// GL calls are valid only on the OpenGL thread. Off it the list is not deleted, but the id
		// is still cleared so it is never reused.
		if(this.displayList >= 0){
			// Only delete the list on the OpenGL thread.
			if (this.displayGL != null
					&& Threading.isOpenGLThread() 
					&& this.displayGL.glIsList(this.displayList)){
                this.displayGL.glDeleteLists(this.displayList, 1);
			}
		}
		this.displayList = -1;
    }
}
