/*
 * A confirmation dialog with five radio-button choices, each a strategy for handling a category
 * change. createContentPanel builds the buttons and records each button's model against an integer
 * code from 0 to 4. okAction turns the selected model into dialogResult, and runDialog shows the
 * dialog and returns that code. Only an OK button is offered, so cancelling is one of the radio
 * choices rather than a separate button.
 */
package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.dialog.WmiConfirmationDialog;
import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WmiCategoryChangeDialog extends WmiConfirmationDialog {

	private final static String RESOURCES = "com.tallezo.mathdoc.controller.metadata.resources.Metadata";
	
	private final static String TITLE_KEY = "MTCC_TITLE";
	private final static String INFO_KEY = "MTCC_INFO";
	private final static String NOCHANGE_KEY = "MTCC_OPT_NOCHANGE";
	protected final static String ADDMISSING_KEY = "MTCC_OPT_ADDMISSING";
	protected final static String MERGE_KEY = "MTCC_OPT_MERGE";
	protected final static String OVERWRITE_KEY = "MTCC_OPT_OVERWRITE";
	private final static String CANCEL_KEY = "MTCC_OPT_CANCEL";
	
	private static WmiResourcePackage resourceBundle = WmiResourcePackage.getResourcePackage(RESOURCES);

	/**
	 * Holds 0 (cancel), 1 (no change), 2 (add missing), 3 (merge) or 4 (overwrite). It stays 0
	 * unless okAction runs.
	 */
	protected int dialogResult = 0;
	
	protected ButtonGroup selectionGroup;
	/**
	 * Keyed by ButtonModel because ButtonGroup.getSelection returns the selected model, not the
	 * JRadioButton.
	 */
	protected HashMap selectionMap; // maps Models to Integers
	
	/**
	 * Create a dialog for this ancestor frame
	 * @param parent
	 */
	public WmiCategoryChangeDialog(JFrame parent) {
		super(parent);
	}

	/**
	 * Create a dialog for this ancestor dialog
	 * @param parent
	 */
	public WmiCategoryChangeDialog(JDialog parent) {
		super(parent);
	}

	protected void initializeDialog(){
        super.initializeDialog();
        setTitle( mapResourceKey( TITLE_KEY ) );
    }
	
	/**
	 * Only OK is created, so choice 0 in the content panel stands in for a cancel button.
	 */
	protected JPanel createDismissalButtons() {
		createOKButton();
			
		JPanel p = new JPanel();
		p.add(okButton);
		return p;
	}
	
	/**
	 * Will have one of 5 values:
	 * CANCEL
	 * NOCHANGE
	 * ADDMISSING
	 * MERGE
	 * OVERWRITE
	 * @return
	 */
	public int runDialog() {
		// dialogResult is read as soon as show() returns, so it reflects the user's choice only if
		// show() blocks until the dialog is closed.
		show();
		return dialogResult;
	}
	
	/*
	 * Overrides WmiConfirmationDialog's method
	 */
	protected JPanel createContentPanel()
    {
		
		JPanel cp = new JPanel();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		
		JLabel messageLabel = createLabel(INFO_KEY);
		cp.add(messageLabel);
		
		selectionMap = new HashMap();
		selectionGroup = new ButtonGroup();
		
		JRadioButton selCancel = createRadioButton(CANCEL_KEY);
		selCancel.setEnabled(true);
		cp.add(selCancel);
		selectionGroup.add(selCancel);
		// These codes must stay in step with the values listed on runDialog, since callers compare
		// against them.
		selectionMap.put(selCancel.getModel(), new Integer(0));
		
		JRadioButton selNoChange = createRadioButton(NOCHANGE_KEY);
		selNoChange.setEnabled(true);
		cp.add(selNoChange);
		selectionGroup.add(selNoChange);
		selectionMap.put(selNoChange.getModel(), new Integer(1));
		
		JRadioButton selAddMissing = createRadioButton(ADDMISSING_KEY);
		selAddMissing.setEnabled(true);
		cp.add(selAddMissing);
		selectionGroup.add(selAddMissing);
		selectionMap.put(selAddMissing.getModel(), new Integer(2));
		
		JRadioButton selMerge = createRadioButton(MERGE_KEY);
		selMerge.setEnabled(true);
		cp.add(selMerge);
		selectionGroup.add(selMerge);
		selectionMap.put(selMerge.getModel(), new Integer(3));
		
		JRadioButton selReplace = createRadioButton(OVERWRITE_KEY);
		selReplace.setEnabled(true);
		cp.add(selReplace);
		selectionGroup.add(selReplace);
		selectionMap.put(selReplace.getModel(), new Integer(4));
		
		// default to clean up/cancel (Zero)
		selCancel.setSelected(true);
		
        return cp;
    }
	
    protected String getResourcePath()
    {
        return RESOURCES;
    }
    
	/*
	 * Overrides the method from WmiConfirmationDialog.
	 */
	protected void okAction() {
		ButtonModel sel = selectionGroup.getSelection();
		// A null selection has no entry in the map, so the lookup yields null and the result falls
		// back to 0.
		Integer selCmd = (Integer)selectionMap.get(sel);
		if (selCmd != null) {
			dialogResult = selCmd.intValue();
		}
		else {
			// be safe, fall back to cancel
			dialogResult = 0;
		}
		
		// The result is stored before the superclass handling runs, so it is already set when that
		// handling finishes.
		super.okAction();
	}
}
