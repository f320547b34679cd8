/*
 * Highlights a single 2D view whose shape is a point array, and adds one node hotspot per point to
 * the inherited hotspots. Resizes go through a G2DGeneralBoundsUpdateDelegate, which rescales
 * points from its cached original array into this.array, and the result is pushed to the view as
 * pending data. Node locations are recomputed from the points through the view's pending spatial
 * state. Commit refreshes the delegate so later resizes scale from the committed data.
 */
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Highlighter for a generic 2D object.
 * The main purpose of this class is to expose the end points as node points.
 */
public class G2DGeneralObjectHighlighter extends G2DSingleViewHighlighter {

	private G2DGeneralBoundsUpdateDelegate delegate;
	protected G2DNodeHotspot[] nodeHotspots;

	public G2DGeneralObjectHighlighter(G2DMutableView view, G2DCanvasView canvas)
	{
		super(view, canvas);
		// With false, the delegate never applies its rotated-origin correction vector during
		// resizes here.
		this.delegate = new G2DGeneralBoundsUpdateDelegate(this, false);
		this.nodeHotspots = updateNodeHotspots(view, this.array, this.nodeHotspots);
	}


	public void setContainerBounds(Rectangle2D bounds) {
		super.setBounds(bounds, false);
		this.delegate.setContainerBounds(bounds);
	}


	public void setSpatialState(G2DSpatialState pendingSpatialState) {
		super.setSpatialState(pendingSpatialState);
		if (!isCentering()) {
			this.nodeHotspots = updateNodeHotspots(view, this.array, this.nodeHotspots);
		}
	}
	
    public G2DHotspot getHotspot(Point2D pt)
    {
    	G2DHotspot hotspot = super.getHotspot(pt);
    	
    	// Node hotspots are searched only when no inherited hotspot is in range, and the first
    	// node in range wins.
    	if (hotspot == null && this.nodeHotspots != null) {
    		// look for a node hotspot.
	    	for (int i=0; i < this.nodeHotspots.length; i++) {
	    		if (inHotspotRange(pt, this.nodeHotspots[i].getLocation())) {
	    			hotspot = this.nodeHotspots[i];
	    			break;
	    		}
	    	}
    	}
    	return hotspot;
    }
	
	
	
	public void commit() throws WmiNoWriteAccessException {
		super.commit();
		this.delegate.refresh();
	}
	

    protected void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds) {
    	// With unchanged bounds during centering, the delegate re-caches the current data and
    	// bounds so the scaling starts from them rather than from stale originals.
    	if (!areBoundsModified()) {
    		assert isCentering();
    		this.delegate.refreshDataArray();
    		this.delegate.setContainerBounds(getBounds());
    	}
        this.delegate.handleBoundsUpdate(newBounds, this.array);
        view.setPendingData(this.array);
        if (!isCentering()) {
        	this.nodeHotspots = updateNodeHotspots(view, this.array, this.nodeHotspots);
        }
    }
    
    public void centerInModelBounds(Rectangle2D rect, G2DSpatialState state) {
    	super.centerInModelBounds(rect, state);
    	this.nodeHotspots = updateNodeHotspots(view, this.array, this.nodeHotspots);
    }
    
    
    protected void paintAllHotspots(Graphics g) {
    	if (this.nodeHotspots != null) {
    		for (int i=0; i < this.nodeHotspots.length; i++) {
    			this.nodeHotspots[i].paint(g);
    		}
    	}
    	super.paintAllHotspots(g);
    }
    
    
    protected G2DNodeHotspot[] updateNodeHotspots(G2DMutableView theView, GfxMutableArray data, G2DNodeHotspot[] nodes) {
		G2DSpatialState state = theView.getPendingSpatialState();
		// The node array is rebuilt only when the point count changes; otherwise the existing
		// hotspots are reused and only moved.
		if (nodes == null || nodes.length != data.getValueCount(0)) {
			nodes = new G2DNodeHotspot[data.getValueCount(0)];
			for (int idx=0; idx < nodes.length; idx++) {
				nodes[idx] = new G2DNodeHotspot(theView, data, idx);
			}
		}
		
		for (int idx=0; idx < nodes.length; idx++) {
			Point2D.Float pt = new Point2D.Float(data.getXValueF(idx), data.getYValueF(idx));
			state.transform(pt, pt);
			nodes[idx].setLocation(pt);
		}
		return nodes;
	}
}
