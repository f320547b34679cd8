package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingController;
import com.tallezo.mathdoc.controller.plot.PlotCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.model.graphics2d.G2DPrimitiveModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMetatagWrapperView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiReflectingViewBuilder;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiSwitchableCompositeView;
import com.tallezo.mathdoc.view.WmiTableCellView;
import com.tallezo.mathdoc.view.WmiTableColumnView;
import com.tallezo.mathdoc.view.WmiTableRowView;
import com.tallezo.mathdoc.view.WmiTableView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;
import com.tallezo.mathdoc.view.WmiViewPath;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.mathdoc.view.math.WmiFencedView;
import com.tallezo.mathdoc.view.math.WmiFractionView;
import com.tallezo.mathdoc.view.math.WmiMathAlignGroupView;
import com.tallezo.mathdoc.view.math.WmiMathAlignMarkView;
import com.tallezo.mathdoc.view.math.WmiMathAmbiguousView;
import com.tallezo.mathdoc.view.math.WmiMathEncloseView;
import com.tallezo.mathdoc.view.math.WmiMathGlyphView;
import com.tallezo.mathdoc.view.math.WmiMathIdentifierView;
import com.tallezo.mathdoc.view.math.WmiMathInlineView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;
import com.tallezo.mathdoc.view.math.WmiMathPaddedView;
import com.tallezo.mathdoc.view.math.WmiMathPhantomView;
import com.tallezo.mathdoc.view.math.WmiMathSpaceView;
import com.tallezo.mathdoc.view.math.WmiMathTableCellView;
import com.tallezo.mathdoc.view.math.WmiMathTableLabeledRowView;
import com.tallezo.mathdoc.view.math.WmiMathTableRowView;
import com.tallezo.mathdoc.view.math.WmiMathTableView;
import com.tallezo.mathdoc.view.math.WmiMathTextView;
import com.tallezo.mathdoc.view.math.WmiMultiscriptView;
import com.tallezo.mathdoc.view.math.WmiOverView;
import com.tallezo.mathdoc.view.math.WmiRootView;
import com.tallezo.mathdoc.view.math.WmiSubSupView;
import com.tallezo.mathdoc.view.math.WmiSubscriptView;
import com.tallezo.mathdoc.view.math.WmiSuperscriptView;
import com.tallezo.mathdoc.view.math.WmiUnderOverView;
import com.tallezo.mathdoc.view.math.WmiUnderView;
import com.tallezo.mathdoc.view.plot.PlotSelection;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JViewport;

/**
 * <code>WmiAbstractViewFactory</code> is to be subclassed
 * by all classes with the intent of mapping model tags and view
 * tags onto each other, also constructing views and controllers
 * from model tags
 */
public abstract class WmiAbstractViewFactory implements WmiViewFactory {

    // package names
    protected static final String DEFAULT_VIEW_PACKAGE_NAME =
    	"com.tallezo.mathdoc.view";

    protected static final String COMPOSED_VIEW_CLASS_NAME =
    	"WmiArrayCompositeView";

    protected static final String MODEL_CLASS_NAME =
    	"com.tallezo.mathdoc.model.WmiModel";

    /*
     * For fast ref to constructor
     */
    private static final Class[] CONSTRUCTOR_ARGS = new Class[2];

    // initialize the constructor arguments
    static {
	try {
	    // These types form the constructor signature that addViewMapping(tag, package, class)
	    // looks up and that createView supplies, in this order.
	    Class c = Class.forName(MODEL_CLASS_NAME);
	    CONSTRUCTOR_ARGS[0] = c;
	    CONSTRUCTOR_ARGS[1] = WmiMathDocumentView.class;
	} catch (ClassNotFoundException e) {
	    // this should never happen
	}
    }

    /**
     * Null until setRootView. The notify methods dereference it.
     */
    private WmiMathDocumentView root = null;

    // a mapping of model elements to undoable position marked
    // maps, based on the undoable and redoable edits
    private HashMap undoMap;
    /**
     * undoMap holds each edit's caret and selection as they were when the edit began. redoMap
     * holds them as they were after it. Both are keyed by the edit.
     */
    private HashMap redoMap;

    // field for containing views with pending updates
    private ArrayList pending = new ArrayList();

    // derived from the undoNotify and redoNotify methods, with
    // the intent of determining which action triggered the repaint
    // of the document view
    private WmiUndoableEdit undoEdit = null;
    /**
     * undoEdit and redoEdit are set by undoNotify and redoNotify and cleared at the end of every
     * updateCompleteNotify.
     */
    private WmiUndoableEdit redoEdit = null;
    /**
     * Set by createEditNotify. Once it is set, the next completed update stores a redo marker for
     * that edit.
     */
    private WmiUndoableEdit activeEdit = null;

    // helper object for constructing WmiSelections
    private WmiSelectionBuilder selectionBuilder = null;

