package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * NormalMenuItem can be inserted into a WmiMenu. NormalMenuItem uses the
 * label text specified for the menu item.
 */
public class WmiNormalMenuItem extends JMenuItem implements WmiMenuItem {
   
    private JMenu menuParent = null;
    private WmiCommand command = null;

    public WmiNormalMenuItem(String label) {
        super(label);
    }

    public WmiNormalMenuItem(String label, WmiCommand command) {
         this(label);
         this.command = command;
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
            Object[] listeners = listenerList.getListenerList();
            ActionEvent e = null;
            
            // The list holds class/listener pairs, walked from the end so the last-added listener
            // is notified first. The event is built once, and only if an ActionListener exists.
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
 
    public String getToolTipText(){
		String tip = null;
		// Returning null hides the tooltip whenever menu tips are disabled.
		if(WmiCommand.getMenuTipsEnabled() ){
			tip = super.getToolTipText();
		}
		return tip;
	}

}
