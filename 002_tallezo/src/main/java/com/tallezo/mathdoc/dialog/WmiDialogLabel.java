/*
 * Label that takes resource-style text with a tilde-marked mnemonic; the second constructor first
 * puts segment in place of the "%1" marker.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.util.StringTools;

import javax.swing.JLabel;

public class WmiDialogLabel extends JLabel {
    public WmiDialogLabel(String label) {
        setLabelText(label);
    }
    public WmiDialogLabel(String label, String segment) {
        // replace %1 with segment
        final String replaceRegex = "%1";
        
        label = StringTools.replace(label, replaceRegex, segment);
        setLabelText(label);
    }
    
    private void setLabelText(String label) {
        // The mnemonic is read from the raw text before the tildes are removed, and it is set only
        // when exactly one character comes back.
        String ns = WmiComponentUtil.getMnemonic(label);
        label = StringTools.removeTilde(label);

        this.setText(label);

        if ((ns != null)&& ns.length() == 1)
            this.setDisplayedMnemonic(ns.charAt(0));
    }
}