    /**
     * Default constructor for a WmiAbstractViewFactory,
     * registers the standard view and controller mappings
     */
    protected WmiAbstractViewFactory() {
	// reinitialize the element maps
	initialize();
	// generate the undoMap and redoMap Maps
	this.undoMap = new HashMap();
	// initialize runs first, so the subclass's mapping storage exists before addViewMapping is
	// called below. Both initialize and addViewMapping run inside this constructor, before any
	// subclass field initializer.
	this.redoMap = new HashMap();

	// standard text + paragraph views
	addViewMapping(WmiModelTag.PARAGRAPH,
		       new ParagraphBuilder());
	addViewMapping(WmiModelTag.TEXT,
		       new TextBuilder());
	// standard tables
	addViewMapping(WmiModelTag.COMPOSED,
		       new ComposedBuilder());
	addViewMapping(WmiModelTag.METATAG_WRAPPER,
		       new MetatagBuilder());

	addViewMapping(WmiModelTag.TABLE,
		       new TableBuilder());
	addViewMapping(WmiModelTag.TABLE_ROW,
		       new TableRowBuilder());
	addViewMapping(WmiModelTag.TABLE_COLUMN,
		       new TableColumnBuilder());
	addViewMapping(WmiModelTag.TABLE_CELL,
		       new TableCellBuilder());

	// standard math elements
	addViewMapping(WmiModelTag.MATH,
		       new InlineBuilder());
	addViewMapping(WmiModelTag.MATH_ROW,
		       new MathInlineBuilder());
	addViewMapping(WmiModelTag.MATH_ENCLOSE,
		       new MathEncloseBuilder());
	addViewMapping(WmiModelTag.MATH_FENCED,
		       new MathFencedBuilder());
	addViewMapping(WmiModelTag.MATH_FRAC,
		       new FractionBuilder());
	addViewMapping(WmiModelTag.MATH_AMBIGUOUS,
		       new AmbiguousBuilder());
	addViewMapping(WmiModelTag.MATH_NROOT,
		       new RootBuilder());
	addViewMapping(WmiModelTag.MATH_SQUARE_ROOT,
		       new RootBuilder());
	addViewMapping(WmiModelTag.MATH_SUPERSCRIPT,
		       new SuperscriptBuilder());
	addViewMapping(WmiModelTag.MATH_SUBSCRIPT,
		       new SubscriptBuilder());
	addViewMapping(WmiModelTag.MATH_UNDER_OVER,
		       new UnderOverBuilder());
	addViewMapping(WmiModelTag.MATH_OVER,
		       new OverBuilder());
	addViewMapping(WmiModelTag.MATH_UNDER,
		       new UnderBuilder());
	addViewMapping(WmiModelTag.MATH_SUB_SUP,
		       new SubSupBuilder());
	addViewMapping(WmiModelTag.MATH_OPERATOR,
		       new OperatorBuilder());
	addViewMapping(WmiModelTag.MATH_IDENTIFIER,
		       new IdentifierBuilder());
	addViewMapping(WmiModelTag.MATH_PADDED,
		       new PaddedBuilder());
	addViewMapping(WmiModelTag.MATH_PHANTOM,
		       new PhantomBuilder());
	addViewMapping(WmiModelTag.MATH_PROXY_LABEL,
		       new TextBuilder());
	addViewMapping(WmiModelTag.MATH_SPACE,
		       new SpaceBuilder());
	addViewMapping(WmiModelTag.MATH_STYLE,
		       new MathInlineBuilder());
	addViewMapping(WmiModelTag.MATH_TEXT,
		       new MathTextBuilder());
	addViewMapping(WmiModelTag.MATH_ERROR,
		       new MathInlineBuilder());
	addViewMapping(WmiModelTag.MATH_STRING,
		       new MathTextBuilder());

	// mtable stuff
	addViewMapping(WmiModelTag.MATH_TABLE,
		       new MathTableBuilder());
	addViewMapping(WmiModelTag.MATH_TABLE_ROW,
		       new MathTableRowBuilder());
	addViewMapping(WmiModelTag.MATH_TABLE_LABELED_ROW,
		       new MathTableLabeledRowBuilder());
	addViewMapping(WmiModelTag.MATH_TABLE_CELL,
		       new MathTableCellBuilder());
	// align-group stuff
	addViewMapping(WmiModelTag.MATH_ALIGN_GROUP,
		       new MathAlignGroupBuilder());
	addViewMapping(WmiModelTag.MATH_ALIGN_MARK,
		       new MathAlignMarkBuilder());
	addViewMapping(WmiModelTag.MATH_TABLE_CELL,
		       new MathTableCellBuilder());
	// numeric and action elements
	addViewMapping(WmiModelTag.MATH_NUMERIC,
		       new MathTextBuilder());
	addViewMapping(WmiModelTag.MATH_ACTION,
		       new MathInlineBuilder());
	// handles the case of subsupndscript
	addViewMapping(WmiModelTag.MATH_MULTISCRIPTS,
		       new MathMultiscriptBuilder());
	addViewMapping(WmiModelTag.MATH_PRESCRIPTS,
		       new MathPrescriptBuilder());
	addViewMapping(WmiModelTag.MATH_NONE,
		       new MathNoneBuilder());
	addViewMapping(WmiModelTag.MATH_GLYPH,
		       new GlyphBuilder());

	// drawing canvas and the objects drawn on it
	String gP = "com.tallezo.mathdoc.view.graphics2d.";
	addViewMapping(WmiModelTag.DRAWING_ROOT, new WmiReflectingViewBuilder(gP + "G2DDrawingCanvasView"));
	addViewMapping(G2DLineModel.DRAWING_LINE, new WmiReflectingViewBuilder(gP + "G2DLineView"));
	addViewMapping(G2DPrimitiveModel.DRAWING_PRIMITIVE, new DrawingPrimitiveBuilder());
	addViewMapping(G2DDrawingContainerModel.DRAWING_CONTAINER, new WmiReflectingViewBuilder(gP + "G2DDrawingContainerView"));

	// plots
	addViewMapping(WmiModelTag.PLOT,
		       new WmiReflectingViewBuilder("com.tallezo.mathdoc.view.WmiPlotView"));
	String pP = "com.tallezo.mathdoc.view.plot.";
	addViewMapping(PlotModelTag.PLOT_2D, new WmiReflectingViewBuilder(pP + "Plot2DView"));
	addViewMapping(PlotModelTag.PLOT_2D_CANVAS, new WmiReflectingViewBuilder(pP + "Plot2DCanvasView"));
	addViewMapping(PlotModelTag.PLOT_2D_VIEW, new WmiReflectingViewBuilder(pP + "Plot2DViewView"));
	addViewMapping(PlotModelTag.PLOT_2D_POLAR_VIEW, new WmiReflectingViewBuilder(pP + "Plot2DViewView"));
	addViewMapping(PlotModelTag.PLOT_2D_AXIS, new WmiReflectingViewBuilder(pP + "Plot2DAxisView"));
	addViewMapping(PlotModelTag.PLOT_2D_GRIDLINES, new WmiReflectingViewBuilder(pP + "Plot2DGridlineView"));
	addViewMapping(PlotModelTag.PLOT_2D_CURVES, new WmiReflectingViewBuilder(pP + "Plot2DCurvesView"));
	addViewMapping(PlotModelTag.PLOT_2D_POINTS, new WmiReflectingViewBuilder(pP + "Plot2DCurvesView"));
	addViewMapping(PlotModelTag.PLOT_2D_POLYGONS, new WmiReflectingViewBuilder(pP + "Plot2DCurvesView"));
	addViewMapping(PlotModelTag.PLOT_2D_LEGEND, new WmiReflectingViewBuilder(pP + "Plot2DLegendView"));
	addViewMapping(PlotModelTag.PLOT_2D_LEGEND_ENTRY, new WmiReflectingViewBuilder(pP + "PlotDrawingContainerView"));
	addViewMapping(PlotModelTag.PLOT_2D_TITLE_CONTAINER, new WmiReflectingViewBuilder(pP + "Plot2DTextView"));
	addViewMapping(PlotModelTag.PLOT_2D_CAPTION_CONTAINER, new WmiReflectingViewBuilder(pP + "Plot2DTextView"));
	addViewMapping(PlotModelTag.PLOT_2D_TEXT, new WmiReflectingViewBuilder(pP + "Plot2DTextView"));
	addViewMapping(PlotModelTag.PLOT_2D_ANIMATION_FRAME, new WmiReflectingViewBuilder(pP + "Plot2DStaticFrameView"));

	// handle the text container case
	addViewMapping(WmiModelTag.TEXT_CONTAINER,
		       new WmiReflectingViewBuilder("com.tallezo.mathdoc.view.WmiTextContainerView"));

	// controller mappings
	String cP = "com.tallezo.mathdoc.controller.";
	String mP = "com.tallezo.mathdoc.controller.metadata.";
	WmiControllerBuilder textController =
	    new WmiReflectingControllerBuilder(cP + "WmiTextController");
	addControllerMapping(WmiModelTag.TEXT, textController);
	addControllerMapping(WmiModelTag.PARAGRAPH,
			     new WmiReflectingControllerBuilder(cP + "WmiParagraphController"));
	addControllerMapping(WmiModelTag.PLOT,
			     new WmiReflectingControllerBuilder(cP + "WmiContainerController"));
	addControllerMapping(WmiModelTag.METATAG_WRAPPER,
			     new WmiReflectingControllerBuilder(mP + "WmiMetatagController"));
	WmiControllerBuilder drawingController = new DrawingControllerBuilder();
	addControllerMapping(WmiModelTag.DRAWING_ROOT, drawingController);
	addControllerMapping(G2DLineModel.DRAWING_LINE, drawingController);
	addControllerMapping(G2DPrimitiveModel.DRAWING_PRIMITIVE, drawingController);
	addControllerMapping(PlotModelTag.PLOT_2D_CANVAS, new PlotCanvasControllerBuilder());
	addControllerMapping(G2DDrawingContainerModel.DRAWING_CONTAINER, new DrawingContainerControllerBuilder());

	// set the math controller
	WmiControllerBuilder mathController =
	    new WmiReflectingControllerBuilder(cP + "WmiMathController");
	// The selection builder below receives root while it is still null. setRootView later gives it
	// the document.
	setMathController(mathController);

	// generate a selection builder
	this.selectionBuilder = new WmiSelectionBuilder(this.root);
    }


