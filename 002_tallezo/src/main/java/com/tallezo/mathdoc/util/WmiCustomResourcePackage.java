/*
 * Wraps the parent resource package with optional overrides read from a properties file on disk
 * when the package is built. String lookups check those overrides first and fall back to the
 * parent lookup for keys they lack. If loading fails, the error is logged and lookups use whatever
 * entries were read.
 */
package com.tallezo.mathdoc.util;

import com.tallezo.mathdoc.exception.WmiErrorLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class WmiCustomResourcePackage extends WmiResourcePackage {

    private Properties props;

    public WmiCustomResourcePackage( String baseName, String resPath )
    {
        super( baseName );

        // Stays null when no path is given, which getStringForKey treats as having no overrides.
        props = null;

        if ( resPath != null ) {
            props = new Properties();
            File in = new File( resPath );
            try ( BufferedInputStream inStream = new BufferedInputStream( new FileInputStream( in ) ) ) {
                props.load( inStream );
            }
            catch ( IOException e ) {
                WmiErrorLog.log( e );
            }
        }
    }

    public static WmiResourcePackage getResourcePackage( String resPath )
    {
        return new WmiCustomResourcePackage( null, resPath );
    }


    public static WmiResourcePackage getResourcePackage( String baseName, String resPath )
    {
        return new WmiCustomResourcePackage( baseName, resPath );
    }

    /**
     * Returns the custom property if one is defined, falls back to
     * default behaviour.
     */
    public String getStringForKey( String key, int bundleSearchChoice )
    {
        String value = null;
        Object objValue = props != null ? props.get(key) : null;

        if ( objValue != null ) {
            value = objValue.toString();
        }
        else {
            // Reached when no override exists for the key, or when no override file was given.
            value = super.getStringForKey( key, bundleSearchChoice );
        }

        return value;
    }

}
