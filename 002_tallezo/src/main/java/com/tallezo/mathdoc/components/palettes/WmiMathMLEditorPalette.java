/*
 * Builds a math-insert palette from its resource configuration. Each button gets a MathML string,
 * stored at the button's index in insert2DMathList, and buttonToIndex maps the button to that
 * index. populateButtonPanel reads the whitespace-separated "buttons" list and skips names in the
 * "extended" list unless the palette is extended. A click reaches InsertAction through the index,
 * which inserts the stored string; entries containing "matnm" first ask for a matrix size. The
 * preferred size comes from configuration or the 200x200 defaults. It can instead grow per item
 * once setColumnCount gives a column count.
 */
package com.tallezo.mathdoc.components.palettes;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.components.WmiMathMLEditorButtonMenu;
import com.tallezo.mathdoc.components.dockingtools.WmiConfigurablePalette;
import com.tallezo.mathdoc.components.dockingtools.WmiItemConfigurationError;
import com.tallezo.mathdoc.components.dockingtools.WmiPalette;
import com.tallezo.mathdoc.components.dockingtools.WmiPaletteButtonFactory;
import com.tallezo.mathdoc.components.dockingtools.WmiPaletteContentPanel;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteManager;
import com.tallezo.mathdoc.model.math.WmiMathOperatorDictionary;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.awt.dnd.DragGestureEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * insert2DMathList, originalNameList and tooltipList each get one entry per successful
 * four-argument addItem, in call order.
 */
public class WmiMathMLEditorPalette extends WmiConfigurablePalette {

    // PROPERTY NAME CONSTANTS
    public static final String PALETTE_BUTTON_LIST_PROPERTY = "buttons";
    public static final String EXTENDED_BUTTON_LIST_PROPERTY = "extended";
    /**
     * Suffix appended to an item name to form its insert key, so item "x" is looked up as
     * "x.insert.2dmath".
     */
    public static final String PALETTE_INSERT_2D_MATH_PROPERTY = ".insert.2dmath";
    public static final String PALETTE_PREFERRED_WIDTH_PROPERTY = "palette.preferred.width";
    public static final String PALETTE_PREFERRED_HEIGHT_PROPERTY = "palette.preferred.height";
    public static final String PALETTE_PREFERRED_EXTENDED_WIDTH_PROPERTY = "palette.preferred.extended.width";
    public static final String PALETTE_PREFERRED_EXTENDED_HEIGHT_PROPERTY = "palette.preferred.extended.height";

    /**
     * Used for both dimensions when the size properties cannot be parsed.
     */
    public static final int DEFAULT_WIDTH = 200;
    public static final int DEFAULT_HEIGHT = 200;

    protected List indexToNameList;
    protected List indexToExtendedNameList;
    /**
     * InsertAction reads this list by button index, so entries must be appended in the same order
     * as indices are handed out.
     */
    protected ArrayList insert2DMathList;
    protected ArrayList originalNameList;
    protected ArrayList tooltipList;

    /**
     * Static, so every palette instance shares one factory and its drag-and-drop manager.
     */
    protected static WmiPaletteButtonFactory buttonFactory = new WmiPaletteButtonFactory(new WmiPaletteButtonDnDManager());

    protected WmiMathMLEditorButtonMenu menu;

    private boolean lazyInitialize = true;

    protected int paletteWidth;
    protected int paletteHeight;

    /**
     * A value of 0 turns off the per-item resizing in addItem; any positive value is the number of
     * buttons per row.
     */
    private int columns = 0;
    /**
     * 1-based slot of the next button in the current row; a value above columns means the row is
     * full.
     */
    private int columnCount = 1;
    /**
     * Height of the tallest button and total width (buttons plus 2px gaps) of the row being
     * filled; maxRowWidth keeps the widest finished row.
     */
    private int rowHeight = 0;
    private int rowWidth = 0;
    private int maxRowWidth = 0;

    /**
     * For this constructor, passing extended as true causes preferred
     * height and width to be read from the extended properties.
     */
    public WmiMathMLEditorPalette(String resourceName, WmiPaletteManager paletteManager, boolean extendedPalette) {
        // Delegates with an empty palette name.
        this(resourceName, "", paletteManager, extendedPalette);
    }

