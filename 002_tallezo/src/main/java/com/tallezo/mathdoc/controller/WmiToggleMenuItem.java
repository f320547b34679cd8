/*
 * A checkbox menu item that, inside a WmiMenu, passes each action event through that menu's
 * createEvent before notifying listeners, and shows its tooltip only while menu tips are enabled.
 */
package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

public class WmiToggleMenuItem extends JCheckBoxMenuItem implements WmiMenuItem {
    
    /**
     * Set by setContainingMenu; while null or not a WmiMenu, fireActionPerformed uses standard
     * Swing dispatch.
     */
    private JMenu menuParent = null;
    
    public WmiToggleMenuItem(String label) {
        super(label);
    }

    public void setContainingMenu(JMenu parent){
        this.menuParent = parent;
    }
	
	protected void fireActionPerformed(ActionEvent event) {        
        if (!(menuParent instanceof WmiMenu)) {
            super.fireActionPerformed(event);
        } else {
            Object[] listeners = listenerList.getListenerList();
            ActionEvent e = null;
            // Swing's listener array holds class/listener pairs, so stepping back by two visits
            // the last-added listener first.
            for (int i = listeners.length-2; i>=0; i-=2) {
                if (listeners[i]==ActionListener.class) {
                    if (e == null) {
                        // we only create the new event once, in a lazy fashion
                        e = ((WmiMenu)menuParent).createEvent(this, event);
                    }
                    ((ActionListener)listeners[i+1]).actionPerformed(e);
                }
            }
        }
    }

    public String getToolTipText() {
        String tip = null;

        // Otherwise null is returned, which hides the tooltip.
        if (WmiCommand.getMenuTipsEnabled()) {
            tip = super.getToolTipText();
        }

        return tip;
    }
}
