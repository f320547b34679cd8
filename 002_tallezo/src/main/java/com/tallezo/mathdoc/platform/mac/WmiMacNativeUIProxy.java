package com.tallezo.mathdoc.platform.mac;

import com.tallezo.util.RuntimePlatform;

import java.awt.Component;

/**
 * This class abstracts and stores the native Mac UI elements
 * setup. 
 *
 */
public abstract class WmiMacNativeUIProxy {
	
	/**
	 * Stays false on non-Mac platforms and whenever loading fails, so native methods in subclasses
	 * must not be called then.
	 */
	private static boolean libLoaded = false;
	
	static {
		if (RuntimePlatform.isMac()) {
			// Load the MacUI library which provides the
			// native methods.
			try {
				System.loadLibrary("MacUI");
				libLoaded = true;
			} catch (Throwable t) {
				libLoaded = false;
			}
		}
	}


	public static boolean isMacNativeUILibraryAvailable() {
		return libLoaded;
	}
	
	
	// A component whose frame will house the native Mac OS X component
	protected Component component;

	
	// Stores the component for use by the native methods
	protected WmiMacNativeUIProxy(Component c) {
		component = c;
	}
}
