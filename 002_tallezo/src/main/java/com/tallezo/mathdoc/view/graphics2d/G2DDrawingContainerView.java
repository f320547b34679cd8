package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.intersection.G2DIntersection;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A drawing container shown as a single box in the document until it is activated for editing. Its
 * origin and size come from the model's data array: index 0 holds the origin and index 1 the width
 * and height.
 */
public class G2DDrawingContainerView extends WmiRowView implements G2DMutableView, G2DBoundaryView, WmiTraversableView {

    /**
     * The one drawing container being edited, shared by all instances, so at most one container is
     * in edit mode at a time. Child lookup, the transform, the clip and the edit border all depend
     * on whether this equals the current view.
     */
    protected static G2DDrawingContainerView active = null;
    /**
     * The edit border width in pixels. It is reserved on the left and right through the indents
     * and taken off the width constraint.
     */
    private static final int BORDER = 4;

    /**
     * -1 means the width is not fixed. The same applies to constrainedHeight.
     */
    private float constrainedWidth = -1;
    private float constrainedHeight = -1;
    private G2DGraphicsState gstate = null;
    private AffineTransform transform = null;
    protected G2DSpatialState spatial = null;
    protected GfxArray gdata = null;
    private Set updateListeners = null;
    /**
     * Highlight bit flags. setHighlightState replaces them and clearHighlightState removes only
     * the given bits.
     */
    private int highlight = 0;
    private HashSet activationListeners = null;
    private int heightAtEditStart = -1;
    
    public interface ActiveEditListener{
    	public void onActivate(G2DDrawingContainerView view);
    	public void onDeactivate(G2DDrawingContainerView view);
    }
    public G2DDrawingContainerView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /**
     * Child views are only reachable while this view is being edited
     * (it is the active view); then the superclass getChildView(...) is used.
     * When this is not being edited, no child view is found, and the
     * view is treated as a single unit.
     */
    public WmiPositionedView getChildView(Point pt) {
        // Outside edit mode no child is found, so the container acts as one unit for hit testing.
        if (active == this) {
            WmiPositionedView child = super.getChildView(pt);
            // a point in the box's margin beside its children (the indents) hits the nearest child
            return child != null ? child : getNearestChildView(pt);
        }
        return null;
    }

    /**
     * See notes for overridden getChildView(...)
     */
    protected WmiPositionedView getNearestChildView(Point pt, int axis) {
        if (active == this) {
            return super.getNearestChildView(pt, axis);
        }
        return null;
    }

    /**
     * Reads the graphics state, the spatial state (and its transform), and
     * the data array from the model, then picks up the fixed width and
     * height constraints from the model attributes.
     */
    public void updateView() throws WmiNoReadAccessException {
        WmiModel model = this.getModel();
        if (model instanceof G2DModel) {
            this.gstate =
                G2DGraphicsStateFactory.getInstance().readAttributesFromModel((G2DModel) model);
        }
        this.spatial = (G2DSpatialState) model.getAttributesForRead().getAttribute(
            G2DAttributeKeys.SPATIAL_STATE_KEY);
        //copy the transform
        this.transform = this.spatial.getTransform();
        if (model instanceof G2DDrawingContainerModel) {
            this.gdata = ((G2DDrawingContainerModel) model).getDataArrayForRead();
        }

        super.updateView();

        WmiAttributeSet attributes = model.getAttributesForRead();
        if(attributes instanceof G2DDrawingContainerModel.G2DDrawingContainerAttributeSet){
        	G2DDrawingContainerModel.G2DDrawingContainerAttributeSet attrs = (G2DDrawingContainerModel.G2DDrawingContainerAttributeSet) attributes;
        	// The fixed size comes from data index 1. -1 marks a dimension that is not fixed.
        	this.constrainedWidth = (attrs.isFixedWidth() ? gdata.getXValueF(1) : -1);
        	this.constrainedHeight = (attrs.isFixedHeight() ? gdata.getYValueF(1) : -1);
        }
        // Invalidated after the constraints are read so the next layout applies them.
        invalidate(LAYOUT_VALIDITY);
        notifyViewUpdated();//let those of interest know update has occurred.
    }

