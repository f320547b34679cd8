/*
 * Holds how a layout box may be selected and how keyboard traversal moves among its children. The
 * selection code is an int whose low seven bits hold the selection flags and whose higher bits all
 * carry the context-help flag; getSelectionCode strips that flag again. Arrow keys become
 * direction codes through determineTraversalDirection, and traverse maps a position plus a
 * direction to the next position by looking it up in the east-west or north-south array, answering
 * TRAVERSE_ASCEND when the step leaves the array.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.prettyprinter.LayoutBox;

import java.awt.event.KeyEvent;

public class SelectionData {

    public static final int NO_SELECTION_CODE = 0x0;
    public static final int SUBSELECTABLE = 0x1; //ONLY PART
    public static final int SELECT_ALL_ONLY = 0x10; //Cannot be selected individually with a mouse
    public static final int SELECTABLE = 0x2; //ALL or Part
    public static final int SINGLE_SUBSELECTABLE_OR_ALL = SUBSELECTABLE | SELECTABLE;
    public static final int SELECT_ALL_IN_PARENT = 0x4;

    //More than 8 bits in size
    public static final int CONTEXT_HELP_AVAILABLE = 0xffffff80;

    /**
     * Returned by traverse when a step leaves the array and used as an entry in the standard
     * arrays; negative, unlike the child positions the standard east-west array holds.
     */
    public static final int TRAVERSE_ASCEND = -10;

    public static final int TRAVERSE_DESCEND = -12;

    /**
     * Vertical directions have magnitude 2 and horizontal ones magnitude 1; traverse relies on
     * this to pick the array.
     */
    public static final int NORTH = -2;
    public static final int UP = -2;
    public static final int SOUTH = 2;
    public static final int DOWN = 2;
    public static final int EAST = 1;
    public static final int LEFT = -1;
    public static final int WEST = -1;
    public static final int RIGHT = 1;

    /**
     * Stored with the context-help bits OR-ed in; read it through getSelectionCode to get the
     * plain flags.
     */
    private int selectionCode;
    private int firstCaretPosition = 0;
    private int lastCaretPosition = -1;

    //north south traversal, where south = 1, north = 0
    private int[] traversalNorthSouth;
    //east west traversal, where east = 1, west = 0
    private int[] traversalEastWest;

    public SelectionData() {
        setSelectionCode( SelectionData.NO_SELECTION_CODE );
    }

    public SelectionData( int selectionCode ) {
        setSelectionCode( selectionCode );
    }

    public int getSelectionCode() {
        // XOR clears the help bits only when all of them are set. Example: a stored 0xffffff82
        // reads back as 0x2.
        return isContextHelpAvailable() ? selectionCode ^ CONTEXT_HELP_AVAILABLE : selectionCode;
    }

    public void setSelectionCode( int selectionCode ) {
        this.selectionCode = selectionCode;
        // Every code set here gets context help turned on, so the no-argument constructor stores
        // 0xffffff80.
        setContextHelpAvailable( true );
    }

    public void setContextHelpAvailable( boolean value ) {
        if ( value ) {
            selectionCode |= CONTEXT_HELP_AVAILABLE;
        } else if ( !value && isContextHelpAvailable() ) {
            selectionCode ^= CONTEXT_HELP_AVAILABLE;
        }

    }

    public boolean isContextHelpAvailable() {
        // Masking off the low seven bits leaves only the help bits, and all of them must be set
        // for help to count as available.
        if ( ( selectionCode & ~0x7f ) == CONTEXT_HELP_AVAILABLE ) {
            return true;
        }
        return false;
    }

    public void setFirstCaretPosition( int firstCaretPosition ) {
        this.firstCaretPosition = firstCaretPosition;
    }

    public int getFirstCaretPosition() {
        return firstCaretPosition;
    }

    public void setLastCaretPosition( int lastCaretPosition ) {
        this.lastCaretPosition = lastCaretPosition;
    }

    public int getLastCaretPosition() {
        return lastCaretPosition;
    }

    public boolean isIndividuallySelectable() {
        // Compares the stripped code, so only a code of exactly SUBSELECTABLE, with no other flag,
        // qualifies.
        if ( getSelectionCode() == SelectionData.SUBSELECTABLE ) {
            return true;
        }
        return false;
    }

    public void setTraversalNorthSouth( int[] traversal ) {
        this.traversalNorthSouth = traversal;
    }

    public void setTraversalEastWest( int[] traversal ) {
        this.traversalEastWest = traversal;
    }

    public static boolean isUp( int code ) {
        if ( code == NORTH ) {
            return true;
        }
        return false;
    }

    public static boolean isDown( int code ) {
        if ( code == SOUTH ) {
            return true;
        }
        return false;
    }

    public static boolean isLeft( int code ) {
        if ( code == WEST ) {
            return true;
        }
        return false;
    }

    public static boolean isRight( int code ) {
        if ( code == EAST ) {
            return true;
        }
        return false;
    }

    public static boolean isUpDown( int code ) {
        if ( ( code == NORTH ) || ( code == SOUTH ) ) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRightLeft( int code ) {
        if ( ( code == EAST ) || ( code == WEST ) ) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isNorth( int code ) {
        return isUp( code );
    }

    public static boolean isSouth( int code ) {
        return isDown( code );
    }

    public static boolean isWest( int code ) {
        return isLeft( code );
    }

    public static boolean isEast( int code ) {
        return isRight( code );
    }

    public static boolean isNorthSouth( int code ) {
        return isUpDown( code );
    }

    public static boolean isEastWest( int code ) {
        return isRightLeft( code );
    }

    /**
     * Any other key gives 0, which matches no direction constant.
     */
    public static int determineTraversalDirection( int keyEventCode ) {
        int traversalDirection = 0;
        if ( ( keyEventCode == KeyEvent.VK_UP )
                || ( keyEventCode == KeyEvent.VK_KP_UP ) ) {
            traversalDirection = SelectionData.UP;
        } else if ( ( keyEventCode == KeyEvent.VK_DOWN )
                || ( keyEventCode == KeyEvent.VK_KP_DOWN ) ) {
            traversalDirection = SelectionData.DOWN;
        } else if ( ( keyEventCode == KeyEvent.VK_RIGHT )
                || ( keyEventCode == KeyEvent.VK_KP_RIGHT ) ) {
            traversalDirection = SelectionData.EAST;
        } else if ( ( keyEventCode == KeyEvent.VK_LEFT )
                || ( keyEventCode == KeyEvent.VK_KP_LEFT ) ) {
            traversalDirection = SelectionData.WEST;
        }
        return traversalDirection;
    }

    /**
     * Up and left both step back one, down and right step forward one; any other code leaves pos
     * unchanged.
     */
    public static int defaultTraversal( int pos, int direction ) {
        if ( SelectionData.isUp( direction ) ) {
            pos--;
        } else if ( SelectionData.isDown( direction ) ) {
            pos++;
        } else if ( SelectionData.isRight( direction ) ) {
            pos++;
        } else if ( SelectionData.isLeft( direction ) ) {
            pos--;
        }
        return pos;
    }

    /**
     * The array for the chosen axis must be set first. A vertical code of plus or minus 2 is
     * reduced to plus or minus 1 before indexing; any other direction, 0 included, indexes the
     * east-west array at pos + direction. Example with east-west [0, 1, 2, TRAVERSE_ASCEND]:
     * traverse(1, EAST) gives 2, while traverse(3, EAST) and traverse(0, WEST) give
     * TRAVERSE_ASCEND.
     */
    public int traverse( int pos, int direction ) {
        int position = 0;
        if ( Math.abs( direction ) == 2 ) {
            // change the direction
            direction = ( direction < 0 ) ? -1 : 1;
            position = ( ( pos + direction ) >= 0 && ( pos + direction ) < traversalNorthSouth.length ) ?
                       traversalNorthSouth[pos + direction] : SelectionData.TRAVERSE_ASCEND;
        } else {

            position = ( ( pos + direction ) >= 0 && ( pos + direction ) < traversalEastWest.length ) ?
                       traversalEastWest[pos + direction] : SelectionData.TRAVERSE_ASCEND;
        }
        return position;
    }

    /**
     * For a box with n children builds 0..n-1 followed by TRAVERSE_ASCEND, so three children give
     * [0, 1, 2, TRAVERSE_ASCEND]; a null or childless box gets two TRAVERSE_ASCEND entries.
     */
    public void setStandardEastWestArray( LayoutBox box ) {
        int[] traversal = { SelectionData.TRAVERSE_ASCEND, SelectionData.TRAVERSE_ASCEND };
        int numChildren = 0;

        if ( ( box != null ) && ( ( numChildren = box.numChildren() ) > 0 ) ) {

            traversal = new int[numChildren + 1];
            for ( int i = 0; i < traversal.length; i++ ) {
                traversal[i] = i;
            }
            traversal[numChildren] = SelectionData.TRAVERSE_ASCEND;
        }
        this.setTraversalEastWest( traversal );
    }

    /**
     * Both entries ascend, so any up or down step leaves the box.
     */
    public void setStandardNorthSouthArray() {
        int[] traversal = { SelectionData.TRAVERSE_ASCEND, SelectionData.TRAVERSE_ASCEND };

        this.setTraversalNorthSouth( traversal );

    }

    /**
     * Returns the first index whose entry equals boxChildPosition, searching the east-west array
     * for horizontal directions and the north-south array for all others; gives 0 when the value
     * is absent or the array is unset.
     */
    public int getTraversalArrayIndex( int boxChildPosition, int direction ) {
        int traversalArrayIndex = 0;
        if ( SelectionData.isRightLeft( direction ) ) {
            if ( traversalEastWest != null ) {
                for ( int i = 0; i < traversalEastWest.length; i++ ) {
                    if ( traversalEastWest[i] == boxChildPosition ) {
                        traversalArrayIndex = i;
                        break;
                    }
                }
            }
        } else {
            if ( traversalNorthSouth != null ) {
                for ( int i = 0; i < traversalNorthSouth.length; i++ ) {
                    if ( traversalNorthSouth[i] == boxChildPosition ) {
                        traversalArrayIndex = i;
                        break;
                    }
                }
            }
        }
        return traversalArrayIndex;
    }

}
