package com.tallezo.client.dag.util;

import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;

/**
 * This class implements the WmiDagVisitor interface, to avoid having to
 * reimplement the code which finds the appropriate operation for a given
 * WmiDagWalkNode.
 * 
 */
public abstract class WmiAbstractDagVisitor implements WmiDagVisitor {

    /**
     * One slot for each dag type 0..60, the length of DEFAULT_ELEMENT_NAMES. Both lookup arrays
     * use this size.
     */
    protected static final int DAG_CASE_COUNT = 61;
    /**
     * The default dag type names.  These are used when there is no
     * specific mapping for a dag type to the element name for the root
     * node.
     */
    private static final String[] DEFAULT_ELEMENT_NAMES = { "", // 0
            "intneg",
            "intpos",
            "rational",
            "float", // 4
            "hfloat",
            "complex",
            "string",
            "name", // 8
            "member",
            "tableref",
            "dcolon",
            "catenate",  // 12
            "power",
            "prod",
            "series",
            "sum", // 16
            "zppoly",
            "function",
            "uneval",
            "equation", // 20
            "inequat",
            "lesseq",
            "lessthan",
            "and", // 24
            "not",
            "or",
            "xor",
            "implies", // 28
            "expseq",
            "list",
            "local",
            "param", // 32
            "lexical",
            "proc",
            "range",
            "set", // 36
            "table",
            "rtable",
            "moddef",
            "module", // 40
            "assign",
            "for",
            "if",
            "read", // 44
            "save",
            "statseq",
            "stop",
            "error", // 48
            "try",
            "return",
            "break",
            "next", // 52
            "use",
            "binary",
            "hash",
            "backref", // 56
            "garbage",
            "foreign",
            "control",
            "debug" }; // 60
    
    /**
     * The default type index, used for general processing of non-terminal nodes.
     */
    protected static final int DEFAULT_TYPE_INDEX = 0;
    /**
     * The default dag visit op.  This is used when the WmiAbstractDagVisitor
     * does not have a matching operation for a walk node's type.
     */
    protected static final WmiDagVisitOperation DEFAULT_VISIT_OP = new WmiDefaultDagVisitOperation();
    
    /**
     * Per-visitor overrides; a null entry falls back to DEFAULT_ELEMENT_NAMES.
     */
    private String[] elementNames;
    
    private WmiDagVisitOperation[] dagVisitOps;
    /**
     * Creates a new DagVisitor subclass.
     */
    public WmiAbstractDagVisitor() {
        // Both arrays must exist before initializeDagVisitOps. That hook runs inside this
        // constructor, before any subclass field initializers.
        elementNames = new String[DAG_CASE_COUNT];
        dagVisitOps = new WmiDagVisitOperation[DAG_CASE_COUNT];
        // Preset so getVisitOperation always has a fallback, unless a subclass overwrites slot 0
        // with null.
        dagVisitOps[DEFAULT_TYPE_INDEX] = DEFAULT_VISIT_OP;
        initializeDagVisitOps();
    }
    /**
     * Enqueues the child nodes of the WmiDagWalkNode specified, within the
     * WmiDagWalkerContext specified.
     * 
     * This implementation pushes the child nodes in the order opposite to the
     * order they're defined in.  For example, when walking a prod 
     * node, this method will push the last child first, and the first child
     * last.
     * 
     * @param parentNode the parent node
     * @param context the WmiDagWalkerContext to push the children into
     * @see WmiDagVisitor#enqueue(WmiDagWalkNode, WmiDagWalkerContext)
     */
    public void enqueue(WmiDagWalkNode parentNode, WmiDagWalkerContext context) {
        Dag dag = parentNode.getDag();
        if (dag instanceof BranchDag) {
            BranchDag branch = (BranchDag) dag;
            // Pushed last-to-first, so a last-in-first-out context visits children in stored
            // order.
            for (int i  = branch.getLength() - 1; i > -1; i--) {
                Dag child = branch.getChild(i);
                context.pushForVisit(child, parentNode);
            }
        }
    }
    
