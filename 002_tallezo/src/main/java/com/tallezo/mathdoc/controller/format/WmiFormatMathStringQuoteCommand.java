/*
 * Lets the user choose the opening and closing quote strings of a math string model in a dialog,
 * and stores the choices under the lquote and rquote attributes. modifyAttribute passes the
 * current quotes to a WmiQuoteDialog, which fills one combo box with opening characters and one
 * with closing characters from resource lists. Once show() returns, both selections are copied
 * into the attribute set only if the change was approved. The same attribute set is changed in
 * place and returned in either case.
 */
package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class WmiFormatMathStringQuoteCommand extends WmiFormatMathModelAttributeCommand {

    public WmiFormatMathStringQuoteCommand() {
        super("format.ms.quotes", WmiMathStringModel.class);
    }


    public WmiAttributeSet modifyAttribute(WmiAttributeSet attrs) {
        String lquote;
        String rquote;

        lquote = (String) attrs.getAttribute("lquote");
        rquote = (String) attrs.getAttribute("rquote");

        WmiQuoteDialog modQuotes = new WmiQuoteDialog(null, lquote, rquote);
        modQuotes.show();

        // If a box has no selection, approval writes an empty string for that quote, because
        // getLeft and getRight turn null into "".
        if (modQuotes.wasChangeApproved()) {
            lquote = modQuotes.getLeft();
            rquote = modQuotes.getRight();

            attrs.addAttribute("lquote", lquote);
            attrs.addAttribute("rquote", rquote);
        }

        return attrs;
    }

    /**
     * Two rows of label and combo box, with the button panel on a third row spanning both columns.
     */
    public class WmiQuoteDialog extends WmiFormatMathCommand.WmiFormatDialog {

        private static final String TITLE_KEY = "format.string.title";
        private static final String OPEN_QUOTE_LABEL = "format.string.open.label";
        private static final String CLOSE_QUOTE_LABEL = "format.string.close.label";
        private static final String OPEN_CHAR_LIST_KEY = "format.string.open.characters";
        private static final String CLOSE_CHAR_LIST_KEY = "format.string.close.characters";

        private String leftQuote;
        private String rightQuote;
        private WmiComboBox cbLeftQuote;
        private WmiComboBox cbRightQuote;
        private String[] openChars;
        private String[] closeChars;

        public WmiQuoteDialog(JFrame frame, String leftQut, String rightQut) {
            super(frame);
            // Stored before layoutDialog() because mapItemLists passes them along with each list
            // key.
            leftQuote = leftQut;
            rightQuote = rightQut;

            this.setTitle(TITLE_KEY, null);
            layoutDialog();
        }

        public void addComponents() {
            this.getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            // Has to run before the combo boxes are created, since they are built from openChars
            // and closeChars.
            mapItemLists();

            gbc.gridx = 0;
            gbc.gridy = 0;
            this.getContentPane().add(new JLabel(mapResourceKey(OPEN_QUOTE_LABEL)), gbc);
            cbLeftQuote = createFormatComboBox(openChars);
            gbc.gridx = 1;
            gbc.gridy = 0;
            this.getContentPane().add(cbLeftQuote, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            this.getContentPane().add(new JLabel(mapResourceKey(CLOSE_QUOTE_LABEL)), gbc);
            cbRightQuote = createFormatComboBox(closeChars);
            gbc.gridx = 1;
            gbc.gridy = 1;
            this.getContentPane().add(cbRightQuote, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            // Only this cell spans two columns; the label and combo cells above keep the default
            // width of 1.
            gbc.gridwidth = 2;
            this.getContentPane().add(createDefaultButtonsPanel(), gbc);
        }


        public void mapItemLists() {
            // Each current quote goes to mapItemList with its key; neither combo box is given an
            // explicit selection afterwards in this class.
            openChars = mapItemList(OPEN_CHAR_LIST_KEY, leftQuote);
            closeChars = mapItemList(CLOSE_CHAR_LIST_KEY, rightQuote);
        }

        public String getLeft() {
            Object item = cbLeftQuote.getSelectedItem();

            // toString accepts any selected item type, and no selection yields "" rather than
            // null.
            return (item != null) ? item.toString() : "";
        }

        public String getRight() {
            Object item = cbRightQuote.getSelectedItem();

            return (item != null) ? item.toString() : "";
        }
    }
}
