package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiNonSplitableInlineView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;

/**
 * This object manages a row in a table.
 */
public class WmiMathTableRowView extends WmiNonSplitableInlineView {

    /**
     * Stays UNSET until layout reads the row's alignment attribute.
     */
    private Integer rowAlignment = WmiMathTableView.ALIGN_STYLE_UNSET;
    private ArrayList columnAlignments = new ArrayList();
    private ArrayList alignGroupAlignments = new ArrayList();
    private int maxHeight = 0;
    /**
     * Largest first-child baseline among this row's cells, recomputed on each layout.
     */
    private int cellMaxBaseline = 0;
    private boolean isLabelRow = false;

    public WmiMathTableRowView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public boolean isLabelRow() {
        return isLabelRow;
    }
    
    /**
     * Set whether this row is the labeled row or not.
     */
    public void setLabelRow(boolean label) {
        isLabelRow = label;
    }
    
    /**
     * Retrieves the View for the MathML table containing this row.
     * 
     * @return The view containing this row.
     */
    private WmiMathTableView getTableView() {
    	WmiCompositeView parent = this.getParentView();
    	
    	// Null when the parent is not a table view.
    	return parent instanceof WmiMathTableView ? (WmiMathTableView) parent : null;
    }

		protected void initializeView(WmiCompositeModel model) throws WmiNoReadAccessException {
			super.initializeView(model);
			// add a leading label cell if the label side is left
	    WmiMathTableModel table = (WmiMathTableModel) model.getParent();
	    WmiMathTableModel.WmiMathTableAttributeSet attrs = (WmiMathTableModel.WmiMathTableAttributeSet) table.getAttributesForRead();
			if (model.getTag() == WmiModelTag.MATH_TABLE_ROW && attrs.getSide().startsWith("left")) {
				// An empty text cell is always inserted in front of the existing cells
				WmiView[] newChildren = new WmiView[this.getChildCount() + 1];
				// Existing cells shift one slot right so the new blank label cell sits at index 0,
				// and length is raised to match the grown children array.
				System.arraycopy(this.children, 0, newChildren, 1, this.getChildCount());
				
				WmiMathDocumentModel doc = model.getDocument();
				WmiTextModel textModel = new WmiTextModel(doc);
				WmiMathTableModel.WmiMathTableDataModel cellModel = new WmiMathTableModel.WmiMathTableDataModel(doc, textModel);
				WmiMathTableCellView cellView = new WmiMathTableCellView(cellModel, this.getDocumentView());
				cellView.updateView();
				cellView.setParentView(this);
				newChildren[0] = cellView;
				this.length++;
				this.children = newChildren;
			}
	  }
    
