package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.dialog.WmiDialogTextField;
import com.tallezo.mathdoc.model.WmiMetatag;
import com.tallezo.mathdoc.model.WmiMetatagCategory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal dialog allowing user to create, edit or save metatag data.  
 *
 */
public class WmiMetatagEditorDialog extends WmiDialog implements ItemListener {
	protected static final String RESOURCE_PATH = "com.tallezo.mathdoc.controller.metadata.resources.Metadata";
	
	private static final int LABEL_FIELD_WIDTH = 35;
	private static final int LBL_CAT_PANEL_ROWS = 2;
	private static final int LBL_CAT_PANEL_COLS = 2;
	private static final int LBL_CAT_PANEL_TOP_MARGIN = 0;
	private static final int LBL_CAT_PANEL_LEFT_MARGIN = 0;
	private static final int LBL_CAT_PANEL_X_PADDING = 0;
	private static final int LBL_CAT_PANEL_Y_PADDING = 20;
	
	// GUI components
	private WmiDialogLabel mtLabelLbl = null;
	private WmiDialogLabel mtCategoryLbl = null;
	private WmiDialogLabel mtAttributesLbl = null;
	
	private WmiDialogTextField mtLabelFld = null;
	private JComboBox mtCategoryCombo = null;
	private WmiMetatagAttributeTable mtAttrTable = null;
	private JScrollPane mtTablePane = null;
	private WmiDialogButton mtNewCategoryBtn = null;
	private WmiDialogButton mtAddAttributeBtn = null;
	private WmiDialogButton mtRemoveAttributeBtn = null;
	private WmiDialogButton mtCancelBtn = null;
	private WmiDialogButton mtOKBtn = null;
	
	// Parent window
	private JFrame parentFrame = null;
	private WmiMetadataManager dataMgr;
	private WmiMetatag srcTag = null;
	private WmiMetatag dstTag = null;
	
	// State flags
	private boolean tagEdited = false;
	private boolean categoryComboIsUpdating = false;
	
	/**
	 * Class constructor
	 * @param f - a valid parent frame
	 * @param mgr - instance of a metadata manager
	 * @param tag - metatag to be edited
	 */
	public WmiMetatagEditorDialog(JFrame f, WmiMetadataManager mgr, WmiMetatag tag) {
		super(f);
		parentFrame = f;
		dataMgr = mgr;
		srcTag = tag;
		dstTag = tag.copyTag();
		setTitle("MTED_Title");
		createDialogComponents();
		layoutDialog();
	}