    /**
     * draw - this method is responsible for drawing the image of the G2D model
     * into the passed in graphics context.
     */
    public void draw(Graphics graphics, WmiRenderPath rp, Rectangle allocation) {
    	

        Graphics2D g2d = (Graphics2D) graphics;
        if (this.gstate != null) {
            if(rp.cloneGCForClip()){
            	g2d = (Graphics2D)g2d.create();
            }
		    // baseline graphics state settings (these are settings are inherited
		    // from the parent view, and they must be recalled
		    this.gstate.saveState(g2d);
		    // The transform is applied only when not being edited. While editing, the contents are
		    // drawn in untransformed layout coordinates.
		    if(transform != null && active != this){
		    	g2d.transform(transform);
		    }
		    Shape clip = g2d.getClip();
		    
			if(active == this){
				g2d.setClip(null);//clear clip to allow drawing of border outside of clip area
			}
			
            if (this.highlight != 0 && active != this) {
                if (this.gstate != null) {
                    this.gstate.copyHighlightStateIntoGraphics(g2d, this.highlight, this.getDocumentView());
                }
                g2d.drawRect(this.x, this.y, this.width, this.height);
            }
    		
            this.drawBox(g2d);//draw the edit box, or the fill and outline
            
            if (this.hasActiveEdit()) {
                this.drawSelection(g2d, rp);
            }
    		
            this.drawRowView(g2d, rp);//do the standard
            // The clip is restored before the cloned context is disposed.
            g2d.setClip(clip);
            if(rp.cloneGCForClip()){
                g2d.dispose();
            }
            //resetting state is a good idea - so I put it here...
            this.gstate.restoreState(g2d);
        } else {
            this.drawRowView(g2d, rp);//do the standard
        }
        
    }

