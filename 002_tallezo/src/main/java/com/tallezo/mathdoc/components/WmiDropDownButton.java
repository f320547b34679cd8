package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.platform.WmiDropDownButtonUIFactory;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * A reusable component that provides a common button-like control
 * with a drop down menu that appears when the user clicks the 
 * arrow region.  This component can be set to always show the
 * drop down menu when the button face is clicked or that an 
 * explicit mouse gesture must be made. The gesture is to click
 * on the drop down arrow region or to press a mouse button other
 * than the first one.
 * 
 */
public class WmiDropDownButton extends JToggleButton implements WmiComponent {

    /**
     * Width in pixels of the arrow strip at the right edge. On an 80 pixel wide button, a press
     * with x above 65 opens the menu.
     */
    public final static int DROP_DOWN_ARROW_REGION_WIDTH = 15;
    
    private static final String RESOURCES = "com/tallezo/mathdoc/components/resources/";
    private static final String ARROW_ICON_LARGE = RESOURCES+"dropdownarrow_large.gif";
    private static final String ARROW_ICON_SMALL = RESOURCES+"dropdownarrow_small.gif";

    private static Icon arrowLarge = null;
    private static Icon arrowSmall = null;
    
    static {
        // Load the arrow icons only once
        arrowLarge = WmiComponentUtil.getImageIcon(ARROW_ICON_LARGE);
        arrowSmall = WmiComponentUtil.getImageIcon(ARROW_ICON_SMALL);
    }
    
    
    
    private boolean alwaysShowsMenu = false;
    protected JPopupMenu popupMenu = null;
    
    protected WmiDropDownButton() {
        this(null);
    }
    
    public WmiDropDownButton(JPopupMenu popup) {
        super();
        
        this.popupMenu = popup;
        
        installUIAndModel();
    }
    
    private void installUIAndModel() {
        setUI(WmiDropDownButtonUIFactory.createUI());
        setModel(new DropDownButtonModel());
                
        addMouseListener(new DropDownMenuMouseListener());
    }
    
    public boolean isMenuVisible() {
        return popupMenu != null ? popupMenu.isVisible() : false;
    }
    
    /**
     * After this, isMenuVisible is false and presses never open a menu.
     */
    public void dispose() {
        this.popupMenu = null;
    }
    
    public boolean alwaysShowsMenu() {
        return this.alwaysShowsMenu;
    }
    
    public void setAlwaysShowsMenu(boolean alwaysShowsMenu) {
        this.alwaysShowsMenu = alwaysShowsMenu;
    }
    
    
    /**
     * The listener tracks mouse events to include the gesture used to 
     * activate and consume gestures depending on how the component
     * is configured.
     */
    private class DropDownMenuMouseListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            if (!isMenuVisible() && popupMenu != null) {
                int x = e.getX();
                final Component c = e.getComponent();
                // The menu opens in three cases: alwaysShowsMenu is set, the press falls inside
                // the arrow strip, or any button other than the first is pressed. A plain
                // first-button press on the face is left to the toggle button.
                if (alwaysShowsMenu || x > (c.getWidth() - DROP_DOWN_ARROW_REGION_WIDTH) || e.getButton() != MouseEvent.BUTTON1) {
                    // Showing is deferred until the current press has been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Places the popup flush with the button's left edge, one pixel below
                            // its bottom.
                            popupMenu.show(c, 0, (c.getHeight() + 1));
                            MenuElement[] me = new MenuElement[1];
                            me[0] = popupMenu;
                            // Makes the popup the only element on the menu selection path.
                            MenuSelectionManager.defaultManager().setSelectedPath(me);
                            // Once the menu is visible, the model reports the button as selected,
                            // so a repaint draws it pressed.
                            repaint();
                        }
                    });
                    
                    // Marks the press as used, so listeners that check isConsumed skip it.
                    e.consume();
                }
            }
        }
        
        public void mouseReleased(MouseEvent e) {
        }
        
    }
    
    /**
     * This model reports the button as selected while its drop down
     * menu is visible.
     */
    private class DropDownButtonModel extends DefaultButtonModel {
        
        public boolean isSelected() {
            // Selected if either the model's own state is set or the menu is showing.
            if (!super.isSelected() && !isMenuVisible()) {
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Returns the arrow icon drawn for the drop down region.
     */
    public Icon getDropDownIcon() {
        return arrowLarge;
    }    
}