    /**
     * Accessor for getting a selection builder
     *
     * @return The selection builder
     *
     */
    public WmiSelectionBuilder getSelectionBuilder() {
	return this.selectionBuilder;
    }

    /**
     * Sets the controller for all math tags
     *
     * @param mathController The controller, for all math tags
     */
    public void setMathController(WmiControllerBuilder mathController) {
	// add the mappings for all math tags
	addControllerMapping(WmiModelTag.MATH_AMBIGUOUS,
			     mathController);
	// Tags outside this list, such as MATH, MATH_ENCLOSE, MATH_TABLE_LABELED_ROW and the align
	// tags, get no controller from this method.
	addControllerMapping(WmiModelTag.MATH_ROW,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_FENCED,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_FRAC,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_NROOT,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_SQUARE_ROOT,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_SUPERSCRIPT,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_SUBSCRIPT,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_STYLE,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_UNDER_OVER,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_OVER,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_UNDER,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_SUB_SUP,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_OPERATOR,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_IDENTIFIER,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_PADDED,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_PHANTOM,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_PROXY_LABEL,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_SPACE,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_TEXT,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_ERROR,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_STRING,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_TABLE,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_TABLE_ROW,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_TABLE_CELL,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_NUMERIC,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_ACTION,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_MULTISCRIPTS,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_PRESCRIPTS,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_NONE,
			     mathController);
	addControllerMapping(WmiModelTag.MATH_GLYPH,
			     mathController);
    }

    /**
     * Releases all objects associated with this factory.
     * This will set all HashMaps, ArrayLists, etc. to null.
     */
    public void releaseFactory() {

	// After release the factory must not receive further notifications, because the notify methods
	// use root, pending and the maps without null checks.
	if (this.undoMap != null) {
	    this.undoMap.clear();
	    this.undoMap = null;
	}
	if (this.redoMap != null) {
	    this.redoMap.clear();
	    this.redoMap = null;
	}
	if (this.pending != null) {
	    this.pending.clear();
	    this.pending = null;
	}

	this.undoEdit = null;
	this.redoEdit = null;
	this.activeEdit = null;

	this.root = null;

	if (this.selectionBuilder != null) {
	    // The builder is detached from the document before it is dropped.
	    this.selectionBuilder.setDocument(null);
	    this.selectionBuilder = null;
	}
    }

    /**
     * Returns a different instance of this object. It zeros out
     * all fields which can't be shared across <code>WmiViewFactory</code>s.
     */
    public WmiViewFactory copyFactory() {
	WmiAbstractViewFactory copy = null;
	try {
	    // With the inherited Object.clone, fields are copied by reference, so the per-document
	    // state is reset below. A class that is not Cloneable makes this log the exception and
	    // return null. The copy has no selection builder.
	    copy = (WmiAbstractViewFactory) this.clone();
	    copy.undoMap = new HashMap();
	    copy.redoMap = new HashMap();
	    copy.pending = new ArrayList();
	    copy.undoEdit = null;
	    copy.redoEdit = null;
	    copy.activeEdit = null;
	    copy.root = null;
	    copy.selectionBuilder = null;
	} catch (CloneNotSupportedException e) {
	    WmiErrorLog.log(e);
	}
	return copy;
    }

    /**
     * Initialize the element maps
     */
    protected abstract void initialize();

    /**
     * Retrieves the builder object from the view factory.  The object
     * returned can either be a constructor for a <code>WmiView</code> or
     * a <code>WmiViewBuilder</code> object.
     *
     * @param tag The model tag corresponding to an element
     * @return the appropriate builder object
     */
    protected abstract Object getBuilder(WmiModelTag tag);

    /**
     * Retrieves the controller for the given view
     *
     * @param view The view for which to determine the controller
     * @return The appropriate controller
     */
    public abstract WmiController getController(WmiView view);

    /**
     * Adds an element to the factory, with the intent that a
     * <code>WmiViewBuilder</code> be used
     *
     * @param tag The model tag
     * @param builder This is the builder to be cached by the factory
     */
    public abstract void addViewMapping(WmiModelTag tag, WmiViewBuilder builder);

    /**
     * Adds an element to the factory, with the intent that the
     * constructor of the <code>WmiView</code> be used
     *
     * @param tag The model tag
     * @param viewConstructor This is the constructor of the
     * <code>WmiView</code> to be cached by the factory
     */
    public abstract void addViewMapping(WmiModelTag tag,
					Constructor viewConstructor);

