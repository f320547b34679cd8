package com.tallezo.mathdoc.platform.mac;

import java.awt.Component;

/**
 * This class provides a means to manage the Title Bar icon for Mac
 * OS windows.
 *
 */
public class WmiMacNativeTitleBarIcon extends WmiMacNativeUIProxy {
	
	private String title;
	
	
	/**
	 * Constructor that instantiates a TitleBarIcon using
	 * the parent container for which the Title Bar icon is to be
	 * added.
	 * @param c The JComponent for which the Title Bar icon is to be
	 * 	added to. Typically this would be the top-level container.
	 */
	public WmiMacNativeTitleBarIcon(Component c) {
		super(c);
		// Starting from an empty title means a first call with null or "" makes no native call.
		title = "";
	}

	
	/**
	 * Updates the title bar icon using the filename provided.
	 * The native icon is only updated when the filename differs
	 * from the one last passed in.
	 * @param filename The name of the file to associate with this
	 * 		title bar icon. A <code>null</code> filename is treated
	 * 		as an empty one.
	 */
	public void updateFilename(String filename) {
		if (filename == null) {
			filename = "";
		}
		// The native proxy icon is updated only when the name actually changes.
		if (!title.equals(filename)) {
			title = filename;
			updateIconProxy(component, title);
		}
	}

	
	// Sets the title bar proxy icon of the component's window
	// for the given filename.
	private static native void updateIconProxy(Component component, String title);
}
