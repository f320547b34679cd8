/*
 * Switches a plot between a hardware-backed live view and the base class's view, depending on
 * whether the plot is live and lies wholly inside the visible document area. makeViewLive sets the
 * live flag, calls getView to pick or create the view, then adds its component to the plot
 * container and positions it. resetLiveView reverses this: it clears the flag, detaches the
 * component, repaints the region and schedules releaseView on the Swing event thread. currView
 * holds whichever view getView chose last, and paintPlotComponent and releaseView act on it.
 * release tears the hardware view down completely.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.plot.PlotManager;
import com.tallezo.plot.util.PlotUtil;
import com.tallezo.plot.view.OVPlotView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class WmiHardwarePlotView extends WmiPlotView {

	public WmiHardwarePlotView(WmiModel model, WmiMathDocumentView docView) {
		super(model, docView);
	}

	public WmiHardwarePlotView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
		super(model, docView, parent);
	}

	protected void paintPlotComponent(Graphics g) {
		if (initComplete && currView != null)
			currView.paint(g);

	}

	/**
	 * Created lazily by getView; when the plot stops being live it is only released from the plot
	 * manager, so a later getView can reattach it with setView.
	 */
	private OVPlotView glView;

	public void release() {
		resetLiveView();
		if (glView != null) {
			Component plotComponent = glView.getComponent();
			Container parent = getDocumentView();
			if (parent == null)
				parent = plotComponent.getParent();
			if (parent != null)
				parent.remove(plotComponent);
			PlotManager plotManager = getPlotManager();
			if (plotManager != null)
				plotManager.releaseView(glView);
            glView.destroy();
			// Cleared after destroy so the next live request builds a new hardware view.
			glView = null;
		}
		super.release();
	}

	protected synchronized OVPlotView getView() {
		OVPlotView view = null;
		PlotManager plotManager = getPlotManager();
		// The hardware view is used only while live and fully visible; otherwise it is released
		// from the manager and the base view is returned instead.
		if (isLive && isFullyVisible()) {
			if (plotView != null && plotManager.isViewLive(plotView)) {
				plotManager.releaseView(plotView);
				plotView = null;
			}
			if (glView == null) {
				glView = plotManager.createView("hardware");
				Component plotComponent = glView.getComponent();
				plotComponent.addMouseListener(componentMouseListener);
				plotComponent.addMouseMotionListener(componentMouseListener);
				// Disables lightweight popups application-wide, so Swing menus use their own
				// windows and are not hidden by the plot component.
				if (JPopupMenu.getDefaultLightWeightPopupEnabled())
					JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			} else if (!plotManager.isViewLive(glView))
				plotManager.setView(glView);
			view = glView;
		} else {
			if (glView != null && plotManager.isViewLive(glView)) {
				plotManager.releaseView(glView);
			}
			view = super.getView();
		}
		currView = view;
		return view;
	}

	protected boolean isFullyVisible() {
		int surround = 1;
		Rectangle plotRegion = getPlotRegion();
		Rectangle bounds = getDocScrollPosition();
		// Requires full containment: with bounds (0,0,800,600), a region at (10,590) of size
		// 100x50 ends at y=640 and fails.
		return bounds.contains(plotRegion);
	}

	protected synchronized void releaseView() {
		PlotManager plotManager = getPlotManager();
		// Release is skipped while inhibited or while an animation is playing.
		boolean release = !releaseInhibit
			&& !(plotManager.isAnimation() && plotManager
					.getAnimationModel().isPlaying());

		if (release) {
			// Dropping the reference makes the next getView create a fresh hardware view.
			if (currView == glView)
				glView = null;
			super.releaseView();
		}
	}

	protected synchronized void makeViewLive() {
		if (!isLive) {
			isLive = true;
			JComponent plotContainer = getPlotContainer();
			PlotManager plotManager = getPlotManager();
			getView();
			if (plotContainer != null) {
				Component plotComponent = currView.getComponent();
				JComponent docViewWithLayOut = getPlotContainer();

				synchronized (getDocumentView().getTreeLock()) {
					if (plotComponent.getParent() != 
					    docViewWithLayOut)
						plotContainer.add(plotComponent);
					if (plotComponent instanceof JComponent) {
						((JComponent) plotComponent).setToolTipText(plotContainer.getToolTipText());
					}
					plotComponent.setCursor(PlotUtil.getCursor(plotManager));
					plotComponent.setVisible(true);
					positionPlot();
				}

				isLive = true;
			}

			// Register with the controller
			if (controller != null) {
				controller.setModel(plotManager);
				controller.addCtrListener(this);
			}

		}
	}

	protected synchronized void resetLiveView() {
		if (isLive) {
			OVPlotView currView = this.currView;
			if (currView != null) {
				// The cache is refreshed while currView is still attached, before the live flag
				// drops.
				if (!isCacheValid)
					updateCache();
				isLive = false;
				currView.clearSelection();

				synchronized (getDocumentView().getTreeLock()) {
					Component plotComponent = currView.getComponent();
					Container parent = plotComponent.getParent();
					if (parent != null)
						parent.remove(plotComponent);
				}
				getDocumentView().repaint(getPlotRegion());

				if (controller != null) {
					controller.removeCtrListener(this);
				}

				// Release is deferred to the event thread, and the callback rechecks currView
				// because it may have changed in the meantime.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (WmiHardwarePlotView.this.currView != null) {
							WmiHardwarePlotView.this.releaseView();
						}
					}
				});
			} else {
				isLive = false;
			}
		}

	}
}
