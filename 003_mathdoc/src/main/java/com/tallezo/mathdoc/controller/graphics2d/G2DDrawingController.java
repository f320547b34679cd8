package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiDefaultKeyListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiEightPointResizer;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * A controller for drawing on a Graphics2D canvas. This is not your average
 * controller. It doesn't control a model, or a set of models. Instead, it
 * provides a set of mouse and keyboard listeners that control all of the 
 * G2DDrawingTool instances installed on the canvas view.
 */
public class G2DDrawingController implements WmiController {
    private G2DDrawingContext context;
    private G2DToolContext toolContext;
    
    private DrawingMouseListener mouseListener;
    private DrawingMouseWheelListener mouseWheelListener;
    private DrawingKeyListener keyListener;
    
    private WmiController mouseDownTool;
    
    private boolean switchToSelection;
    
    /**
     * Returns an offset to add to the event's position, not a point. For a non-canvas source, a
     * null or identity transform, or a non-invertible one it stays (0,0), and it is never null.
     * For example, a scale-by-2 transform maps a mouse at (100,40) back to (50,20), giving an
     * offset of (-50,-20).
     */
    protected Point2D getCanvasCoordinateTranslation(WmiPositionedView sourceView, MouseEvent e) {
    	Point2D point = new Point2D.Float(0,0);
    	
    	if (sourceView instanceof G2DCanvasView) { 
    		G2DCanvasView g2dview = (G2DCanvasView)sourceView;
    		
    		AffineTransform at = g2dview.getTransform();
    		if (at != null && !at.isIdentity()) {
    			// The view has a transformation, see if we can grab the inverse transform so we can 
    			//   convert the mouse coordinates
    			Point2D pointInTransCoord = e.getPoint();
    			Point2D pointInCanvasCoord = null;
    			try {
    				pointInCanvasCoord = at.inverseTransform(pointInTransCoord, null);
    			}
    			catch (NoninvertibleTransformException ex) {
    				// The failure is only logged; the zero offset then leaves the event in view
    				// coordinates.
    				WmiErrorLog.log(ex);
    			}
    			
    			if (pointInCanvasCoord != null) {
    				// Offset is canvas point minus screen point, so MouseEvent.translatePoint can
    				// shift the event in place and later shift it back.
    				point.setLocation(pointInCanvasCoord.getX() - pointInTransCoord.getX(), pointInCanvasCoord.getY() - pointInTransCoord.getY());
    			}
    		}
    	} 	
    	
    	return point;
    }
    
    public G2DDrawingController(G2DDrawingContext context) {
        this.context = context;
        // Cached once; the tool context is not refetched if the drawing context later changes it.
        this.toolContext = context.getToolContext();
        
        this.mouseListener = new DrawingMouseListener();
        this.keyListener = new DrawingKeyListener();
        
        this.mouseWheelListener = new DrawingMouseWheelListener();
    }

    public KeyListener getKeyListener() {
        return this.keyListener;
    }

    public MouseListener getMouseListener() {
        return this.mouseListener;
    }
    
    public MouseMotionListener getMouseMotionListener() {
        // The same object serves as both mouse and motion listener.
        return this.mouseListener;
    }
    
    public MouseWheelListener getMouseWheelListener(){
        // The current tool's own wheel listener wins. This is resolved on each call, so the result
        // depends on which tool is current at that moment.
        MouseWheelListener mWheelListener = toolContext.getCurrentTool().getMouseWheelListener();
        return (mWheelListener != null) ? mWheelListener : this.mouseWheelListener;
    }
    
    private boolean isSwitchToSelectionEvent_IE(InputEvent ie) {
        return this.switchToSelection || ie.isMetaDown();
    }
    
    private boolean isSwitchToSelectionEvent_ME(MouseEvent me) {
        // NOBUTTON counts as a primary-button event, so plain moves and wheel events are routed to
        // selection only by the Tab flag or meta key.
        return this.isSwitchToSelectionEvent_IE(me) || me.getButton() != MouseEvent.BUTTON1 && me.getButton() != MouseEvent.NOBUTTON;
    }
    
    private WmiController getControllerForEvent(MouseEvent me) {
        WmiController controller = null;
        
        // A tool that captured the mouse keeps receiving events even while selection is requested.
        if (this.isSwitchToSelectionEvent_ME(me) && !this.toolContext.didToolCaptureMouse()) {
            // In order to do a selection, the following conditions have to be met:
            // 1) The user has pressed tab to switch to selection, or is holding
            //    down the meta key, or pressed a mouse button other 
            //    than button 1;
            // 2) The current tool does not want to capture the mouse input.
            controller = this.toolContext.getSelectionTool();
        } else {
            controller = this.toolContext.getCurrentTool();
        }

        return controller;
    }
    
