package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * Handles various mouse events, in a platform independent way.
 *
 */
public class WmiMouseInputAdapter extends MouseInputAdapter {

  public WmiMouseInputAdapter() {
  }

  /**
   * Called when any mouse button is pressed. The mouse pressed receiver for
   * the document view.
   * @param e the event.
   */
  public void mousePressed(MouseEvent e) {
     // Only popup triggers are handled. The source must be a WmiView with a document view, which
     // receives the request.
     if(WmiMouseInputAdapter.isPopupTrigger(e)) {
        Object o = e.getSource();
        WmiView srcView = null;
        if (o instanceof WmiView) {
            srcView = (WmiView)o;
        }
        if (srcView != null) {
            WmiMathDocumentView docView = srcView.getDocumentView();
            if (docView!=null) {
                docView.notifyPopupRequest(srcView, e);
            }
        }
     }
  }
  
  /**
   * This method will act as a platform-independent way
   * of determining whether the received mouse event is
   * the OS-dependent way to trigger a context or pop-up 
   * menu.
   * 
   * On the Mac, the popup menu is triggered by pressing with the control
   * key down, as well as by pressing the right button. On all other
   * platforms we look only for a right button release.
   */
  public static boolean isPopupTrigger(MouseEvent e) {
     // The Mac triggers on press, other platforms on release. Because of that, mousePressed can
     // open a popup only on the Mac.
     boolean popup = false;
     int id        = e.getID();
     int modifiers = e.getModifiers();
     
     if (RuntimePlatform.isMac()) {
        if (id == MouseEvent.MOUSE_PRESSED) {
           popup = ((modifiers & InputEvent.CTRL_MASK) != 0 || e.getButton() == MouseEvent.BUTTON3);
        }
     } else {
        if (id == MouseEvent.MOUSE_RELEASED) {
           if((modifiers & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
              popup = true;
           }
        } else {
           popup = false;
        }
     }
    return popup;
  }
  
  /**
   * Determines whether the mouse event expressed by the mouse event is
   * the one that is used to place the caret. On the Mac, this is a mouse-press 
   * without the shift key pressed. On all other platforms this is a click
   * or press, without the shift key pressed.
   * 
   * The mouse pressed or clicked receiver for the document view.
   * @param e the event.
   */
  
  public static boolean isCaretPlacingEvent(MouseEvent e) {
     boolean rv = false;
     
     if(RuntimePlatform.isMac())
     {
        // A control-press with button 1 counts here and also as a Mac popup trigger.
        rv = (e.getID() == MouseEvent.MOUSE_PRESSED) && !e.isShiftDown() && (e.getButton() == MouseEvent.BUTTON1);
     }
     else
     {
        // Both press and click qualify, so one click can return true twice, first for the press
        // and then for the click.
        rv = ((e.getID() == MouseEvent.MOUSE_CLICKED) 
         || (e.getID() == MouseEvent.MOUSE_PRESSED))
         && !e.isShiftDown() 
         && (e.getButton() == MouseEvent.BUTTON1);
     }
    return rv;
  }
  
  /**
   * Determines whether the mouse event expressed by the mouse event is
   * the one that is used to place the highlight. On the Mac, this is a mouse-press 
   * with the shift key pressed. On all other platforms this is a click or 
   * press + shift key pressed.
   * 
   * The mouse pressed or clicked receiver for the document view.
   * @param e the event.
   */
  
  public static boolean isHighlightChangingEvent(MouseEvent e) {
     boolean rv = false;
     
     if(RuntimePlatform.isMac()) {
        rv = (e.getID() == MouseEvent.MOUSE_PRESSED) && e.isShiftDown() && (e.getButton() == MouseEvent.BUTTON1);
     } else {
        // Differs from isCaretPlacingEvent only in requiring Shift, so the two never both hold for
        // one event.
        rv = ((e.getID() == MouseEvent.MOUSE_CLICKED) 
                 || (e.getID() == MouseEvent.MOUSE_PRESSED))
                 && e.isShiftDown() 
                 && (e.getButton() == MouseEvent.BUTTON1);
     }
    return rv;
  }

   /**
    * Determines whether the mouse event is one that conditionally places
    * the caret; this is the case for popup triggers.
    * @param e the event.
    * @return true if the event is a popup trigger
    */
   public static boolean isConditionalCaretPlacingEvent(MouseEvent e) {
      return WmiMouseInputAdapter.isPopupTrigger(e);
   }
}
