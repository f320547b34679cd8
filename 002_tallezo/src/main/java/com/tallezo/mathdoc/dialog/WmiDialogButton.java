package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.util.StringTools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * A button for the dialogs.
 *
 */
public class WmiDialogButton extends JButton {

    private static final String ACTION_NAME_CLICK = "click";

    public WmiDialogButton(String text) {
        super();

        // The mnemonic comes from the raw text before the tilde is stripped; only a single
        // character is used.
        String mnemonic = WmiComponentUtil.getMnemonic(text);
        // strip the tilde from the label
        String newLabel = StringTools.removeTilde(text);
        setText(newLabel);
        if (mnemonic != null && mnemonic.length() == 1) {
            // Upper-cased because setMnemonic(int) takes a key code, and letter key codes equal
            // the upper-case letters.
            setMnemonic((int) mnemonic.toUpperCase().charAt(0));

        }
    }

    /**
     * Activate the button by creating an action to invoke the doClick method
     * when the hotKey is pressed. The hotKey is similar to the KeyStroke
     * format, including CTRL-A, SHIFT-A etc.
     *
     * Note: Pressing a hotKey is equivalent to pressing return or space bar for
     * the default button in the dialog.
     * @param hotKey - Sequence of keys to invoked the action.
     */
    public void activateHotKey(String hotKey){
        if (hotKey != null){
            Action click = new AbstractAction(ACTION_NAME_CLICK){
                public void actionPerformed(ActionEvent e){
                    doClick();
                }
            };

            // Bound in both maps so the key works whether or not the button has focus; repeated
            // calls replace the same "click" action.
            ActionMap am = getActionMap();
            am.put(click.getValue(AbstractAction.NAME), click);

            InputMap im = getInputMap(WHEN_IN_FOCUSED_WINDOW);
            im.put(KeyStroke.getKeyStroke(hotKey), click.getValue(AbstractAction.NAME));

            im = getInputMap(WHEN_FOCUSED);
            im.put(KeyStroke.getKeyStroke(hotKey), click.getValue(AbstractAction.NAME));
        }
    }
}
