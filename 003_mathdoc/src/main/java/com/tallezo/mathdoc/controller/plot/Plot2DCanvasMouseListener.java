/*
 * Routes mouse events from a plot canvas into plot transforms and probes. A press records the
 * canvas and the starting point, each drag applies the movement since the last point, and a
 * release applies the final step and resets the cursor. The wheel turns scroll amount into a
 * scale, translate or rotate step. The fields currentView and lastMousePosition carry state
 * between these calls: mousePressed must set currentView before a drag does anything, and
 * mouseReleased clears it. Transforms run through three static TransformAction objects, one per
 * transform mode, which keep their target canvas from setCanvas until a finished doCommand.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotMainModel.MouseMode;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.plot.AbstractPlotView;
import com.tallezo.mathdoc.view.plot.PlotCanvasView;
import com.tallezo.mathdoc.view.plot.PlotMainView;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class Plot2DCanvasMouseListener extends WmiMouseInputAdapter implements MouseWheelListener {
	/**
	 * These actions are static, so every listener instance shares them, and each keeps the canvas
	 * it was last given until a finished transform clears it.
	 */
	private static TransformAction SCALE_COMMAND = new TransformAction(MouseMode.SCALE);
	private static TransformAction TRANSLATE_COMMAND = new TransformAction(MouseMode.TRANSLATE);
	private static TransformAction ROTATE_COMMAND = new TransformAction(MouseMode.ROTATE);

	// Cache information about what we should be doing for transform
	private PlotCanvasView currentView = null;
	/**
	 * Point of the previous press or drag; each drag transforms by the difference from here, so
	 * the steps are incremental rather than measured from the press.
	 */
	private Point lastMousePosition = null;

    private static boolean isTransformMode(MouseMode mode) {
        return mode == MouseMode.SCALE || mode == MouseMode.ROTATE || mode == MouseMode.TRANSLATE;
    }

    /**
     * Gives the shared action for SCALE, TRANSLATE or ROTATE and null for any other mode, which
     * transform() takes as "do nothing".
     */
    private static TransformAction getActionForMode(MouseMode mode) {
        if (isTransformMode(mode)) {
            if (mode == MouseMode.SCALE) {
                return SCALE_COMMAND;
            } else if (mode == MouseMode.TRANSLATE) {
                return TRANSLATE_COMMAND;
            } else if (mode == MouseMode.ROTATE) {
                return ROTATE_COMMAND;
            }
        }

        return null;
    }

    /**
     * Returns null when the event source is not a WmiView; otherwise it walks from the source to
     * its top plot view.
     */
    private static PlotMainView getPlotView(MouseEvent e) {
		Object source = e.getSource();
		if (source instanceof WmiView) {
			WmiView view = (WmiView)source;
			return PlotCommand.getPlotView(view).findPlotView();
		}
		return null;
	}

	/**
	 * True when the view under the document's position marker belongs to this canvas: the canvas
	 * itself, its parent when the marker view's model is tagged PLOT_2D, or any view whose nearest
	 * PLOT_2D_CANVAS ancestor is this canvas. It is false when there is no document view, marker
	 * or marker view.
	 */
	private boolean isReceivingEvents(PlotCanvasView canvasView) {
		boolean result = false;
		WmiMathDocumentView docView = canvasView.getDocumentView();
		if (docView != null && docView.getPositionMarker() != null) {
		    WmiPositionMarker marker = docView.getPositionMarker();
			if (marker.getView() != null) {
				WmiPositionedView mouseView = marker.getView();
				if (mouseView == canvasView) {
					result = true;
				} else if (null != mouseView.getModel() && mouseView.getModel().getTag() == PlotModelTag.PLOT_2D) {
					result = mouseView == canvasView.getParentView();	// This is the label
				} else {
					// Now search up to the canvas level to see if we are the right canvas.
                    WmiCompositeView groupView = WmiViewSearcher.findFirstAncestor(mouseView,
                            WmiViewSearcher.matchModelTag(PlotModelTag.PLOT_2D_CANVAS));
                    result = groupView != null && groupView == canvasView;
				}
			}
		}

		return result;
	}

	@Override
	public void mouseDragged(MouseEvent e) {

	    PlotMainView plotView = getPlotView(e);
	    if (plotView != null) {
		    PlotCanvasView currentPlotCanvasView = plotView.getPlotCanvas();
    	    G2DDrawingContainerView labelView = currentPlotCanvasView.findEditableTextView(e.getPoint());
    	    // A drag is ignored while a label under the pointer is being edited, and when no press
    	    // on this same canvas has set currentView, for instance a drag that wanders over
    	    // another plot's canvas.
    	    if ( (labelView != null && labelView.hasActiveEdit()) || currentView != currentPlotCanvasView || currentView==null) {
                return;
    	    }

    	    MouseMode mode = ((PlotMainModel)currentView.findPlotView().getModel()).getMouseMode();

    	    // Only handle drags that started in this canvas.
    	    if (currentView.getDocumentView().getDragSourceView() == currentView) {
    	        // The plot view sees the drag first; then transform modes move the plot and every
    	        // other mode fires a point probe instead.
    	        plotView.onMouseDragged(e);

    	        if (isTransformMode(mode)) {
    	            // Passing false keeps the action's canvas for later drags; moving from
    	            // (100,50) to (104,47) gives a scale or translate step of (4,-3).
    	            transform(lastMousePosition, e.getPoint(), false);
                    // Updated only after the transform, so the next drag applies just the new
                    // movement.
                    lastMousePosition = e.getPoint();
    	        } else {
    	            currentPlotCanvasView.firePointProbeEvent(e);
    	        }

    	        // Consumed so that no later listener acts on the same drag.
    	        e.consume();
        	}
	    }
	}

    /**
     * Apply a transformation between the start and end point
     * @param start start point
     * @param end end point
     * @param finished true if finished transformation , false otherwise
     */
	private void transform(Point start, Point end, boolean finished) {
		// The action is chosen from the plot's current mouse mode, so modes without one change
		// nothing.
		PlotMainModel mainModel = (PlotMainModel) currentView.findPlotView().getModel();
        TransformAction command = getActionForMode(mainModel.getMouseMode());
        if (command != null) {
            WmiModel model = currentView.getModel();
            // If the write lock on the canvas model is not granted, this movement is dropped and
            // not retried.
            if (model !=null && WmiModelLock.writeLock(model, false)) {
            	try {
            		// The canvas is set on every call because the actions are shared and a
            		// finished doCommand clears it.
            		command.setCanvas(AbstractPlotView.getCanvasView(currentView));
            		command.doCommand(start, end, finished);
            		// Smartplot components are recalculated only for two-dimensional plots, and
            		// they get the same finished flag.
            		if (mainModel.getDimensions() == 2) {
            			mainModel.getSmartHandler().recalculateSmartplotComponents(finished);
            		}
            	} catch (WmiNoWriteAccessException model_error) {
            		WmiErrorLog.log(model_error);
            	} catch (WmiNoReadAccessException write_error) {
            	    // Wow, write has broken read?
            		WmiErrorLog.log(write_error);
            	} finally {
            		// Unlocking in finally means a logged exception never leaves the model
            		// write-locked.
            		WmiModelLock.writeUnlock(model);
            	}
            }
        }
	}

	@Override
	public void mousePressed(MouseEvent e) {
	    // Presses already consumed are skipped. Otherwise the point is recorded and, when a canvas
	    // exists, it becomes currentView and the document's drag view; mouseDragged later checks
	    // for exactly this drag view. A plot without a model only gets its position marker set to
	    // 0.
	    PlotMainView top = getPlotView(e);
	    if (top != null) {
    		PlotCanvasView topPlotView = top.getPlotCanvas();
    		if (!e.isConsumed()) {
                PlotMainModel mModel = (PlotMainModel)top.getModel();
                if (mModel != null) {
                    lastMousePosition = e.getPoint();
                    if (topPlotView != null) {
                        currentView = topPlotView;
                        // Register the canvas as the drag source view.
                        currentView.getDocumentView().getMouseListener().setMouseDragView(currentView);
                        TransformAction command = getActionForMode(mModel.getMouseMode());
                        if (command != null) {
                            // Primes the action with the canvas; transform() sets it again before
                            // each use.
                            command.setCanvas(AbstractPlotView.getCanvasView(currentView));
                        }
                    }
                } else {
                    top.setPositionMarker(0);
                }
    		}
	    }
	}


    @Override
    public void mouseMoved(MouseEvent e) {
        // Move, click and exit events are handed to the source view without any plot logic.
        WmiContainerView view = (WmiContainerView) e.getSource();
        if (view != null) {
            view.onMouseMoved(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        WmiContainerView view = (WmiContainerView) e.getSource();
        if (view != null) {
            view.onMouseClicked(e);
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        WmiContainerView view = (WmiContainerView) e.getSource();
        if (view != null) {
            view.onMouseExited(e);
        }
    }

	@Override
	public void mouseReleased(MouseEvent e) {
	    // Only a press handled by this listener has set currentView. The final transform runs when
	    // there is a main model, no animation is playing and the button test passes.
	    if (currentView != null) {
			PlotMainView plotView = currentView.findPlotView();
			PlotMainModel mainModel = plotView != null ? (PlotMainModel)plotView.getModel() : null;
			int buttons = e.getButton();

	        if (mainModel != null && !mainModel.isAnimationPlaying() && (buttons & (MouseEvent.BUTTON1 | MouseEvent.BUTTON3))!=0) {
				MouseMode mode = mainModel.getMouseMode();

				if (mode == MouseMode.TRANSLATE || mode == MouseMode.ROTATE || mode == MouseMode.SCALE) {
					// Sends the step from the last drag point with finished true, which also makes
					// the action drop its canvas.
					transform(lastMousePosition, e.getPoint(), true);
				}
	        }
	        // Cleared whether or not a transform ran, so a new drag needs a new press.
	        currentView = null;
	    }

	    // After a release the cursor is reset: a text cursor over an editable label, and otherwise
	    // whatever the canvas chooses.
	    PlotMainView plotView = getPlotView(e);
	    if (plotView != null) {
		    PlotCanvasView canvasView = plotView.getPlotCanvas();
    	    // Are we over a label?
            G2DDrawingContainerView labelView = canvasView.findEditableTextView(e.getPoint());
            if (labelView == null ) {
    	        canvasView.updateCursor();
            } else {
                plotView.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
	    }
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		PlotCanvasView canvasView=null;
		PlotMainView plotMainView = getPlotView(e);
		if (plotMainView != null) {
			canvasView = plotMainView.getPlotCanvas();
		}

		if (currentView == null) {
			//
			// The user moved the mouse over us, we are the one to get the events
			//
			currentView = canvasView;
		} else if (currentView != canvasView) {
			//
			// This event is not for us
			//
			return;
		}

		PlotMainModel mainModel = null;
		if (currentView !=null) {
			PlotMainView view = currentView.findPlotView();
			if (view != null)
				mainModel = (PlotMainModel) view.getModel();
		}

		if (mainModel == null || mainModel.isAnimationPlaying()) {
			//
			// We have no main model or the animation is playing - nothing left to do here.
			//
			return;
		}

		MouseMode mode = mainModel.getMouseMode();

		// Non-transform modes leave the wheel event unconsumed for other handlers.
		if (!isTransformMode(mode)) {
			return;
		}

		if (currentView !=null && isReceivingEvents(currentView)) {
			// Scroll amount 3 with one notch forward gives 30, and one notch back gives -30.
			int amount = 10  * e.getScrollAmount() * e.getWheelRotation();

			// Decode mouse wheel events
			boolean rc = false;
			Point end = new Point();

			// SCALE always turns the wheel into a vertical step, e.g. (0,30). In the other modes
			// Control gives (-30,0) and Shift gives (0,30), and both together give (-30,30). With
			// neither key held nothing happens and the event is not consumed.
			if (mode == MouseMode.SCALE) {
				// always scale on mouse wheel
				end.y = amount;
    			rc = true;
			} else {
				if (e.isControlDown()) {
					end.x = -amount;
					end.y = 0;
					rc = true;
				}

				if (e.isShiftDown()) {
					end.y = amount;
					rc = true;
				}
			}

			if (rc) {
				// Starting at the origin with finished true makes each wheel notch a complete
				// transform; the action's canvas is cleared afterwards.
				transform(new Point(0,0), end, true);
				e.consume();
			}
		}
	}

    /**
     * One instance per transform mode: setCanvas supplies the target, and the Point overload of
     * doCommand applies the mouse step to it.
     */
    public static class TransformAction extends PlotCommand {
        private static final long serialVersionUID = 2646191145806296713L;
        private PlotCanvasView currentCanvas = null;
        private String undoString = null;
        /**
         * PROBE is only a default; the constructor always replaces it.
         */
        private MouseMode mode = MouseMode.PROBE;

        private TransformAction(MouseMode mode) {
            this.mode = mode;
        }

        @Override
        public void doCommand(ActionEvent e) {
            // Do nothing; the work is done by the mouse-driven overload below
        }

        public void doCommand(Point start, Point end, boolean bFinished) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // Step is end minus start, so (10,20) to (13,15) gives (3,-5); rotation is given the
            // raw points instead of this step.
            Point mouseDelta = new Point((int)(end.getX() - start.getX()), (int)(end.getY() - start.getY()));
            if (currentCanvas != null) {
            	if (mode == MouseMode.SCALE) {
            		currentCanvas.scaleCanvasByMouse(mouseDelta, bFinished, undoString);
            	} else if (mode == MouseMode.TRANSLATE) {
	                currentCanvas.translateCanvasByMouse(mouseDelta, bFinished, undoString);
            	} else if (mode == MouseMode.ROTATE){
            		currentCanvas.rotateCanvasByMouse(start, end, bFinished, undoString);
            	}
            }

            // A finished transform drops the canvas, so the next call must come after setCanvas.
            if (bFinished) {
                currentCanvas = null; // done with the canvas;
            }
        }

        public void setCanvas(PlotCanvasView canvas) {
            // The undo string is looked up on the first setCanvas and then reused for every later
            // transform by this action.
            if (undoString == null) {
                undoString = getResource(UNDO_KEY);
            }
            currentCanvas = canvas;
        }
    }
}
