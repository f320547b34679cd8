/*
 * Reads string resources for one bundle name from two property bundles, a common one and a
 * localized one for the display locale, and answers typed lookups from them. Each lookup picks a
 * bundle order from its search mode. It tries the platform-suffixed key before the plain key, and
 * decodes UTF-8 when the bundle's "__encoding" entry asks for it. Placeholder substitution and
 * number and boolean parsing all build on getStringForKey. instantiateClasses reads a package name
 * and a class list from the same bundles to create objects or command proxies. The platform suffix
 * is static state shared by every instance, set when the class loads.
 */
package com.tallezo.mathdoc.util;

import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.encoder.UTF8Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WmiResourcePackage
{
	/**
	 * These are the search modes for getStringForKey; the value 2 has no constant and, like any
	 * unlisted value, falls to the default localized-then-common order.
	 */
	public static final int SEARCH_REQUIRE_LOCALIZED = 0;
	public static final int SEARCH_PREFER_LOCALIZED = 1;
	
	public static final int SEARCH_PREFER_COMMON = 3;
	public static final int SEARCH_REQUIRE_COMMON = 4;
		
	private static final String LOCALIZED_FILE_NAME_SUFFIX = "_Localized";
	
	private static final String RESOURCE_PACKAGE_KEY = "package";
	private static final String RESOURCE_CLASS_LIST_KEY = "classes";

	private static final String SUFFIX_MAC = ".mac";
	private static final String SUFFIX_WIN = ".win";
	private static final String SUFFIX_UNIX = ".unix";
	private static final String ENCODING_KEY = "__encoding";
	
	
	private static boolean DEBUG = false;
	
	static {
		// This runs before the field declarations below, but platformSuffix has no initializer, so
		// the suffix assigned here is kept.
		setPlatformSuffix();
	}
	
	private static String resourceDir;
	private static String platformSuffix;
	
	private ResourceBundle commonBundle = null;
	private ResourceBundle localizedBundle = null;
	
	private boolean isCommonUtf8 = false;
	private boolean isLocalizedUtf8 = false;


	/**
	 * A bundle that cannot be found is kept as null, and getStringForKey skips null bundles, so a
	 * package with neither bundle answers every lookup with null.
	 */
	protected WmiResourcePackage(String bundleName) {

		if (bundleName != null) {
			//first, attempt to find the common properties
			try {
				commonBundle = ResourceBundle.getBundle(bundleName);
			}
			catch (MissingResourceException mre) {
				commonBundle = null;
			}

			try {
				Locale bndlLocale = RuntimeLocale.getDisplayLocale();
				localizedBundle = getLocalizedResourceBundle(bundleName, bndlLocale);
			} 
			catch (MissingResourceException mre) {				
				localizedBundle = null;
			}
			
			isCommonUtf8 = isUtf8(commonBundle);
			isLocalizedUtf8 = isUtf8(localizedBundle);
		}
	}

	/**
	 * Without a resource directory, the bundle is found by the usual ResourceBundle lookup of
	 * bundleName + "_Localized". With one, a properties file is read directly, e.g.
	 * dir/com/x/Msgs_Localized_fr_FR.properties for bundle com.x.Msgs and locale string fr_FR. If
	 * that file cannot be read, the lookup falls back to the classpath.
	 */
	private static ResourceBundle getLocalizedResourceBundle(String bundleName, Locale locale) {
		ResourceBundle bundle = null;
		
		if (resourceDir == null){
			bundle = ResourceBundle.getBundle(bundleName + LOCALIZED_FILE_NAME_SUFFIX, locale);
		} 
		else {
			locale = RuntimeLocale.normalize(locale);
			
			StringBuffer buffy = new StringBuffer();
			buffy.append(resourceDir);
			buffy.append(java.io.File.separatorChar);
			buffy.append(bundleName.replace('.', '/'));
			buffy.append(LOCALIZED_FILE_NAME_SUFFIX);
			buffy.append('_');
			buffy.append(locale.toString());
			buffy.append(".properties");
			
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(buffy.toString());
				bundle = new PropertyResourceBundle(fis);
			}
			catch (IOException ioe){
				System.err.println("file not found: " + buffy);
				bundle = ResourceBundle.getBundle(bundleName + LOCALIZED_FILE_NAME_SUFFIX, locale);
			}
			finally {
				if (fis != null) {
					try { fis.close(); } catch (IOException ignored) {}
				}
			}
		}
		
		return bundle;
	}	
	
	/**
	 * A bundle is treated as UTF-8 only when its "__encoding" entry is exactly "UTF-8"; any other
	 * value, or no entry, means values are used as read.
	 */
	private static boolean isUtf8(ResourceBundle b) {
		boolean isUtf8 = false;
		
		if (b != null) {
			try {
				//go and retrieve the encoding key
				String s = b.getString(ENCODING_KEY);
				isUtf8 = (s != null && s.equals("UTF-8"));
			}
			catch (MissingResourceException mre) {
				isUtf8 = false;
			}
		}
		
		return isUtf8;
	}
	
	/**
	 * This returns the debug subclass, which adds an English lookup and the bundle name, only when
	 * DEBUG is true.
	 */
	public static WmiResourcePackage getResourcePackage(String bundleName) {
	
		if (DEBUG) {
			return new WmiDebugResourcePackage(bundleName);
		} 
		else {
			return new WmiResourcePackage(bundleName);
		}
	}
	
	
	public static void setPlatformSuffix(){
		if (RuntimePlatform.isMac()){
			platformSuffix = SUFFIX_MAC;
		} 
		else if (RuntimePlatform.isWindows()) {
			platformSuffix = SUFFIX_WIN;
		}
		else {
			platformSuffix = SUFFIX_UNIX;
		}
	}
	
	public static String getPlatformSuffix(){
		return platformSuffix;
	}

	/**
	 * Has no effect; debug mode cannot be changed at runtime.
	 */
	public static void setResourceDebug(boolean debug) {
	}
    	
	public static boolean isDebugEnabled() {
		return DEBUG;
	}
	
	
	/**
	 * Has no effect; the resource directory cannot be changed at runtime.
	 */
	public static void setResourceDir(String s) {
	}
	
	public String getEnglishLocalizedString(String key) {
		return null;
	}

	public String getPackageName() {
		return null;
	}
		
	public String getStringForKey(String key) {
		return getStringForKey(key, SEARCH_PREFER_LOCALIZED);
	}

	public String[] getStringsForKeyArray(String[] keys){
		String[] s = new String[keys.length];
		for (int i=0; i<s.length; i++){
			s[i] = getStringForKey(keys[i]);
		}
		return s;
	}
	
	/**
	 * This retrieves the string for a given key. The bundles are searched in the order
	 * given by searchCmd: the first bundle is checked, and if the key is not found there
	 * the second bundle (if any) is checked.
	 */
	public String getStringForKey(String key, int searchCmd) {
		ResourceBundle b1 = null;
		ResourceBundle b2 = null;
		boolean decode1 = false;
		boolean decode2 = false;

		// This picks the first and fallback bundles with their decode flags. The REQUIRE modes set
		// no fallback, so a key missing from that one bundle yields null.
		switch (searchCmd) {
		case SEARCH_REQUIRE_LOCALIZED:
			b1 = localizedBundle;
			decode1 = isLocalizedUtf8;
			b2 = null;
			break;
		case SEARCH_PREFER_LOCALIZED:
			b1 = localizedBundle;
			decode1 = isLocalizedUtf8;
			b2 = commonBundle;
			decode2 = isCommonUtf8;
			break;
		case SEARCH_PREFER_COMMON:
			b1 = commonBundle;
			decode1 = isCommonUtf8;
			b2 = localizedBundle;
			decode2 = isLocalizedUtf8;
			break;
		case SEARCH_REQUIRE_COMMON:
			b1 = commonBundle;
			decode1 = isCommonUtf8;
			b2 = null;
			break;
		default:
			//just search in the default order
			b1 = localizedBundle;
			decode1 = isLocalizedUtf8;
			b2 = commonBundle;
			decode2 = isCommonUtf8;
			break;
		};

		
		//now actually perform the search. Check the first bundle. If it's not there, then move onto
		//the second
		String result = null;		
		if (b1 != null) {
			// doPlatformBundleSearch prefers the suffixed key, e.g. "title.win" before "title" on
			// Windows, and decoding applies to whichever value it found.
			result = doPlatformBundleSearch(b1, key);
			if (decode1) {
				result = UTF8Encoder.convertUtf8ToUnicode(result);
			}
		}

		//if we did not find it in the first bundle
		if (result == null && b2 != null) {
			// This is reached only when the first bundle is absent or lacks the key, and the value
			// found is decoded with this bundle's own flag.
			result = doPlatformBundleSearch(b2, key);
			if (decode2) {
				result = UTF8Encoder.convertUtf8ToUnicode(result);
			}
		}

		return result;
	}
	
	public String getStringForKey(String key, String arg, int searchCmd) {
		String value = getStringForKey(key, searchCmd);
	
		if (value != null) {
			// quoteReplacement makes dollar signs and backslashes in arg literal text instead of
			// group references.
			value = value.replaceAll("%1", Matcher.quoteReplacement(arg));
		} 
		
		return value;
	}

	public String getStringForKey(String key, String arg) {
		return getStringForKey(key, arg, SEARCH_PREFER_LOCALIZED);
	}
	
	public String getStringForKey(String name, String[] arg, int searchCmd){
		
		String value = getStringForKey(name, searchCmd);

		if (value != null){
			// Each placeholder is replaced once, in one pass, so %1 leaves %10 alone and inserted text is kept.
			Matcher m = Pattern.compile("%(\\d+)").matcher(value);
			StringBuffer sb = new StringBuffer();
			while (m.find()){
				String replacement = m.group();
				// Placeholders are numbered from 1: "%2 of %1" with {"a","b"} gives "b of a", and
				// a number with no matching argument, such as %3 here, stays as written.
				for (int i=0; i<arg.length; i++){
					if (m.group().equals("%" + (i+1))) replacement = arg[i];
				}
				m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
			}
			m.appendTail(sb);
			value = sb.toString();
		} 
		
		return value;
	}

	public String getStringForKey(String name, String[] arg){
		return getStringForKey(name, arg, SEARCH_PREFER_LOCALIZED);
	}

	
	public int getIntForKey(String name) {
		return getIntForKey(name, -1);
	}

	public double getDoubleForKey(String name) {
		return getDoubleForKey(name, -1);
	}

	public int getIntForKey(String name, int defaultInt) {
		int returnVal = defaultInt;
		String value = getStringForKey(name);
		if (value != null) {
			try {
				// The one-argument form passes -1 as the default; text that does not parse, e.g.
				// "12px", also returns the default.
				returnVal = Integer.valueOf(value).intValue();
			}
			catch(NumberFormatException nfe) {
				returnVal = defaultInt;
			}
		}
		return returnVal;
	}

	public double getDoubleForKey(String name, double defaultDouble) {
		double returnVal = defaultDouble;
		String value = getStringForKey(name);
		if (value != null) {
			try {
				returnVal = Double.valueOf(value).doubleValue();
			}
			catch(NumberFormatException nfe) {
				returnVal = defaultDouble;
			}
		}
		return returnVal;
	}

	
	public boolean getBooleanForKey(String name) {
		return getBooleanForKey(name, false);
	}

	public boolean getBooleanForKey(String name, boolean defaultBool) {
		boolean returnVal = defaultBool;
		String value = getStringForKey(name);
		if (value != null) {
			// Boolean.valueOf is true only for "true" in any case, so a present value such as
			// "yes" gives false even when the default is true.
			returnVal = Boolean.valueOf(value).booleanValue();
		}
		return returnVal;
	}


	public boolean instantiateClasses(HashMap classMap) {
		boolean loadOkay = true;

		// Both entries are read from the common bundle first; if either is missing, nothing is
		// created and the method returns false.
		String packageName = getStringForKey(WmiResourcePackage.RESOURCE_PACKAGE_KEY, SEARCH_PREFER_COMMON);
		String classList = getStringForKey(WmiResourcePackage.RESOURCE_CLASS_LIST_KEY, SEARCH_PREFER_COMMON);
		if (packageName != null && classList != null) {
			// Entries are separated by one or more spaces. An entry of the form Name is created by
			// reflection with its no-argument constructor. An entry of the form Name:command is
			// wrapped in a WmiCommandProxy, which is given the command name and this package.
			String[] classNames = classList.split("  *");
			for (int i = 0; i < classNames.length; i++) {
				String[] pair = classNames[i].split(":");
				assert(pair.length == 1 || pair.length == 2);
				assert(pair[0].length( ) > 0) : "this should be <class>:<command name> but isn't: " + classNames[i] + " index " + i + " from [" + classList + "]";
									 
				// For example, package "a.b" with classes "Foo Bar:save" gives the keys "a.b.Foo",
				// holding a new instance, and "a.b.Bar", holding a proxy for command "save".
				String className = packageName + "." + pair[0];
				try {
					Object obj  = null;
					if( pair.length == 1 ) {
						Class cls = Class.forName(className.trim( ));
						
						obj = cls.newInstance();
					}
					else {
						assert( pair[1].length( ) > 0 );
						String commandName = pair[1];
						obj = new WmiCommandProxy( commandName, className, this );
					}
					
					if (classMap != null) {
						// The map key is the untrimmed class name; with a null map the objects are
						// still created but not kept.
						classMap.put(className, obj);
					}
				}
				catch (Exception exc) {
					// A failing entry is logged and makes the result false, but the remaining
					// entries are still processed.
					loadOkay = false;
					WmiErrorLog.log(exc);
				}
			}
		}
		else {
			loadOkay = false;
		}

		return loadOkay;
	}
	
	public boolean instantiateClasses( ) {
		return instantiateClasses(null);
	}



	/**
	 * After release every lookup returns null, since getStringForKey skips both null bundles.
	 */
	public void release() {
		commonBundle = null;
		localizedBundle = null;
	}

	
	/**
	 * For example, key "menu" on a Mac tries "menu.mac" and then "menu" in this one bundle; the
	 * other bundle is consulted only afterwards by getStringForKey.
	 */
	protected String doPlatformBundleSearch(ResourceBundle bndl, String key) {
		String result = null;
	
		//Attempt to search for the platform specific extension first.
		result = doBundleSearch(bndl, key + platformSuffix);

		//failed to find the platform specific extension. Search for the original key
		if (result == null) {
			result = doBundleSearch(bndl, key);
		}
		
		return result;
	}
	
	
	/**
	 * @param bndl the resource bundle to search
	 * @param key the key to search for
	 * @return the value or null if not present
	 */
	protected String doBundleSearch(ResourceBundle bndl, String key) {
		String keyValue = null;
		
		if (bndl != null) {
			try {
				keyValue = bndl.getString(key);
			}
			catch (MissingResourceException mre) {
				keyValue = null;
			}
		}
		
		return keyValue;
	}

	
	/**
	 * getResourcePackage creates this only when DEBUG is true. Besides the usual bundles, it keeps
	 * the bundle name and an English localized bundle loaded apart from the display locale.
	 */
	private static class WmiDebugResourcePackage extends WmiResourcePackage {
		private String name = null;
        private ResourceBundle englishBundle = null;
        
		protected WmiDebugResourcePackage(String bundleName) {
			super(bundleName);

			name = bundleName;
			
            try {
                englishBundle = ResourceBundle.getBundle(bundleName + LOCALIZED_FILE_NAME_SUFFIX, Locale.ENGLISH);
            } catch (MissingResourceException mre) {
            	englishBundle = null;
            }
		}
		
		/**
		 * This reads the English bundle directly, so unlike getStringForKey it tries no platform
		 * suffix and does no UTF-8 decoding; a missing bundle or key gives null.
		 */
		public String getEnglishLocalizedString(String key){
			String english = null;

	         
	         if (englishBundle != null){
	         	try {
	         		english = englishBundle.getString(key);
	         	}
	         	catch (MissingResourceException mre){
	         		english = null;
	         	}
	         }
	        
	        return english;
		}
		
		public String getPackageName(){
			return name;
		}
	}	
}