			public void layoutView() throws WmiNoReadAccessException {
			     if(!this.isLayoutValid()){
			    	WmiMathTableView table = getTableView();
			        int viewCount = this.getChildCount();
			
				    maxHeight = 0;
				    boolean matrix = table.isMatrix() && table.cellLinebroken;
				    
				    //For matrices with layout like enabled, get total width and maxHeight 
				    //of the matrix, so that the table view can center this row using its 
				    //alignment setting
				    this.width = 0;
				    if (matrix){
			    		for (int i = 0; i < viewCount; i++) {
					        WmiMathTableCellView cellView = ((WmiMathTableCellView) this.getChild(i));
			    	      	this.width += cellView.getWidth() + table.getColumnSpacing(i);
			    	      	maxHeight = maxHeight > cellView.getHeight() ? maxHeight : cellView.getHeight();
			    		}
			    		this.height = maxHeight;
			    	}
			    	
			        WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet attrs = (WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet)getModel().getAttributesForRead();
			        this.getRowAlignment(attrs);
			        this.getColumnAlignment(attrs);
			        
			        // figure out how tall and wide the row is, given its cells
			        // first get the max height and max baseline
			        this.cellMaxBaseline = 0;
			        for (int i = 0; i < viewCount; i++) {
			            WmiMathTableCellView cellView = ((WmiMathTableCellView) this.getChild(i));
			            if( ((WmiMathTableModel)table.getModel()).containsAlignmentElement() ){
			            	// With alignment elements present, every cell is laid out again before
			            	// its baseline and height are read, so the maximums below use current
			            	// sizes.
			            	cellView.invalidate(LAYOUT_VALIDITY);
			            	cellView.layoutView(false, true);
			            }
			            if(cellView.getChildCount() > 0) {
			                // Only the first child's baseline counts; cells with no children leave
			                // cellMaxBaseline unchanged.
			                int cellBaseline = ((WmiPositionedView)cellView.getChild(0)).getBaseline();
			                if(cellBaseline > this.cellMaxBaseline) {
			                    this.cellMaxBaseline = cellBaseline;
			                }
			            }
			            maxHeight = maxHeight > cellView.getHeight() ? maxHeight : cellView.getHeight();
			        }
			        
			        int maxWidth = 0;
			        // now iterate through and set the horizontal offsets for each cell
			        for (int i = 0; i < viewCount; i++) {
			            WmiMathTableCellView cellView = ((WmiMathTableCellView) this.getChild(i));
			            int columnSpan = cellView.getColumnSpan();
			            cellView.getRowIndex();
			            int cellColumnIndex = cellView.getColumnIndex();
			            int cellWidth = cellView.getWidth();
			            
			            // now we grab the max width of the current cellColumnIndex
				  		// and add to horizontal offset
			            int columnOffset = 0;
			            int columnWidth = Integer.MAX_VALUE;
			            
			            if(table != null) {
			            	// get the cell size         
			                // number of columns, not number of cells in current row
				        	for(int j = 0; j < cellColumnIndex; j++){
				    	        // A column starts after the widest cell plus spacing of every
				    	        // earlier column: widths 30 and 40 with spacing 5 each put column
				    	        // 2 at 35 + 45 = 80.
				    	        columnOffset += (table.getMaximumColumnWidth(j)) + (table.getColumnSpacing(j));
				        	}
				        	
				        	// number of columns, not number of cells in current row
				        	// if this is a label row, and it is the last column, we need to 
			            	// use the max # of columns instead of the actual # of columns in this row
				        	if (this instanceof WmiMathTableLabeledRowView && cellColumnIndex == getChildCount() - 1) {
				        		columnOffset = 0;
				        		for(int j = 0; j < table.getMaxNumberOfColumns(); j++){
				        			// The last cell of a labeled row is placed after all of the
				        			// table's columns, however many cells this row has.
				        			columnOffset += (table.getMaximumColumnWidth(j)) + (table.getColumnSpacing(j));
				        		}
				        	}
				        	
			                // for a spanning cell, we need to merge a number of columns		        	
				        	columnWidth = table.getMaximumColumnWidth(cellColumnIndex);
				        	for(int j = cellColumnIndex +1; j < cellColumnIndex + columnSpan; j++){
				        		// A spanned cell gets its first column's width plus width and
				        		// spacing for each further column: a span of 2 from column 1 with
				        		// widths 40 and 50 and spacing 5 gives 40 + 55 = 95.
				        		columnWidth += (table.getMaximumColumnWidth(j)) + (table.getColumnSpacing(j));
				        	}
				        	
			                if ((columnOffset + columnWidth) > maxWidth){
			                	maxWidth = columnOffset + columnWidth;
			                }
			            } else {
		                	maxWidth = Integer.MAX_VALUE;
			            }

			        	// Now check if the cell has alignment specified
            			Integer cellHorizontalAlignment;
            			cellHorizontalAlignment = cellView.getHorizontalAlignment();
            			if ( cellHorizontalAlignment.equals(WmiMathTableView.ALIGN_STYLE_UNSET) ) {
            				// Alignment falls back from the cell, to this row's column list by
            				// child position, to the table's setting by column index, and finally
            				// to center.
            				cellHorizontalAlignment = getColumnAlignment(i);
            			}
            			if ( cellHorizontalAlignment.equals(WmiMathTableView.ALIGN_STYLE_UNSET) && table != null ) {
            				cellHorizontalAlignment = table.getColumnAlignment(cellColumnIndex);
            			}
            			if ( cellHorizontalAlignment.equals(WmiMathTableView.ALIGN_STYLE_UNSET) ){
            				cellHorizontalAlignment = WmiMathTableView.ALIGN_STYLE_CENTER;
            			}
            			
            			//add horizontal offset
            			int cellOffset = columnOffset;
            			
            			if ( cellHorizontalAlignment.equals(WmiMathTableView.ALIGN_STYLE_CENTER) ){
            				// Only a cell narrower than its column is shifted; a wider cell stays
            				// at the column's left edge, and left alignment adds nothing.
            				if (cellWidth < columnWidth){
            					cellOffset += (columnWidth - cellWidth)/2;
            				}
           				}
           				else if( cellHorizontalAlignment.equals(WmiMathTableView.ALIGN_STYLE_RIGHT) ) {
           					if (cellWidth < columnWidth){
           						cellOffset += (columnWidth - cellWidth);
           					}
           				}
            			
            			cellView.setHorizontalOffset(cellOffset);
			        }

			        for (int i = 0; i < viewCount; i++) {
			            WmiMathTableCellView cellView = ((WmiMathTableCellView) this.getChild(i));
			            
			            int cellRowIndex = cellView.getRowIndex();
			            int rowSpan = cellView.getRowSpan();
			            
			            int cellVerticalOffset = 0;

			        	// vertical offset is controlled by row totals
				  		// add to vertical offset
				        int rowHeight = Integer.MAX_VALUE;
			            if(table != null){
				        	// number of rows, not number of cells in current row
				        	rowHeight = table.getMaximumRowHeight(cellRowIndex);

				        	if (rowHeight > maxHeight){
				        		// The row takes the table's tallest height for the cell's row, so
				        		// maxHeight here can exceed the tallest cell in this row alone.
				        		maxHeight = rowHeight;
				        	}

				        	// for a spanning cell, we need to merge a number of rows
				        	if(rowSpan > 1){
				        		for(int j = cellRowIndex +1; j < cellRowIndex + rowSpan; j++){
				        			rowHeight += table.getMaximumRowHeight(j) + table.getRowSpacing(j);
				        		}
				        	}
			            } else {
			            	maxHeight = Integer.MAX_VALUE;
			            }

				        	//Now check if the cell has alignment specified
            			Integer cellVerticalAlignment;
            			cellVerticalAlignment = cellView.getVerticalAlignment();
            			if(cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_UNSET)) {
            				//Get the row alignment
            				cellVerticalAlignment = rowAlignment;
            			}
            			if (cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_UNSET) && table != null ) {
            				cellVerticalAlignment = table.getRowAlignment(cellRowIndex);
            			}
            			if (cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_UNSET)){
            				cellVerticalAlignment = WmiMathTableView.ALIGN_STYLE_CENTER;
            			}
            			
