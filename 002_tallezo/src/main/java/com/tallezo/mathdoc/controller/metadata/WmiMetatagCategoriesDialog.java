package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.components.WmiTable;
import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.model.WmiMetatagCategory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Edits the category map obtained from the manager and passes it back through replaceCategoryList
 * only in okAction. It listens to its own category table model so that name edits reach the
 * WmiMetatagCategory objects held in the rows.
 */
public class WmiMetatagCategoriesDialog extends WmiDialog implements TableModelListener{
	protected static final String RESOURCE_PATH = "com.tallezo.mathdoc.controller.metadata.resources.Metadata";

	protected static final int CATEGORY_COLUMN_WIDTH = 200;
	protected static final int CATEGORY_COLUMN_INDEX = 0;
	
	private WmiTable mtCategoryTable = null;
	private JScrollPane mtCategoryScrollPane = null;
	private WmiMetatagAttributeTable mtAttributesTable = null;
	private JScrollPane mtAttributesScrollPane = null;
	private WmiDialogButton mtAddCategoryBtn = null;
	private WmiDialogButton mtRemoveCategoryBtn = null;
	private WmiDialogButton mtAddAttributeBtn = null;
	private WmiDialogButton mtRemoveAttributeBtn = null;
	private WmiDialogButton mtCancelBtn = null;
	private WmiDialogButton mtOKBtn = null;
	
	private WmiMetadataManager dMgr = null;
	private HashMap categoryTableCopy = null;
	private boolean applyEdits = false; // If user hits Cancel, make no changes to data manager
	
	/**
	 * Class constructor
	 * @param f - a valid parent frame for this dialog
	 * @param mgr - instance of metadata manager
	 */
	public WmiMetatagCategoriesDialog(JFrame f, WmiMetadataManager mgr) {
		super(f);
		dMgr = mgr; // Keep reference to create local copy of metatags
		// All table edits are written into this map. The manager receives it again only when OK is
		// chosen.
		categoryTableCopy = dMgr.getCategoryListCopy();
		
		setTitle("MTCD_Title");
		
		createDialogComponents();
		layoutDialog();
	}
	
