package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;

import java.util.Iterator;

/**
 * Given a series of LayoutBox children, a MatrixLayoutBox arranges them into a
 * series of columns and rows.  Each matrix cell is defined as the column width and 
 * row height of its widest/tallest element, aligned along a common baseline.
 */
public class MatrixLayoutBox extends DefaultLayoutBox {

    /**
     *  Fill the matrix from top to bottom, and then from left to right 
     */
    public static final int COLUMN_FILL_ORDER = 0;
    
    /** 
     *  Fill the matrix from left to right, and then from top to bottom 
     */
    public static final int ROW_FILL_ORDER = 1;

    /**
     * Left justify the elements of a column, aligned at x=0 in each cell.
     */
    public static final int LEFT_JUSTIFY = 0;
        
    /**
     * Center the elements of a column, aligned at x=1/2 columnWidth in each 
     * cell.
     */
    public static final int CENTER_JUSTIFY = 1; 
        
    /**
     *  Right justify the elements of a column, aligned at x=width in each cell.
     */
    public static final int RIGHT_JUSTIFY = 2;  

    /**
     * rows and cols are fixed at construction, so elements always has exactly rows*cols slots.
     */
    private int rows;
    private int cols;
    private int nextIndex;
    private int fillOrder;
    private int justification;
    private int rowSeparator = 1;
    private int columnSeparator = 2;
    
    /**
     * Cells are stored row-major whatever the fill order, so cell (row, col) is at row*cols + col.
     * Slots stay null until filled.
     */
    LayoutBox[] elements;

    private double baselineFF = 0;
    
