/*
 * Text field that another control, such as a list box panel, can fill through the update link; it
 * then notifies its own registered listeners.
 */
package com.tallezo.mathdoc.dialog;

import java.util.ArrayList;

import javax.swing.JTextField;

public class WmiDialogTextField extends JTextField implements WmiDialogUpdateLink {
    private ArrayList updateListeners = new ArrayList();

    public WmiDialogTextField(int size) {
	super(size);
    }

    public void addDialogUpdateListener(WmiDialogUpdateListener listener) {
	if (listener != null)
	    updateListeners.add(listener);
    }
    
    /**
     * Null is ignored. The text is compared with the object itself, so only an equal String skips
     * the update; any other value is written through toString, and the listeners run in the order
     * they were added.
     */
    public void updateValue(Object newValue) {
	String current;

    if (newValue == null)
        return;

	current = this.getText();
	if (!current.equals(newValue)) {
	    this.setText(newValue.toString());

	    for (int u = 0; u < updateListeners.size(); u++) {
		((WmiDialogUpdateListener)updateListeners.get(u)).update();
	    }
	}
    }

}
