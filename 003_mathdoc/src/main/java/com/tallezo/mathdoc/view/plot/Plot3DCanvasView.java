package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.controller.plot.Plot2DTransformCommand;
import com.tallezo.mathdoc.controller.plot.PlotContextValueListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearch;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTableCellAttributeSet;
import com.tallezo.mathdoc.model.WmiTableCellModel;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.graphics.GfxDimension;
import com.tallezo.mathdoc.model.plot.Plot2DAnimationFrameModel;
import com.tallezo.mathdoc.model.plot.Plot3DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot3DCanvasAttributeSet;
import com.tallezo.mathdoc.model.plot.Plot3DCanvasModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTableCellView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Matrix3;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Matrix4;
import com.tallezo.mathdoc.view.plot.PlotMatrixUtilities.Vector3;
import com.tallezo.util.RuntimePlatform;
import com.sun.opengl.impl.GLDrawableFactoryImpl;
import com.sun.opengl.impl.GLDrawableImpl;
import com.sun.opengl.util.BufferUtil;
import com.sun.opengl.util.Screenshot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.media.opengl.DefaultGLCapabilitiesChooser;
import javax.media.opengl.GL;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLCapabilitiesChooser;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLException;
import javax.media.opengl.GLPbuffer;
import javax.media.opengl.glu.GLU;
import javax.swing.SwingUtilities;

public class Plot3DCanvasView extends AbstractPlotContainerView implements WmiContainerView, PlotCanvasView {

    
	public static final boolean FOG_ON = false; /// fog mode flag (off)

    
	// Maximum total width of plot (diagonal across cube)
    private static final double MAX_PLOT_WIDTH = Plot3DRangeViewMapper.VIEW_RANGE*Math.sqrt(3.0);

	// Factor for distorting FOV.
    private static final float FOV_FACTOR = 1.0f;

    // Resource keys of the messages shown when GL fails
	private static String[] glStaticExceptionMessages =
    {"Plot_GL_Unable", "Plot_GL_Upgrade", "Plot_GL_Help" };
    /**
     * Shared by all canvases; the message array is translated in place only once.
     */
    private static boolean exceptionTranslated = false;

	// This is set false if we are unable to use complex OpenGL drawing operations such as antialiasing
    private static Boolean useComplexDraw = null;

    /**
     * Pooled container currently rendering this view. GLDrawableContainer sets this to null when
     * it hands the container to another view, frees it or releases it.
     */
    private GLDrawableContainer drawableContainer = null;
    /**
     * Tri-state: null until the first draw decides from tryHardwareAcceleration and pbuffer
     * support.
     */
    private static Boolean accelerationEnabled = null;
    private static boolean tryHardwareAcceleration = true;

	// Information used for displaying GL exceptions
    private static final Font EXCEPTION_FONT =
    	new Font("Times New Roman", Font.PLAIN, 12);

    // 4 x 4 rotation matrix derived from the view 3D canvas attributes
    private Matrix4 rotation = null;

	// Temporary rotation matrix used before rotation is committed to the wmi attributes
	// By making this a separate matrix, most implementations will only need to reference the rotation matrix
    // to ensure consistency.
    private Matrix4 tempRotation = null;

    // Euler angles can be used to produce the rotation matrix, but currently there is no reason
    // to recalculate the rotation matrix from the angles.  This instead saves the angles for the
    // rotation matrix. Index 0 = theta, 1 = phi, 2 = psi. All angles in degrees. All 0 if there
    // is no rotation. Only updated whenever rotation is updated.
    private double[] eulerAngles = {0,0,0};

    // The translation matrix is updated whenever the data attribute changes to avoid
    // having to build the matrix during drawing.
    private Matrix4 translation = null;

	// Current axis locations, LOWLOW until they are calculated
	private AxisLocations xAxisLocation = AxisLocations.LOWLOW;
	private AxisLocations yAxisLocation = AxisLocations.LOWLOW;
	private AxisLocations zAxisLocation = AxisLocations.LOWLOW;

    /**
     * The order of these constants matters: getFurthestAxis uses the ordinals 0 to 3 of LOWLOW,
     * HIGHLOW, HIGHHIGH and LOWHIGH as indexes into its four face corners, and it never produces
     * ORIGIN (ordinal 4). Reordering or inserting constants changes which corner each value names.
     */
    public enum AxisLocations {
    	LOWLOW,
    	HIGHLOW,
		HIGHHIGH,
		LOWHIGH,
		ORIGIN
    };

    // Axis locations specified by the axis models (low, high or origin).
    // When non-null they override the calculated locations when the axes are drawn.
    private AxisLocations xSpecifiedAxisLocation = null;
	private AxisLocations ySpecifiedAxisLocation = null;
	private AxisLocations zSpecifiedAxisLocation = null;

	// Scale factor on data attribute
    private double scale = 1.0;

	// Viewpoint, from whence view is rendered (view point is taken to be origin)
	private double viewPoint = 0;

    // Field of view in degrees
    private float fieldOfView = 0.0f;

    private PlotMatrixUtilities.Matrix3  lightRotationMatrix = null;

    // Colour of light if there is parallel lighting
    private Color lightColour = null;
    private Color ambientColour    = null;

    private Plot3DSymbolFactory symbolFactory = new Plot3DSymbolFactory();

    // Set to true only while the view is actively changing, ie a mouse is dragging it
    // around to rotate, translate or scale the canvas.
    public boolean isTransforming = false;

    private static final boolean DEBUG = false;

    /**
     * Last selected view seen by draw(), used to detect selection changes.
     */
    private PlotView selectedView = null;

    private AbstractPlot3DComponentView.StipplePattern stipplePattern = null;
    /**
     * -1 means no line width override.
     */
    private float lineWidth = -1.0f;
    private Color backgroundColor = null;
    /**
     * Min/max pairs of x, y and z from the 3D view child. It is null when there is no such child,
     * which turns clipping off.
     */
    private float[] glExtents = null;


    public Plot3DCanvasView(WmiModel model, WmiMathDocumentView documentView){
		super(model, documentView);
    }

    /**
     * Renders the GL image, or the error text after any GL failure, then draws the active text
     * editors on top. The context push must be matched by the pop at the end.
     */
    public void draw(final Graphics g, WmiRenderPath context, Rectangle invalidRegion){

    	context.push(getHorizontalOffset(), getVerticalOffset());

        WmiMathDocumentView docView = getDocumentView();
        PlotView selectedView = null;
        WmiSelection dSelection = docView.getSelection();
        // Only a selection below this canvas counts; a view selected elsewhere is treated as no
        // selection.
        if (dSelection instanceof PlotSelection){
        	selectedView = ((PlotSelection)dSelection).getView();
        	if (selectedView != null){
	        	WmiView ancestorView = WmiViewSearcher.findFirstAncestor(selectedView, WmiViewSearcher.matchExactView(this));
	        	if (ancestorView != this){
	        		selectedView = null;
	        	}
        	}
        }


        // The cached image reflects the previous selection, so it is discarded whenever the
        // selected view changes, including to or from null.
        if (selectedView != this.selectedView){
        	this.selectedView = selectedView;
        	if (drawableContainer != null){
        		drawableContainer.invalidateCache();
        	}
        }

        // Nothing in this class clears glExceptionMessage, so after a failure this view keeps
        // showing the message.
        if(glExceptionMessage != null){
            drawExceptionMessage(g, context);
        }
        else {

          // Disabled hardware acceleration at runtime if flag is set.
          if (accelerationEnabled == null){
        	// Decided once for all canvases. setTryHardwareAcceleration resets it to null so that
        	// the next draw decides again.
        	if (tryHardwareAcceleration){
                accelerationEnabled = GLDrawableFactory.getFactory().canCreateGLPbuffer();
        	}
        	else {
        		accelerationEnabled = false;
        	}
          }

          // A larger buffer is kept and reused; only a too-small one is dropped here, and the old
          // container stays in the shared pool.
          if(drawableContainer != null &&
              (drawableContainer.getWidth() < width ||
              drawableContainer.getHeight() < height))
              {
            // Our backing buffer is too small. Free it so that we
            // will allocate a new one on the next draw call.
            drawableContainer.free(this);
            drawableContainer = null;
          }

          if(drawableContainer == null){
            try {
              drawableContainer = GLDrawableContainer.get(this);
            }
            catch(RuntimeException e) {
            	// A failed allocation becomes the error text, which is drawn just below and on
            	// later draws.
            	glExceptionMessage = e.getLocalizedMessage();
            	glExceptionClass = e.getClass().getSimpleName();
            }
          }

          if(glExceptionMessage != null){
            drawExceptionMessage(g, context);
          }
          else {
            try {
              if(drawableContainer != null){
                drawableContainer.draw((Graphics2D)g,
                               context.getHorizontalOffset(),
                               context.getVerticalOffset());
              }
                //draw all active text views on top of the canvas.
                drawActiveTextViews(g, context, invalidRegion);
            }
            catch(RuntimeException e)
      			{
      			  glExceptionMessage = e.getLocalizedMessage();
      			  glExceptionClass = e.getClass().getSimpleName();
      			}
        }
    }

      context.pop();
    }

