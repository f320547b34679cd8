package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Represents the controller for the 2D Plot draw alignment selector
 * 
 */
public class G2DAlignmentSelector extends WmiCommand
{

    private static final long serialVersionUID = -7702664518932162209L;

    // Resources for this and related commands
    public static final String RESOURCES = "com.tallezo.mathdoc.controller.graphics2d.resources.G2D";

    // Size of the border of the styled button

    protected static final int OUTLINE_BORDER = 3;

    private static final int BUTTON_ICON_OFFSET = 8;

    protected static final Dimension BUTTON_SIZE = new Dimension(40, 24);

    private static final String ARROW_ICON_FILE = "com/tallezo/mathdoc/components/resources/dropdownarrow_large.gif";

    /**
     * Loaded once, when the class is initialised, and shared by every button's UI.
     */
    private static final Icon ARROW_ICON = WmiComponentUtil.getImageIcon(ARROW_ICON_FILE);

    /**
     * Creates the 2D Plot draw alignment selector command.
     * 
     * @param name
     *            The properties key to use when getting the resources for this command
     */
    protected G2DAlignmentSelector(String name)
    {
        super(name);
    }

    /**
     * Creates a draw alignment selector command.
     * 
     */
    public G2DAlignmentSelector()
    {
        this("Graphics2D.Alignment");
    }

    /**
     * Does nothing because this command only opens a popup and never actually gets executed
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Nothing here because this command doesn't get executed
    }

    /**
     * Gets the directory for the resources needed by this command
     */
    protected String getResourcePath()
    {
        return RESOURCES;
    }

    /**
     * This command will always be enabled, but it isn't, technically, a command per se, so we always return true.
     */
    public boolean isEnabled(WmiView view)
    {
        // Always true, so the button can always open the popup whatever the view.
        return true;
    }

    /**
     * Creates a button for this command. This is the custom styled button applied to commands that pop up a list of
     * options to choose from when clicked. When the button is pressed, a pop up containing draw alignment options is
     * displayed.
     */
    public AbstractButton createButton(int width, int height)
    {
        AbstractButton button = super.createButton(width, height);
        // Detach this command so a press reaches only the popup trigger added next; doCommand is
        // empty and would do nothing anyway.
        button.removeActionListener(this);
        button.addActionListener(createPopupTrigger(button));
        setUI(button);
        // Must come after setUI so the size is taken from the custom UI, which always reports
        // BUTTON_SIZE (40 x 24).
        button.setSize(button.getPreferredSize());
        button.setRolloverEnabled(true);
        return button;
    }

    /**
     * Installs a custom UI on the given button so that it will render the design of a styled button.
     * 
     * @param button
     *            The button to install the custom UI on.
     */
    protected void setUI(AbstractButton button)
    {
        AlignmentButtonUI ui = new AlignmentButtonUI();
        // Toolbar buttons take the UI through installCustomUI. Any other button gets it directly.
        if (button instanceof WmiToolBarButton)
        {
            ((WmiToolBarButton) button).installCustomUI(ui);
        }
        else
        {
            button.setUI(ui);
        }
    }

    /**
     * Creates a trigger for the popup menu.
     * 
     * @param source
     *            Component that the listener will be attached to
     * @return A listener that will trigger the popping up of the menu.
     */
    protected AlignmentTrigger createPopupTrigger(AbstractButton source)
    {
        return new AlignmentTrigger(source);
    }

    /**
     * Array order is the order the items appear in the popup. Vertical options come first, then a
     * separator, then the horizontal options.
     */
    protected String _verticalCommandStrings[] = { "Drawing.AlignVertical.AlignTop", "Drawing.AlignVertical.AlignVerticalCenter", "Drawing.AlignVertical.AlignBottom" };

    protected String _horizontalCommandStrings[] = { "Drawing.AlignHorizontal.AlignLeft", "Drawing.AlignHorizontal.AlignHorizontalCenter", "Drawing.AlignHorizontal.AlignRight" };

    /**
     * Creates a non-static instance of the specified WmiCommand.
     * 
     * 
     * @param name
     *            The name of the WmiCommand that we want to generate a non-static proxy for.
     * @return A non-static instance of {@link WmiCommand}.
     */
    protected WmiCommand getNonStaticCommandProxy(String name)
    {
        return WmiCommand.getCommandProxy(name);
    }

