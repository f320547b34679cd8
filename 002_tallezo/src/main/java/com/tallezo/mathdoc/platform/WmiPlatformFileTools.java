package com.tallezo.mathdoc.platform;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.PlatformInfo;
import com.tallezo.util.RuntimePlatform;

import java.io.File;

/**
 * Platform-dependent locations for the preferences file and user palettes, plus titles for unnamed
 * windows.
 */
public class WmiPlatformFileTools {

    private static final String RESOURCES = "com.tallezo.mathdoc.platform.resources.Platform";

    private static String propertiesFile;
    private static final String palettesDir;

    private static int nextUnamedFileIndex = 0;
    private static String untitledFileRootName = null;

    //
    // The user directory depends on the version of the application.
    //
    private static final String appUserDirPath = "10";


    /**
     * Each path is built by appending directly to PlatformInfo.getUserPath(), so that path is
     * expected to end with a separator. On Unix this gives ".maple10rc" and ".maple/10/palettes/"
     * under it.
     */
    static
    {
        // Setup platform specific path names

        // Create the strings for the properties file
        StringBuffer sb = new StringBuffer();
        sb.append(PlatformInfo.getUserPath());
        if (RuntimePlatform.isWindows()) {
            // Windows keeps the ini file directly in the user path, but palettes under Local
            // Settings.
            propertiesFile = PlatformInfo.getUserPath() + "Maple" + appUserDirPath + ".ini";
            
            // Create the strings for the physical directories
            sb.append("Local Settings\\Application Data\\Maple\\");
            sb.append(appUserDirPath);
            sb.append("\\Palettes\\");            
        }
        else if (RuntimePlatform.isMac()) {
            propertiesFile = PlatformInfo.getUserPath() + "Library/Preferences/Maple " + appUserDirPath + " Preferences";
            
            // Create the strings for the physical directories
            sb.append("Library/Preferences/Maple/");
            sb.append(appUserDirPath);
            sb.append("/Palettes/");            
        }
        else {
            propertiesFile = PlatformInfo.getUserPath()+ ".maple"+ appUserDirPath+ "rc";
            
            // Create the strings for the physical directories
            sb.append(".maple/");
            sb.append(appUserDirPath);
            sb.append("/palettes/");            
        }

        palettesDir = sb.toString();

    }

    public static final String getPropertiesFilePath()
    {
        return propertiesFile;
    }

    public static final String getUserPaletteDir()
    {
        return palettesDir;
    }

    /**
     * Each call takes the next number, starting at 1, and it is never reset. Mac gives "root",
     * "root 2", "root 3". Other platforms give "root (1)", "root (2)".
     */
    public static final String getNextUnamedWindowTitle() 
    {
        String winTitle;

        nextUnamedFileIndex++;
        
        if (untitledFileRootName == null) {
            // The root name is read from the resource bundle once and then reused.
            WmiResourcePackage resourcePackage = WmiResourcePackage.getResourcePackage(RESOURCES);
            untitledFileRootName =  resourcePackage.getStringForKey("Untitled_Doc_Name");        	
        }
        
        if (RuntimePlatform.isMac()) {
        	if (nextUnamedFileIndex == 1) {
        		winTitle = untitledFileRootName;
        	}
        	else {
        		winTitle = untitledFileRootName + " " + nextUnamedFileIndex;
        	}
        }
        else {
            winTitle = untitledFileRootName + " (" + nextUnamedFileIndex+ ")";            
        }

        return winTitle;
    }
	
    /**
     * From a File object, determine an appropriate name to represent the file
     * in the title bar, file history menu, etc. On the Mac, this is just the
     * file's name, on other platforms it is the path to the file and the file
     * name.
     */
    public static String getDisplayTitle(File fileSpec)
    {
    	String title = new String("");
    	if (RuntimePlatform.isMac()) {
    		title = fileSpec.getName();
    	}
    	else {
    		title = fileSpec.getAbsolutePath();
    	}
    	
    	return title;
    }
}
