package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.io.WmiFileFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 * Save chooser that can append extensions and check, with optional warnings, that a chosen file
 * can be written.
 */
public class WmiFileWriteChooser extends WmiFileChooser {
    /**
     * The path to resources used by this dialog.
     */
    protected static final String DIALOG_RESOURCES = "com.tallezo.mathdoc.dialog.resources.Dialog";

    /**
     * The parent of the dialog box.
     */
    protected JFrame parentFrame = null;

    /**
     * Constructor.
     * @param title the title of the file chooser dialog.
     * @param parent the parent frame.
     */
    protected WmiFileWriteChooser(String title, JFrame parent) {
        super(title);
        parentFrame = parent;
    }


    protected WmiFileWriteChooser(String title) {
        this(title, null);
    }


    /**
     * A file whose extension already equals ext is returned unchanged; otherwise ext is appended
     * after a dot, e.g. "report.txt" with ext "mw" becomes "report.txt.mw".
     */
    protected File appendExtension(File file, String ext) {
        String currentExt = WmiFileFilter.getFileExtension(file);

        if (currentExt == null || !(currentExt.equals(ext))) {
            // Missing or different extension.  Add the given one.
            String filename = file.getAbsolutePath();
            filename += '.' + ext;
            file = new File(filename);

            /*
             * We need to make sure to properly set the new
             * filename on the dialog box so a user knows
             * what will actually happen when they click OK
             */
            setSelectedFile(file);
        }

        return(file);
    }

    /**
     * Checks to see if the file is writable.  The can be specified to
     * automatically display messages and/or warnings to the user, if the
     * file is not writable or overwriting is not allowed.
     *
     * @param file the file to be saved.
     * @param warnWrite <code>true</code> to display a warning to the user,
     *        if the file is not writable; <code>false</code>, otherwise.
     * @param warnReplace <code>true</code> to display a warning to the user,
     *        if the file already exists; <code>false</code>, otherwise.
     * @return <code>true</code> if the file can be written; <code>false</code>,
     *         otherwise.
     */
    protected boolean canWrite(File file, boolean warnWrite, boolean warnReplace) {
        File directory = file.getParentFile();

        // A file with no parent path skips the directory check.
        if (directory != null) {

            // Walks up to the nearest existing ancestor, e.g. for /a/b/c.txt where only /a exists
            // it stops at /a; the file is rejected only if no ancestor exists.
            while (!(directory.exists()) && directory.getParentFile() != null) {
                directory = directory.getParentFile();
            }
            if (!(directory.exists())) {
                if (warnWrite) {
                    WmiMessageDialog dlg = new WmiMessageDialog(getResourcePath(), parentFrame);
                    dlg.setTitle("File_Write");
                    dlg.setMessage("No_Write_Permission");
                    dlg.setMessageType(WmiMessageDialog.MESSAGE_ERROR);
                    dlg.show();
                }
                return(false);
            }
        }

        if (file.exists()) {

            if (file.canWrite() == false) {
                if (warnWrite) {
                    WmiMessageDialog dlg = new WmiMessageDialog(getResourcePath(), parentFrame);
                    dlg.setTitle("File_Write");
                    dlg.setMessage("Read_Only");
                    dlg.setMessageType(WmiMessageDialog.MESSAGE_ERROR);
                    dlg.show();
                }
                return(false);
            }

            // Any answer other than the first option (0) cancels the write.
            if (warnReplace) {
                WmiMessageDialog dlg = new WmiMessageDialog(getResourcePath(), parentFrame);
                dlg.setTitle("File_Save");
                dlg.setMessage("Overwrite", file.getName());
                dlg.setMessageType(WmiMessageDialog.MESSAGE_WARNING);
                dlg.setOptionType(WmiMessageDialog.OPTION_OK_CANCEL);
                if (dlg.showDialog() != WmiMessageDialog.RETURN_OK) {
                    return(false);
                }
            }
        }

        // Create the file's directory if it does not already exists.
        directory = file.getParentFile();
        // Missing directories are created so the test write below can open the file; a mkdirs
        // failure surfaces there as an IOException.
        if (directory != null && !(directory.exists())) {
            try {
            directory.mkdirs();
            } catch (Exception e) { }
        }

        try {
            /*
             * It is possible that the file doesn't exist yet, and therefore
             * we'd be creating it when we create the FileWriter.  To
             * avoid leaving droppings about the filesystem, we'll remember
             * whether the file existed, and delete it if it did not.
             */
            boolean clean = !file.exists();

            // An existing file is opened in append mode so the test write leaves its contents
            // intact.
            FileWriter testWriter = new FileWriter(file.getAbsolutePath(), file.exists());
            testWriter.flush();
            testWriter.close();

            if (clean) {
                file.delete();
            }

        }
        catch (IOException ioE) {
            if (warnWrite) {
                WmiMessageDialog dlg = new WmiMessageDialog(getResourcePath(), parentFrame);
                dlg.setTitle("File_Write");
                dlg.setMessage("Failed_Write", file.getName());
                dlg.setMessageType(WmiMessageDialog.MESSAGE_ERROR);
                dlg.show();
            }
            return(false);
        }
        return(true);
    }

    /*
     * Selecting a Windows shortcut does not fire the selected file change;
     * the file name field is cleared instead.
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // With BasicFileChooserUI, a shortcut selection clears the name field; for any selected
        // shortcut no change event is fired.
        if (propertyName != null && propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {

            if (newValue instanceof File && isWindowsShortcut((File) newValue)) {

                FileChooserUI uiObject = getUI();

                if (uiObject instanceof BasicFileChooserUI) {
                    ((BasicFileChooserUI) uiObject).setFileName(null);
                }
                return;
            }
        }

        super.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Returns a constant, so it works when called from the WmiFileChooser constructor before this
     * class's fields are set.
     */
    public String getResourcePath() {
        return WmiFileWriteChooser.DIALOG_RESOURCES;
    }
}
