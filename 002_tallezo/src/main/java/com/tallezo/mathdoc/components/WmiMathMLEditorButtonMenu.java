package com.tallezo.mathdoc.components;

import com.tallezo.applets.GlassPaneListener;
import com.tallezo.mathdoc.components.palettes.WmiMathMLEditorPalette;
import com.tallezo.mathdoc.components.palettes.WmiMathMLEditorPaletteManager;
import com.tallezo.mathdoc.components.palettes.WmiMathMLPaletteButtonFactory;
import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.math.WmiMathOperatorDictionary;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The WmiMathMLEditorButtonMenu implements the menus associated with setting attributes,
 * creating table and matrices, and using named entities.
 * It is almost identical to WmiContextualMenu except for the look-and-feel.
 * Instead of menu items arranged in a vertical list, the buttons are
 * arranged in a tabular format.
 * 
 */

public class WmiMathMLEditorButtonMenu extends WmiContextualMenu 
{
    public static final String BUTTON_PREFERRED_WIDTH_PROPERTY = "button.preferred.width";
    public static final String BUTTON_PREFERRED_HEIGHT_PROPERTY = "button.preferred.height";
    public static final int DEFAULT_BUTTON_WIDTH = 50;
    public static final int DEFAULT_BUTTON_HEIGHT = 40;
    
    private WmiMathMLEditorPaletteManager paletteManager;
    /**
     * A single button factory is shared by all instances.
     */
    protected static WmiMathMLPaletteButtonFactory buttonFactory = null;
    protected AbstractButton activeMenuItem = null;
    protected JWindow activePaletteWindow = null;
    protected SubMenuGlassPane activePaletteGlassPane = null;
    protected Container activePaletteContentPane = null;
    protected boolean activePaletteWindowJustShown = false;
    protected WmiMathMLEditorButtonMenu activeMenu = null;
    protected AbstractButton activeButton = null;
    public WmiMathMLButtonMenuPanel buttonPanel;
    public JWindow buttonMenuWindow = null;
    public JWindow buttonSubmenuWindow = null;
    private boolean menuOpenMode = false;
    public boolean buildForToolbar = false;
    
    
    public int buttonWidth;
    public int buttonHeight;
    
    private WmiMathDocumentView view;
    
    private AbstractButton currentTopMenuItem = null;
    private WmiMathMLEditorButtonMenu parentMenu = null;
    private WmiMathMLEditorButtonMenu childMenu = null;

	/**
	 * This holds the action controller callers for every palette button of this menu, in creation
	 * order.
	 */
	private ArrayList actionControllerCallerList = new ArrayList();

    static {
    	buttonFactory = new WmiMathMLPaletteButtonFactory();
    }

    /**
     * Instances will be created for each menu.
     * Each menu has a WmiMathMLEditorPaletteManager, which contains the palettes for that menu.
     * Each palette has both 1) a top-level button, which pops-up the palette window;and
     *                  2) a set of buttons, which are filled in when the palette is first shown.
     * Note that the same palette may represent both the command string and
     * one of the buttons, e.g., ^ represents supsup and one of the entries.
     * 
     * Each menu has a toplevel panel, which can be in:
     *     - the button-menu window
     *     - the submenu window
     *     - the palette window
     *     - an embedded contex menu (i.e.. on a document window)
     *     
     * The buttonPanel panel will be added to the menu window,
     * its LayoutManager has the menu location (L,R,C)
     * 
     * Each palette window has a submenu which contains the buttons.
     * 
     * @param menuKey - Key
     * @param menuResources - Resources
     * @param imageResourcePath - path
     * @param menuAlignment - alignment
     */
    public WmiMathMLEditorButtonMenu(String menuKey, String menuResources, String imageResourcePath,
    		int menuAlignment, WmiMathMLEditorDocumentView view, boolean subMenu, boolean selectionMenu, String xmlString)
    {
        super(menuKey, menuResources, imageResourcePath, selectionMenu, xmlString);
        
        this.view = view;
        try {
        	// A missing key makes parseInt throw. Either failure resets both sizes, so a bundle
        	// with only a valid width still gets 50x40.
        	buttonWidth = Integer.parseInt(getMenuResourceBundle().getStringForKey(BUTTON_PREFERRED_WIDTH_PROPERTY));
        	buttonHeight =  Integer.parseInt(getMenuResourceBundle().getStringForKey(BUTTON_PREFERRED_HEIGHT_PROPERTY));
        } catch (Exception e) {
        	buttonWidth = DEFAULT_BUTTON_WIDTH;
        	buttonHeight =  DEFAULT_BUTTON_HEIGHT;
        }
        
        // Set up the panel to be used to contain the buttons
        buttonPanel = new WmiMathMLButtonMenuPanel();
        // menuAlignment becomes the BoxLayout axis, so it must be one of the BoxLayout axis
        // constants.
        BoxLayout layout = new BoxLayout(buttonPanel, menuAlignment);
        buttonPanel.setLayout(layout);
        paletteManager = new WmiMathMLEditorPaletteManager(selectionMenu);
        // Only submenus built from resources create their palettes up front; XML-driven menus skip
        // this step. xmlString must not be null when subMenu is true.
        if (subMenu && xmlString.equals("")) {
            createPalettes();
        }
        paletteManager.setView(view);
    }
    