	/**
	 * Run the dialog
	 * @return - true if the metatag's values were edited; otherwise false
	 */
	public boolean editTag() {
		show();
		// This is true only after okAction, because cancelAction clears it.
		return tagEdited;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#addComponents()
	 */
	protected void addComponents() {
		GridBagLayout layout = new GridBagLayout();
		getContentPane().setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();
		
		// Anchor text components to left
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(0, 0, 8, 8);
		
		// Label
		constraints.gridy = 0;
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		getContentPane().add(mtLabelLbl, constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 5;
		getContentPane().add(mtLabelFld, constraints);
		
		// Category row
		constraints.gridy = 1;
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 0.1;
		getContentPane().add(mtCategoryLbl, constraints);
		constraints.weightx = 1.0;
		constraints.gridx = 1;
		constraints.gridwidth = 4;
		getContentPane().add(mtCategoryCombo, constraints);
		constraints.gridx = 5;
		constraints.gridwidth = 1;
		
		// New category button
		constraints.weightx = 0.1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.LINE_END;
		getContentPane().add(mtNewCategoryBtn, constraints);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.weightx = 1.0;
		
		// Attributes table
		constraints.gridy = 2;
		constraints.gridx = 0;
		constraints.gridwidth = 6;
		getContentPane().add(mtTablePane, constraints);

		// Bottom row
		constraints.gridy = 3;
		constraints.insets = new Insets(11, 0, 0, 8);
		
		// Edit button panel
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.1;
		constraints.gridx = 0;
		constraints.gridwidth = 5;
		constraints.anchor = GridBagConstraints.LINE_START;
		getContentPane().add(createEditButtonPanel(), constraints);

		// OK/Cancel button panel
		constraints.weightx = 0.1;
		constraints.gridx = 5;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.LINE_END;
		getContentPane().add(createDefaultButtonsPanel(), constraints);

	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#getResourcePath()
	 */
	protected String getResourcePath() {
		return (RESOURCE_PATH);
	}
	
	/**
	 * Create the dialog components
	 */
	protected void createDialogComponents() {
		// Labels
		mtLabelLbl = createLabel("MTED_Label");
		mtCategoryLbl = createLabel("MTED_Category");
		mtAttributesLbl = createLabel("MTED_Attributes");
		
		// Name
		mtLabelFld = new WmiDialogTextField(LABEL_FIELD_WIDTH);
		// TODO: Mark "<default>" label so it cannot be changed by user ?
		String tagName = dstTag.getName();
		// An empty name is shown as "<default>". okAction keeps the name empty if the
		// placeholder is left untouched.
		if (tagName.length() == 0) {
			mtLabelFld.setText("<default>");
		} else {
			mtLabelFld.setText(dstTag.getName());
		}
		
		// Category
		mtCategoryCombo = new JComboBox();
		// The combo is filled before the item listener is added. The updating flag also suppresses
		// the selection events fired while items are added.
		resyncCategoriesCombo(true);
		mtCategoryCombo.addItemListener(this);
		
		// Attributes
		mtAttrTable = new WmiMetatagAttributeTable(dstTag);
		mtTablePane = new JScrollPane(mtAttrTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Buttons
		// New category
		mtNewCategoryBtn = createButton("MTED_EditCategories");
		mtNewCategoryBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				newCategoryAction();
			}
		});
		
		// Add and remove attribute buttons
		// NB: linking these buttons to the table implicitly adds the appropriate action listeners
		mtAddAttributeBtn = createButton("MTED_AddAttribute");
		mtAttrTable.setAddButton(mtAddAttributeBtn);
		mtRemoveAttributeBtn = createButton("MTED_RemoveAttribute");
		mtAttrTable.setDeleteButton(mtRemoveAttributeBtn);
		
		// Default buttons: ok & cancel
		mtCancelBtn = createCancelButton();
		mtOKBtn = createOKButton();
	}
	
	/**
	 * Create the panel holding the add and remove attribute buttons
	 * @return a valid JPanel
	 */
	private JPanel createEditButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		// TODO: get button padding right
		panel.add(mtAddAttributeBtn);
		panel.add(mtRemoveAttributeBtn);
		return panel;	
	}
	
	
	/**
	 * Internal helper that resynchs the combo's content and selection
	 * @param rebuild - if true, rebuild the combo's contents; otherwise don't
	 */
	private void resyncCategoriesCombo(boolean rebuild) {
		// The flag stays set for the whole method, so the item events fired by addItem and
		// setSelectedItem never reach changeCategory.
		categoryComboIsUpdating = true; // Enforces no recursion between local and caller
		dstTag.getCategory();
		if (rebuild) {
			mtCategoryCombo.removeAllItems();
			Iterator ci = dataMgr.getCategoryList().iterator();
			while (ci.hasNext()) {
				String cat  = ci.next().toString();
				mtCategoryCombo.addItem(cat);
			}
		}

		// Ensure combo's current key is valid.
		boolean categoryValid = false;
		int numItems = mtCategoryCombo.getItemCount();
		
		// The tag's category is selected only if the combo lists it. Otherwise the combo keeps its
		// current selection, which okAction later writes into the tag.
		for (int i = 0; i < numItems; i++) {
			Object o = mtCategoryCombo.getItemAt(i);
			if (o != null) {
				String item = o.toString();
				if (item.equals(dstTag.getCategory())) {
					categoryValid = true;
					break;
				}
			}
		}
		// Ensure combo's category selection in categoriesCombo is synced with the metatag
		if (categoryValid) {
			mtCategoryCombo.setSelectedItem(dstTag.getCategory());
		}
		categoryComboIsUpdating = false;
	}

