package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.components.WmiTable;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.model.WmiMetadataContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

//////////////
////           A table that shows the existing list of Metatag Attributes.
////           This can be used to easily set document attributes.
//////////////
class WmiMetatagAttributeTable extends WmiTable {

	protected static final String RESOURCE_PATH
		= "com.tallezo.mathdoc.controller.metadata.resources.Metadata";

	private static final int TABLE_COLUMNS = 2;
    private static final String[] COLUMN_HEADINGS = { "Attribute Name", "Value" };
    private static final int NAME_COLUMN = 0;
    private static final int VALUE_COLUMN = 1;
    private static final String NEW_ATTRIBUTE_NAME = "New Attribute";

    // The model in charge of storing the actual attribute data
	private WmiMetatagAttributeTableModel myModel = null;

	private WmiMetadataContainer myData;

	private int nextUnamedCounter;

	private JButton addButton = null;
	private JButton deleteButton = null;


	public WmiMetatagAttributeTable(WmiMetadataContainer source, JButton add, JButton del) {
		// The table model must be a WmiMetatagAttributeTableModel, because it is cast back right
		// below.
		super(new WmiMetatagAttributeTableModel());

		// get our table model
		myModel = (WmiMetatagAttributeTableModel)getModel();

		// make the name column use a special editor
		getColumnModel().getColumn(NAME_COLUMN).setCellEditor(new WmiMetatagAttributeNameCellEditor());

		// allow selection of whole rows
		setRowSelectionAllowed(true);

        // the table header is not reordrable, to prevent scrambled columns
        getTableHeader().setReorderingAllowed(false);

		setAddButton(add);
		setDeleteButton(del);

		// reset the counter for new attribute names
		nextUnamedCounter = 0;

		myData = source;

		// Runs last, after the data source is set, so the rows reflect it.
		reloadTable();

	}


	public WmiMetatagAttributeTable(WmiMetadataContainer source) {
		this(source, null, null);
	}


	public WmiMetatagAttributeTable() {
		this(null, null, null);
	}