    private WmiController getControllerForEvent(KeyEvent ke) {
        WmiController controller = null;
        
        // Same rule as for mouse events, but without the button test, since key events carry no
        // button.
        if (this.isSwitchToSelectionEvent_IE(ke) && !this.toolContext.didToolCaptureMouse()) {
            // In order to do a selection, the following conditions have to be met:
            // 1) The user has pressed tab to switch to selection, or is holding
            //    down the meta key;
            // 2) The current tool does not want to capture the mouse input.
            controller = this.toolContext.getSelectionTool();
        } else {
            controller = this.toolContext.getCurrentTool();
        }

        return controller;
    }
    
    private class DrawingKeyListener extends WmiDefaultKeyListener {
        public void keyPressed(KeyEvent ke) {
            WmiController controller = G2DDrawingController.this.getControllerForEvent(ke);
            KeyListener listener = (controller != null) ? controller.getKeyListener() : null;
            
            if (listener != null) {
                // The routed tool sees the key first; the delete and Tab handling below still runs
                // even if the tool consumed the event.
                listener.keyPressed(ke);
            }

            int keycode = ke.getKeyCode();

            // Delete or Backspace while a tool holds the mouse abandons that tool's edit and goes
            // back to the selection tool.
            if ((keycode == KeyEvent.VK_DELETE || keycode == KeyEvent.VK_BACK_SPACE)
                    && G2DDrawingController.this.toolContext.didToolCaptureMouse()) {
                G2DDrawingController.this.toolContext.setRevertToSelection(true);
                WmiMathDocumentModel mathDocModel = G2DDrawingController.this.context.getDocument();

                if (WmiModelLock.writeLock(mathDocModel, true)) {

                    try {
                        // Cast assumes the current tool is a G2DDrawingTool whenever it has
                        // captured the mouse.
                        G2DDrawingTool tool = G2DDrawingController.this.toolContext.getCurrentTool();
                        // The tool loses focus before the document update, so it is no longer
                        // capturing while the model refreshes.
                        tool.notifyToolLostFocus();                	
                        mathDocModel.update( tool.mapResource("Delete_edit") );
                        // Consumed only if the update succeeded; on an access exception the key
                        // falls through to the default listener.
                        ke.consume();
                    } catch (WmiNoWriteAccessException ne) {
                        WmiErrorLog.log(ne);
                        
                    } catch(WmiNoUpdateAccessException nue) {
                        WmiErrorLog.log(nue);
                    } finally{
                        // Released in finally so an exception from update cannot leave the
                        // document write-locked.
                        WmiModelLock.writeUnlock(mathDocModel);
                    }
                }
            } else if (keycode == KeyEvent.VK_TAB && ke.getModifiers() == 0) {
                // If no modifier key is pressed, switch to selection.
                G2DDrawingController.this.switchToSelection = true;
            }

            if (!ke.isConsumed()) {
                super.keyPressed(ke);
            }

            // a key that took the caret out of the canvas (an arrow): its tool finishes what it draws
            if (!(((WmiView)ke.getSource()).getDocumentView().getPositionMarker() instanceof WmiEightPointResizer)) {
                G2DDrawingController.this.toolContext.notifyCurrentToolLostFocus();
            }
        }
        
        public void keyReleased(KeyEvent ke) {
            WmiController controller = G2DDrawingController.this.getControllerForEvent(ke);
            KeyListener listener = (controller != null) ? controller.getKeyListener() : null;
            
            if (listener != null) {
                listener.keyReleased(ke);
            }
            
            if (!ke.isConsumed()) {
                super.keyReleased(ke);
            }
            
            // Cleared after dispatch, so the release of Tab itself is still routed to the
            // selection tool. Any key release ends selection mode, not only Tab.
            G2DDrawingController.this.switchToSelection = false;
        }
        
        public void keyTyped(KeyEvent ke) {
            // While switching to selection, typed keys are swallowed.
            if(G2DDrawingController.this.switchToSelection) {
                // This keeps the Tab character from reaching the tool or the default listener.
                ke.consume();
                return;
            }
            
            WmiController controller = G2DDrawingController.this.getControllerForEvent(ke);
            KeyListener listener = (controller != null) ? controller.getKeyListener() : null;
            
            if (listener != null) {
                listener.keyTyped(ke);
            }
            
            if (!ke.isConsumed()) {
                // Tool-selection shortcuts only apply to keys the active tool did not use.
                G2DDrawingController.this.toolContext.processToolSelectionEvent(ke);
            }
            
            if (!ke.isConsumed()) {
                super.keyTyped(ke);
            }
        }
    }
    
    private class DrawingMouseWheelListener implements MouseWheelListener {
         
        public void mouseWheelMoved(MouseWheelEvent mwe) {
            // MouseWheelEvent is a MouseEvent, so the mouse routing rules apply to it.
            WmiController controller = G2DDrawingController.this.getControllerForEvent(mwe);

            if (controller != null) {
                MouseWheelListener listener = controller.getMouseWheelListener();
                if (listener != null) {
                    listener.mouseWheelMoved(mwe);
                }
            }
        }
    }
    
