package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.FontSwingTools;
import com.tallezo.util.StringToolsJapanese;

import java.awt.Component;

import javax.swing.JTabbedPane;

/** Really just a JTabbedPane with resource string (and potentially other) localization support.
 *
 */
public class WmiDialogTabbedPane extends JTabbedPane {
    /**
     * Set once the first Japanese tab title switches the pane's font, so later tabs don't reapply
     * it.
     */
    private boolean usingJapaneseFont = false;
    WmiResourcePackage resources;
    
    /**
     * Constructor.
     * @param resourcePath - The name of the resource package used to handle localized
     *                   dialog labels.
     */
    public WmiDialogTabbedPane(String resourcePath) {
        resources = WmiResourcePackage.getResourcePackage(resourcePath);
    }
    
    /**
     * Overrides the basic JTabbedPane addTab(), which is responsible for adding the 
     * tab label to the pane.  It is therefore necessary to do the string localizing
     * here.  Note that we also set the fonts for the dialog if the tab text consists
     * of Japanese characters.
     */
    public void addTab(String name, Component component) {
        // The name is a resource key; the localized text, not the key, is shown and decides
        // whether the Japanese font is needed.
        String localizedName = WmiDialog.mapResource(resources, name);
        super.addTab(localizedName, component);
        if (!usingJapaneseFont && StringToolsJapanese.isJapaneseText(localizedName)) {
            FontSwingTools.setLocalizedFont(this);
            usingJapaneseFont = true;
        }
    }
}  // end of WmiDialogTabbedPane class
