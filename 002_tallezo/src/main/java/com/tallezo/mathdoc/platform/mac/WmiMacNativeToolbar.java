package com.tallezo.mathdoc.platform.mac;

import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.StringTools;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a means to create a native toolbar item for
 * Mac OS X. The toolbar contains one or more toolbar buttons. The icon for
 * these buttons is loaded from a set of the icon files.
 *
 */
public class WmiMacNativeToolbar extends WmiMacNativeUIProxy {
	
	/**
	 * Constant value to display text-only for the Toolbar. 
	 */
	public final static int TOOLBAR_TEXT_ONLY = 1;
	/**
	 * Constant value to display icon-only for the Toolbar.
	 */
	public final static int TOOLBAR_ICON_ONLY = 2;
	/**
	 * Constant value to display icon with text below for the Toolbar.
	 */
	public final static int TOOLBAR_TEXT_AND_ICON = 3;
	/**
	 * Constant value to display small icons-only for the Toolbar.
	 */
	public final static int TOOLBAR_SMALL_ICONS = 4;

	/**
	 * Identifier for a space item in the toolbar.
	 */
	public final static String TOOLBAR_SPACE_ID = "__space";
	/**
	 * Identifier for a flexible space item in the toolbar.
	 */
	public final static String TOOLBAR_FLEXIBLE_SPACE_ID = "__flex_space";
	/**
	 * Identifier for the customize item in the toolbar.
	 */
	public final static String TOOLBAR_CUSTOMIZE_ID = "__customize";

