package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DLineView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Highlighter for a line view. It keeps bounds with a negative width or height when the line has
 * been mirrored. It hides the bound hotspots once fewer than two endpoints are left unpinned.
 */
public class G2DLineHighlighter extends G2DGeneralObjectHighlighter {

	// If the bounds are negative, we may need to draw the bounds hotspots bigger so we can actually get to them
	// This is the amount we'll extend them.
	private static final int NUDGE = 4;

	// Whether an axis has been mirrored (if the component of the bounds dimension on that axis is negative)
	private boolean xMirror;
	private boolean yMirror;

	public G2DLineHighlighter(G2DMutableView view, G2DCanvasView canvas) {
		super(view, canvas);

		this.xMirror = false;
		this.yMirror = false;
	}

	@Override
	public Rectangle2D getBounds2D() {
		// Return the non-normalized version of the bounds. This allows the user to drag
		// the shape around the canvas and have the intended bounds be accurate
		Rectangle2D origBounds = super.getBounds2D();

		// Flip only an extent that is still positive. If the stored bounds already carry a
		// negative size, flipping them again would undo the mirror.
		boolean xMirror = this.xMirror && (origBounds.getWidth() > 0);
		boolean yMirror = this.yMirror && (origBounds.getHeight() > 0);

		if (xMirror || yMirror) {
			// Work on a copy so the rectangle returned by the superclass is never altered.
			origBounds = (Rectangle2D)origBounds.clone();

			double mirrorCorrectionX = 0;
			double mirrorCorrectionY = 0;
			double newWidth = origBounds.getWidth();
			double newHeight = origBounds.getHeight();

			if (xMirror) {
				mirrorCorrectionX = origBounds.getWidth();
				newWidth = (-1)*newWidth;
			}

			if (yMirror) {
				mirrorCorrectionY = origBounds.getHeight();
				newHeight = (-1)*newHeight;
			}

			// Example: x=10, w=20 mirrored on x becomes x=30, w=-20. It spans the same 10..30
			// range, anchored at the opposite corner.
			origBounds.setRect(origBounds.getX() + mirrorCorrectionX, origBounds.getY() + mirrorCorrectionY, newWidth, newHeight);
		}

		return origBounds;
	}

	/**
	 * Override this method to get base bounds from the view without taking any pin
	 * settings into account
	 */
	@Override
	protected Rectangle2D getViewBounds(G2DMutableView view) {
		G2DLineView lineView = (G2DLineView)view;

		return lineView.getBoundsWithoutPins();
	}

	@Override
	protected void handleBoundsUpdate(Rectangle2D oldBounds,
			Rectangle2D newBounds) {
		super.handleBoundsUpdate(oldBounds, newBounds);

		if (!this.areBoundsModified()) {
			// Bounds hotspots were not modified
			// Thus, the new given bounds are the current bounds on disk
			Rectangle2D currentBounds = this.getBounds2D();

			// The check runs before the mirror flags below are refreshed, so getBounds2D still
			// uses the previous mirror state.
			if (!currentBounds.equals(newBounds)) {
				// In this case, the leader bounds are not predictable beforehand due to the bounds hotspots being
				// dragged around by themselves
				// Thus, if the current bounds, which include all current bounds modifications, are not equal to the
				// bounds we are pushing into the model, it is likely that some pin position modifications pushed a
				// new bounds, so we'll push back the current bounds
				this.setContainerBounds(currentBounds);
			}
		}

		// Whenever the bounds on disk are updated, check whether the new bounds have been mirrored
		this.xMirror = (newBounds.getWidth() < 0);
		// The flags only track the sign of the bounds just pushed. A zero width or height counts
		// as not mirrored.
		this.yMirror = (newBounds.getHeight() < 0);
	}

