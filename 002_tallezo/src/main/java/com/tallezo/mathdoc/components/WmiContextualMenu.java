package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiMenu;

/**
 * A context menu allows a user to easily retrieve and edit information
 * about a selected piece of a document 
 */
public class WmiContextualMenu extends WmiMenu {
	protected String imageResourcePath = null;
	protected boolean extendedPalette = false;	
	/**
	 * Menus created without XML keep an empty string rather than null.
	 */
	protected String menuXML = "";

	/**
	 * WmiContextualMenu constructor.
	 * @param menuKey
	 *      The key into the resource file to identify the menu.
	 * @param resources
	 *      The resources file containing the text resources for the menu and 
	 * menu items.
	 */
	public WmiContextualMenu(String menuKey, String resources) {
		this(menuKey, resources,"");
	}
		
	/**
	 * WmiContextualMenu constructor.
	 * @param key
	 *      The key into the resource file to identify the menu.
	 * @param menuResources
	 *      The resources file containing the text resources for the menu and 
	 * menu items.
	 * @param imageResources
	 *      The resource file containing the image identifiers for the menu and 
	 * menu items.
	 */
	public WmiContextualMenu(String key, String menuResources, String imageResources) {
		super(key, menuResources);
		imageResourcePath = imageResources;
	}
	
	public WmiContextualMenu(String key, String menuResources, String imageResources, boolean extendedPalette, String menuXML) {
		super(key, menuResources);
		this.imageResourcePath = imageResources;
		this.extendedPalette = extendedPalette;
		this.menuXML = menuXML;
	}

	/**
	 * Returns the trimmed value of the key menuKey + ".model" from the menu resources, or null if
	 * there is none.
	 */
	public String getModelTagString() {
		String answer = getMenuResourceBundle().getStringForKey(menuKey + ".model");
		if (answer != null) {
			answer = answer.trim();
		}
		return answer;
	}
	
	
	/**
	 * Every call returns a new instance built from the same key, resource paths, palette flag and
	 * XML. Nothing else on this instance is carried over, so merging never adds this instance
	 * itself to a root menu.
	 */
	public WmiContextualMenu copyMenu(){
		return new WmiContextualMenu(menuKey, menuResourcePath , this.imageResourcePath, this.extendedPalette, this.menuXML);
	}

}
