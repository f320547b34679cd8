package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutAnchor;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.LayoutVector;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ResizableNotationBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class RootTemplate implements SpecialFunctionTemplate {

    /**
     * Created on first use and then shared by every radical this class builds.
     */
    private static SelectionData sd = null;

    /**
     * Create the sqrt layout
     */
    public LayoutBox apply(final LayoutFormatter f, final Dag function, final Dag[] args) {
        // An empty root box is returned when there are no arguments.
        LayoutBox b = new RootLayoutBox();
        if ( args != null && args.length > 0) {
            b = applyRoot(b, f, args[ 0 ]);
            // Layout must run before getWidth is read.
            b.applyLayout();

            //+ Check if we are greater than the max width
            //+ If so, use the generic function layout
            if (b.getWidth() > f.getSafeBreakWidth()) {
                b = FunctionDagFactory.createGenericLayout(f, function);
            }
        }
        return b;
    }

     /**
     * Create the sqrt( x ) layout using radical and a power.
     * Returns null unless the power DAG has two children.
     */
  public static LayoutBox apply(LayoutBox b, final LayoutFormatter f, final Dag powerDag) {
        // When b is not a root box, a new one is nested inside it, and that inner box becomes the
        // one filled and returned.
        if ( !(b instanceof RootLayoutBox )) {
            // add a RootLayoutBox as a child of 'b' and lay out into it
            LayoutBox childB = new RootLayoutBox();
            b.addChild( childB );
            b = childB;
        }
        final int length = powerDag.getLength();
        // Only the base, child 0, is used; the exponent is not laid out.
        if (length != 2) {
            return null;
        }
        b = applyRoot(b, f, powerDag.getChild( 0 ));
        b.applyLayout();

        //+ Check if we are greater than the max width
        //+ If so, use the generic function layout
        if (b.getWidth() > f.getSafeBreakWidth()) {
            // replace with sqrt(base)
       
            final Dag[] expseqArgs = new Dag[] { powerDag.getChild( 0)};
            // These build a function DAG named sqrt whose argument sequence holds only the base,
            // so the generic layout reads sqrt(base).
            final Dag expSeq = Dag.createDag( MapleNumbers.EXPSEQ_CASE, expseqArgs, null, false );
            final Dag[] functionArgs = new Dag[] { Dag.createDag(MapleNumbers.NAME_CASE, null, "sqrt", false), expSeq };
            final Dag functionDag = Dag.createDag( MapleNumbers.FUNCTION_CASE, functionArgs, null, false);
            b = FunctionDagFactory.createGenericLayout(f, functionDag);
        }
        return b;
    }

    public static LayoutBox applyRoot( final LayoutBox b, LayoutFormatter f, Dag baseDag) {
        final LayoutBox base = DagBuilder.createLayout(f, baseDag);

        // The radical is sized from the base box it encloses.
        final LayoutBox root = new ResizableNotationBox(f, NotationLayoutBox.NB_VROOT, ResizableNotationBox.HEIGHT_WIDTH_CONSTRAINT, base, base);

        if( sd == null ) {
            sd = new StandardSelectionData( SelectionData.SELECT_ALL_IN_PARENT );
            sd.setContextHelpAvailable( false );
        }
        root.setSelectionData( sd );
        // The root is child 0 and the base is child 1; the anchor, the traversal and
        // getReferenceForBaseline rely on this order.
        b.addChild( root );
        b.addChild( base );


        //+ Using the anchor in this manner positions the base at the SOUTHEAST
        //+ corner of the root containing box (0-index).
        b.addLayoutAnchor( new LayoutAnchor( 0, LayoutVector.SOUTHEAST, 1, LayoutVector.SOUTHEAST ));
        // Traversal goes from the radical to the base.
        final int[] traverseEW = new int[] { 0, 1 };
        final SelectionData boxSD = new SelectionData( SelectionData.SUBSELECTABLE );
        boxSD.setFirstCaretPosition(0);
        boxSD.setLastCaretPosition(1);
        boxSD.setStandardNorthSouthArray();
        boxSD.setTraversalEastWest( traverseEW );
        b.setSelectionData( boxSD );

        // The right side bearing is twice the formatter's bearing multiplier.
        b.setRightSideBearing( f.getBearingMultiplier() * 2 );
        b.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_NOBREAK));

        return b;
    }

    //********** Inner classes *********
    public static class RootLayoutBox extends DefaultLayoutBox {
            public RootLayoutBox() {
                super( "sqrt", 2 );
            }

            /**
             * The baseline follows the base rather than the radical.
             */
            protected LayoutBox getReferenceForBaseline() {
                return getChild( 1 );
            }
    }
}
