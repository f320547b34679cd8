/*
 * Turns a procedure or module definition dag into an inline math row for display, and lays out
 * statement sequences with separators and line-break hints. createModel reads the options child to
 * decide whether the body is shown and whether the arrow form applies. It then fills the row
 * either as "parameters → body" or as a keyword layout that runs from "proc"/"module" through
 * parameters, declaration rows and body to the terminator. While the children are built, the
 * definition's scopes are pushed with ProcDagFactory.addToStacks and the context's proc counter is
 * raised; createModel lowers the counter and pops the stacks afterwards, so nested definitions can
 * see their depth. Inside a body, the nested statement-sequence builder and addStatementSeparator
 * give each statement its separator and line-break space.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagRenderContext;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ModdefDagFactory;
import com.tallezo.client.dag.ProcDagFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel.WmiMathSpaceAttributeSet;

//Builds proc and module models
public class WmiProcBuilder implements WmiMathModelBuilder, WmiMathSemantics
{
    /**
     * Operator tokens written at the start and end of a definition; which terminator is used
     * depends on the "longdelim" interface property.
     */
    public final static String PROC_OPERATOR = "proc";
    public final static String MODULE_OPERATOR = "module";
    public final static String PROC_TERMINATION_OPERATOR = "end proc";
    public final static String MODULE_TERMINATION_OPERATOR = "end module";
    public final static String PROC_SHORT_TERMINATION_OPERATOR = "end";
    /**
     * A blank separator with no line-break hint makes addStatementSeparator return the statement
     * unchanged, which is how the last statement of a sequence is left bare.
     */
    public final static String SEMICOLON_STATEMENT_SEPARATOR_OPERATOR = ";";
    public final static String STATEMENT_SEQUENCE_BLANK_TERMINATION_OP = "";

    /**
     * Only sizes the array that createModel first assigns to prockids.
     */
    private static final int MAX_PROC_SIZE = 10;

    /**
     * Child positions inside a proc or module dag, read by buildNormalProcChildren and
     * buildArrowProcChildren.
     */
    private static final int PARAMETER_INDEX = 0;
    private static final int LOCAL_INDEX = 1;
    private static final int OPTION_INDEX = 2;
    private static final int REMEMBER_TABLE_INDEX = 3;
    /**
     * Shares slot 3 with REMEMBER_TABLE_INDEX: the same child is read as exports for a module
     * definition and as a remember table for a procedure, and each reading is guarded by a dag
     * type check.
     */
    private static final int EXPORT_INDEX = 3;
    private static final int STATEMENT_INDEX = 4;
    private static final int DESCRIPTION_INDEX = 5;
    private static final int GLOBAL_INDEX = 6;
    private static final int LEXICAL_INDEX = 7;
    private static final int MODULE_NAME_INDEX = 8;

    private static final int DEFAULT_VERBOSEPROC_LEVEL = 1; // show statements except for copyrighted procs, no remember tables

    public static final String ELIDED_PROC_ELIPSIS = "...";
    public static final String LOCAL_KEYWORD = "local";
    public static final String EXPORT_KEYWORD = "export";
    public static final String DESCRIPTION_KEYWORD = "description";
    public static final String GLOBAL_KEYWORD = "global";
    public static final String OPTION_KEYWORD = "option";
    /**
     * Unicode right arrow placed between parameters and body for procs that carry both the
     * operator and the arrow option.
     */
    public final static String ARROW_OPERATOR = "\u2192";

    private static final String OPERATOR_OPTION_NAME = "operator";
    private static final String ARROW_OPTION_NAME = "arrow";
    private static final String COPYRIGHT_OPTION_START = "Copyright";

    /**
     * Children every keyword-form definition has: start operator, parameters, first line break,
     * body, closing line break and terminator.
     */
    private static final int BASE_NORMAL_PROC_SIZE = 6;

    /**
     * Shared space attribute sets that carry the line-break hint in the "linebreak" attribute: one
     * indents the next line, one outdents it, and one is for the first line inside the outermost
     * definition.
     */
    public static final WmiMathSpaceAttributeSet PROC_INC_LINEBREAK_ATTR;
    public static final WmiMathSpaceAttributeSet PROC_DEC_LINEBREAK_ATTR;
    public static final WmiMathSpaceAttributeSet PROC_INDENT_LINEBREAK_ATTR;

    private static final String POST_PROC_SPACE = "0.3em";

    static
    {
        PROC_INC_LINEBREAK_ATTR = new WmiMathSpaceAttributeSet();
        PROC_INC_LINEBREAK_ATTR.addAttribute("linebreak", "increaseindentnewline");
        PROC_INC_LINEBREAK_ATTR.addAttribute("width", POST_PROC_SPACE);

        PROC_DEC_LINEBREAK_ATTR = new WmiMathSpaceAttributeSet();
        PROC_DEC_LINEBREAK_ATTR.addAttribute("linebreak", "decreaseindentnewline");

        PROC_INDENT_LINEBREAK_ATTR = new WmiMathSpaceAttributeSet();
        PROC_INDENT_LINEBREAK_ATTR.addAttribute("linebreak", "firstprocnewline");
        PROC_INDENT_LINEBREAK_ATTR.addAttribute("width", POST_PROC_SPACE);
    }

    /**
     * When an option is present, the body is shown only if isProcVisible allows it. Without
     * options, the body is shown when verboseproc is at least 1, so a level of 0, or a document
     * that is not a DagRenderContext, shows "..." instead.
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        boolean renderStatements = false;
        boolean operatorProc = false;
        boolean arrowProc = false;

        if( dag.getType() == MapleNumbers.MODULE_CASE && dag.getLength() > 2 ) // wrapped proc: build from the second child
        {
            return createModel( dag.getChild(1), docModel, context );
        }

        // Overwritten by whichever child builder runs below.
        WmiMathModel[] prockids = new WmiMathModel[MAX_PROC_SIZE];
        WmiMathModel optionSpecification = null;
        int verbose = getVerboseProcProperty(docModel);

        WmiInlineMathModel model = new WmiInlineMathModel(docModel);
        // The options child decides visibility, the operator and arrow flags, and the optional
        // "option ..." row, which is built here so it can be placed after the parameters.
        Dag optionDag = dag.getChild(OPTION_INDEX);
        if( optionDag != null && optionDag.getLength() > 0 )
        {
            renderStatements = isProcVisible( docModel, optionDag, context );
            operatorProc = isProcOption( optionDag, OPERATOR_OPTION_NAME );
            arrowProc = isProcOption( optionDag, ARROW_OPTION_NAME );
            optionSpecification = buildProcKeyword( optionDag, docModel, context, OPTION_KEYWORD );
        }
        else
        {
            renderStatements = verbose >= DEFAULT_VERBOSEPROC_LEVEL;
        }

        // Both flags are required; a proc with only the arrow option still uses the keyword
        // layout.
        if( arrowProc && operatorProc )
        {
            prockids = buildArrowProcChildren( dag, docModel, context );
        }
        else
        {
            prockids = buildNormalProcChildren( dag, docModel, context, optionSpecification, renderStatements, verbose, operatorProc );
        }

        try
        {
            // Inserts the whole array at index 0 of the empty row, so the array order is the
            // display order.
            model.replaceChildren(prockids, 0, 0);
        }
        catch(WmiModelIndexOutOfBoundsException wmioe)
        {
            WmiErrorLog.log(wmioe);
        }
        // Undoes the increment made inside either child builder. The stacks are removed here,
        // after the children are built, so nested definitions and statements are created while
        // this definition's scopes are still pushed.
        context.decrementProcCounter();
        if( dag.getType() == MapleNumbers.PROC_CASE )
        {
            ProcDagFactory.removeStacks(dag);
        }
        else
        {
            ProcDagFactory.removeStacks();
        }

        model.setSemantics(this);

        return model;
    }

    /**
     * Returns true if any child of the options dag has data equal to the given name. The loop
     * keeps going after a match, so the result is just whether a match exists.
     */
    private boolean isProcOption(Dag optionDag, String option)
    {
        boolean operatorProc = false;
        if( optionDag != null && optionDag.getLength() > 0 )
        {
            int optionLength = optionDag.getLength();
            for(int i = 0; i < optionLength; i++)
            {
                Dag suboption = optionDag.getChild(i);
                String opName = suboption.getData();
                if( opName != null && opName.equals(option) )
                {
                    operatorProc = true;
                    continue;
                }
            }
        }
        return operatorProc;
    }

    /**
     * Builds three children: parameters, the arrow token and the body. The body is always
     * rendered, whatever the verbosity.
     */
    private WmiMathModel[] buildArrowProcChildren( Dag dag, WmiMathDocumentModel docModel, WmiMathContext context )
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if( dag.getType() == MapleNumbers.PROC_CASE )
        {
            ProcDagFactory.addToStacks( dag );
        }
        else if( dag.getType() == MapleNumbers.MODDEF_CASE )
        {
            ProcDagFactory.addToStacks( dag.getChild( PARAMETER_INDEX ),
                                        dag.getChild( LOCAL_INDEX ),
                                        dag.getChild( LEXICAL_INDEX ),
                                        dag.getChild( EXPORT_INDEX ) );
        }
        // The counter is raised before any child is built so nested definitions see a deeper
        // level; createModel lowers it again.
        context.incrementProcCounter();
        context.setOperatorProc( true );
        Dag parameters = dag.getChild( PARAMETER_INDEX );

        WmiMathModel[] arrowProcKids = new WmiMathModel[3];
        // A single parameter is shown bare, as in x → ..., while zero or several parameters are
        // wrapped in brackets, as in (x, y) → ...
        if( parameters != null && parameters.getLength() == 1 )
        {
            Dag child = parameters.getChild( 0 );
            arrowProcKids[0] = WmiMathFactory.createMath( docModel, child, context );
        }
        else
        {
            WmiMathModel parms = WmiMathFactory.createMath( docModel, parameters, context );
            arrowProcKids[0] = WmiMathFactory.addBrackets( parms, context );
        }

        arrowProcKids[1] = WmiMathFactory.createMathOperatorToken( docModel, ARROW_OPERATOR, context );
        Dag statements = dag.getChild(STATEMENT_INDEX);
        arrowProcKids[2] = buildStatementSeq(statements, docModel, context, true );
        // The operator flag is set only while this definition's parameters and body are built, and
        // cleared before returning.
        context.setOperatorProc( false );
        return arrowProcKids;
    }

    private boolean isProcVisible(WmiMathDocumentModel docModel, Dag optionDag, WmiMathContext context)
    {
        boolean procVisible;
        boolean operatorProc = false;
        boolean copyrighted = false;
        int verbose = getVerboseProcProperty(docModel);
        procVisible = (verbose > 0);
        if( optionDag != null && optionDag.getLength() > 0 )
        {
            int optionLength = optionDag.getLength();
            for(int i = 0; i < optionLength; i++)
            {
                Dag suboption = optionDag.getChild(i);
                String opName = suboption.getData();
                if( opName != null )
                {
                    if( opName.equals(OPERATOR_OPTION_NAME) )
                    {
                        operatorProc = context.getProcCount() == 0;
                    }
                    else if( opName.startsWith(COPYRIGHT_OPTION_START) )
                    {
                        copyrighted = true;
                    }
                }
            }

        }
        boolean renderStatements = procVisible &&
                               (!copyrighted || verbose != DEFAULT_VERBOSEPROC_LEVEL );
        return renderStatements;
    }

    /**
     * Works out the exact array length first from which parts are present and visible, then fills
     * it in display order with addIndex. Any change to which parts are added must be matched in
     * the childSize count, or the array will have empty slots or run out of room.
     */
    private WmiMathModel[] buildNormalProcChildren( Dag dag,
                                                    WmiMathDocumentModel docModel,
                                                    WmiMathContext context,
                                                    WmiMathModel optionSpecification,
                                                    boolean renderStatements,
                                                    int verbose, boolean operatorProc)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        int dagLength = dag.getLength();
        // The name and return-type children exist only in dags longer than MODULE_NAME_INDEX, so
        // both are read only after that length check.
        Dag possibleName = (dag.getLength() > MODULE_NAME_INDEX) ? dag.getChild( MODULE_NAME_INDEX ) : null;
        Dag possibleLocal = dag.getChild( LOCAL_INDEX );
        Dag possibleExport = dag.getChild( EXPORT_INDEX );
        Dag possibleGlobal = dag.getChild( GLOBAL_INDEX );
        Dag possibleDesc = dag.getChild( DESCRIPTION_INDEX );
        Dag statements = dag.getChild( STATEMENT_INDEX );
        Dag rememberTable = dag.getChild( REMEMBER_TABLE_INDEX );
        Dag returnTypeDag = null;

        if( dagLength > MODULE_NAME_INDEX )
        {
            // A return type is kept only when ProcDagFactory.hasReturnType confirms it for a proc
            // dag.
            returnTypeDag = dag.getChild( dagLength - 1 );
        }

        // A name counts only for module definitions, so a proc never gets the space and name
        // children.
        boolean namePresent = ( dag.getType() == MapleNumbers.MODDEF_CASE ) ?
            (ModdefDagFactory.calculateLength( possibleName ) > 0) : false;
        boolean localsPresent = possibleLocal.getLength() > 0;
        boolean exportsPresent = possibleExport.getLength() > 0 &&
                                 dag.getType() == MapleNumbers.MODDEF_CASE;
        boolean globalsPresent = possibleGlobal.getLength() > 0;
        boolean descPresent = possibleDesc.getLength() > 0;
        boolean rememberPresent = rememberTable.getLength() > 0 &&
                                  dag.getType() == MapleNumbers.PROC_CASE;
        boolean returnTypePresent = ( dag.getType() == MapleNumbers.PROC_CASE &&
                                      ProcDagFactory.hasReturnType( dag ) );
        // For example, a visible proc with locals and a description and no options, globals or
        // return type gives 6 + 1 + 1 = 8 children: proc, parameters, line break, local row,
        // description row, body, closing line break and terminator.
        int childSize = BASE_NORMAL_PROC_SIZE;
        childSize += namePresent ? 2 : 0;
        // Locals, globals, options and remember tables are counted only when the body is shown,
        // matching the guarded additions below. Exports and descriptions are always counted.
        if( renderStatements )
        {
            childSize += localsPresent ? 1 : 0;
            childSize += globalsPresent ? 1 : 0;
            childSize += rememberPresent && verbose > 2 ? 1 : 0;
            childSize += optionSpecification != null ? 1 : 0;
        }
        childSize += descPresent ? 1 : 0;
        childSize += exportsPresent ? 1 : 0;
        childSize += returnTypePresent ? 1 : 0;

        // Exactly childSize slots; each branch below that adds a child must match one of the
        // increments above.
        com.tallezo.mathdoc.model.math.WmiMathModel[] prockids = new com.tallezo.mathdoc.model.math.WmiMathModel[childSize];
        int addIndex = 0;
        String startOperator = dag.getType() == MapleNumbers.PROC_CASE ? PROC_OPERATOR : MODULE_OPERATOR ;
        prockids[addIndex++] = WmiMathFactory.createMathOperatorToken( docModel, startOperator, context );

        if( namePresent )
        {
           // The 0.5em space separates the "module" keyword from its name.
           prockids[addIndex] = new WmiMathSpaceModel( docModel );
           prockids[addIndex++].addAttribute( "width", "0.5em" );
           Dag name = dag.getChild( MODULE_NAME_INDEX );
           prockids[addIndex++] = WmiMathFactory.createMath( docModel, name, context );
        }

        // Scopes are pushed after the start operator and name are built and before the parameters,
        // so the parameters and body are built inside this definition's scope.
        if( dag.getType() == MapleNumbers.PROC_CASE )
        {
            ProcDagFactory.addToStacks( dag );
        }
        else if( dag.getType() == MapleNumbers.MODDEF_CASE )
        {
            ProcDagFactory.addToStacks( dag.getChild( PARAMETER_INDEX ),
                                        dag.getChild( LOCAL_INDEX ),
                                        dag.getChild( LEXICAL_INDEX ),
                                        dag.getChild( EXPORT_INDEX ) );
        }

        context.incrementProcCounter();

        if( dag.getType() == MapleNumbers.PROC_CASE )
        {
            // For procs, the parameter list from DagUtil.formatProcParams is used when it is not
            // null; otherwise the raw parameter child is used. Modules always show an empty
            // bracketed parameter list.
            Dag paramList = DagUtil.formatProcParams( dag );
            if( paramList != null )
                prockids[addIndex++] = buildParameters( paramList, docModel,context );
            else
                prockids[addIndex++]  = buildParameters( dag.getChild(PARAMETER_INDEX), docModel,context );
        }
        else
        {
            prockids[addIndex++]  = buildParameters( DagConstants.EMPTY, docModel,context );
        }
        if( returnTypePresent )
        {
            // Return type row: "::", the type, then ";".
            WmiInlineMathModel lineModel = new WmiInlineMathModel( docModel );
            lineModel.appendChild( WmiMathFactory.createMathOperatorToken( docModel, "::", context ) );
            lineModel.appendChild( WmiMathFactory.createMathModel( docModel, returnTypeDag, context ) );
            lineModel.appendChild( WmiMathFactory.createMathOperatorToken( docModel, ";", context ) );
            prockids[addIndex++] = lineModel;
        }

        // The counter was raised just above, so a count of 1 means this is the outermost
        // definition and gets the first-line break; nested ones get the indent-increasing break.
        prockids[addIndex++] = context.getProcCount() == 1 ? createLinebreakIndicator( docModel, PROC_INDENT_LINEBREAK_ATTR ) :
                createLinebreakIndicator( docModel, PROC_INC_LINEBREAK_ATTR );

        if( renderStatements )
        {
            if( optionSpecification != null )
                prockids[addIndex++] = optionSpecification;

            if( localsPresent )
            {
                // Changes the type of the local-declaration dag in place, from list to expression
                // sequence, before it is built as the "local" row. The dag is changed for any
                // later reader too.
                if( possibleLocal.getType() == MapleNumbers.LIST_CASE )
                {
                    possibleLocal.setType( MapleNumbers.EXPSEQ_CASE );
                }
                prockids[addIndex++] = buildProcKeyword( possibleLocal, docModel, context, LOCAL_KEYWORD );
            }
        }
        if( exportsPresent )
        {
            prockids[addIndex++] = buildProcKeyword( possibleExport, docModel, context, EXPORT_KEYWORD );
        }
        if( renderStatements && globalsPresent )
        {
            prockids[addIndex++] = buildProcKeyword( possibleGlobal, docModel, context, GLOBAL_KEYWORD );
        }
        if( descPresent )
        {
            prockids[addIndex++] = buildProcKeyword( possibleDesc, docModel, context, DESCRIPTION_KEYWORD );
        }
        // Sets the operator flag on the context only around building the body, and clears it right
        // after the terminator.
        if( operatorProc )
        {
            context.setOperatorProc( true );
        }
        prockids[addIndex++] = buildStatementSeq( statements, docModel, context, renderStatements );

        prockids[addIndex++] = createLinebreakIndicator( docModel, PROC_DEC_LINEBREAK_ATTR );

        // "end proc" or "end module" when longdelim is true, otherwise the short "end".
        String longTerminator = dag.getType() == MapleNumbers.PROC_CASE ? PROC_TERMINATION_OPERATOR : MODULE_TERMINATION_OPERATOR ;

        prockids[addIndex++] = WmiMathFactory.createMathOperatorToken( docModel,
                                                                       getLongDelimProperty( docModel ) ? longTerminator : PROC_SHORT_TERMINATION_OPERATOR,
                                                                       context );
        if( operatorProc )
        {
            context.setOperatorProc( false );
        }

        // The remember table goes after the terminator, and only at verboseproc above 2 for a
        // visible proc that has one.
        if( renderStatements && verbose > 2 && rememberPresent )
        {
            prockids[addIndex++] = WmiMathFactory.createMath( docModel, rememberTable, context );
        }
        return prockids;
    }

    /**
     * Builds one declaration row with five children: keyword, a 0.5em space, the declared content,
     * ";" and a first-line break hint.
     */
    WmiMathModel buildProcKeyword(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context, String keyword)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiInlineMathModel keyRow = new WmiInlineMathModel(docModel);
        WmiMathModel[] children = new WmiMathModel[5];

        children[0] = WmiMathFactory.createMathOperatorToken( docModel, keyword, context );
        children[1] = new WmiMathSpaceModel( docModel );
        children[1].addAttribute( "width", "0.5em" );
        children[2] = WmiMathFactory.createMath( docModel, dag, context );
        children[3] = WmiMathFactory.createMathOperatorToken(docModel, ";", context );
        children[4] = createLinebreakIndicator( docModel, PROC_INDENT_LINEBREAK_ATTR );
        try
        {
            keyRow.replaceChildren( children, 0, 0 );
        }
        catch( WmiModelIndexOutOfBoundsException e )
        {
            WmiErrorLog.log( e );
        }
        return keyRow;
    }

    /**
     * Returns the "verboseproc" interface property, defaulting to 1, when the document is a
     * DagRenderContext; any other document gives 0, which hides bodies.
     */
    static int getVerboseProcProperty( WmiMathDocumentModel model )
    {
        int verboseproc = 0;
        if( model instanceof DagRenderContext )
        {
            verboseproc = ((DagRenderContext) model).getInterfaceProperty("verboseproc",
                                                                          DEFAULT_VERBOSEPROC_LEVEL);
        }

        return verboseproc;
    }

    /**
     * Returns the "longdelim" property, defaulting to true, for a DagRenderContext; any other
     * document gives false and so the short "end" terminator.
     */
    static boolean getLongDelimProperty( WmiMathDocumentModel model )
    {
        boolean longdelim = false;
        if( model instanceof DagRenderContext )
        {
            longdelim = ((DagRenderContext) model).getInterfaceProperty("longdelim",
                                                                          true);
        }

        return longdelim;
    }

    /**
     * Wraps the built parameter dag in brackets, so even an empty parameter list shows as
     * brackets.
     */
    WmiMathModel buildParameters(Dag dag,WmiMathDocumentModel docModel,WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
       WmiMathModel bracketedParams = new WmiInlineMathModel(docModel);
       WmiMathModel params = WmiMathFactory.createMath( docModel, dag, context );
       bracketedParams = WmiMathFactory.addBrackets( params, context );
       return bracketedParams;
    }

    /**
     * Returns an ellipsis token in place of the body unless renderStatements is true.
     */
    WmiMathModel buildStatementSeq(Dag dag,
                                   WmiMathDocumentModel docModel,
                                   WmiMathContext context,
                                   boolean renderStatements)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathModel statements = WmiMathFactory.createMathOperatorToken( docModel,
                                                                          ELIDED_PROC_ELIPSIS,
                                                                          context );

        if(renderStatements)
        {
            statements = createStatementSequenceRow( dag, docModel, context );
        }

       return statements;
    }

    public static WmiMathModel createStatementSequenceRow(Dag dag,
                                                          WmiMathDocumentModel docModel,
                                                          WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        return WmiMathFactory.createMath( docModel, dag, context );

    }


    /**
     * Adds a blank terminator only when the dag is empty or is not a statement sequence. With
     * linebreakHint true, that wraps the statement as statement, empty token and line break; with
     * false, the statement comes back unchanged.
     */
    public static WmiMathModel createStatementSequenceRow(Dag dag,
                                                          WmiMathDocumentModel docModel,
                                                          WmiMathContext context, boolean linebreakHint )
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathModel product = null;
        product = WmiMathFactory.createMath( docModel, dag, context );

        if( dag.getLength() <= 0 || dag.getType() != MapleNumbers.STATSEQ_CASE )
        {
            // Do not want to add statement separator to statement sequence since the children
            // will have their own separators added
            product = addStatementSeparator( product, context, STATEMENT_SEQUENCE_BLANK_TERMINATION_OP, linebreakHint );
        }
        return product;
    }

    /**
     * Builds an empty space model with the given attribute set and adds a width of 0.5em to it. A
     * write-access failure is logged and the model is still returned.
     */
    public static WmiMathModel createLinebreakIndicator( WmiMathDocumentModel docModel, WmiMathSpaceAttributeSet set )
    {
        WmiMathModel model = new WmiMathSpaceModel( docModel, "", set );
        try
        {
            model.addAttribute("width", "0.5em");
        }
        catch( WmiNoWriteAccessException e )
        {
            WmiErrorLog.log( e );
        }
        return model;
    }

    public static WmiMathModel addStatementSeparator( WmiMathModel statement, WmiMathContext context, boolean linebreakHint )
        throws WmiNoWriteAccessException
    {
        return addStatementSeparator( statement, context, SEMICOLON_STATEMENT_SEPARATOR_OPERATOR, linebreakHint );
    }

    public static WmiMathModel addStatementSeparator( WmiMathModel statement, WmiMathContext context )
        throws WmiNoWriteAccessException
    {
        return addStatementSeparator( statement, context, SEMICOLON_STATEMENT_SEPARATOR_OPERATOR, true );
    }

    public static WmiMathModel addStatementSeparator( WmiMathModel statement, WmiMathContext context, String separator )
    throws WmiNoWriteAccessException
    {
        return addStatementSeparator( statement, context, separator, true );
    }

    /**
     * Returns the statement itself when the separator is blank and no hint is asked for. Otherwise
     * it returns a new row of two children, statement and separator, or three when a line-break
     * indicator is added.
     */
    public static WmiMathModel addStatementSeparator( WmiMathModel statement,
                                                      WmiMathContext context,
                                                      String separator, boolean linebreakHint )
    throws WmiNoWriteAccessException
    {
        WmiMathModel separatedModel = null;
        if( !linebreakHint && separator.equals( STATEMENT_SEQUENCE_BLANK_TERMINATION_OP ) )
        {
            separatedModel = statement;
        }
        else
        {
            // The wrapper row and separator token are created in the statement's own document.
            WmiMathDocumentModel doc = statement.getDocument();
            separatedModel = new WmiInlineMathModel( doc );
            int childsize = linebreakHint ? 3 : 2;
            WmiMathModel[] children = new WmiMathModel[childsize];
            children[0] = statement;
            children[1] = WmiMathFactory.createMathOperatorToken( doc, separator, context );
            if( linebreakHint )
            {
                children[2] = createLinebreakIndicator( doc, PROC_INDENT_LINEBREAK_ATTR );
            }
            try
            {
                ((WmiInlineMathModel) separatedModel).replaceChildren( children, 0, 0 );
            }
            catch( WmiModelIndexOutOfBoundsException e )
            {
                WmiErrorLog.log( e );
            }
        }
        return separatedModel;
    }

    public Dag toDag(WmiMathModel model)
    {
        return null;
    }


    /**
     * Builds a statement sequence as one row with one child per statement, in dag order.
     */
    public static class WmiStatementSequenceBuilder
        implements WmiMathModelBuilder, WmiMathSemantics
    {
        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            WmiMathModel statements = new WmiInlineMathModel( docModel );
            int dagLength = dag.getLength();
            int lastIndex = dagLength - 1;
            WmiMathModel[] statementChildren = new WmiMathModel[dagLength];
            // Every statement except the last becomes statement, ";" and a line break. The last is
            // passed with a blank separator and no hint, so it stays bare. For three statements
            // that gives two wrapped rows followed by the third statement unchanged.
            for(int i = 0; i < lastIndex; i++ )
            {
                statementChildren[i] = addStatementSeparator( WmiMathFactory.createMath( docModel, dag.getChild(i), context ), context );
            }
            statementChildren[lastIndex] = addStatementSeparator( WmiMathFactory.createMath( docModel, dag.getChild(lastIndex), context ),
                                                            context,
                                                            STATEMENT_SEQUENCE_BLANK_TERMINATION_OP, false );
            // Inserts all statement children at index 0 of the new empty row in one call; an index
            // failure is logged and the row is still returned.
            try
            {
                ((WmiInlineMathModel) statements).replaceChildren(statementChildren, 0, 0);
            }
            catch( WmiModelIndexOutOfBoundsException e)
            {
                WmiErrorLog.log( e );
            }
            statements.setSemantics( this );
            return statements;
        }

        public Dag toDag( WmiMathModel model )
        {
            return null;
        }
    }

}