    /**
     *  Iterate through the text views looking for child textviews.  If a child exists
     *  for a text view and that text view has an active edit, then that text view is drawn
     *
     *  Note, normally this is bad form.  In this case, it is unavoidable since the child views
     *  of the plot display list must be drawn with a GL context.  This fakes the normal draw routine
     */
    private void drawActiveTextViews(Graphics g, WmiRenderPath  context, Rectangle invalidRegion){
        Plot3DTextView textView;
        WmiView currentView;
        WmiModel model;
        WmiModelTag tag;
        int currentFrame = 0;
        // Only children of the current animation frame, static frames and 3D views are searched.
        PlotMainView mainView = (PlotMainView) getParentView();
        if (mainView != null){
            currentFrame = mainView.getCurrentFrameNumber();
        }
        boolean doneDrawing = false;
        for(int i = 0; i < this.getChildCount(); i++){
            currentView = this.getChild(i);
            if (currentView != null){
                model = currentView.getModel();
                if (model != null) {
                    tag = model.getTag();
                    // At most one active editor is drawn: the first one found in child order.
                    if ((tag == PlotModelTag.PLOT_2D_STATIC_FRAME) || 
                        ((tag == PlotModelTag.PLOT_2D_ANIMATION_FRAME) && 
                        (((Plot2DAnimationFrameModel)model).getFrameNumber() == currentFrame))){
                        Iterator childList = WmiViewSearcher.searchDepthFirstForward(currentView, WmiViewSearcher.matchViewClass(Plot3DTextView.class)).iterator();
                        while (childList.hasNext()){
                            textView = (Plot3DTextView) childList.next();
                            if (textView.hasActiveEdit()){
                                textView.draw(g, context, invalidRegion);
                                doneDrawing = true;
                                break;
                            }
                        }
                    }else if (tag == PlotModelTag.PLOT_3D_VIEW) {
                        Iterator childAxis = WmiViewSearcher.searchDepthFirstForward(currentView, WmiViewSearcher.matchViewClass(Plot3DAxisView.class)).iterator();
                        Plot3DAxisView axisView;
                        while (childAxis.hasNext()){
                            axisView = ((Plot3DAxisView) childAxis.next());
                            if (axisView.hasActiveEdit()){
                                axisView.draw(g, context, invalidRegion);
                                doneDrawing = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (doneDrawing){
                break;
            }
        }
    }

    /// GL errors handling
    private String glExceptionMessage = null;
    private String glExceptionClass = null;
    private void drawExceptionMessage(Graphics g,final WmiRenderPath context) {
    	if(glExceptionMessage != null) {

    		// The shared message keys are translated once for all canvases, entry by entry in
    		// place. Without the resource package, the keys themselves are shown.
    		if(!exceptionTranslated){
    			WmiResourcePackage rp =
    			WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.plot.resources.Plot");
                if (rp != null){
                    for(int i = 0; i < glStaticExceptionMessages.length; i++){
                        glStaticExceptionMessages[i] = rp.getStringForKey(glStaticExceptionMessages[i]);
                    }
                }
    			exceptionTranslated = true;
    		}

    		int x = context.getHorizontalOffset();
    		int y = context.getVerticalOffset();
    		WmiMathDocumentView view = this.getDocumentView();
            WmiRenderPath localContext = new WmiRenderPath(view);
    		// Lines are 20 pixels apart from the view origin: the three messages at 20, 40 and 60,
    		// the exception class at 80 and its message at 100.
    		for(int i = 0; i < glStaticExceptionMessages.length; i++) {
    			WmiTextLayout l = WmiTextLayout
    				.createTextLayout(glStaticExceptionMessages[i], EXCEPTION_FONT, view);
    			l.draw(g, x, y + (i + 1) * 20);
    		}
    		if(glExceptionClass != null){
    			WmiTextLayout l = WmiTextLayout
    				.createTextLayout(glExceptionClass, EXCEPTION_FONT, view);
    			l.draw(g, x, y +
                       (glStaticExceptionMessages.length+1) * 20);
    		}
    		WmiTextLayout l = WmiTextLayout
    			.createTextLayout(glExceptionMessage, EXCEPTION_FONT, view);
    		l.draw(g, x, y +
                   (glStaticExceptionMessages.length+2) * 20);

    	}
	}

    /* (non-Javadoc)
     *
     * Reacts to a repositioning of the view by recalculating the matrices that depend heavily on the layout
     *
     */
    public void layoutView() throws WmiNoReadAccessException{


        // Every child is sized to the canvas and invalidated before super.layoutView() lays them
        // out.
        for (int i = 0; i < this.length; i++) {
            WmiView view = this.getChild(i);
            if (view instanceof WmiPositionedView){
                ((WmiPositionedView)view).setWidth(width);
                ((WmiPositionedView)view).setHeight(height);
            }

            //do not propagate the layout further
            view.invalidate(LAYOUT_VALIDITY);
        }

        super.layoutView();
        Plot3DCanvasModel canvasModel = (Plot3DCanvasModel) this.getModel();
        PlotMainModel     mainModel = (PlotMainModel) canvasModel.getParent();

        if (canvasModel != null && mainModel != null){
            Plot3DCanvasAttributeSet attributes =
                (Plot3DCanvasAttributeSet) canvasModel.getAttributesForRead();

            PlotAttributeSet mainAttributes = (PlotAttributeSet) mainModel.getAttributesForRead();

            // A missing rotation attribute leaves rotation null and drawGL then uses
            // DEFAULT_ORIENTATION. The Euler angles below are taken from that same default, so
            // listeners see the orientation that is drawn.
            Matrix3 wmiRotation = (Matrix3)attributes.getAttribute(Plot3DCanvasAttributeSet.ROTATION_KEY);
            if (wmiRotation != null){
                rotation = new Matrix4(wmiRotation);
            }
            else {
                rotation = null;
            }
            updateEulerAngles(rotation != null ? rotation : new Matrix4(Plot3DCanvasAttributeSet.DEFAULT_ORIENTATION));

            // Show the user.
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    updateContextValues();
                }
            });
            Vector3 wmiTranslation = (Vector3)attributes.getAttribute(Plot3DCanvasAttributeSet.TRANSLATION_KEY);
            if (wmiTranslation != null){
                translation = PlotMatrixUtilities.translationMatrix(wmiTranslation);
            }
            else {
                translation = null;
            }

            // SCALING_SIZE_KEY and PROJECTION_KEY must hold Double values; both are unboxed
            // without a null check.
            this.scale = ((Double)attributes.getAttribute(Plot3DCanvasAttributeSet.SCALING_SIZE_KEY)).doubleValue();

            Object value = attributes.getAttribute(Plot3DCanvasAttributeSet.PROJECTION_KEY);
            double perspectiveDistance = ((Double) value).doubleValue();

            // Distance between origin and viewpoint, set so the plot takes up most of the canvas.
            this.viewPoint = computeViewingDistance(perspectiveDistance);

            // Field of view that fits half the maximum plot width at the viewing distance less 10.
            fieldOfView = (float) (Math.toDegrees(Math.atan((MAX_PLOT_WIDTH * 0.5) / (viewPoint + (-10)))*2)*FOV_FACTOR);

            // If FOV is explicitly set, use that instead.
            double fieldOfViewOverride = attributes.getFieldofview();
            // An explicit field of view replaces the computed one only when it is positive. The
            // computed value is twice the angle whose tangent is half MAX_PLOT_WIDTH over
            // viewPoint - 10; when half the width equals viewPoint - 10, it comes to 90 degrees.
            if (fieldOfViewOverride > 0.0d){
                this.fieldOfView = (float) fieldOfViewOverride;
            }

            updateCachedLightSettings(attributes);

            // Line style resolution: when both are inherited there is no override (null);
            // otherwise the canvas's own style wins, and failing that the main plot's style is
            // used, always with the canvas's line thickness.
            if (attributes.isInherited(GfxAttributeKeys.LINESTYLE_KEY)  &&
                mainAttributes.isInherited(GfxAttributeKeys.LINESTYLE_KEY)){
                this.stipplePattern = null;
            }
            else if (!attributes.isInherited(GfxAttributeKeys.LINESTYLE_KEY)){
                this.stipplePattern = AbstractPlot3DComponentView.createStipplePattern(attributes.getLinestyle(), attributes.getLinethickness()) ;
            }
            else {
                this.stipplePattern = AbstractPlot3DComponentView.createStipplePattern(mainAttributes.getLinestyle(), attributes.getLinethickness()) ;
            }

            if (attributes.isInherited(GfxAttributeKeys.LINETHICKNESS_KEY)  &&
                mainAttributes.isInherited(GfxAttributeKeys.LINETHICKNESS_KEY)){
                // -1 is the no-override value tested in drawGLContents.
                this.lineWidth = -1;
            }
            else if (!attributes.isInherited(GfxAttributeKeys.LINETHICKNESS_KEY)){
                this.lineWidth = attributes.getLinethickness();
            }
            else {
                this.lineWidth = mainAttributes.getLinethickness();
            }

            //
            // Get the background color (if any) from the enclosing table cell (if there is one)
            //
            WmiTableCellView enclosingTableCell = (WmiTableCellView)WmiViewSearcher.findFirstAncestor(this,
                                                                        WmiViewSearcher.matchViewClass(WmiTableCellView.class));

            if (enclosingTableCell != null) {

                Color cellBackgroundColor =
                    ((WmiTableCellAttributeSet) ((WmiTableCellModel)enclosingTableCell.getModel()).getAttributesForRead()).getFillColor();
                // The fill colour of an enclosing table cell becomes the GL clear colour; outside
                // a cell, drawGL clears to white.
                backgroundColor = cellBackgroundColor;
            }
            else {
                backgroundColor = null;
            }

            // getView ignores its argument and returns the first child whose model is a 3D view.
            Plot3DViewView viewView = (Plot3DViewView)this.getView(0);
            if (viewView != null){
                // glExtents holds min/max pairs for x, y and z at indexes 0-1, 2-3 and 4-5,
                // matching the clip planes in drawGLContents.
                this.glExtents = viewView.getScaledGLExtents();
                // If the x, y, or z have the same max and min we add some small delta.
                // This prevents any rounding errors from happenening when we try to calculate clipping planes
                for (int i = 0; i < 6; i+=2){
                    // Example: a flat z range of 2 to 2 is widened in place to 1.999 to 2.001.
                    if (glExtents[i + 1] - glExtents[i] < 0.001){
                        glExtents[i] -= 0.001;
                        glExtents[i+1] += 0.001;
                    }
                }
            }
            else {
                glExtents = null;
            }

        }

        // Refreshed on every layout, so a changed axis location takes effect on the next draw.
        updateSpecifiedAxisLocations();


        // Need to recalculate canvas image
        if (drawableContainer != null) {
          drawableContainer.invalidateCache();
        }
    }

    /**
     * Computes the location of each of the tick axes from the rotation of the canvas.
     *
     * @param rotation  The rotation of the canvas.
     */
    private void calculateTickAxes(PlotMatrixUtilities.Matrix3 rotation) {

        // Unit vectors of the three axes, rotated into screen coordinates.
        PlotMatrixUtilities.Vector3 xAxisVector = new PlotMatrixUtilities.Vector3(1, 0, 0);
        PlotMatrixUtilities.Vector3 yAxisVector = new PlotMatrixUtilities.Vector3(0, 1, 0);
        PlotMatrixUtilities.Vector3 zAxisVector = new PlotMatrixUtilities.Vector3(0, 0, 1);

        // The rotation passed in is the data rotation only. drawGL applies its fixed -90 degree
        // turn about z separately, so these vectors do not include it.
        xAxisVector.preMultiply(rotation);
        yAxisVector.preMultiply(rotation);
        zAxisVector.preMultiply(rotation);

        // Ratio of the second to the first screen component of each rotated axis.

        float xRatio = Math.abs(xAxisVector.value(1))/ Math.abs(xAxisVector.value(0));
        // Example: a rotated x axis of (0.9, 0.3, z) gives xRatio 0.333. A zero first component
        // gives +infinity, and both components zero gives 0/0 = NaN, handled below.
        float yRatio = Math.abs(yAxisVector.value(1))/ Math.abs(yAxisVector.value(0));
        float zRatio = Math.abs(zAxisVector.value(1))/ Math.abs(zAxisVector.value(0));

        // Treating NaN as +infinity keeps that axis out of the smallest-ratio choices below.
        if (Float.isNaN(xRatio)){
            xRatio = Float.POSITIVE_INFINITY;
        }
        if (Float.isNaN(yRatio)){
            yRatio = Float.POSITIVE_INFINITY;
        }
        if (Float.isNaN(zRatio)){
            zRatio = Float.POSITIVE_INFINITY;
        }


        // Determines which of the x, y or z axis will be orthogonal to the screen.
        GfxDimension facingScreen = null;

        // Determines which axis is most parallel to the screen.
        GfxDimension lyingFlatOnScreen = null;

        // A ratio less than 0.5 indicates a clear choice.
        if (xRatio < 0.5f && xRatio < 2f*yRatio && xRatio < 2f*zRatio ){
            // An axis qualifies only with a ratio below 0.5 that is also under twice each other
            // ratio. For instance, x = 0.3 loses to y = 0.1 because 0.3 is not below 0.2. Axes are
            // tested in x, y, z order.
            facingScreen = GfxDimension.X_DIMENSION;
        }
        else if (yRatio < 0.5f && yRatio < 2f*xRatio && yRatio < 2f*zRatio ){
            facingScreen = GfxDimension.Y_DIMENSION;
        }
        else if (zRatio < 0.5f && zRatio < 2f*yRatio && zRatio < 2f*xRatio ){
            facingScreen = GfxDimension.Z_DIMENSION;
        }
        // If none stands out, but one ratio is large and the others are small, that axis lies flat on the screen
        else if (xRatio > 2f && yRatio < 0.9f && zRatio < 0.9f){
            // These branches are reached only when no ratio qualified above. One ratio above 2
            // with both others under 0.9 sets lyingFlatOnScreen instead of facingScreen.
            lyingFlatOnScreen = GfxDimension.X_DIMENSION;
        }
        else if (yRatio > 2f && xRatio < 0.9f && zRatio < 0.9f){
            lyingFlatOnScreen = GfxDimension.Y_DIMENSION;
        }
        else if (zRatio > 2f && yRatio < 0.9f && xRatio < 0.9f){
            lyingFlatOnScreen = GfxDimension.Z_DIMENSION;
        }
        // Otherwise choose the smallest ratio
        else if (xRatio <= yRatio && xRatio <= zRatio){
            // Fallback: the smallest ratio wins, ties going to x, then y. Exactly one of
            // facingScreen and lyingFlatOnScreen is set after this chain, so one branch below
            // always assigns.
            facingScreen = GfxDimension.X_DIMENSION;
        }
        else if (yRatio <= xRatio && yRatio <= zRatio){
            facingScreen = GfxDimension.Y_DIMENSION;
        }
        else {
            facingScreen = GfxDimension.Z_DIMENSION;
        }

        // Corners of the unit bounding cube.

        PlotMatrixUtilities.Vector3[] vertices = {
            new PlotMatrixUtilities.Vector3(0,0,0),
            new PlotMatrixUtilities.Vector3(1,0,0),
            new PlotMatrixUtilities.Vector3(1,1,0),
            new PlotMatrixUtilities.Vector3(0,1,0),
            new PlotMatrixUtilities.Vector3(0,0,1),
            new PlotMatrixUtilities.Vector3(1,0,1),
            new PlotMatrixUtilities.Vector3(1,1,1),
            new PlotMatrixUtilities.Vector3(0,1,1)
        };

        // Vertex order is fixed: getFurthestAxis indexes this array by position (0 = origin, 1 =
        // (1,0,0), 3 = (0,1,0), 4 = (0,0,1) and so on), so it must not be reordered.
        for (PlotMatrixUtilities.Vector3 vertex: vertices){
            vertex.preMultiply(rotation);
        }

        final GfxDimension X_FACE = GfxDimension.X_DIMENSION;
        final GfxDimension Y_FACE = GfxDimension.Y_DIMENSION;
        final GfxDimension Z_FACE = GfxDimension.Z_DIMENSION;

        // Get the location for each axis based on the projection
        if (facingScreen == GfxDimension.X_DIMENSION){
            xAxisLocation = getFurthestAxis(vertices, X_FACE, Y_FACE, false, false);
            // The sign of the rotated axis's first component decides whether the other two axes
            // look for the maximum or the minimum projection.
            boolean minYvalueOnLeft = xAxisVector.value(0) > 0;
            yAxisLocation = getFurthestAxis(vertices, Y_FACE, X_FACE, true, minYvalueOnLeft);
            zAxisLocation = getFurthestAxis(vertices, Z_FACE, X_FACE, true, minYvalueOnLeft);
        }
        else if (facingScreen == GfxDimension.Y_DIMENSION){
            yAxisLocation = getFurthestAxis(vertices, Y_FACE, Y_FACE, false, false);
            boolean minXvalueOnLeft = yAxisVector.value(0) > 0;
            xAxisLocation = getFurthestAxis(vertices, X_FACE, Y_FACE, true, minXvalueOnLeft);
            zAxisLocation = getFurthestAxis(vertices, Z_FACE, Y_FACE, true, minXvalueOnLeft);
        }
        else if (facingScreen == GfxDimension.Z_DIMENSION){
            zAxisLocation = getFurthestAxis(vertices, Z_FACE, Y_FACE, false, false);
            boolean minXvalueOnLeft = zAxisVector.value(0) > 0;
            yAxisLocation = getFurthestAxis(vertices, Y_FACE, Z_FACE, true, minXvalueOnLeft);
            xAxisLocation = getFurthestAxis(vertices, X_FACE, Z_FACE, true, minXvalueOnLeft);
        }
        else if (lyingFlatOnScreen == GfxDimension.X_DIMENSION){
            xAxisLocation = getFurthestAxis(vertices, X_FACE, X_FACE, false, true);
            boolean minYvalueOnLeft = xAxisVector.value(1) < 0;
            yAxisLocation = getFurthestAxis(vertices, Y_FACE, X_FACE, true, minYvalueOnLeft);
            zAxisLocation = getFurthestAxis(vertices, Z_FACE, X_FACE, true, minYvalueOnLeft);
        }
        else if (lyingFlatOnScreen == GfxDimension.Y_DIMENSION){
            yAxisLocation = getFurthestAxis(vertices, Y_FACE, X_FACE, false, false);
            boolean minXvalueOnLeft = yAxisVector.value(1) < 0;
            xAxisLocation = getFurthestAxis(vertices, X_FACE, Y_FACE, true, minXvalueOnLeft);
            zAxisLocation = getFurthestAxis(vertices, Z_FACE, Y_FACE, true, minXvalueOnLeft);
        }
        else if (lyingFlatOnScreen == GfxDimension.Z_DIMENSION){
            zAxisLocation = getFurthestAxis(vertices, Z_FACE, X_FACE, false, false);
            boolean minXvalueOnLeft = zAxisVector.value(1) < 0;
            yAxisLocation = getFurthestAxis(vertices, Y_FACE, Z_FACE, true, minXvalueOnLeft);
            xAxisLocation = getFurthestAxis(vertices, X_FACE, Z_FACE, true, minXvalueOnLeft);
        }

        // Specified axis locations override the calculated ones.
        if (xSpecifiedAxisLocation != null){
            // Locations from updateSpecifiedAxisLocations win, and they can only be LOWLOW,
            // HIGHHIGH or ORIGIN.
            xAxisLocation = xSpecifiedAxisLocation;
        }
        if (ySpecifiedAxisLocation != null){
            yAxisLocation = ySpecifiedAxisLocation;
        }
        if (zSpecifiedAxisLocation != null){
            zAxisLocation = zSpecifiedAxisLocation;
        }
    }

    /**
     * Determines which corner of a face of the rotated cube has the smallest (or largest)
     * projection onto a direction in the screen plane.
     *
     * @param cornerCoords The rotated coordinates of the 8 corners of the cube.
     * @param orientation The axis whose face corners are considered.
     * @param inPlaneComponent The axis giving the projection direction.
     * @param alreadyExists Whether the direction is taken from the rotated cube edge rather than a unit vector.
     * @param lookingForMax Whether or not we are looking for the corner with the largest projection.
     */
    private AxisLocations getFurthestAxis(
        PlotMatrixUtilities.Vector3[] cornerCoords,
        GfxDimension orientation,
        GfxDimension inPlaneComponent,
        boolean alreadyExists,
        boolean lookingForMax) {
        // Returned as null if no corner wins the comparisons below.
        AxisLocations furthest = null;

        // Assigned from cornerCoords on the basis of the orientation value.
        // Assumes the coordinates arrive in this order:
        // (0,0,0) =  0
        // (1,0,0) = 1
        // (1,1,0) = 2
        // (0,1,0) = 3
        // (0,0,1) = 4
        // (1,0,1) = 5
        // (1,1,1) = 6
        // (0,1,1) = 7
        PlotMatrixUtilities.Vector3[] faceCoords = new PlotMatrixUtilities.Vector3[4];

        // These numbers assume the cornerCoords are given in the order described above.
        if (orientation == GfxDimension.X_DIMENSION){
            faceCoords[0] = cornerCoords[0];
            faceCoords[1] = cornerCoords[3];
            faceCoords[2] = cornerCoords[7];
            faceCoords[3] = cornerCoords[4];
        }
        else if (orientation == GfxDimension.Y_DIMENSION){
            faceCoords[0] = cornerCoords[0];
            faceCoords[1] = cornerCoords[4];
            faceCoords[2] = cornerCoords[5];
            faceCoords[3] = cornerCoords[1];
        }
        else if (orientation == GfxDimension.Z_DIMENSION){
            faceCoords[0] = cornerCoords[0];
            faceCoords[1] = cornerCoords[1];
            faceCoords[2] = cornerCoords[2];
            faceCoords[3] = cornerCoords[3];
        }

        // Project the face corners onto the screen plane.
        for (PlotMatrixUtilities.Vector3 coord:faceCoords){
            float[] newVector = coord.getFloat();
            newVector[2] = 0;
            coord = new PlotMatrixUtilities.Vector3(newVector);
        }

        PlotMatrixUtilities.Vector3 axis;

        // Get the direction we are going to project onto.
        if (!alreadyExists){
            // Unit vector along inPlaneComponent; for example, Y gives (0, 1, 0).
            float[] defaultDirection = {0,0,0};
            defaultDirection[inPlaneComponent.getIndex()] = 1.0f;
            axis = new PlotMatrixUtilities.Vector3(defaultDirection);
        }
        else {
            // Since the points are ordered in a rectangular fashion, the direction from
            // one corner to the next should represent the desired axis.
            if(inPlaneComponent == GfxDimension.X_DIMENSION){
                // Edge from corner 0 to corner 1, 3 or 4 of the rotated cube, that is, the rotated
                // x, y or z unit edge. This relies on the vertex order built in calculateTickAxes.
                axis = cornerCoords[1].clone();
                axis.subtract(cornerCoords[0]);
            }
            else if(inPlaneComponent == GfxDimension.Y_DIMENSION){
                axis = cornerCoords[3].clone();
                axis.subtract(cornerCoords[0]);
            }
            else{
                axis = cornerCoords[4].clone();
                axis.subtract(cornerCoords[0]);
            }
        }

        // Project the direction onto the screen plane
        float[] axisComponents = axis.getFloat();
        // Zeroing the third component projects the direction onto the screen plane, so only the
        // first two components affect the dot products.
        axisComponents[2] = 0;
        axis = new PlotMatrixUtilities.Vector3(axisComponents);

        // Starts at +infinity when looking for the minimum and at -infinity for the maximum, so
        // the first finite dot product replaces it.
        double  smallestDotProduct = Double.POSITIVE_INFINITY;
        if (lookingForMax){
            smallestDotProduct = Double.NEGATIVE_INFINITY;
        }

        double dotProduct;

        // Find the corner with the largest or smallest dot product of the coordinates defining the face
        // and the direction.

        for (AxisLocations point : AxisLocations.values()){
            // Only ordinals below 4 take part, so ORIGIN is skipped. The four corners are compared
            // in enum order with strict comparisons, so on a tie the earlier corner is kept.
            if (point.ordinal() < faceCoords.length){
                dotProduct = PlotMatrixUtilities.dotProduct(faceCoords[point.ordinal()], axis);

                if ((Double.isNaN(smallestDotProduct)) ||
                    (lookingForMax && (dotProduct > smallestDotProduct)) ||
                    (!lookingForMax && (dotProduct < smallestDotProduct))){

                    furthest = point;
                    smallestDotProduct = dotProduct;
                }

            }
        }
        return furthest;
    }

    /*
     *
     * Draws the whole canvas, we know that we will use the whole canvas to draw everything within it.
     * Also that we will clear the whole canvas at every redraw.  So we clear and redraw whole canvas,
     * not just what canvas changes.
     */
    private void drawGL(GLDrawable  glDrawable,
                        GL gl, Point2D pickPoint, IntBuffer hitRecord) {
      // Failures here are recorded in the exception fields rather than rethrown. Once
      // glExceptionMessage is set, draw() shows the message instead of the plot.
      try{
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_COLOR_MATERIAL);
        gl.glEnable(GL.GL_BLEND);
        gl.glEnable(GL.GL_NORMALIZE);

        // The drawable can be larger than the view when a pooled container is reused, and GL puts
        // row 0 at the bottom. The viewport set below therefore covers the top rows of the buffer,
        // which become the top-left of the image read back, the part draw() clips to. Example: a
        // 600-high buffer for a 400-high view gives a viewport starting at y = 200.
        GLU glu = new GLU();

        // for compatibility with java 2d, which has the (0,0) at the upper left and (width, height) as the lower right, we need to make (0,0) the lower left
        gl.glViewport(0, glDrawable.getHeight()-getHeight(), getWidth(), getHeight());

        // Both matrices start from identity on every render; the pick matrix, gluPerspective and
        // gluLookAt all multiply onto them.
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glLoadIdentity();

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Setup for selection
        if(pickPoint != null) {
          assert hitRecord != null :
            "Plot3DCanvasView.drawGL():pickPoint is not null but hitRecord is null.";
 
          // The buffer is reused across picks, so clearing resets position and limit before GL
          // writes hit records into it.
          hitRecord.clear();
          // Select picking must be initialized before we do anything else.
          gl.glSelectBuffer(HIT_RECORD_STACK_SIZE, hitRecord);
          gl.glRenderMode(GL.GL_SELECT);
          gl.glMatrixMode(GL.GL_PROJECTION);

          int[] viewportDims = new int[4];
          gl.glGetIntegerv(GL.GL_VIEWPORT, viewportDims, 0);
          // GL window y runs upward from the bottom of the viewport, hence the flip: with viewport
          // y 200 and height 400, a pick at y 50 becomes 550. The pick region is 3 by 3 pixels
          // around that point.
          glu.gluPickMatrix(pickPoint.getX(),
                            viewportDims[3]+viewportDims[1] - pickPoint.getY(), 
                            PICK_REGION_SIZE, PICK_REGION_SIZE, viewportDims, 0);
          gl.glMatrixMode(GL.GL_MODELVIEW);

        }
        else {
          // Enable alpha blending.
          gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
          //Shade Models ... There are two: GL_SMOOTH and GL_FLAT.
          //GL_FLAT: this shade model simply picks the last color used in the image
          // and uses this single color for all patches in the image. In subtle
          //situations, this can have a negative visual side-effect .
          //GL_SMOOTH: uses interpolated values for each region in the image.
          gl.glShadeModel(GL.GL_SMOOTH);

          if (backgroundColor != null) {
              gl.glClearColor(backgroundColor.getRed()/255f, backgroundColor.getGreen()/255f, backgroundColor.getBlue()/255f, 1.0f);
          }
          else {
              gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
          }
           
          setLighting(gl, getUserLightSettings());
        }

        // Clears the whole drawable, not only the viewport. The cached image in
        // GLDrawableContainer is what avoids repeated renders.
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        // This must come after the projection reset and the pick matrix. setViewpoint multiplies
        // its perspective onto the projection matrix, so the pick matrix stays in front of it.
        setViewpoint(gl, glu);
        // Translation is applied before the fixed turn and the data rotation, so it moves the plot
        // along screen x and y rather than along the rotated data axes.
        if(translation != null) {
          gl.glMultMatrixf(translation.getFloat(), 0);
        }
        // rotate -90 degrees about the z axis
        gl.glRotated(-90.0, 0.0, 0.0, 1.0);

        // Search for the rotation of the currently selected frame
        int currentFrame =
        	this.findPlotView().getCurrentFrameNumber();
        // The first animation-frame child with the current frame number can supply an extra
        // rotation; static frames never do.
        PlotMatrixUtilities.Matrix4 frameRotationMatrix = null;
        //Get the rotation matrix from the current frame, if any
        for (int i = 0, size=getChildCount(); i < size; i++){
            WmiView nextView = this.getChild(i);
            WmiModel nextModel = nextView.getModel();

            if(nextModel.getTag() == PlotModelTag.PLOT_2D_ANIMATION_FRAME &&
                ((Plot2DAnimationFrameModel)(nextModel)).getFrameNumber() == currentFrame &&
                nextView instanceof Plot2DStaticFrameView){

                PlotMatrixUtilities.Matrix3 ViewRotationMatrix = ((Plot2DStaticFrameView)nextView).getRotation();

                if (ViewRotationMatrix != null){
                    frameRotationMatrix = new PlotMatrixUtilities.Matrix4(ViewRotationMatrix);
                }

                break;
            }
        }

        // Combine the saved rotation, any uncommitted rotation and the frame rotation.
        PlotMatrixUtilities.Matrix4 rotationMatrix = new PlotMatrixUtilities.Matrix4();
        // The composition order is committed rotation, then the uncommitted mouse rotation, then
        // the frame rotation. With a frame rotation and no committed rotation, the identity is
        // used and is stored in the rotation field. Without a frame rotation, DEFAULT_ORIENTATION
        // is used and the field stays null.
        if (frameRotationMatrix != null){
            // Include both the saved and any uncommitted rotations
            if (this.rotation == null){
                this.rotation = new PlotMatrixUtilities.Matrix4();
            }
            rotationMatrix.postMultiply(this.rotation);
            if (tempRotation != null){
                rotationMatrix.postMultiply(tempRotation);
            }
            rotationMatrix.postMultiply(frameRotationMatrix);
        }
        else {
            if (this.rotation == null){
                rotationMatrix.postMultiply(new PlotMatrixUtilities.Matrix4(Plot3DCanvasAttributeSet.DEFAULT_ORIENTATION.clone()));
            }
            else {
                rotationMatrix.postMultiply(this.rotation);
            }
            if (tempRotation != null){
                rotationMatrix.postMultiply(tempRotation);
            }
        }

        gl.glMultMatrixf(rotationMatrix.getFloat(), 0);

        // Scale is applied last, about the data origin, after the rotation.
        gl.glScaled(scale, scale, scale);

        // The rotation handed down excludes the fixed -90 degree turn about z, which was applied
        // separately above.
        drawGLContents(gl, pickPoint != null, PlotMatrixUtilities.getRotationComponent(rotationMatrix));

        gl.glFlush();

        // Throws GLException for any error other than GL_INVALID_OPERATION. That skips the
        // Euler-angle update below and lands in the GLException handler.
        testGLError(gl);
        // Reset context based on changes in orientation.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                updateEulerAngles(rotationMatrix);
                updateContextValues();
            }
        });