            			if (cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_TOP) ) {
            		      WmiTextView textView = (WmiTextView)WmiViewUtil.findFirstDescendantOfClass(cellView, WmiTextView.class);
            		      if (textView != null) {
            			 	  // Negating the text's space above lifts the first text so it starts
            			 	  // at the row top; the first row is pushed back down by the frame
            			 	  // spacing. Cells without text keep offset 0.
            			 	  cellVerticalOffset = textView.computeSpaceAbove() * -1;
            			 	  if (cellRowIndex == 0) cellVerticalOffset += table.getFrameSpacing(WmiMathTableView.FRAME_SPACING_VERTICAL);
            			 	}
            			}
            			else if( cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_BOTTOM) ){
            				// Bottom alignment leaves all slack above the cell, using maxHeight as
            				// raised so far in this loop.
            				cellVerticalOffset = maxHeight - cellView.getHeight();
            			}
            			else if( cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_CENTER) ){
            				// Half the slack goes above: a 40-high row and a 30-high cell give an
            				// offset of 5. Axis alignment uses the same rule.
            				cellVerticalOffset = (maxHeight - cellView.getHeight())/2;
           				}
           				else if( cellVerticalAlignment.equals(WmiMathTableView.ALIGN_STYLE_AXIS) ){
           					cellVerticalOffset = (maxHeight - cellView.getHeight())/2;
           				}
           				cellView.setVerticalOffset(cellVerticalOffset);
			        }
			        
			        // Links are rebuilt on every layout, so they follow the current cell order.
			        this.addNavigationLinks();

			        // We don't want to fiddle the width and height in tableview. We use the width and 
			        // height value store in this view directly.
			        if (!matrix){
				        this.height = maxHeight;
				        this.width = maxWidth;
			        }
			        
			        // Marking the layout valid makes later calls skip the work until the row is
			        // invalidated again.
			        this.markValid( LAYOUT_VALIDITY );
			        this.checkRepaint();
			    }
	  	}

    /**
     * Intentionally does nothing.
     */
    public void adjustVerticalLayout() throws WmiNoReadAccessException {
    }
    
				/**
				 * Draws the column separators, then the row contents.
				 */
				public void draw(Graphics g, WmiRenderPath path, Rectangle bounds) {
            	    Graphics2D g2 = (Graphics2D) g;
        		
        	    // get colspacing for the lines.
	                int colspacing = 0;
	                // total width of the columns left of the line
	                int width = 0;
	                int columnSpan = 0;

	                WmiMathTableView table = getTableView();
	        		int rowIndex = table.indexOf(this);
	        		// A label row in a table without cell linebreaking returns before super.draw,
	        		// so neither its lines nor its contents are drawn.
	        		if (table != null && !table.cellLinebroken && isLabelRow()) {
	        			return;
	        		}
	        		
        			boolean skipFirstColumnForLabel = false;
        			int childCount = getChildCount();
        			// With the label on the right, the label cells are left out;
        			//  otherwise the first column holds the label
        			if (table != null && table.containsLabeledRow()) {
						if (table.getSide() == WmiMathTableView.RIGHT_SIDE || table.getSide() == WmiMathTableView.RIGHT_OVERLAP_SIDE) {
							if (this instanceof WmiMathTableLabeledRowView) {
								childCount -= 2;
							}
							else {
								childCount -= 1;
							}
						}
						else {
							skipFirstColumnForLabel = true;
						}
					}
            	    if (table != null) {
					for (int i = 0; i < childCount; i++) {
					    Integer style = table.getColumnLineStyle(i);
					    if (style != WmiMathTableView.LINE_STYLE_NONE) {
					    	// Adjust the index in case of spanning columns
					    	// The value for i will include only the cells that are present;
					    	// They may come into the table at a column index further along 
					    	// in the table (get the index from the table)
					    	int index = table.getColumnIndex(rowIndex, i);

					    	// No line is drawn after the table's last column.
					    	if (index != table.getMaxNumberOfColumns() - 1 ) {
	        	    			// get the current cellView
				    	        WmiMathTableCellView cell = (WmiMathTableCellView) this.getChild(i);

				    	        // if the cellView spans a number of columns, add the width of those columns to the col offset
				    	        columnSpan = cell.getColumnSpan();
				    	        if (columnSpan > 1)
				    	        {
				    	        	// use the actual # of columns, unlike in other places here
                        			int left = index;
                        			// We can get a column span that would go off the right side of the table.  To keep from throwing an IndexOutOfBounds...
                        			// check for that and use < where needed
                        			int right = ((index + columnSpan < table.getMaxNumberOfColumns()) ? (index + columnSpan) : (table.getMaxNumberOfColumns()));
                        			for( int c = left; c < right; c++ ) {
                        				if (c > 0) {
                        					colspacing += table.getColumnSpacing(i) / 2;
                        				}
                        				width += table.getMaximumColumnWidth(c);
                        				if( c < table.getMaxNumberOfColumns() ) {
                        					colspacing += table.getColumnSpacing(i + 1) / 2;
                        				}
                        			}
				    	        } 
				    	        else
				    	        {
				    	        	width = 0;
	                    	    		colspacing = 0;
	                    	    		for (int j = 0; j <= index; j++)
	                    	    		{
	                    	    			width += table.getMaximumColumnWidth(j);
	            	                        colspacing += table.getColumnSpacing(j);
	                    	    		}

	                    	    		// Widths and full spacings of columns 0..index, less half
	                    	    		// this column's spacing, put the line mid-gap: widths 30
	                    	    		// and 40 with spacing 10 at index 1 give 70 + 20 - 5 = 85,
	                    	    		// halfway between column 1's right edge at 80 and the next
	                    	    		// column at 90.
	                    	    		colspacing -= table.getColumnSpacing(index) / 2;
				    	        }

	                    	    	// x offset is determined by adding (table offset) + (row offset)
	                        		// + (sum of width of column) + (column spacing)
	                        		int x = path.getHorizontalOffset() + getHorizontalOffset() + colspacing + width;

	                    	    	// The current stroke is saved so the dashed stroke set below
	                    	    	// can be restored after this line.
	                    	    	Stroke s = g2.getStroke();
	                    	    	if (style == WmiMathTableView.LINE_STYLE_DASHED) {
	                    	    		float[] dash = { 1.5f };
	                    	    	    // Dashed lines are 1 unit wide with 1.5-unit dashes and
	                    	    	    // gaps, starting 1 unit into the pattern.
	                    	    	    g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, dash, 1));
	         	                    }

					    	       	// the first row needs to be shifted a little
	                                        	int top = 0;
					    	       	// necessary for the potentially uneven spacing between the frame 
	    	                               	// border and first row elements
	                                        	int framespacing = 0;
					    	       	// row line needs to be slightly adjusted
	                                        	int rowspacing = 0;
					    	       	// first row is a special case, start adjusts by the border spacing 
					    	       	// and the other rows are adjusted by the row spacing
					    	       	if(table.indexOf(this) == 0)
					    	       	{
					    	       		// The top row's line starts below the frame spacing. With
					    	       		// more rows it runs on by half the row spacing plus the
					    	       		// frame spacing; a lone row gets twice the frame spacing.
					    	       		top = path.getVerticalOffset() + table.getFrameSpacing(WmiMathTableView.FRAME_SPACING_VERTICAL);
					    	    		if (table.getChildCount() > 1)
					    	    		{
					    	    			rowspacing = table.getRowSpacing(table.indexOf(this)) / 2;
                                    				framespacing = table.getFrameSpacing(WmiMathTableView.FRAME_SPACING_VERTICAL);
					    	    		}
					    	    		else
					    	    		{
					    	    			framespacing = table.getFrameSpacing(WmiMathTableView.FRAME_SPACING_VERTICAL) * 2;
					    	    		}
					    	       	}
					    	       	else if(table.indexOf(this) == table.getChildCount() - 1)
					    	       	{
					    	       		// The last row's line starts half the preceding row
					    	       		// spacing above the row and is shortened by the frame
					    	       		// spacing.
					    	       		rowspacing = table.getRowSpacing(table.indexOf(this) - 1) / 2;
	                                        	top = path.getVerticalOffset() + getVerticalOffset() - rowspacing;
					    	       		framespacing = table.getFrameSpacing(WmiMathTableView.FRAME_SPACING_VERTICAL) * -1;
					    	       	}
					    	       	else
					    	       	{
					    	    		rowspacing = table.getRowSpacing(table.indexOf(this));
					    	    		if (table.containsLabeledRow() && !table.drawOverlappedLabel() && !this.isLabelRow() && table.indexOf(this) == 1) {
					    	    			// The first row under a label row that is not drawn
					    	    			// overlapped starts at the path's offset and extends
					    	    			// by twice the frame spacing.
					    	    			top = path.getVerticalOffset();
						    	    		framespacing = table.getFrameSpacing(WmiMathTableView.FRAME_SPACING_VERTICAL) * 2;
					    	    		} else {
					    	    			// start half the row spacing plus one above the row
                                        				top = path.getVerticalOffset() + getVerticalOffset() - ((rowspacing / 2) + 1);
					    	    		}
					    	       	}
					    	      	// Calculate special "height" of column for rowspan > 1 and rows other than the last one
					    	       	int height = 0;
					    	       	int rowSpan = cell.getRowSpan();
					    	       	if (rowSpan > 1)
					    	       	{
					    	       		for (int r = 0; r < rowSpan; r++)
					    	       		{
					    	       			// A line beside a row-spanning cell covers every
					    	       			// spanned row plus the spacing after each, except
					    	       			// after the table's last row.
					    	       			height += table.getMaximumRowHeight(rowIndex + r);
					    	       			if ((rowIndex + r) < (table.getNumberOfRows() - 1))
					    	       			{
					    	       				height += table.getRowSpacing(rowIndex + r);
					    	       			}
					    	       		}
					    	       	}
					    	       	else
					    	       	{
					    	       		height = getHeight();
					    	       	}
					    	       	//The i + columnSpan is used here to know if the current cell span to the last column.
					    	       	//If this is the case then no line has to be draw. The first column is skipped when it holds the label.
					    	       	if (i + columnSpan < table.getMaxNumberOfColumns() && table.getCellWidth(rowIndex, index) != 0 && !( i == 0 && skipFirstColumnForLabel ) ) {
					    	       		// Don't draw a line right of the label cell. 
					    	       		if (!isLabelRow) {
					    	   	      	    g2.drawLine(x, top, x, top + height + rowspacing + framespacing);
					    	       		}
					    	       	}
					    	       	g2.setStroke(s);
					    	     }
					    	}
					    }
				}

			        // Contents are drawn after the column lines, so they paint over them.
			        super.draw(g, path, bounds);
				}

    /**
     * Get the row height
     */
    public int getMaxHeight() {
        return this.maxHeight;
    }


    /**
     * Set the row height.
     */
    public void setMaxHeight(int height) {
    	this.maxHeight = height;
    }
    
    /**
     * Get the maximum baseline of the cells in this row
     */
    public int getMaxBaseline() {
        return this.cellMaxBaseline;
    }

	//Get Row alignment from model attributes
    private void getRowAlignment(WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet attrs) {
        String alignment = attrs.getRowAlign() != null ? attrs.getRowAlign() : "";
    	// "baseline" is treated as center. Any other or missing value leaves the row UNSET, so
    	// each cell falls back to the table's row alignment.
    	if ( alignment.equals("top") ) {
    	    rowAlignment = WmiMathTableView.ALIGN_STYLE_TOP;
    	}
    	else if( alignment.equals("bottom") ) {
    		rowAlignment = WmiMathTableView.ALIGN_STYLE_BOTTOM;
    	}
    	else if( alignment.equals("center") || alignment.equals("baseline") ) {
    		rowAlignment = WmiMathTableView.ALIGN_STYLE_CENTER;
    	}
    	else if( alignment.equals("axis") ) {
    		rowAlignment = WmiMathTableView.ALIGN_STYLE_AXIS;
    	}
    	else {
    		rowAlignment = WmiMathTableView.ALIGN_STYLE_UNSET;
    	}
    }
    
    //Get Column alignments from model attributes
    private void getColumnAlignment(WmiMathTableModel.WmiMathTableAttributeSet attrs) {
        String alignment = attrs.getColumnAlign() != null ? attrs.getColumnAlign() : "";
        // With no attribute the split yields one empty token, so every column becomes UNSET.
        String[] s = alignment.split(" ");
        
    	Integer lastAlignment = WmiMathTableView.ALIGN_STYLE_UNSET;
    	columnAlignments.clear();
    	for (int kid = 0; kid < this.getChildCount(); kid++) {
    	    if (kid < s.length){
    		if(s[kid].equals("left")){
    		    columnAlignments.add(kid, WmiMathTableView.ALIGN_STYLE_LEFT);
    		}
    		else if(s[kid].equals("right")){
    		    columnAlignments.add(kid,WmiMathTableView.ALIGN_STYLE_RIGHT);
    		}
    		else if(s[kid].equals("center")){
    		    columnAlignments.add(kid,WmiMathTableView.ALIGN_STYLE_CENTER);
    		}
    		else{
    		    // Any token other than left, right or center, including an empty one from doubled
    		    // spaces, maps to UNSET.
    		    columnAlignments.add(kid,WmiMathTableView.ALIGN_STYLE_UNSET);
    		}
    		lastAlignment = (Integer) columnAlignments.get(kid);
    	    }
    	    else {
    		// Cells past the listed alignments repeat the last listed one: "left right" across
    		// four cells gives left, right, right, right.
    		columnAlignments.add(lastAlignment);
    	    }
    	}
    }
    
    //Get alignment groups alignments
    public void getAlignGroupAlignments(WmiMathTableModel.WmiMathTableAttributeSet attrs){
        String alignment = attrs.getGroupAlign() != null ? attrs.getGroupAlign() : "";
    	// Get the 'groups of columns' alignment
		alignGroupAlignments.clear();
		String[] s = alignment.split("[\\{\\}]");
		for (int i = 0; i < s.length; i++) {
			if (!s[i].trim().equals("")) {
				ArrayList groupList = new ArrayList();
				String[] list = s[i].split(" ");
				for (int j = 0; j < list.length; j++) {
					if ( list[j].equals("left") ){
						groupList.add(WmiMathTableView.ALIGN_STYLE_LEFT);
					}
					else if ( list[j].equals("right") )
						groupList.add(WmiMathTableView.ALIGN_STYLE_RIGHT);
					else if (list[j].equals("center")) {
						groupList.add(WmiMathTableView.ALIGN_STYLE_CENTER);
					}
					else{
						// Any token other than left, right or center, including an empty one, is
						// taken as DECIMALPOINT.
						groupList.add(WmiMathTableView.ALIGN_STYLE_DECIMALPOINT);
					}
				}
				alignGroupAlignments.add(groupList);
			}
		}
    }
    
    /**
     * Get the alignment of the group of columns identified by the given index.
     * @param columnIndex
     * @return - return the array list of alignment (LEFT,RIGHT, CENTER or DECIMALPOINT), or null if there is none
     */
    public ArrayList getAlignGroupAlignments(int columnIndex) {
    	// An index past the last group gives null instead of throwing.
    	return (ArrayList) (columnIndex < this.alignGroupAlignments.size() ? this.alignGroupAlignments.get(columnIndex) : null);
    }
    
    /**
     * get the alignment of the column identified by the given index
     * @param index
     * @return - return one of the possible alignments (LEFT,RIGHT, CENTER or UNSET)
     */
    public Integer getColumnAlignment(int index) {
    	// Throws when index is beyond the alignments parsed at layout.
    	return (Integer) this.columnAlignments.get(index);
    }

    public void addNavigationLinks()
    {
        int viewCount = this.getChildCount();

        // set next view links, going left to right (2: previous, 3: next)
        if(viewCount > 0) {
            WmiMathTableCellView firstView = (WmiMathTableCellView)this.getChild(0);
            // The ends of the row are given no previous or next cell; with a single cell both
            // links are null and the loop below does not run.
            firstView.setNextView(null, DIRECTION_LEFT);

            WmiMathTableCellView lastView = (WmiMathTableCellView)this.getChild(viewCount - 1);
            lastView.setNextView(null, DIRECTION_RIGHT);
        }

        for(int i = 0; i < (viewCount - 1); i++) {            
            WmiMathTableCellView prevCellView = (WmiMathTableCellView)this.getChild(i);
            WmiMathTableCellView nextCellView = (WmiMathTableCellView)this.getChild(i + 1);
            // Each pair of neighbouring cells is linked both ways.
            prevCellView.setNextView(nextCellView, DIRECTION_RIGHT);
            nextCellView.setNextView(prevCellView, DIRECTION_LEFT);
        }
    }
    
    
}
