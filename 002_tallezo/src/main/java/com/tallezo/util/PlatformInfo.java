package com.tallezo.util;

/**
 * <p>The <code>PlatformInfo</code> class provides methods to get information about 
 * the platform that Java is running on.  You can filter the platform
 * name down to a more generic platform by calling getOSName() and
 * can get the version of the OS by calling getOSVersion().</p>
 * <p>It can also return the class name of
 * the platform specific class which is particularly handy when a Java class
 * needs to load a platform specific class (eg. a class that uses JNI)</p>
 */
public class PlatformInfo 
{
    /**
     * These three caches use "" to mean "not computed yet", and each is filled on its first call.
     * There is no locking, so concurrent first calls may each read the system properties, with the
     * same result.
     */
    private static String platformName = "";
    private static String OSName       = "";
    private static String OSVersion    = "";

    /**
     * getOSName only ever yields WINDOWS, UNIX or MACINTOSH. The other constants name platforms
     * and are not produced by the methods shown here.
     */
    public static final String WINDOWS="Windows";
	public static final String WIN="Win";
    public static final String MACINTOSH="Macintosh";
    public static final String MAC="Mac";
    public static final String WIN32="Win32";	
    public static final String UNIX="Unix";
    public static final String SOLARIS="SunOS";
    public static final String SPARC="Sparc";
    public static final String INTEL="Intel";

    public static final String SOLARIS_SPARC="Solaris Sparc";
    public static final String SOLARIS_INTEL="Solaris Intel";
    public static final String DEC_ALPHA="alpha";

    public static final String WINDOWS_NT="Windows NT";
    public static final String WINDOWS_95="Windows 95";
    public static final String WINDOWS_98="Windows 98";
    public static final String WINDOWS_2000="Windows 2000";

    public static final String SPARCSOLARIS="SparcSolaris";
    public static final String INTELSOLARIS="IntelSolaris";
    public static final String AIX="AIX";
    public static final String HPUX="HPUX";
    public static final String SGI="SGI";
    public static final String ALPHA="Alpha";
	public static final String LINUX="Linux";
    public static final String WINNT="WinNT";
    public static final String WIN95="Win95";
    public static final String WIN98="Win98";
    public static final String WIN2000="Win2000";

    public static final String CLASSIC = "Classic";
    public static final String CARBON = "Carbon";
    public static final String COCOA = "Cocoa";
    
    /**
     * Private Constructor since this class is not meant to be instantiated.
     */
    private PlatformInfo() {}
      
    /**
     * Returns the value of System.getProperty( "os.name" ).
	 * @return the name of the platform that Java is running on
     */
    public static String getPlatformName() 
    {
		//if the value for platformName has been determined, then
		//the value has been cached
        if (!platformName.equals("")) 
		{
			return platformName;
		}
		
		//the cached platformName is the the return value
        platformName = System.getProperty( "os.name" );
		return platformName;
    } 

    /**
     * Similar to getPlatformName() this method returns a more generic
     * name for the OS that Java is running on.
	 * @return the OS name that Java is running on
     */
    public static String getOSName() 
    {
		//if the value for OSName has been determined, then the value has
		//has been cached
		if (!OSName.equals(""))
		{
			return OSName; 
		}
		
		// This reuses the cached os.name, so the generic name is derived from the same value
		// getPlatformName returns.
		String PlatformName = getPlatformName();  
	
        // These are case-sensitive prefix tests on os.name. For example, "Windows XP" gives
        // Windows, "Mac OS X" gives Macintosh and "Linux" gives Unix. Any name not listed falls to
        // the Unix default.
        if( PlatformName.startsWith("Win")) 
        {
            OSName = WINDOWS;
        } 
        else if( PlatformName.startsWith("SunOS")) 
        {
            OSName = UNIX;
        } 
		else if( PlatformName.startsWith("alpha")) 
        {
            OSName = UNIX;
        } 
        else if( PlatformName.startsWith("SGI")) 
        {
            OSName = UNIX;
        } 
		else if( PlatformName.startsWith("HPUX")) 
        {
            OSName = UNIX;
        } 
        else if( PlatformName.startsWith("AIX")) 
        {
            OSName = UNIX;
        } 
        else if( PlatformName.startsWith("Linux")) 
        {
            OSName = UNIX;
        } 
        else if( PlatformName.startsWith("Mac")) 
        {
            OSName = MACINTOSH;
        } 
		else if( PlatformName.startsWith("Classic")) 
        {
            OSName = MACINTOSH;
        } 
		else if( PlatformName.startsWith("Carbon")) 
        {
            OSName = MACINTOSH;
        } 
		else if( PlatformName.startsWith("Cocoa")) 
        {
            OSName = MACINTOSH;
        } 
        else {

			//default is Unix
            OSName = UNIX;

        }

		return OSName;
    } 