    /**
     * Contains the UI logic to determine what the button should look like.
     */
    protected class AlignmentButtonUI extends G2DSelectorButtonUI
    {
        /**
         * Draws the icon for the button, taken from the vertical center alignment command.
         * 
         * @param g
         *            The graphics object that the button will be painted to
         * @param c
         *            The button that is being painted
         */
        protected void drawSwatch(Graphics g, Component c)
        {
            WmiCommand effectsCmd = getNonStaticCommandProxy(
                "Drawing.AlignVertical.AlignVerticalCenter");
            // If the command cannot be resolved, no swatch is drawn and the button shows only its
            // arrow.
            if (effectsCmd != null)
            {
                String resourceSubDir = effectsCmd.getResource(ICON_KEY);
                // The icon path is the command's resource directory, then '/', then the
                // sub-directory resource, then "16.gif".
                Icon resourceIcon = WmiComponentUtil.getImageIcon(effectsCmd.getResourceDirectory() + '/'
                    + resourceSubDir + "16.gif");
                // The swatch is painted at (8, 3), inset by BUTTON_ICON_OFFSET horizontally and by
                // the outline border vertically.
                resourceIcon.paintIcon(c, g, BUTTON_ICON_OFFSET, OUTLINE_BORDER);
            }
        }

        /**
         * Draws the arrow icon that indicates that the button is expanded when clicked.
         * 
         * @param g
         *            The graphics object that the button will be painted to
         * @param c
         *            The button that is being painted
         */
        protected void drawArrow(Graphics g, Component c)
        {
            int xVal = 0;
            int yVal = 0;
            Rectangle bounds = c.getBounds();

            // The arrow is placed just right of a square the size of the button height. With a
            // 24-pixel-high button it starts at x = 28.
            xVal = bounds.height + 4;
            // This centres the arrow vertically. For example, a 24-pixel button and an 8-pixel
            // icon give y = 8.
            yVal = (bounds.height - ARROW_ICON.getIconHeight()) / 2;

            ARROW_ICON.paintIcon(c, g, xVal, yVal);
        }

        /**
         * Specifies the desired style for the button.
         */
        protected void updateStyle()
        {
        }

        /**
         * Determines the preferred size of the button.
         * 
         * @param c
         *            The button that this UI is rendering.
         * @return The preferred size of the button (40 x 24)
         */
        public Dimension getPreferredSize(JComponent c)
        {
            return BUTTON_SIZE;
        }
    }

    /**
     * The popup menu that lists various draw alignment options.
     */
    protected class AlignmentPopupMenu extends JPopupMenu
    {
        private static final long serialVersionUID = 0L;

        public AlignmentPopupMenu()
        {
        }

        /**
         * Fills the popup menu with draw alignment options and shows it below the given component.
         */
        public void displayPopup(Component source)
        {
            int i;
            int maxY = source.getHeight();
            
            for (i = 0; i < _verticalCommandStrings.length; i++)
            {
                addMenuItem(_verticalCommandStrings[i]);
            }

            // Keeps the vertical and horizontal groups visually apart.
            addSeparator();

            for (i = 0; i < _horizontalCommandStrings.length; i++)
            {
                addMenuItem(_horizontalCommandStrings[i]);
            }
            
            // The popup is anchored at the button's left edge.
            show(source, 0, maxY);
        }

        /**
         * Adds a menu item to the popup menu for the specified command.
         * 
         * @param name
         *            The name of the command that we want to add to the popup menu.
         */
        protected void addMenuItem(String name)
        {
            // Every name in the two arrays must resolve to a command, because the result is used
            // directly.
            WmiCommand command = getNonStaticCommandProxy(name);
            JMenuItem menuItem = command.createMenuItem();

            this.add(menuItem);
            // Enabled state is read once, when the item is added; it is not refreshed while the
            // popup stays open.
            menuItem.setEnabled(command.isEnabled());
        }
    }

    /**
     * Shows a new popup menu with the alignment options below the button whenever the button is pressed.
     */
    protected class AlignmentTrigger implements ActionListener
    {
        protected AbstractButton _button;

        protected AlignmentTrigger(AbstractButton button)
        {
            this._button = button;
        }

        public void actionPerformed(ActionEvent e)
        {
            // A new menu is built on every press, so each item's enabled state reflects the
            // command's state at that moment rather than when the button was created.
            AlignmentPopupMenu menu = new AlignmentPopupMenu();
            menu.displayPopup(_button);
        }
    }
}
