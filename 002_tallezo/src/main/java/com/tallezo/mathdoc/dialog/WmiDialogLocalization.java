/*
 * Attaches debugging aids that show where a component's text comes from. installLocalization
 * stores the resource package name, key, English string and localized string as client properties
 * and adds a mouse listener. A right click then reads those properties back into a menu of
 * disabled entries plus a Details item, which opens an HTML table in a message dialog. Nothing is
 * stored or attached unless resource debugging is enabled, so in normal runs components are left
 * unchanged.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * This class contains static utilities to help with the task of finding and 
 * editing localization strings/keys used by dialogs and UI objects.
 */
public class WmiDialogLocalization {
    /**
     * Client property keys shared by installLocalization, which writes them, and the popup
     * listener, which reads them back; both sides must use the same names.
     */
    private static final String PACKAGE_NAME = "__wmi_package_name";
    private static final String RESOURCE_KEY = "__wmi_res_key";
    private static final String ENGLISH_VALUE = "__wmi_en_value";
    private static final String LOCALIZED_VALUE = "__wmi_loc_value";

    /**
     * Utility to find and install localization properties on a component.
     * This will only do anything on when running in debug mode.
     */
    public static void installLocalization(JComponent comp, WmiResourcePackage resources, String key) {
        if ( WmiResourcePackage.isDebugEnabled() ) {
            comp.putClientProperty(PACKAGE_NAME, resources.getPackageName());
            comp.putClientProperty(RESOURCE_KEY, key);
            
            comp.putClientProperty(ENGLISH_VALUE, resources.getEnglishLocalizedString(key));
            
            comp.putClientProperty(LOCALIZED_VALUE, resources.getStringForKey(key));
            
            // The listener keeps no state of its own and reads everything from the clicked
            // component, so the same kind of listener serves every component.
            comp.addMouseListener(new LocalizationUtilPopupListener());
        }
    }
    
    /**
     * MouseListener that will popup a menu with the key, english, and localized 
     * string for the component.
     * This will only do anything on when running in debug mode.
    */
    static class LocalizationUtilPopupListener extends MouseAdapter {
        private LocalizationUtilPopupListener() {
        }
        
        public void mousePressed(MouseEvent e) {
            // Only a right-button press on a JComponent opens the menu; any other press is
            // ignored.
            if ( (e.getButton() == MouseEvent.BUTTON3) && (e.getSource() instanceof JComponent) ) {
                // Right Button is pressed
                final JComponent comp = (JComponent)e.getSource();
                final String name = (String)comp.getClientProperty(PACKAGE_NAME);
                final String key = (String)comp.getClientProperty(RESOURCE_KEY);
                final String english = (String)comp.getClientProperty(ENGLISH_VALUE);
                final String loc = (String)comp.getClientProperty(LOCALIZED_VALUE);
                
                // Build a popup
                JMenu popup = new JMenu();
                // The JMenu only collects the entries; its popup menu is shown directly at the
                // click point, so the menu itself never goes into a menu bar.
                popup.add("Localization Properties").setEnabled(false);
                popup.addSeparator();
                
                // Each line appears only when its property is set, and every line is disabled so
                // that it reads as plain text rather than a command.
                if (name != null) {
                    popup.add("P: "+name).setEnabled(false);
                }
                if (key != null) {
                    popup.add("K: "+key).setEnabled(false);
                }
                if (english != null) {
                    popup.add("E: "+english).setEnabled(false);
                }
                if (loc != null) {
                    popup.add("L: "+loc).setEnabled(false);
                }
                
                popup.addSeparator();
                
                JMenuItem detailsItem = popup.add("Details...");
                // The dialog uses the values read when the menu was opened and does not read the
                // client properties again.
                detailsItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showTranslationDialog(comp, name, key, english, loc);
                    }
                });
                
                popup.getPopupMenu().show(comp, e.getX(), e.getY());
            }
        }
    }
    
    /**
     * Builds an HTML table with one row per value; a null value is appended as the text "null".
     * The message dialog is positioned relative to comp.
     */
    static void showTranslationDialog(JComponent comp, String name, String key, String english, String loc) {
        StringBuffer buffy = new StringBuffer();
        buffy.append("<html><table><tr><td align=right>Resource:</td><td align=left><b>");
        buffy.append(name);
        buffy.append("</b></td></tr><tr><td align=right>Key:</td><td align=left><b>");
        buffy.append(key);
        buffy.append("</b></td></tr><tr><td align=right>English:</td><td align=left><b>");
        buffy.append(english);
        buffy.append("</td></tr><tr><td align=right>Localized:</td><td align=left><b>");
        buffy.append(loc);
        buffy.append("</b></td></tr></table></html>");
        JOptionPane.showMessageDialog(comp,
            buffy.toString()
        );
    }
}
