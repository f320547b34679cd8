package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathActionAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathActionModel;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.MouseEvent;

/**
 * Mouse listener which looks for an enclosing WmiMathActionModel of the
 * event's view and performs its action when the mouse event is a trigger
 * for that action.
 *
 * Event type codes: 0 drag, 1 move, 2 click, 3 press, 4 release,
 * 5 enter, 6 exit.
 */
public class WmiMathMouseListener extends WmiMouseInputAdapter
{
    
    public WmiMathMouseListener()
    {
        super();
    }
    

    @Override
    public void mouseClicked(MouseEvent event)
    {
        // The int codes must match those decoded in categorizeTriggerEvent: 0 drag, 1 move, 2
        // click, 3 press, 4 release, 5 enter, 6 exit.
        findAndPerformAction(event, WmiMathDocumentMouseListener.MOUSE_CLICKED);
    }
    
    
    @Override
    public void mouseDragged(MouseEvent event)
    {
        findAndPerformAction(event, WmiMathDocumentMouseListener.MOUSE_DRAGGED);
    }
    
    
    @Override
    public void mouseEntered(MouseEvent event)
    {
        findAndPerformAction(event, WmiMathDocumentMouseListener.MOUSE_ENTERED);
    }
    
    
    @Override
    public void mouseExited(MouseEvent event)
    {
        findAndPerformAction(event, WmiMathDocumentMouseListener.MOUSE_EXITED);
    }
    
    
    @Override
    public void mousePressed(MouseEvent event)
    {
        WmiView view = (WmiView)event.getSource();
        
        // Place the caret or extend the selection unless an action
        // consumed the press or it is a popup trigger.
        if (!findAndPerformAction(event, WmiMathDocumentMouseListener.MOUSE_PRESSED) && 
            !event.isConsumed() && 
            !isPopupTrigger(event) &&
            isConditionalCaretPlacingEvent(event)) 
        {
            // Shift extends the current selection; an unshifted press moves the caret to the
            // nearest view.
            if (!event.isShiftDown()) {
                WmiMathDocumentMouseListener.snapToNearestView(event);
            }
            else {
                WmiMathDocumentMouseListener.updateSelection(event);
            }
        }
        
        // Runs after every press, even one consumed by an action or a popup trigger.
        view.getDocumentView().saveLastHorizontalPosition();
    }
    
    
    @Override
    public void mouseReleased(MouseEvent event)
    {
        findAndPerformAction(event, WmiMathDocumentMouseListener.MOUSE_RELEASED);
    }
    
    
    /*
     * Checks to see if this is an event type which we care about.
     */
    private boolean isValidAction(String action, MouseEvent event, int type)
    {
        boolean actionValid = false;
        
        if (action != null && WmiMathActionModel.actionTable.isKnownAction(action)) {
            String triggerType = categorizeTriggerEvent(event, type);
            
            actionValid = WmiMathActionModel.actionTable.isTrigger(action, triggerType);
        }
        
        return actionValid;
    }
    
    
    /*
     * This method builds up a string which describes the current
     * mouse event. The map will determine whether the event
     * is a valid trigger event for the given action.
     */
    private String categorizeTriggerEvent(MouseEvent event, int id)
    {
        StringBuffer eventType = new StringBuffer();
        
        // A button 1 double click maps to "double-click" for every event type, so a press, click
        // and release with click count 2 all yield that same key.
        if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 2)) {
            // A double click with button 1 is marked as a 'double-click'
            // event, regardless of the event type.
            eventType.append("double-click");
        }
        else {
            
            // Start with the button number
            eventType.append(event.getButton());
            eventType.append("-");
            
            // Now we must find the type
            String actionType = null;
            
            if (id == WmiMathDocumentMouseListener.MOUSE_CLICKED) {
                actionType = "click";
            }
            else if (id == WmiMathDocumentMouseListener.MOUSE_PRESSED) {
                actionType = "press";
            }
            else if (id == WmiMathDocumentMouseListener.MOUSE_RELEASED) {
                actionType = "release";
            }
            else if (id == WmiMathDocumentMouseListener.MOUSE_MOVED) {
                actionType = "move";
            }
            else if (id == WmiMathDocumentMouseListener.MOUSE_ENTERED) {
                actionType = "enter";
            }
            else if (id == WmiMathDocumentMouseListener.MOUSE_EXITED) {
                actionType = "exit";
            }
            else if (id == WmiMathDocumentMouseListener.MOUSE_DRAGGED) {
                actionType = "drag";
            }
            
            // Append the action, the dash, and the click-count
            eventType.append(actionType);
            eventType.append("-");
            // The key has the form button-type-count. For example, a single button 1 click gives
            // "1-click-1" and a button 3 press gives "3-press-1". An unrecognised id appends
            // "null" into the key.
            eventType.append(event.getClickCount());
        }
        
        return eventType.toString();
    }
    
    
    /*
     * This method finds the action type of the given action model.
     * If there is no action model, then we will return null.
     */
    private String findAction(WmiMathActionModel actionModel) throws WmiNoReadAccessException
    {
        String actionType = null;
        if (actionModel != null) {
            // Look up the appropriate action of the current action model.
            WmiMathActionAttributeSet atts = (WmiMathActionAttributeSet)actionModel.getAttributesForRead();
            actionType = (String)atts.getAttribute("actiontype");
        }
        
        return actionType;
    }
    
    
    /*
     * This method looks up the action in the action table and performs it.
     */
    private void performAction(String action, MouseEvent event, WmiMathActionModel model, int type)
    {
        // isValidAction has already confirmed the action is known to the table before this lookup.
        WmiMathActionModel.WmiMathActionCommand command = WmiMathActionModel.actionTable.getActionCode(action);
        
        command.execute(event, model, type);
    }
    
    
    /**
     * Searches for an enclosing WmiMathActionModel; if found, then we look
     * up the action stored as an attribute of it. If the current event is
     * a trigger for that action, then we execute it.
     * @param event the current mouse event
     * @param type the event type code
     * @return a boolean indicating success (action found or not)
     */
    protected boolean findAndPerformAction(MouseEvent event, int type)
    {
        boolean actionFoundAndPerformed = false;
        WmiView view = (WmiView)event.getSource();
        WmiMathActionModel actionModel = null;
        String action = null;
        
        // The lookup runs only if the read lock is taken. If the lock is refused, action stays
        // null and no action is performed; the unlock is in finally so the lock is released even
        // when reading fails.
        if (WmiModelLock.readLock(view.getModel().getDocument(), true)) {
            try {
                actionModel = findActionModel(event);

                action = findAction(actionModel);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(view.getModel().getDocument());
            }
        }
        
        // The action runs after the read lock has been released. An event is consumed only when an
        // action actually ran.
        if (isValidAction(action, event, type)) {
            performAction(action, event, actionModel, type);
            actionFoundAndPerformed = true;
            
            // Last step performed if and only if we found and handled an action
            event.consume();
        }
        return actionFoundAndPerformed;
    }
    
    /**
     * Finds the nearest WmiMathActionModel enclosing the model of the
     * event's source view.
     * @param event the current mouse event
     * @return the action model, or null if there is none
     */
    private WmiMathActionModel findActionModel(MouseEvent event) throws WmiNoReadAccessException
    {
        WmiMathActionModel actModel = null;
        
        Object source = event.getSource();
        if (source instanceof WmiView) {
            WmiModel model = ((WmiView)source).getModel();
                  
            // Stops at the nearest enclosing action model; a model with no such ancestor gives
            // null.
            while (!(model instanceof WmiMathActionModel) && model != null) {
                if (model != null)
                {
                    model = model.getParent();
                }
            }
            
            if (model != null) {
                actModel = (WmiMathActionModel)model;
            }
        }
        
        return actModel;
    }

}