    public WmiMathMLEditorPalette(String paletteShortName, WmiPaletteManager paletteManager) {
        this(paletteShortName, "", paletteManager, false);
        // Zeroes the size the main constructor read from configuration, so getPreferredSize gives
        // 0x0 until addItem grows the height or configureSize sets both.
        paletteWidth = 0;
        paletteHeight = 0;
        lazyInitialize = true;
    }

    /**
     * Must be called before items are added, because addItem only tracks rows while columns > 0.
     */
    public void setColumnCount(int cols) {
        columns = cols;
    }

    public WmiMathMLEditorPalette(String resourceName, String paletteName, WmiPaletteManager paletteManager, boolean extendedPalette) {
        super(resourceName, paletteName, paletteManager, extendedPalette);
        // The list is created only if it is still null, so a list already assigned keeps its
        // entries; the two lists below are always replaced.
        if (insert2DMathList == null) {
            insert2DMathList = new ArrayList();
        }
        originalNameList = new ArrayList();
        tooltipList = new ArrayList();

        setDragController(new DragController());

        // Each extended key is read on its own, so a missing key leaves that dimension at 0 and
        // the check below falls back to the standard keys. A parse failure sets 200x200, which is
        // non-zero, so the fallback is skipped.
        if (extendedPalette) {
            try {
                if (this.configuration.getStringForKey(PALETTE_PREFERRED_EXTENDED_WIDTH_PROPERTY) != null) {
                    paletteWidth = Integer.parseInt(this.configuration.getStringForKey(PALETTE_PREFERRED_EXTENDED_WIDTH_PROPERTY));
                }
                if (this.configuration.getStringForKey(PALETTE_PREFERRED_EXTENDED_HEIGHT_PROPERTY) != null) {
                    paletteHeight = Integer.parseInt(this.configuration.getStringForKey(PALETTE_PREFERRED_EXTENDED_HEIGHT_PROPERTY));
                }
            } catch (Exception e) {
                paletteWidth = DEFAULT_WIDTH;
                paletteHeight = DEFAULT_HEIGHT;
            }
        }

        // If either dimension is still 0, both are re-read from the standard keys. A missing key
        // makes parseInt(null) throw, giving 200x200. An extended height that loaded is replaced
        // here when the extended width was missing.
        if (paletteWidth == 0 || paletteHeight == 0) {
            try {
                paletteWidth = Integer.parseInt(this.configuration.getStringForKey(PALETTE_PREFERRED_WIDTH_PROPERTY));
                paletteHeight = Integer.parseInt(this.configuration.getStringForKey(PALETTE_PREFERRED_HEIGHT_PROPERTY));
            } catch (Exception e) {
                paletteWidth = DEFAULT_WIDTH;
                paletteHeight = DEFAULT_HEIGHT;
            }
        }
        // Set last, so clicks are routed to InsertAction.
        setActionController(new InsertAction());
    }

    public WmiMathMLEditorPaletteManager getPaletteManager() {
        // Throws ClassCastException if the palette was built with another kind of manager.
        return (WmiMathMLEditorPaletteManager) this.paletteManager;
    }

    public WmiPaletteButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    public ArrayList getInsert2DMathList() {
        return insert2DMathList;
    }

    public ArrayList getOriginalNameList() {
        return originalNameList;
    }

    public ArrayList getTooltipList() {
        return tooltipList;
    }

    // Returns the button to index lookup table.
    public HashMap getButtonToIndex() {
        // Returns the field itself, so changes made by the caller change this palette's lookups.
        return buttonToIndex;
    }

    /**
     * Sets the <CODE>WmiMathMLEditorButtonMenu</CODE> that is used by the
     * palette
     */
    public void setMenu(WmiMathMLEditorButtonMenu theMenu) {
        this.menu = theMenu;
    }

