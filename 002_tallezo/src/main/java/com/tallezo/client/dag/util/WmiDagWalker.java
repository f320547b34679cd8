package com.tallezo.client.dag.util;

import com.tallezo.client.dag.Dag;

/**
 * A class that walks a dag doing some operation at each step of the walk.  It
 * is up to the client to make sure both the WmiDagWalkerContext and
 * WmiDagVisitor are both useful for the walk a client does.
 * 
 * This class walks the dag in a depth first order.
 * 
 */
public class WmiDagWalker
{
    private WmiDagWalkerContext context;
    private WmiDagWalkNode currentNode = null;


    /**
     * Construct a WmiDagWalker with the the default WmiDagWalkerContext
     * 
     * @param startDag
     *            the Dag to start at.
     * @param startVisitor
     *            the visitor that will be used to get the results.
     */
    public WmiDagWalker(Dag startDag, WmiDagVisitor startVisitor)
    {
        this(startDag, startVisitor, null);
    }


    /**
     * Constructs a WmiDagWalker for the given dag. The walk itself is started
     * by calling walk().
     * 
     * @param startDag
     *            the root Dag of the Dag to be walked
     * @param startVisitor
     *            the WmiDagVisitor to use on this walk.
     * @param theContext
     *            another context to use
     */
    public WmiDagWalker(Dag startDag, WmiDagVisitor startVisitor, WmiDagWalkerContext theContext)
    {

        if (theContext != null)
        {
            context = theContext;
        }
        else
        {
            context = new WmiDagWalkerContext();
        }
        // A context passed in that already holds a result keeps it, so several walks can add to
        // one shared result; the visitor's starting object is only made when there is none yet.
        if (context.getResult() == null)
        {
            context.createStartingResult(startVisitor);
        }
        // Only the root is pushed here, and walk() drains the stack, so a second call to walk()
        // does nothing unless more nodes have been pushed since.
        context.pushForVisit(new WmiDagWalkNode(startDag, startVisitor));
    }


    public WmiDagWalkerContext getContext()
    {
        return context;
    }


    private WmiDagWalkNode getCurrentNode()
    {
        return currentNode;
    }


    private boolean getNextStep()
    {
        // This overwrites the current node on every step, and it is left null once the walk has
        // finished.
        currentNode = context.popForVisit();
        if (currentNode == null)
        {
            return false;
        }
        return true;
    }


    public Object getResult()
    {
        // default to null, because context.getResult() will NPE if context is
        // null
        Object result = null;
        if (getContext() != null)
        {
            result = getContext().getResult();
        }
        return result;
    }


    /*
     * PRECONDITION: this should be called after getNextStep does not return
     * false; ie when its safe to assume there is an current node.
     */
    private void performStep()
    {
        if (currentNode != null)
        {
            WmiDagVisitor visitor = currentNode.getVisitor();
            // Enqueue runs before visit, so this node's children are already on the stack when it
            // is visited. The node is handled before any of its children, which gives the depth
            // first order.
            visitor.enqueue(currentNode, context);
            visitor.visit(currentNode, context);
        }
    }


    private void setCurrentNode(WmiDagWalkNode currentNode)
    {
        this.currentNode = currentNode;
    }


    /**
     * Perform the walking of the dag defined by the WmiDagWalkerContext.
     */
    public void walk()
    {
        // The walk ends only when the stack is empty. A visitor that keeps pushing nodes keeps the
        // walk going.
        while (getNextStep())
        {
            performStep();
        }
    }
}