	public void setAddButton(JButton theButton) {
		if (theButton != null) {
			addButton = theButton;
			// A listener is added only to a button that has none. Setting the same button twice
			// does not fire twice, but a button that already has any listener gets none from this
			// table.
			if (addButton.getActionListeners().length == 0) {
				addButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addAttribute();
					}
				});
			}
		}
	}


	public void setDeleteButton(JButton theButton) {
		if (theButton != null) {
			deleteButton = theButton;
			if (deleteButton.getActionListeners().length == 0) {
				deleteButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						deleteSelectedAttribute();
					}
				});
			}

			// since there will be no selection at startup, itwill start inactive
			deleteButton.setEnabled(false);
		}
	}


	public void addAttribute(String attrKey, String attrValue) {
		String key = WmiMetadataContainer.getMetadataSafeString(attrKey);
		String value = WmiMetadataContainer.getMetadataSafeString(attrValue);

		// Add a row at the end of the table
        myModel.insertRow( myModel.getRowCount(), new String[] {key, value} );

	}


	public void addAttribute() {
		String name = NEW_ATTRIBUTE_NAME;

		// come up with a safe column name, it needs to not be blank, and it
		// needs to not match another column name
		boolean nameIsUnique = false;
		while (!nameIsUnique) {
			// Candidates are "New Attribute", then "New Attribute 1", "New Attribute 2" and so on.
			// The counter is never reset after construction. With rows "New Attribute" and "New
			// Attribute 1" and the counter at 0, the result is "New Attribute 2".
			name = ((nextUnamedCounter == 0)?(NEW_ATTRIBUTE_NAME):(NEW_ATTRIBUTE_NAME + " " + nextUnamedCounter));
			nextUnamedCounter++;

			nameIsUnique = true;
			for (int i = 0; i < getRowCount(); ++i) {
				String rowKey = getValueAt(i, NAME_COLUMN).toString();
				if ((rowKey.equals(name))) {
					nameIsUnique = false;
					break;
				}
			}
		}

		// set the Name, no value at first
		addAttribute(name, null);

	}


	public void deleteSelectedAttribute() {
		int rowToDelete = getSelectedRow();
		if (rowToDelete >= 0) {
	        	myModel.removeRow( rowToDelete );
	        	if (myModel.getRowCount() > 0) {
	        		// Keeps the selection at the same index, which now holds the next row, or
	        		// moves it to the new last row. Deleting row 2 of 3 selects row 1.
	        		int selectRow = ((rowToDelete < myModel.getRowCount())?(rowToDelete):(myModel.getRowCount() -1));
	        		setRowSelectionInterval( selectRow, selectRow );
	        	}
		}
	}


	public void reloadTable() {
		// clear out the existing table
        int rows = myModel.getRowCount();
        for ( int r = 0; r < rows; r++ ) {
            // Rows shift up after each removal, so index 0 is removed rows times. Removing index r
            // would skip every other row.
            myModel.removeRow( 0 );     // always remove the first row
        }

        // Now make one row in the table for each attribute in our model
        if ( myData != null ) {
            // Sorted by key so rows appear in alphabetical order.
            Iterator i = new TreeSet( myData.getAttributeKeySet()).iterator();
            while ( i.hasNext() ) {
                String key = (String)i.next();
                String value = myData.getAttribute( key );

                addAttribute(key, value);
            }
        }
	}


	public void unloadTable() {
		if (myData != null) {
            // Now copy the existing table back into the model
            myData.removeAllAttributes();

            for ( int i = 0; i < getRowCount(); i++ ) {
                String key = (String) getValueAt( i, NAME_COLUMN );
                String val = (String) getValueAt( i, VALUE_COLUMN );
                myData.addAttribute( key, val );
            }
		}
	}


	public WmiMetadataContainer getMetadata() {
		return myData;
	}


	public void setMetadata(WmiMetadataContainer data) {
		// Compared by reference, so passing the same container does not reload and discard rows
		// not yet unloaded.
		if (myData != data) {
			myData = data;

			reloadTable();
		}
	}


	public void tableChanged(TableModelEvent e) {
		int row = e.getFirstRow();
		int col = e.getColumn();
		int type = e.getType();

		// no matter what else happens, we are making a change to the
		// table, so tell the data now

		if ((type == TableModelEvent.UPDATE) && (row >= 0) && (col >= 0)) {
			String keyChanged = getValueAt(row, NAME_COLUMN).toString();
			String newValue = getValueAt(row,VALUE_COLUMN).toString();
			if (keyChanged != null && myData != null) {
				myData.changeAttribute(keyChanged, newValue);
			}

		}

		// always let the parent class do its job
		super.tableChanged( e );
	}


	/**
	 * Enable the delete button only when a row is selected
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (deleteButton != null) {
			deleteButton.setEnabled(getSelectedRow() >= 0);
		}

		super.valueChanged(e);
	}



	// COULD try to have a generic message dialog that loads different
	// content for each decision, as well as different content for dialog,
	// what JOptionPane and others allow us to do, but since there are only
	// a couple of warnings, we just made them myself

	private WmiMessageDialog getDuplicateAttributeWarning() {

		WmiMessageDialog attrNameWarning = new WmiMessageDialog(WmiMetatagAttributeTable.RESOURCE_PATH);
		attrNameWarning.setModal(true);
		attrNameWarning.setMessageType(WmiMessageDialog.MESSAGE_ERROR);
		attrNameWarning.setOptionType(WmiMessageDialog.OPTION_OK);
		attrNameWarning.setMessage("MTTE_Warn_Duplicate_Attr_Name");

		return attrNameWarning;
	}

	private WmiMessageDialog getEmptyAttributeNameWarning() {

		WmiMessageDialog warning = new WmiMessageDialog(WmiMetatagAttributeTable.RESOURCE_PATH);
		warning.setModal(true);
		warning.setMessageType(WmiMessageDialog.MESSAGE_ERROR);
		warning.setOptionType(WmiMessageDialog.OPTION_OK);
		warning.setMessage("MTTE_Warn_Empty_Attr_Name");

		return warning;
	}


	////////////////////////
	////  Extend the table model to be specific to the attribute table
	////////////////////////////
	protected static class WmiMetatagAttributeTableModel extends DefaultTableModel {

		public WmiMetatagAttributeTableModel() {
			// nothing special
		}


		/**
		 * Fixed at two columns, name and value, whatever the base model holds.
		 */
		public int getColumnCount() {
	    	return TABLE_COLUMNS;
	    }


		public String getColumnName( int columnIndex ) {
        	String s = null;
        	// An index past the headings gives a null name.
        	if ( columnIndex < COLUMN_HEADINGS.length ) {
                s = COLUMN_HEADINGS[ columnIndex ];
            }
            return s;
        }


		public boolean isCellEditable( int row, int column ) {
            // each cell in our table is editable
            return true;
        }
    }


	protected class WmiMetatagAttributeNameCellEditor extends DefaultCellEditor {

		public WmiMetatagAttributeNameCellEditor() {
			// the default cell editor only supports text input
			super(new JTextField());
		}


		/**
		 * Check validity of the attribute name before accepting it.
		 * If the name is empty or the name we are using is already
		 * In use, we reject the change.
		 */
		public boolean stopCellEditing() {

			// pull out the current name
			String s = (String)getCellEditorValue();

			// check for uniqueness
			boolean isEmpty = ((s == null)?(true):(s.length() == 0));
			boolean isDuplicate = false;
			if (!isEmpty) {
				for (int i = 0; i < getRowCount(); ++i) {
					// The selected row is taken to be the one being edited, so re-confirming its
					// own name is not a duplicate.
					if (i != getSelectedRow()) {
						String rowKey = getValueAt(i, NAME_COLUMN).toString();
						if ((rowKey.equals(s))) {
							isDuplicate = true;
						}
					}
				}
			}

			// Returning false keeps the editor open, so the user must enter a non-empty, unique
			// name before editing ends.
			boolean compStatus;
			if (isEmpty) {
				getEmptyAttributeNameWarning().showDialog();
				compStatus = false;
			}
			else if (isDuplicate) {
				getDuplicateAttributeWarning().showDialog();
				compStatus = false;
			}
			else {
				compStatus = super.stopCellEditing();
			}

			return compStatus;
		}

	}


}
