package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.text.View;

/**
* The base class for all dialogs.
*/
public abstract class WmiDialog extends JDialog {

    private static final String DEFAULT_RESOURCE_PATH = "com.tallezo.mathdoc.dialog.resources.Dialog";

    protected static final String OK_KEY = "OK";
    protected static final String CANCEL_KEY = "Cancel";
    protected static final String CLOSE_KEY = "Close";

    // The resource bundle that
    // contains the dialog buttons.
    private static WmiResourcePackage defaultResources = null;

    /**
     * Set by createCancelButton; null until a cancel button is made.
     */
    protected WmiDialogButton cancelButton = null;

    protected WmiDialogButton okButton = null;

    protected WmiResourcePackage dialogResources = null;


    /**
     * Create a new dialog whose parent is the specified frame.
     * @param frame the parent frame of this dialog.
     */
    public WmiDialog(Frame frame)
    {
        super(frame);
        initializeDialog();
    }

    /**
     * Create a new dialog whose parent is the specified dialog.
     * @param dialog the parent dialog of this dialog.
     */
    public WmiDialog(JDialog dialog)
    {
        super(dialog);
        initializeDialog();
    }

    /**
     * Runs from both constructors, before any subclass field initializer, so overrides must not
     * rely on subclass fields.
     */
    protected void initializeDialog() {
        getRootPane().setBorder(createDialogBorder());
    }

    private static String getStringForKey(WmiResourcePackage bundle,
      String key, Object arg)
    {
        String value = null;
        // String and String[] go to the matching lookup, other objects go by toString, and null
        // goes to the lookup without arguments.
        if (arg instanceof String) {
            value = bundle.getStringForKey(key, (String) arg);
        } else if (arg instanceof String[]) {
            value = bundle.getStringForKey(key, (String[]) arg);
        } else if (arg != null) {
            value = bundle.getStringForKey(key, arg.toString());
        } else {
            value = bundle.getStringForKey(key);
        }

        return value;
    }


    private static Border createMacDialogBorder(Color clr){
        // Matte order is top, left, bottom, right: 14 on top and 12 elsewhere on Mac.
        return BorderFactory.createMatteBorder(14, 12, 12, 12, clr);
    }

    private static Border createNonMacDialogBorder(Color clr){
        // 8 on top and on the sides, 4 at the bottom.
        return BorderFactory.createMatteBorder(8, 8, 4, 8, clr);
    }

    public static Border createDialogBorder(Color clr){
        return RuntimePlatform.isMac() ?
        createMacDialogBorder(clr) : createNonMacDialogBorder(clr);
    }


    protected Border createDialogBorder(){
        // Painted in the root pane background, so the border shows as padding.
        return createDialogBorder(getRootPane().getBackground());
    }


    public static String mapResource(WmiResourcePackage bundle, String key)
    {
        return mapResource(bundle, key, null);
    }

    /**
     * Lookup order is the given bundle, then the shared default bundle, then the key itself;
     * bundle may be null.
     */
    public static String mapResource(WmiResourcePackage bundle,
      String key, Object arg) {
        String value = null;

        if (bundle != null) {
            value = getStringForKey(bundle, key, arg);
        }

        // If we didn't get a value from the user's bundle, then look in the
        // default bundle now.
        if (value == null) {
            if (defaultResources == null) {
                // Loaded on the first miss and kept for all dialogs.
                defaultResources =
                    WmiResourcePackage.getResourcePackage(DEFAULT_RESOURCE_PATH);
            }
            value = getStringForKey(defaultResources, key, arg);
        }

        // We have no idea what the value is, so we return the raw key
        // so that we may identify it later.
        if (value == null) {
            // Key must be non-null here or this throws.
            value = new String(key);
        }

        return value;
    }

    /**
     * Narrows a label wider than maxWidth by making it taller, or on Mac pads it up to minWidth.
     */
    protected static void applyTextSizeConstraint(JLabel l, int minWidth, int maxWidth){
        Dimension dim = l.getPreferredSize();
        if (dim.getWidth() > maxWidth){
            // Swing keeps the renderer for HTML label text under this property; sized to maxWidth,
            // it reports the wrapped height.
            View view = (View)l.getClientProperty("html");
            if (view != null) {
                view.setSize(maxWidth, 100.0f);
                int h = (int)view.getPreferredSpan(View.Y_AXIS);
                l.setPreferredSize(new Dimension(maxWidth, h));
            } else {
                WmiFontMetrics fm = WmiFontResolver.getFontMetrics(l.getFont());
                int fontHeight = fm.getFontProperty(WmiFontMetrics.FONT_HEIGHT) +
                fm.getFontProperty(WmiFontMetrics.LINE_LEADER) * 2;
                // Estimate: a preferred width of 450 with maxWidth 200 gives ceil(2.25) + 3 = 6
                // lines of fontHeight.
                int lines = Math.round((float)Math.ceil(dim.getWidth() / maxWidth)) + 3;
                Dimension max = new Dimension(maxWidth, fontHeight * lines);
                // Only grows the label; a preferred size that is already taller is kept.
                if (dim.getHeight() < max.getHeight()){
                    l.setPreferredSize(max);
                }
            }
        } else if (RuntimePlatform.isMac())
        if (dim.width < minWidth){
            dim.width = minWidth;
            l.setPreferredSize(dim);
        }
    }