    /**
     * Indicates to the factory that a particular <code>WmiController</code>
     * maps to the provided model tag
     *
     * @param tag The appropriate model tag
     * @param builder The builder for the controller
     */
    public abstract void addControllerMapping(WmiModelTag tag, WmiControllerBuilder builder);

    /**
     * Given a model object, this should construct an appropriate
     * <code>WmiView</code> object for that <code>WmiModel</code>
     *
     * @param model The model to be used
     * @param parent The parent view
     * @return an instance of <code>WmiView</code> for the given model
     */
    public WmiView createView(WmiModel model, WmiCompositeView parent) throws WmiNoReadAccessException {
	// Returns null for a null model, a model without a tag, a tag without a builder, or a
	// reflective failure, which is logged. Builders and constructors receive the document root,
	// not parent.
	WmiView view = null;
	if (model != null) {
	    WmiModelTag tag = model.getTag();
	    if (tag != null) {
		// get the appropriate builder, and construct the view
		Object obj = this.getBuilder(tag);
		if (obj != null) {
		    try {
			// the object can be one of two things, either
			// a builder, or an actual constructor
			if (obj instanceof WmiViewBuilder) {
			    view = ((WmiViewBuilder) obj).createView(model, this.root);
			} else if (obj instanceof Constructor) {
			    Constructor construct = (Constructor) obj;
			    // The argument order must match CONSTRUCTOR_ARGS: model first, document view
			    // second.
			    view = (WmiView) construct.newInstance(new Object[] {model, this.root });
			} else {
			    WmiErrorLog.log(new Exception("failed to create view for " + tag));
			}
		    } catch (IllegalArgumentException e) {
			WmiErrorLog.log(e);
		    } catch (InstantiationException e) {
			WmiErrorLog.log(e);
		    } catch (IllegalAccessException e) {
			WmiErrorLog.log(e);
		    } catch (InvocationTargetException e) {
			WmiErrorLog.log(e);
		    }
		}
	    }
	}
	// A view is attached and updated only when a parent is given. createNotify passes null, so its
	// view is built and left detached.
	if (view != null && parent != null) {
	    view.setParentView(parent);
	    view.updateView();
	    // we need to force a repaint on layout so we don't see ghosts
	    if (view instanceof WmiPositionedView) {
		((WmiPositionedView) view).forceRepaint();
	    }
	}
	return view;
    }

    /**
     * Force deallocation of a view
     *
     * @param view The view to be released
     */
    public void releaseView(WmiView view) {
    }

    /**
     * Notifies the factory that a create has been issued on the
     * model. A view is constructed for the model without a parent.
     * @param source
     * @throws WmiNoReadAccessException
     */
    public void createNotify(WmiModel source) throws WmiNoReadAccessException {
	this.createView(source, null);
    }

    /**
     * Notifies the factory that an update operation has just
     * completed for all models, this should be used by the add,
     * remove, and update methods to validate all views which
     * represent a model at the moment the update was issued.
     *
     * @param source The model that has completed a possibly hierarchical update
     */
    public void updateCompleteNotify(WmiModel source) {

	// Requires setRootView to have been called. Pending views are updated while the tree lock is
	// held, and layout and the root's updateNotify run after the lock is released. Views whose
	// model is now null are skipped.
	synchronized (this.root.getTreeLock()) {
	    // iterate over the pending nodes
	    for (int i = 0; i < this.pending.size(); i++) {
		try {
		    WmiView view = (WmiView) this.pending.get(i);
		    if (view.getModel() != null && !view.isContentValid()) {
			// if any model is still valid for this view, then
			// we should update
			view.updateView();
		    }
		} catch (WmiNoReadAccessException nrae) {
		    WmiErrorLog.log(nrae);
		}
	    }
	}
	// now we layout the document view
	this.root.layoutView();
	this.root.updateNotify();
	//  here's where we update our position marker
	if (this.undoEdit != null || this.redoEdit != null) {
	    // if we have an undoEdit, then we should handle the undo
	    // otherwise we should update the redo transition
	    WmiUndoablePositionMarker marker =
		(WmiUndoablePositionMarker) (this.undoEdit != null
					     ? this.undoMap.get(this.undoEdit)
					     : this.redoMap.get(this.redoEdit));

	    // An undo takes precedence over a redo when both were announced. The undo marker was
	    // captured when the edit began and the redo marker after it completed, so undo puts the
	    // caret and selection back where they were before the edit, and redo puts them where they
	    // were after it. If no marker was stored for the edit, both are cleared.
	    if (marker != null) {
		try {
		    marker.updatePosition();
		} catch (WmiNoReadAccessException e) {
		    // this update was invalid, so we revert to no caret or selection
		    WmiErrorLog.log(e);
		    this.root.setPositionMarker(null);
		    this.root.setSelection(null);
		}
	    } else {
		// we did undo/redo, but there's no marker, so we reset everything
		this.root.setPositionMarker(null);
		this.root.setSelection(null);
	    }
	} else {
	    // if neither an undo nor redo has occurred then we should
	    // update the caret or selection appropriately
	    WmiPositionMarker marker = this.root.getPositionMarker();
	    if (marker != null) {
		try {
		    marker.resync();
		} catch (WmiNoReadAccessException readE) {
		    WmiErrorLog.log(readE);
		}
	    }
	    WmiSelection selection = this.root.getSelection();
	    if (selection != null) {
		try {
		    selection.resync();
		} catch (WmiNoReadAccessException readE) {
		    WmiErrorLog.log(readE);
		}
	    }
	}
	// we also need to create the new redo stuff
	if (this.activeEdit != null) {
	    // we need to create a marker for the redo Map, since we have an active edit
	    this.redoMap.put(this.activeEdit, new WmiUndoablePositionMarker());
	    // The redo marker is taken here, after layout, so it reflects the caret and selection once
	    // the edit's views have been rebuilt. HashMap.put replaces any marker endEditNotify stored
	    // for the same edit.
	    this.activeEdit = null;
	}
	// make edits null every time
	this.redoEdit = null;
	// The undo and redo flags last for exactly one update cycle. The next plain update resyncs the
	// caret and selection instead.
	this.undoEdit = null;
	// Pending is cleared here and in updateBeginNotify, so a view queued outside a begin/complete
	// pair is dropped at the next begin.
	this.pending.clear();
    }

    /**
     * Notifies the factory that an update operation is about to start,
     * this should be used by the add, remove, and update methods.
     *
     * @param source The model that is about to commence a possibly hierarchical update
     */
    public void updateBeginNotify(WmiModel source) {
	// Hides the caret for the duration of the update. Requires a root view.
	WmiPositionMarker marker = this.root.getPositionMarker();
	if (marker != null) {
	    marker.hide();
	}
	this.pending.clear();
    }

