package com.tallezo.util;

/**
 * This class provides information about the OS we are running on. All predicates are queried at startup time and cached.
 */
public class RuntimePlatform {

    /**
     * The version constants equal the digit after "10." in os.version, as computed in the static
     * block.
     */
    public final static int MAC_OS_X_VERSION_UNDEFINED = -1;

    public final static int MAC_OS_X_VERSION_10_2_JAGUAR = 2;

    public final static int MAC_OS_X_VERSION_10_3_PANTHER = 3;

    public final static int MAC_OS_X_VERSION_10_4_TIGER = 4;

    public final static int MAC_OS_X_VERSION_10_5_LEOPARD = 5;

    private static boolean isJava15 = false;

    private static boolean isOracleJava = true;

    private static boolean isMac = false;

    private static boolean isIntelMac = false;

    private static int macOsVersion = MAC_OS_X_VERSION_UNDEFINED; // -1 undefined, 10.2 returns 2

    private static boolean isWindows = false;

    private static boolean isUnix = false;

    private static boolean isDec = false;

    private static boolean isIrix = false;

    private static boolean isSolaris = false;

    private static boolean isLinux = false;

    // If this is set, then we use the Esst*X fonts independent of the OS.
    private static boolean forceEsstix = false;

    static {
        String osName = System.getProperty("os.name"); //$NON-NLS-1$

        String javaVersion = System.getProperty("java.version"); //$NON-NLS-1$
        if (javaVersion != null) {
            isJava15 = javaVersion.startsWith("1.5"); //$NON-NLS-1$
        }
        if (osName.startsWith("Mac")) //$NON-NLS-1$
        {
            isMac = true;

            // Java 1.5 and 1.6 on the Mac are not treated as Oracle's Java
            if ((javaVersion != null) &&
                    (javaVersion.startsWith("1.5") || javaVersion.startsWith("1.6"))) //$NON-NLS-1$ //$NON-NLS-2$
            {
                isOracleJava = false;
            }

            try {
                String osVersion = System.getProperty("os.version"); //$NON-NLS-1$
                // Reads the number after "10.". For example, os.version 10.4.11 gives 4. macOS 11
                // and later continue after 10.15, as their 10.16 does, so 11 gives 16.
                String[] parts = osVersion.split("\\."); //$NON-NLS-1$
                if ((parts.length > 1) && parts[0].equals("10")) //$NON-NLS-1$
                {
                    macOsVersion = Integer.parseInt(parts[1]);
                } else if (Integer.parseInt(parts[0]) > 10) {
                    macOsVersion = Integer.parseInt(parts[0]) + 5;
                }
            } catch (SecurityException se) {
                macOsVersion = MAC_OS_X_VERSION_UNDEFINED;
            } catch (NumberFormatException nfe) {
                macOsVersion = MAC_OS_X_VERSION_UNDEFINED;
            }
        } else if (osName.startsWith("Win")) //$NON-NLS-1$
        {
            isWindows = true;
        } else {
            isUnix = true;
            // The Unix flavor flags come from the os.name prefix. isUnix stays true even when none
            // of them match.
            isIrix = osName.startsWith("Irix"); //$NON-NLS-1$
            isDec = osName.startsWith("OSF"); //$NON-NLS-1$
            isSolaris = osName.startsWith("Solaris"); //$NON-NLS-1$
            isLinux = osName.startsWith("Linux"); //$NON-NLS-1$
        }

        if (isMac) {
            String osArch = System.getProperty("os.arch"); //$NON-NLS-1$
            // An os.arch beginning with i386, or equal to x86_64 or amd64, marks an Intel Mac.
            if ((osArch != null) && (osArch.startsWith("i386") || osArch.equals("x86_64") //$NON-NLS-1$ //$NON-NLS-2$
                    || osArch.equals("amd64"))) //$NON-NLS-1$
            {
                isIntelMac = true;
            }
        }
    }

    private RuntimePlatform(){
        // static utility class, not instantiated
    }

    public static boolean isMac() {
        return isMac;
    }

    public static boolean isIntelMac() {
        return isIntelMac;
    }

    /**
     * Returns the integer representation of the macosx version. The 10 is lost, so 10.2 returns 2; -1 if unknown.
     */
    public static int getMacOSVersion() {
        return macOsVersion;
    }

    public static boolean isMac_10_2() {
        if (RuntimePlatform.getMacOSVersion() == MAC_OS_X_VERSION_10_2_JAGUAR) {
            return true;
        }
        return false;
    }

    public static boolean isJava15() {
        return false;
    }

    /**
     * Returns false when running Java 1.5 or 1.6 on the Mac, true otherwise.
     */
    public static boolean isOracleJava() {
        return RuntimePlatform.isOracleJava;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    public static boolean isUnix() {
        return isUnix;
    }

    public static boolean isDec() {
        return isDec;
    }

    public static boolean isIrix() {
        return isIrix;
    }

    public static boolean isSolaris() {
        return isSolaris;
    }

    public static boolean isLinux() {
        return isLinux;
    }

    public static void setOS(String os) {
        // A null argument changes nothing. Only win, mac or unix (any case) set a flag, and any
        // other value leaves every OS predicate false. Unix flavor flags are cleared, not
        // re-derived, and isIntelMac and the Mac version are left untouched.
        if (os != null) {
            isWindows = false;
            isMac = false;
            isUnix = false;
            isDec = false;
            isIrix = false;
            isSolaris = false;
            isLinux = false;

            if (os.equalsIgnoreCase("win")) //$NON-NLS-1$
            {
                isWindows = true;
            } else if (os.equalsIgnoreCase("mac")) //$NON-NLS-1$
            {
                isMac = true;
            } else if (os.equalsIgnoreCase("unix")) //$NON-NLS-1$
            {
                isUnix = true;
            }
        }
    }

    /**
     * Returns true if the platform uses the Esst*X fonts
     */
    public static boolean isEsstix() {
        // forceEsstix can only add platforms: on the Mac this stays true even after
        // setEsstix(false).
        if (forceEsstix || isMac()) {
            return true;
        }
        return false;
    }

    /**
     * Allows you to set Esst*X style fonts, where the OS normally would not use them.
     * 
     * @param isEsstix Set to true, the app will use Esst*X fonts regardless of the OS. Set to false, the app will use Esst*X fonts only if the OS uses them.
     */
    public static void setEsstix(boolean isEsstix) {
        forceEsstix = isEsstix;
    }

}
