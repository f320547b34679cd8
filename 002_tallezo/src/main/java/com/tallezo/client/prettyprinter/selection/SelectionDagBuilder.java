/*
 * Turns a selection of layout boxes into a Dag for the selected expression. typeAndBuildDag first
 * normalises the list through expandLineBroken, which replaces line-break wrappers, indent boxes
 * and notation boxes with the boxes they stand for, then calls restructureList to fold any parent
 * whose children are all selected into that parent. It then climbs from the first normalised box
 * to the nearest ancestor whose ideal box carries a Dag. That Dag's type indexes the static tools
 * table, and the chosen DagBuilderTool builds the result from the normalised list. The list passed
 * in is edited in place unless it is a LinkedList.
 */
package com.tallezo.client.prettyprinter.selection;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.AncestorArrayLayoutBox;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox;
import com.tallezo.client.prettyprinter.selection.dagtools.BinaryOperationTool;
import com.tallezo.client.prettyprinter.selection.dagtools.DagBuilderTool;
import com.tallezo.client.prettyprinter.selection.dagtools.DefaultTool;
import com.tallezo.client.prettyprinter.selection.dagtools.FunctionTool;
import com.tallezo.client.prettyprinter.selection.dagtools.ListTool;
import com.tallezo.client.prettyprinter.selection.dagtools.PowerTool;
import com.tallezo.client.prettyprinter.selection.dagtools.RangeTool;
import com.tallezo.client.prettyprinter.selection.dagtools.RationalTool;
import com.tallezo.client.prettyprinter.selection.dagtools.SequenceTool;
import com.tallezo.client.prettyprinter.selection.dagtools.SetTool;
import com.tallezo.client.prettyprinter.selection.dagtools.SumTool;
import com.tallezo.client.prettyprinter.selection.dagtools.TextTool;
import com.tallezo.client.prettyprinter.selection.dagtools.UnaryOperationTool;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class knows how to take a selection of <code>LayoutBox</code> objects and build the
 * <code>Dag</code> that represent the selection. 
 */
public class SelectionDagBuilder {
    /**
     * One builder tool per Dag type code, indexed by the MapleNumbers case constants; any slot the
     * static initializer does not assign stays null.
     */
    public static final DagBuilderTool tools[];

    /**
     * Build a DAG from a list of selected layout boxes.
     *
     * @param selected a list of <tt>Java List</tt> of type <tt>LayoutBox</tt>, representing the selection. Underneath, the code may
     * need to rearrange the ordering. To avoid modifying the existing list, a clone is operated upon. If the
     * list is a LinkedList, java's <tt>LinkedList</tt>.<tt>clone</tt> is used. If a list is not a LinkedList, then the list
     * itself is operated upon.
     * @param root the root <tt>LayoutBox</tt> of the selection. This is usually the <tt>RootLayoutBox</tt> of an expression being edited.
     * @return the dag built for the selection, or <code>null</code> if none could be built
     */
    public static Dag typeAndBuildDag( List selected, LayoutBox root ) {
        Dag dag = null;
        DagBuilderTool tool = null;
        if ( selected != null && selected.size() > 0 ) {
            // A LinkedList is shallow-cloned so the caller's list keeps its order; any other List
            // is normalised in place and so changes for the caller.
            final List copySelected = selected instanceof LinkedList?( List ) ( ( LinkedList ) selected ).clone(): selected;

            // Normalising can remove every box, for instance when each is a Dag-less box whose
            // parent lookup gives the ideal root but which is not one of its children; an empty
            // result ends the build with null.
            final List fixedList = expandLineBroken( copySelected, root.getIdealLayoutBox() );
            if ( fixedList.size() == 0 ) {
                return null;
            }
            Dag pdag = null;

            LayoutBox searchBox = ( LayoutBox ) fixedList.get( 0 );
            LayoutBox parent = null;
            // Climbs from the first box until an ancestor whose ideal box has a Dag is found; that
            // ancestor stays in parent and its ideal box's Dag in pdag.
            while ( pdag == null ) {
                parent = BoxUtils.findParent( root, searchBox );
                // line broken rows and ancestor arrays are skipped; the search continues with their parents
                if ( !( parent instanceof LineBreakLayoutBox.LineBrokenRowBox ) && !( parent instanceof LineBreakLayoutBox.LineBrokenRow ) && !( parent instanceof AncestorArrayLayoutBox ) ) {
                    pdag = parent.getIdealLayoutBox().getDag();
                }
                searchBox = parent;
            }
            if ( fixedList.size() > 0 ) {
                final LayoutBox box = ( LayoutBox ) fixedList.get( 0 );

                // When the ancestor found has no Dag of its own and the first box is not one of
                // its direct children, the box's parent in the ideal layout tree supplies the Dag
                // instead.
                if ( ( parent.getDag() == null ) && ( parent.indexOf( box ) == -1 ) ) {

                    final LayoutBox betterParent = BoxUtils.findParent( root.getIdealLayoutBox(), box );
                    pdag = betterParent.getDag();
                }
            }
            if ( pdag != null ) {
                // The Dag type picks the tool; a type whose slot was left empty gives a null tool
                // and so a null result.
                tool = tools[pdag.getType()];
            }
            if ( tool != null ) {
                // The tool gets the normalised list, not the caller's original selection.
                dag = tool.buildDag( fixedList, root );
            }
        }
        return dag;
    }