	/**
	 * Show the dialog
	 */
	public boolean editCategories() {
		show();
		// This is true only after okAction, because cancelAction clears it.
		return applyEdits;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#addComponents()
	 */
	protected void addComponents() {
		Container pane = getContentPane();
		
		// boxLayout arranges components along an axis (horizontal or vertical)
		pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
		
		// Add category panel on the left
		pane.add(createCategoryPanel());
		
		// Add strut to separate category list table and attribute table
		pane.add(Box.createHorizontalStrut(10));
		
		// Add attribute panel on the right
		pane.add(createAttributePanel());
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#getResourcePath()
	 */
	protected String getResourcePath() {
		return RESOURCE_PATH;
	}
	
	/**
	 * Create the dialog components
	 */
	protected void createDialogComponents() {
		// Create the category table
		WmiCatListTableModel catModel = new WmiCatListTableModel();
		mtCategoryTable = new WmiTable(catModel);
		// When an edit is committed, JTable first stores the typed String in the cell. This editor
		// then puts the category object back with its new name, so the model keeps holding
		// WmiMetatagCategory rows.
		mtCategoryTable.getColumnModel().getColumn(0).setCellEditor(new WmiMetatagCategoryNameCellEditor());
		
		// Make the table behave a bit better
		mtCategoryTable.getTableHeader().setReorderingAllowed(false);
		mtCategoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mtCategoryTable.getSelectionModel().addListSelectionListener(new WmiCatListSelectionListener());

		// Set table size
		Dimension categorySize = mtCategoryTable.getPreferredScrollableViewportSize();
		// Only the width is forced. The height keeps the table's default and is reused below for
		// the attribute table.
		categorySize.width = CATEGORY_COLUMN_WIDTH;
		mtCategoryTable.setPreferredScrollableViewportSize(categorySize);

		// Add the category table to the scroll pane
		mtCategoryScrollPane = new JScrollPane(mtCategoryTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Create the attribute table
		mtAttributesTable = new WmiMetatagAttributeTable();
		mtAttributesScrollPane = new JScrollPane(mtAttributesTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Set attribute table size
		Dimension attributeSize =mtAttributesTable.getPreferredScrollableViewportSize();
		attributeSize.height = categorySize.height + 20; // Add height of JTableHeader and padding	
		mtAttributesTable.setPreferredScrollableViewportSize(attributeSize);
		
		// Initialize the add category button
		mtAddCategoryBtn = createButton("MTCD_AddCategory");
		
		// The add and remove category buttons both commit any name being typed before they act.
		mtAddCategoryBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addCategoryAction();
			}
		});
		
		// Initialize the remove category button
		mtRemoveCategoryBtn = createButton("MTCD_RemoveCategory");
		
		mtRemoveCategoryBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeCategoryAction();
			}
		});
				
		// Initialize the add attribute button
		mtAddAttributeBtn = createButton("MTCD_AddAttribute");
		mtAttributesTable.setAddButton(mtAddAttributeBtn);
		
		// This runs alongside whatever setAddButton attaches. Its only job is to commit a
		// half-typed category name before the attributes change.
		mtAddAttributeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Just stop any current category name edit
				stopCategoryEdit();
			}
		});
		
		// Initialize the remove attribute button
		mtRemoveAttributeBtn = createButton("MTCD_RemoveAttribute");
		mtAttributesTable.setDeleteButton(mtRemoveAttributeBtn);
		
		mtRemoveAttributeBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Just stop any current category name edit
				stopCategoryEdit();
			}
		});
		
		// Initialize the cancel and OK buttons
		mtCancelBtn = createCancelButton();
		mtOKBtn = createOKButton();
		
		// Build up category table content from categoryTableCopy
		// Ensure insertion order is alphabetical via use of TreeSet
		Iterator categoryIter = new TreeSet(categoryTableCopy.values()).iterator();
		while (categoryIter.hasNext()) {
			WmiMetatagCategory cat = (WmiMetatagCategory) categoryIter.next();
			catModel.insertRow(catModel.getRowCount(), new Object[]{cat});
		}

		// Set category table selection
		mtCategoryTable.setRowSelectionInterval(0, 0);

		// Register for table change events
		mtCategoryTable.getModel().addTableModelListener(this);
	}
	
	private JPanel createCategoryPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		mtCategoryScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		mtCategoryScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(mtCategoryScrollPane);
		panel.add(createCategoryEditButtonPanel());
		return panel;
	}

	private JPanel createAttributePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		mtAttributesScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		mtAttributesScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(mtAttributesScrollPane);
		panel.add(createAttributeButtonPanel());
		return panel;
	}
	
	private JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(createCategoryEditButtonPanel());
		panel.add(Box.createHorizontalGlue());

		panel.add(createAttributeButtonPanel());
		panel.add(Box.createHorizontalGlue());

		panel.add(createOkCancelButtonPanel());
		return panel;
	}
	
	private JPanel createAttributeButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// TODO: Get button padding right
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		panel.add(createAttributeEditButtonPanel());
		panel.add(Box.createHorizontalGlue());
		
		// OK and Cancel sit at the bottom of the right-hand column, under the attribute table.
		panel.add(createOkCancelButtonPanel());
		
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		return panel;
	}
	
	private JPanel createCategoryEditButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// TODO: Get button padding right
		panel.add(mtAddCategoryBtn);
		panel.add(mtRemoveCategoryBtn);
		
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		return panel;
	}
	
	private JPanel createAttributeEditButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// TODO: Get button padding right
		panel.add(mtAddAttributeBtn);
		panel.add(mtRemoveAttributeBtn);
		return panel;
	}
	
	private JPanel createOkCancelButtonPanel() {
		JPanel panel = createDefaultButtonsPanel();
		return panel;
	}
	
	/**
	 * Respond to table model changes.
	 * 
	 * <em>Must</em> handling editing of category name to avoid having
	 * a WmiMetatagCategory popping up in the category table.
	 */
	public void tableChanged(TableModelEvent e) {
		// Only the category table's own model is handled.
		if(e.getSource() == mtCategoryTable.getModel()) {
			int row = e.getFirstRow();
			int col = e.getColumn();
			int type = e.getType();

			// Handle updates only
			if ((type == TableModelEvent.UPDATE) && (row >= 0) && (col == 0)) {
				// When JTable has just written the typed String, the value is not a category and
				// nothing happens. Only the re-stored category object is renamed here.
				Object o = mtCategoryTable.getValueAt(row, col);
				WmiMetatagCategory cat = (o instanceof WmiMetatagCategory) ? (WmiMetatagCategory) o : null;
				if (cat != null) {
					// Ensure new value is a string and non-null before updating category table content
					String newName = mtCategoryTable.getValueAt(row, col).toString();
					if (newName != null) {
						cat.setName(newName);
					}
				}
			}
		}
	}
	
	/**
	 * Perform the "add category" action
	 */
	protected void addCategoryAction() {
		// The new category is appended at the end, not in sorted order. Editing starts at once so
		// the user names it immediately.
		WmiMetatagCategory newCat = new WmiMetatagCategory();
		WmiCatListTableModel catModel = (WmiCatListTableModel) mtCategoryTable.getModel();
		catModel.insertRow(catModel.getRowCount(), new Object[]{newCat});

		// Place edit cursor in newly inserted row
		int selRow = catModel.getRowCount() - 1;
		mtCategoryTable.setRowSelectionInterval(selRow, selRow);
		mtCategoryTable.requestFocus();
		// This goes through WmiMetatagCategoryNameCellEditor, which caches the new object as the
		// value being edited.
		mtCategoryTable.editCellAt(selRow, CATEGORY_COLUMN_INDEX);
	}
	
	/**
	 * Perform the "remove category" action
	 */
	protected void removeCategoryAction() {
		// Stop category name editing
		stopCategoryEdit();
	}
	
	/**
	 * Stop any current category name edit
	 */
	protected void stopCategoryEdit() {
		// Handle empty list table
		TableCellEditor tce = mtCategoryTable.getCellEditor();
		if (tce != null) {
			tce.stopCellEditing();
		}
	}
	
	/**
	 * React to a new selection in the category list table
	 */
	protected void newSelectionAction(int rowIndex) {
		// Unload currently active metatag category
		mtAttributesTable.unloadTable();

		WmiMetatagCategory cat = (WmiMetatagCategory) mtCategoryTable.getValueAt(rowIndex, CATEGORY_COLUMN_INDEX);
		if (cat != null) {
			// Reload the currently active meta category
			mtAttributesTable.setMetadata(cat);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#okAction()
	 */
	protected void okAction() {
		// End any edit action
		stopCategoryEdit();
		
		// Unload attribute table to validate data entry
		mtAttributesTable.unloadTable();

		// Regurgitate all the categories listed in the table
		// into the cleared categoryTableCopy, keyed by category name
		applyEdits = true;
		// The map is rebuilt from the table rows only. Categories that are no longer listed are
		// dropped. If two rows share a name, the later row replaces the earlier one.
		categoryTableCopy.clear();
		for (int i = 0; i < mtCategoryTable.getRowCount(); i++) {
			Object o = mtCategoryTable.getValueAt(i, CATEGORY_COLUMN_INDEX);
			WmiMetatagCategory cat = (o instanceof WmiMetatagCategory) ? (WmiMetatagCategory) o : null;
			categoryTableCopy.put(cat.getName(), cat);
		}
		
		// Set the category table back in the data manager
		dMgr.replaceCategoryList(categoryTableCopy);

		// Handle the rest of the action
		super.okAction();
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.dialog.WmiDialog#cancelAction()
	 */
	protected void cancelAction() {
		applyEdits = false;
		super.cancelAction();
	}
	
	/**
	 * This model has a single column, and every cell is editable. Rows hold WmiMetatagCategory
	 * objects, which the default renderer shows through toString. An out-of-range column index
	 * gets a null heading.
	 */
	protected static class WmiCatListTableModel extends DefaultTableModel {
		private static final int TABLE_COLUMNS = 1;

		// "Category" column is for display purposes only. Data rows are always WmiMetatagCategory
		private static final String[] COLUMN_HEADINGS = {"Category"};
		
		public int getColumnCount () {
			return(TABLE_COLUMNS);
		}

		public String getColumnName(int columnIndex) {
			if (columnIndex < TABLE_COLUMNS) {
				return(COLUMN_HEADINGS[columnIndex]);
			}
			return(null);
		}

		public boolean isCellEditable (int row, int column) {
			return(true);
		}

	}

	protected class WmiCatListSelectionListener implements ListSelectionListener {
		// Use to respond to a new category selection
		// TODO: Use TableCellEditor to handle commits properly

		/**
		 * Handle a new list selection
		 * @param e specifies the new selection
		 */
		public void valueChanged(ListSelectionEvent e) {
			// Ensure the new selection event has stabilized
			if (!e.getValueIsAdjusting()) { 
				ListSelectionModel lsm = (ListSelectionModel) e.getSource();

				// Handle empty table selection
				if (!lsm.isSelectionEmpty()) {
					// Under SINGLE_SELECTION, the minimum selection index is the one selected row.
					newSelectionAction(lsm.getMinSelectionIndex());
				}
			}
		}
	}

	/**
	 * Private editor for meta-category names
	 *
	 */
	protected class WmiMetatagCategoryNameCellEditor extends DefaultCellEditor {
		/**
		 * Caches the category being edited, because the text field only carries a String. It also
		 * caches the cell where the edited value has to be put back.
		 */
		public JTextField fld = null;
		
		// Caches for commitional activity
		private WmiMetatagCategory activeEditValue = null;
		private JTable activeEditTable = null;
		private int activeEditRow;
		private int activeEditCol;
		
		public WmiMetatagCategoryNameCellEditor()  {
			super(new JTextField());
			fld = (JTextField) getComponent();
		}
		
		/**
		 * For a value that is not a category, the cache is left untouched. After a completed
		 * commit or cancel, it is null.
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Just load metadata category name.
			if (value instanceof WmiMetatagCategory) {
				activeEditValue = (WmiMetatagCategory) value;
				activeEditTable = table;
				activeEditRow = row;
				activeEditCol = column;
			}
			// Convert to value to a string placed in the cell editor
			fld.setText(value.toString());
			return fld;
		}
		
		/**
		 * Override JTable cell editor commit handling. Must validate
		 * string value then update table content.
		 */
		public boolean stopCellEditing() {
			// A false result means the edit stays open and nothing is renamed. On success, JTable
			// has already stored the String in the cell.
			boolean compStatus = super.stopCellEditing();
			if (compStatus) {
				// Extract the string value. Use to update category table content. Since content is validated,
				// if it exists user is committing value naming a metadata category or attribute
				Object done = this.getCellEditorValue();
				if (activeEditValue != null) {
					activeEditValue.setName(done.toString());
					// Re-storing the object fires tableChanged. That sets the same name again on
					// the same object.
					activeEditTable.setValueAt(activeEditValue, activeEditRow, activeEditCol);
				}
				// The cache is cleared so that a later commit on a non-category value does not
				// rename this category.
				activeEditValue = null;
			}
			return(compStatus);
		}

		/**
		 * Override the JTable cell edit cancellation handler.
		 * Clear any cached state.
		 */
		public void cancelCellEditing() {
			// Let superclass do the hard work
			super.cancelCellEditing();

			// Clear any cached state as there is none to commit
			activeEditValue = null;
		}
	}

}
