package com.tallezo.mathdoc.collaboration.cloud.ui;

import com.tallezo.mathdoc.collaboration.cloud.api.Message;
import com.tallezo.mathdoc.components.WmiComponentUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer for the WmiMessageTable class. The MessageTable allows the contract of
 * this class to alter over time, where as this class initializes itself based on
 * whatever strings and contents those strings and <code>Message</code>s have.
 * 
 * As a result, it is assumed that most sizes will be pre-determined according to the length
 * of the outer panel. 
 * 
 * The panel contains 3 <code>JLabel</code>s: the Author and Timestamp on the top line,
 * and the <code>Message</code> Comment below them.
 *  
 */
public class WmiTableCellRenderer extends JPanel implements TableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	
	/**Padding for this JPanel and its children
	 * 
	 */
	protected static final int PAD = 5;

	/**Uniform height for all child  
	 * <code>JLabel </code> comments.
	 * 
	 * Set according to the font size.
	 */
	protected int UPPER_LABEL_HEIGHT, COMMENT_LABEL_HEIGHT;
	
	/**Percentage of the parent width to be occupied by the Author Label.
	 * 
	 * The remaining width will be dedicated to the Timestamp label.
	 */
	protected static final double AUTHOR_PERCENT_WIDTH = 0.53;
	
	protected static final double SMALL_FONT_PERCENT = 0.8;
	
	protected static final Color darkerColor = new Color(230, 245, 255);
	protected static final Color lighterColor = Color.WHITE;
	protected static final Color selectedColor = new Color(180, 220, 255);
	protected static final Color authorColor = Color.DARK_GRAY;
	protected static final Color DATE_COLOR = Color.DARK_GRAY;
	
	/**Label displays the author of the <code>Message</code> associated with the 
	 * given cell. This value must be set <b>uniquely</b> for each cell in the table,
	 * but that can be done in <code>getTableCellRendererComponent</code>.
	 */
	protected JLabel authorLabel;
	
	/**Label displays the comment field of the <code>Message</code> associated with the 
	 * given cell. This value must be set <b>uniquely</b> for each cell in the table,
	 * but that can be done in <code>getTableCellRendererComponent</code>.
	 */
	protected JLabel commentLabel;

	/**Label displays the timestamp of the <code>Message</code> associated with the 
	 * given cell. This value must be set <b>uniquely</b> for each cell in the table,
	 * but that can be done in <code>getTableCellRendererComponent</code>.
	 */
	protected JLabel dateLabel;

	protected static ImageIcon flagIcon;
	
	/**
	 * Static and shared by every renderer, so the last width set applies to all of them.
	 */
	protected static int cachedWidth;
	
	protected String today;
	
	public WmiTableCellRenderer() {
		super();
		init();
		
		setOpaque(true);
		setLayout(null);
		
		add(authorLabel);
		add(dateLabel);
		
		add(commentLabel);
		
		// A new renderer starts at the last width set on any renderer, or 0 before any layout.
		adjustCellSize(cachedWidth);
		
		// Fixed when the renderer is built. setData creates a new renderer, which refreshes it.
		today = DateFormat.getDateInstance().format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * Initialize sub components: flag and all other JLabels.
	 */
	protected void init() {
		
		authorLabel = new JLabel();
		commentLabel = new JLabel();
		dateLabel = new JLabel();
		
		authorLabel.setForeground(authorColor);
		
		dateLabel.setForeground(DATE_COLOR);
		dateLabel.setHorizontalAlignment(JLabel.RIGHT);
		

		Font f = authorLabel.getFont();
		// With a 12-point font: COMMENT_LABEL_HEIGHT = 17, the smaller font is rint(9.6) = 10, and
		// UPPER_LABEL_HEIGHT = 15.
		COMMENT_LABEL_HEIGHT = PAD + f.getSize();
		int smallerFontSize = (int)Math.rint(f.getSize() * SMALL_FONT_PERCENT);
		Font smaller = new Font(f.getName(), f.getStyle(), smallerFontSize);
		UPPER_LABEL_HEIGHT = PAD + smaller.getSize();
		authorLabel.setFont(smaller);
		dateLabel.setFont(smaller);

		// Static, and reloaded by each new renderer.
		flagIcon = WmiComponentUtil.getImageIcon("com/tallezo/mathdoc/collaboration/cloud/ui/resources/warning.png");
	}
	
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		
		if(value instanceof Message) {
			Message m = (Message)value;
			
			Date d = new Date(m.getTimestamp());
		
			String dateString = DateFormat.getDateInstance().format(d);
	
			authorLabel.setText(m.getAuthor());
			// Compares formatted dates in the default locale, so a match means the same calendar
			// day.
			if(today.equals(dateString)) {
				// Messages created today display their time rather than their date
				String mt = DateFormat.getTimeInstance().format(d);
				dateLabel.setText(mt);
			} else {
				dateLabel.setText(dateString);
			}
			
			if(m.getInappropriate()) {
				commentLabel.setIcon(flagIcon);
			} else {
				commentLabel.setIcon(null);
			}
			commentLabel.setText(m.getComment());
			setRowColor(row, isSelected);		
		} 
		else {
			authorLabel.setText("");
			dateLabel.setText("");
			commentLabel.setIcon(null);
			
			if(value instanceof String) {
				commentLabel.setText((String)value);
			} else {
				commentLabel.setText("");
			}
			// Placeholder rows stay white and never show the selection colour.
			setBackground(Color.WHITE);
		}
		return this;
	}
	
	/** Adjust authorLabel, dateLabel and commentLabel sizes.
	 *  Apply a standard height to top textLabels.
	 *  Adjust locations of labels based on size.
	 * ---------------------------
	 * | authorLabel | dateLabel |
	 * | ----------comment-------|
	 * ---------------------------
	 */
	protected void adjustCellSize(int w) {
		
		cachedWidth = w;
		// For w = 200: width = 195, wLabel = rint(106) = 106, and wTimestamp = 195 - 106 - 5 = 84.
		// The date label spans x = 111 to 195.
		int width = w - PAD;
		
		int wLabel = (int) Math.rint(AUTHOR_PERCENT_WIDTH * w);
		int wTimestamp = width - wLabel - PAD;
		
		authorLabel.setBounds(0, 0, wLabel, UPPER_LABEL_HEIGHT);
		dateLabel.setBounds(wLabel + PAD, 0, wTimestamp, UPPER_LABEL_HEIGHT);
		
		// PAD/2 is integer division and gives 2 pixels.
		commentLabel.setBounds(0, UPPER_LABEL_HEIGHT + PAD/2, width, COMMENT_LABEL_HEIGHT);
	}

	protected void setRowColor(int row, boolean isSelected) {
		// d is whole only for odd rows, so odd rows get lighterColor and even rows get
		// darkerColor. Row 0 gives 0.5, which rints to 0, so it is darker.
		double d = (row+1)/2.0;
		int i = (int) Math.rint(d);
		
		if(isSelected) {
			this.setBackground(selectedColor);
		} else if(d == i) {
			this.setBackground(lighterColor);
		} else {
			this.setBackground(darkerColor);
		}
	}
}
