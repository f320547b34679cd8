/*
 * Extends the Swing button model with a sticky flag kept as an extra bit in its state mask;
 * deselecting the button clears the flag.
 */
package com.tallezo.mathdoc.components;

import java.awt.event.ActionEvent;

import javax.swing.DefaultButtonModel;

public class WmiStickyButtonModel extends DefaultButtonModel {
    /**
     * Bit 64, above the flags DefaultButtonModel itself keeps in stateMask.
     */
    public static final int STICKY = 1 << 6;

    public void setSticky(boolean sticky) {
        if (sticky) {
            stateMask |= STICKY;
        }
        else {
            stateMask &= ~STICKY;
        }
    }
    
    public boolean isSticky() {
        return ((stateMask & STICKY) != 0);
    }
    
    public void setSelected(boolean b) {
        super.setSelected(b);
        if (!b) {
            setSticky(false);
        }
    }
    
    protected void fireActionPerformed(ActionEvent e) {
        if (isSelected()) {
            // Each action fired while the button is selected flips the flag, so repeated clicks
            // alternate it.
            setSticky(!isSticky());
        }
        super.fireActionPerformed(e);
    }
    
}
