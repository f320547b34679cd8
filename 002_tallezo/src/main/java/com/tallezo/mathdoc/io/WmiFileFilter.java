/*
 * Swing file-chooser filter that accepts directories, Windows shortcuts as detected by
 * MapleFileChooser, and files whose extension is in a given list. The description shown in the
 * chooser is built once, in the constructor, from the text and the extensions.
 */
package com.tallezo.mathdoc.io;

import com.tallezo.util.MapleFileChooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

public class WmiFileFilter extends FileFilter
{

    private ArrayList extensionSet = new ArrayList();
    private StringBuffer fullDescription = new StringBuffer();

    public WmiFileFilter(String extension, String description)
    {
        this(new String[]{extension}, description);
    }

    public WmiFileFilter(String[] extensions, String description)
    {
        for (int i = 0; i < extensions.length; i++){
            // Duplicates are kept; order here fixes the order in the description and in
            // getAllowedTypes.
            this.extensionSet.add(extensions[i]);
        }
        this.setDescription(description);
    }

    public static String getFileExtension(File file)
    {
        String extension = null;
        if (file != null) {
            String filename = file.getName();
            int dotIndex = filename.lastIndexOf('.');

            // A leading dot (".profile") or a trailing dot ("file.") yields null; "Doc.MW" yields
            // "mw".
            if ((dotIndex > 0) && (dotIndex < filename.length()-1)) {
                extension = filename.substring(dotIndex+1).toLowerCase();
            } 
        }

        return extension;
    }

    private void setDescription(String shortDescription)
    {
        if (shortDescription != null) {
            this.fullDescription.append(shortDescription);
        }
        this.fullDescription.append(" (");

        Iterator extIt = this.extensionSet.iterator();
        if (extIt.hasNext()) {
            // For extensions {"mw","mws"} and "Worksheet" this gives "Worksheet (.mw, .mws)".
            this.fullDescription.append("." + (String)extIt.next());
            while (extIt.hasNext()) {
                this.fullDescription.append(", ." + (String)extIt.next());
            }
            this.fullDescription.append(")");
        }

    }

    public boolean accept(File file)
    {
        // the filter rejects null files
        if (file != null) {
            if (file.isDirectory()) {
                return true;
            } else if (MapleFileChooser.isWindowsShortcut(file)) {
                return true;
            } else {
                // The extension is lowercased but matched against the list as given, so only
                // lowercase entries can match.
                String extension = getFileExtension(file);
                if ((extension != null) && this.extensionSet.contains(extension)) {
                    return true;
                }
            }
        }

        return false;
    }

    public String getDescription()
    {
        return this.fullDescription.toString();
    }

    public String[] getAllowedTypes(){
        // Returns a new array of the extensions in insertion order.
        return (String[]) this.extensionSet.toArray(new String[0]);
    }
}