	/**
	 * Private hook method called by entities that need to re-categorize themselves
	 */
	private void resyncCategoriesCombo() {
		resyncCategoriesCombo(false);
	}

	/**
	 * Change the metatag's category. Check for attribute addition/losses and issue a valid warning. 
	 * @param newKey
	 */
	protected void changeCategory(String newKey) {
		// Ensure we are doing something useful
		// Check for Key being set for the first time
		boolean doSwap = false;
		String curKey = dstTag.getCategory();
		// A swap happens when the tag has no category yet, or when a non-null key differs from the
		// current one. An equal key does nothing.
		if (curKey == null) {
			doSwap = true;
		} else {
			// Check for change of Key
			if (newKey != null) {	
				if (curKey.equals(newKey) == false) {
					doSwap = true;
				}
			}
		}
		
		if (doSwap == true) {
			// An action of 0 leaves the tag unchanged. Any other value, from the default 1 or from
			// the warning dialog, is passed to setCategory. The dialog is shown only when the
			// target category has attributes.
			int action = 1;
			WmiMetatagCategory cat = dataMgr.findCategory(newKey);

			// Try to find new category record. If found and it has written attributes
			// then check with user if she wants to lose attribute data
			if (cat != null) {
				if (cat.getAttributeCount() > 0) {
					WmiCategoryChangeDialog dlg = new WmiCategoryChangeDialog(this);
					action = dlg.runDialog();
				}
			} else {
				// No such category: leave the tag unchanged
				action = 0;
			}
			if (action != 0) {
				dstTag.setCategory(cat, action);
			}
			// Without a rebuild, this snaps the combo back to the tag's category if the swap was
			// declined. The table is then reloaded to show the tag's attributes.
			resyncCategoriesCombo();
			mtAttrTable.reloadTable();
		}
	}
	
	/**
	 * Edit the category name
	 */
	protected void newCategoryAction() {
		WmiMetatagCategoriesDialog dlg = new WmiMetatagCategoriesDialog(parentFrame, dataMgr);
		
		// The combo is rebuilt only when the categories dialog ended with OK.
		if (dlg.editCategories() == true) {
			// Rebuild the category combo box so any additions are reflected
			// Don't reset the current category selection if it remains valid
			resyncCategoriesCombo(true);
		}
	}

	/**
	 * React to combo category selecttions
	 * 
	 * @param e 
	 */
	public void itemStateChanged(ItemEvent e) {
		// Handle category selections only. Ignore any possible combo focussing changes
		if ((e.getSource() == mtCategoryCombo) 
			&& (categoryComboIsUpdating == false) 
			&& (e.getID() == ItemEvent.ITEM_STATE_CHANGED)
			&& (e.getStateChange() == ItemEvent.SELECTED)) {
			// NB: does not seem to handle current index if table is empty
			Object o = mtCategoryCombo.getSelectedItem();
			if (o != null) {
				changeCategory(o.toString());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#cancelAction()
	 */
	protected void cancelAction() {
		// Clear the edit flag
		tagEdited = false;

		// Call the superclass to exit the dialog
		super.cancelAction();
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#okAction()
	 */
	protected void okAction() {
		// Get the tag name
		// TODO: make sure tag names are valid
		String newName = mtLabelFld.getText();
		if (dstTag.getName().length() == 0 && "<default>".equals(newName)) {
			newName = "";
		}
		dstTag.setName(newName);
		
		// Set the tag category
		dstTag.setCategory(mtCategoryCombo.getSelectedItem().toString());
		
		// Unload attribute table to validate data entry
		mtAttrTable.unloadTable();
		
		// Use dstTag to update attributes of srctag
		srcTag.reloadFromTag(dstTag);

		// Note that we have edited the tag
		tagEdited = true;

		// Handle the rest of the action
		super.okAction();
	}
}
