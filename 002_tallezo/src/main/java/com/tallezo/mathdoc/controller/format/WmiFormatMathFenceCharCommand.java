/*
 * Lets the user pick new opening, closing and separator characters for the fenced math model at
 * the selection. The base command finds that model and passes its attribute set to
 * modifyAttribute. modifyAttribute reads the three current values and opens the nested dialog with
 * them. Only if the dialog reports approval does it write the three combo box selections back into
 * the same set before returning it. The dialog lays out one label and combo box per character, and
 * each choice list comes from a resource key plus the current value.
 */
package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class WmiFormatMathFenceCharCommand extends WmiFormatMathModelAttributeCommand {

    public WmiFormatMathFenceCharCommand() {
        // Passing the fenced model class makes the base command act on the model at the marker
        // when it is exactly that class, and otherwise on its nearest fenced ancestor.
        super("format.mfence.delim", WmiMathFencedModel.class);
    }

    // for the given fence object, let the user pick new open, close and
    // separator characters based on their current values
    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs) {
        String open = (String)attrs.getAttribute("open");
        String close = (String)attrs.getAttribute("close");
        String separator = (String)attrs.getAttribute("separators");
        WmiFenceDialog modFence = new WmiFenceDialog(null, open, close, separator);
        modFence.show();
        // Without approval, attrs is returned exactly as it came in, yet the base command still
        // sets it back on the model, clears semantics and updates the document.
        if (modFence.wasChangeApproved()) {
            // An empty combo box selection comes back from each getter as an empty string, and
            // that empty string is stored as the new attribute value.
            open = modFence.getOpen();
            close = modFence.getClose();
            separator = modFence.getSeparator();
            attrs.addAttribute("open", open);
            attrs.addAttribute("close", close);
            attrs.addAttribute("separators", separator);
        }
        return attrs;
    }

    /**
     * A non-static inner dialog, so each instance belongs to a command instance. The combo box
     * fields are assigned only in addComponents, so the getters need the components built first.
     */
    public class WmiFenceDialog extends WmiFormatMathCommand.WmiFormatDialog {
            /** Dialog title */
        private static final String TITLE_KEY = "format.fence.title";
        private static final String OPEN_BRACKET_LABEL = "format.fence.open.label";
        private static final String SEPARATOR_CHAR_LABEL = "format.fence.separator.label";
        private static final String CLOSE_BRACKET_LABEL = "format.fence.close.label";
        private static final String OPEN_CHAR_LIST_KEY = "format.fence.open.characters";
        private static final String SEPARATOR_CHAR_LIST_KEY = "format.fence.separator.characters";
        private static final String CLOSE_CHAR_LIST_KEY = "format.fence.close.characters";

        private String open;
        private String close;
        private String separator;

        private WmiComboBox cbOpen;
        private WmiComboBox cbClose;
        private WmiComboBox cbSeparator;

        private String[] openChars;
        private String[] closeChars;
        private String[] sepChars;

        /**
         * Constructs a new fence character dialog with the specified parent
         * frame and the current fence characters
         * @param frame the specified parent frame
         * @param open the current opening character
         * @param close the current closing character
         * @param separator the current separator characters
         */
        public WmiFenceDialog(JFrame frame, String open, String close, String separator) {
            super(frame);
            this.open = open;
            this.close = close;
            // The current values are stored before layoutDialog is called, because mapItemLists
            // reads these fields when addComponents builds the combo boxes.
            this.separator = separator;
            setTitle(TITLE_KEY, null);
            layoutDialog();
        }// constructor()

        /**
         * Adds UI components to the dialog.
         * This is for adding UI elements to the dialog area below the title bar.
         */
        public void addComponents() {
            getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            // Must run before any combo box is created, since createFormatComboBox receives the
            // three arrays this call fills.
            mapItemLists();
            
            // One constraints object is reused for every cell: rows 0 to 2 each put a label in
            // column 0 and its combo box in column 1.
            gbc.gridx = 0;
            gbc.gridy = 0;

            String bracketLeftLabel = mapResourceKey(OPEN_BRACKET_LABEL);
            getContentPane().add(new JLabel(bracketLeftLabel), gbc);
            cbOpen = createFormatComboBox(openChars);

            gbc.gridx = 1;
            gbc.gridy = 0;
            getContentPane().add(cbOpen, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            String bracketSepLabel = mapResourceKey(SEPARATOR_CHAR_LABEL);
            getContentPane().add(new JLabel(bracketSepLabel), gbc);
            cbSeparator = createFormatComboBox(sepChars);

            gbc.gridx = 1;
            gbc.gridy = 1;
            getContentPane().add(cbSeparator, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            String bracketRightLabel = mapResourceKey(CLOSE_BRACKET_LABEL);
            getContentPane().add(new JLabel(bracketRightLabel), gbc);
            cbClose = createFormatComboBox(closeChars);

            gbc.gridx = 1;
            gbc.gridy = 2;
            getContentPane().add(cbClose, gbc);

            gbc.gridx = 0;
            gbc.gridy = 3;
            // gridwidth 2 lets the button panel span both columns. It is set last so the rows
            // above keep the default width of one; any row added after this must reset it.
            gbc.gridwidth = 2;
            getContentPane().add(createDefaultButtonsPanel(), gbc);

        }// addComponents()

        private void mapItemLists() {
            this.openChars = mapItemList(OPEN_CHAR_LIST_KEY, this.open);
            this.closeChars = mapItemList(CLOSE_CHAR_LIST_KEY, this.close);
            this.sepChars = mapItemList(SEPARATOR_CHAR_LIST_KEY, this.separator);
        }

        public String getOpen(){
            Object item = cbOpen.getSelectedItem();
            // A null selection maps to an empty string rather than null, and the close and
            // separator getters follow the same rule.
            return (item!=null)? item.toString(): "";
        }

        public String getClose(){
            Object item = cbClose.getSelectedItem();
            return (item!=null)? item.toString(): "";
        }

        public String getSeparator(){
            Object item = cbSeparator.getSelectedItem();
            return (item!=null)? item.toString(): "";
        }
    }
}
