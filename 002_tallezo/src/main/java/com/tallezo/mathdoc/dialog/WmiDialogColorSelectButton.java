package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * A color selection button for the dialogs.
 *
 */
public class WmiDialogColorSelectButton extends WmiDialogButton
  implements WmiDialogUpdateLink {

    private Color colour;
    private ArrayList updateListeners;

    public WmiDialogColorSelectButton(String text) {
        super(text);

        // No icon is shown until the first accepted update calls setColour.
        colour = Color.black;
        updateListeners = new ArrayList();

        if (RuntimePlatform.isMac()){
            // Client property read by the Mac look and feel to pick the button style.
            putClientProperty("JButton.buttonType", "toolbar");
        }

        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color newColour = chooseColour();
                // A null result changes nothing.
                if (newColour != null) {
                    updateValue(newColour);
                }
            }
        });
    }

    private Color chooseColour() {
        return WmiMapleColorChooser.show(null, "Select Color", colour);
    }

    private void setColour(Color newColour) {
        colour = newColour;
        // A fresh icon for each change; the icon reads colour at paint time.
        setIcon(new WmiColourIcon());
    }

    public Color getColour() {
        return colour;
    }

    private class WmiColourIcon implements Icon {

        private static final int ICON_HEIGHT = 5;

        private static final int ICON_WIDTH = 10;

        /**
         * Invoked to determine the height of the icon.
         * @return the icon height, taller on Mac
         */
        public int getIconHeight() {
            if (RuntimePlatform.isMac()) {
                // On Mac the height is 10, making the swatch square.
                return 10;
            }
            return ICON_HEIGHT;
        }

        /**
         * Invoked to determine the width of the icon.
         * @return the icon width
         */
        public int getIconWidth() {
            return ICON_WIDTH;
        }

        /**
         * Paint the icon as a rectangle filled with the selected colour.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(colour);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
        }
    }

    public void addDialogUpdateListener(WmiDialogUpdateListener listener) {
        if (listener != null) {
            updateListeners.add(listener);
        }
    }

    public void updateValue(Object newValue) {
        // The newValue can be either a Color or a String representation
        // of the form: #FF0000 (so, Red)

        Color newColour = null;
        if(newValue instanceof Color){
            newColour = (Color)newValue;
        } else if (newValue instanceof String){
            int index = WmiColorAttributeKey.createColorIndexFromRGBString((String)newValue);
            // A negative index means the string did not parse, and the update is ignored; new
            // Color(int) takes the low 24 bits as RGB.
            if (index > -1){
                newColour = new Color(index);
            }
        }

        // No colour, including from other value types, or a Color equal to the current one,
        // returns without notifying.
        if (newColour == null || colour.equals(newColour)) {
            return;
        }

        // Colour is set before listeners run so they read the new value through getColour.
        setColour(newColour);
        for (int i = 0; i < updateListeners.size(); i++) {
            ((WmiDialogUpdateListener) updateListeners.get(i)).update();
        }

    }

}
