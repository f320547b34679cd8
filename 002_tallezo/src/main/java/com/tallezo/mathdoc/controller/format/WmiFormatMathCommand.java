package com.tallezo.mathdoc.controller.format;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.dialog.WmiDialog;

import java.util.StringTokenizer;

import javax.swing.JFrame;

/**
 * Base class for Math commands to resolve the resource bundle.
 *
 */
public abstract class WmiFormatMathCommand extends WmiCommand  {

    /**
     * Bundle that resolves the resources for these commands.
     */
    private static final String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.format.resources.Format";

    /**
     * @param commandName the name of this command
     */
    public WmiFormatMathCommand(String commandName) {
        super(commandName);
    }

	public WmiFormatMathCommand(String commandName, boolean updateOnOff) {
		super(commandName, updateOnOff);
	}

	/* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath() {
        return RESOURCE_LOCATION;
    }

    /**
     * Base class for all math action dialogs
     *
     */
    public abstract class WmiFormatDialog extends WmiDialog {

        /**
         * Dialogs resolve their resources from a separate bundle.
         */
        private static final String RESOURCE_PATH = "com.tallezo.mathdoc.controller.format.resources.Dialog";

        private boolean changeApproved = false;

        /**
         * Constructor
         *
         * @param parent frame in which this dialog should be created
         */
        public WmiFormatDialog(JFrame parent) {
            super(parent);
        }

        /* (non-Javadoc)
         * @see com.tallezo.mathdoc.dialog.WmiDialog#getResourcePath()
         */
        protected String getResourcePath() {
            return RESOURCE_PATH;
        }

        /**
         * Overrides <code>WmiDialog.okAction</code> to record that the change was approved.
         */
        protected void okAction() {
            // Set before super.okAction so that the flag already holds if that call closes the
            // dialog and the caller then checks it.
            this.changeApproved = true;
            super.okAction();
        }

		/**
		 * Reports whether the dialog was confirmed with OK.
		 * 
		 * @return true if the change should be applied; false otherwise
		 */
        protected boolean wasChangeApproved() {
        	return this.changeApproved;
        }

        /**
         * Creates an editable combo box
         * @param items the items to show
         * @return the new combo box
         */
        protected WmiComboBox createFormatComboBox(String[] items) {
            // Editable so that a value not in the list can be typed in.
            WmiComboBox cbNew = new WmiComboBox(items, null);
            cbNew.setEditable(true);
            return cbNew;
        }

        /**
         * Converts the raw string representation, stored in the resource bundle,
         * into the string array, using the <code>current</code> string in the list.
         * This method places the current string into the list such that it can
         * be selected for easy manipulation.
         *
         * @param key the name of the resource to look up
         * @param current the existing content stored in an attribute
         * @return the itemlist of strings
         */
        protected String[] mapItemList(String key, String current) {
            // Splits the resource on whitespace. If current is not among the tokens it is put
            // first. For example, "a b c" with current "x" gives [x, a, b, c], and with "b" gives
            // [a, b, c]. A null current is put first as a null entry.
            String qtchars = mapResourceKey(key);
            StringTokenizer chTok = new StringTokenizer(qtchars);
            int numchars = chTok.countTokens();
            int cvar = 0;
            int charlen = numchars;
            String[] chars = new String[charlen];
            boolean currentPresent = false;

            while(chTok.hasMoreTokens()) {
                String token = chTok.nextToken();
                if(!currentPresent && (current != null)) {
                    currentPresent = current.equals(token);
                }
                chars[cvar++] = token;
            }
            if(!currentPresent) {
                charlen++;
                String[] tchars = new String[charlen];
                System.arraycopy(chars, 0, tchars, 1, chars.length);
                tchars[0] = current;
                chars = tchars;
            }
            return chars;
        }
    }
}