    protected void populateButtonPanel() {
        WmiResourcePackage config = this.getConfiguration();

        // Property for the list of buttons appearing only
        // in extended palettes. There must be a corresponding
        // entry in the property file, or no extended buttons are present.
        String extendedButtonList = config.getStringForKey(EXTENDED_BUTTON_LIST_PROPERTY);
        // Filled first so the standard list below can be filtered against it.
        indexToExtendedNameList = new ArrayList();

        if (extendedButtonList != null) {
            // A value with leading whitespace splits into an empty first token, which would then
            // be treated as an item name.
            String[] extendedButtons = extendedButtonList.split("\\s+");
            for (int i = 0; i < extendedButtons.length; i++) {
                indexToExtendedNameList.add(extendedButtons[i]);
            }
        }

        // Lists for buttons present in both standard and extended palettes
        String buttonList = config.getStringForKey(PALETTE_BUTTON_LIST_PROPERTY);
        if (buttonList != null) {
            String[] buttons = buttonList.split("\\s+");
            indexToNameList = new ArrayList();
            AbstractButton b;
            int counter = 0;
            for (int i = 0; i < buttons.length; i++) {

                // ADD BUTTONS IF:
                // -current palette is extended
                // -current palette is not extended, and button is not extended only button
                if (extendedPalette || !indexToExtendedNameList.contains(buttons[i])) {
                    b = addItem(buttons[i], config);
                    indexToNameList.add(buttons[i]);

                    buttonToIndex.put(b, new Integer(counter));
                    counter++;
                }
            }

            // A list in which every name is extended-only leaves nothing on a standard palette and
            // is reported as a configuration error.
            if (indexToNameList == null || indexToNameList.size() == 0) {
                throw new WmiItemConfigurationError("Error populating " + getResourceName() + " palette: empty button list", null);
            }
        } else {
            // Without a "buttons" property, the base class's population is used.
            super.populateButtonPanel();
        }
    }

    /**
     * This palette encompasses a rectangular region whose size is given by
     * <CODE>paletteWidth</CODE> and <CODE>paletteHeight</CODE>.
     *
     * @return the size of the palette
     */
    public Dimension getPreferredSize() {
        return new Dimension(paletteWidth, paletteHeight);
    }

    /**
     * Call after the last addItem, because addItem only folds a row into the size when the next
     * row starts. With columns=2 and three 30x20 buttons, the first row ends 64 wide and adds 24
     * to the height. Here the width becomes 68 and the last row adds 28.
     */
    public void configureSize(int cols, int rows) {
        if (rowWidth > maxRowWidth) {
            maxRowWidth = rowWidth;

        }
        paletteWidth = maxRowWidth + 4;
        paletteHeight = paletteHeight + rowHeight + 8;
    }

    public void configurePanel() {

        // Replaces the UI delegate and drops the border before switching to BorderLayout.
        setUI(PaletteGroupPanelUI.getInstance());
        setBorder(null);

        LayoutManager layout = new BorderLayout();

        setLayout(layout);
    }