    /**
     * Notifies the factory that an update operation has just
     * completed for the given model, this should be used by the add,
     * remove, and update methods to validate all views which
     * represent a model at the moment the update was issued.
     *
     * @param source The model that has completed a possibly hierarchical update
     */
    public void updateNotify(WmiModel source) throws WmiNoReadAccessException {

	// Walks the observer chain of source, looking for the one view that shows this model in this
	// document. With exactly one match, that view is invalidated. With none, or with several while
	// the model has a parent, the update climbs to the parent model instead. The recursion ends
	// because updateNotify(null) finds no observer and does not recurse. A model without a parent
	// keeps its first match even if more follow.
	WmiView view = null;
	WmiModelObserver observer = source != null ? source.getObserver() : null;
	boolean updateParent = true;

	while (observer != null) {
	    if (observer instanceof WmiView) {
		WmiView candidate = (WmiView) observer;
		if (candidate.getModel() == source &&
		    candidate.getDocumentView() == this.root) {
		    // since models can have more than one view, we need to ensure that
		    // we get the correct view
		    if (view == null) {
			// if there's no view just yet, set it
			view = candidate;
			updateParent = false;
		    } else if (source.getParent() != null) {
			// if this model's view has a parent, and there's multiple
			// choices, throw all of the choices out
			view = null;
			updateParent = true;
			// discontinue this search, since everything must be view-invalid
			break;
		    }
		} else if (candidate.getModel() == null) {
		    // clean out the observers who can't represent underlying models
		    WmiModelObserver next = observer.getNextObserver();
		    // The next observer is read before the release so the walk can continue past the
		    // removed link.
		    source.releaseObserver(observer);
		    observer = next;
		    continue;
		}
	    }
	    observer = observer.getNextObserver();
	}

	if (updateParent && source != null) {
	    // we should continue this update from the parent
	    this.updateNotify(source.getParent());
	}

	if (view != null) {
	    if (view.getParentView() == this.root) {
		// direct children of the root are updated through the root itself
		view = this.root;
	    }
	    // mark the view invalid so it is rebuilt on update completion
	    view.invalidate(WmiView.CONTENTS_VALIDITY);
	    view.invalidate(WmiView.LAYOUT_VALIDITY);
	    // Every invalidated view is queued. updateCompleteNotify updates it only if it still has a
	    // model and its content is not valid.
	    this.pending.add(view);
	}
    }

    /**
     * Notifies the factory that an edit is being created
     *
     * @param edit The edit wrapping the undo/redoable edit
     */
    public void createEditNotify(WmiUndoableEdit edit) {
	// The undo marker snapshots the root's caret and selection now, before the edit changes the
	// model, so it must be created before any update belonging to that edit. Setting activeEdit
	// makes the next updateCompleteNotify record the matching redo marker.
	this.activeEdit = edit;

	this.undoMap.put(edit, new WmiUndoablePositionMarker());
    }

    /**
     * Notifies the factory that an edit has just completed. This
     * will make the current position marker associated with the marker.
     *
     * @param edit The edit wrapping the undo/redoable edit
     */
    public void endEditNotify(WmiUndoableEdit edit) {
	// creates and stores a location for the position marker
	this.redoMap.put(edit, new WmiUndoablePositionMarker());
    }

    /**
     * Notifies the factory to remove the provided edit
     *
     * @param edit The edit wrapping the undo/redoable edit
     */
    public void releaseEditNotify(WmiUndoableEdit edit) {
	// A null edit is ignored. Removing an edit that is absent from a map does nothing.
	if (edit != null) {
	    this.undoMap.remove(edit);
	    this.redoMap.remove(edit);
	}
    }

    /**
     * Notifies the factory that it is about to commence an undo
     * on the provided undoable edit
     *
     * @param edit The edit wrapping the undo/redoable edit
     */
    public void undoNotify(WmiUndoableEdit edit) {
	// Read and cleared by the next updateCompleteNotify, which then restores the marker stored for
	// this edit in undoMap.
	this.undoEdit = edit;
    }

    /**
     * Notifies the factory that it is about to commence a redo
     * on the provided undoable edit
     *
     * @param edit The edit wrapping the undo/redoable edit
     */
    public void redoNotify(WmiUndoableEdit edit) {
	// Read and cleared by the next updateCompleteNotify, which restores the marker stored for this
	// edit in redoMap unless an undo was also announced.
	this.redoEdit = edit;
    }