    // unwraps a line broken row box to its content.
    private static LayoutBox unbox( LayoutBox box ) {
        LayoutBox rbox = box;
        if ( box instanceof LineBreakLayoutBox.LineBrokenRowBox ) {
            rbox = box.getChild( 0 );

        }
        return rbox;
    }

    /**
     * Normalises a selection in passes and returns the same list object it was given. Rows and
     * indent boxes are replaced by their children and line broken row boxes by their content; runs
     * of notation boxes standing for one ideal box collapse to that box; with a rootIdeal, slash
     * division boxes become their ideal box and some Dag-less boxes are dropped; finally
     * restructureList folds fully selected children into their parents.
     */
    public static List expandLineBroken( List items, LayoutBox rootIdeal ) {

        LayoutBox box, lbr, child;
        box = child = null;

        for ( int i = 0; i < items.size(); i++ ) {
            box = ( LayoutBox ) items.get( i );
            // Children go where the row was, each unwrapped with unbox, with indent boxes skipped;
            // i ends on the last inserted child so the loop resumes after them. Example: [a,
            // row(b, indent, c)] at i = 1 becomes [a, b, c] with i = 2. A row with no kept
            // children leaves i one lower, so the item that moves into the row's old index is
            // still visited.
            if ( ( box instanceof LineBreakLayoutBox.LineBrokenRow ) || ( box instanceof LineBreakLayoutBox.IndentLayoutBox ) ) {
                lbr = box;
                items.remove( i );
                i--;
                child = null;
                for ( int j = 0; j < lbr.numChildren(); j++ ) {
                    child = unbox( lbr.getChild( j ) );
                    if ( ( child instanceof LineBreakLayoutBox.IndentLayoutBox ) == false ) {
                        i++;
                        items.add( i, child );
                    }
                }
            } else if ( box instanceof LineBreakLayoutBox.LineBrokenRowBox ) {
                // Stepping i back makes the loop look at the unwrapped content at this index
                // again, so content that is itself a row or indent box is expanded too.
                items.remove( i );
                items.add( i, unbox( box ) );
                i--;
            }
        }
        for ( int i = 0; i < items.size(); i++ ) {
            final LayoutBox current = ( LayoutBox ) items.get( i );
            if ( current instanceof NotationLayoutBox && current.getIdealLayoutBox() != null && current.getIdealLayoutBox() != current ) {
                items.remove( i );
                while ( i < items.size() && items.get( i ) instanceof NotationLayoutBox && ( ( LayoutBox ) items.get( i ) ).getIdealLayoutBox() != null && ( ( LayoutBox ) items.get( i ) ).getIdealLayoutBox() == current.getIdealLayoutBox() ) {
                    items.remove( i );
                }
                items.add( i, current.getIdealLayoutBox() );
            }
        }

        if ( rootIdeal != null ) {
            for ( int i = 0; i < items.size(); i++ ) {
                final LayoutBox lb = ( LayoutBox ) items.get( i );
                final LayoutBox parent = BoxUtils.findParent( rootIdeal, lb );
                final Dag lbDag = lb.getDag();
                // A slash-style division notation box is swapped for its ideal box.
                if ( ( lb instanceof NotationLayoutBox ) && ( ( ( NotationLayoutBox ) lb ).getType() == NotationLayoutBox.NB_VDIV_SLASH ) ) {
                    items.remove( i );
                    items.add( i, lb.getIdealLayoutBox() );
                } else if ( ( lbDag == null ) && ( parent == rootIdeal ) ) {
                    boolean isChild = false;
                    for ( int j = 0; j < rootIdeal.numChildren(); j++ ) {
                        if ( rootIdeal.getChild( j ) == lb ) {
                            isChild = true;
                        }
                    }
                    if ( isChild == false ) {
                        items.remove( i );
                        i--;
                    }
                }
            }
        }

        restructureList( rootIdeal, items );

        return items;

    }

