/*
 * Selection data with fixed traversal: the traversal array setters do nothing, so left and right
 * step the position by one and up or down always ascend out of the box.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.prettyprinter.LayoutBox;

public class StandardSelectionData extends SelectionData {
    /**
     * One shared instance for boxes that are selected along with everything in their parent.
     */
    public static final StandardSelectionData DEFAULT_SELECT_ALL_IN_PARENT = new StandardSelectionData( SelectionData.SELECT_ALL_IN_PARENT );

    public StandardSelectionData(){
        super();
    }

    public StandardSelectionData( int selectionCode ){
        super( selectionCode );
    }

    public void setTraversalNorthSouth( int[] traversal ) {

    }

    public void setTraversalEastWest( int[] traversal ) {

    }

    public static int defaultTraversal( int pos, int direction ) {
        if ( SelectionData.isUp( direction ) ) {
            pos = SelectionData.TRAVERSE_ASCEND;
        } else if ( SelectionData.isDown( direction ) ) {
            pos = SelectionData.TRAVERSE_ASCEND;
        } else if ( SelectionData.isRight( direction ) ) {
            pos++;
        } else if ( SelectionData.isLeft( direction ) ) {
            pos--;
        }
        return pos;
    }

    /**
     * Calls this class's static defaultTraversal, which hides the one in SelectionData.
     */
    public int traverse( int pos, int direction ) {

        return defaultTraversal( pos, direction );
    }

    public void setStandardEastWestArray( LayoutBox box ) {
        return;
    }

    public void setStandardNorthSouthArray() {
        return;

    }

    /**
     * For horizontal directions the child position itself is the index; other directions give 0.
     */
    public int getTraversalArrayIndex( int boxChildPosition, int direction ) {
        int traversalArrayIndex = 0;
        if ( SelectionData.isRightLeft( direction ) ) {
            traversalArrayIndex = boxChildPosition;
        }
        return traversalArrayIndex;
    }
}
