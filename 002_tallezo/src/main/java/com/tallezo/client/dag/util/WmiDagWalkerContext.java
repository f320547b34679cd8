package com.tallezo.client.dag.util;

import com.tallezo.client.dag.Dag;

import java.util.Stack;

/**
 * This class used by WmiDagWalker to do its work. The fact it is a separate
 * object gives the ability to control how the walking is done. For instance a
 * subclass could specify the depth of the walk or which branches to ignore.
 * The way to change the walking order would be to create a subclass of this
 * class to do a different walking order. The context also contains the overall
 * result object. The context should not be interpreting the result object just
 * setting and getting it.
 * 
 * 
 */
public class WmiDagWalkerContext
{
    /**
     * A LIFO stack makes the walk depth first: the node pushed last is visited next.
     */
    private Stack nodesToVisit = new Stack();
    private Object result = null;
    /**
     * Member names sit on their own stack, apart from the nodes. An empty stack gives null from
     * pop and peek instead of an EmptyStackException.
     */
    private Stack membername = new Stack();


    /**
     * The constructor is protected, so only subclasses and this package can create a context.
     * WmiDagWalker makes the default one.
     */
    protected WmiDagWalkerContext()
    {
    }


    public Object getResult()
    {
        return result;
    }

	public String popMemberName(){
	    if(membername.isEmpty()){
	        return null;
	    }
	    
	    return (String)membername.pop();
	}
	
	public String getMemberName(){
	    if(membername.isEmpty()){
	        return null;
	    }
	    
	    return (String)membername.peek();
	}
	
	public void setMemberName(String m){
	    membername.push(m);
	}
    
    protected WmiDagWalkNode popForVisit()
    {
        WmiDagWalkNode result = null;
        // Returning null on an empty stack is what tells the walker to stop.
        if (!nodesToVisit.isEmpty())
        {
            result = (WmiDagWalkNode)nodesToVisit.pop();
        }
        return result;
    }


    /**
     * Pushes the Dag onto the nodesToVisit stack
     * 
     * @param dag
     *            the Dag to push
     * @param parentNode
     *            the node whose visitor is used for the pushed Dag
     */
    public void pushForVisit(Dag dag, WmiDagWalkNode parentNode)
    {
        // The child takes its parent's visitor and keeps a link to the parent node.
        WmiDagWalkNode childNode = new WmiDagWalkNode(dag, parentNode.getVisitor(), parentNode);
        pushForVisit(childNode);
    }


    public void pushForVisit(WmiDagWalkNode node)
    {
        nodesToVisit.push(node);
    }


    /**
     * Sets the result object.
     * 
     * @param result
     */
    public void setResult(Object result)
    {
        this.result = result;
    }


    /*
     * This method creates the starting result and sets it. In some cases this
     * needs to be an intitial object used until real results are achieve (like
     * a String Buffer)
     */
    protected void createStartingResult(WmiDagVisitor startVisitor)
    {
        Object result = startVisitor.createStartingResultObject();
        // A visitor that returns null leaves the current result unchanged.
        if (result != null)
        {
            setResult(result);
        }
    }
}