    /**
     * Create a new MatrixLayoutBox, where rows and cols indicate the 
     * dimensionality.  The fill parameter indicates whether the matrix will be
     * filled in a row-major or column-major order.  The fill order can be
     * COLUMN_FILL_ORDER or ROW_FILL_ORDER. 
     */
    public MatrixLayoutBox(int rows, int cols, int fill) {
        super("Matrix");
        this.rows = rows;
        this.cols = cols;
        fillOrder = fill;
        justification = LEFT_JUSTIFY;
        nextIndex = 0;
        elements = new LayoutBox[rows*cols];
        setLineBreaker (LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
    }


    /**
     * Returns the number of rows in the Matrix
     */
    public int getRows() {
        return rows;
    }

    /**
     * Returns the number of columns in the Matrix
     */
    public int getColumns() {
        return cols;
    }

    public boolean hasChildren() {
        return true;
    }
    /**
     * This is the slot capacity, not the number of children added, so unfilled slots read as null.
     */
    public int numChildren() {
        return elements.length;
    }
    public LayoutBox getChild( int index ) {
        // Past the end this returns null instead of throwing; a negative index still throws.
        return (index < elements.length) ? elements[index] : null;
    }

    
    /**
     * Appends a new element to the next available matrix slot, based upon the 
     * fill order.
     */
    public void addChild( LayoutBox child ) {
        // Children beyond rows*cols are dropped, but nextIndex still advances.
        if ( nextIndex < elements.length ) {
            // Any fill value other than ROW_FILL_ORDER is treated as column order.
            if ( fillOrder == ROW_FILL_ORDER ) {
                elements[nextIndex] = child;
            } else {
                // Column fill goes down a column first. With rows=2 and cols=3, the fourth child
                // (nextIndex 3) lands in row 1, col 1, which is slot 4.
                int row = nextIndex % rows;
                int col = nextIndex / rows;
                int index = row * cols + col;
                elements[index] = child;
            }
        }
        nextIndex++;
        validate( false );
    }

    
    
    /**
     * Returns an iterator over the child LayoutBox elements.
     */
    public Iterator getChildren() {
        return new MatrixLayoutIterator( this );
    }
    
    
    /**
     * Yields every slot, including null ones; remove does nothing.
     */
    private static class MatrixLayoutIterator implements Iterator {
        
        private MatrixLayoutBox parent = null;
        private int offset = 0;

        private MatrixLayoutIterator( MatrixLayoutBox parent ) {
            this.parent = parent;
        }

        public boolean hasNext() {
            if ( offset < parent.numChildren() ) {
                return true;
            }
            return false;
        }
    
        public Object next() {
            Object obj = parent.getChild( offset );
            offset++;
            return obj;
        }
    
        public void remove() {
        }
        
    }
    

    /**
     * Set the first origin of the Matrix box.
     */
    public void setTheFirstOrigin(){
    	// Needs at least one filled slot.
    	elements[0].setOrigin(0, 0);
    }
    
    
    /**
     * Examines all of the elements of the Matrix to determine 
     * the width and height.  The width and height are computed
     * and the origin is set to zero.
     */
    public void computeSize() {
        double xleft = 0;
        double xright = 0;
        double ybottom = 0;
        double ytop = 0;
        
        // Every slot must hold a box here, because each one is dereferenced.
        if ( numChildren() > 0 ) {
            LayoutBox reference = getChild( 0 );
            xleft = reference.getXorig();
            xright = xleft + reference.getWidth();
            ybottom = reference.getYorig();
            ytop = ybottom + reference.getHeight();
            int i = 0;
            for (i = 0; i < elements.length; i++) {
                LayoutBox b = elements[i];
                if (b.getXorig() < xleft) {
                    xleft = b.getXorig();
                   }
                if (b.getYorig() < ybottom) {
                    ybottom = b.getYorig();
                   }
                   
                if (b.getXorig() + b.getWidth() > xright) {
                    xright = b.getXorig() + b.getWidth();
                   }
                if (b.getYorig() + b.getHeight() > ytop) {
                    ytop = b.getYorig() + b.getHeight();
                   }
                }

            
            // Move all children so the bounding box's lower corner sits at 0,0. If children span x
            // from -3 to 7, each moves right by 3 and the width becomes 10.
            if (xleft != 0 || ybottom != 0) {
                LayoutPoint offset = new LayoutPoint(-xleft,-ybottom);
                for (i = 0; i < elements.length; i++) {
                    elements[i].translateOrigin(offset);
                    }
                xright -= xleft;
                ytop   -= ybottom;
                ybottom = 0;
                xleft = 0;
               }

            setSize( xright-xleft, ytop-ybottom);
            // The baseline is half the height plus the fudge factor: a height of 20 with a factor
            // of 1.5 gives 21.5.
            setBaseline( ((ytop-ybottom) / 2) + baselineFF);
            setOrigin( xleft, ybottom);

            validate( true );
           }
    }
    
    
    /**
     * Sets the spacing added between rows and between columns.
     */
    public void setSeparators( int row, int col ) {
        // Only stores the values; insertCells reads them on the next layout pass.
        rowSeparator = row;
        columnSeparator = col;
    }
    
    
    /**
     * Get the row separator
     */
    public int getRowSeparator (){
        return rowSeparator;
    }
    
    /**
     * Get the column separator
     */
    public int getColumnSeparator (){
        return columnSeparator;
    }
   
    
    /**
     * Set the Baseline fudge factor. This shifts the baseline of the matrix.  
     */
    public void setBaselineFudgeFactor (double ff){
        // Added to the baseline in computeSize.
        baselineFF = ff;
    }

    
    /**
     * Sets the justification of the Matrix entries of a column.
     * 
     * @param justification the justification appropriate for a 
     *                      column.
     * @see #LEFT_JUSTIFY
     * @see #CENTER_JUSTIFY
     * @see #RIGHT_JUSTIFY
     */
    public void setJustification(int justification) {
        this.justification = justification;
    }
    

    /**
     * Layout the Matrix onscreen.  The placement of the matrix elements is
     * determined according to the column width and row baseline.  If any of
     * the elements have children, their children are layed out too.
     */
    public void applyLayout() {
        // Nested children are laid out first because insertCells reads their sizes and baselines;
        // computeSize then measures the placed cells.
        if ( !isLayoutValid() ) {
            setOrigin( 0, 0 );
            int i=0;
            for ( i=0; i < elements.length; i++ ) {
                if ( elements[i] != null && elements[i].hasChildren() ) {
                    elements[i].applyLayout();
                }
            }
            insertCells();
            computeSize();
        }
    }

    
    
    /*
     * Layout each Matrix element based upon the maximum row height and column
     * width for a particular row and column.
     */
    private void insertCells() {
        int n=0; 
        int row=0;
        int col=0;
        
        // Zero rows or columns leave nothing to place; otherwise every slot must be filled.
        if ( rows> 0 && cols > 0 ) {
            double[] colWidth = new double[cols];
            double rowOrigin = 0;
            double colOrigin = 0;
            double base = 0;
            double rowMin = 0;
            double rowMax = 0;
            double x = 0;
            double y = 0;
            double shift = 0;

            for ( row=0; row<rows; row++ ) {
                n = row * cols;
                
                int m = n;
                double yMin = 0;
                y = 0;

                // Each row aligns on the baseline of its first cell.
                LayoutBox first = elements[m];
                base = first.getBaseline();
                rowMin = 0;
                rowMax = first.getHeight();
                if (first.getWidth() > colWidth[0]) {
                    colWidth[0] = first.getWidth();
                   }

                for (col=0; col<cols; col++) {
                    LayoutBox sibling = elements[m++];

                    // A cell with a larger baseline than the first cell gets a negative y. For
                    // example, a first baseline of 4 and a sibling baseline of 6 give y = -2, and
                    // the whole row then moves down by 2 so no cell starts above 0.
                    sibling.setOrigin( 0, base - sibling.getBaseline() );
                    y = sibling.getYorig();
                    x = sibling.getXorig();
                    if ( y < yMin) {
                        yMin = y;
                       }
                   }
                if (yMin < 0) {
                    m = n;
                    LayoutPoint p = new LayoutPoint(0,-yMin);
                    for (col=0; col<cols; col++) {
                        elements[m++].translateOrigin(p);
                       }
                   }


                m = n;
                for (col=0; col<cols; col++) {
                    LayoutBox sibling = elements[m++];


                    if ( sibling.getWidth() > colWidth[col] ) {
                        colWidth[col] = sibling.getWidth();
                    }
                    y = sibling.getYorig();
                    if ( y < rowMin ) {
                        rowMin = y;
                    }
                    y += sibling.getHeight();
                    if ( y > rowMax ) {
                        rowMax = y;
                    }
                }
                
                // Rows after the first move down by the total height of the rows above, each
                // height including rowSeparator.
                if ( shift != 0 ) {
                    LayoutPoint offset = new LayoutPoint( 0, shift );
                    n = row * cols;
                    for (col=0; col<cols; col++) {
                        LayoutBox colb = elements[n++];
                        colb.translateOrigin( offset );
                    }
                }
                // Row height plus separator accumulates into the next row's start: heights 10 and
                // 12 with separator 1 put the second row at 11 and the third at 24.
                rowMax -= rowMin;
                rowMax += rowSeparator;
                rowOrigin += rowMax;
                shift = rowOrigin;
            }
            
            // Column widths are final only after every row has been seen, so x is set in this
            // second pass while each cell keeps its y.
            for (row=0; row<rows; row++) {
                n = row * cols;
                colOrigin = 0;
                for (col=0; col<cols; col++) {
                    y = elements[n].getYorig();
                    x = 0;
                    // Right justify puts x at colWidth - width, and center halves that. A column
                    // width of 10 and a cell width of 4 give 6 or 3. Any value other than
                    // LEFT_JUSTIFY or CENTER_JUSTIFY acts as right justify.
                    if ( justification != LEFT_JUSTIFY ) {
                        x = colWidth[col] - elements[n].getWidth();
                        if ( justification == CENTER_JUSTIFY ) {
                            x /= 2;
                        }
                    }
                    elements[n].setOrigin(x + colOrigin, y);
                    // Each column advances by its widest cell plus columnSeparator.
                    colOrigin += colWidth[col] + columnSeparator;
                    n++;
                    }
                }
           }
    }
    
}
