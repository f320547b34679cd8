package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This class is the base Worksheet menu class. It is associated with a 
 * JPopupMenu that has a corresponding root key, used to load menu strings from
 * a resource bundle.
 */ 
public class WmiMenu extends JMenu implements Cloneable{

	public final static String LIST_DELIMITER = " ";
   public final static String ITEM_DELIMITER = ".";
   public final static String SEPERATOR_TOKEN = "-";

   /**
    * Set once by the static block to "<platform>_<locale>" and appended to builder class names in
    * getMenuBuilder.
    */
   protected static String MENU_BUILDER_SUFFIX;

   /** The root string key for accessing the menu as a string list
     */
    protected String menuKey = null;

    // accessor method for the menu resource bundle
    private WmiResourcePackage menuResourceBundle = null;
    /**
     * Loaded on first use, so menuResourcePath must be set (by initialize) before any lookup. The
     * package is then cached even if the path changes later.
     */
    protected WmiResourcePackage getMenuResourceBundle() {
        if (menuResourceBundle == null) {
            menuResourceBundle = WmiResourcePackage.getResourcePackage(menuResourcePath);
        }
        return menuResourceBundle;
    }

    /** The resource path for the menu 
     */
    protected String menuResourcePath = null;
    /**
     * Maps each JMenuItem made by createMenuItem to its WmiCommand, for getCommandForItem.
     */
    private HashMap commandMap;

    static {
      if (RuntimePlatform.isMac()) {
         MENU_BUILDER_SUFFIX = "Mac";
      } else if (RuntimePlatform.isUnix()) {
         MENU_BUILDER_SUFFIX = "Unix";
      } else {
         MENU_BUILDER_SUFFIX="Win";
      }
      Locale locale=RuntimeLocale.getDisplayLocale();
      // For example "Win" with locale en_US gives "Win_en_US".
      MENU_BUILDER_SUFFIX=MENU_BUILDER_SUFFIX+"_"+locale.toString();
    }

    
    /**
     * Constructor
     *
     * Use this constructor if the command items are to be specified as
     * properties from the passed in file.
     */
    
    public WmiMenu(String key, String resources){
    	// Placeholder label. initialize replaces it only when the bundle gives a name for the key.
    	super("<>");
        this.fixMenuUI();
		commandMap = new HashMap();       
		this.initialize(key, resources);
    }
    
    public WmiMenu() {
        super("<>");
        this.fixMenuUI();
        this.commandMap = new HashMap();
    }

    /**
     * On Windows, the menu is only painted opaque while the mouse is over it
     * or while it is selected.
     */
    
