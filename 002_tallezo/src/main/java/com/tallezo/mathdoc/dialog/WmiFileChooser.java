/*
 * Base for file choosers whose title and labels are resource keys. On a Mac with the native UI
 * library, these choosers can show a native sheet on the parent window instead of the Swing
 * dialog. Subclasses name the resource package through getResourcePath, and it is loaded the first
 * time a key is looked up. Both show methods choose between the two paths with shouldUseSheet. The
 * sheet path passes the title, the approve text, the allowed types and the last selection to the
 * sheet, then records the chosen files and calls approveSelection.
 */
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.io.WmiFileFilter;
import com.tallezo.mathdoc.platform.mac.WmiMacNativeFileChooserSheet;
import com.tallezo.mathdoc.platform.mac.WmiMacNativeUIProxy;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.MapleFileChooser;
import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public abstract class WmiFileChooser extends MapleFileChooser {
    abstract public String getResourcePath();
    
    /**
     * The resource bundle used by this dialog.
     */
    protected WmiResourcePackage chooserResources = null;

    /**
     * Constructor.
     * @param title the title of the file chooser dialog.
     */
    protected WmiFileChooser(String title){
        super();
        // This lookup runs inside the superclass constructor, before subclass field initializers
        // have run, so getResourcePath must not depend on subclass instance fields.
        setDialogTitle(mapResourceKey(title));
    }


    public String mapResourceKey(String key) {
        // The package is loaded once and cached. If getResourcePath returns null, the load is
        // tried again on every call, and mapResource receives null resources.
        if (chooserResources == null) {
            String resPath = getResourcePath();
            if (resPath != null) {
                chooserResources = WmiResourcePackage.getResourcePackage(resPath);
            }
        }
        return WmiDialog.mapResource(chooserResources, key);
    }

    public int showOpenDialog(Component parent) {
        int res = 0;

        if (shouldUseSheet(parent)) {
            res = showNativeFileChooserSheet(parent, JFileChooser.OPEN_DIALOG);
        } else {
            res = super.showOpenDialog(parent);
        }
        return res;
    }

    public int showSaveDialog(Component parent) {
        int res = 0;

        if (shouldUseSheet(parent)) {
            res = showNativeFileChooserSheet(parent, JFileChooser.SAVE_DIALOG);
        } else {
            res = super.showSaveDialog(parent);
        }
        return res;
    }

    /**
     * A sheet is used only on a Mac with the native library present, and only when the parent's
     * window is the active window and is not a Dialog. In every other case, such as when a dialog
     * is in front, the Swing dialog is shown.
     */
    private boolean shouldUseSheet(Component parent) {
        boolean useSheet = false;
        if (RuntimePlatform.isMac() && WmiMacNativeUIProxy.isMacNativeUILibraryAvailable()) {
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            Window ancestor = (parent instanceof Window) ? (Window) parent : SwingUtilities
                    .getWindowAncestor(parent);
            Window active = kfm.getActiveWindow();

            useSheet = (ancestor == active && !(active instanceof Dialog));
        }
        return useSheet;
    }

    private int showNativeFileChooserSheet(Component parent, int type) {
        // Cancel is the result when no top-level container is found, that is, when parent is null
        // or is a plain component that is neither a JComponent nor a Window.
        int result = JFileChooser.CANCEL_OPTION;

        String title = getDialogTitle();
        String approveButtonLabel = getApproveButtonText();
        FileFilter filter = getFileFilter();
        String[] allowedTypes = null;
        // Only a WmiFileFilter supplies a type list; any other filter leaves allowedTypes null.
        if (filter instanceof WmiFileFilter) {
            allowedTypes = ((WmiFileFilter) filter).getAllowedTypes();
        }

        String startingDir = null;
        String startingFile = null;
        // The first previously chosen file sets where the sheet opens: for /docs/a.mw it opens in
        // /docs with a.mw as the starting name.
        if ((macSelectedFiles != null) && (macSelectedFiles[0] != null)) {
            startingDir = macSelectedFiles[0].getAbsoluteFile().getParent();
            startingFile = macSelectedFiles[0].getName();
        }

        Container ancestor = null;
        if (parent instanceof JComponent) {
            ancestor = ((JComponent) parent).getTopLevelAncestor();
        } else if (parent instanceof Window) {
            ancestor = (Container) parent;
        }

        if (ancestor != null) {
            WmiMacNativeFileChooserSheet sheet = new WmiMacNativeFileChooserSheet(ancestor);
            result = sheet.show(type, startingDir, startingFile, title, approveButtonLabel, allowedTypes);
            // On approval each returned name becomes a File, and the current directory is set from
            // the first of them. approveSelection is then called, just as when the Swing dialog's
            // approve button is pressed.
            if (result == JFileChooser.APPROVE_OPTION) {
                String[] filenames = sheet.getFilenames();
                macSelectedFiles = new File[filenames.length];
                for (int i = 0; i < macSelectedFiles.length; i++) {
                    macSelectedFiles[i] = new File(filenames[i]);
                }
                setCurrentDirectory(macSelectedFiles[0]);
                approveSelection();
            }
        }

        return result;
    }

}
