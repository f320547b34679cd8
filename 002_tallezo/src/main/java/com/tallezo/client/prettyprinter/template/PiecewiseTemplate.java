/*
 * Lays out a piecewise call as a left brace stretched to the height of a matrix with one row per
 * argument: the term, a fixed-width spacer, then the condition. apply builds the matrix and gives
 * it custom caret traversal arrays. It then places the brace, a one-unit gap and the matrix side
 * by side using anchors, and measures the result. If the finished box is not narrower than the
 * formatter's safe break width, it is thrown away and replaced by the generic function-call
 * layout.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.MatrixLayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

/**
 * Each argument Dag must carry its term at child 0 and its condition at child 1.
 */
public class PiecewiseTemplate implements SpecialFunctionTemplate {

    public PiecewiseTemplate() {
        super();
    }

    /**
     * One selection object shared by every brace this class creates; selecting the brace selects
     * its whole parent box.
     */
    private final static SelectionData braceSD = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);

    static {
        // Runs once at class load, so every shared brace selection has context help turned off.
        braceSD.setContextHelpAvailable( false );
    }

    public LayoutBox apply(final LayoutFormatter f, final Dag function, final Dag[] args) {

        //+ Remove the function name and apply a specialized layout to the expseq
        final int length = args.length;
        LayoutBox box = null;
        // With no arguments nothing is built and the method returns null.
        if (length > 0) {
            box = new DefaultLayoutBox(3);

            // Rows by 3 columns, filled row by row: child 3*r is row r's term, 3*r+1 its spacer
            // and 3*r+2 its condition.
            final MatrixLayoutBox pieces = new MatrixLayoutBox(length, 3, MatrixLayoutBox.ROW_FILL_ORDER);
            pieces.setJustification(MatrixLayoutBox.CENTER_JUSTIFY);
            for (int i = 0; i < length; i++) {

                //+ For each argument, combine the two sub expseq terms
                //+ and insert into the layout box.  Combine using a column
                //+ separator.
                final Dag arg = args[i];

                //+ Term
                final LayoutBox term = DagBuilder.createLayout(f, arg.getChild(0));
                
                final DefaultLayoutBox spaces = new DefaultLayoutBox();
                // A zero-height box whose width is the formatter's column separator, keeping terms
                // apart from conditions.
                spaces.setSize(f.getColumnSeparator(), 0.0);

                //+ Condition
                final LayoutBox condition = DagBuilder.createLayout(f, arg.getChild(1));
                pieces.addChild(term);
                pieces.addChild(spaces);
                pieces.addChild(condition);

            }

            //+ The SelectionData must be based on whether the array was zero-padded or not
            final SelectionData piecesSD = new SelectionData(SelectionData.SINGLE_SUBSELECTABLE_OR_ALL);
            int numChildren = pieces.numChildren();
            // Repeated subtraction leaves numChildren mod 3; three children are added per row, so
            // 2 rows give 6 children and loopNo 0.
            int loopNo = numChildren;
            while ( loopNo >= 3) {
                loopNo -= 3;
            }
            
            if ( loopNo == 0 ) {
                //+ North-South and East-West traversals, one column block per dimension level
                final int[] EWtraversal = new int[2*(numChildren/3)];
                // The north-south array has one block of rows+1 entries per column: that column's
                // child indices top to bottom, then one ascend marker.
                final int[] NStraversal = new int[(1+numChildren/3)*3];

                for ( int dimLevel = 0; dimLevel < 3; dimLevel++) {
                    for ( int bit = 0; bit < numChildren/3; bit++ ) {
                        // For 2 rows this fills slots 0,1 with 0,3; slots 3,4 with 1,4; and slots
                        // 6,7 with 2,5.
                        NStraversal[dimLevel * (1+numChildren/3)+bit] = bit * 3 + dimLevel;
                    }
                }
                // The index rows+1+rows-1 = 2*rows+1 is the last slot of the second block; with 2
                // rows it is 5.
                NStraversal[1+numChildren/3 + 1 + numChildren/3 -1 ] = SelectionData.TRAVERSE_ASCEND;
                // This is the last slot of the first block; with 2 rows it is 2.
                NStraversal[numChildren/3] = SelectionData.TRAVERSE_ASCEND;
                // numChildren+2 = 3*rows+2 is the last slot of the third block, so 2 rows give
                // {0,3,A,1,4,A,2,5,A}.
                NStraversal[numChildren + 2] = SelectionData.TRAVERSE_ASCEND;
                
                for ( int bit = 0; bit < EWtraversal.length/2; bit++) {
                    // Each pair is 3*bit and 3*bit+2, so 2 rows give {0,2,3,5}.
                    EWtraversal[bit*2] = bit * 2  +  bit;
                    EWtraversal[bit*2+1] = bit * 2 + bit + 2;
                }
                piecesSD.setTraversalEastWest( EWtraversal );
                piecesSD.setTraversalNorthSouth( NStraversal );
                
            } else {
                // This branch is used when the child count is not a multiple of 3, and falls back
                // to the standard traversal arrays.
                piecesSD.setStandardEastWestArray(pieces);
                piecesSD.setStandardNorthSouthArray();
            }
            pieces.setSelectionData(piecesSD);

            final LayoutBox separator = new DefaultLayoutBox();
            separator.setSize( 1.0, 0.0);

               // The height constraint ties the brace to the matrix, so the brace grows with the
               // number of rows.
               final ResizableNotationBox brace = new ResizableNotationBox(f, NotationLayoutBox.NB_VLBRACE, ResizableNotationBox.HEIGHT_CONSTRAINT, pieces );
             brace.setSelectionData( braceSD );
            brace.setBaselineAdjustment( true );
            // Shifts the brace baseline by a third of the plain font height.
            brace.setBaselineFudgeFactor( f.getFontHeight(NotationLayoutBox.FONT_PLAIN)/3.0 );

 
            //+ Make sure the layout does not exceed the safe width.
            box.addChild(brace);
            box.addChild(separator);
            box.addChild( pieces);

  
            // Anchors the brace's east side to the gap's west side and the gap's east side to the
            // matrix's west side, giving left-to-right order; applyLayout then fixes the width
            // tested below.
            box.addLayoutAnchor(new LayoutAnchor(0, LayoutVector.EAST, 1, LayoutVector.WEST));
            box.addLayoutAnchor(new LayoutAnchor(1, LayoutVector.EAST, 2, LayoutVector.WEST));
            box.applyLayout();


            
            // Only a box strictly narrower than the safe break width is kept, and it is marked so
            // it is never broken across lines.
            if (box.getWidth() < f.getSafeBreakWidth() ) {
                SelectionData boxSD = new SelectionData(SelectionData.SUBSELECTABLE);                
                // For east-west caret movement, this lists the brace (0) and the matrix (2) ahead
                // of the gap (1).
                final int[] EWBoxTraversal = new int[] { 0, 2, -10, 1};
                boxSD.setStandardNorthSouthArray();
                boxSD.setTraversalEastWest( EWBoxTraversal );
                box.setSelectionData( boxSD );
                
                box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));
            } else {
                // The box is too wide, so everything built above is dropped and the call is laid
                // out as an ordinary function from the original Dag.
                box = FunctionDagFactory.createGenericLayout(f, function);
            }

            
        }
        return box;

         
    }
}