    public void setParentMenu(WmiMathMLEditorButtonMenu parentMenu) {
        this.parentMenu = parentMenu;
    }
    
    public void setChildMenu(WmiMathMLEditorButtonMenu childMenu) {
        this.childMenu = childMenu;
    }
    
    public void setButtonWidth(int width) {
    	buttonWidth = width;
    }
    
    public String getImageResourcePath() {
        return imageResourcePath;
    }
    public void removeAll() {
        super.removeAll();
        buttonPanel.removeAll();
    }    
    
    /**
     * Creates the buttons for the selected menu.
     */
    protected void buildMenu() 
    {
        // Only build it if we have something to build.
        if (this.buildForToolbar || buttonMenuWindow != null) {
            // An empty menuXML selects the resource-key builder; any other value is handed to the
            // XML parser.
            if (this.menuXML.equals("")) {
            	buildMenu(menuKey, this);
            } else {
            	buildMenu(menuKey, this, this.menuXML, (WmiMathMLEditorDocumentView)this.view);
            }
        }
    }
    
    /**
     * Utility method to move menu elements from Resources to a menu hierarchy.
     *
     * Called from: buildMenu
     * @param menuKey - a key into the appropriate resource bundle
     */
    protected static void buildMenu(String menuKey, WmiMenu destMenu) {
    	
        // Convert the keys into menu items; submenu entries are skipped
        String itemString = destMenu.getMenuElementKeys(menuKey);
        if (itemString == null) {
            return;
        }
        StringTokenizer tokens = new StringTokenizer(itemString);
        while (tokens.hasMoreTokens()) {
            String curToken = tokens.nextToken();
            String itemName = destMenu.getItemNameForKey(menuKey + "." + curToken);
            
            // If the name is not found, use the token.
            if (itemName == null) {
            	itemName = curToken;
            }

            // IS the item a submenu or is it a button?
            String subKeys = destMenu.getMenuElementKeys(menuKey + "." + curToken);
            if (subKeys == null) {
            	((WmiMathMLEditorButtonMenu)destMenu).createMenuItem(itemName);
            }
        }
        
    }
    
    protected void buildMenu(String menuKey, WmiMenu destMenu, String xmlString, WmiMathMLEditorDocumentView view) {
    	
    	WmiMathMLMenuParser parser = new WmiMathMLMenuParser(destMenu, xmlString, view);
    	parser.parse();
    }
    
