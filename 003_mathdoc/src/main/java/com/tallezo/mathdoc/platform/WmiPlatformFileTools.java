/*
 * Works out per-operating-system locations for a preferences directory, its preferences file and a
 * palettes folder, all under the user path from PlatformInfo, and hands them out through static
 * getters. The paths are computed once when the class loads. Only the preferences file path can be
 * replaced later, through its setter. A shared counter numbers titles for unsaved documents, and
 * window titles for files are built in a form chosen by whether the platform is Mac.
 */
package com.tallezo.mathdoc.platform;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.PlatformInfo;
import com.tallezo.util.RuntimePlatform;

import java.io.File;

/**
 * Utility methods for working with files for the Maple UI
 */
public class WmiPlatformFileTools
{
    private final static String RESOURCES = "com.tallezo.mathdoc.platform.resources.Platform";
    private static String propertiesFile = null, propertiesPath = null;
    private static final String palettesDir;
    private static int nextUnamedFileIndex;
    private static String untitledFileRootName;
    
    /**
     * Windows, Mac and every other platform each get their own folder naming and preferences file
     * name. Each branch first builds the base directory, then derives both the palettes folder and
     * the preferences file from it, so all three stay under the same root.
     */
    static 
    {
        StringBuffer pref = new StringBuffer();
        StringBuffer palettesFile = new StringBuffer();
        
        StringBuffer pMaplePath = new StringBuffer(PlatformInfo.getUserPath());

        if (RuntimePlatform.isWindows())
        {
            pMaplePath.append("Application Data\\Maple\\");
            pMaplePath.append("15");
            palettesFile.append(pMaplePath.toString());
            palettesFile.append("\\Palettes\\");
            pref.append(pMaplePath.toString());
            pref.append("\\Maple.ini");
        }
        else if (RuntimePlatform.isMac())
        {
            pMaplePath.append("Library/Preferences/Maple/");
            pMaplePath.append("15");
            palettesFile.append(pMaplePath.toString());
            palettesFile.append("/Palettes/");
            pref.append(pMaplePath.toString());
            pref.append("/Maple Preferences");
        }
        else
        {
            pMaplePath.append(".maple/");
            pMaplePath.append("15");
            palettesFile.append(pMaplePath.toString());
            palettesFile.append("/palettes/");
            pref.append(pMaplePath.toString());
            pref.append("/maplerc");
        }
        
        propertiesPath = pMaplePath.toString();
        palettesDir = palettesFile.toString();
        propertiesFile = pref.toString();
        WmiPlatformFileTools.nextUnamedFileIndex = 0;
        WmiPlatformFileTools.untitledFileRootName = null;
    }

    public final static String getPropertiesFilePath()
    {
        return propertiesFile;
    }
    
    public final static String getPropertiesPath()
    {
        return propertiesPath;
    }
    
    public final static void setPropertiesFilePath(String filePath)
    {
        propertiesFile = filePath;
    }

    public final static String getUserPaletteDir()
    {
        return palettesDir;
    }

    public final static String getNextUnamedWindowTitle()
    {
        String next;
        // The counter is raised before use, so the first title gets 1. It is shared by all callers
        // and never reset, so numbers keep rising for as long as the class is loaded.
        nextUnamedFileIndex++;

        if (untitledFileRootName == null)
        {
            // The root name is looked up from the resource bundle only on the first call and
            // cached after that.
            untitledFileRootName = WmiResourcePackage.getResourcePackage(RESOURCES).getStringForKey("Untitled_Doc_Name");
        }

        if (RuntimePlatform.isMac())
        {
            // With root name R, Mac gives R, then R 2, R 3 and so on, while other platforms give R
            // (1), R (2) and so on.
            if (nextUnamedFileIndex == 1)
            {
                next = untitledFileRootName;
            }
            else
            {
                next = untitledFileRootName + " " + nextUnamedFileIndex;
            }
        }
        else
        {
            next = untitledFileRootName + " (" + nextUnamedFileIndex + ")";
        }

        return next;
    }

    /**
     * On Windows, we display the full path of the file in the title bar. On
     * Mac, we just use the file name.
     * 
     * @param file
     *            The file for which we want a display title
     * @return The title for the specified file.
     */
    public static String getDisplayTitle(File file)
    {
        String displayName = new String("");
        if (RuntimePlatform.isMac())
        {
            displayName = file.getName();
        }
        else
        {
            // A relative file is resolved against the current working directory here.
            displayName = file.getAbsolutePath();
        }

        return displayName;
    }
}
