package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * This class handles the nodes of a graphical shape. Users can move them to
 * change the shape.
 */
public class G2DNodeHotspot extends G2DHotspot {

	/**
	 * HOTSPOT_HALF_SIZE is 3/2 rounded down. The square starts one pixel left of and above the
	 * location. drawRect with size 3 covers 4 pixels, so the outline reaches one pixel past the
	 * fill on the right and bottom.
	 */
	public static final int HOTSPOT_SIZE = 3;
	// This value is actually rounded down
	public static final int HOTSPOT_HALF_SIZE = 1;

	private G2DMutableView view;
	private GfxMutableArray array;
	private int index;

	public G2DNodeHotspot(G2DMutableView view, GfxMutableArray array, int index) {
		this.view = view;
		this.array = array;
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	// Returns true if the node represents the position of the first endpoint of a line
	public boolean isStartPinNode() {
		return (this.index == 0);
	}

	// Returns true if the node represents the position of the last endpoint of a line
	public boolean isEndPinNode() {
		// In a closed array the last point is not an endpoint, so it never counts as the end pin
		// node.
		return ((this.array != null) && (this.index == this.array.getValueCount(0) - 1) && !this.array.isClosed());
	}

	// Used by G2DLineHighlighter to transform the position of a pinned node when the view moves
	@Override
	public void setLocation(Point2D location) {
		super.setLocation(location);
	}

	/**
	 * Handle a movement of the hotspot.
	 * 
	 * @param location
	 *  the new location of the hotspot
	 */
	public void handleMove(Point2D location) {
		// The hotspot keeps the given screen location. The array stores that point mapped back
		// through the pending spatial state.
		setLocation(location);

		Point2D transformedLocation = new Point2D.Float();
		G2DSpatialState spatialState = view.getPendingSpatialState();

		try {
			spatialState.inverseTransform(location, transformedLocation);
			array.setValue2D(index, transformedLocation.getX(), transformedLocation.getY());
		} catch (NoninvertibleTransformException e) {
			// On a non-invertible transform, the array value stays unchanged but is still set back
			// as pending data below.
			WmiErrorLog.log(e);
		}

		view.setPendingData(array);
	}

	public void paint(Graphics g) {
		Point2D location = getLocation();

		// The int cast truncates toward zero.
		int x = (int)location.getX() - HOTSPOT_HALF_SIZE;
		int y = (int)location.getY() - HOTSPOT_HALF_SIZE;

		g.setColor(Color.WHITE);
		g.fillRect(x, y, HOTSPOT_SIZE, HOTSPOT_SIZE);
		g.setColor(Color.BLACK);
		g.drawRect(x, y, HOTSPOT_SIZE, HOTSPOT_SIZE);
	}
}