    /**
     * Alerts the factory that it needs to update the position marker
     * so it lines up with the appropriate model. This method
     * should typically only be used when a position marker is to be
     * hidden/displayed.
     *
     * @param model The model whose view would hold the position marker
     * @param offset The offset of the position marker
     */
    public void positionUpdateNotify(WmiModel model, int offset, boolean showMarker)
	    throws WmiNoReadAccessException {

	// When the model has no view of its own, this descends to the first child for offset 0 and to
	// the last child otherwise, looking that child up at offset 0. It stops once a view is found,
	// the model is not composite, or a composite has no children. The original offset is passed on
	// unchanged.
	WmiView view = WmiViewUtil.modelToView(this.root, model, offset);
	while (view == null && model instanceof WmiCompositeModel) {
	    // for caret tracking, we should just use the first/last child
	    WmiCompositeModel comp = (WmiCompositeModel) model;
	    int size = comp.getChildCount();
	    if (size > 0) {
		model = comp.getChild(offset == 0 ? 0 : size - 1);
		view = WmiViewUtil.modelToView(this.root, model, 0);
	    } else {
		break;
	    }
	}

	// With showMarker true the caret is placed. With it false the viewport is only scrolled toward
	// the view.
	if (showMarker) {

	    // we have to do some magic with text content, since
	    // the caret behaves differently for text
	    if (model instanceof WmiTextModel) {
		if (view != null) {
		    WmiMathDocumentView docView = view.getDocumentView();
		    if (docView != null) {
			// update the text position caret stuff
			WmiCaret caret = docView.getCaret();
			if (caret != null) {
			    if (docView.getSelection() != null) {
				// we need to make sure that we only have a caret
				docView.setSelection(null);
			    }
			    caret.updateMarkerPosition(model, offset);
			}
			// The caret is fetched again after updateMarkerPosition, before scrolling.
			caret = docView.getCaret();
			if (caret != null) {
			    caret.scrollVisible();
			}
		    }
		}
	    } else {
		// this is the non-text case
		while (view instanceof WmiCompositeView && !WmiViewUtil.isTraversableView(view)) {
		    // cycle down until you reach a leaf, or an editable composite

		    // math rows have a weird thing with content switching,
		    // we need to traverse to the underlying view
		    if (view instanceof WmiSwitchableCompositeView) {
			WmiCompositeView rootView =
			    ((WmiSwitchableCompositeView) view).getRootPhysicalView();
			if (rootView != null) {
			    view = rootView;
			}
		    }
		    // Offset 0 descends along first children and any other offset along last children. The
		    // descent stops at a traversable view, a non-composite view or an empty composite.
		    WmiCompositeView comp = (WmiCompositeView) view;
		    int size = comp.getChildCount();
		    if (size > 0) {
			// otherwise we should cycle down
			if (offset == 0) {
			    view = comp.getChild(0);
			} else {
			    view = comp.getChild(comp.getChildCount() - 1);
			}
		    } else {
			break;
		    }
		}

		// if we have an instance of positioned view, set the position marker
		// otherwise we ignore a position update
		if (view instanceof WmiPositionedView) {
		    ((WmiPositionedView) view).setPositionMarker(offset);
		}
		// The root's marker is scrolled into view whether or not a positioned view was found
		// above.
		WmiPositionMarker marker = this.root.getPositionMarker();
		if (marker != null) {
		    marker.scrollVisible();
		}
	    }
	} else {
	    // scroll the viewport so the view's content is visible
	    if (view instanceof WmiPositionedView) {
		Point p = WmiViewUtil.getAbsoluteOffset((WmiPositionedView) view);
		Rectangle r = this.root.getVisibleRegion();
		Component parent = this.root.getParent();
		if (parent instanceof JViewport) {
		    JViewport port = (JViewport) parent;
		    if (port != null) {
			// handle finding out whether or not the viewport
			// needs to float up, consider content more important
			int topView = p.y;
			int bottomView = topView + ((WmiPositionedView) view).getHeight();
			int topVisible = r.y;
			int bottomVisible = topVisible + r.height;
			// This only ever scrolls downward, aligning the view's bottom with the viewport's
			// bottom. Example: a visible region at y=100 with height 400 ends at 500. A view at
			// y=450 with height 100 ends at 550, giving scrollPos 550-400=150 and a new view
			// position of (0, 150). A view already inside or above the visible region leaves
			// scrollPos at 100, and nothing moves. The horizontal position is reset to 0.
			int scrollPos = (bottomView - r.height);
			if (scrollPos < topVisible) {
			    scrollPos = topVisible;
			}
			if (bottomView > bottomVisible && scrollPos != topVisible) {
			    port.setViewPosition(new Point(0, scrollPos));
			}
		    }
		}
	    }
	}
    }

    /**
     * Notifies the factory that it is about to initiate a remove
     * on the provided model
     *
     * @param source The model being removed
     */
    public void removeNotify(WmiModel source) {
    }

    /**
     * Notifies the factory that the provided model
     * was destroyed.
     */
    public void destroyNotify(WmiModel source) {
    }

    /**
     * Sets the root of the view
     *
     * @param view The root to be set
     */
    public void setRootView(WmiMathDocumentView view) {
	// Re-points the selection builder. A factory returned by copyFactory has no builder, so its
	// selection methods return null until setSelectionBuilder is called.
	this.root = view;
	if (this.selectionBuilder != null) {
	    this.selectionBuilder.setDocument(this.root);
	}
    }

    /**
     * Updates the selection that contains the supplied view
     *
     * @param view The view to update the selection
     * @param offset The offset within the view
     */
    public void updateSelection(WmiView view, int offset) {
	if (this.selectionBuilder != null) {
	    WmiModel docModel = this.root.getModel();
	    // If the read lock cannot be taken, the selection is left unchanged without a log entry.
	    // The unlock in finally runs only after a successful lock.
	    if (WmiModelLock.readLock(docModel, true)) {
		try {
		    this.selectionBuilder.updateSelection(view, offset);
		} catch (WmiNoReadAccessException e) {
		    WmiErrorLog.log(e);
		} finally {
		    WmiModelLock.readUnlock(docModel);
		}
	    }
	}
    }

    /**
     * Constructs a <code>WmiSelection</code> from
     * the two paths provided.
     *
     * @param bound1 The starting point of the selection
     * @param bound2 The end point of the selection
     *
     * @return A <code>WmiSelection</code> covering the
     * area between the start and end objects
     */
    public WmiSelection createSelection(WmiViewPath bound1, WmiViewPath bound2) {
	WmiSelection selection = null;
	if (this.selectionBuilder != null) {
	    selection = this.selectionBuilder.createSelection(bound1, bound2);
	}
	return selection;
    }

    /**
     * Constructs a <code>WmiSelection</code> from
     * the set provided.
     *
     * @param viewSet The set of selected items
     *
     * @return A <code>WmiSelection</code> covering the
     * items in the set
     */
    public WmiSelection createAggregateSelection(Set viewSet) {
	WmiSelection selection = null;
	if (this.selectionBuilder != null) {
	    selection = this.selectionBuilder.createAggregateSelection(viewSet);
	}
	return selection;
    }

    /**
     * Sets the selection builder
     *
     * @param builder The selection builder
     */
    public void setSelectionBuilder(WmiSelectionBuilder builder) {
	this.selectionBuilder = builder;
    }

    /**
     * Constructs the constructor object and adds it to the factory
     *
     * @param tag This is the tag for which we're adding a mapping
     * @param packageName The qualified name of the <code>WmiView</code>'s package
     * @param className The name of the <code>WmiView</code> class
     */
    public void addViewMapping(WmiModelTag tag, String packageName, String className) {

	Constructor construct = null;
	// The class must have a public constructor taking (WmiModel, WmiMathDocumentView), because
	// getConstructor sees only public constructors. Any failure is logged and no mapping is added.
	String fullName = packageName + "." + className;
	try {
	    Class c = Class.forName(fullName);
	    construct = c.getConstructor(CONSTRUCTOR_ARGS);
	    addViewMapping(tag, construct);
	} catch (ClassNotFoundException e) {
	    WmiErrorLog.log(e);
	} catch (NoSuchMethodException e) {
	    WmiErrorLog.log(e);
	} catch (IllegalArgumentException e) {
	    WmiErrorLog.log(e);
	}
    }

    /**
     * <code>WmiModelMarker</code> contains a reference to
     * a model and offset within that model, and it's used
     * to relatively track the position of the caret or
     * selection marker
     */
    protected class WmiModelMarker {

	private WmiModel model;
	private int offset;

	protected WmiModelMarker(WmiModel model, int offset) {
	    this.model = model;
	    this.offset = offset;
	}