    private void drawSelection(Graphics2D g2d, WmiRenderPath rp) {
        WmiSelection selection = rp.getSelection();
        WmiHighlightPainter painter = null;
        if (selection != null) {
            painter = selection.getSelectionHighlighter();
        }
        Rectangle[] sel = null;
        if (painter != null) {
            // The highlighter works in offset-adjusted coordinates. The offsets are added here and
            // subtracted again when filling.
            sel = painter.intersect(this.x + rp.getHorizontalOffset(),
                                    this.y + rp.getVerticalOffset(), this.width, this.height);
        }
        WmiMathDocumentView view = this.getDocumentView();
        if (sel != null && view != null) {
            g2d.setColor(view.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX));
            for (int i = 0; i < sel.length; i++) {
                g2d.fillRect(sel[i].x - rp.getHorizontalOffset(), sel[i].y - rp.getVerticalOffset(), sel[i].width,
                             sel[i].height);
            }
        }
    }

    private void drawRowView(Graphics2D g2d, WmiRenderPath rp) {
        WmiRenderPath rpath = new WmiRenderPath(this.getDocumentView());
        rpath.copyDrawingFlags(rp);
        rpath.applyShift(rp.getHorizontalOffset()+rp.getHorizontalShift(), rp.getVerticalOffset()+rp.getVerticalShift());
        rpath.push(this.x, this.y);//shift draw 
        Rectangle newAllocation = new Rectangle(this.x, this.y, this.width, this.height);

        if(rpath.cloneGCForClip()){
            g2d = (Graphics2D)g2d.create();
        }
        g2d.clipRect(this.x, this.y, this.width, this.height);

        for (int idx = 0; idx < this.length; idx++) {
        	WmiPositionedView pv = (WmiPositionedView)this.children[idx];
        	if(pv != null){
        		// Children that start at or below the bottom edge are skipped. For example, with a
        		// height of 100, a child at vertical offset 100 is not drawn.
        		if((pv).getVerticalOffset() < this.height){//don't draw what's not visible!!
        			pv.draw(g2d, rpath, newAllocation);
        		}
        	}
            // Advanced for null children too, so the render path stays aligned with the child
            // index.
            rpath.next();
        }
        if(rpath.cloneGCForClip()){
            g2d.dispose();
        }
    }

     /**
      * drawBox provides us with the mechanism to draw a gray box around the 
      * current view within a document.
      */
    private void drawBox(Graphics2D g2d) {
        java.awt.Shape clip;

        if(active==this){
            // The edit box lies BORDER pixels outside the bounds on each side. For example, a
            // width of 100 gives a box 108 wide.
            int w = this.width + (2 * BORDER);
            int h = this.height + (2 * BORDER);

            Stroke oldStroke = g2d.getStroke();
            clip = g2d.getClip();

            Object renderingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setClip(null);//clear clip to allow drawing of border outside of clip area

            // A thick gray stroke is drawn first and a thin light-gray stroke over the same
            // rounded rectangle. Stroke, clip and antialiasing are restored afterward.
            g2d.setStroke(new BasicStroke(3));//really thick border
            g2d.setColor(Color.GRAY);
            g2d.drawRoundRect(this.x - BORDER, this.y - BORDER, w,h, BORDER, BORDER);

            g2d.setStroke(new BasicStroke(1));//thin light gray line
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.drawRoundRect(this.x - BORDER, this.y - BORDER, w,h, BORDER, BORDER);

            g2d.setClip(clip);
            g2d.setStroke(oldStroke);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, renderingHint);
        }
        else{
	        // Outside edit mode, the fill is drawn before the outline so the outline stays
	        // visible.
	        boolean fill = this.gstate.copyFillStateIntoGraphics(this, g2d);
	        if (fill) {
	            g2d.fillRect(this.x, this.y, this.width, this.height);
	        }
	        boolean draw = this.gstate.copyOutlineStateIntoGraphics(this, g2d);
	        if (draw) {

	            g2d.drawRect(this.x, this.y, this.width, this.height);
	        }
        }

    }

    /**
     * here we need to be smart about what we can lay out.  The basic row view
     * knows what it needs depending upon the child views, etc.  But in our
     * case, the model is truly the master, and we maker certain that the parent
     * will pick up on this.
     */
    public void layoutView() throws WmiNoReadAccessException {
        if (this.isLayoutValid()) {
            return;
        }
        float w = 0, h = 0;
        w = this.gdata != null ? this.gdata.getXValueF(1) : 0;
        h = this.gdata != null ? this.gdata.getYValueF(1) : 0;
        if (this.gdata != null) {
            float orgx = this.gdata.getXValueF(0);
            // An origin value of -1 leaves the current offset unchanged.
            if (orgx != -1) {
                this.setHorizontalOffset((int) orgx);
            }

            float orgy = this.gdata.getYValueF(0);
            if (orgy != -1) {
                this.setVerticalOffset((int) orgy);
            }
        } else {
            this.setHorizontalOffset(0);
            this.setVerticalOffset(0);
        }

        //we do this to invalidate the children, but to keep the synch up
        //with the origin...
        int cnt = this.getChildCount();
        // Children are marked invalid so super.layoutView positions them again relative to the
        // origin that was just set.
        for (int i = 0; i < cnt; i++) {
            this.getChild(i).markInvalid(LAYOUT_VALIDITY);
        }
        super.layoutView();
        //a fixed width always overrides the laid out width
        if (this.constrainedWidth > 0) {
            if (this.getWidth() != this.constrainedWidth) {
                w = this.constrainedWidth;
                this.setWidth((int) this.constrainedWidth);
            }
        }
        // While editing, the height is the larger of the laid-out height and the fixed height.
        // With no fixed height (-1), the laid-out height always wins.
        if (this.hasActiveEdit()) {
            //while editing, the height may grow beyond the constraint
            h = Math.max(this.getHeight(), this.constrainedHeight);
            this.setHeight((int) h);
        } else {
			//when not editing, a fixed height is always used
			if(this.constrainedHeight > 0){
                if (this.getHeight() != this.constrainedHeight) { 
                    h = this.constrainedHeight;
                    this.setHeight((int)this.constrainedHeight); 
                }
			}
        }

		//reset width/height values
        if (this.gdata instanceof GfxMutableArray) {
            ((GfxMutableArray) this.gdata).setValue2F(1, w, h);
        } else if (this.gdata != null) {
            this.gdata = GfxArrayFactory.createSingleStructureArrayF(new float[][]{
                {this.gdata.getXValueF(0), this.getWidth()}, {this.gdata.getYValueF(0), this.getHeight()}
            }, true);
        } else {
            this.gdata = GfxArrayFactory.createSingleStructureArrayF(new float[][]{
                {this.getHorizontalOffset(), this.getWidth()}, {this.getVerticalOffset(), this.getHeight()}
            }, true);
        }
    }

    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Float(this.gdata.getXValueF(0), this.gdata.getYValueF(0), this.getWidth(),
                                     this.getHeight());
    }

    /**
     * Here we provide the ability of other views to impose a width constraint
     * upon us (even though we may not be the greatest width ourselves).  If
     * we have a constraint, we use it; otherwise we do the standard.
     */
    public int getWidthConstraint(boolean debugWidthConstraints) {
        // Twice the border is subtracted, fixed or not. For example, a fixed width of 300 gives
        // 292.
        int width = (this.constrainedWidth != -1 ? (int) this.constrainedWidth :
                     super.getWidthConstraint(debugWidthConstraints));

        //since we draw a border you lose some width...
        width -= (2 * BORDER);
        return width;
    }

    public int getHeightConstraint() {
        //our constraint (when not editing), otherwise the standard one
        return (this.constrainedHeight != -1  && active != this ? (int) this.constrainedHeight :
                     super.getHeightConstraint());
    }

    public AffineTransform getTransform() {
        return this.transform;
    }

    /**
     * The point is mapped back through the inverse transform. If the transform cannot be inverted,
     * the point is tested unmapped. Both edges count as inside.
     */
    public boolean contains(Point2D p2d) {
        boolean rv = false;
        Point2D pt = new Point2D.Double(p2d.getX(), p2d.getY());
        if (this.transform != null) {
            try {
                this.transform.inverseTransform(p2d, pt);
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
            }
        }
        double x = pt.getX();
        if (x >= this.x && x <= this.x + this.width) {
            double y = pt.getY();
            if (y >= this.y && y <= this.y + this.height) {
                rv = true;
            }
        }
        return rv;
    }

    /**
     * Only the shape's integer bounding box is tested, against the untransformed bounds.
     */
    public boolean intersects(java.awt.Shape s) {
        return s.getBounds().intersects(this.x, this.y, this.width, this.height);
    }

    /**
     * Always returns this container and never one of its children.
     */
    public G2DView getChildView2D(Point2D pt) {
        //we'll only have the one in place - not this drill down after all...
        return this;
    }

    public void setHighlightState(int state) {
        this.highlight = state;
    }

    public void clearHighlightState(int state) {
        this.highlight &= ~state;
    }

    public void setPendingTransform(AffineTransform pending){
        this.transform = pending;
        this.notifyViewUpdated();
    }
    /**
     * The pending size also becomes the fixed width and height.
     */
    public void setPendingData(GfxMutableArray pending){
        this.gdata = pending;
        this.constrainedHeight = this.gdata.getYValueF(1);
        this.constrainedWidth = this.gdata.getXValueF(1);
        this.notifyViewUpdated();
    }
    public void setPendingSpatialState(G2DSpatialState pending){
        this.spatial = pending;
        this.transform = this.spatial.getTransform();
        this.notifyViewUpdated();
    }
    public AffineTransform getPendingTransform(){
        return this.transform;
    }
    /**
     * An array that is not mutable is returned as a new mutable instance, so edits to it reach
     * this view only through setPendingData.
     */
    public GfxMutableArray getPendingData(){
        return ( this.gdata instanceof GfxMutableArray ? 
                (GfxMutableArray)this.gdata : 
                GfxArrayFactory.createMutableInstance(this.gdata));
    }
    public G2DSpatialState getPendingSpatialState(){
        return this.spatial;
    }

    /**
     * The transformed rectangle is widened to integer bounds.
     */
    public Rectangle2D getTransformedBounds(AffineTransform t) {
        Rectangle2D b = this.getBounds2D();
        if (t != null) {
            GeneralPath p = new GeneralPath(b);
            b = p.createTransformedShape(t).getBounds();
        }
        return b;
    }

    /**
     * A mutable array is committed to a plain array, kept here and stored in the model together
     * with the spatial state.
     */
    public void commit() throws WmiNoWriteAccessException {
        WmiModel model = this.getModel();
        if (model instanceof G2DDrawingContainerModel) {
            G2DDrawingContainerModel dm = ((G2DDrawingContainerModel) model);
            dm.setSpatialState(this.spatial);
            if (this.gdata instanceof GfxMutableArray) {
                this.gdata = ((GfxMutableArray) this.gdata).commitToArray();
            }
            dm.setDataArray(this.gdata);
        }
    }

    public void addViewUpdateListener(G2DViewUpdateListener listener) {

        if (this.updateListeners == null) {
            this.updateListeners = new HashSet();
        }
        this.updateListeners.add(listener);
    }

    public void removeViewUpdateListener(G2DViewUpdateListener listener) {
        if (this.updateListeners != null) {
            this.updateListeners.remove(listener);
        }
    }

    public void notifyViewDeleted() throws WmiNoWriteAccessException {
        if (this.updateListeners != null) {
            Iterator iter = this.updateListeners.iterator();
            G2DViewUpdateListener vul = null;
            while (iter.hasNext()) {
                vul = (G2DViewUpdateListener) iter.next();
                vul.viewDeleted(this);
            }
        }

    }

    /**
     * Layout is invalidated before listeners run, so they see a view that still needs layout.
     */
    protected void notifyViewUpdated() {

        this.markInvalid(LAYOUT_VALIDITY);
        if (this.updateListeners != null) {
            Iterator iter = this.updateListeners.iterator();
            G2DViewUpdateListener vul = null;
            while (iter.hasNext()) {
                vul = (G2DViewUpdateListener) iter.next();
                vul.viewUpdated(this);
            }
        }
    }

    public int getLeftIndent() {
        return BORDER;
    }

    public int getRightIndent() {
        return BORDER;
    }

    public void createPopupEditor() {
        this.createPopupEditor(null);
    }

    /**
     * Setting the static active view before layout matters: getChildView only drills into children
     * once active is this, and layoutView only lets the height exceed the fixed height while
     * active.
     */
    public void createPopupEditor(MouseEvent me) {
        //we should run a drill down and activate the nearest child -- fine for now!
        if (active == this) {
            return;//we're good - go away!
        }
        if (active != null) {
            active.resetActiveEdit();//clear off any existing edits
        }

        active = this;
        this.markInvalid(LAYOUT_VALIDITY);//I must re-draw
        WmiModel model = this.getModel();
        if (WmiModelLock.readLock(model, true)) {
            try {
                this.layoutView();//do the full layout immediately to establish offsets
            } catch (WmiNoReadAccessException e) {
            	WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }

        boolean found = false;
        //we need to drill down for the correct child - good practice tells
        //use to do this on the model tree --- I'm attacking the view tree
        //because its sweaty...
        WmiPositionedView tmp, pv = null;
        if (me != null) {
            Point pt = me.getPoint();
            pv = this;
            tmp = null;
            do { //drill down to get the view we're working with
                tmp = pv;
                pv = tmp.getChildView(pt);
                if (pv == null) {//we didn't find a child!
                    //then, we must be at the container level - we want the last child!
                    WmiCompositeView w = (WmiCompositeView) tmp;
                    // No child contains the point, so the last child of the current container is
                    // taken and the drill down continues into it.
                    pv = (WmiPositionedView) w.getChild(w.getChildCount() - 1);
                }
                // Converts the point into the child's coordinates before the next level is
                // searched.
                pt.x -= pv.getHorizontalOffset();
                pt.y -= pv.getVerticalOffset();
            }
            while (!(pv instanceof WmiTextView));
            //we have drilled down beyond the normal point
            if (pv instanceof WmiTextView) {
                WmiTextView tv = (WmiTextView) pv;
                tv.setPositionMarker(tv.getOffset(pt));
                found = true;
            }
        }
        
        // Without a mouse point, or if nothing was found, the marker goes to position 0 of the
        // first positioned leaf reached by always following child 0.
        if (!found) {
            WmiCompositeView composite = this;
            while (composite.getChildCount() > 0) {
                /* Put the cursor in the first position of the first child that can handle a cursor
                We find the first child and go into it and look there for something with a cursor. 
                Our heuristic is simply that objects that can't have a cursor are not critical to our
                position in the view tree.
                */
                WmiView child = composite.getChild(0);
                if (child instanceof WmiCompositeView) {
                    composite = (WmiCompositeView) child;
                } else if (child instanceof WmiPositionedView) {

                    pv = (WmiPositionedView) child;
                    pv.setPositionMarker(0);
                    break;
                }
            }

        }
        WmiMathDocumentView view = this.getDocumentView();
        if (view != null) {
            view.setSelection(null);
            view.repaint();
        }
        this.notifyEditActivated();
        // Recorded after layout so resetActiveEdit can tell whether editing changed the height.
        this.heightAtEditStart = this.getHeight();
    }

    public boolean hasActiveEdit() {
        return active == this;
    }

    /**
     * Clears the shared active view whichever container is asking. Returns false only when no
     * container was active. Otherwise it returns true, even if the model update below fails and is
     * only logged.
     */
    public boolean resetActiveEdit() {
        boolean removeView = false;
        if (active == null) {
            return false;//we do nothing
        }
        boolean reset_ok = true;
        // Cleared before layoutView runs below, so the fixed height applies again.
        active = null;
        this.markInvalid(LAYOUT_VALIDITY);

        String arg = null;

        G2DDrawingContainerModel dm = (G2DDrawingContainerModel) this.getModel();
        WmiMathDocumentView view = this.getDocumentView();
        if (view != null) {
            view.setSelection(null);
        }
        if(dm != null){
            WmiMathDocumentModel doc = dm.getDocument();
            if(WmiModelLock.writeLock(doc, true)) {
                try {
                    // A container whose content is entirely empty is removed from its parent
                    // model, and the document is updated.
                    if (this.isEmptyModel(dm)) { //empty child causes containing view to consider itself dead
                    	removeView = true;
                    } else {
                    	// If the height changed during editing and the width is fixed, the model
                    	// is anchored to the new size and the height constraint is dropped. The
                    	// new width and height are then written to data index 1.
                    	if(this.getHeight() != this.heightAtEditStart && constrainedWidth > 0){
                    		dm.anchorSize(true, false);
                    		constrainedHeight = -1;
                    		//this code causes a redraw - so do last...
                        	GfxMutableArray mArray = (gdata instanceof GfxMutableArray ?
                                (GfxMutableArray) gdata : GfxArrayFactory.createMutableInstance(gdata));
                        	mArray.setValue2F(1, getWidth(), getHeight());
                        	dm.setDataArray(mArray);
                    	}
                        this.layoutView();//set up new size
                    }
                    if(removeView){
                    	WmiCompositeModel parent = dm.getParent();
                    	// -1 when there is no parent, so removal is skipped.
                    	int x = parent!=null?parent.indexOf(dm):-1;
                        if(x >= 0){
                            parent.removeChild(x);
                        }
                        doc.update(arg);
                    }
                } catch (WmiNoReadAccessException e) {
                	WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                	WmiErrorLog.log(e);
                } catch (WmiModelIndexOutOfBoundsException e) {
                	WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                	WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
            }
        }
        if (reset_ok) {
            this.notifyEditDeactivated();
        }
        if (view != null) {
            view.forceRepaint();
        }
        return reset_ok;
    }

    /**
     * Text is empty at length 0, math uses isEmptyMath, and a composite is empty only when every
     * child is. A composite with no children, or any other model type, counts as not empty.
     */
    protected boolean isEmptyModel(WmiModel model) throws WmiNoReadAccessException {

        boolean empty_model = false;
        if (model instanceof WmiTextModel) {
            int length = ((WmiTextModel) model).getLength();
            empty_model = length == 0;
        } else if (model instanceof WmiMathWrapperModel) {
            empty_model = ((WmiMathWrapperModel) model).isEmptyMath();
        } else if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int numChildren = composite.getChildCount();
            for (int childNum = 0; childNum < numChildren; childNum++) {
                WmiModel child = composite.getChild(childNum);
                empty_model = isEmptyModel(child);
                if (empty_model == false) {
                    break;
                }
            }
        }

        return empty_model;
    }

    public int getTraversalType() {
        return TRAVERSAL_FOCUS_BOUNDARY;
    }

	public int getOffset(Point p) {
		return 0;
	}


	public int getTraversableCount(){
		return 0;
	}

	public boolean isRepeatable() {
		return false;
	}

	/**
	 * The point is mapped into untransformed space, intersected with the bounds, and the result
	 * mapped back in place. If the transform cannot be inverted, the untransformed point is used.
	 */
	public Point2D findIntersection(Point2D pt) {
		Point2D mod = new Point2D.Double(pt.getX(),pt.getY());
		try {
			spatial.inverseTransform(pt, mod);
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		Point2D intersect = G2DIntersection.findIntersections(getBounds(), mod.getX(), mod.getY());
		if(intersect != null){
			spatial.transform(intersect, intersect);
		}
		return intersect;
	}

    /**
     * A click outside the active container's absolute bounds ends editing, moves the parent's
     * marker to 0 and consumes the click. Both edges count as inside.
     */
    static public void resetActiveEditOnFocusLoss(MouseEvent event) {
        if (active != null) {
            Point pt = event.getPoint();
            Point location = WmiViewUtil.getAbsoluteOffset(active);
            int xOffset = location.x;
            int yOffset = location.y;
            int xEndPoint = xOffset + active.getWidth();
            int yEndPoint = yOffset + active.getHeight();
            if (pt.x < xOffset || pt.x > xEndPoint || pt.y < yOffset || pt.y > yEndPoint) {
                // Reset all the drawing containers if they are active
                WmiMathDocumentView view = active.getDocumentView();
                WmiPositionedView parent = (WmiPositionedView) active.getParentView();

                // This will remove the edit box
                active.resetActiveEdit();
                
                // This will make sure the caret doesn't stay in this view.
                if(parent != null) {
                    parent.setPositionMarker(0);
                }
                if (view != null) {
                    view.setSelection(null);
                    view.forceRepaint();
                }

                // We need to consume the click or it activates whatever component was clicked.
                event.consume();
            }
        }
    }
    
    /**
     * Returns the active container only when the event point is within its bounds.
     */
    static public G2DDrawingContainerView getActiveContainerViewForPoint(MouseEvent event) {
        if (active == null) {
            return null;
        }

        Point pt = event.getPoint();
        if (active.getBounds().contains(pt)) {
            return active;
        }

        return null;
    }
    
    static public G2DDrawingContainerView getActiveContainerView() {
   		return active;
    }
    
    public void addEditListener(G2DDrawingContainerView.ActiveEditListener listener){
    	if(activationListeners == null){
    		activationListeners = new HashSet();
    	}
    	// Null and duplicate listeners are ignored.
    	if(!activationListeners.contains(listener) && listener != null){
    		activationListeners.add(listener);
    	}
    }
    
    public void removeEditListener(G2DDrawingContainerView.ActiveEditListener listener){
    	if(activationListeners != null){
    		activationListeners.remove(listener);
    	}
    }
    
    private void notifyEditActivated(){
    	if(activationListeners != null){
    		Iterator iter = activationListeners.iterator();
    		while(iter.hasNext()){
    			((G2DDrawingContainerView.ActiveEditListener)iter.next()).onActivate(this);
    		}
    	}
    }
    private void notifyEditDeactivated(){
    	if(activationListeners != null){
    		Iterator iter = activationListeners.iterator();
    		while(iter.hasNext()){
    			((G2DDrawingContainerView.ActiveEditListener)iter.next()).onDeactivate(this);
    		}
    	}
    }

	/**
	 * Drops all listeners and the graphics state and data. The shared active view is cleared only
	 * if it is this one.
	 */
	public void release() {
		if(activationListeners != null){
			activationListeners.clear();
			activationListeners = null;
		}
    	if(updateListeners != null){
    		updateListeners.clear();
    		updateListeners = null;
    	}
    	if(hasActiveEdit()){
    		active = null;
    	}
    	gstate = null;
    	gdata = null;
	}
}