    /**
     * Picks the MathML in three ways: an explicit "<name>.insert.2dmath" property; a known entity
     * name wrapped as &name; in mo or mi; or the raw name in mo or mi. Operator-dictionary
     * membership chooses mo. The menu must be set first, since it is read unconditionally. Any
     * exception, including a null menu, becomes WmiItemConfigurationError.
     */
    public AbstractButton addItem(String name, WmiResourcePackage config, int index, String tooltip) throws WmiItemConfigurationError {

        AbstractButton button = null;

        try {
            String twoDMathInsertProperty = config.getStringForKey(name + PALETTE_INSERT_2D_MATH_PROPERTY);
            String iconName = menu.getIconNameForKey(name);
            if (twoDMathInsertProperty != null) {
                insert2DMathList.add(twoDMathInsertProperty);
                // The list keeps the string with its % characters; only the button's rendering
                // uses the stripped copy.
                String noPercents = twoDMathInsertProperty.replaceAll("%", "");
                button = buttonFactory.createButton(noPercents);
                if (iconName != null) {
                    ImageIcon icon = WmiComponentUtil.getImageIcon(menu.getImageResourcePath() + iconName);
                    button.setIcon(icon);
                }
            } else if (WmiMathEntityNameMapper.getUnicodeCharacter(name) != 0) {
                String mathml;
                if (WmiMathOperatorDictionary.isNameForOperator("&" + name + ";"))
                {
                    mathml = "<mrow><mo>&" + name + ";" + "</mo></mrow>";
                } else {
                    mathml = "<mrow><mi>&" + name + ";" + "</mi></mrow>";
                }

                insert2DMathList.add(mathml);
                button = buttonFactory.createButton(WmiMathEntityNameMapper.getUnicodeCharacter(name));
            } else {
                String mathml = "";
                if (WmiMathOperatorDictionary.isNameForOperator(name)) {

                    mathml = "<mrow><mo>" + name + "</mo></mrow>";
                } else {
                    mathml = "<mrow><mi>" + name + "</mi></mrow>";
                }
                insert2DMathList.add(mathml);

                // Single-character names are drawn from the character itself; longer ones are
                // rendered from the MathML just built.
                if (name.length() == 1) {
                    button = buttonFactory.createButton(name.charAt(0));
                } else {
                    button = buttonFactory.createButton(mathml);
                }
            }
            // Records the caller's index, which must match this item's position in
            // insert2DMathList for clicks to insert the right content.
            buttonToIndex.put(button, new Integer(index));
            originalNameList.add(name);
            tooltipList.add(tooltip);
        } catch (Exception e1) {
            throw new WmiItemConfigurationError(getResourceName() + " WmiExpressionPalette item " + name + " needs insert property", e1);
        }

        // we need to re-size the palette on-the-fly based on column information.
        // if columns > 0, we know we have grid based information
        if (columns > 0) {
            // Starting a new row folds the finished one in: maxRowWidth is updated, and the height
            // grows by the row height plus a 4px gap.
            if (columnCount > columns) {
                if (rowWidth > maxRowWidth) {
                    maxRowWidth = rowWidth;
                }
                paletteHeight = paletteHeight + rowHeight + 4;
                columnCount = 1;
                rowWidth = 0;
                rowHeight = 0;
            }
            Dimension buttonSize = button.getPreferredSize();
            rowWidth = rowWidth + (int) buttonSize.getWidth() + 2;
            if (buttonSize.getHeight() > rowHeight) {
                rowHeight = (int) buttonSize.getHeight();
            }
            columnCount++;
        }

        button.setToolTipText(tooltip);
        // The base class then registers the prepared button under the item name.
        super.addItem(name, config, button);

        return button;
    }

    public void addItem(WmiMathMLEditorButtonMenu paletteBtnMenu) {
        // Adds the menu component straight to the content panel, with no index or MathML entry.
        this.getContent().add(paletteBtnMenu);
    }

    /**
     * Override this method if you need to add palette buttons which are linked to pop-up menus
     */
    public AbstractButton addMenuButton(String name, WmiResourcePackage config, int index, WmiMathMLEditorButtonMenu menu) throws WmiItemConfigurationError {
        // Returns no button unless a subclass overrides this.
        return null;
    }

    protected JPanel createContentPanel() {
        // Uses the base content panel with a raised bevel border.
        return new MathMLPaletteContentPanel(this, rowPadding, columnPadding, getUniformContentItemSize());
    }

    /*
     * Always initialized lazily.
     */
    protected boolean performLazyInitialize() {
        return true;
    }

    /*
    * Protected Content Panel Class
    */
    protected class MathMLPaletteContentPanel extends WmiPaletteContentPanel {

        public MathMLPaletteContentPanel(WmiPalette palette, int rowPadding, int columnPadding, boolean uniformContentItemSize) {
            super(palette, rowPadding, columnPadding, uniformContentItemSize);
            this.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        }
    }

    /*
     * Action controller that inserts the palette item's content
     */
    public class InsertAction implements WmiActionController {

        /**
         * buttonIndex must be within insert2DMathList; an out-of-range index throws from get.
         */
        public void actionPerformed(ActionEvent e, int buttonIndex) {

            Component source = (Component) e.getSource();
            String twoDMath = (String) insert2DMathList.get(buttonIndex);

            // Any entry containing "matnm" is replaced by the matrix built from the dialog. On
            // cancel that result is an empty string, which is still passed on.
            if (twoDMath.indexOf("matnm") != -1) {
                twoDMath = getMatrix2DMath();
            }

            WmiMathMLContentInsertionController.insertPaletteContent(source, twoDMath);
            // Closes the owning pop-up menu, if any, after inserting.
            if (menu != null) {
                menu.hide();
            }
        }

