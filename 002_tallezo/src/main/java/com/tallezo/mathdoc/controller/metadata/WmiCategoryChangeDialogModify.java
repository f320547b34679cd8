/*
 * Builds the body of a category-change dialog that asks how entries should be modified: an
 * information label, then four mutually exclusive radio options, with dismissal buttons below.
 * Each option's button model is stored in selectionMap with a numeric code from 1 to 4, so a
 * selected model can be looked up to its code. The first option, code 1, starts selected.
 */
package com.tallezo.mathdoc.controller.metadata;

import java.awt.BorderLayout;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A <CODE>WmiCategoryChangeDialog</CODE> variant with its own title,
 * information text and options for modifying entries.
 */
public class WmiCategoryChangeDialogModify extends WmiCategoryChangeDialog
{
	/**
	 * Resource keys, not display text; mapResourceKey, createLabel and createRadioButton turn them
	 * into the localized strings.
	 */
	private static final String TITLEMOD_KEY = "MTCC_TITLEMOD";  //$NON-NLS-1$
	private static final String NOMOD_KEY = "MTCC_OPT_NOMOD";  //$NON-NLS-1$
	private static final String INFOMOD_KEY = "MTCC_INFOMOD";  //$NON-NLS-1$
	
	
	public WmiCategoryChangeDialogModify(JFrame owner) {
		super(owner);
	}

	public WmiCategoryChangeDialogModify(JDialog owner) {
		super(owner);
	}
	
	/**
	 * Runs the inherited setup first, so the title set here is the one that remains.
	 */
	protected void initializeDialog() {
		super.initializeDialog();
		setTitle( mapResourceKey(TITLEMOD_KEY) );
	}
	
	protected JPanel createContentPanel() {
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout( new BoxLayout( contentPanel, BoxLayout.Y_AXIS ) );
		
		@SuppressWarnings("unused") JPanel noSelectedCount = null;
		JLabel informationText = createLabel(INFOMOD_KEY);
		
		contentPanel.add(informationText);

		// A fresh map and group are made on each call; the map pairs each button model with its
		// option code, e.g. the MERGE_KEY button with 3.
		selectionMap = new HashMap();
		selectionGroup = new ButtonGroup();

		JRadioButton radioButton;
		
		@SuppressWarnings("unused") JPanel panel = null;
		
		radioButton = createRadioButton( NOMOD_KEY );
		radioButton.setEnabled( true );
		contentPanel.add( radioButton );
		selectionGroup.add( radioButton );
		selectionMap.put( radioButton.getModel(), new Integer(1) );
		// The first button is kept so it can be made the default once all four buttons exist.
		JRadioButton defaultButton = radioButton;

		radioButton = createRadioButton( ADDMISSING_KEY );
		radioButton.setEnabled( true );
		contentPanel.add( radioButton );
		selectionGroup.add( radioButton );
		selectionMap.put( radioButton.getModel(), new Integer(2) );
		
		radioButton = createRadioButton( MERGE_KEY );
		radioButton.setEnabled( true );
		contentPanel.add( radioButton );
		selectionGroup.add( radioButton );
		selectionMap.put( radioButton.getModel(), new Integer(3) );

		radioButton = createRadioButton( OVERWRITE_KEY );
		radioButton.setEnabled( true );
		contentPanel.add( radioButton );
		selectionGroup.add( radioButton );
		selectionMap.put( radioButton.getModel(), new Integer(4) );

		defaultButton.setSelected( true );
		
		// The BorderLayout pushes the dismissal buttons to the right edge of the bottom strip,
		// while the options fill the centre.
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(createDismissalButtons(), BorderLayout.EAST);

		JPanel dialogPanel = new JPanel();
		dialogPanel.setLayout(new BorderLayout());

		dialogPanel.add(buttonPanel, BorderLayout.SOUTH);
		dialogPanel.add(contentPanel, BorderLayout.CENTER);		
		
		return dialogPanel;
	}
}