    private void fixMenuUI()
    {
    	if(RuntimePlatform.isWindows())  
    	{
    		// Transparent until the mouse enters; the listener below switches opacity on hover.
    		this.setOpaque(false);
    		this.addMouseListener(new MouseAdapter() 
    		{
    			public void mouseEntered(MouseEvent e) {
    				setOpaque(true);
    			}

    			public void mouseExited(MouseEvent e) {
    				// On exit the menu stays opaque only while it is selected, that is while its
    				// popup is open.
    				setOpaque(WmiMenu.this.isSelected());
    			}
    		});

            
            // Use a 12 point menu font for Simplified Chinese.
            
            if(RuntimeLocale.isSimplifiedChinese()){
            	
            	Font f = this.getFont();
            	this.setFont(f.deriveFont(12f));
            }
    	}
    }
    /**
     * This method initializes a menu for a particular command menu
     * resource bundle.
     *
     * @param key  the string key to access items in the
     * resource bundle.
     * @param resources the resource path for the menu
     */ 
    public void initialize(String key, String resources)
	{
    	// The key is kept even when resources is null or empty. In that case no bundle path is set
    	// and the label stays "<>".
    	this.menuKey = key;
		if (resources != null && resources.length() > 0)
		{
		    this.menuResourcePath = resources;
            
			String localizedName = this.getItemNameForKey(menuKey);
			if (localizedName != null)
			{
				// The mnemonic is read before the tilde is removed. Any result other than exactly
				// one character is ignored.
				String mnemonic = WmiComponentUtil.getMnemonic(localizedName);
				localizedName = StringTools.removeTilde(localizedName);
				this.setText(localizedName);
				if(mnemonic != null && mnemonic.length() ==1)
				{
					this.setMnemonic(mnemonic.charAt(0));
				}
			}
		}
	}
	
	
	/**
	 * With a command, the item comes from cmd.createMenuItem and only its font and text are
	 * adjusted here. Without one, a disabled item showing name is added as a placeholder.
	 */
	protected static void addItemToMenu(String name, WmiCommand cmd, JMenu menu)
	{
		JMenuItem item = null;
		
		if ( cmd != null )
		{
			item = cmd.createMenuItem(menu);

			if ( item != null )
			{
				// The font is chosen to cover the characters of name first, so the text mapping
				// below uses that font.
				item.setFont( WmiFontResolver.getFontForCharacter( name,item.getFont() ));
				item.setText( WmiFontResolver.mapCharactersForFont( name, item.getFont(), 100 ));
			}
		}
		else
		{
			item = new JMenuItem(name);
            item.setEnabled(false);
			menu.add(item);
		}
	}
	
	
	/**
	 * This is a generic builder for creating menus from string properties
	 *
	 */
	protected static void buildMenu(String name, WmiMenu destMenu)
	{
        // "<name>.menu" holds the child tokens, split on whitespace; "-" adds a separator. A null
        // list or a null popup leaves the menu unchanged.
        String itemString = destMenu.getMenuElementKeys(name);
        JPopupMenu destPopup = destMenu.getPopupMenu();
		StringTokenizer tokens;
		String curToken;
		
		if ( itemString == null || destPopup == null)
		{
			return;
		}
		
		tokens = new StringTokenizer( itemString );
		
		while ( tokens.hasMoreTokens() )
		{
			curToken = tokens.nextToken();
			if ( curToken.equals( SEPERATOR_TOKEN ))
			{
				destPopup.addSeparator();
			}
			else
			{
				// A child with its own ".menu" entry becomes a submenu built recursively; any
				// other child is a leaf.
				String subName = name + ITEM_DELIMITER + curToken;
				String subKeys = destMenu.getMenuElementKeys(subName);

				if (subKeys != null)
				{	//	this item is not a leaf node
					destPopup.add(destMenu.createMenuForItem(subName));
				}
				else
				{	//	this item is a leaf node
					WmiCommand cmd = null;
					// A proxy entry in the bundle wins over the command registered as
					// "<name>.<token>".
					cmd = destMenu.getProxyCommand(name, curToken);
					if (cmd == null){
						cmd = destMenu.getCommand(name, curToken);
					}
					// createMenuItem skips a null command, so a leaf with no command adds no item.
					destMenu.createMenuItem(cmd, destMenu);
				}
			}
		}	
	}
	
	/**
	 * This a generic creator method for Java menus.
	 *
	 *
	 */
	protected static JMenu getSubMenu(String treeString, HashMap map)
	{
		// Menus are cached by full dotted path, so each path yields one JMenu. For "A.B.C", "C" is
		// created, then "B" under "A" if they are absent, and each new menu is added to its
		// parent. A path with no dot, or one starting with a dot, becomes an unattached root.
		JMenu theMenu = (JMenu)map.get(treeString);
		if (theMenu == null)
		{
			int idx = treeString.lastIndexOf(ITEM_DELIMITER);
			if (idx <= 0)
			{
				theMenu = new JMenu(treeString);
				map.put(treeString, theMenu);
			}
			else
			{
				String menuString = treeString.substring(idx+1);
				String parentString = treeString.substring(0, idx);
				theMenu = new JMenu(menuString);
		
				map.put(treeString, theMenu);
				JMenu parentMenu = WmiMenu.getSubMenu(parentString, map);
				if (parentMenu != null)
				{
					parentMenu.add(theMenu);
				}
            }
			
		}

		return theMenu;		
	}
	
