package com.tallezo.util;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * On the Mac, the open and save dialogs use the native AWT FileDialog, and the selection lives in
 * macSelectedFiles instead of the Swing chooser state. On every platform, approveSelection
 * replaces a Windows shortcut with its target.
 */
public class MapleFileChooser extends JFileChooser {

    private final static String COULD_NOT_FIND_FILE = "Could not find file ";
    public final static String WIN_SHORTCUT_EXT = ".lnk";


    /**
     * Default constructor
     */
    public MapleFileChooser() {
        super();
    }

    /**
     * Equivalent to JFileChooser
     * @param currentDirectoryPath
     */
    public MapleFileChooser(String currentDirectoryPath) {
        super(currentDirectoryPath);
    }

    /**
     * Equivalent to JFileChooser
     * @param currentDirectory
     */
    public MapleFileChooser(File currentDirectory) {
        super(currentDirectory);
    }

    /**
     * If the specified file is a Windows shortcut, then its real target
     * is returned. Otherwise, null is returned.
     * This is done using non-public API, so it may become unstable if
     * that API changes. So, use this code wisely and make sure that it
     * is isolated to this one file.
     * @param file the file to return the link of, if it is a link
     * @return the target of the link, if it is a link, null otherwise
     */
    protected static File getWindowsShortcut(File file) 
    throws InvocationTargetException {
        // Returns null for non-shortcuts and when the shell classes or methods cannot be reached.
        // Only an InvocationTargetException that does not match the missing-target pattern
        // escapes.
        File linkedTo = null;

        if (isWindowsShortcut(file)) {
            try {
                // Loaded by name, so a runtime without this internal class yields null instead of
                // failing to link.
                Class shellFolderClass = Class.forName("sun.awt.shell.ShellFolder");
                Class[] paramSpecification = new Class[1];
                Object[] finalArguments = new Object[1];
                Method getShellFolderFromSun = null;
                Method getLinkLocationFromSun = null;

                paramSpecification[0] = Class.forName("java.io.File");
                getShellFolderFromSun = shellFolderClass.getMethod("getShellFolder", paramSpecification);
                finalArguments[0] = file;
                Object shellFolder = getShellFolderFromSun.invoke(null, finalArguments);

                // A null parameter array or argument array is treated by reflection as no
                // arguments.
                getLinkLocationFromSun = shellFolderClass.getMethod("getLinkLocation", null);
                Object result = getLinkLocationFromSun.invoke(shellFolder, null);
                if (result instanceof File) {
                    linkedTo = (File)result;
                }
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
                boolean handled = false;
                Throwable targetThrowable = e.getTargetException();
                // A FileNotFoundException whose message starts with the prefix counts as a
                // resolved link to a target that does not exist. For example, "Could not find file
                // C:\docs\a.txt" yields the File C:\docs\a.txt.
                if (targetThrowable instanceof FileNotFoundException){
                    FileNotFoundException fileE = (FileNotFoundException)targetThrowable;
                    String msg = fileE.getMessage();
                    if (msg != null && msg.startsWith(COULD_NOT_FIND_FILE)) {
                        // The message is COULD_NOT_FIND_FILE followed by
                        // the link target, so extract the file path.
                        String linkPath = msg.substring(COULD_NOT_FIND_FILE.length(), msg.length());
                        linkedTo = new File(linkPath);
                        handled = true;
                    }
                }
                // Any other failure inside the shell call propagates, and approveSelection then
                // returns without approving.
                if (!handled) {
                    //let's treat it as a profound problem.
                    throw e;
                }
            } catch (Exception e) {
            }
        }
        return linkedTo;
    }

    /**
     * Return true Windows shortcuts, false otherwise.
     * On non-Windows, it always returns false.
     * Only the form of the file is considered; the file
     * will not be accessed to find out whether it really
     * points to a file in the filesystem.
     * @param file the file to check, possibly null
     * @return true if the the specified argument is a Windows shortcut, false otherwise
     */
    public static boolean isWindowsShortcut(File file) {
        boolean isShortcut = false;
        if (file != null) {
            // Lowercasing makes ".LNK" match too. Only the name is examined; the file is never
            // opened.
            isShortcut = RuntimePlatform.isWindows() && file.getName().toLowerCase().endsWith(WIN_SHORTCUT_EXT);
        }
        return isShortcut;
    }

    /**
     * Do extra work after the file is approved by the user.
     * The extra work should typically be related to 
     * checking that the file can be read or written.
     * Subclasses should override this so that they only approve
     * file that the application can validly handle, e.g. 
     * having the correct manifest for ASCII files.
     * @param file the file that has just been approved
     * @return true if the file is ok, false otherwise(ie if the file is bad and
     * should not be considered approved)
     * The default implementation returns true.
     */
    protected boolean processApprovedFile(File file) {
        return true;
    }

