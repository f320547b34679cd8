package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * 
 * JToolBar extension that provides initialization of the toolbar as well as 
 * the capability of updating button icons for command buttons.
 * 
 *
 */
public class WmiToolBar extends JToolBar {

    /**
     * Default size setting for tools in the toolbar
     */
    public static final int TOOLBAR_ICONS_DEFAULT = 0;
    
    /**
     * Small icon size setting for tools in the toolbar
     */
    public static final int TOOLBAR_ICONS_SMALL = 1;
    
    /**
     * Large icon size setting for tools in the toolbar
     */
    public static final int TOOLBAR_ICONS_LARGE = 2;
    
    /**
     * Panel containing the tool buttons
     */
    protected JPanel toolBarPnl = null;
    
    /**
     * HashMap of tools.  The key is the name of the command or component.
     * The value is the button or component added to the toolbar.
     */
    protected HashMap commandMap = null;

    /**
     * The toolbar can be locked so that commands cannot be added and removed to 
     * the toolbar after it has been locked. This is useful when the toolbar 
     * configuration is based on a preference.
     */
    private boolean toolBarLocked = false;
    
    /**
     * Instance variable holding the current icon size setting
     */
    private int toolBarIconSize;
    
    /**
     * Current WmiMathDocumentView
     */
    protected WmiMathDocumentView currentView = null;
    
    /**
     * Main toolbar constructor.  
     * @param iconSize specifies the size of the icons to be used in the toolbar.
     * @param docView the view the toolbar commands act on
     */
    public WmiToolBar( int iconSize, WmiMathDocumentView docView )
    {
        // The icon size is stored before any tools are added, because addButtonTool reads it when
        // it creates each button.
        super();
        currentView = docView;
        setToolBarIconSize(iconSize); 
        commandMap = new HashMap();
        toolBarPnl = new JPanel();
        toolBarPnl.setOpaque(false);
        add(toolBarPnl);
        // The toolbar itself does not take keyboard focus.
        setFocusable(false);
    }
    
    public WmiToolBar( WmiMathDocumentView docView )
    {
        this(TOOLBAR_ICONS_SMALL, docView);
    }
    
    public void resizeToolBar()
    {
        // The panel is invalidated first so that validate() recomputes its layout instead of
        // reusing the cached one.
        toolBarPnl.invalidate();
        validate();
    }
    
    /**
     * Clear all references to other objects so this object may be garbage
     * collected
     */
    public void releaseResources() {
        // After this call toolBarPnl and commandMap are null, so any later add, separator or
        // refresh call throws NullPointerException.
        synchronized (this.getTreeLock()) {
            if (toolBarPnl != null) {
                toolBarPnl.removeAll();
            }
            toolBarPnl = null;
            if (commandMap != null) {
                commandMap.clear();
            }
            commandMap = null;
        }
    }
    
    /**
     * Used by subclasses for adding combo-boxes
     * @param jb
     * @return
     */
    protected JComboBox addComboBox(JComboBox jb)
    {
        // Add a synchronized block to sort out threading issues
        synchronized (this.getTreeLock()) { 
            // When locked, the combo box is returned unchanged but is neither shown nor
            // registered.
            if(!isToolBarLocked())
            {
                // Keyed by component name; a second combo with the same name replaces the map
                // entry, but both stay in the panel.
                commandMap.put(jb.getName(), jb);
                toolBarPnl.add(jb);
            }
        }
        return jb;
    }
    
    /**
     * Add a separator to the toolbar.
     */
    public void addSeparator() {
        addSeparator(10);
    }
    
    /**
     * Adds a separator tool to the toolbar.
     * @param width the width in pixels of this separator
     */
    public void addSeparator(int width) {
        // Separators ignore the lock and are not recorded in commandMap; only addButtonTool("-")
        // honours the lock.
        toolBarPnl.add(Box.createHorizontalStrut(width));
    }

    /**
     * Used by subclasses to add tools to the toolbar.
     * 
     * @param name the name of the tool to add to the toolbar
     * @return newly created button used as the tool
     */
    protected AbstractButton addButtonTool(String name) {
        AbstractButton btn = null;
        WmiCommand command = null;
        synchronized (getTreeLock()) {
            if (!isToolBarLocked()) {
                // "-" adds a separator and returns null.
                if (name.equals("-")) {
                    addSeparator();
                } else {
                    try {
                        if (currentView != null) {
                            command = WmiCommand.getCommandProxy(name, currentView);
                        } else {
                            command = WmiCommand.getCommandProxy(name);
                        }

                        if (command != null) {
                            // Button size: 1 for small icons, otherwise 2
                            int buttonSize = WmiCommand.ICON_SIZE_LARGE;
                            if (getToolBarIconSize() == TOOLBAR_ICONS_SMALL) {
                                buttonSize = WmiCommand.ICON_SIZE_SMALL;
                            }
                            btn = command.createButton(buttonSize, this);
                            if (btn != null) {
                                toolBarPnl.add(btn);
                                // Only buttons that were actually created are registered;
                                // refreshIconImages later looks the command up again by this key.
                                commandMap.put(name, btn);
                            }
                        }
                    } catch (NullPointerException e) {
                        // A NullPointerException during lookup or creation is logged rather than
                        // propagated.
                        WmiErrorLog.log(e);
                    }
                }
            }
        }
        // Returns null when locked, for "-", for an unknown command, or when creation failed.
        return btn;
    }
    