	protected void updateViewPosition() throws WmiNoReadAccessException {
	    // An offset of -1 stands for the end of the view. For a text view, the model offset
	    // becomes view-local by subtracting the view's start offset, then is clamped to 0..length.
	    // For a view starting at 10 with length 5, offset 12 becomes 2 and offset 20 becomes 5.
	    // Traversable views take the offset as is, or count-1 for -1. Any other view gets 0.
	    WmiView view = WmiViewUtil.modelToView(WmiAbstractViewFactory.this.root, this.model, this.offset);
	    int viewOffset = 0;

	    if (view instanceof WmiTextView) {
		WmiTextView textView = (WmiTextView) view;
		if (this.offset == -1) {
		    viewOffset = textView.getLength();
		} else {
		    viewOffset = this.offset - textView.getStartOffset();
		}

		if (viewOffset < 0) {
		    viewOffset = 0;
		} else if (viewOffset >= textView.getLength()) {
		    viewOffset = textView.getLength();
		}
	    } else if (WmiViewUtil.isTraversableView(view)) {
		if (this.offset == -1) {
		    viewOffset = ((WmiTraversableView) view).getTraversableCount() - 1;
		} else {
		    viewOffset = this.offset;
		}
	    }

	    if (view instanceof WmiPositionedView) {
		((WmiPositionedView) view).setPositionMarker(viewOffset);
		// Placing the caret drops any selection.
		WmiAbstractViewFactory.this.root.setSelection(null);
		WmiAbstractViewFactory.this.root.repaint();
	    }
	}
    }

    /**
     * <code>WmiModelSelectionRange</code> contains a reference
     * to two models, representing the start and end model markers
     * and it's used to relatively track selection regions
     */
    protected class WmiModelSelectionRange implements WmiModelSelection {

	private WmiModelMarker start;
	private WmiModelMarker end;

	protected WmiModelSelectionRange(WmiModelMarker start, WmiModelMarker end) {
	    this.start = start;
	    this.end = end;
	}

	public void updateSelection() throws WmiNoReadAccessException {
	    // The range is restored only when both ends still have a model.
	    if (this.start.model != null && this.end.model != null) {
		WmiSelection selection =
		    WmiAbstractViewFactory.this.selectionBuilder.createSelection(this.start.model,
										 this.start.offset,
										 this.end.model,
										 this.end.offset);
		WmiAbstractViewFactory.this.root.setSelection(selection);
		WmiAbstractViewFactory.this.root.repaint();
	    }
	}
    }

    /**
     * <code>WmiModelSelectionAggregate</code> contains a reference
     * to a set of models, representing the underlying models in
     * the aggregate selection
     */
    protected class WmiModelSelectionAggregate implements WmiModelSelection {

	private Set models = new HashSet();

	/**
	 * The models are captured at construction. The HashSet keeps one entry per model, so two
	 * selected views of the same model are restored as one.
	 */
	protected WmiModelSelectionAggregate(WmiAggregateSelection selection) {
	    // we proceed to grab the models from the view set
	    Iterator it = selection.getViewIterator();
	    while (it.hasNext()) {
		// grab the view's model, for the set
		WmiView view = (WmiView) it.next();
		WmiModel model = view.getModel();
		this.models.add(model);
	    }
	}

	public void updateSelection() {
	    WmiSelection selection =
		WmiAbstractViewFactory.this.selectionBuilder.createAggregateSelection(this.models);
	    WmiAbstractViewFactory.this.root.setSelection(selection);
	    WmiAbstractViewFactory.this.root.repaint();
	}
    }

    /**
     * <code>WmiUndoablePositionMarker</code> simply contains a mapping
     * of a model/offset to <code>WmiPositionMarker</code> offsets
     * and view offsets for caret/selection postions.
     */
    protected class WmiUndoablePositionMarker {

	WmiModelMarker marker = null;
	WmiModelSelection selection = null;

	/**
	 * Snapshots the root's caret and selection at construction, so the moment of creation decides
	 * which positions an undo or redo restores. Requires a root view.
	 */
	protected WmiUndoablePositionMarker() {
	    this.createModelMarker();
	    this.createRangeMarker();
	}

	protected void createModelMarker() {
	    WmiPositionMarker viewMarker = WmiAbstractViewFactory.this.root.getPositionMarker();
	    if (viewMarker instanceof WmiCaret) {
		// we need to convert the view position into a model position
		WmiCaret caret = (WmiCaret) viewMarker;
		WmiView view = caret.getView();
		int offset = caret.getOffset();
		// This is the inverse of updateViewPosition: a caret at 2 in a text view starting at model
		// offset 10 is stored as 12.
		if (view instanceof WmiTextView) {
		    offset += ((WmiTextView) view).getStartOffset();
		}
		if (view != null) {
		    this.marker = new WmiModelMarker(view.getModel(), offset);
		}
	    } else if (viewMarker != null && viewMarker.getView() != null) {
		// non-caret markers are restored at zero offset
		this.marker = new WmiModelMarker(viewMarker.getView().getModel(), 0);
	    }
	}

	protected void createRangeMarker() {
	    WmiSelection viewSelection = WmiAbstractViewFactory.this.root.getSelection();
	    if (viewSelection != null) {
		WmiModel[] models = new WmiModel[2];
		int[] offsets = new int[2];
		// getModelInterval fills both arrays when the selection maps to one model range. Otherwise
		// an aggregate selection keeps its set of models, a plot component's selection (the
		// clicked curve the plot commands act on) is kept as it is while its view still shows a
		// model, and any other kind of selection is not recorded.
		if (viewSelection.getModelInterval(models, offsets)) {
		    this.selection = new WmiModelSelectionRange(new WmiModelMarker(models[0], offsets[0]),
								new WmiModelMarker(models[1], offsets[1]));
		} else if (viewSelection instanceof WmiAggregateSelection) {
		    this.selection = new WmiModelSelectionAggregate((WmiAggregateSelection) viewSelection);
		} else if (viewSelection instanceof PlotSelection) {
		    this.selection = new WmiModelSelection() {
			public void updateSelection() {
			    WmiAbstractViewFactory.this.root.setSelection(viewSelection.isValid() ? viewSelection : null);
			}
		    };
		}
	    }
	}

	protected void updatePosition() throws WmiNoReadAccessException {
	    // Any Exception is caught here, so the declared WmiNoReadAccessException does not reach the
	    // caller from here. A failure is logged and clears the caret and selection.
	    try {
		if (this.marker != null) {
		    this.marker.updateViewPosition();
		} else {
		    // we set the marker and the selection to null if NULL
		    WmiAbstractViewFactory.this.root.setPositionMarker(null);
		}
		if (this.selection != null) {
		    this.selection.updateSelection();
		} else {
		    WmiAbstractViewFactory.this.root.setSelection(null);
		}
	    } catch (Exception e) {
		// this update was invalid, so we revert to no caret or selection
		WmiErrorLog.log(e);
		WmiAbstractViewFactory.this.root.setPositionMarker(null);
		WmiAbstractViewFactory.this.root.setSelection(null);
	    }
	}
    }


