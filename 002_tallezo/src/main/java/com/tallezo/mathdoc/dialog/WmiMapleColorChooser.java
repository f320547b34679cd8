/*
 * Shows one shared JColorChooser in a modal dialog and returns the chosen colour, or null when the
 * dialog is cancelled or closed. The static tracker is the OK listener. show resets it, runs the
 * dialog modally, and then reads the colour the tracker stored when OK was pressed.
 */
package com.tallezo.mathdoc.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

public class WmiMapleColorChooser {
    private static JColorChooser chooserPane = new JColorChooser();
    private static WmiColorTracker tracker = new WmiColorTracker();

    private WmiMapleColorChooser() {
	
    }
    
    public static JColorChooser getColorChooserPane() {
        JColorChooser chooser = null;
        synchronized(tracker) {
            chooser = chooserPane;
        }
        return chooser;
    }

    public static Color show(Component parent, String title, Color initialColor) {
	JColorChooser colorPane = chooserPane;

	// A null initial colour opens the chooser on white.
	if (initialColor == null) {
            colorPane.setColor(Color.WHITE);
	} else {
	    colorPane.setColor(initialColor);
	}

	JDialog chooserDlg = JColorChooser.createDialog(
				parent, title, true, colorPane, tracker, null
			);

	Color selectedColor = null;

	synchronized (tracker) {
	    tracker.setChooser(colorPane);
	    chooserDlg.show();
	    selectedColor = tracker.getColor();
	}

	return selectedColor;
    }

    private static class WmiColorTracker implements ActionListener {
	private JColorChooser myChooser;
	private Color color;

	public Color getColor() {
	    return color;
	}

	public void setChooser(JColorChooser c) {
	    myChooser = c;
	    // Clearing the colour here is what makes a cancelled dialog return null, because only the
	    // OK button reaches actionPerformed.
	    color = null;
	}

	public void actionPerformed(ActionEvent e) {
	    color = myChooser.getColor();
	}
    }
}
