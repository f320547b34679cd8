package com.tallezo.client.dag.util;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;

/**
 * This simple class is used as a "wrapper" for each Dag node visited by the
 * WmiDagWalker.  It keeps track of the node's depth, parent and visitor.
 * 
 */
public class WmiDagWalkNode {

    /**
     * The actual Dag that this WmiDagWalkNode encapsulates.
     */
    private Dag dag;
    
    /**
     * The parent WmiDagWalkNode, if any.
     */
    private WmiDagWalkNode parent;
    
    /**
     * The WmiDagVisitor that performs the operation on the Dag for this node.
     */
    private WmiDagVisitor visitor;
    
    /**
     * The depth of this node - the root node is depth 0.
     */
    private int depth;
    
    /**
     * Creates a new WmiDagWalkNode as a root node, based on the Dag specified.
     * 
     * @param theDag the Dag object
     * @param theVisitor the WmiDagVisitor
     */
    public WmiDagWalkNode(Dag theDag, WmiDagVisitor theVisitor) {
        this(theDag, theVisitor, null);
    }
    
    /**
     * Creates a child WmiDagWalkNode from the Dag and parent node specified.
     * 
     * @param theDag the Dag object
     * @param theVisitor the WmiDagVisitor
     * @param parentNode the parent node
     */
    public WmiDagWalkNode(Dag theDag, WmiDagVisitor theVisitor, WmiDagWalkNode parentNode) {
        this.dag = theDag;
        this.visitor = theVisitor;
        if (parentNode != null) {
            this.depth = parentNode.depth + 1;
            this.parent = parentNode;
        } else {
            this.depth = 0;
        }
    }
    
    /**
     * Returns the actual Dag encapsulated by this node.
     * 
     * @return the Dag encapsulated by this node 
     */
    public Dag getDag() {
        return this.dag;
    }
    
    /**
     * Returns the parent WmiDagWalkNode, if any.
     * 
     * @return the parent of this node, or null
     */
    public WmiDagWalkNode getParentNode() {
        return this.parent;
    }
    
    /**
     * Returns the depth of this node.  The root node is 0.
     * 
     * @return the depth of this node
     */
    public int getDepth() {
        return this.depth;
    }

    /**
     * Returns a String encapsulating the state of this WmiDagWalkNode.
     */
    public String toString() {
		StringBuffer buffy = new StringBuffer();
		buffy.append("WalkNode(");
		// The identity hash tells apart several wrappers of the same dag.
		buffy.append(System.identityHashCode(this));
		buffy.append(" ) - [");
		// This assumes CLASS_NAMES covers every type code the dag can carry.
		buffy.append(DagBuilder.CLASS_NAMES[dag.getType()]);
		buffy.append("] ");
		String data = dag.getData();
		// Data is omitted when null or the literal text "null".
		if(data != null && !data.equals("null")) {
			buffy.append("{\"");
			buffy.append(data);
			buffy.append("\"} ");
		}
		buffy.append("(");
		int len = dag.getLength();
		buffy.append(len);
		// Gives "(1 child)" but "(0 children)" and "(2 children)".
		if (len == 1) {
			buffy.append(" child) ");
		} else {
			buffy.append(" children) ");
		}
		return buffy.toString();
    }    
    
    /**
     * Returns the WmiDagVisitor for this WmiDagWalkNode.
     * 
     * @return the WmiDagVisitor for this WmiDagWalkNode
     */
    public WmiDagVisitor getVisitor() {
        return this.visitor;
    }

}