    static {
        // The table has 61 slots, so each case constant used below must be under 61 or class
        // initialization fails. Types with the same behaviour share a tool class; TextTool gets a
        // different argument for strings and for names.
        tools = new DagBuilderTool[61];
        tools[MapleNumbers.INTNEG_CASE] = new DefaultTool();
        tools[MapleNumbers.INTPOS_CASE] = new DefaultTool();
        tools[MapleNumbers.RATIONAL_CASE] = new RationalTool();
        tools[MapleNumbers.FLOAT_CASE] = new DefaultTool();
        tools[MapleNumbers.HFLOAT_CASE] = new DefaultTool();
        tools[MapleNumbers.COMPLEX_CASE] = new DefaultTool();
        tools[MapleNumbers.STRING_CASE] = new TextTool( 2 );
        tools[MapleNumbers.NAME_CASE] = new TextTool( 1 );
        tools[MapleNumbers.MEMBER_CASE] = new DefaultTool();
        tools[MapleNumbers.TABLEREF_CASE] = new DefaultTool();
        tools[MapleNumbers.DCOLON_CASE] = new DefaultTool();
        tools[MapleNumbers.CATENATE_CASE] = new DefaultTool();
        tools[MapleNumbers.POWER_CASE] = new PowerTool();
        tools[MapleNumbers.PROD_CASE] = new SumTool();
        tools[MapleNumbers.SERIES_CASE] = new DefaultTool();
        tools[MapleNumbers.SUM_CASE] = new SumTool();
        tools[MapleNumbers.ZPPOLY_CASE] = new DefaultTool();
        tools[MapleNumbers.FUNCTION_CASE] = new FunctionTool();
        tools[MapleNumbers.UNEVAL_CASE] = new DefaultTool();
        tools[MapleNumbers.EQUATION_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.INEQUAT_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.LESSEQ_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.LESSTHAN_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.AND_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.NOT_CASE] = new UnaryOperationTool();
        tools[MapleNumbers.OR_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.XOR_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.IMPLIES_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.EXPSEQ_CASE] = new SequenceTool();
        tools[MapleNumbers.LIST_CASE] = new ListTool();
        tools[MapleNumbers.LOCAL_CASE] = new DefaultTool();
        tools[MapleNumbers.PARAM_CASE] = new DefaultTool();
        tools[MapleNumbers.LEXICAL_CASE] = new DefaultTool();
        tools[MapleNumbers.PROC_CASE] = new DefaultTool();
        tools[MapleNumbers.RANGE_CASE] = new RangeTool();
        tools[MapleNumbers.SET_CASE] = new SetTool();
        tools[MapleNumbers.TABLE_CASE] = new DefaultTool();
        tools[MapleNumbers.RTABLE_CASE] = new DefaultTool();
        tools[MapleNumbers.MODDEF_CASE] = new DefaultTool();
        tools[MapleNumbers.MODULE_CASE] = new DefaultTool();
        tools[MapleNumbers.ASSIGN_CASE] = new BinaryOperationTool();
        tools[MapleNumbers.FOR_CASE] = new DefaultTool();
        tools[MapleNumbers.IF_CASE] = new DefaultTool();
        tools[MapleNumbers.READ_CASE] = new DefaultTool();
        tools[MapleNumbers.SAVE_CASE] = new DefaultTool();
        tools[MapleNumbers.STATSEQ_CASE] = new DefaultTool();
        tools[MapleNumbers.STOP_CASE] = new DefaultTool();
        tools[MapleNumbers.ERROR_CASE] = new DefaultTool();
        tools[MapleNumbers.TRY_CASE] = new DefaultTool();
        tools[MapleNumbers.RETURN_CASE] = new DefaultTool();
        tools[MapleNumbers.BREAK_CASE] = new DefaultTool();
        tools[MapleNumbers.NEXT_CASE] = new DefaultTool();
        tools[MapleNumbers.USE_CASE] = new DefaultTool();
        tools[MapleNumbers.BINARY_CASE] = new DefaultTool();
        tools[MapleNumbers.HASHTAB_CASE] = new DefaultTool();
        tools[MapleNumbers.BACKREF_CASE] = new DefaultTool();
        tools[MapleNumbers.GARBAGE_CASE] = new DefaultTool();
        tools[MapleNumbers.FOREIGN_CASE] = new DefaultTool();
        tools[MapleNumbers.CONTROL_CASE] = new DefaultTool();
        tools[MapleNumbers.DEBUG_CASE] = new DefaultTool();
    }