    /**
     *  Show the native file chooser, for which the parent is necessary
     *  @param parent
     *  @param forWhat, which should be one of the FileDialog constants: FileDialog.LOAD or FileDialog.SAVE
     *  @return one of the JFileChooser constants: APPROVE_OPTION or CANCEL_OPTION
     */
    private int showAwtFileDialog(final Component parent, final int forWhat) {
        // The native dialog needs an enclosing Frame as its owner.
        Component awtParent = parent;
        if (!(awtParent instanceof Frame)) {
            // awtParent is null when parent has no Frame ancestor.
            awtParent = SwingUtilities.getAncestorOfClass(Frame.class, parent);
        }
        final FileDialog dialog = new FileDialog((Frame)awtParent, getDialogTitle(), forWhat);

        // Preselects the last chosen file. The current directory, when set, takes precedence over
        // that file's parent.
        if (macSelectedFiles != null && macSelectedFiles[0] != null) {
            File currentDir = getCurrentDirectory();
            if (currentDir != null) {
                dialog.setDirectory(currentDir.getPath());
            } else {
                dialog.setDirectory(macSelectedFiles[0].getParent());
            }
            dialog.setFile(macSelectedFiles[0].getName());

        } else {
            dialog.setDirectory(getCurrentDirectory().getPath());
        }

        FileFilter filter = getFileFilter();

        dialog.setFilenameFilter(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    return filter.accept(file);
                }
            }
        );

        dialog.setVisible(true);
        String filename = dialog.getFile();
        int res = JFileChooser.CANCEL_OPTION;
        if (filename != null) {
            res = JFileChooser.APPROVE_OPTION;
            setCurrentDirectory(new File(dialog.getDirectory()));

            // The directory string is concatenated with the name without a separator, so it must
            // already end with one.
            macSelectedFiles = new File[] {
                new File (dialog.getDirectory() + filename)
            };
            // The result stays APPROVE_OPTION even if approveSelection rejects the file or
            // switches to a shortcut's folder.
            approveSelection();
        }

        return res;
    }

    /**
     * Mac-only selection. Null means nothing was selected, and single selection uses slot 0 only.
     */
    protected File[] macSelectedFiles = null;

    @Override
    public void setSelectedFile(File file) {
        if (RuntimePlatform.isMac()) {
            // Passing null stores a one-element array holding null. getSelectedFile then returns
            // null while getSelectedFiles returns one entry.
            macSelectedFiles = new File[] { file };
        } else {
            super.setSelectedFile(file);
        }
    }

    @Override
    public File getSelectedFile() {
        if (RuntimePlatform.isMac()) {
            return macSelectedFiles != null ? macSelectedFiles[0] : null;
        } else {
            return super.getSelectedFile();
        }
    }

    @Override
    public File[] getSelectedFiles () {
        if (RuntimePlatform.isMac()) {
            return macSelectedFiles;
        } else {
            return super.getSelectedFiles();
        }
    }

    @Override
    public int showOpenDialog(Component parent) {
        int res = JFileChooser.APPROVE_OPTION;

        if (RuntimePlatform.isMac()) {
            res = showAwtFileDialog(parent, FileDialog.LOAD);
        } else {
            res = super.showOpenDialog(parent);
        }
        return res;
    }

    @Override
    public int showSaveDialog(Component parent) {
        int res = JFileChooser.APPROVE_OPTION;

        if (RuntimePlatform.isMac()) {
            res = showAwtFileDialog(parent, FileDialog.SAVE);
        } else {
            res = super.showSaveDialog(parent);
        }

        return res;
    }

    /**
     * On Windows, if the user choose a shortcut (those .lnk files), then
     * this transparently selects the target of the shortcut, instead of
     * the shortcut itself.
     */
    @Override
    public void approveSelection() {
        File[] selectedFiles = (File[])null;
        if (isMultiSelectionEnabled()) {
            selectedFiles = getSelectedFiles();
        } else {
            selectedFiles = new File[1];
            // May be null. isWindowsShortcut then returns false, and processApprovedFile receives
            // null.
            selectedFiles[0] = getSelectedFile();

        }
        int approvedFiles = 0;
        for (int f = 0; f < selectedFiles.length; f++) {
            File file = selectedFiles[f];
            File linkedTo = null;
            try {
                linkedTo = getWindowsShortcut(file);
                if (linkedTo != null) {
                    // A folder target switches the dialog to that folder and returns, so no file
                    // in the selection is approved.
                    if (linkedTo.isDirectory()) {
                        // the file being shortcutted is really a folder;
                        // switch the dialog to that folder.
                        setCurrentDirectory(linkedTo);
                        setSelectedFile(null);
                        rescanCurrentDirectory();
                        return;
                    } else if (!linkedTo.equals(file)){
                        //select the shortcut's target instead of the shortcut
                        setSelectedFile(linkedTo);
                        // Read back through getSelectedFile so that the Mac and Swing selection
                        // stores both yield the stored target.
                        file = getSelectedFile();
                    }
                }

            } catch (InvocationTargetException ite) {
                //the shortcut could not be resolved; do not approve the selection
                return;
            }
            if (processApprovedFile(file)) {
                //file is ok
                approvedFiles++;
            }
        }
        // Approves only when every file passes, and an empty selection is never approved.
        if ((selectedFiles.length > 0) && (approvedFiles == selectedFiles.length)) {
            //all selected files are ok, let's approve the selection
            super.approveSelection();
        }
    }

}
