/*
 * Lets the user edit the width, height and depth of a math space model in a dialog, and writes the
 * edited dimensions back into its attribute set. modifyAttribute reads the three WmiDimensionUnit
 * attributes and passes them to a WmiSpaceDialog, which shows each one as a number field plus a
 * unit combo box. Once show() returns, it reads new values only if the change was approved. Each
 * value is rebuilt from the field text and the chosen unit as one string such as "1.5em" and
 * passed to WmiDimensionUnit.createDimension. The attribute set passed in is changed in place and
 * returned.
 */
package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.math.WmiDimensionUnit;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class WmiFormatMathSpaceCommand extends WmiFormatMathModelAttributeCommand {
    /**
     * Built once from "0.0em" and passed as the second argument of every createDimension call that
     * produceValue makes.
     */
    private static final WmiDimensionUnit ZERO_UNIT = WmiDimensionUnit.createDimension("0.0em", null);

    public WmiFormatMathSpaceCommand() {
        super("format.mspace.dimension", WmiMathSpaceModel.class);
    }


    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs) {
        WmiDimensionUnit width;
        WmiDimensionUnit height;
        WmiDimensionUnit depth;

        // The casts expect WmiDimensionUnit values; a null one reaches the dialog, where its
        // helpers leave the field empty and the unit unselected.
        width = (WmiDimensionUnit) attrs.getAttribute("width");
        height = (WmiDimensionUnit) attrs.getAttribute("height");
        depth = (WmiDimensionUnit) attrs.getAttribute("depth");

        WmiSpaceDialog modSpace = new WmiSpaceDialog(null, width, height, depth);
        // The results are read right after show() returns, so this code expects show() to return
        // only once the user has closed the dialog.
        modSpace.show();

        // On approval all three keys are overwritten, including values the user left as they were;
        // otherwise attrs comes back exactly as it was passed in.
        if (modSpace.wasChangeApproved()) {
            width = modSpace.getWidthAttr();
            height = modSpace.getHeightAttr();
            depth = modSpace.getDepthAttr();

            attrs.addAttribute("width", width);
            attrs.addAttribute("height", height);
            attrs.addAttribute("depth", depth);
        }

        return attrs;
    }

    /**
     * Dialog laid out as a grid of label, value field and unit box for width, height and depth;
     * its getters build fresh dimensions from whatever the widgets hold when they are called.
     */
    public class WmiSpaceDialog extends WmiFormatMathCommand.WmiFormatDialog {

        private static final String TITLE_KEY = "format.space.title";
        private static final String SPACE_WIDTH_LABEL = "format.space.width.label";
        private static final String SPACE_HEIGHT_LABEL = "format.space.height.label";
        private static final String SPACE_DEPTH_LABEL = "format.space.depth.label";
        private static final String UNIT_NAMES = "format.space.unit.names";
        private WmiDimensionUnit widthattr;
        private WmiDimensionUnit heightattr;
        private WmiDimensionUnit depthattr;
        private JTextField tfWidthValue;
        private JTextField tfHeightValue;
        private JTextField tfDepthValue;
        private WmiComboBox cbWidthUnit;
        private WmiComboBox cbHeightUnit;
        private WmiComboBox cbDepthUnit;
        private String[] unitSuggestions;

        public WmiSpaceDialog(JFrame frame, WmiDimensionUnit widthattr, WmiDimensionUnit heightattr, WmiDimensionUnit depthattr) {
            super(frame);
            // Stored before layoutDialog() so the values are in place for addComponents, which
            // pre-fills the fields from them.
            this.widthattr = widthattr;
            this.heightattr = heightattr;
            this.depthattr = depthattr;

            this.setTitle(TITLE_KEY, null);
            layoutDialog();
        }

        public void addComponents() {
            // Columns 0, 1 and 2 hold label, value field and unit box; rows 0, 1 and 2 are width,
            // height and depth, and row 3 holds the buttons.
            this.getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            // One unit list is loaded here and shared by all three combo boxes.
            unitSuggestions = mapItemList(UNIT_NAMES, null);

            gbc.gridx = 0;
            gbc.gridy = 0;
            this.getContentPane().add(new JLabel(mapResourceKey(SPACE_WIDTH_LABEL)), gbc);
            gbc.gridx = 1;
            gbc.gridy = 0;
            tfWidthValue = createUnitTextField(widthattr);
            this.getContentPane().add(tfWidthValue, gbc);

            cbWidthUnit = createUnitComboBox(unitSuggestions, widthattr);

            gbc.gridx = 2;
            gbc.gridy = 0;
            this.getContentPane().add(cbWidthUnit, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            this.getContentPane().add(new JLabel(mapResourceKey(SPACE_HEIGHT_LABEL)), gbc);
            gbc.gridx = 1;
            gbc.gridy = 1;
            tfHeightValue = createUnitTextField(heightattr);
            this.getContentPane().add(tfHeightValue, gbc);

            cbHeightUnit = createUnitComboBox(unitSuggestions, heightattr);

            gbc.gridx = 2;
            gbc.gridy = 1;
            this.getContentPane().add(cbHeightUnit, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            this.getContentPane().add(new JLabel(mapResourceKey(SPACE_DEPTH_LABEL)), gbc);
            gbc.gridx = 1;
            gbc.gridy = 2;
            tfDepthValue = createUnitTextField(depthattr);
            this.getContentPane().add(tfDepthValue, gbc);

            cbDepthUnit = createUnitComboBox(unitSuggestions, depthattr);

            gbc.gridx = 2;
            gbc.gridy = 2;
            this.getContentPane().add(cbDepthUnit, gbc);

            gbc.gridx = 0;
            gbc.gridy = 3;
            // gridwidth is only set here, so every earlier cell keeps the default width of 1 and
            // the button panel spans all three columns.
            gbc.gridwidth = 3;
            this.getContentPane().add(createDefaultButtonsPanel(), gbc);
        }

        private JTextField createUnitTextField(WmiDimensionUnit attr) {
            // A null attribute leaves this 10-column field empty; otherwise it shows just the
            // numeric part via Float.toString, so a value of 2 appears as "2.0".
            JTextField tfField = new JTextField(10);
            if (attr != null) {
                String value = Float.toString(attr.getUnitsValue());
                tfField.setText(value);
            }

            return tfField;
        }

        private WmiComboBox createUnitComboBox(String[] unitSuggestions, WmiDimensionUnit attr) {
            WmiComboBox cbBox = createFormatComboBox(unitSuggestions);
            if (attr != null) {
                // The unit is selected by the name the attribute gives; a null attribute keeps the
                // combo box's default selection.
                cbBox.setSelectedItem(attr.getUnit());
            }

            return cbBox;
        }

        /**
         * Each call builds a new value from the current widget contents, so the result reflects
         * the user's edits only when read after the dialog is done.
         */
        public WmiDimensionUnit getWidthAttr() {
            return produceValue(tfWidthValue, cbWidthUnit);
        }

        public WmiDimensionUnit getHeightAttr() {
            return produceValue(tfHeightValue, cbHeightUnit);
        }

        public WmiDimensionUnit getDepthAttr() {
            return produceValue(tfDepthValue, cbDepthUnit);
        }

        private WmiDimensionUnit produceValue(JTextField tfValue, WmiComboBox cbUnit) {
            StringBuffer unitAttr = new StringBuffer();

            // Value text and unit are joined with no separator: "1.5" and "em" give "1.5em", an
            // empty field leaves only "em", and a non-String selection adds nothing, giving "1.5".
            // The text is not trimmed.
            if (tfValue.getText() != null && tfValue.getText().length() > 0) {
                String valstr = tfValue.getText();
                unitAttr.append(valstr);
            }

            if (cbUnit.getSelectedItem() != null) {
                Object item = cbUnit.getSelectedItem();
                String unitsName = (item instanceof String) ? (String) item : "";
                unitAttr.append(unitsName);
            }

            return WmiDimensionUnit.createDimension(unitAttr.toString(), ZERO_UNIT);
        }
    }
}