    /**
     * Returns a String containing the name of the OS and the
     * version.  Eg "Solaris 7"
	 *
	 * @return the OS and it's version that Java is running on.
     */
    public static String getOSVersion() 
    {
		//if the value for OSVersion has been determined, then the value has
		//has been cached
		if (!OSVersion.equals(""))
		{
			return OSVersion; 
		}

		// This reads the properties again rather than using platformName. The result is os.name,
		// one space, then os.version.
		OSVersion = System.getProperty("os.name") + " " + System.getProperty("os.version");
				
		return OSVersion;
	}


    /**
     * Return a String variable containing the platform specific class name.
     * To do this, PlatformInfo attempts to load a class with the platform
     * name appended onto it. On a Macintosh it appends "Mac", eg 
     * "JNIGraphicsMac". On windows, it appends "Win32" for
     * whatever windows version and finally "Unix" for all other 
     * supported platforms. 
     *
     * This method throws an error if a class for supported platforms
     * can't be loaded. This should give some idea if the jar file has
     * been installed correctly.
	 *
	 * @param className simple class name.  This is the shared part of the class name
	 *			Eg if JNI needs to load the JNIGraphics<platform>
	 *			then this would be JNIGraphics of the example
	 *		
	 * @return the name of the platform-specific class
	 * 
	 * @throws NoClassDefFoundError
	 *  This might occur if a jar file hasn't been been installed properly.
     */
    public static String getImplementationClassName( String 
            className ) throws NoClassDefFoundError
    {
        String tempStr      = null;

        // The suffix depends only on the generic OS name. For example, "JNIGraphics" becomes
        // "JNIGraphicsWin32" on any Windows, "JNIGraphicsUnix" on any Unix, and "JNIGraphicsMac"
        // on Macintosh.
        String OS            = getOSName();
        String platform      =  getPlatformName();

        if( OS.equals( WINDOWS ))
        {
            
            tempStr = className + "Win32";
        }

        else if( OS.equals( UNIX ))
        {
                tempStr = className + "Unix";
        }
    
        else if( OS.equals( MACINTOSH ))
        {
            tempStr = className + "Mac";
        }
        else 
            throw new NoClassDefFoundError("Platform is unsupported");

        // Class.forName also runs static initialization, so a class that loads but fails to
        // initialize counts as unusable here.
        try
        {
            //Test for a valid class
            Class.forName( tempStr );

        } catch( ClassNotFoundException e ) {

            // fall back to the class name followed by the full platform name
            try {
                // The fallback appends the raw os.name, for example "JNIGraphicsLinux". When
                // only this fallback loads, the method returns this full-name class in
                // tempStr.
                Class.forName(className + platform);
                tempStr = className + platform;

            } catch( Throwable t) {
                throw new NoClassDefFoundError( "Cannot initialize class " + className );
            }

        } catch( Throwable t) {
            // Any other failure from the first load, such as an initializer error, is rethrown as
            // NoClassDefFoundError without the original cause.
            throw new NoClassDefFoundError( "Cannot initialize class " + className );
        }

        return tempStr;
    }

    /**
     * Returns the user's home directory, always ending with the file separator.
	 *
	 * @return the user's home directory path
     */
	public static String getUserPath()
	{
		String home = System.getProperty("user.home");
		String separator = System.getProperty("file.separator");
		// The separator is added only when missing. For example, "/home/u" becomes "/home/u/",
		// while a home of "/" stays "/".
		if (!home.endsWith(separator)) {
			home += separator;
		}
		return home;
	}
}