    // inner classes for building views

    protected static class ParagraphBuilder implements WmiViewBuilder {

	/**
	 * Every builder receives the document view as its second argument. createView sets the parent
	 * afterward.
	 */
	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiParagraphView(model, docView);
	}
    }

    protected static class TextBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiTextView(model, docView);
	}
    }

    protected static class TableBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiTableView(model, docView);
	}
    }

    protected static class TableRowBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiTableRowView(model, docView);
	}
    }

    protected static class TableColumnBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiTableColumnView(model, docView);
	}
    }

    protected static class TableCellBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiTableCellView(model, docView);
	}
    }

    protected static class ComposedBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiArrayCompositeView(model, docView);
	}
    }

    protected static class MetatagBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMetatagWrapperView(model, docView);
	}
    }

    // math views
    protected static class SpaceBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathSpaceView(model, docView);
	}
    }

    protected static class InlineBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiInlineView(model, docView);
	}
    }

    protected static class MathEncloseBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    // A "radical" notation is drawn by the root model the import puts around the enclose.
	    return new WmiMathEncloseView(model, docView);
	}
    }

    protected static class MathInlineBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathInlineView(model, docView);
	}
    }

    protected static class AmbiguousBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathAmbiguousView(model, docView);
	}
    }

    protected static class FractionBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiFractionView(model, docView);
	}
    }

    protected static class RootBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiRootView(model, docView);
	}
    }

    protected static class SuperscriptBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiSuperscriptView(model, docView);
	}
    }

    protected static class UnderOverBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiUnderOverView(model, docView);
	}
    }

    protected static class UnderBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiUnderView(model, docView);
	}
    }

    protected static class OverBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiOverView(model, docView);
	}
    }

    protected static class SubSupBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiSubSupView(model, docView);
	}
    }

    protected static class SubscriptBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiSubscriptView(model, docView);
	}
    }

    protected static class PaddedBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathPaddedView(model, docView);
	}
    }

    protected static class PhantomBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathPhantomView(model, docView);
	}
    }

    protected static class OperatorBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathOperatorView(model, docView);
	}
    }

    // mtable stuff
    protected static class MathTableBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathTableView(model, docView);
	}
    }

    protected static class MathTableRowBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathTableRowView(model, docView);
	}
    }

    protected static class MathTableLabeledRowBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathTableLabeledRowView(model, docView);
	}
    }

    protected static class MathTableCellBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathTableCellView(model, docView);
	}
    }

    // align-group-stuff
    protected static class MathAlignGroupBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathAlignGroupView(model, docView);
	}
    }

    protected static class MathAlignMarkBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathAlignMarkView(model, docView);
	}
    }

    // subsupndscript stuff
    protected static class MathMultiscriptBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMultiscriptView(model, docView);
	}
    }

    protected static class MathPrescriptBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMultiscriptView.WmiPrescriptMarkerView(model, docView);
	}
    }

    protected static class MathNoneBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMultiscriptView.WmiNoneMarkerView(model, docView);
	}
    }

    // others
    protected static class MathTextBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathTextView(model, docView);
	}
    }

    protected static class IdentifierBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathIdentifierView(model, docView);
	}
    }

    /**
     * The view of a drawn shape: the G2DPrimitiveFactory primitive of the model's type.
     */
    protected static class DrawingPrimitiveBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    int type = ((G2DPrimitiveModel) model).getPrimitiveType();
	    return new G2DPrimitiveView(model, docView, G2DPrimitiveFactory.getInstance().createPrimitive(docView, null, type));
	}
    }

    /**
     * The drawing objects' controller hands their mouse and key events to the tools of the
     * document's drawing context: one controller for all of them, as it keeps the tool of a
     * press for its drag and release and a held Tab for the next click.
     */
    protected class DrawingControllerBuilder implements WmiControllerBuilder {

	private G2DDrawingContext context = null;

	private G2DDrawingController controller = null;

	public WmiController createController() {
	    G2DDrawingContext context = WmiAbstractViewFactory.this.root.getDrawingContext();
	    if (context != this.context) {
		this.context = context;
		this.controller = new G2DDrawingController(context);
	    }
	    return this.controller;
	}
    }

    /**
     * A 2-D plot canvas hands its mouse (scaling, panning, probing) to a Plot2DCanvasMouseListener:
     * one listener for every event, as it follows a drag from the press to the release.
     */
    protected static class PlotCanvasControllerBuilder implements WmiControllerBuilder {

	private Object listener = null;

	public WmiController createController() {
	    if (listener == null) {
		try {
		    listener = Class.forName("com.tallezo.mathdoc.controller.plot.Plot2DCanvasMouseListener").newInstance();
		} catch (Exception e) {
		    WmiErrorLog.log(e);
		    return null;
		}
	    }
	    final Object listener = this.listener;
	    return new WmiController() {
		public KeyListener getKeyListener() {
		    return null;
		}

		public MouseListener getMouseListener() {
		    return (MouseListener) listener;
		}

		public MouseMotionListener getMouseMotionListener() {
		    return (MouseMotionListener) listener;
		}

		public MouseWheelListener getMouseWheelListener() {
		    return (MouseWheelListener) listener;
		}
	    };
	}
    }

    /**
     * A drawing container (a plot's title, caption or axis label) opens its editor on a double
     * click while the plot drawing context is enabled, the caret at the clicked point.
     */
    protected static class DrawingContainerControllerBuilder implements WmiControllerBuilder {

	public WmiController createController() {
	    return new WmiController() {
		public KeyListener getKeyListener() {
		    return null;
		}

		public MouseListener getMouseListener() {
		    return new WmiMouseInputAdapter() {
			public void mouseClicked(MouseEvent e) {
			    if (e.getClickCount() == 2 && PlotCommand.isDrawingContextEnabled()) {
				((G2DDrawingContainerView) e.getSource()).createPopupEditor(e);
				e.consume();
			    }
			}
		    };
		}

		public MouseMotionListener getMouseMotionListener() {
		    return null;
		}

		public MouseWheelListener getMouseWheelListener() {
		    return null;
		}
	    };
	}
    }

    protected static class GlyphBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiMathGlyphView(model, docView);
	}
    }

    protected static class MathFencedBuilder implements WmiViewBuilder {

	public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
	    return new WmiFencedView(model, docView);
	}
    }
}
