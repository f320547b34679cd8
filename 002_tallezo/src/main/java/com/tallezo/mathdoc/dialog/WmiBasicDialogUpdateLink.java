/*
 * Keeps a list of update listeners and calls update() on each one, in the order they were added,
 * whenever updateValue receives a non-null value.
 */
package com.tallezo.mathdoc.dialog;

import java.util.ArrayList;

public class WmiBasicDialogUpdateLink implements WmiDialogUpdateLink {

    private ArrayList updateListeners;


    public WmiBasicDialogUpdateLink() {
        updateListeners = new ArrayList();
    }


    public void addDialogUpdateListener(WmiDialogUpdateListener listener) {
        // Null listeners are dropped, so the loop in updateValue never meets one; a listener added
        // twice is notified twice.
        if (listener != null) {
            updateListeners.add(listener);
        }
    }


    public void updateValue(Object newValue) {
        if (newValue != null) {
            for (int i = 0; i < updateListeners.size(); i++) {
                ((WmiDialogUpdateListener)updateListeners.get(i)).update();
            }
        }
    }

}