    /**
     * This gets invoked when the cancel button in the dialog is pressed.
     * By default, the dialog doesn't contain a cancel button. It must,
     * therefore, be created and installed as the hot key (ESCAPE).
     */
    protected void cancelAction(){
        dispose();
    }

    /**
     * Create the default button panel for dialogs.  This includes OK and
     * CANCEL buttons.
     * @return
     */
    protected JPanel createDefaultButtonsPanel(){
        return createDefaultButtonsPanel(null, null);
    }


    /**
     * Reuses existing OK and Cancel buttons, so their listeners are not added twice; a null name
     * keeps the resource text.
     */
    protected JPanel createDefaultButtonsPanel(String okButtonName, String cancelButtonName){
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        if (okButton == null){
            okButton = createOKButton();
        }
        if (okButtonName != null){
            okButton.setText(okButtonName);
        }

        if (cancelButton == null){
            cancelButton = createCancelButton();
        }
        if (cancelButtonName != null){
            cancelButton.setText(cancelButtonName);
        }

        // Equal sizing applies only with both default labels; custom names keep their own widths.
        if (okButtonName == null && cancelButtonName == null){
            Dimension dOk = okButton.getPreferredSize();
            Dimension dCancel = cancelButton.getPreferredSize();

            // Both take the wider preferred size: OK at 60x25 and Cancel at 80x25 both become
            // 80x25.
            Dimension dBoth = dOk.width > dCancel.width ? dOk : dCancel;
            okButton.setSize(dBoth);
            okButton.setPreferredSize(dBoth);
            okButton.setMinimumSize(dBoth);
            okButton.setMaximumSize(dBoth);

            cancelButton.setSize(dBoth);
            cancelButton.setPreferredSize(dBoth);
            cancelButton.setMinimumSize(dBoth);
            cancelButton.setMaximumSize(dBoth);
        }

        // add the buttons to the panel
        if (RuntimePlatform.isMac()) {
            buttonPanel.add(cancelButton);
        } else {
            buttonPanel.add(okButton);
        }

        if (RuntimePlatform.isMac()) {
            buttonPanel.add(okButton);
        } else {
            buttonPanel.add(cancelButton);
        }
        return buttonPanel;
    }

    /**
     * Get the dialog ready for display.
     */
    protected void layoutDialog()
    {
        // Modality and resizability are set before pack, and components are added before pack so
        // it sizes to them.
        synchronized(getTreeLock())
        {
            setModal(makeModal());
            setResizable(makeResizable());
            addComponents();
            pack();
        }
    }

    /**
     * Invoked when the OK button is pressed. By default,
     * the dialog doesn't contain a OK button. It must,
     * therefore, be created before this action is ever invoked.
     */
    protected void okAction() {
        //Implicitly acts as a cancel action if not overriden.
        dispose();
    }

    /**
     * Creates a button for the dialog.
     */
    protected WmiDialogButton createButton(String key) {
        WmiDialogButton b = new WmiDialogButton(mapResourceKey(key));
        WmiDialogLocalization.installLocalization(b, dialogResources, key);

        return b;
    }

    /**
     * Creates a cancel button for the dialog. The button will have
     * already have a listener that invokes the cancelAction when pressed.
     * @return
     */
    protected WmiDialogButton createCancelButton() {
        return createCancelButton(CANCEL_KEY);
    }