        String getMatrix2DMath() {
            String twoDMath = "";

            JDialog frame = new JDialog();
            MyQueryComponent myQueryComp = new MyQueryComponent();
            Object[] options = {"Ok", "Cancel"};

            // Icons replace the "Ok"/"Cancel" text only when both load, so the two buttons are
            // never mixed.
            ImageIcon okIcon = createImageIcon("resources/okIcon.PNG", "Ok");
            ImageIcon cancelIcon = createImageIcon("resources/cancelIcon.PNG", "Cancel");

            if (okIcon != null && cancelIcon != null) {
                options[0] = okIcon;
                options[1] = cancelIcon;

            }

            // The return value is the index of the chosen option: 0 for Ok, which equals
            // OK_OPTION; 1 for Cancel; and -1 when the dialog is closed. Only Ok builds the
            // matrix.
            int result = JOptionPane.showOptionDialog(frame,
                    myQueryComp.getComponent(),
                    null,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    null);

            if (result == JOptionPane.OK_OPTION) {
                twoDMath = myQueryComp.getMatrixMathML();
            }

            return twoDMath;
        }

        /**
         * Returns an ImageIcon, or null if the path was invalid.
         * @param path The filepath for the icon.
         * @param description The text description for the icon.
         * @return The ImageIcon if successfully loaded, else null.
         */
        protected ImageIcon createImageIcon(String path,
                                            String description) {
            // The relative path is resolved against the package of InsertAction's class.
            URL imgURL = getClass().getResource(path);
            if (imgURL != null) {
                return new ImageIcon(imgURL, description);
            } else {
                System.err.println("Couldn't find file: " + path);
                return null;
            }
        }

        private class MyQueryComponent {

            private JPanel mainPanel = new JPanel();
            /**
             * Both combo boxes offer 1 to 9 and start at 2, so the default is a 2x2 matrix.
             */
            private String[] lengths = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"};
            private JComboBox rowsMenu = new JComboBox(lengths);
            private JComboBox colsMenu = new JComboBox(lengths);

            private MyQueryComponent() {
                rowsMenu.setSelectedItem("2");
                colsMenu.setSelectedItem("2");
                mainPanel.setLayout(new FlowLayout());
                mainPanel.add(rowsMenu);
                mainPanel.add(new JLabel("   x   "));
                mainPanel.add(colsMenu);
            }

            public int getRows() {
                return Integer.parseInt((String) rowsMenu.getSelectedItem());
            }

            public int getCols() {
                return Integer.parseInt((String) colsMenu.getSelectedItem());
            }

            /**
             * Emits rows times cols placeholder cells inside square brackets; a 2x3 choice gives 2
             * mtr rows of 3 mtd cells, 6 placeholders in all.
             */
            public String getMatrixMathML() {
                int rows = getRows();
                int cols = getCols();
                StringBuffer mml = new StringBuffer();
                mml.append("<mrow> <mfenced open=\"[\" close=\"]\" stretchy=\"true\"> <mtable> ");
                for (int i = 1; i <= rows; i++) {
                    mml.append("<mtr> ");
                    for (int j = 1; j <= cols; j++) {
                        mml.append("<mtd> <maction actiontype=\"tallezo:selection-placeholder\"> <mi mathcolor='blue'>");
                        mml.append("z");
                        mml.append("</mi> </maction> </mtd> ");
                    }
                    mml.append("</mtr> ");
                }
                mml.append("</mtable> </mfenced> </mrow>");
                return mml.toString();
            }

            public JComponent getComponent() {
                return mainPanel;
            }
        }
    }

    // private class to manage drag and drop events
    private class DragController implements WmiDragController {

        /**
         * Starting a drag from any button hides the pop-up menu, if one is set.
         */
        public void dragGestureRecognized(DragGestureEvent dge, int buttonIndex) {
            if (menu != null) {
                menu.hide();
            }
        }
    }

    /*
     * ActionListener that forwards button events to the action controller
     */
    public class MathMLActionControllerCaller implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // A source missing from buttonToIndex is sent on as index -1.
            Integer i = (Integer) buttonToIndex.get(e.getSource());
            int calledIndex = i != null ? i.intValue() : -1;


            if (actionController != null) {
                actionController.actionPerformed(e, calledIndex);
            }
        }

        public boolean handlesButton(AbstractButton button) {
            // True only for buttons registered in buttonToIndex, whether by addItem or by
            // populateButtonPanel.
            return (buttonToIndex.containsKey(button));
        }
    }
}
