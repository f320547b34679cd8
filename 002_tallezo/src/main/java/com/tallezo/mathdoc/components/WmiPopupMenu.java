package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiMenu;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * 
 * WmiPopupMenu - An abstract extension of the WmiMenu class that 
 * supports storing menus and menu constructors for later use.
 * Extend this class when you need a popupMenu.
 * 
 */
public abstract class WmiPopupMenu extends WmiMenu {

    /**
     * The popup menu instance used by the controller. 
     */
    protected JPopupMenu popup = null;
    

    /**
     * This constructor creates a WmiPopupMenu object and builds its menu.
     *
     * @param name The name of the menu
     * @param resourceBundleName The resource bundle used for looking up resources
     */
    protected WmiPopupMenu(String name, String resourceBundleName) {
        // buildMenu runs from this constructor, before any subclass field initializers, so
        // subclass overrides used while building cannot rely on their own fields.
        super(name, resourceBundleName);
        this.buildMenu();
    }
    
    

    /**
     * Gets the context menu, building it on first use
     * @return The context menu
     */
    public JPopupMenu getContextMenu() {
    	// Built once and cached; later changes to getMenuList are not reflected in the returned
    	// menu.
    	if (this.popup == null) {
            this.popup = this.buildPopupMenu(this.getMenuList());
        }
    	
    	return this.popup;
    }
    
    
    /**
     * Makes sure the context menu is hidden if currently visible
     *
     */
    public void hideContextMenu() {
        if (this.popup != null) {
            this.popup.setVisible(false);
        }
    }
    
    
    
    /**
     * Returns an array of strings
     * that represent the full menu structure.
     * 
     * @return The String array of resources that represent the menu
     */
    protected abstract String[] getMenuList();

    
    
    /**
     * Aids in parsing during the creation of the
     * popup list.  Can be overridden if necessary.
     */
    public JPopupMenu buildPopupMenu(String[] menuList) {
        return buildPopupMenu(menuList, null, null);
    }

    
    
    /**
     * Builds the popup menu from the given menu names and commands.
     */
    public JPopupMenu buildPopupMenu(String[] menuList, WmiCommand[] actionList) {
        return this.buildPopupMenu(menuList, actionList, null);
    }
    
    
    public JPopupMenu buildPopupMenu(String[] menuList, WmiCommand[] actionList, String root) {
    	
    	this.buildMenuFromStringArray(menuList, actionList, root, this);
    	
    	JPopupMenu popup = this.getPopupMenu();
    	
    	// Command states are refreshed just before each showing, so enabled and checked marks
    	// match the commands at that moment.
    	PopupMenuListener listener = new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				updateItems();
			}
    	};
    	
    	popup.addPopupMenuListener(listener);

    	return popup;
    }

    
    protected void updateItems(){
    	// Works on the field set by getContextMenu; if the popup was only obtained by calling
    	// buildPopupMenu directly, the field is null and nothing is updated.
    	this.updateItems(this.popup);
    }
    
    
    /**
     * Walks the menu tree recursively. A JMenu keeps its items in its own popup, so its children
     * come from getMenuComponents, while a JPopupMenu's items come from getComponents.
     */
    protected void updateItems(JComponent menu){
        
    	if (menu != null)
        {
            if (menu instanceof JMenuItem)
            {

                this.updateItem((JMenuItem)menu);

            }

            Component[] components = menu.getComponents();
            for (int i = 0; i < components.length; i++)
            {

                if (components[i] instanceof JMenuItem)
                {

                    this.updateItem((JMenuItem)components[i]);

                }
                
                if (components[i] instanceof JMenu || components[i] instanceof JPopupMenu)
                {
                    this.updateItems((JComponent)components[i]);
                }
            }

            if (menu instanceof JMenu) {

                Component[] mcomponents = ((JMenu)menu).getMenuComponents();
                for (int i = 0; i < mcomponents.length; i++)
                {

                    if (mcomponents[i] instanceof JMenuItem)
                    {

                        this.updateItem((JMenuItem)mcomponents[i]);

                    }
    
                    if (mcomponents[i] instanceof JMenu || mcomponents[i] instanceof JPopupMenu)
                    {
                        this.updateItems((JComponent)mcomponents[i]);
                    }
                }
            }
        }

    }

    /**
     * A null command leaves the item as it is; only type 1 commands also set the selected state.
     */
    private void updateItem(JMenuItem item, WmiCommand command)
    {
        // Update the menu item to reflect the current state of the corresponding command:
        // disabled or not, and checked or not.

        if (command != null)
        {

            item.setEnabled(command.isEnabled());

            // type 1 is a check box command
            if (command.getType() == WmiCommand.TOGGLE)
            {

                item.setSelected(command.isSelected());

            }

        }
    }

    private void updateItem(JMenuItem item) {
        WmiCommand command = this.getCommandForItem(item);
        this.updateItem(item, command);
    }


}
