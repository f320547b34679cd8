/*
 * Builds a dialog checkbox from a label that may mark its mnemonic with a tilde. The tilde is
 * removed from the shown text, and the initial checked state is applied.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.util.StringTools;

import javax.swing.JCheckBox;

/**
 * A CheckBox for dialogs
 *
 */
public class WmiDialogCheckBox extends JCheckBox {

    public WmiDialogCheckBox(String label, boolean isChecked) {
        super();

        setSelected(isChecked);
        String mnemonic = WmiComponentUtil.getMnemonic(label);
        // strip the tilde from the label
        String newLabel = StringTools.removeTilde(label);
        setText(newLabel);
        // A mnemonic is installed only when getMnemonic returns exactly one character.
        if (mnemonic != null && mnemonic.length() == 1) {
            setMnemonic(mnemonic.charAt(0));
        }
    }

}
