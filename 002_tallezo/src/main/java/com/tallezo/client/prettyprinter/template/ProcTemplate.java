/*
 * Turns a procedure Dag into a layout in one of two forms. The usual form is a block with a
 * header, declaration sections, an indented body and an end keyword. An operator procedure with an
 * arrow option instead gets a one-line params, arrow, body form. apply reads the Dag's children by
 * fixed position and builds one box per section; option names read before the body decide the form
 * and whether the body is hidden. Sections are joined through addBox, which puts a space delimiter
 * after each. The formatter's operator-proc flag and proc count are read and changed along the
 * way, so procedures nested in the body see that state.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ProcDagFactory;
import com.tallezo.client.prettyprinter.InlineLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.ProcLayoutBox;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class ProcTemplate {

    /**
     * Closes each keyword list built by KeywordListSubTemplate.
     */
    private static final String TERMINATE = ";";
    private static final String DCOLON_OPERATOR = "::";
    /**
     * Child positions within a procedure Dag; apply uses them to index both the Dag and its boxes
     * array.
     */
    public static final int PARAM_SEQ = 0;
    public static final int LOCAL_SEQ = 1;
    public static final int OPTION_SEQ = 2;
    public static final int REMEMBER_TABLE = 3;
    public static final int STATEMENT_SEQ = 4;
    public static final int DESCRIPTION_SEQ = 5;
    public static final int GLOBAL_SEQ = 6;
    public static final int LEXICAL_SEQ = 7;
    /**
     * Keyword text for each child position, read with the same indices; positions that print no
     * keyword hold empty strings.
     */
    public static final String[] KEYWORDS = new String[] { "", "local ", "option ", "", "", "description ", "global ", "" };


    public static LayoutBox apply(final LayoutFormatter f, Dag dag) {
        final LayoutBox box = new ProcLayoutBox();
        final int length = dag.getLength();
        // One slot per child plus one; each slot starts as an empty InlineLayoutBox, so a section
        // with nothing to show has no children.
        final LayoutBox[] boxes = new LayoutBox[length + 1];   // use to track things
        // Clears the formatter flag before this procedure's options are read.
        f.setInOperatorProc(false);
        boolean operatorProc = false;
        boolean arrow = false;
        boolean builtin = false;

        boolean hidden = false;
        final int verboseProc = ProcDagFactory.getVerbosity();
        final boolean longForm = ProcDagFactory.useLongForm();
        final LayoutBox procStart = NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_PROC);
        // Children are handled in index order, so the OPTION_SEQ (2) flags are already set when
        // STATEMENT_SEQ (4) uses them.
        for (int i = 0; i < length; i++) {

            //+ Add a new layout for each child, and add it to the parent layout
            boxes[i] = new InlineLayoutBox();
            final Dag child = dag.getChild(i);
            switch (i) {
                case PARAM_SEQ:
                  processParamChild(f, boxes, procStart, dag);

                    break;
                case LOCAL_SEQ:
                case GLOBAL_SEQ: // fall-through case
                case DESCRIPTION_SEQ:
                    //+ Layout the keyword list
                    if (child != null && child.getLength() > 0) {
                        // A keyword list box has three children (keyword, list and semicolon), and
                        // the numChildren() > 1 checks below detect exactly that.
                        boxes[i] = KeywordListSubTemplate.apply(f, child, KEYWORDS[i]);
                    }
                    break;
                case OPTION_SEQ:
                    //+ Layout the keyword list
                    if (child != null && child.getLength() > 0) {
                        boxes[i] = KeywordListSubTemplate.apply(f, child, KEYWORDS[OPTION_SEQ]);
                        final int childLength = child.getLength();
                        for (int j = 0; j < childLength; j++) {
                            if (child.getChild(j).getType() == MapleNumbers.NAME_CASE) {
                                final String optionName = child.getChild(j).getData();
                                if (optionName.equals("operator")) {
                                    // Operator form applies only while the formatter's proc count
                                    // is at most 1, and the result is also stored on the
                                    // formatter.
                                    operatorProc = f.getProcCount() <= 1;
                                    f.setInOperatorProc(operatorProc);
                                } else if( optionName.startsWith( "arrow" )) {
                                    arrow = true;
                                } else if( optionName.startsWith( "Copyright" )) {
                                    builtin = true;
                                }
                            }
                        }
                    }
                    break;
                case REMEMBER_TABLE:
                    break;
                case STATEMENT_SEQ:
                    //+ If the child is a statement sequence, for each statement
                    //+ in the sequence, layout the statement, and append
                    //+ the child's layout to the base layout.
                    operatorProc = operatorProc && child.getType() != MapleNumbers.STATSEQ_CASE;
                    if ( operatorProc ) {
                        // Lowers the proc count while the body is laid out; the increment after
                        // the body restores it for the code that follows.
                        f.decProcCount();
                    } else if ( (verboseProc == 0) | (verboseProc == 1 && builtin ) ) {
                        f.setInOperatorProc(operatorProc);
                        hidden = true;
                    }

                    if (hidden) {
                        // A hidden body is shown as an ellipsis, and hidden also suppresses the
                        // declaration sections below.
                        boxes[i] = NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_ELIPSIS);

                    } else {
                        final int childType = child.getType();
                        // Statement sequences and empty expression sequences are laid out
                        // unchanged.
                        if( childType == MapleNumbers.STATSEQ_CASE || child.getLength() == 0 && childType == MapleNumbers.EXPSEQ_CASE ) {
                            boxes[i] = DagBuilder.createLayout(f, child);
                        } else {
                            LayoutBox statementBox = DagBuilder.createLayout(f, child);
                            // Any other single statement whose data is non-null, apart from proc,
                            // for, try and if, gets one extra InlineLayoutBox level around it.
                            if (childType != MapleNumbers.PROC_CASE && childType != MapleNumbers.FOR_CASE && childType != MapleNumbers.TRY_CASE && childType != MapleNumbers.IF_CASE && child.getData() != null) {
                                final LayoutBox temp = new InlineLayoutBox(2);
                                temp.addChild(statementBox);
                                statementBox = temp;

                            }
                            boxes[i] = statementBox;

                        }
                    }
                    if ( operatorProc ) {
                        f.incProcCount();
                    }

                    break;
                default:
                    break;
            }
        }

        //+ At this point, we have a list of boxes representing the layout for
        //+ each of the main procedure components.  Add them together to make
        //+ a final box.
        if ( operatorProc && arrow) {
            // shorthand version of proc
            final Dag paramSeq = dag.getChild(PARAM_SEQ);
            // A single parameter appears without brackets, as in x -> body; any other parameter
            // list reuses the bracketed box from boxes[0].
            if( paramSeq != null && paramSeq.getLength() == 1 ) {
                box.addChild(DagBuilder.createLayout( f, paramSeq.getChild(0)));
            } else {
                box.addChild(boxes[0]);
            }

            box.addChild( NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_RIGHTARROW));
            box.addChild( boxes[STATEMENT_SEQ]);
            box.setSelectionData( new StandardSelectionData( SelectionData.SELECTABLE ));
            // The shorthand returns early, with no end keyword, no delimiters and no proc line
            // breaker.
            return box;
        }

        // longForm chooses the longer end-keyword notation.
        final LayoutBox procEnd = NotationLayoutBox.createNotationBox(f, longForm ? NotationLayoutBox.NB_ENDPROC : NotationLayoutBox.NB_END);
        final LayoutBox firstLine = new InlineLayoutBox();
        firstLine.addChild(procStart);
        firstLine.addChild(boxes[0]);
        if( ProcDagFactory.hasReturnType( dag )) {
            // When there is a return type it is the last child, shown after :: and closed with a
            // semicolon.
            final Dag returnDag = dag.getChild(length - 1);
            final LayoutBox oper = NotationLayoutBox.createCustomBox( f, DCOLON_OPERATOR );
            final LayoutBox returnType = DagBuilder.createLayout( f, returnDag );
            firstLine.addChild( oper );
            firstLine.addChild( returnType );
            firstLine.addChild(  createSemiColon(f));
        }
        addBox(box, firstLine, f);
        
        // A declaration section is shown only when a keyword list was built for it and the body is
        // not hidden.
        if (boxes[LOCAL_SEQ].numChildren() > 1 && !hidden) {
            addBox(box, boxes[LOCAL_SEQ], f);
        }
        if (boxes[OPTION_SEQ].numChildren() > 1 && !hidden) {
            addBox(box, boxes[OPTION_SEQ], f);
        }
        if (boxes[DESCRIPTION_SEQ].numChildren() > 1 && !hidden) {
            addBox(box, boxes[DESCRIPTION_SEQ], f);
        }
        if (boxes[GLOBAL_SEQ].numChildren() > 1 && !hidden) {
            addBox(box, boxes[GLOBAL_SEQ], f);
        }
        if (boxes[STATEMENT_SEQ] != null) {
            // The body is wrapped in the same ProcIndentLayoutBox that layoutStatement uses.
            final LayoutBox statements = new ProcIndentLayoutBox(boxes[STATEMENT_SEQ]);
            addBox(box, statements, f);
        }

        final LayoutBox tend = new InlineLayoutBox(2);
        tend.addChild(procEnd);
        tend.addChild( createSemiColon( f ));   // terminate with a semicolon
        // The end line is added directly rather than through addBox, so no delimiter follows it.
        box.addChild(tend);
        box.setSelectionData(new StandardSelectionData(SelectionData.SELECTABLE));
        box.setLineBreaker(LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_PROC));
        return box;
    }

    
    /**
     * Prefers the formatted parameters from DagUtil, falls back to the raw parameter child when it
     * is non-empty, and otherwise keeps an empty box. The bracketed result goes into boxes[0],
     * which apply has just created.
     */
    private static void processParamChild(LayoutFormatter f, LayoutBox[] boxes, LayoutBox procStart, Dag dag) {
        final Dag child = dag.getChild(PARAM_SEQ);
        LayoutBox paramList = new InlineLayoutBox();
        final Dag params = DagUtil.formatProcParams( dag );
        if( params != null ) {
            paramList = DagBuilder.createLayout(f, params);
        } else if (child != null && child.getLength() > 0) {
            paramList = DagBuilder.createLayout(f, child);
        }

        final LayoutBox bracketedParams = BracketTemplate.apply(f, procStart, paramList);
        // create a child layoutbox
        boxes[0].addChild(bracketedParams);
    }

    /**
     * Uses the same ';' text as TERMINATE, built through the formatter in the plain font.
     */
    public static LayoutBox createSemiColon(LayoutFormatter formatter ) {
        return formatter.createNotationBox( NotationLayoutBox.NB_CUSTOM, ";", NotationLayoutBox.FONT_PLAIN);
    }
    
    protected static void addBox(final LayoutBox parent, final LayoutBox child, final LayoutFormatter formatter) {
        parent.addChild(child);
        // The child is added first so that it becomes the parent's last child, which is where the
        // delimiter search begins.
        addNeededDelimiter(formatter, parent);
    }

    public static LayoutBox layoutStatement( final LayoutFormatter f, Dag statement) {
        return new ProcIndentLayoutBox( DagBuilder.createLayout( f, statement ));
    }

    /**
     * Add a delimiter to the end of a layout, removing a previous one if it exists
     */
    public static void addNeededDelimiter( final LayoutFormatter f, final LayoutBox b) {
        // A delimiter ending the last-child chain is removed before a new one is appended, so the
        // spaces do not double up.
        findDelimiter( b, true );
        b.addChild( new ProcDelimiter( f ));    // add a ' '
    }

    /**
     * Searches down the last children of a layout for a delimiter and removes it.
     * @return true if a delimiter was found
     */
    private static boolean findDelimiter( final LayoutBox b, final boolean removeDelimiter ) {
        // Searches only the last child at each level and stops at the first ProcDelimiter it
        // finds, removing it; an empty box ends the search and returns false.
        boolean found = false;
        if( b.numChildren() > 0 ) {
            final LayoutBox c = b.getChild( b.numChildren() - 1);
            if( c instanceof ProcDelimiter ) {
                found = true;
                b.removeChild( b.numChildren() - 1 );
            } else {
                found = findDelimiter( c, removeDelimiter );
            }
        }
        return found;
    }

    /**
     * KeywordListSubTemplate lays out a keyword followed by a list,
     * terminated by a semicolon, for declarations within procedures.
     *
     */
    public static class KeywordListSubTemplate {

        /**
         * Adds layout information for the keyword list stored within a procedure.
         * @return The layout.
         */
        public static LayoutBox apply(final LayoutFormatter f, final Dag dag, final String keyword) {
            final LayoutBox result = new InlineLayoutBox();

            final LayoutBox localList = DagBuilder.createLayout(f, dag);
            // The keyword uses the keyword font, while the list and terminator keep their own
            // styling.
            result.addChild(f.createNotationBox( NotationLayoutBox.NB_CUSTOM, keyword, NotationLayoutBox.FONT_KEYWORD ));
            result.addChild(localList);
            result.addChild(f.createNotationBox( NotationLayoutBox.NB_CUSTOM, TERMINATE, NotationLayoutBox.FONT_PLAIN));
            return result;
        }
    }

    /**
     * Wrap all the code in ProcIndentLayoutBox since we need it in certain cases.
     *
     */
    public static class ProcIndentLayoutBox extends InlineLayoutBox  {
        public ProcIndentLayoutBox(LayoutBox box) {
            // Holds just the one box it is given and adds nothing around it apart from its type.
            addChild(box);
        }
    }

    public static class ProcDelimiter extends InlineLayoutBox {
        public ProcDelimiter ( LayoutFormatter f ) {
            // This single space child is the delimiter, and findDelimiter recognises it by this
            // class.
            addChild( NotationLayoutBox.createCustomBox(f, " ") );
        }
    }
}