	public static ActionEvent createDefaultEvent(JMenuItem item, ActionEvent originalEvent){

		// The new event keeps the original time and modifiers, but its source is the item.
		String actionCommand = originalEvent.getActionCommand();
		
		// If the original event carries no action command, fall back to the
		// action command of the menu item. The new event has the menu item as
		// its source.
		if(actionCommand == null)
		{
			actionCommand = item.getActionCommand();
		}
		
		ActionEvent newevent = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, 
				actionCommand, originalEvent.getWhen(), originalEvent.getModifiers());
		return newevent;
	}
		
	/**
	 * This method will create an ActionEvent that can be handled by WmiCommands
	 *
	 * @param originalEvent a version of the ActionEvent generated by the
	 * JMenuItem. We pass this in so we can override that event, if necessary,
	 * since we need the ActionEvent instance to have a valid action command
	 * string.
	 */


	public ActionEvent createEvent(JMenuItem item, ActionEvent originalEvent)
	{

		return WmiMenu.createDefaultEvent(item, originalEvent);
	}
	

	/**
	 * This method will return a WmiCommand instance that can execute the action
	 * for the menu item.
	 *
	 * @param parentName the key of the parent menu
	 * @param item the key of the menu item
	 */
	protected WmiCommand getCommand(String parentName, String item)
	{
		// Commands are registered under "<parent>.<item>".
		return WmiCommand.getCommandInstance(parentName + ITEM_DELIMITER + item);
	}

	
	
	/** 
	 *	Accessor method for menu's item name for key.
	 */ 
	public String getItemNameForKey(String key)
    {
        WmiResourcePackage resPak = getMenuResourceBundle();
        // The name is stored under "<key>.menuitem" and may carry a tilde marking the mnemonic.
		return resPak.getStringForKey(key + ".menuitem");
	}

	
	/** 
	 *	Accessor method for the menu's elements. 
	 *
	 */ 
	public String getMenuElementKeys(String menu)
	{
        String items = this.getMenuResourceBundle().getStringForKey(menu + ".menu");
		return items;
	}
	

	/**
	 * Returns the name of the command proxied by the given menu item, as
	 * defined in the resource bundle.
	 *
	 * @param parentName the fully qualified item name. This is used to find
	 * the command proxied by the command local to this resource bundle.
	 */
	protected String getProxiedCommandForKey(String parentName){
		WmiResourcePackage resPak = getMenuResourceBundle();
		String proxyCmd = resPak.getStringForKey(parentName+".proxy");
		return proxyCmd;
	}
	
	/**
	 * Returns the fully qualified proxied command for the given menu item,
	 * given in the form of <class>:<command name> or <class>.
	 *
	 */
	protected String getFullyQualifiedProxiedCommandForKey(String parentName){
		WmiResourcePackage resPak = getMenuResourceBundle();
		String fullyQualifiedProxiedCommandName = resPak.getStringForKey(parentName+".fullyQualifiedProxy");
		return fullyQualifiedProxiedCommandName;
	}

	/**
	 * Creates a proxy command for a command given in the form of
	 * <class>:<command name>, or in the form of <class> where the class is
	 * a WmiCommandProxy subclass.
	 *
	 */
	protected WmiCommandProxy createProxiedCommandForFullyQualifiedKey(String fullyQualifiedCommandName){
		// "Class:command" builds a WmiCommandProxy. A bare "Class" is instantiated by its no-arg
		// constructor and must itself be a WmiCommandProxy. Reflection failures are logged and
		// give null, but an instance of another type fails the cast at the return with
		// ClassCastException.
		String[] pair = fullyQualifiedCommandName.split(":");
		assert((pair.length == 1) || (pair.length == 2));
		assert(pair[0].length() > 0) : "this should be <class>:<command name> but isn't: " + fullyQualifiedCommandName;

		Object obj = null;
		
		try{

			if(pair.length == 1){
				Class cls = Class.forName( pair[0].trim() );
				obj = cls.newInstance();
			}else{
				assert(pair[1].length() > 0);
				String commandName = pair[1]; 
				obj = new WmiCommandProxy(commandName, pair[0], this.menuResourceBundle);
			}

		}catch(Exception exc){
				WmiErrorLog.log(exc);
		}

		return (WmiCommandProxy) obj;

	}

	protected WmiCommand getProxyCommand(String parentName, String menuName){
		WmiCommand proxyCmd = null;

		// ".proxy" names a registered proxy and is tried first. ".fullyQualifiedProxy" is
		// consulted only when that yields no command.
		String proxy = getProxiedCommandForKey(parentName + "." + menuName);
		if(proxy != null){
			proxyCmd =  WmiCommand.getCommandProxy(proxy);
		}

		if(proxyCmd == null){

			proxy = getFullyQualifiedProxiedCommandForKey(parentName + "." + menuName);
			if(proxy != null){
				proxyCmd = createProxiedCommandForFullyQualifiedKey(proxy);
			}
		}


		return proxyCmd;
	}
	
	/**
	 * This method creates a menu when the menu is nested for
	 * the first time.
	 * 
	 * @param menuKey the key for the current menu as defined
	 * in the resource bundle.
	 */
	protected JMenu createMenuForItem(String menuKey){
		// Each nested submenu is a new WmiMenu on the same resource path, built from the bundle
		// right away.
		WmiMenu newMenu = new WmiMenu(menuKey, menuResourcePath);
		newMenu.buildMenu();
		return newMenu;
	}
	
	
	/**
	 * This method will create the JMenuItem for the WmiCommand in the given
	 * menu and record the command for the created item.
	 *
	 * @param cmd the command object
	 * @param destMenu the menu to which the menu item is to be added
	 */
	protected void createMenuItem(WmiCommand cmd, JMenu destMenu)
	{
		if (cmd != null && destMenu != null)
		{
			JMenuItem cmdItem = cmd.createMenuItem(destMenu);
			if (cmdItem != null)
			{
				commandMap.put(cmdItem, cmd);
			}
		}
	}
	
	/**
	 * This method will return the WmiCommand instance associated with 
	 * the given menu item.
	 *
	 * @param item a JMenuItem instance
	 */
	protected WmiCommand getCommandForItem(JMenuItem item){
		return (WmiCommand) commandMap.get(item);
	}
	
	/**
	 * Returns the menu item that is specified by the given key
	 */
	protected JMenuItem getMenuItemForKey(String key){
		// Matches by localized label, so it finds the first item whose text equals the bundle
		// name. It returns null when the key has no name.
		String targetName = getItemNameForKey(key);
		return getMenuItemForName(targetName);
	}

	/**
	 * Returns the JMenuItem instance with the given name (label). If there is
	 * no match found, this method returns null.
	 */
	protected JMenuItem getMenuItemForName(final String targetName){
		JMenuItem foundItem = null;


		if(targetName != null){
			int totalItems = this.getItemCount();
			// getItem returns null for separators and other non-item children, so they are
			// skipped.
			for(int item = 0; item < totalItems; item++){
				JMenuItem candidate = this.getItem(item);
				if(candidate != null){
					String itemLabel = candidate.getText();
					if(itemLabel != null && itemLabel.equals(targetName)){
						foundItem = candidate;
						return foundItem;
					}
				}
			}
		}
		
		return foundItem;
	}
    
    
    /**
     * Applies JPopupMenu's default lightweight popup setting to the given
     * popup and, recursively, to the popups of all its submenus.
     */
    protected void setLightweightPopupEnabled(JPopupMenu popup){        	
        // Run on every getPopupMenu call, so submenus added later also take the current default.
        boolean lwpe = JPopupMenu.getDefaultLightWeightPopupEnabled();
        popup.setLightWeightPopupEnabled(lwpe);
        Component comp = null;
        for (int i = 0; i < popup.getComponentCount(); i++){
            comp = popup.getComponent(i);	
            if(comp instanceof JMenu){
                setLightweightPopupEnabled(((JMenu)comp).getPopupMenu());
            }
        }    	
    }
    
    /**
     * Looks up a platform and locale specific menu builder class for the
     * given key. Returns null if no such builder can be created.
     */
    protected WmiMenuBuilder getMenuBuilder(String key)
    {
        // For example key "File" on Windows with locale en_US loads
        // com.tallezo.wksload.FileMenuWin_en_US. Any failure, including a class of the wrong
        // type, leaves the result null.
        String name = "com.tallezo.wksload." + key + "Menu" + MENU_BUILDER_SUFFIX;
        WmiMenuBuilder menuBuilder = null;
        try
        {
            Class c = Class.forName(name);
            menuBuilder = (WmiMenuBuilder) c.newInstance();
        }
        catch (Exception e)
        {
            // no builder available; the caller falls back to the resource bundle
        }
        return menuBuilder;
    }
    
    /**
     * Builds the menu with the given builder, or from the resource bundle
     * if the builder is null.
     */
    protected void buildMenu(WmiMenuBuilder builder)
    {
        if (builder != null)
        {
            builder.buildMenu(this);
        }
        else
        {
            buildMenu();
        }
    }
    
    /** 
	 * This method reads the menu items and sub menus recursively, 
	 * building the correct menu structure for this particular menu
	 * object.
	 *
	 */
    protected void buildMenu()
    {
       WmiMenu.buildMenu(this.menuKey, this);
    }
    

	/**
	 * This method builds a menu structure, given a list of fully qualified
	 * (i.e., fully-dot-ted) string names as its first parameter. The second
	 * parameter is an array of corresponding commands. If this parameter is
	 * <CODE>null</CODE>, then the command proxy registered for each name is
	 * used.
	 */
	protected void buildMenuFromStringArray(String[] names, WmiCommand[] commands, String root, JMenu destMenu){
		// When given, commands must be index-aligned with names and at least as long.
		if(destMenu == null){
			destMenu = this;
		}

		String menuRoot = root;
		// With no root given, the root is the first dotted token of the first non-separator name.
		// For "Edit.Find.Next" it is "Edit".
		if(menuRoot == null){
			// take the root from the first element that is not a separator;
			// the root is its first dot-separated token.
			int key = -1;
			for(int i=0; i<names.length; i++){
				if(!names[i].equals(WmiMenu.SEPERATOR_TOKEN)){
					key = i;
					break;
				}
			}

			if(key >= 0){
				int index = names[key].indexOf(WmiMenu.ITEM_DELIMITER);
				if(index >= 0){
					menuRoot = names[key].substring(0,index);
				}
			}
		}
		
		HashMap menuMap = new HashMap();
		// Registering destMenu under the root makes getSubMenu hang first-level submenus on it and
		// stop there.
		menuMap.put(menuRoot, destMenu);
		
		for(int i=0; i<names.length; i++){
			
			if(names[i].equals(WmiMenu.SEPERATOR_TOKEN)){
				// Separators always go to destMenu, even when neighbouring entries land in a
				// submenu.
				destMenu.addSeparator();
			}else{
				// see if we need to use a command "proxy"
				WmiCommand itemCmd = (commands != null) ? commands[i] : WmiCommand.getCommandProxy(names[i]);
	
				String curEntry = names[i];
	
				if(curEntry.length() <= 0){
					continue;
				}
	
				// Entries outside the root go straight into destMenu, as a disabled placeholder
				// when there is no command.
				if(! curEntry.startsWith(menuRoot)){
					if(itemCmd != null){
						itemCmd.createMenuItem(destMenu);
					}else{
						addItemToMenu(curEntry, null, destMenu);
					}
				}else{
	
					String curItem = null;
					String curMenuTree = null;
				
					// "Edit.Find.Next" under root "Edit" puts item "Next" into a submenu "Find",
					// which is created under destMenu.
					int itemIndex = curEntry.lastIndexOf(WmiMenu.ITEM_DELIMITER);
					if (itemIndex >= 0) {
					    curItem = curEntry.substring(itemIndex + 1);
						curMenuTree = curEntry.substring(0, itemIndex);
	
						JMenu insMenu = getSubMenu(curMenuTree, menuMap);
						if(insMenu != null){
							addItemToMenu(curItem, itemCmd, insMenu);
						}
					}else{
						// this is a top-level menu-item for this menu
						if(curEntry.length() > 0){
							addItemToMenu(curEntry, itemCmd, destMenu);
						}
					}
				}
			}
		}
	}
    
    /**
     * Returns the popup menu after applying the lightweight popup setting
     * to it and its submenus.
     */
    public JPopupMenu getPopupMenu()
    {
        // Overridden so the lightweight setting reaches this popup and its submenus each time it
        // is fetched.
        JPopupMenu popup = super.getPopupMenu();
        setLightweightPopupEnabled(popup);
        return popup;
    }
    
}