    /**
     * Works in two stages. First it looks up each item's parent under root and goes on only if two
     * items share one. Then, for each distinct parent, it counts the distinct items that are its
     * direct children; once the count reaches the parent's child count, those children are removed
     * and the parent is appended. Example: parent P with children a and b, and items [a, b, c],
     * gives [c, P].
     */
    private static void restructureList( LayoutBox root, List items ) {
        boolean duplicateParentsSeen = false;
        Iterator itit, parIt;
        LayoutBox box, parent, firstChild, rbox;
        parent = firstChild = null;
        final HashSet parents = new HashSet();
        itit = items.iterator();
        while ( itit.hasNext() ) {
            box = ( LayoutBox ) itit.next();
            parent = BoxUtils.findParent( root, box );
            // The flag stays true once set, so one shared parent anywhere is enough to start the
            // merge stage.
            duplicateParentsSeen = parents.contains( parent ) || duplicateParentsSeen;
            parents.add( parent );
        }
        if ( duplicateParentsSeen ) {
            boolean modifiedList = false;
            parIt = parents.iterator();
            while ( parIt.hasNext() ) {
                parent = ( LayoutBox ) parIt.next();
                int count = 0;
                boolean modifyList = false;
                firstChild = null;
                itit = items.iterator();
                final HashSet children = new HashSet();
                while ( itit.hasNext() ) {
                    box = ( LayoutBox ) itit.next();
                    if ( parent.indexOf( box ) > -1 ) {
                        firstChild = firstChild != null ? firstChild : box;
                        if ( children.contains( box ) == false ) {
                            count++;
                        }
                        children.add( box );

                        // count > numChildren - 1 means every child of this parent has been seen;
                        // the scan stops there because the set then holds all of them.
                        if ( count > ( parent.numChildren() - 1 ) ) {
                            modifyList = true;
                            modifiedList = true;

                            break;
                        }
                    }
                }
                if ( modifyList && ( firstChild != null ) ) {
                    int insertionpoint = items.indexOf( firstChild ) - 1; // it is possible that it may not exist
                    insertionpoint = insertionpoint < 0 ? 0 : insertionpoint;

                    final Iterator remIt = children.iterator(); // remove the children
                    while ( remIt.hasNext() ) {
                        rbox = ( LayoutBox ) remIt.next();
                        items.remove( rbox );
                    }
                    items.add( parent );
                }

            }
            // After a change the parents are worked out again on the new list, since an appended
            // parent may now share its own parent with other items.
            if ( modifiedList ) { // double check

                restructureList( root, items );
            }

        }

    }

}