    /**
     * Creates a cancel button for the dialog. The button will have
     * already have a listener that invokes the cancelAction when pressed.
     * @return
     */
    protected WmiDialogButton createCancelButton(String key) {
        // Also stored in cancelButton, replacing any previous one.
        cancelButton = createButton(key);

        // set the default action when ESCAPE is pressed
        cancelButton.activateHotKey("ESCAPE");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });

        return cancelButton;
    }

    /**
     * Creates a color select button for the dialog
     */
    protected WmiDialogColorSelectButton createColorButton(String key) {
        WmiDialogColorSelectButton csb =
            new WmiDialogColorSelectButton(mapResourceKey(key));
        WmiDialogLocalization.installLocalization(csb, dialogResources, key);

        return csb;
    }

    /**
     * Creates a ok button for the dialog. The button will have
     * already have a listener that invokes the okAction when pressed.
     * @return
     */
    protected WmiDialogButton createOKButton(){
        return createOKButton(OK_KEY);
    }

    /**
     * Creates a ok button for the dialog. The button will have
     * already have a listener that invokes the okAction when pressed.
     * @return
     */
    protected WmiDialogButton createOKButton(String key){
        // Also stored in okButton, so createDefaultButtonsPanel reuses it.
        okButton = createButton(key);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okAction();
            }
        });


        return okButton;
    }


    protected WmiDialogCheckBox createCheckbox(String key, boolean isChecked){
        WmiDialogCheckBox cb = new WmiDialogCheckBox(mapResourceKey(key), isChecked);
        WmiDialogLocalization.installLocalization(cb, dialogResources, key);
        return cb;
    }


    protected JComboBox createComboBox(String[] items) {
        // Maps the caller's array in place; afterwards it holds the display strings.
        for (int i = 0; i < items.length; i++) {
            items[i] = mapResourceKey(items[i]);
        }
        return new JComboBox(items);
    }

    /**
     * createGroupPanel
     *
     * @return WmiDialogGroupPanel
     * @param items Component[]
     * @param horizontal boolean
     * @param titleKey String
     */
    protected WmiDialogGroupPanel createGroupPanel(Component[] items,
      boolean horizontal, String titleKey) {
        WmiDialogGroupPanel panel = new WmiDialogGroupPanel(items, horizontal);

        if (titleKey != null) {
            panel.setBorder(createTitledBorder(titleKey));
        }

        // Called even when titleKey is null.
        WmiDialogLocalization.installLocalization(panel, dialogResources,
          titleKey);

        return panel;
    }

    protected WmiDialogLabel createLabel(String key){
        WmiDialogLabel label = new WmiDialogLabel(mapResourceKey(key));
        WmiDialogLocalization.installLocalization(label, dialogResources, key);
        return label;
    }


    protected WmiDialogLabel createLabel(String key, String arg){
        WmiDialogLabel label = new WmiDialogLabel(mapResourceKey(key), arg);
        WmiDialogLocalization.installLocalization(label, dialogResources, key);
        return label;
    }

    protected WmiDialogRadioButton createRadioButton(String key) {
        WmiDialogRadioButton b = new WmiDialogRadioButton(mapResourceKey(key));
        WmiDialogLocalization.installLocalization(b, dialogResources, key);

        return b;
    }

    protected Border createTitledBorder(String key){
        String title = mapResourceKey(key);
        Border border = null;

        // On Mac the titled border gets 16 pixels of inner side padding and 4 at the bottom.
        if (RuntimePlatform.isMac()){
            Border emptyBorder = BorderFactory.createEmptyBorder(0, 16, 4, 16);
            Border textBorder = BorderFactory.createTitledBorder(title);
            border = BorderFactory.createCompoundBorder(textBorder, emptyBorder);
        } else {
            border = BorderFactory.createTitledBorder(title);
        }

        return border;
    }



    /**
     * Get the name of the resoure path that contains the localized
     * strings for the dialog.  By default, this resource path is set
     * to "com.tallezo.mathdoc.dialog.resources.Dialog" which has all of the
     * common strings for the dialog.
     */
    protected String getResourcePath()
    {
        return DEFAULT_RESOURCE_PATH;
    }

    /**
     * Return true if this dialog should be modal.
     */
    protected boolean makeModal()
    {
        return true;
    }

    /**
     * Return true if this dialog can be resized.
     */
    protected boolean makeResizable()
    {
        return false;
    }

    protected String mapResourceKey(String key) {
        return mapResourceKey(key, null);
    }

    protected String mapResourceKey(String key, Object arg) {
        // Loaded on first use and cached; a null path leaves it null, so every lookup falls
        // through to the default bundle.
        if (dialogResources == null) {
            String file = getResourcePath();
            if (file != null) {
                dialogResources = WmiResourcePackage.getResourcePackage(file);
            }
        }
        return mapResource(dialogResources, key, arg);
    }

    /**
     * A simple focus traversal policy that auto-selects all the text found in
     * <code>JTextField</code> elements for a dialog.
     *
     * @see FocusTraversalPolicy
     */
    private class WmiFocusTraversalPolicy extends FocusTraversalPolicy {

        /**
         * Every query is answered by the wrapped policy, then an editable, enabled text field
         * result gets all its text selected.
         */
        private FocusTraversalPolicy policy = null;

        // Wraps the given policy
        private WmiFocusTraversalPolicy(FocusTraversalPolicy policy){
            this.policy = policy;
        }

        /**
        * Autoselect the text in the provided component
        *
        * @param c - Component to autoselect
        */
        protected void selectComponent(Component c){
            // Null and non-text results pass through unchanged.
            if (c instanceof JTextField){
                JTextField tmpC = (JTextField)c;
                if (tmpC.isEditable() && tmpC.isEnabled()){
                    tmpC.selectAll();
                }
            }
        }


        /**
         * Return the component after the specified component <code>comp</code> in
         * the focus traversal policy for <code>root</code>.
         *
         * @param root - The root container of the traversal policy
         * @param comp - Component to return component after
         * @return Returns component after specified component
         */
        public Component getComponentAfter(Container root, Component comp) {
            Component c = policy.getComponentAfter(root, comp);
            selectComponent(c);
            return c;

        }

        /**
         * Return the component before the specified component <code>comp</code> in
         * the focus traversal policy for <code>root</code>.
         *
         * @param root - The root container of the traversal policy
         * @param comp - Component to return component before
         * @return Returns component before specified component
         */
        public Component getComponentBefore(Container root, Component comp) {
            Component c = policy.getComponentBefore(root, comp);
            selectComponent(c);
            return c;
        }

        /**
         * Return the default component for the dialog.
         *
         * @param root - The root container of the traversal policy
         * @return Returns the default component for the dialog
         */
        public Component getDefaultComponent(Container root) {
            Component c = policy.getDefaultComponent(root);
            selectComponent(c);
            return c;
        }

        /**
          * Return the first component for the dialog.
          *
          * @param root - The root container of the traversal policy
          * @return Returns the first component for the dialog
          */
        public Component getFirstComponent(Container root) {
            Component c = policy.getFirstComponent(root);
            selectComponent(c);
            return c;
        }

        /**
         * Return the initial component for the dialog.
         *
         * @param window - The window whose initial component is requested
         * @return Returns the initial component for the dialog
         */
        public Component getInitialComponent(Window window) {
            Component c = policy.getInitialComponent(window);
            selectComponent(c);
            return c;
        }

        /**
         * Return the last component for the dialog.
         *
         * @param root - The root container of the traversal policy
         * @return Returns the last component for the dialog
         */
        public Component getLastComponent(Container root) {
            Component c = policy.getLastComponent(root);
            selectComponent(c);
            return c;
        }
    }


    public void setTitle(String key, String arg){
        String text = mapResourceKey(key);
        // Only "%1" is substituted, and only when the text contains a percent sign.
        if (text.indexOf("%") != -1){
            text = StringTools.replace(text, "%1", arg);
        }
        super.setTitle(text);
    }

    public void setTitle(String key){
        super.setTitle(mapResourceKey(key));
    }



    /**
     * Set a preferred location for a dialog.
     * <li>
     * <ul>
     * If the dialog has a visible parent component, the location is
     * centered over the parent's location, which is normally a
     * parent dialog or frame.
     * </ul>
     * <ul>
     * Otherwise, the location is the center of the default screen.
     * </ul>
     * </li>
     */
    public void pack() {
        // Size must be final before centring, so super.pack runs first.
        super.pack();

        Dimension dlgSize = getSize();
        Container parent = getParent();
        // getLocationOnScreen throws for a parent that is not on screen, so hidden parents fall
        // back to screen centring.
        if (parent == null  ||  !parent.isVisible()) {
            GraphicsEnvironment gEnv =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gDevice = gEnv.getDefaultScreenDevice();
            GraphicsConfiguration gConfig = gDevice.getDefaultConfiguration();

            Rectangle bounds = gConfig.getBounds();
            // A 1920x1080 screen and a 400x300 dialog give (760, 390).
            setLocation((int) bounds.getCenterX() - dlgSize.width / 2,
                (int) bounds.getCenterY() - dlgSize.height / 2);
        } else {
            Point p = parent.getLocationOnScreen();
            Dimension d = parent.getSize();
            // A parent at (100, 50) sized 800x600 has its centre at (500, 350); a 400x300 dialog
            // goes to (300, 200).
            p.translate(d.width / 2, d.height / 2);
            setLocation(p.x - dlgSize.width / 2, p.y - dlgSize.height / 2);
        }
    }

    /**
     * Called by layoutDialog before pack.
     */
    protected abstract void addComponents();


}
