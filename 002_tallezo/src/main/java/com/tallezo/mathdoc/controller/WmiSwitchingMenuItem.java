package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu item that has a selected and an unselected label. It is created
 * with the unselected label.
 * 
 */
public class WmiSwitchingMenuItem extends JMenuItem implements WmiMenuItem {
   
    private JMenu menuParent = null;
    private String selectedText = null;      
    private String unselectedText = null;
    
    public WmiSwitchingMenuItem(String selected, String unselected) {
       // Starts with the unselected label. Nothing here switches the text; callers read the two
       // labels through the getters.
       super(unselected);
       this.selectedText = selected;
       this.unselectedText = unselected;
    }
    
    
    public String getSelectedItemText() {
        return selectedText;
    }
    
    
    public String getUnselectedItemText() {
        return unselectedText;
    }
    
    /**
     * Called by WmiMenu to set its parent.
     * 
     */
    public void setContainingMenu(JMenu parent) {
        this.menuParent = parent;
    }
    
    /**
     * This is the method that fires the ActionCommands.
     */
    protected void fireActionPerformed(ActionEvent event) {
        // Only items inside a WmiMenu get the rewritten event; any other parent uses standard
        // firing.
        if (!(this.menuParent instanceof WmiMenu)) {
            super.fireActionPerformed(event);
        } else {
            // Guaranteed instance of WmiMenu
            Object[] listeners = this.listenerList.getListenerList();
            ActionEvent e = null;
            
            // The list holds class/listener pairs, walked from the end. The event is built at most
            // once and only when an ActionListener is present.
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==ActionListener.class) {
                    if (e == null) {
                        e = ((WmiMenu)this.menuParent).createEvent(this, event);
                    }            
                    
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                }
            }
        }
    }
    
    
    /**
     * Returns the tool tip text associated with this menu item.
     */
    public String getToolTipText() {
        String tip = null;
        // null hides the tooltip whenever menu tips are disabled.
        if(WmiCommand.getMenuTipsEnabled()) {
            tip = super.getToolTipText();
        }
        
        return tip;
    }   
}