    /**
     * Returns the element name for the Dag type specified.
     * 
     * The element names uniquely identify the root of nodes for the various 
     * Dag types.
     * 
     * @param dag the Dag whose element name is returned
     * @return the element name for the dag specified
     */
    protected String getDagTypeName(Dag dag) {
        int type = dag.getType();
        
        // Types outside 0..60 get the slot-0 name, which is "" unless overridden.
        if (type < 0 || type >= DAG_CASE_COUNT) {
            return getDagTypeName(DEFAULT_TYPE_INDEX);
        }
        return getDagTypeName(type);
    }
    
    /**
     * Returns the Dag type name for the type specified.
     * 
     * @param type the dag type
     * @return the dag type name for the type specified
     */
    protected String getDagTypeName(int type) {
        // There is no range check here; type must be 0..60.
        String name = elementNames[type];
        if (name == null) {
            name = DEFAULT_ELEMENT_NAMES[type];
        }
        return name;
    }
    
    /**
     * Returns the Dag type name for the type of the WmiDagWalkNode specified.
     * 
     * @param walkNode the WmiDagWalkNode
     * @return the Dag type name for the type of the WmiDagWalkNode specified
     */
    protected String getDagTypeName(WmiDagWalkNode walkNode) {
        return getDagTypeName(walkNode.getDag());
    }
    /**
     * Returns the WmiDagVisitOperation for the type specified.
     * <p>
     * Subclasses could override it for finer or more flexible behaviour.  The default
     * implementation simply returns the current WmiDagVisitOperation, if any, for the
     * type specified.
     * 
     * @param type the type index
     * @return the WmiDagVisitOperation for the type
     */
    public WmiDagVisitOperation getDagVisitOp(int type) {
        // There is no range check here; a type outside 0..60 throws
        // ArrayIndexOutOfBoundsException.
        return dagVisitOps[type];
    }
    
    /**
     * Returns the WmiDagVisitOperation for the WmiDagWalkNode specified.
     * 
     * @param walkNode the WmiDagWalkNode
     * @return the WmiDagVisitOperation for the WmiDagWalkNode specified
     */
    protected WmiDagVisitOperation getVisitOperation(WmiDagWalkNode walkNode) {
        WmiDagVisitOperation visitOperation = null;
        int type;
        Dag dag = walkNode.getDag();
        type = dag.getType();
        // Types out of range, or with no registered operation, fall back to slot 0.
        if (type > 0 && type < DAG_CASE_COUNT) {
            visitOperation = getDagVisitOp(type);
        }
        if (visitOperation == null) {
            visitOperation = getDagVisitOp(DEFAULT_TYPE_INDEX);
        }
        return visitOperation;
    }
    /**
     * Used by subclasses to initialize the arrays of operations and 
     * element names.
     */
    protected abstract void initializeDagVisitOps();
    /**
     * Specifies the element name to assign to the type specified.
     * 
     * @param type the index of the type
     * @param name the name to to use for the root node of the type
     */
    protected void setDagTypeName(int type, String name) {
        // type must be 0..60; null restores the default name.
        elementNames[type] = name;
    }
    
    /**
     * Assigns the value of the WmiDagVisitOperation for the type specified.
     * 
     * @param type the type index specified
     * @param operation the WmiDagVisitOperation to use to visit nodes of the 
     * specified type
     */
    protected void setDagVisitOp(int type, WmiDagVisitOperation operation) {
        // type must be 0..60; null makes the type use the slot-0 operation.
        dagVisitOps[type] = operation;
    }

    /**
     * Visits a WmiDagWalkNode within the WmiDagWalkerContext, by performing
     * the WmiDagVisitOperation for the node's Dag type.
     * 
     * @param walkNode the node to visit
     * @param context the WmiDagWalkerContext in which the node is walked
     * @see WmiDagVisitor#visit(WmiDagWalkNode, WmiDagWalkerContext)
     */
    public void visit(WmiDagWalkNode walkNode, WmiDagWalkerContext context) {
        WmiDagVisitOperation op = getVisitOperation(walkNode);
        op.performOperation(walkNode, context);
    }
    /**
     * The default visit operation.  It does nothing.
     */
    private static class WmiDefaultDagVisitOperation implements
                                                   WmiDagVisitOperation {
        
        public WmiDefaultDagVisitOperation() {
        }
        
        public void performOperation(WmiDagWalkNode walkNode, WmiDagWalkerContext context) {
            // do nothing
        }
    }
    
}