	@Override
	public void setBoundHotspotPositions(Rectangle2D userBounds, AffineTransform spatialTransform) {
		// The nudge takes the sign of the extent so drawBounds always grows outward. Example:
		// x=10, w=-20 (spanning 10..-10) gives widthNudge=-4 and x=14, w=-28 (spanning 14..-14).
		int widthNudge = (userBounds.getWidth() >= 0) ? NUDGE : -1*NUDGE;
		int heightNudge = (userBounds.getHeight() >= 0) ? NUDGE : -1*NUDGE;

		Rectangle2D drawBounds = new Rectangle2D.Double(
				userBounds.getX() - widthNudge, 
				userBounds.getY() - heightNudge, 
				userBounds.getWidth() + 2 * widthNudge, 
				userBounds.getHeight() + 2 * heightNudge);

		this.setDrawAndBoundHotspotPositions(drawBounds, userBounds, spatialTransform);
	}


	/**
	 * Re-reads both pending pin positions from the view and reapplies them to the current node
	 * hotspots.
	 */
	public void updatePinnedHotspots() {
		G2DLineView view = (G2DLineView)this.view;
		this.updatePinnedHotspots(this.nodeHotspots, view.getPendingStartPinPosition(), view.getPendingEndPinPosition());
	}

	private void updatePinnedHotspots(G2DNodeHotspot[] newNodeHotspots, Point2D startPinPos, Point2D endPinPos) {

		// Start from the point count and subtract one for each pinned endpoint. Bound hotspots
		// show only if at least two free points remain. For example, a two-point line with one pin
		// leaves 1, so they are hidden.
		int hittableEndPoints = this.array.getValueCount(0);

		G2DLineView view = (G2DLineView)this.view;
		if (view.getPendingStartPin() != null) {
			// Pinned nodes are always pushed to the model, so the position set here needs to always be accurate
			if (newNodeHotspots != null) {
				// The point is transformed in place, so the caller's startPinPos is changed too.
				this.getSpatialState().transform(startPinPos, startPinPos);
				// get a copy of the point so we're not setting hotspot positions using a point reference used in the model
				Point2D pinPosCopy = (Point2D)startPinPos.clone();
				newNodeHotspots[0].setLocation(pinPosCopy);
			}
			hittableEndPoints--;
		}

		if (view.getPendingEndPin() != null) {
			// Pinned nodes are always pushed to the model, so the position set here needs to always be accurate
			if (newNodeHotspots != null) {
				this.getSpatialState().transform(endPinPos, endPinPos);
				// get a copy of the point so we're not setting hotspot positions using a point reference used in the model
				Point2D pinPosCopy = (Point2D)endPinPos.clone();
				// The end pin always maps to the last hotspot, matching the last array value
				// written in updateNodeHotspots.
				newNodeHotspots[newNodeHotspots.length - 1].setLocation(pinPosCopy);
			}
			hittableEndPoints--;
		}

		if (hittableEndPoints > 1) {
			this.setBoundHotspotsVisible(true);
		}
		else {
			this.setBoundHotspotsVisible(false);
		}
	}

	@Override
	protected G2DNodeHotspot[] updateNodeHotspots(G2DMutableView newView, GfxMutableArray newArray, G2DNodeHotspot[] newNodeHotspots) {

		newNodeHotspots = super.updateNodeHotspots(newView, newArray, newNodeHotspots);

		if (newNodeHotspots != null) {
			boolean pinnedNodesModified = false;
			G2DLineView lineView = (G2DLineView)newView;

			Point2D startPinPos = null;
			Point2D endPinPos = null;

			if (lineView.getPendingStartPin() != null) {
				startPinPos = lineView.getPendingStartPinPosition();
				// The pinned start overrides whatever value the superclass left at index 0.
				newArray.setValue2D(0, startPinPos.getX(), startPinPos.getY());
				pinnedNodesModified = true;
			}

			if (lineView.getPendingEndPin() != null) {
				endPinPos = lineView.getPendingEndPinPosition();
				newArray.setValue2D(newArray.getValueCount(0) - 1, endPinPos.getX(), endPinPos.getY());
				pinnedNodesModified = true;
			}

			if (pinnedNodesModified) {
				// Set the set of mutable points back on the current highlighter
				// This makes the current highlighter appear to be accurate
				newView.setPendingData(newArray);
			}

			// A pin position stays null when its pin is absent. The helper only reads a position
			// after checking that the pin exists.
			this.updatePinnedHotspots(newNodeHotspots, startPinPos, endPinPos);
		}

		return newNodeHotspots;
	}
}