    /**
     * This method returns the desired on screen size of the button icon.
     * Subclasses may override it to determine the desired size.
     * 
     * @return desired icon size
     */
    public int getPreferredButtonIconSize() {
        return 24;
    }
    
    /**
     * Callback for the responsive toolbar. This looks like the component itself
     * was resized, but it's actually the parentPane (ScrollPane containing 
     * this component)
     */
    public void componentResized(ComponentEvent e) {
        resizeToolBar();
    }
    
    /**
     * Callback for the responsive toolbar. 
     */
    public void componentHidden(ComponentEvent e) { }
    
    /**
     * Callback for the responsive toolbar. 
     */
    public void componentMoved(ComponentEvent e) { }
    
    /**
     * Callback for the responsive toolbar. 
     */
    public void componentShown(ComponentEvent e) { }
    
    /**
     * (Utility) This method looks up the enabled and selected states of the specified 
     * tool and sets these states into tool.
     * 
     * @param tool the button associated with the command 'name'
     * @param name the command name that tool is associated with
     */
    public static void updateTool(AbstractButton tool, String name) {
        WmiCommand command = WmiCommand.getCommandProxy(name);
        if (command != null) {
            tool.setEnabled(command.isEnabled());
            // Type 1 commands are toggles
            if (command.getType() == WmiCommand.TOGGLE) {
                tool.setSelected(command.isSelected());
            }
        }
    }
   
    /**
     * (Utility) This method looks up the enabled and selected states of the specified 
     * tool and sets these states into tool.
     * @param tool the button associated with the command 'name'
     * @param name the command name that tool is associated with
     * @param view the view used to evaluate the command states
     */
    public static void updateTool(AbstractButton tool, String name, WmiMathDocumentView view) {
        WmiCommand command = WmiCommand.getCommandProxy(name);
        if (command != null) {
            tool.setEnabled(command.isEnabled(view));
            // Type 1 commands are toggles
            if (command.getType() == WmiCommand.TOGGLE) {
                tool.setSelected(command.isSelected(view));
            }
        }
    }
    
    /**
     * Refresh the image for each button in the toolbar.
     */
    public void updateButtonTools(WmiMathDocumentView view) {
        // Button state must be changed on the event dispatch thread; from any other thread the
        // refresh is queued with the same view.
        if (SwingUtilities.isEventDispatchThread()) {
            refreshIconImages(view);
        } else {
            SwingUtilities.invokeLater(new WmiToolBarIconUpdater(view));
        }
    }
    
    private void refreshIconImages(WmiMathDocumentView view) {
        synchronized(getTreeLock()) {
            Set commandKeySet = commandMap.keySet();
            Iterator i = commandKeySet.iterator();
            while(i.hasNext()) {
                String key = (String)i.next();
                Object btn = commandMap.get(key);
                // commandMap also holds combo boxes, so only AbstractButton entries are refreshed.
                AbstractButton aBtn = btn instanceof AbstractButton ? (AbstractButton)btn : null;
                if (aBtn != null)
                    updateTool(aBtn, key, view);
            }
        }
    }
    
    /**
     * Holds the view passed when the refresh was queued and refreshes against it when run.
     */
    protected class WmiToolBarIconUpdater implements Runnable {
        
        private WmiMathDocumentView viewToUpdate;
        
        protected WmiToolBarIconUpdater(WmiMathDocumentView view) {
            viewToUpdate = view;
        }
        
        public void run() {
            refreshIconImages(viewToUpdate);
        }
    }

    
    public boolean isToolBarLocked() {
        return toolBarLocked;
    }

    /**
     * Lock or unlock the toolbar so that commands cannot be added or removed from 
     * it.  If toolbarLocked is false, the toolbar is unlocked.
     *  
     * @param toolBarLocked if true, the toolbar will be locked.
     */
    public void setToolBarLocked(boolean toolBarLocked) {
        // The lock only affects addButtonTool and addComboBox; addSeparator ignores it.
        this.toolBarLocked = toolBarLocked;
    }
    /**
     * @return Returns the toolBarIconSize.
     */
    public int getToolBarIconSize() {
        return toolBarIconSize;
    }

    /**
     * @param toolBarIconSize The toolBarIconSize to set.
     */
    public void setToolBarIconSize(int toolBarIconSize) {
        // Only buttons added after this call use the new size; existing buttons keep theirs.
        this.toolBarIconSize = toolBarIconSize;
    }

}
