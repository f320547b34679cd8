/*
 * Radio button that takes a tilde-marked label: it shows the text without tildes and uses the
 * extracted character as its mnemonic when exactly one comes back.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.util.StringTools;

import javax.swing.JRadioButton;

public class WmiDialogRadioButton extends JRadioButton {
    public WmiDialogRadioButton(String label) {
        String ns = WmiComponentUtil.getMnemonic(label);
        label = StringTools.removeTilde(label);

        this.setText(label);

        if ((ns != null)&& ns.length() == 1)
            this.setMnemonic(ns.charAt(0));
    }
}
