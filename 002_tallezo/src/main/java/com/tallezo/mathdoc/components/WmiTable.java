package com.tallezo.mathdoc.components;

import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class WmiTable extends JTable {
	
	/**
	 * Every constructor calls initializeRenderers after super(), so the Mac styling applies
	 * however the table is built.
	 */
	public WmiTable() {
		super();
		initializeRenderers();
	}
	
	public WmiTable(TableModel dm) {
		super(dm);
		initializeRenderers();
	}
	
	public WmiTable(TableModel dm, TableColumnModel cm) {
		super(dm, cm);
		initializeRenderers();
	}
	
	public WmiTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		initializeRenderers();
	}
	
	public WmiTable(int numRows, int numColumns) {
		super(numRows, numColumns);
		initializeRenderers();
	}
	
	public WmiTable(Vector rowData, Vector columnNames) {
		super(rowData, columnNames);
		initializeRenderers();
	}
	
	public WmiTable(Object[][] rowData, Object[] columnNames) {
		super(rowData, columnNames);
		initializeRenderers();
	}
	
	/**
	 * Runs during construction, so an override executes before the subclass's own fields are
	 * initialised.
	 */
	protected void initializeRenderers() {
		if (RuntimePlatform.isMac()) {
			// Modify the default renderer
			setDefaultRenderer(Object.class, new WmiMacTableCellRenderer());
	        // Modify row height
	        setRowHeight(getRowHeight() + 2);
		}
	}
	
    /**
     * Mac tables look different from the Windows/Unix tables, so on Mac a
     * dedicated renderer applies the styling.
     * 
     */
    protected static class WmiMacTableCellRenderer extends JLabel implements TableCellRenderer {
        private static Font font = new Font("Lucida Grande", Font.PLAIN, 12);
        private static Color selectWithFocusColor = new Color(56, 117, 215);
        private static Color selectWithoutFocusColor = new Color(212, 212, 212);
        
        // Paint needs to know what to do when this is called
        boolean isSelected;
        /**
         * One renderer instance serves every cell, so these fields hold the state of the most
         * recent call, which paint reads.
         */
        boolean hasFocus;
        
        // We need a reference to the table containing our cells
        JTable myTable;
        
        public Component getTableCellRendererComponent(
                JTable table, 
                Object value, 
                boolean isSelected, 
                boolean hasFocus, 
                int row, 
                int column) {
            setFont(font);
            
            // Store the data
            this.isSelected = isSelected;
            this.hasFocus = hasFocus;
            myTable = table;
            
            // Set foreground color
            if (this.isSelected && (this.hasFocus || table.getColumnCount() > 1)) {
            	setForeground(Color.WHITE);
            } else {
            	setForeground(Color.BLACK);
            }
            
            // Set the value displayed in the cell
            setText(value.toString());
            
            // Set the text's position in our cell's area
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            
            // Adjust preferred size to make room for the text
            Dimension dim = getPreferredSize();
            // Preferred height is the text height plus the 10 px of border plus 6 more.
            dim.height += 6;
            setPreferredSize(dim);
            
            // Return us as component
            return this;
        }
        
        public void paint(Graphics g) {
            // Determine which background color to use
            Color bColor;
            if (isSelected && (hasFocus || myTable.getColumnCount() > 1)) {
                bColor = selectWithFocusColor;
            } else if (isSelected) {
                bColor = selectWithoutFocusColor;
            } else {
                bColor = Color.white;
            }
            
            g.setColor(bColor);
            g.fillRect(0, 0, getWidth()-1, getHeight()-1);
            
            // The background is filled first; super.paint then draws the label text over it.
            super.paint(g);
        }
    }

}