    /**
     * The owner must be a Dialog or a Frame. A component with no window ancestor, or one inside
     * some other Window such as a JWindow, gets an IllegalArgumentException.
     */
    private JWindow createJWindowWithSharedOwner(Component component) {
    	// Create a JWindow that uses the component's window as its
		// owning window
		Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, component);
		JWindow jwindow = null;
		if (parent instanceof Dialog) {
			jwindow = new JWindow((Dialog) parent);
		} else if (parent instanceof Frame) {
			jwindow = new JWindow((Frame) parent);
		} else {
			throw new IllegalArgumentException("component has no window");
		}
		// The popup window cannot take focus, so keyboard focus stays with the document window
		// while it is shown.
		jwindow.setFocusableWindowState(false);
		return jwindow;
    }
    /**
     * 
     * Creates a button for a palette. This button consists of a menu button.
     * When this button is clicked, the menu will popup.
     *
     * @param buttonLabel - a key into the appropriate resource bundle
     */
    protected void createMenuItem(String buttonLabel) {
        
        // The button is added even when no palette matches the label; it then has no listener. The
        // zero size given to the factory is replaced by the preferred size.
        String iconName = getIconNameForKey(buttonLabel);
        AbstractButton menuItem = buttonFactory.createButton(imageResourcePath, iconName, true, 0, 0);
        menuItem.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
        buttonPanel.addMenuItem(menuItem);

        // Note: The popups are created each time the button is clicked.
        // Get the associated palette
        WmiMathMLEditorPalette palette = null;
        palette = paletteManager.getPaletteByName(buttonLabel);
        if (palette != null) {
        	WmiMathMLButtonListener listener = new WmiMathMLButtonListener(menuItem, palette, this);
            menuItem.addActionListener(listener);
            menuItem.addMouseListener(listener);
        }        
    }
    
    /**
     * 
     * Creates a button for a palette.
     * 
     * The key determines several properties:
     *      icon    - labeled key.icon
     *      2D math - labeled key.insert.2dmath
     *        or name look for in named entities   
     *        or build 2D math containing a single <mi> or <mo> element 
     *
     * @param palette - the palette
     * @param resources - the resources
     * @param buttonLabel - the key found in the properties file
     * @return The button
     */
    protected AbstractButton createMenuItem(WmiMathMLEditorPalette palette, WmiResourcePackage resources,
                                            String buttonLabel, boolean displayPaletteMathML) {
        palette.setMenu(this);
        
        AbstractButton menuItem = null;
        // Check if we want an icon.
        String iconName = getIconNameForKey(buttonLabel);
        if (iconName != null) {
            menuItem = buttonFactory.createButton(imageResourcePath, iconName, !displayPaletteMathML, buttonWidth, buttonHeight);
        }
        else {
            // Get the appropriate 2D math to create the button.
            String twoDMathInsertProperty = resources.getStringForKey(buttonLabel + ".insert.2dmath");
            String mathml = "";
            if (twoDMathInsertProperty != null) {
                mathml = twoDMathInsertProperty;
                menuItem = buttonFactory.createButton(twoDMathInsertProperty, !displayPaletteMathML, buttonWidth, buttonHeight);
            } else if (WmiMathEntityNameMapper.getUnicodeCharacter(buttonLabel) != 0) {
            	if (WmiMathOperatorDictionary.isNameForOperator("&" + buttonLabel + ";")) {
                    mathml = "<mrow><mo>&" + buttonLabel + ";</mo></mrow>";
                } else {
                    mathml = "<mrow><mi>&" + buttonLabel + ";</mi></mrow>";
                }
                menuItem = buttonFactory.createButton(mathml, !displayPaletteMathML, buttonWidth, buttonHeight);
            } else {
                if (WmiMathOperatorDictionary.isNameForOperator(buttonLabel)) {
                    mathml = "<mrow><mo>" + buttonLabel + "</mo></mrow>";
                } else {
                    mathml = "<mrow><mi>" + buttonLabel + "</mi></mrow>";
                }
                // Single-character labels use the character button, yet the wrapped MathML is
                // still recorded.
                if (buttonLabel.length() == 1) {
                    menuItem = buttonFactory.createButton(buttonLabel.charAt(0), !displayPaletteMathML);
                } else {
                    menuItem = buttonFactory.createButton(mathml, !displayPaletteMathML, buttonWidth, buttonHeight);
                }
            }
            // Only the non-icon paths record MathML, and only when displayPaletteMathML is true.
            // An icon button therefore leaves the palette's insert list empty.
            if (displayPaletteMathML) {
            	palette.getInsert2DMathList().add(mathml);
            }
        }
        return menuItem;
    }
    
    /**
     * 
     * Creates a palette for an entry in the menu.
     * A palette consists of an empty table and an empty array of mathML strings.
     * The table will be filled in when the top-level menu button is clicked.
     * 
     * @param buttonLabel - the key found in the properties file
     * @param resources - the resources
     * @param tooltip
     */
    protected void createMenuItemButton(String buttonLabel, WmiResourcePackage resources, String tooltip) {
    	WmiMathMLEditorPalette palette = (WmiMathMLEditorPalette) paletteManager.createEmptyPalette(buttonLabel);
        AbstractButton menuItem = createMenuItem(palette, resources, buttonLabel, true);
        menuItem.setToolTipText(tooltip);
        // Index 0 matches the single MathML string that createMenuItem appended to this freshly
        // created palette. When the label has an icon, nothing was appended, so index 0 has no
        // entry.
        palette.getButtonToIndex().put(menuItem, new Integer(0));
        // Keeping the caller in this menu's list is what lets findControllerCaller route clicks to
        // it.
        WmiMathMLEditorPalette.MathMLActionControllerCaller actionControllerCaller = palette.new MathMLActionControllerCaller();
        actionControllerCallerList.add(actionControllerCaller);
        
        WmiMathMLButtonListener listener = new WmiMathMLButtonListener(menuItem, palette, this);
        // Only a mouse listener is attached here, so a click is routed through mouseClicked and
        // the action controller caller rather than through actionPerformed. No palette window is
        // ever popped up for these buttons.
        menuItem.addMouseListener(listener);

        buttonPanel.addMenuItem(menuItem);        
    }
    
    /**
     * 
     * Creates a palette for an entry in the menu.
     * A palette consists of a table and an array of mathML strings.
     * The table will be filled in when the top-level menu button is clicked.
     * 
     * @param buttonLabel - the key found in the properties file
     * @param resources - the resources
     * @param tooltip
     * @return The palette which has been created for this button.
     */
    protected WmiMathMLEditorPalette createMenuButton(String buttonLabel, WmiResourcePackage resources,
                                                      String tooltip) {
    	WmiMathMLEditorPalette palette = (WmiMathMLEditorPalette) paletteManager.createEmptyPalette(buttonLabel);
        currentTopMenuItem = createMenuItem(palette, resources, buttonLabel, false);
        
        // Icon-less buttons are wrapped so they stretch; icon buttons are added directly and keep
        // their own size.
        if (currentTopMenuItem.getIcon() == null) {
            buttonPanel.addMenuItem(currentTopMenuItem);
        } else {
            buttonPanel.add(currentTopMenuItem);
        }        
            
        if (tooltip != null && !tooltip.trim().equals("")) {
           currentTopMenuItem.setToolTipText(tooltip);
        }
        
        if (palette != null) {
            // The menu window is created lazily, once. The palette manager's view must already sit
            // inside a Dialog or Frame.
            if (buttonMenuWindow == null) {
            	buttonMenuWindow = createJWindowWithSharedOwner(paletteManager.getView());
            }
            
            WmiMathMLButtonListener listener = new WmiMathMLButtonListener(currentTopMenuItem, palette, this);
            currentTopMenuItem.addActionListener(listener);
            currentTopMenuItem.addMouseListener(listener);
        }
        return palette;
    }

    /**
     * Convert top-level button to a menu.
     */
    protected void replacePaletteWithMenu(WmiMathMLEditorButtonMenu menu, WmiMathMLEditorDocumentView view) {
        // Only the most recently created top-level button is redirected. Call this right after
        // createMenuButton for the button being converted. Once the listener has a menu,
        // actionPerformed opens that menu's submenu instead of the palette.
        if (currentTopMenuItem != null) {
            MouseListener[] listeners = currentTopMenuItem.getMouseListeners();
            for (int i = 0; i < listeners.length; i++) {
                if (listeners[i] instanceof WmiMathMLButtonListener) {
                    WmiMathMLButtonListener paletteListener = 
                        (WmiMathMLButtonListener)listeners[i];
                    paletteListener.setMenu(menu,view);
                }
            }
        }
        // The child menu is then shown only through showSubmenu windows. Clearing this also stops
        // its buildMenu() from running unless buildForToolbar is set.
        menu.buttonMenuWindow = null;
        menu.setParentMenu(this);
        this.setChildMenu(menu);
    }

    /**
     * Called from the constructor.
     * Create a palette for each palette name known to the palette manager.
     */
    private void createPalettes() {
        if (paletteManager == null) {
            
            return;
        }
        List paletteNames = paletteManager.getPaletteNames();
        for (int i = 0; i < paletteNames.size(); i++) {
            paletteManager.createPalette(paletteNames.get(i).toString(), null);
        }
    }    
        
    /**
     * Return the icon name associated with a given menu item key.
     */
    public String getIconNameForKey(String key) {
        return getMenuResourceBundle().getStringForKey(key + ".icon");
    }
    
    public WmiContextualMenu copyMenu() { 
    	
        WmiMathMLEditorButtonMenu answer = null;
        try {
            // A failed clone is logged and null is returned. The copy is emptied and rebuilt,
            // subject to the same guard as buildMenu().
            answer = (WmiMathMLEditorButtonMenu)this.clone();
            if (answer != null) {
                answer.buttonPanel = answer.new WmiMathMLButtonMenuPanel();
                answer.buttonPanel.setLayout(new BoxLayout(answer.buttonPanel, ((BoxLayout)buttonPanel.getLayout()).getAxis()));
                answer.removeAll();
                answer.buildMenu();
            }
        } catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }
        
        return answer;
    }
        
        
    /**
     * 
     * Show the button-menu window.
     * 
     * Each top-level menu has a buttonMenuWindow, which is shown.
     * Each button showing a palette has a submenuWindow, which pops-up the corresponding palette.
     * Each palette has a paletteWindow, which is shows the palette buttons. 
     * If a menubutton is clicked, the previous popup of the menu popup is displayed.
     * 
     * 
     * @param view
     * @param x - x location
     * @param y - y location
     */
    public void show(WmiMathDocumentView view, int x, int y) 
    {
        this.view = view;
        // The window and its contents are built only once per menu. Later calls just move, repack
        // and raise it.
        if (buttonMenuWindow == null) {
        	buttonMenuWindow = createJWindowWithSharedOwner(view);
            if (buttonPanel.getComponentCount() == 0) {
                buildMenu();
            }
            buttonMenuWindow.getContentPane().add(buttonPanel);
        }        
        
        // In show, x and y are relative to the view; in showSubmenu they are screen coordinates.
        // For example, a view at screen (100,200) with x=10, y=20 places the window at (110,220).
        Point p = view.getLocationOnScreen();
        buttonMenuWindow.setLocation(p.x+x, p.y+y);
        buttonMenuWindow.pack();
        buttonMenuWindow.setVisible(true);
        buttonMenuWindow.toFront();
        // A fresh transparent glass pane is installed on every show, after the window is visible.
        buttonMenuWindow.setGlassPane(new SubMenuGlassPane());
        buttonMenuWindow.getGlassPane().setVisible(true);
    }
     
	/**
	 * 
	 * Show the submenu-menu window.
	 * 
	 * Each top-level menu has a buttonMenuWindow, which is shown.
	 * Each button showing a palette has a submenuWindow, which pops-up the corresponding palette.
	 * Each palette has a paletteWindow, which is shows the palette buttons. 
	 * If a menubutton is clicked, the previous popup of the menu popup is displayed.
	 * 
	 * 
	 * @param view
	 * @param x - x location
	 * @param y - y location
	 */
    public void showSubmenu(WmiMathDocumentView view, int x, int y) 
	{
    	this.view = view;
    	if (buttonSubmenuWindow != null) {
    		buttonSubmenuWindow.setVisible(false);
    		buttonSubmenuWindow.dispose();
    	}
    	// Adding buttonPanel to the new window removes it from any earlier container, since a
    	// Swing component has only one parent. The previous submenu window is disposed first.
    	buttonSubmenuWindow = createJWindowWithSharedOwner(view);
    	buttonSubmenuWindow.getContentPane().add(buttonPanel);
    	view.getLocationOnScreen();
    	buttonSubmenuWindow.setLocation(x,y);
    	buttonSubmenuWindow.pack();
    	buttonSubmenuWindow.setVisible(true);
    	buttonSubmenuWindow.toFront();
	}
         
    /**
     * Hide the button-menu window.
     */
    public void hide() 
    {
    	// This flag records whether any window was actually closed. The parent's selection is
    	// cleared only in that case.
    	boolean buttonWindowExists = false;
    	if(buttonSubmenuWindow != null){
    		buttonSubmenuWindow.setVisible(false);
    		buttonSubmenuWindow.dispose();
    		buttonSubmenuWindow = null;
    		buttonWindowExists = true;
    	}
        if (buttonMenuWindow != null) {
            buttonMenuWindow.setVisible(false);
            buttonMenuWindow.dispose();
            buttonMenuWindow = null;
            buttonWindowExists = true;
        }
        
        // menuOpenMode is set only together with activeMenu in actionPerformed, so activeMenu is
        // non-null whenever this runs.
        if (menuOpenMode) {
            activeMenu.hide();
        }
        
        // Clear the parent's active selection when one of this menu's windows was closed
        if (buttonWindowExists && parentMenu != null) {
            parentMenu.activeMenuItem = null;
            parentMenu.activeButton = null;
        }
        
        this.hidePaletteWindow();
        menuOpenMode = false;
        activeButton = null;
        activeMenuItem = null;

        // Restore focus to the doc view.
        paletteManager.getView().requestFocusInWindow();
    }
    
	public void hidePaletteWindow(){
		// Active selection and glass-pane state are reset only when a palette window existed.
		// Otherwise they are left as they were.
		if (activePaletteWindow != null){
			activePaletteWindow.setVisible(false);
			activePaletteWindow.dispose();
			activePaletteWindow = null;
			this.activePaletteGlassPane = null;
	        this.activePaletteContentPane = null;
	        this.activePaletteWindowJustShown = false;
	        this.activeMenuItem = null;
			this.activeButton = null;
		}
	}
	
	public void hideSubmenu(){
		boolean buttonWindowExists = false;
		if (buttonMenuWindow != null) {
			buttonMenuWindow.setVisible(false);
            buttonMenuWindow.dispose();
            buttonMenuWindow = null;
            buttonWindowExists = true;
		}
		
        if (menuOpenMode) {
            activeMenu.hide();
        }
        
        this.hidePaletteWindow();
        menuOpenMode = false;
        activeButton = null;
        activeMenuItem = null;

        // Restore focus to the doc view.
        paletteManager.getView().requestFocusInWindow();
	}
	
	public void setActivePaletteWindow(JWindow activePaletteWindow){
		this.activePaletteWindow = activePaletteWindow;
	}
    
    public WmiMathMLEditorPalette.MathMLActionControllerCaller findControllerCaller(AbstractButton abstractButton) {
    	// This is a linear scan where the first caller that handles the button wins. It returns
    	// null when none does.
    	for (int i=0; i<actionControllerCallerList.size(); i++) {
    		WmiMathMLEditorPalette.MathMLActionControllerCaller caller = (WmiMathMLEditorPalette.MathMLActionControllerCaller) actionControllerCallerList.get(i);
    		if (caller.handlesButton(abstractButton)) {
    			return caller;
    		}
    	}
    	return null;
    }    
    
    /**
     * 
     * There is one WmiMathMLButtonListener per button.
     * It handles the button's actionPerformed and mouseListener.
     * In particular, if the button corresponds to a submenu (i.e., "menu" is not null),
     * then submenuWindow will contain the first-level submenu.
     * 
     * Each top-level menu has a buttonMenuWindow, which is shown.
     * Each button showing a palette has a buttonSubmenuWindow, which pops-up the corresponding palette.
     * Each palette has a paletteWindow, which is shows the palette buttons. 
     */
    public class WmiMathMLButtonListener implements ActionListener, MouseListener {
        
        private AbstractButton menuItem;
        private WmiMathMLEditorButtonMenu menu;
        private WmiMathMLEditorDocumentView view;
        WmiMathMLEditorPalette palette;
		WmiMathMLEditorButtonMenu buttonMenu;
        
        public WmiMathMLButtonListener(AbstractButton menuItem, WmiMathMLEditorPalette palette,
        								WmiMathMLEditorButtonMenu buttonMenu ) {
            this.menuItem = menuItem;
            this.palette = palette;
            this.buttonMenu = buttonMenu;
            menu = null;
            view = null;
        }

        public void setMenu(WmiMathMLEditorButtonMenu menu, WmiMathMLEditorDocumentView view) {
            this.menu = menu;
            this.view = view;
        }

        /**
         * Pops up a button menu or window representing the currently selected button
         */
        public void actionPerformed(ActionEvent e) {
            AbstractButton source = (AbstractButton) e.getSource();
            
            // Opening any button first closes the submenu left open by a different button.
            // Reclicking the button whose menu is already open skips this hide.
            if(menuOpenMode && activeMenu != menu) {
                activeMenu.hide();
            }

            if ( menu != null) {
                if (e != null) {
                    activeButton = source;
                    // sync listener
                    activePaletteWindowJustShown = true;
                    // end sync listener
                    int x = (int)activeButton.getLocationOnScreen().getX();
                    int y = (int)activeButton.getLocationOnScreen().getY();
                    // The popup is offset right by a fifth of the button width and placed 5 pixels
                    // above the button's bottom edge. For example, a 50x40 button at screen
                    // (300,100) opens the submenu at (310,135).
                    int width = Math.round(activeButton.getWidth()/5);
                    int height = activeButton.getHeight() - 5;

                    // Pops up the top-level menu window.
                    menu.showSubmenu(view, x+width, y+height);
                    menuOpenMode = true;
                    activeMenu = menu;
                    
                    // Sets up the glasspane
                     JWindow w = menu.buttonSubmenuWindow;
                     w.setGlassPane(new SubMenuGlassPane());
                     // Sets up the GlassPaneListener.
                     GlassPaneListener l = new GlassPaneListener(menu, (SubMenuGlassPane)w.getGlassPane(), w.getContentPane(), "SUBMENU");
                         w.getGlassPane().addMouseListener(l);
                         w.getGlassPane().addMouseMotionListener(l);
                     w.getGlassPane().setVisible(true);
                }
            } else {
                // Pops up the palette window.

                if(activePaletteWindow != null) {
                    hidePaletteWindow();
                }
                activeButton = source;
                activeMenuItem = menuItem;
                activePaletteWindowJustShown = true;
                activePaletteWindow = createJWindowWithSharedOwner(paletteManager.getView());
                activePaletteWindow.getContentPane().add(palette);
                activePaletteWindow.pack();
                // The palette is re-pointed at the menu that owns this listener each time it is
                // shown.
                palette.setMenu(buttonMenu);

                int x = (int) menuItem.getLocationOnScreen().getX();
                int y = (int) menuItem.getLocationOnScreen().getY();
                int width = menuItem.getWidth();
                int height = menuItem.getHeight() - 5;

                // This uses the same offset as the submenu popup: a 50x40 item at (300,100) puts
                // the palette window at (310,135).
                activePaletteWindow.setLocation(x + width / 5, y + height);
                activePaletteWindow.pack();
                activePaletteWindow.setVisible(true);
                activePaletteWindow.toFront();

                // Sets up the palette glass pane
                activePaletteWindow.setGlassPane(new SubMenuGlassPane());
                activePaletteGlassPane = (SubMenuGlassPane) activePaletteWindow.getGlassPane();
                activePaletteContentPane = activePaletteWindow.getContentPane();

                GlassPaneListener l = new GlassPaneListener(buttonMenu, activePaletteGlassPane, activePaletteContentPane, "PALETTE");
                activePaletteGlassPane.addMouseListener(l);
                activePaletteGlassPane.addMouseMotionListener(l);
                activePaletteGlassPane.setVisible(true);
            }
        }

        /**
         * Causes the specified action to be performed (e.g. insert a 2D math, actionPerformed navigation, etc.)
         */
        public void mouseClicked(MouseEvent e) {
            // The synthesized event carries the clicked component as source, id 0 and an empty
            // command string.
            ActionEvent action = new ActionEvent(e.getComponent(), 0, "");
            
          // Top-level palette buttons are skipped here; they act only through actionPerformed.
          // Every other button is looked up among this menu's callers and ignored when none
          // handles it.
          if (!(e.getComponent() instanceof WmiMathMLPaletteButtonFactory.TopLevelPaletteButton)) {
        	  WmiMathMLEditorPalette.MathMLActionControllerCaller actionControllerCaller = findControllerCaller((AbstractButton)e.getComponent());
        	  if (actionControllerCaller != null) {
        		  actionControllerCaller.actionPerformed(action);
        	  }
          }
        }
        
        public void mouseEntered(MouseEvent e) {
        }
        
        public void mouseExited(MouseEvent e) {
        }
        
        public void mousePressed(MouseEvent e) {
            
        }
        
        public void mouseReleased(MouseEvent e) {
        }
    }
    
    public class WmiMathMLButtonMenuPanel extends JPanel {
        WmiMathMLButtonMenuPanel() {
            
        }
        
        public WmiMathMLEditorPaletteManager getPaletteManager() {
            return paletteManager;
        }
        
        
        public void addMenuItem(AbstractButton b) {
            // Each button gets its own GridBag cell that fills in both directions with full
            // weight. The button therefore stretches to whatever space the BoxLayout gives its
            // wrapper.
            GridBagLayout gridbag = new GridBagLayout();
            JPanel p = new JPanel(gridbag);
            GridBagConstraints c = gridbag.getConstraints(p);
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            c.weighty = 1.0;
            gridbag.setConstraints(b,c);
            p.add(b);
            add(p);
        }
        
    }

    /**
     * This pane paints nothing and is non-opaque, so the content below stays visible. Meanwhile
     * the pane receives the mouse events that the GlassPaneListener handles.
     */
    class SubMenuGlassPane extends JPanel {
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g) {
            
        }
        
        public SubMenuGlassPane() {
           setOpaque(false);
        }
    }
    
    public boolean isActivePaletteWindowJustShown() {
		return activePaletteWindowJustShown;
	}

	/**
	 * actionPerformed sets this to true when a window is shown, and hidePaletteWindow clears it.
	 */
	public void setActivePaletteWindowJustShown(boolean activePaletteWindowJustShown) {
		this.activePaletteWindowJustShown = activePaletteWindowJustShown;
	}


	public WmiMathMLEditorButtonMenu getParentMenu() {
		return parentMenu;
	}


	public AbstractButton getActiveMenuItem() {
		return activeMenuItem;
	}

	public void setActiveMenuItem(AbstractButton activeMenuItem) {
		this.activeMenuItem = activeMenuItem;
	}

	public AbstractButton getActiveButton() {
		return activeButton;
	}

	public void setActiveButton(AbstractButton activeButton) {
		this.activeButton = activeButton;
	}

	public WmiMathMLEditorButtonMenu getActiveMenu() {
		return activeMenu;
	}

	public void setActiveMenu(WmiMathMLEditorButtonMenu activeMenu) {
		this.activeMenu = activeMenu;
	}

	public JWindow getActivePaletteWindow() {
		return activePaletteWindow;
	}

}