    private class DrawingMouseListener implements MouseListener, MouseMotionListener {
        
        public void mouseClicked(MouseEvent me) {
            WmiController controller = G2DDrawingController.this.getControllerForEvent(me);

            if (controller != null) {
            	
            	// grab the source view and a MouseListener
                WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
                MouseListener listener = controller.getMouseListener();
                
                if (listener != null) {
                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                	// send the event to the tool
                    listener.mouseClicked(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
        }
        
        public void mouseEntered(MouseEvent me) {
            WmiController controller = G2DDrawingController.this.getControllerForEvent(me);

            if (controller != null) {
                WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
                MouseListener listener = controller.getMouseListener();
                
                if (listener != null) {
                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                    listener.mouseEntered(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
        }
        
        public void mouseExited(MouseEvent me) {
            WmiController controller = G2DDrawingController.this.getControllerForEvent(me);

            if (controller != null) {
                WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
                MouseListener listener = controller.getMouseListener();
                
                if (listener != null) {
                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                	listener.mouseExited(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
        }
        
        public void mousePressed(MouseEvent me) {
            // Unlike the other handlers, this one dereferences source unconditionally, so
            // getCanvasView must return a view for every event source routed here.
            WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
            WmiPositionedView positionedView = null;
            WmiPositionMarker positionMarker = source.getDocumentView().getPositionMarker();
            if(positionMarker != null){
                positionedView = positionMarker.getView();
            }
            
            // the caret is outside this canvas, so reset the current tool and put the caret into
            // the canvas (the document would put it onto a drawn shape, which takes no caret)
            if(positionedView == null || ((positionedView != source) && !WmiViewUtil.isViewAncestorOfView(positionedView, source))){
                G2DDrawingController.this.context.getToolContext().setCurrentTool(0);
                source.setPositionMarker(0);
            }
    		
            WmiController controller = G2DDrawingController.this.getControllerForEvent(me);

            if (controller != null) {
            	// Remembered so that the drag and release events of this gesture reach the same
            	// tool. This holds even if the Tab flag, meta key or tool capture changes in
            	// between.
            	G2DDrawingController.this.mouseDownTool = controller;
                MouseListener listener = controller.getMouseListener();
                
                if (listener != null) {
                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                    listener.mousePressed(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
            
            // The popup is requested after the tool has seen the press, whether or not the tool
            // consumed it.
            if (me.isPopupTrigger()) {
                source.getDocumentView().notifyPopupRequest(source, me);
            }
        }
        
        public void mouseReleased(MouseEvent me) {
            // Make sure that mouse release events are sent to the tool that received the mouse down
            WmiController controller = G2DDrawingController.this.mouseDownTool != null ?
                    G2DDrawingController.this.mouseDownTool : 
                    G2DDrawingController.this.getControllerForEvent(me);

            if (controller != null) {
                WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
                MouseListener listener = controller.getMouseListener();
                
                if (listener != null) {
                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                    listener.mouseReleased(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
            
            // On release the popup is skipped if the tool consumed the event, and it is consumed
            // here so no later listener raises a second popup.
            if (!me.isConsumed() && me.isPopupTrigger()) {
                WmiView source = (WmiView)me.getSource();
                WmiView canvasView = G2DDrawingController.this.context.getCanvasView(source);
                canvasView.getDocumentView().notifyPopupRequest(canvasView, me);
                me.consume();
            }
            // Cleared on every release, so the next gesture is routed afresh.
            G2DDrawingController.this.mouseDownTool = null;
        }
        
        public void mouseDragged(MouseEvent me) {
        	
        	// Make sure that mouse drag events are sent to the tool that received the mouse down
        	WmiController controller = G2DDrawingController.this.mouseDownTool != null ?
        	        G2DDrawingController.this.mouseDownTool :
        	        G2DDrawingController.this.getControllerForEvent(me);
            
            if (controller != null) {
                WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
                MouseMotionListener listener = controller.getMouseMotionListener();
                
                if (listener != null) {
                	
                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                	listener.mouseDragged(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
        }
        
        public void mouseMoved(MouseEvent me) {
            WmiController controller = G2DDrawingController.this.getControllerForEvent(me);

            if (controller != null) {
                WmiPositionedView source = G2DDrawingController.this.context.getCanvasView((WmiView)me.getSource());
                MouseMotionListener listener = controller.getMouseMotionListener();

                if (listener != null) {

                	Point2D pointInCanvasCoord = getCanvasCoordinateTranslation(source, me);

                	// move the event into canvas coordinates for the tool
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)pointInCanvasCoord.getX(), (int)pointInCanvasCoord.getY());
                	
                	listener.mouseMoved(me);

                	// restore the original event coordinates
                	if (pointInCanvasCoord != null)
                		me.translatePoint((int)-pointInCanvasCoord.getX(), (int)-pointInCanvasCoord.getY());
                }
            }
        }
        
    }    
}