	// The toolbar identifier
	private String id;
	// The string array of toolbar items by name
	private String[] items;

	
	/**
	 * Constructs a Mac OS_specific <code>WmiMacNativeToolbar</code>
	 * instance using the parent <code>Component</code> whose top-level
	 * parent provides the <code>Window</code> on which the toolbar is
	 * displayed. The <code>ToolbarListener</code> 
	 * provides this toolbar the method for callbacks as
	 * a handler to actions being performed by a toolbar button.
	 * @param id String toolbar identifier.
	 * @param c The <code>Component</code> for which the toolbar is to be
	 *   displayed.
	 * @param commands String array of command names by which the toolbar
	 *   should contain. Entries equal to "-" are not looked up as commands.
	 * @param visible unused.
	 * @param displayState unused.
	 * @param listener The <code>ToolbarListener</code> instance that acts
	 *   as a handler for any button-generated actions by the toolbar.
	 */
	public WmiMacNativeToolbar(
			String id, Component c, 
			String[] commands, boolean visible,
			int displayState, ToolbarListener listener)
	{
		// The id and items must be set before buildToolbar reads them, and the listener is added
		// only after the native toolbar exists.
		super(c);
		this.id = id;
		this.items = commands; 

		buildToolbar();
		addListener(listener);
	}

	
	/**
	 * Collects the icon data, localized names and tooltips for each
	 * toolbar command and creates the native toolbar from them.
	 * Icon data is read from the command's resource directory.
	 */
	private void buildToolbar(){
		// commands must be non-null with no null entries; otherwise length or equals throws
		// NullPointerException.
		final int commandCount = items.length;
		String localizedNames[] = new String[commandCount];
		String localizedTooltips[] = new String[commandCount];
		// The three arrays are parallel to items; entries for "-" separators and unknown commands
		// stay null.
		byte[][] imageDataArray = new byte[commandCount][];

		// One shared 2048-byte buffer is reused as the read chunk for every icon; the full icon
		// data is collected separately.
		byte[] buffy = new byte[2048];
		
		for (int i = 0; i < commandCount; i++) {
			String commandName = items[i];
			if (!commandName.equals("-")) { //$NON-NLS-1$
				WmiCommand command = WmiCommand.getCommandProxy(commandName);
				if (command == null) {
					System.err.println("command not found:" + commandName);
				} else {
					int bytesRead = 0;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					InputStream is = null;
					try {
						String imageResourceBasename = command.getResource(WmiCommand.ICON_KEY);
						String imageResourcePath = 
							command.getResourceDirectory() + '/' +
							WmiToolBarButton.getIconName(imageResourceBasename, WmiCommand.ICON_SIZE_LARGE, -1, true);
						is = ResourceLoader.getResourceAsStream(imageResourcePath);
						// Reading continues in buffer-sized chunks until the end of the stream.
						int n;
						while ((n = is.read(buffy)) != -1) {
							bos.write(buffy, 0, n);
							bytesRead += n;
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// With no bytes read the image entry stays null, and the command is still
					// given a name and tooltip.
					if (bytesRead > 0) {
						imageDataArray[i] = bos.toByteArray();
					}

					// Name lookup falls back from TOOLBAR_ITEM_KEY to MENU_ITEM_KEY and then to the raw
					// command name. A trailing "..." is dropped, e.g. "Open..." becomes "Open".
					localizedNames[i] = command.getResource(WmiCommand.TOOLBAR_ITEM_KEY);
					if (localizedNames[i] == null) {
						localizedNames[i] = command.getResource(WmiCommand.MENU_ITEM_KEY);
					}
					if (localizedNames[i] != null) {
						localizedNames[i] = StringTools.removeTilde(localizedNames[i]);
						if (localizedNames[i].endsWith("...")) { //$NON-NLS-1$
							localizedNames[i] = localizedNames[i].substring(0, localizedNames[i].length() - 3);
						}
					} else {
						localizedNames[i] = commandName;
					}

					// The tooltip is passed to the native side as is and may be null.
					localizedTooltips[i] = command.getResource(WmiCommand.TOOLTIP_KEY);
				}
			}
		}
		
		createNativeToolbar(id, items, localizedNames, localizedTooltips, imageDataArray);
	}

	
	private native void createNativeToolbar(
			String id, String[] items, String[] localizedNames,
			String[] localizedTooltips, byte[][] imageDataArray);

	// For receiving notifications from the native components,
	// such as when a button is pressed
	private native void addListener ( ToolbarListener listener );
	
	/**
	 * Sets whether the tooltips for the toolbar items are enabled.
	 * @param enabled If <code>true</code> then this toolbar will
	 *   display tooltips.
	 */
	public native void setTooltipsEnabled(boolean enabled);
	
	/**
	 * Sets whether the named toolbar item is enabled (<code>true</code>)
	 * or disabled (<code>false</code>).
	 * @param itemId The toolbar item name.
	 * @param enabled If <code>true</code> then the item should be enabled
	 *   for the toolbar, if <code>false</code> then this item should be
	 *   disabled.
	 */
	public native void setEnabled(String itemId, boolean enabled);

	/**
	 * Sets the visible appearance for the toolbar items. The display
	 * state specifies whether the toolbar is to be displayed as an
	 * icon-only, text-only, or text-and-icon toolbar.
	 * @param displayState The state in which the toolbar is to display
	 *   its items, one of the <code>TOOLBAR_*</code> display constants
	 *   of this class.
	 */
	public native void setDisplayState(int displayState);

	/**
	 * Retrieves the current display state currently used by the
	 * toolbar at the time this method is invoked.
	 * @return The <code>displayState</code> with which the toolbar is
	 *   currently configured, one of the <code>TOOLBAR_*</code> display
	 *   constants of this class.
	 */
	public native int getDisplayState();

	/**
	 * Controls the display state of the toolbar to specify whether
	 * it should be visible. When <code>true</code> the toolbar is made
	 * visible.  When <code>false</code> the toolbar is made invisible.
	 * @param b Boolean value indicating the visibility as <code>true</code>
	 *   for toolbar that is to be made visible. When <code>false</code>
	 *   the toolbar is made invisible.
	 * @see #isVisible()
	 */
	public native void setVisible(boolean b);


	/**
	 * Retrieves the current display visibility state of the
	 * toolbar. When <code>false</code> the toolbar is invisible
	 * and when <code>true</code> the toolbar is visible.
	 * @return The current visibility display state for this 
	 *   toolbar.
	 */
	public native boolean isVisible();

	
	/** 
	 * Restores the button ordering and item configuration for this
	 * toolbar using the set of commands provided.
	 * @param commands Set of command name Strings.
	 */
	public native void setConfiguration(String[] commands);

	
	/**
	 * Retrieves the current toolbar configuration so that it may be
	 * restored later.
	 * @return String array containing the set of item IDs currently
	 *   displayed in the toolbar.
	 */
	public native String[] getConfiguration();

	
	/**
	 * Interface proxy for toolbar handlers.  This is used primarily
	 * for marshaling actionPerformed commands to the environment.
	 */
	public interface ToolbarListener {
		/**
		 * Handles an action being performed by a toolbar button.
		 * @param param The value of the item performing the action.
		 */
		public void actionPerformed(String param);
	}
}
