package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Table of cloud messages, rendered with WmiTableCellRenderer.
 */
public class WmiMessageTable extends JTable {
	
	private static final long serialVersionUID = 1L;
	
	/**Number of cells per row. 
	 * 
	 * Currently there is one column that displays the author, timestamp and comment.
	 */
	private static final int NUM_COLUMNS = 1;
	
	/**Special spacer to fill the table row and assign focus to a null <code>Message</code> object.
	 * 
	 */
	private static final String SPACER = new String("    ");
	
	/** 
	 * Special case call that returns a hard-coded vector with the 
	 * "No Results message"
	 * 
	 * @return
	 */
	protected static Vector<Object> noresults() {
		Vector<Object> vec = new Vector<Object>(NUM_COLUMNS);
		vec.add(SPACER + "No Results");
		return vec;
	}
	
	/**
	 * This one Vector instance is placed in every empty table. Cells are not editable, so the
	 * model never changes it.
	 */
	protected static final Vector<Object> noResultsMessage = noresults();
	
	/**
	 * Return a vector containing column headers.
	 * 
	 * Only column 1 is named (column heading is "Message").
	 * 
	 * Vector's <code>Object</code> is statically cast as a <code>String</code>, for simplicity of
	 * use.
	 * 
	 * @return
	 */
	static Vector<String> init() {
		Vector<String> vec = new Vector<String>();
		vec.add("Message");
		return vec;
	}
	
	protected static final Vector<String> colNames = init();
	
	
	protected int cachedWidth = 120;
	

	/**
	 * Sets the number of Message objects to display in any view of Messages.
	 * 
	 * The number of Messages in the Table view may be less than this 
	 * at any given time.
	 */
	public static final int MESSAGES_IN_TABLE = 10;
	
	protected WmiTableCellRenderer tableCellRenderer;
	
	/**
	 * Instantiates this table with the provided <code>Iterator</code> 
	 * of <code>Message</code>s.
	 * 
	 * @param messages
	 */
	public WmiMessageTable(Iterator<Message> messages) {
		setData(messages);
	}
	
	/**
	 * Resets the data in the table with another list of messages.
	 * @param messages
	 */
	public void setData(Iterator<Message> messages) {
	
		Vector<Vector<Object>> vec = new Vector<Vector<Object>>();
		int i = 0;
		
		if(messages != null) {
			
			// Takes at most MESSAGES_IN_TABLE items and leaves the rest of the iterator unread.
			while(messages.hasNext() && i<MESSAGES_IN_TABLE) { 
				Message m = messages.next();
				Vector<Object> row = new Vector<Object>();
				row.add(m);
				vec.add(row);
				i++;
			}
		}
		
		maintainConstantTableSize(vec);
		// setModel rebuilds the column model, so the renderer and width must be applied after this
		// line or they would be lost.
		setModel(new WmiMessageTableModel(vec));
		
		/* Needed to be instantiated here b/c when width changes are required, it needs to be invoked
	     * without having to call rebuild, which recreates the tableCellRenderer each time, linking to
	     * a new TableModel.
	     */
		tableCellRenderer = new WmiTableCellRenderer();
		
		// There is only 1 column in the Table Model, so hard-coded columnNumber is acceptable. 
		getColumnModel().getColumn(0).setCellRenderer(tableCellRenderer);
		
		setColumnWidths(cachedWidth);
		// Fits the renderer layout. With a 12-point font the labels need 15 + 2 + 17 = 34 pixels.
		setRowHeight(35);	
	}
	
	/**
	 * Adjusts the size of the table cells to the appropriate cell width.
	 * @param w
	 */
	public void layoutTable(int w) {
		cachedWidth = w;
		setColumnWidths(cachedWidth);
		if(tableCellRenderer != null) {
			tableCellRenderer.adjustCellSize(cachedWidth);
		}
	}
	
	/**
	 * Contract is that the table data model must have 10 entries in 
	 * each table to maintain compatibility with other methods of 
	 * this class.
	 * @param vec
	 */
	protected void maintainConstantTableSize(Vector<Vector<Object>> vec) {
		// Pads to exactly MESSAGES_IN_TABLE rows. For example, 3 messages get 7 blank rows. Only a
		// fully empty list gets the "No Results" row, which goes at index 4, the fifth row.
		if(vec.size() < MESSAGES_IN_TABLE) {
			int diff = MESSAGES_IN_TABLE - vec.size();
			
			for(int i=0; i<diff; i++) {
				if(diff==MESSAGES_IN_TABLE && i==4) {
					vec.add(noResultsMessage);
				} else {
					// DefaultTableModel pads each short row to the column count with null, so
					// blank rows render empty and show no tooltip.
					vec.add(new Vector<Object>(NUM_COLUMNS));
				}
			}
		} 
	}
	
	public String getToolTipText(MouseEvent e) {
		String tip = null;
		Point p = e.getPoint();
		int rowIndex = rowAtPoint(p);
		int colIndex = columnAtPoint(p);
		
		if(colIndex == 0 && getModel() != null) {
			Object o = getModel().getValueAt(rowIndex, colIndex);
			if(o instanceof Message) {
				Message m = (Message)o;
				if(m.getInappropriate()) {
					tip = WmiFlag.FLAGGED_MESSAGE_VALUE;
	            } else {
	            	// Integer division: 1536 bytes shows "1 KB", and anything under 1024 bytes
	            	// shows "0 KB".
	            	tip = m.toString() + " " + m.getDocSize()/1024 + " KB"; 
	            }
			}
		} 
		return tip;
	}
	
	public void setColumnWidths(int w) {
		if(getColumnModel().getColumnCount() > 0) {
			getColumnModel().getColumn(0).setPreferredWidth(w);
		}
	}
	
	public class WmiMessageTableModel extends DefaultTableModel {
		
		private static final long serialVersionUID = 1L;
		
		public static final int AUTHOR_COLUMN = 0;
		
		public WmiMessageTableModel(Vector<Vector<Object>> data) {
			super(data, colNames);
		}
		
		public boolean isCellEditable(int row, int col) {
			return false;
		}
	}
	
	
}