        // Handle exceptions gracefully
          } catch(GLException e) {
            glExceptionClass = "GLException";
            glExceptionMessage = e.getLocalizedMessage();
          }catch (UnsatisfiedLinkError f){
            glExceptionClass = "UnsatisfiedLinkError";
            glStaticExceptionMessages[1] = "Plot_GL_Install";
            if (exceptionTranslated){
                WmiResourcePackage rp =
                    WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.plot.resources.Plot");
                if (rp != null){
                    glStaticExceptionMessages[1] = rp.getStringForKey(glStaticExceptionMessages[1]);
                }
            }
            glExceptionMessage = f.getLocalizedMessage();
          }catch(RuntimeException g) {
            glExceptionClass = g.getClass().getSimpleName();
            glExceptionMessage = g.getLocalizedMessage();
          }
          // Drains errors left by the draw, so the next testGLError on this context, for example
          // in drawSelection, does not report them.
          int glError = gl.glGetError();
          while (glError != GL.GL_NO_ERROR) {
            // GL_INVALID_OPERATION is not reported
            if (glError != GL.GL_INVALID_OPERATION) {
                System.out.println("GL Error found:" + glError);
            }
            glError = gl.glGetError();
          }
      }

    private void drawGLContents(GL gl, boolean isSelecting, final PlotMatrixUtilities.Matrix3 rotationMatrix){
        // The first time we come in we should do complex draw test
        testComplexDraw();

        // Enable any user specified linestyle defaults
        boolean lineStyleChanged = false;
        // A lineWidth of -1 and a null stipplePattern both mean no canvas-level override.
        if(stipplePattern != null || this.lineWidth != -1) {
          lineStyleChanged = true;
          gl.glPushAttrib(GL.GL_LINE_BIT);
          
          if (stipplePattern != null){
          	gl.glEnable(GL.GL_LINE_STIPPLE);
          	gl.glLineStipple(stipplePattern.multiplier, stipplePattern.pattern);
          }
          if (this.lineWidth != -1){
              gl.glLineWidth(this.lineWidth);
          }
        }

        // Antialiasing is only used when complex drawing is supported.
        boolean doAntiAlias = PlotMainView.isAntialiasingOn();
        // useComplexDraw is tri-state: it is null until testComplexDraw decides, and null counts
        // as off.
        if (!isSelecting && doAntiAlias && useComplexDraw != null &&useComplexDraw ){
            gl.glEnable(GL.GL_LINE_SMOOTH);
            gl.glEnable(GL.GL_POINT_SMOOTH);
        }

        // Alpha testing is only used when complex drawing is supported.
        if (!isSelecting && useComplexDraw != null && useComplexDraw){
            gl.glEnable(GL.GL_ALPHA_TEST);
        }
        else {
            // With alpha testing disabled, the glAlphaFunc calls below have no effect. Selection
            // passes and non-complex drawing therefore render every fragment.
            gl.glDisable(GL.GL_ALPHA_TEST);
        }

      int currentFrame = 0;
      PlotMainView mainView = (PlotMainView) getParentView();

      // Only the children of the current animation frame are drawn
      if (mainView != null){
      	currentFrame = mainView.getCurrentFrameNumber();
      }
      
      // Determine axis orientations and location based on the rotation matrix.  Only if we 
      // are drawing this instance of the canvas rather than drawning for selection purposes.
      if (!isSelecting){
          // Axis locations are recomputed only for visible draws; a selection pass reuses the ones
          // from the last draw.
          calculateTickAxes(rotationMatrix);
      }
    
      // Draw everything
      ArrayList<Plot3DAxisView> axisViews = new ArrayList<Plot3DAxisView>();
      ArrayList<Plot3DComponentView> clippedOpaqueViews = new ArrayList<Plot3DComponentView>();
      ArrayList<Plot3DComponentView> clippedSemitransparentViews = new ArrayList<Plot3DComponentView>();
      ArrayList<Plot3DComponentView> opaqueViews = new ArrayList<Plot3DComponentView>();
      ArrayList<Plot3DComponentView> semitransparentViews = new ArrayList<Plot3DComponentView>();
      ArrayList<Plot3DComponentView> billboardViews = new ArrayList<Plot3DComponentView>();

      // Lines are kept separate so they can be drawn in their own passes.
      ArrayList<Plot3DComponentView> lineViews = new ArrayList<Plot3DComponentView>();

      // Components of the current animation frame, of static frames and of 3D views are sorted
      // into draw groups; other children contribute nothing.
      for (int i = 0; i < this.getChildCount(); i++) {
          WmiView view = this.getChild(i);
          WmiModel model = view.getModel();

          if (model != null){
            WmiModelTag tag = model.getTag();

              // Check to see if we are in the current frame for animations
              if ((tag == PlotModelTag.PLOT_2D_STATIC_FRAME) ||
                  (tag == PlotModelTag.PLOT_3D_VIEW) ||
                  ((tag == PlotModelTag.PLOT_2D_ANIMATION_FRAME) &&
                   (((Plot2DAnimationFrameModel)model).getFrameNumber() == currentFrame))){

                  Iterator  iterator =  WmiViewSearcher.searchDepthFirstForward(view, WmiViewSearcher.matchViewClass(Plot3DComponentView.class)).iterator();
                  while (iterator.hasNext()){
                      Plot3DComponentView componentView = (Plot3DComponentView) iterator.next();
                      Plot3DComponentView.TransparencyType transparencyType = componentView.getTransparencyType();
                      
                      // AXIS components must be Plot3DAxisView instances, or this cast throws.
                      if ( transparencyType == Plot3DComponentView.TransparencyType.AXIS){
                          axisViews.add((Plot3DAxisView) componentView);
                      }
                      else if (transparencyType == Plot3DComponentView.TransparencyType.BILLBOARD){
                          billboardViews.add(componentView);
                      }
                      else if ( transparencyType == Plot3DComponentView.TransparencyType.LINE){
                          lineViews.add(componentView);
                      }
                      else if ( transparencyType == Plot3DComponentView.TransparencyType.SEMITRANSPARENT){
                          if(componentView.useClipping()){
                            clippedSemitransparentViews.add(componentView);
                          }
                          else{
                            semitransparentViews.add(componentView);
                          }
                      }
                      else if ( transparencyType == Plot3DComponentView.TransparencyType.OPAQUE ||
                            transparencyType == Plot3DComponentView.TransparencyType.LINE ){
                          if(componentView.useClipping()){
                            clippedOpaqueViews.add(componentView);
                          }
                          else{
                            opaqueViews.add(componentView);
                          }
                      }
                  }
              }
          }
      }

      // The larger of the view's width and height in pixels, passed to every component.
      float dim = Math.max(this.width, this.height);

      boolean clipping = (this.glExtents != null);
      double[] clippingEq;
      // A clip plane keeps points where a*x + b*y + c*z + d >= 0, and GL transforms it by the
      // current modelview. The planes are therefore fixed in data coordinates, after the rotation
      // and scale in drawGL. Example: a z maximum of 5 gives -z + 5.005 >= 0, which keeps z up to
      // 5.005. The planes are defined here but only enabled around the clipped groups.
      if(clipping){
        // The planes are scaled by 1.001 to avoid pixel loss at the corners
        clippingEq = new double[] {0, 0,-1, glExtents[5]*1.001};
        gl.glClipPlane(GL.GL_CLIP_PLANE0, clippingEq, 0); // Near
        clippingEq = new double[] {0, 0, 1,-glExtents[4]*1.001};
        gl.glClipPlane(GL.GL_CLIP_PLANE1, clippingEq, 0); // Far
        clippingEq = new double[] {1, 0, 0, -glExtents[0]*1.001};
        gl.glClipPlane(GL.GL_CLIP_PLANE2, clippingEq, 0); // Right
        clippingEq = new double[] {-1, 0, 0, glExtents[1]*1.001};
        gl.glClipPlane(GL.GL_CLIP_PLANE3, clippingEq, 0); // Left
        clippingEq = new double[] {0, -1, 0,glExtents[3]*1.001};
        gl.glClipPlane(GL.GL_CLIP_PLANE4, clippingEq, 0); // Top
        clippingEq = new double[] {0, 1, 0,-glExtents[2]*1.001};
        gl.glClipPlane(GL.GL_CLIP_PLANE5, clippingEq, 0); // Bottom
      }

      // Store the current depth and color buffer state.
      gl.glPushAttrib(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
      
      // forget any previous ticklabel bounds for these axes
      for (Plot3DAxisView axisView : axisViews){
    	  // Tick label bounds are rebuilt during this draw, so stale bounds from the previous
    	  // orientation are discarded first.
    	  axisView.clearTicklabelBounds();
      }
            
      // With complex drawing, draw everything twice: first with the depth mask on, then off
  	  if (!isSelecting && useComplexDraw != null &&useComplexDraw){
        // Complex drawing uses two passes. The first pass writes depth, and alpha testing lets
        // through only nearly opaque fragments (alpha above 0.95, or above 0.5 for lines and
        // billboards), so those occlude correctly.
        gl.glDepthMask(true);
        // GL_ALWAYS lets every fragment of the labels behind the plot through.
        gl.glAlphaFunc(GL.GL_ALWAYS, 0.95f);
        // Ticklabels that are behind all things.
        for (Plot3DAxisView axisView : axisViews){
              axisView.displayBehind(gl);
        }
        gl.glAlphaFunc(GL.GL_GREATER, 0.95f);

        //Set up the clipping surfaces
        if(clipping){
          enableClipping(gl);
        }
        for (Plot3DComponentView view: clippedOpaqueViews){
              view.display(gl, dim, isTransforming);
        }

        gl.glAlphaFunc(GL.GL_GREATER, 0.5f);
        for (Plot3DComponentView view: lineViews){
              view.display(gl,dim,isTransforming);
        }

        if(clipping) { disableClipping(gl); }
        
        gl.glAlphaFunc(GL.GL_GREATER, 0.95f);
        // Opaque components
        for (Plot3DComponentView view: opaqueViews){
              view.display(gl, dim, isTransforming);
        }
        // Billboards
        gl.glAlphaFunc(GL.GL_GREATER, 0.5f);
        
        for (Plot3DComponentView view: billboardViews){        	
          view.display(gl,dim,isTransforming);
        }

        // Tick axes, including labels and title.
        for (Plot3DAxisView  axisView: axisViews){
              axisView.display(gl, dim, isTransforming);
        }

        // Second pass without writing to the depth buffer.
        gl.glAlphaFunc(GL.GL_ALWAYS, 0.95f);
        // The second pass draws everything again without writing depth, blending the remaining
        // translucent fragments over the first pass. Semitransparent components are drawn only in
        // this pass, so they never hide each other through the depth buffer.
        gl.glDepthMask(false);
        
        if(clipping) { enableClipping(gl); }
        for (Plot3DComponentView view: clippedOpaqueViews){
        	view.display(gl, dim, isTransforming);
        }
        for (Plot3DComponentView view: clippedSemitransparentViews){
        	view.display(gl, dim, isTransforming);
        }

        // Draw lines
        gl.glAlphaFunc(GL.GL_ALWAYS, 0.5f);
        for (Plot3DComponentView view: lineViews){
              view.display(gl,dim,isTransforming);
        }
        
        if(clipping) { disableClipping(gl); }

        gl.glAlphaFunc(GL.GL_ALWAYS, 0.95f);
        // Opaque components
        for (Plot3DComponentView view: opaqueViews){
              view.display(gl, dim, isTransforming);
        }

        for (Plot3DComponentView view: semitransparentViews){
              view.display(gl, dim, isTransforming);
        }
        
        gl.glAlphaFunc(GL.GL_ALWAYS, 0.5f);
        for (Plot3DComponentView  view: billboardViews){
	          view.display(gl, dim, isTransforming);
        }
        

        // Tick axes, including labels and title.
        for (Plot3DAxisView  axisView: axisViews){
              axisView.display(gl, dim, isTransforming);
        }

        gl.glDepthMask(true);
    }
    else {
        // Without complex drawing there is a single pass with depth writes on. Behind-labels and
        // tick axes are left out of selection drawing.
        gl.glAlphaFunc(GL.GL_ALWAYS, 0.95f);
        if (!isSelecting){
            // Ticklabels that are behind all things.
            for (Plot3DAxisView axisView : axisViews){
                  axisView.displayBehind(gl);
            }
        }

        //Set up the clipping surfaces
        if(clipping){
          enableClipping(gl);
        }

       for (Plot3DComponentView component: clippedOpaqueViews){
           component.display(gl, dim, isTransforming);
       }

       for (Plot3DComponentView component: clippedSemitransparentViews){
           component.display(gl, dim, isTransforming);
       }

        if(clipping) { disableClipping(gl); }
       
        gl.glAlphaFunc(GL.GL_GREATER, 0.50f);
        for (Plot3DComponentView view: billboardViews){
             view.display(gl,dim,isTransforming);
        }

        gl.glAlphaFunc(GL.GL_ALWAYS, 0.95f);
        // Lines
        for (Plot3DComponentView  view: lineViews){
              view.display(gl,dim,isTransforming);
        }

        // Opaque components
        for (Plot3DComponentView view: opaqueViews){
              view.display(gl, dim, isTransforming);
        }

        // Semitransparent components
        for (Plot3DComponentView view: semitransparentViews){
              view.display(gl, dim, isTransforming);
        }

        if (!isSelecting){
            // Tick axes, including labels and title.
            for (Plot3DAxisView view: axisViews){
                  view.display(gl, dim, isTransforming);
            }
        }
    }

        // Pops the colour and depth buffer state pushed before the passes, which also restores the
        // depth mask and the alpha function.
        gl.glPopAttrib();

        // Restore stippling state
        if(lineStyleChanged)  {
          // Pops the line state pushed at the top of this method; it must come after the pop above
          // to keep the attribute stack balanced.
          gl.glPopAttrib();
        }
    }

    private static void disableClipping(GL gl){
        gl.glDisable(GL.GL_CLIP_PLANE0); // Near
        gl.glDisable(GL.GL_CLIP_PLANE1); // Far
        gl.glDisable(GL.GL_CLIP_PLANE2); // Right
        gl.glDisable(GL.GL_CLIP_PLANE3); // Left
        gl.glDisable(GL.GL_CLIP_PLANE4); // Top
        gl.glDisable(GL.GL_CLIP_PLANE5); // Bottom
    }

    private void enableClipping(GL gl){
        gl.glEnable(GL.GL_CLIP_PLANE0); // Near
        gl.glEnable(GL.GL_CLIP_PLANE1); // Far
        gl.glEnable(GL.GL_CLIP_PLANE2); // Right
        gl.glEnable(GL.GL_CLIP_PLANE3); // Left
        gl.glEnable(GL.GL_CLIP_PLANE4); // Top
        gl.glEnable(GL.GL_CLIP_PLANE5); // Bottom
    }

    /**
     * Freeing is deferred to the event thread, where GLDrawableContainer.free asserts it runs.
     */
    public void release(){
    	super.release();
    	if (symbolFactory != null){
    		symbolFactory.release();
    		symbolFactory = null;
    	}

        if (this.drawableContainer != null){
            final GLDrawableContainer fDrawer = drawableContainer;
            SwingUtilities.invokeLater(new Runnable(){
               public void run(){ fDrawer.free(Plot3DCanvasView.this); }
            });
        }
    }

	/**
	 * The index is not consulted.
	 */
	public PlotViewView getView(int index) {
		for(int i = 0, size=getChildCount(); i < size; i++) {
			WmiView view = getChild(i);
			if(view.getModel().getTag() == PlotModelTag.PLOT_3D_VIEW)
				return (PlotViewView)view;
		}
		return null;
	}

    /**
     * Finds the plot3D view object in the canvas that is nearest to the viewer at the given
     * screen location.
     *
     * @param pickPoint - location to pick
     * @param tol - pick tolerance (unused)
     *
     * @return the plot3D view object that is hit nearest to the viewer at the point.
     */
    public PlotView findObjectForSelection(Point2D pickPoint, float tol) {
        
        PlotView view = null;

      	// A pick can come before the first draw, so a container is fetched here if needed.
      	if(drawableContainer == null) {
      		drawableContainer = GLDrawableContainer.get(this);
      	}

        int numHits;
        IntBuffer hitRecord =
          BufferUtil.newIntBuffer(HIT_RECORD_STACK_SIZE);
        // Sometimes we get caught in a timing hole where this is called before gl is set up, in this case just ignore
        try{
            // glRenderMode returns a negative count when the 1024-int buffer overflows, and the
            // loop below then reads nothing.
            numHits = drawableContainer.drawSelection(pickPoint, hitRecord);
        }catch(NullPointerException ex){
            numHits = 0;
        }
        hitRecord.rewind();

        int  nearestIndex = -1;
        float nearest = 0;
        // Each record is read as four ints: name count, minimum depth, maximum depth and one name.
        // This assumes exactly one name per hit; a record with more names would misalign the
        // records after it.
        for (int i = 0; i < numHits; ++i) {
          // number of names in the hit record
          hitRecord.get();
          // GL stores depth as an unsigned 32-bit value, so it is masked into a long to stay
          // non-negative.
          long minZ = hitRecord.get() & 0xffffffffL;
          // maxZ is not useful for our purposes.
          hitRecord.get();
          // Dividing by 0x7fffffff rather than 0xffffffff gives values from 0 to about 2. Only
          // comparisons are made, so the scale does not matter.
          float hitDepth = ((float)minZ)/((float)0x7fffffff);
          // The name of the selectable object that was hit
          int name = hitRecord.get();
          //do the same thing with a pickbuffer that we do with the zbuffer, in which the item with lowest z is closest
          if (i == 0 || hitDepth < nearest) {
            nearest = hitDepth;
            nearestIndex = name;
          }
        }

        // nearestIndex stays -1 when nothing was hit. The identity manager is reset right after
        // the lookup, once per pick.
        view = Plot3DSelectionIdentityManager.getInstance().identify(nearestIndex);
        Plot3DSelectionIdentityManager.getInstance().reset();
        return view;
    }

   /* whether or not this object has a 2D rollover view
    * @return false, there are currently no 2D rollover views in 3D plots
    */
    public boolean hasRolloverView(){
    	return false;
    }

    public void drawRolloverView(java.awt.Graphics2D g, WmiRenderPath context){
    }

   /**
    * Gets the bounds for a given manipulation range, in our case the whole view bounds
    * @param range the range identifier, ignored
    *
    * @return the bounding rectangle for the canvas
    */
    public Rectangle2D getPixelRangeBounds(int range) {
        return this.getBounds();
    }

    private List<PlotContextValueListener> listenerList = new ArrayList<PlotContextValueListener>();
    public void addContextValueListener(PlotContextValueListener listener){
        // The list is locked because updateContextValues also runs from invokeLater tasks. Adding
        // the same listener twice is ignored.
        synchronized(listenerList){
       		if (!listenerList.contains(listener)){
       			listenerList.add(listener);
       		}
        }

       	// Pushes the current Euler angles to every listener, not only the new one.
       	updateContextValues();
    }

    public void removeContextValueListener(PlotContextValueListener listener){
        synchronized(listenerList){
	        if (listenerList.contains(listener)){
	           listenerList.remove(listener);
	        }
        }
    }

    public Plot3DSymbolFactory getSymbolFactory(){
    	if (symbolFactory == null){
    		this.symbolFactory = new Plot3DSymbolFactory();
    	}

    	return symbolFactory;
    }


    public void onMouseClicked(MouseEvent e) {
        updateContextValues();
    }

    public void onMouseDragged(MouseEvent e) {
    }

    public void onMouseExited(MouseEvent e) {
    }

    public void onMouseMoved(MouseEvent e) {
        updateCursor();
        updateContextValues();
        e.consume();
    }

    public void onMousePressed(MouseEvent e) {
    }

    public void onMouseReleased(MouseEvent e) {
    }

    public void setFocus(boolean focussed) {
    }

    public void firePointProbeEvent(MouseEvent e){
    }

    /**
     * The point is a mouse displacement, and scale is multiplied by 1 - 4*dy/height. For example,
     * dy = 10 on a 400-pixel canvas gives 0.9 and dy = -50 gives 1.5; the result is capped at
     * 3000. Without commit only the view and its cached image change; with commit the scale is
     * written to the model and the document is updated.
     */
    public void scaleCanvasByMouse(Point point, boolean commit, String commitLabel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        //Get a scale factor proportional to the mouse movement and apply it to the existing scale.
        scale *= 1.0 - 4.0 * point.y/(double)height;
        // Maximum plot scale
        scale = Math.min(scale, 3000.0);
        changeOrientation();
        this.isTransforming = true;
        if (drawableContainer != null) {
            drawableContainer.invalidateCache();
        }

        WmiMathDocumentView docView = getDocumentView();
        if(docView != null){
          // The absolute offset is cached for the whole drag and cleared on commit.
          if(absoluteOffset == null){
            absoluteOffset = WmiViewUtil.getAbsoluteOffset(this);
          }
          docView.repaint(absoluteOffset.x, absoluteOffset.y, width, height);
        }

        if (commit){
            PlotModel model = (PlotModel)this.getModel();
            model.addAttributeAndPropagate(Plot3DCanvasAttributeSet.SCALING_SIZE_KEY, scale);
            try {
                model.getDocument().update(commitLabel);
            } catch (WmiNoUpdateAccessException ex) {
                WmiErrorLog.log(ex);
            }
            isTransforming = false;  
            absoluteOffset = null;
        }
    }

    // A new translation matrix is generated for every access.
    
    public void translateCanvasByMouse(Point point, boolean commit, String commitLabel)
    	throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Converts pixels to view units so that the shorter canvas side spans MAX_PLOT_WIDTH.
        // Screen y grows downward, hence the negated y.
        double scaleFactor = MAX_PLOT_WIDTH / Math.min(width, height);
        Matrix4 matrix = PlotMatrixUtilities.translationMatrix(scaleFactor*point.x, -scaleFactor*point.y, 0);

        changeOrientation();
        // translation is created and multiplied under the view's lock.
        synchronized(this) {
        	if(translation == null){
        		translation = new Matrix4();
        	}
        	translation.postMultiply(matrix);
        }

        isTransforming = true;
        if (drawableContainer != null){
            drawableContainer.invalidateCache();
        }

        WmiMathDocumentView docView = getDocumentView();
	
        if(docView != null){
          if(absoluteOffset == null){
            absoluteOffset = WmiViewUtil.getAbsoluteOffset(this);
          }
          docView.repaint(absoluteOffset.x, absoluteOffset.y, width, height);
        }
        
        // Committed as a translation vector extracted from the accumulated matrix.
        if (commit && translation != null){
        	PlotModel model = (PlotModel)this.getModel();
            Vector3 aVec = PlotMatrixUtilities.getTranslationVector(translation);
            model.addAttributeAndPropagate(Plot3DCanvasAttributeSet.TRANSLATION_KEY, aVec);
            try {
            	model.getDocument().update(commitLabel);
            } catch (WmiNoUpdateAccessException ex) {
                WmiErrorLog.log(ex);
            }
        	isTransforming = false;  
            absoluteOffset = null;
        }
    }

    public void rotateCanvasByMouse(Point p1, Point p2, 
                                    boolean commit,
                                    String commitLabel)
      throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Convert the coordinates to coordinates relative to the canvas centre.
        Point start = new Point(p1.x - width/2, height/2 - p1.y);
        Point end   = new Point(p2.x - width/2, height/2 - p2.y);
        // Get the differential in the x and y, then convert that to a rotation.
        Point diff = new Point(end.x - start.x, end.y - start.y);
        // A zero movement adds no rotation but still repaints and, on commit, applies the pending
        // rotation.
        if(diff.x != 0 || diff.y != 0) {
          changeOrientation();
          // Flip the x differential so it is rotating in same direction as what we expect to be moving
          Matrix3 mouseMotionRotationMatrix =
            rotationFromMouseMove(start.x, start.y,
                                        (-1)*diff.x, diff.y,
                                        (float)Math.sqrt(width*width+height*height), 4.0f);
          Matrix4 matrix4 = new Matrix4(mouseMotionRotationMatrix);
            // Mouse rotations accumulate in tempRotation during a drag; the committed rotation
            // changes only on commit.
            if (tempRotation == null) {
                tempRotation = matrix4;
            }
            else {
                tempRotation.postMultiply(matrix4);
            }
        }
        isTransforming = true;
        if (drawableContainer != null) {
            drawableContainer.invalidateCache();
        }
        WmiMathDocumentView docView = getDocumentView();
        if(docView != null){
          if(absoluteOffset == null){
            absoluteOffset = WmiViewUtil.getAbsoluteOffset(this);
          }
          docView.repaint(absoluteOffset.x, absoluteOffset.y, width, height);
        }
        if (commit){
            if (tempRotation != null){
                PlotModel model = (PlotModel)getModel();
                // The pending rotation is folded into the committed one, starting from
                // DEFAULT_ORIENTATION if there was none, and written as the 3x3 rotation
                // attribute.
                if (rotation == null){
                    rotation = new Matrix4(Plot3DCanvasAttributeSet.DEFAULT_ORIENTATION.clone());
                }
                rotation.postMultiply(tempRotation);
                tempRotation = null;
                Matrix3 rotationComponent = PlotMatrixUtilities.getRotationComponent(rotation);
                model.addAttribute(Plot3DCanvasAttributeSet.ROTATION_KEY, rotationComponent);
                try {
                    model.getDocument().update(commitLabel);
                } catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                }
            }
            isTransforming = false;
            absoluteOffset = null;
        }
    }

    /**
     * Finds a rotation matrix which represents the angle that would be viewed by "drag" of a mouse
     * over the surface of a sphere, given an offset point for the starting point at which the mouse was
     * clicked, a mouse motion vector which determines the direction of the pointer, and the radius of the sphere.
     *
     * @param x, y       - The location on the sphere which was first clicked.
     * @param dx, dy     - The mouse motion vector.
     * @param radius     - The radius of the sphere.
     * @param m          - A value to multiply the rotation by.
     * @return a 3x3 rotation matrix representing the given 3D rotation of the sphere as a result of the
     *         mouse motion vector.
     */
    public static Matrix3 rotationFromMouseMove(int x, int y,
                                                      int dx, int dy,
                                                      float radius, float m) {

      if(dx == 0 && dy == 0) {
        // No rotation to apply
        return new Matrix3();
      }

        // Treats the canvas as a sphere: (x, y) is the start point relative to the centre and (dx,
        // dy) is the motion.
        float sum, diff, phi, theta;

        //Work with the mouse coordinate system.
        sum = (float)Math.atan2(y, x);
        //Avoid aliasing
        if (sum < 0){
            // sum is the polar angle of the start point, moved into [0, 2π).
            sum += Math.PI*2.0;
        }

        diff = (float)(- Math.atan2(dy, dx))-sum;
        //Avoid aliasing
        if (diff < 0){
            diff += Math.PI*2.0;
        }

        // theta is the tilt of the start point on the sphere. A point farther out than radius
        // makes the asin argument exceed 1, giving NaN, and theta then falls back to 1.
        theta = (float)Math.asin(Math.sqrt((double)x*x +(double)y*y)/radius);
        // Avoid infinite values
        if (Float.isNaN(theta) || Float.isInfinite(theta)){ theta = 1;};
        phi   = diff;

        float x0 = (float)(-1.0 * Math.cos(theta) * Math.cos(phi +sum));
        float y0 = (float)(-1.0 * Math.cos(theta) * Math.sin(phi +sum));
        float z0 = (float)(Math.sin(theta) * Math.sin(phi));

        // The turn is proportional to the drag length: radius 500, a 50-pixel move and m = 4 give
        // 4*50/500 = 0.4, about an axis built from theta and the motion direction.
        return PlotMatrixUtilities.rotationMatrix(
            x0, y0, z0, m*Math.sqrt((double)dy*dy + (double)dx*dx)/radius);
    }

    /**
     * Looks first at the text views of the current frame, then at the label containers of the axes
     * in the first 3D view. Returns null if none contains the point.
     */
    public G2DDrawingContainerView findEditableTextView(Point mousePosition){
        Point relativePosition = (Point) mousePosition.clone();
        G2DDrawingContainerView textContainer = null;
        for (int i = 0; i < this.getChildCount(); i++){
            WmiView child = this.getChild(i);
            if (child.getModel() != null &&
                 (child.getModel().getTag() == PlotModelTag.PLOT_2D_STATIC_FRAME ||
                 (child.getModel().getTag() == PlotModelTag.PLOT_2D_ANIMATION_FRAME &&
                 ((Plot2DAnimationFrameModel)child.getModel()).getFrameNumber() == findPlotView().getCurrentFrameNumber()))){
                for (int j = 0; j < ((WmiCompositeView) child).getChildCount(); j++){
                    WmiView grandChild = ((WmiCompositeView) child).getChild(j);
                    if (grandChild instanceof Plot3DTextView){
                        Plot3DTextView textView = (Plot3DTextView) grandChild;
                        if (textView.getChildCount() > 0){
                            WmiView textView2D = textView.getChild(0);
                            if (textView.getBounds().contains(relativePosition) && (textView2D instanceof G2DDrawingContainerView)){
                                textContainer = (G2DDrawingContainerView)  textView2D;
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (textContainer == null){
            Plot3DViewView childview = (Plot3DViewView)this.getView(0);
            WmiView  child;
            for (int i = 0; i < childview.getChildCount(); i++){
                child = childview.getChild(i);
                if (child.getModel() != null && (child.getModel() instanceof Plot3DAxisModel)){
                    Plot3DAxisView axisView = (Plot3DAxisView) child;
                    // Axis children are positioned relative to their axis view, so the point is
                    // shifted into that frame and shifted back afterwards.
                    relativePosition.translate(-axisView.getHorizontalOffset(), -axisView.getVerticalOffset());
                    for (int j = 0; j < axisView.getChildCount(); j++){
                        child = axisView.getChild(j);
                        if (((WmiPositionedView)child).getBounds().contains(relativePosition) && (child instanceof G2DDrawingContainerView)){
                            textContainer = (G2DDrawingContainerView) child;
                            break;
                        }
                    }
                relativePosition.translate(axisView.getHorizontalOffset(), axisView.getVerticalOffset());
                }
            }
        }
    return textContainer;
    }

    /**
     * Returns true only when the main plot's mouse mode maps to a cursor.
     */
    public boolean updateCursor() {
        Cursor editCursor = null;

        PlotMainView mainView = findPlotView();
        boolean retVal = false;
        if (mainView != null) {
            editCursor = Plot2DTransformCommand.getCursor(((PlotMainModel)mainView.getModel()).getMouseMode().ordinal());
            if (editCursor != null){
                setCursor(editCursor);
                retVal = true;
            }
        }
        return retVal;
    }

    /// Maps the projection attribute to the distance between the viewpoint and the origin.
    public static double computeViewingDistance(double projectionDistance)
    {
        // The mapping is piecewise linear and continuous: 0 gives 20, 0.75 gives 50, 0.99 gives
        // 1000 and 1 gives about 4333. The steep last segment moves the eye far out as the
        // projection approaches 1.
        double viewingDistance = 0.0d;

        if (projectionDistance < 0.75){
            viewingDistance = 20.0 + 40.0 * projectionDistance;
        }

        else if (projectionDistance < 0.99){
            viewingDistance = -2918.75 + 3958.333333 * projectionDistance;
        }
        else {
            viewingDistance = -329000 + 333333.3333*projectionDistance;
        }

        return viewingDistance;
    }

    /**
     * findUnused uses this to avoid taking a container away from a canvas on screen.
     */
    public boolean inVisibleRegion() {
        WmiMathDocumentView view = getDocumentView();
        if (view == null){
            return false;
        }

        if (!view.isVisible()){
            return false;
        }

        Component rootParent = view;
        while (rootParent.getParent() != null){
            rootParent = rootParent.getParent();
        }

        // Make sure that the window containing this view is itself visible
        if (!rootParent.isVisible()){
            return false;
        }

        if (rootParent instanceof Frame) { 
            Frame frame = (Frame)rootParent;
            int extendedState = frame.getExtendedState();
            
            if ((extendedState & Frame.ICONIFIED) != 0) {
                return false;
            }
        }
        
        // We know if it's on the screen or not by it's offset relative to the window
        Point relativePosition = WmiViewUtil.getAbsoluteOffset(this);

        // Compares the canvas's absolute offset with the document's visible rectangle; any
        // overlap, even touching an edge, counts as visible.
        Rectangle visibleRegion = view.getVisibleRegion();
        if (relativePosition.y > visibleRegion.getMaxY()) {
            return false;
        }
        else if (relativePosition.y + height < visibleRegion.getMinY()) {
            return false;
        }
        if (relativePosition.x + width < visibleRegion.getMinX()) {
            return false;
        }
        else if (relativePosition.x > visibleRegion.getMaxX()) {
            return false;
        }

        // The canvas is in view.
        return true;
    }

    /**
     * Tells the drawer to recompute the image of the canvas on the next draw call.
     */
    public void invalidateCache(){
        if (drawableContainer != null) {
            drawableContainer.invalidateCache();
        }
    }

    /**
     * Repaints the canvas area of the document immediately and invalidates the cached image.
     */
    public void forceImmediateRepaint(){
        super.forceRepaint();
        WmiMathDocumentView docView = getDocumentView();
        if (docView != null){
            Point offset = WmiViewUtil.getAbsoluteOffset(this);
            docView.repaint(offset.x, offset.y, width, height);
        }
        this.invalidateCache();
    }

    // Light and ambient colour settings.

    public static class UserLightSettings{
        public Color ambientColour = null;
        public Color lightColour = null;
        public Matrix3 lightRotation = null;
    }
    
    /**
     * Light setup used drawing and displaying the plot in the GL context.
     *
     * @param gl                        The GL context being used to draw the plot.
     * @param userLightSettings         The current lighting specification for the plot.
     */
    public static void setLighting(GL gl, UserLightSettings userLightSettings){

        // Lighting is off only when both colours are null. lightRotation must be non-null whenever
        // lightColour is set, because it rotates the light direction.
        if (userLightSettings.lightColour == null && userLightSettings.ambientColour == null){
            gl.glDisable(GL.GL_LIGHTING);
        }
        else {
            gl.glEnable(GL.GL_LIGHTING);
            if (userLightSettings.lightColour != null){
                float[] lightColorArray = new float[4];
                userLightSettings.lightColour.getColorComponents(lightColorArray);

              // Light direction before rotation.
                Vector3 viewpointLocation = new Vector3(0,1,0);

              // Rotate the light direction to its specified place
                viewpointLocation.preMultiply(userLightSettings.lightRotation);

              float[] lightPositionArray = {
            	viewpointLocation.value(0),
                viewpointLocation.value(1),
                viewpointLocation.value(2),
                0.0f			// directional light
                };

              //Setup light
              gl.glEnable(GL.GL_LIGHT0);
              // The position is set under the current modelview, which drawGL has reset to
              // identity before calling this. The light direction is therefore fixed relative to
              // the viewer, not to the plot.
              gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, lightPositionArray, 0);
              gl.glLightfv(GL.GL_LIGHT0, GL.GL_DIFFUSE, lightColorArray, 0);
                gl.glLightfv(GL.GL_LIGHT0, GL.GL_SPECULAR, lightColorArray, 0);
            }
            else {
                gl.glDisable(GL.GL_LIGHT0);
            }

            // Set up the ambient lighting attribute
            if (userLightSettings.ambientColour == null){
                gl.glLightModelfv(GL.GL_LIGHT_MODEL_AMBIENT, new float[]{0,0,0,1.0f}, 0);
            }
            else {
                gl.glLightModelfv(
                    GL.GL_LIGHT_MODEL_AMBIENT,
                    new float[]{(float)(userLightSettings.ambientColour.getRed()/255.0),
                               (float)(userLightSettings.ambientColour.getGreen()/255.0),
                               (float)(userLightSettings.ambientColour.getBlue()/255.0),
                                1.0f},
                    0);
            }

            // Both faces of surfaces are lit, so a surface seen from behind is not dark.
            gl.glLightModeli(GL.GL_LIGHT_MODEL_TWO_SIDE, GL.GL_TRUE);
        }
    }


    /**
     * Turns on or off the use of the hardware acceleration.
     * Note that this has no effect if this computer does not support hardware
     * acceleration.
     * 
     * This affects all Plot3DCanvasViews.
     * 
     * @param useAcceleration
     */
    public static void setTryHardwareAcceleration(boolean useAcceleration){
    	if (useAcceleration != tryHardwareAcceleration){
    		tryHardwareAcceleration = useAcceleration;
    		// Resets the cached decision for all canvases and releases every pooled container, so
    		// each canvas builds a new one on its next draw.
    		accelerationEnabled = null;
    		
    		for (Plot3DCanvasView.GLDrawableContainer container: GLDrawableContainer.instanceList){
    			if (container != null){
    				container.release();
    			}
    		}
    	}
    }

    public UserLightSettings getUserLightSettings(){
        UserLightSettings settings = new UserLightSettings();
        settings.ambientColour = ambientColour;
        settings.lightColour = lightColour;
        settings.lightRotation = lightRotationMatrix;

        return settings; 
    }

    public void setUserLightSettings(UserLightSettings settings){
        this.ambientColour = settings.ambientColour;
        this.lightColour = settings.lightColour;
        this.lightRotationMatrix = settings.lightRotation;
        
        invalidateCache();
        forceImmediateRepaint();
    }

    /**
     * Ensures that cached light settings match those that are in the attribute map.
     */
    public void revertCachedLightSettings(){
        WmiModel model = this.getModel();
        if (model != null && WmiModelLock.readLock(model, true)){
            try {
                updateCachedLightSettings((Plot3DCanvasAttributeSet)model.getAttributesForRead());
                invalidateCache();
                forceImmediateRepaint();
            }
            catch (WmiNoReadAccessException e){
                WmiErrorLog.log(e);
            }
            finally {
                WmiModelLock.readUnlock(model);
            }
        }
    }

    /**
     * Ensures that cached light settings match those that are in the attribute map.
     *
     * @param attributes    Attributes from which to define the user light settings.
     */
    private void updateCachedLightSettings(Plot3DCanvasAttributeSet attributes){

        // Light model -1 reads the user colours, 0 turns lighting off, and 1 to 4 are fixed
        // presets with grey ambient and white light from different directions. Any other value
        // leaves the previous settings unchanged.
        switch (Plot3DCanvasAttributeSet.LIGHTMODEL_KEY.getIntValue(attributes)){
            case -1:
              // User specified colours and light direction.
              ambientColour = (Color) attributes.getAttribute(Plot3DCanvasAttributeSet.AMBIENTCOLOUR_KEY);
              lightColour =   (Color) attributes.getAttribute(Plot3DCanvasAttributeSet.LIGHTCOLOUR_KEY);

              // With no light colour the previous lightRotationMatrix is kept; it is not used
              // while lightColour is null.
              if (lightColour != null){
                double lightLocationPhi =
                    Plot3DCanvasAttributeSet.LIGHTLOCATION_PHI_KEY.getDoubleValue(attributes);
                double lightLocationTheta =
                    Plot3DCanvasAttributeSet.LIGHTLOCATIONTHETA_KEY.getDoubleValue(attributes);

                /* The light is directional.  The rotation is
                 * relative to the original light axis
                */

                lightRotationMatrix = PlotMatrixUtilities.thetaPhiMatrixY(
                    Math.toRadians(lightLocationTheta), Math.toRadians(lightLocationPhi));
              }
              break;

            case 0:
              // No lighting.
              ambientColour = null;
              lightColour = null;
              lightRotationMatrix = new PlotMatrixUtilities.Matrix3();
              break;

            case 1:
              // Color(0.5f, 0.5f, 0.5f) is a mid grey, (128, 128, 128).
              ambientColour = new Color(0.5f, 0.5f, 0.5f);
              lightColour =   Color.WHITE;
              lightRotationMatrix = PlotMatrixUtilities.rotationXMatrix(-Math.PI/2.0);
              break;

            case 2:
              ambientColour = new Color(0.5f, 0.5f, 0.5f);
              lightColour =   Color.WHITE;
              lightRotationMatrix =  new PlotMatrixUtilities.Matrix3();
              break;

            case 3:
              ambientColour = new Color(0.5f, 0.5f, 0.5f);
              lightColour =   Color.WHITE;
              lightRotationMatrix = PlotMatrixUtilities.rotationZMatrix(-Math.PI / 4.0);
              break;

            case 4:
              ambientColour = new Color(0.5f, 0.5f, 0.5f);
              lightColour =   Color.WHITE;
              lightRotationMatrix = PlotMatrixUtilities.rotationXMatrix(-Math.PI / 4.0);
              lightRotationMatrix.postMultiply(PlotMatrixUtilities.rotationZMatrix(-Math.PI / 4.0));
              break;

            default:
              break;
        }
    }


   /**
     * Sets the viewpoint for use in the primary positioning of the plot on the screen.
     *
     * @param gl - Graphics context to use to set the viewpoint.
     * @param glu - GL utility object.
     */
    private void setViewpoint(GL gl, GLU glu){
    
        // Without a main plot view nothing is set, and the projection keeps only what drawGL put
        // there.
        PlotMainView plotView = this.findPlotView();
        if (plotView != null){
            int currentFrame = plotView.getCurrentFrameNumber();
            
            float aspectRatio = (float) width/(float)height;
    
            boolean viewpointSet = false;
            // The current animation frame may set the viewpoint itself.
            PlotCanvasView canvasView = plotView.getPlotCanvas();
    
            if (canvasView != null){
                for(int i = 0, size=canvasView.getChildCount(); i < size; i++) {
                    WmiView currentView = canvasView.getChild(i);
                    WmiModel nextModel = currentView.getModel();
    
                    if(nextModel != null &&
                       nextModel.getTag() == PlotModelTag.PLOT_2D_ANIMATION_FRAME &&
                       ((Plot2DAnimationFrameModel)(nextModel)).getFrameNumber() == currentFrame){
    
                        // The current animation frame can supply its own viewpoint; otherwise the
                        // default below is used.
                        viewpointSet = ((Plot2DStaticFrameView)currentView).setViewpoint(
                        	gl, glu, aspectRatio, fieldOfView, plotView.getFrameCount());
    
                        break;
                    }
                }
            }

            // The default camera sits on the z axis at viewPoint, looking at the origin with y up.
            // Scale doubles as the drawing radius for the far plane.
            if(!viewpointSet){
              setViewpoint(gl, glu, 
                                          new PlotMatrixUtilities.Vector3(0, 0, viewPoint),
                                          new PlotMatrixUtilities.Vector3(0, 0, 0),
                                          new PlotMatrixUtilities.Vector3(0, 1, 0),
                                          aspectRatio, fieldOfView, scale
                                          );
            }
        }
    }

    /**
     * Set up the viewpoint in the 3D plotting view with a drawing radius of 5.
     *
     * @see #setViewpoint(GL, GLU, PlotMatrixUtilities.Vector3, PlotMatrixUtilities.Vector3, PlotMatrixUtilities.Vector3, float, float, double)
     */
    public static boolean setViewpoint(GL gl, GLU glu,
    								   PlotMatrixUtilities.Vector3 eyeUnscaledVec,
    								   PlotMatrixUtilities.Vector3 centreUnscaledVec,
    								   PlotMatrixUtilities.Vector3 upVectorVec,
    								   float aspectRatio, float fieldOfView){
    	// With a radius of 5, the far plane sits 100 units beyond the eye distance.
    	return setViewpoint(gl, glu, eyeUnscaledVec, centreUnscaledVec, upVectorVec, aspectRatio, fieldOfView, 5.0);
    }
    
    /**
     * Set up the viewpoint in the 3D plotting view.
     *
     * @param gl graphics context to use to set the viewpoint.
     * @param glu GL utility object.
     * @param eyeUnscaledVec  The position of the eye.
     * @param centreUnscaledVec  The position of the center of focus of the eye, the origin if null.
     * @param upVectorVec  The 'up' vector, the x direction if null.
     * @param aspectRatio     width by height aspect ratio for the field of view
     * @param fieldOfView       Angle of the field of view in degrees.
     * @param drawingRadius  Used to place the far clipping plane.
     *
     * @return  true if the viewpoint was set, false if there is no eye position.
     */
    public static boolean setViewpoint(GL gl, GLU glu, 
                                       PlotMatrixUtilities.Vector3 eyeUnscaledVec,
                                       PlotMatrixUtilities.Vector3 centreUnscaledVec,
                                       PlotMatrixUtilities.Vector3 upVectorVec,
                                       float aspectRatio, float fieldOfView, double drawingRadius){
        // Success flag
        boolean settingSuccess = false;

        if (eyeUnscaledVec != null){

            float[] 	eye = eyeUnscaledVec.getFloat();
            float[] 	center;
            float[] 	up;

            if (centreUnscaledVec == null){
                center = new float[] {
                    0, 0, 0
                };
            }
            else {
                center = centreUnscaledVec.getFloat();
            }
            if (upVectorVec == null){
                // A null up vector means the x direction.
                up = new float[] {1, 0, 0};
            }
            else{
                up = upVectorVec.getFloat();
            }

        float eyeX = eye[0];
        float eyeY = eye[1];
        float eyeZ = eye[2];
        float centerX = center[0];
        float centerY = center[1];
        float centerZ = center[2];

        // Set up the matrix operator for the model
        gl.glMatrixMode(GL.GL_MODELVIEW);

        glu.gluLookAt(
            eyeX,   eyeY,   eyeZ,
            centerX,   centerY,   centerZ,
            up[0], up[1], up[2]);

        // Set up the view and clipping planes
       gl.glMatrixMode(GL.GL_PROJECTION);


        // The near plane is the eye distance minus 100, but at least 0.1; the far plane is the eye
        // distance plus 20 times the radius. Example: an eye at 20 with radius 1 gives 0.1 to 40,
        // and an eye at 1000 gives 900 to 1020. gluPerspective multiplies onto the projection
        // matrix, so an earlier pick matrix stays in effect.
        double eyeDistance = Math.sqrt(eye[0]*eye[0] + eye[1]*eye[1] + eye[2]*eye[2]);

      // fovy is angle in degrees, aspect is width / height, near and far indicate
      // bounds for appearance in depth buffer.
        glu.gluPerspective(fieldOfView, aspectRatio,
                             Math.max(eyeDistance - 100.0, 0.1), eyeDistance + 20.0*drawingRadius);

    	gl.glMatrixMode(GL.GL_MODELVIEW);

        settingSuccess = true;
        }
        return settingSuccess;
    }

    private static void ensureGLCapabilities(){
      if (glCapabilities == null) {
          glCapabilities = new GLCapabilities();
          // 8 bits for each colour channel
          glCapabilities.setRedBits(8);
          glCapabilities.setGreenBits(8);
          glCapabilities.setBlueBits(8);
          glCapabilities.setAlphaBits(8);
          // 8 bits per RGBA channel. The buffer is single buffered because the image is read
          // straight back rather than swapped to a screen; testComplexDraw checks the alpha bits.
          glCapabilities.setDoubleBuffered(false);
      }
      if (glCapabilitiesChooser == null){
          glCapabilitiesChooser = new DefaultGLCapabilitiesChooser();
      }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // get and set methods
    //
    
    /**
     * Gets the 4x4 rotation matrix for the canvas.
     * @return the committed rotation, or null if there is none
     */
	public Matrix4 getRotation() {
		return rotation;
	}
    public AxisLocations getXAxisLocation() {
		return xAxisLocation;
	}

	public AxisLocations getYAxisLocation() {
		return yAxisLocation;
	}
	public AxisLocations getZAxisLocation() {
		return zAxisLocation;
	}

    // Compute the Euler angles of the given rotation matrix.
    private void updateEulerAngles(Matrix4 placedRotation){
        // Angles are stored in degrees; calculateThetaPhiPsi must return three values in radians.
        if (placedRotation == null){
            eulerAngles = new double[]{0,0,0};
        }
        else {
            float[] radianValues = PlotMatrixUtilities.calculateThetaPhiPsi(PlotMatrixUtilities.getRotationComponent(placedRotation));

            assert(radianValues.length == 3) : "Bad return from calculateThetaPhi";

            eulerAngles = new double[3];

            for (int i = 0; i < radianValues.length; i++){
                eulerAngles[i] = Math.toDegrees(radianValues[i]);
            }
        }
    }

    // Pass the current Euler angles to all context value listeners.
    private void updateContextValues(){
    	// updateEulerAngles always builds a new array, so an array a listener keeps is not changed
    	// afterwards.
    	synchronized(listenerList){
            for (PlotContextValueListener listener: listenerList){
            	listener.updateValues(eulerAngles);    
            }
        }
    }

	// Set the rotation from the theta, phi and psi angles.
    public void setRotation (double theta, double phi, double psi){
    	
    	// The local rotation and angles change first, even if the model write lock is not
    	// obtained; in that case the model keeps the old rotation.
    	Matrix3 newPlacedRotation = PlotMatrixUtilities.thetaPhiPsiMatrix(theta, phi, psi);
    	rotation = new Matrix4(newPlacedRotation);

        updateEulerAngles(rotation);

    	PlotModel model = (PlotModel) getModel();
    	if(WmiModelLock.writeLock(model, false)) {
    		try {
    			model.addAttributeAndPropagate(Plot3DCanvasAttributeSet.ROTATION_KEY, newPlacedRotation);
    			// Update the document
                try {
                  model.getDocument().update("Plot rotation");
                } catch (WmiNoUpdateAccessException e1) {
                  WmiErrorLog.log(e1);
                }
    		}
    		catch(WmiNoWriteAccessException | WmiNoReadAccessException nwae)
    			{
    				WmiErrorLog.log(nwae);
    			}
    		finally
    			{ WmiModelLock.writeUnlock(model); }
      }
    }

    private void updateSpecifiedAxisLocations() throws WmiNoReadAccessException{

        WmiModelSearch searchAll = WmiModelSearcher.searchDepthFirstForward(getModel(), WmiModelSearcher.matchModelTag(PlotModelTag.PLOT_3D_AXIS));

        // Reset first so a removed location setting does not linger. If several axis models share
        // a dimension, the last one in depth-first order wins.
        xSpecifiedAxisLocation = null;
        ySpecifiedAxisLocation = null;
        zSpecifiedAxisLocation = null;

        Iterator<? extends WmiModel> bigList = searchAll.iterator();
        Plot3DAxisModel axisModel;
        while (bigList.hasNext()){
            axisModel = (Plot3DAxisModel) bigList.next();
            GfxDimension whichAxis = axisModel.getAxis();
            if (whichAxis == GfxDimension.X_DIMENSION){
                // -1 maps to LOWLOW, 1 to HIGHHIGH and 0 to ORIGIN; any other value leaves the
                // location to be calculated.
                int axisLocation = PlotAxisAttributeSet.AXIS_LOCATION_KEY.getIntValue(axisModel.getAttributesForRead());
                    if (axisLocation == -1){
                    xSpecifiedAxisLocation = AxisLocations.LOWLOW;
                }
                else if (axisLocation == 1){
                    xSpecifiedAxisLocation = AxisLocations.HIGHHIGH;
                }
                else if (axisLocation == 0){
                    xSpecifiedAxisLocation = AxisLocations.ORIGIN;
                }
            }
            else if (whichAxis == GfxDimension.Y_DIMENSION){
                int axisLocation = PlotAxisAttributeSet.AXIS_LOCATION_KEY.getIntValue(axisModel.getAttributesForRead());
                if (axisLocation == -1){
                    ySpecifiedAxisLocation = AxisLocations.LOWLOW;
                }
                else if (axisLocation == 1){
                    ySpecifiedAxisLocation = AxisLocations.HIGHHIGH;
                }
                else if (axisLocation == 0){
                    ySpecifiedAxisLocation = AxisLocations.ORIGIN;
                }
            }
            else if (whichAxis == GfxDimension.Z_DIMENSION){
                int axisLocation = PlotAxisAttributeSet.AXIS_LOCATION_KEY.getIntValue(axisModel.getAttributesForRead());
                if (axisLocation == -1){
                    zSpecifiedAxisLocation = AxisLocations.LOWLOW;
                }
                else if (axisLocation == 1){
                    zSpecifiedAxisLocation = AxisLocations.HIGHHIGH;
                }
                else if (axisLocation == 0){
                    zSpecifiedAxisLocation = AxisLocations.ORIGIN;
                }
            }
        }
    }

    private void changeOrientation(){
        Plot3DViewView currentView;
        for (int i = 0; i < this.getChildCount();i++){
            if (this.getChild(i) instanceof Plot3DViewView){
                currentView = (Plot3DViewView) this.getChild(i);
                currentView.changeOrientation();
            }
        }
    }

    // Decides once, on the event thread, whether complex drawing (antialiasing, alpha testing) is used.
    private void testComplexDraw(){
        // Decided once, and only on the event thread. If no container exists yet, the value stays
        // null and the test repeats on the next draw.
        if (useComplexDraw == null && SwingUtilities.isEventDispatchThread()){
            if (GLDrawableFactory.getFactory().canCreateGLPbuffer()){
                if (drawableContainer != null){
                    GLCapabilities chosenCapabilities = drawableContainer.getChosenGLCapabilities();
                    // Complex drawing needs at least 4 alpha bits in the chosen drawable format.
                    if (chosenCapabilities != null && chosenCapabilities.getAlphaBits() >= 4){
                        useComplexDraw = true;
                    }
                    else {
                        useComplexDraw = false;
                    }
                }
            }
            else {
                // Without pbuffer support, the document view is told that a software renderer is
                // in use. This happens once, because useComplexDraw is then no longer null.
                useComplexDraw = false;
                WmiMathDocumentView docView = getDocumentView();
                if (docView != null){
                    docView.notifyUsing3DSoftwareRenderer();
                }
            }
        }
    }


    /////////////////////////////////////////////////////////////////////
    //
    // Offscreen drawable container
    //
    
    // This class renders the plot offscreen into a pixel buffer.  The result is read back
    // as a buffered image, and then that buffered image is drawn in place of the canvas.

    private static class GLDrawableContainer {

		/**
		 * Released containers are replaced by null rather than removed, so release() can run while
		 * another loop iterates this list. The purge task removes the nulls afterwards. The list
		 * is shared by every canvas.
		 */
		private static ArrayList<GLDrawableContainer> instanceList = new ArrayList<GLDrawableContainer>();
	
        private GLDrawable drawable = null;
        GLContext context = null;
        private BufferedImage image = null;
        private boolean accelerated = false;
        private Plot3DCanvasView container = null;
        /**
         * Time of the last free() in milliseconds; the purge task releases containers left without
         * an owner for longer than PURGE_UNUSED_SECONDS.
         */
        private long lastReleased = 0;
		
		// Number of seconds the discarded GLDrawableContainer will hang around in case more
		// plot3d views come to claim them.
        private static final int PURGE_UNUSED_SECONDS = 120;
        
        
        private static java.util.Timer purgeTimer = null;
        static {
            // The daemon timer does not keep the JVM alive. Its task first runs after 120 seconds
            // and then every 120 seconds, and it hands its work to the event thread, where free()
            // asserts it runs.
            purgeTimer = new Timer("GLDrawableContainer purge thread", true);
            purgeTimer.scheduleAtFixedRate(new TimerTask() {
                
            	@Override
                public void run() {
                	SwingUtilities.invokeLater(
					 new Runnable() {
	            	public void run() {
	                    GLDrawableContainer.purgeMinimized();
	                    long time = (new java.util.Date()).getTime();
                	for (GLDrawableContainer obj : instanceList) {
                		
                		if (obj != null){
                			if (obj.container == null){
                				// Example: a container freed at time t is released on the first
                				// purge after t + 120000 ms, so an unused container lives between
                				// 120 and 240 seconds.
                				if (time - obj.lastReleased > 1000*PURGE_UNUSED_SECONDS){
		                			obj.release();
                				}
                			}
                		}
                	}

	                // remove(null) takes out one null per call, so it is repeated until none are
	                // left.
	                boolean found = true;
		                
                	while(found) {
		                found = instanceList.remove(null);
	                }
	            }
					});
            }
        }, 1000*PURGE_UNUSED_SECONDS, 1000*PURGE_UNUSED_SECONDS);
        
		}
		
		/**
		 * Gets a drawable container large enough for the given view, reusing an unused one if possible.
		 * 
		 * @throws RuntimeException if creating the drawable fails.
		 */
		public static GLDrawableContainer get(Plot3DCanvasView container){
			// Look through the drawable containers, see if there is one big enough for the view
			GLDrawableContainer reserved = findUnused(container.getWidth(), container.getHeight());
			
			// A reused container is handed over through setCanvas, which detaches it from its
			// previous canvas.
			if (reserved == null){
				reserved = new GLDrawableContainer(container);
			}
			
			reserved.setCanvas(container);								
			return reserved;
		}

		private static GLDrawableContainer findUnused(int width, int height){
			GLDrawableContainer container = null;
			
			for (GLDrawableContainer unusedCandidate: instanceList){
				// Released containers have a null context and are skipped. The first valid
				// container at least as large in both dimensions wins, not the closest fit.
				if (unusedCandidate != null && unusedCandidate.isValid()){		// discarded?
					if ((unusedCandidate.drawable.getWidth() >= width) &&      // bigger?
						(unusedCandidate.drawable.getHeight() >= height)){
	
						// Don't take a container from a view that is in the visible region
						if (unusedCandidate.container == null || !unusedCandidate.container.inVisibleRegion()){
							// A container may be taken from an off-screen canvas; that canvas gets
							// a new one on its next draw.
							container = unusedCandidate;
							break;
						}
					}
				}
			}
		
			return container;
		}
		
		/**
		 * Frees the drawable containers of views in minimized windows or without a document view.
		 */
		public static void purgeMinimized(){
			// Caches, per document view, whether its window is minimized, so each window is looked
			// up once per purge.
			assert(SwingUtilities.isEventDispatchThread()) : "GLDrawableContainer.purgeMinimized() not on Swing event thread.";

			ArrayList<Component> minimizedNonPlotViews = new ArrayList<Component>();
			ArrayList<Component> okNonPlotViews = new ArrayList<Component>();

			for (GLDrawableContainer unusedCandidate: instanceList){
				if (unusedCandidate != null){
					
					if (unusedCandidate.container != null){
						Component containerView = unusedCandidate.container.getDocumentView();
						if (!minimizedNonPlotViews.contains(containerView)){
							if (containerView == null)
							{
								// A canvas without a document view gives up its container.
								unusedCandidate.free(unusedCandidate.container);
							}
							else if (!okNonPlotViews.contains(containerView)){
								Component rootParent;
			
								// Find the window containing this view
								rootParent = containerView;
								while (rootParent.getParent() != null){
									rootParent = rootParent.getParent();
								}
								
								if (rootParent instanceof Frame){
									
									Frame frame = (Frame) rootParent;
						            int extendedState = frame.getExtendedState();
			           
						            if ((extendedState & Frame.ICONIFIED) == 0) {
						                okNonPlotViews.add(containerView);
						            }
									else {
										// Since a window minimizes as a unit, if it is minimized there are no visible
										// plot views to use the drawable container, so release it.
										minimizedNonPlotViews.add(containerView);
										unusedCandidate.free(unusedCandidate.container);
									}
								}
							}
						}
						else {
							unusedCandidate.free(unusedCandidate.container);
						}
					}
				}
			}
		}
		
		/**
		 * Constructs a GL drawable container which contains an offscreen drawable and an 
		 * OpenGL context of the size of the given canvas.  A pbuffer is used if acceleration
		 * is enabled and it can be created, otherwise a software offscreen drawable.
		 * 
		 * @throws RuntimeException if creating the drawable fails.
		 */
		private GLDrawableContainer(Plot3DCanvasView container) {

			// A pbuffer is attempted only when acceleration is enabled, and any RuntimeException
			// falls back to a software offscreen drawable. A failure of that fallback propagates
			// to the caller.
			ensureGLCapabilities();
			
            int bufferWidth = container.getWidth();
            int bufferHeight = container.getHeight();
            
            // Create our PBuffer for offscreen rendering

            if (accelerationEnabled == null){
                accelerationEnabled = tryHardwareAcceleration && GLDrawableFactory.getFactory().canCreateGLPbuffer();
            }
            if (accelerationEnabled){
            	try {
            		GLPbuffer buffer = GLDrawableFactory.getFactory().createGLPbuffer(
            			glCapabilities, glCapabilitiesChooser,
            			bufferWidth, bufferHeight, null);
                    GLContext context = buffer.getContext();
                  
                    this.drawable = buffer;
                    this.context = context;
                    accelerated = true;
            	}
                catch(RuntimeException e) {
                  // Acceleration is not available
                }
            }
            
            if (drawable == null){
                GLDrawableImpl buffer = GLDrawableFactoryImpl.getFactoryImpl().createOffscreenDrawable(
                	glCapabilities, glCapabilitiesChooser);
                
                // Buffers are sized to the canvas at creation; reuse later only requires them to
                // be at least that large.
                buffer.setSize(bufferWidth, bufferHeight);
                GLContext context = buffer.createContext(null);
              
                this.drawable = buffer;
                this.context = context;
            }
            
            this.container = container;
            // Every container joins the shared pool on creation.
            instanceList.add(this);
		}
		
		public void setCanvas(Plot3DCanvasView container){
			assert(container != null) : "Use free() to detatch a hardware drawer from a canvas.";
			
            // Detaches the container from its previous canvas so that canvas allocates anew. The
            // cached image belonged to that canvas and is cleared.
            if (this.container != null){
		        if (this.container.drawableContainer == this) {
		            this.container.drawableContainer = null;
		        }      	
            }

			this.container = container;
			this.image = null;
		}
	
		public void free(Plot3DCanvasView container){
			assert(SwingUtilities.isEventDispatchThread()) : "Dissociating GLDrawableContainer not on Swing event thread.";
	        // Records the time for the purge task. The owner field is cleared only when the given
	        // canvas is still the owner.
	        this.lastReleased = (new java.util.Date()).getTime();


            if (this.container != null && this.container == container){
		        if (this.container.drawableContainer == this) {
		            this.container.drawableContainer = null;
		        }      	
            }

            if (this.container == container){
            	this.container = null;
            }
		}
		
        public void draw(Graphics2D g, int x, int y) {
            assert(this.drawable != null) : "Plot3DCanvasView.GLDrawableContainer Null Pbuffer";
            assert(this.context != null) : "Plot3DCanvasView.GLDrawableContainer Null context";
            assert(this.container.drawableContainer == this) : "Inconsistent container of GLDrawableContainer.";

            // Cannot paint if view is of zero width or height
            if (this.container.getWidth() > 0 && this.container.getHeight() > 0){
                // Renders only when no image is cached; invalidateCache() and setCanvas() clear
                // it. Rendering holds drawSync so only one thread drives a GL context at a time,
                // and the context is released in finally so an exception never leaves it current.
                if (this.image == null) {
                  synchronized(drawSync) {
                    context.makeCurrent();
                       
                    try {  
                      GL gl = context.getGL();
                      container.drawGL(drawable, gl, null, null);
                      // Reads the whole drawable, which can be larger than the canvas; the clip
                      // applied when drawing limits what is shown.
                      this.image = Screenshot.readToBufferedImage(drawable.getWidth(), drawable.getHeight());
                    }finally{
                        context.release();
                    }
                }
                }
       
                // The unaccelerated image is drawn flipped vertically on Windows.
                if (!accelerated && RuntimePlatform.isWindows()){
                	int centerX = x + this.image.getWidth()/2;
                	int centerY = y + this.image.getHeight()/2;
                	
                	// Create a copy of the graphics context so we don't disturb the original.
                	Graphics2D newG = (Graphics2D)g.create();
                	newG.translate(centerX, centerY);
                	newG.scale(1, -1);
                	newG.translate(-centerX, -centerY);
                	
                	newG.drawImage(this.image, x, y, null);
                	newG.translate(centerX, centerY);
                	newG.scale(1, -1);
                	newG.translate(-centerX, -centerY);
                	newG.dispose();
 
                }
                else {
                    Shape originalClip = g.getClip();
                	// Clipped to the canvas size because a reused buffer may be larger.
                	g.setClip(x, y, container.getWidth(), container.getHeight());
                	g.drawImage(this.image, x, y, null);
                	g.setClip(originalClip);
                }
             }
          }

        // Note that pickPoint has already had mouse coordinates switched
        public int drawSelection(Point2D pickPoint, IntBuffer hitRecord){
            // drawGL puts the context into select mode; switching back with
            // glRenderMode(GL_RENDER) returns the hit count.
            assert(pickPoint != null): "Null pickPoint passed to GLDrawableContainer.drawSelection().";
            assert(hitRecord != null): "Null hitRecord passed to GLDrawableContainer.drawSelection().";
            assert(this.drawable != null) : "Plot3DCanvasView.GLDrawableContainer Null Pbuffer";
            assert(this.context != null) : "Plot3DCanvasView.GLDrawableContainer Null context";
            assert(SwingUtilities.isEventDispatchThread()) : "Selecting with GLDrawableContainer not on Swing event thread.";

	    int numberHits = 0;
            synchronized(drawSync) {
              context.makeCurrent();

              try{
                GL gl = context.getGL();
    
                container.drawGL(drawable, gl, pickPoint, hitRecord);
    
                numberHits = gl.glRenderMode(GL.GL_RENDER);
                testGLError(gl);
              }
              finally {
                context.release();
              }
            }
            return numberHits;
        }

		public int getWidth(){
			return drawable.getWidth();
		}

		public int getHeight(){
			return drawable.getHeight();
		}

		public GLCapabilities getChosenGLCapabilities(){
			return drawable.getChosenGLCapabilities();
		}

		public void invalidateCache(){
			this.image = null;
		}
		
		public void release(){
			// The slot is set to null instead of being removed, so loops over instanceList are not
			// disturbed.
			int index = instanceList.indexOf(this);
			if (index >= 0){
				instanceList.set(index, null);
			}
			
			if(context != null) {
				context.destroy();
				context = null;
			}

            if (container != null){
	            // Only the owning canvas's reference is cleared. A software drawable keeps its
	            // reference, but with the context gone isValid() rejects it.
	            if (container.drawableContainer == this) {
	                container.drawableContainer = null;
	                container = null;
	            }
            }

			if(drawable != null && drawable instanceof GLPbuffer) {
				((GLPbuffer)drawable).destroy();
				drawable = null;
			}
		}
		
		protected void finalize(){
			release();
		}
	
        /**
         * A container without a context, that is one that has been released, is never reused.
         */
        private boolean isValid(){
        	return (drawable != null) && (context != null);
        }
    }


    /**
     * If gl has an error (tested by calling glGetError), wipes all outstanding errors and throws
     * a GLException unless the first error was GL_INVALID_OPERATION.
     */
    public static void testGLError(GL gl){
        // Only the first error decides. If it is GL_INVALID_OPERATION, later errors drained in the
        // same call are ignored as well.
        int glError = gl.glGetError();

        if (glError != GL.GL_NO_ERROR){
            String nonWmiException = null;
            if (glError != GL.GL_INVALID_OPERATION){
                nonWmiException = "GL Error detected:"+ glError;
            }

            // Flush out all the errors
            while (glError != GL.GL_NO_ERROR){
                glError = gl.glGetError();
            }

            if (nonWmiException != null){
                throw new GLException(nonWmiException);
            }
        }
    }
    
    ///
    /// Static member variables - GL canvas, static exception class, etc.
    
    private static final int HIT_RECORD_STACK_SIZE = 1024;

    // Searchable area for selection.
    private static final double PICK_REGION_SIZE = 3.0;

    // Synchronization barrier to ensure only one thread draws in GL context at a time.
    private static Object drawSync = new Object();
    
	// This is the default capabilities object which is used in the constructor.
	private static GLCapabilities glCapabilities = null;

    // GLCapabilitiesChooser used when creating a drawable.
	private static GLCapabilitiesChooser glCapabilitiesChooser = null;

    /**
     * Offset of the canvas in the document, cached during a mouse drag and cleared on commit.
     */
    private Point absoluteOffset = null;
}
