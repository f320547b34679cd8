package com.tallezo.client.prettyprinter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A DefaultLayoutBox is a concrete subclass of an 
 * <code>AbstractBranchLayoutBox</code> which can have children, namely 
 * <code>LayoutBox</code>es.
 * In this case, this is usually a logical grouping of elements.
*/
public class DefaultLayoutBox extends AbstractBranchLayoutBox {
    /**
     * Applied in insertion order by applyLayout.
     */
    protected ArrayList layoutAnchors = new ArrayList(); 

    /**
     * This creates an empty <code>DefaultLayoutBox</code> with no children.
     */
    public DefaultLayoutBox() {
    	super();
	    this.name = "";
	    children = new LayoutBox[0];
    }

    /**
     * @param name The name identifying the underlying type of
     * this group.
     */
    public DefaultLayoutBox(String name) {
	this();
    	this.name = name;
    }

    /**
     * This creates a <code>DefaultLayoutBox</code> with room for 
     * <code>expectedChildren + 1</code> children.
     */
    public DefaultLayoutBox(int expectedChildren) {
    	this.name = "";
    	// This does not call this(), so name is set explicitly here.
    	children = new LayoutBox[expectedChildren + 1];
    }
    
    /**
     * @param name The name identifying the underlying type of
     * this group.
     */
    public DefaultLayoutBox(String name, int expectedChildren) {
	this(expectedChildren);
	this.name = name;
    }
    
    /**
     * This is used in the calculations that compute a reference 
     * <code>LayoutBox</code>'s Y coordinate prior to determining the final
     * bounding box's size.  This method is designed to be overriden in 
     * subclasses where more complex computations need to be performed to 
     * find the reference.
     */
    protected LayoutBox getReferenceForBaseline() {
	return getChild(0);
    }

    @Override
    public void computeSize() {
	Iterator iChildren = getChildren();

	// Cumulative bounds.
	double xleft = 0;
	double xright = 0;
	double ybottom = 0;
	double ytop = 0;

	LayoutBox b;
	while (iChildren.hasNext()) {
	    b = (LayoutBox) iChildren.next();
	    // Bearings widen the bounds horizontally past each child's own width.
	    if (b.getXorig() - b.getLeftSideBearing() < xleft) {
	    	xleft = b.getXorig() - b.getLeftSideBearing();
	    }
	    if (b.getYorig() < ybottom) {
	    	ybottom = b.getYorig();
	    }
	    if (b.getXorig() + b.getWidth() + b.getRightSideBearing() > xright) {
	    	xright = b.getXorig() + b.getWidth() + b.getRightSideBearing();
	    }
	    if (b.getYorig() + b.getHeight() > ytop) {
	    	ytop = b.getYorig() + b.getHeight();
	    }
	}
	LayoutBox reference = getReferenceForBaseline();
        if (reference != null) {
            // With no reference the baseline keeps its earlier value.
            baseline = reference.getYorig() + reference.getBaseline();
        }
	
	// Translate the children so that (0,0) is the lower, left hand
	// corner of the layout and no child has negative coordinates.
	if (xleft!=0 || ybottom!= 0) {
		iChildren = getChildren();
		LayoutPoint offset = new LayoutPoint(-xleft, -ybottom);
		while (iChildren.hasNext()) {
			b = (LayoutBox) iChildren.next();
		      b.translateOrigin(offset);
		   }
		// For example, with ybottom -2 and baseline 5 the baseline becomes 7. Children spanning x
		// from -3 to 7 end up at 0..10 with width 10.
		baseline -= ybottom; //shift the baseline along with the children
		xright -= xleft; //we've translated things, we need to re-set dims.
		ytop -=ybottom;
		ybottom-= ybottom;
		xleft-=xleft;
	}
	setSize(xright - xleft, ytop - ybottom);
	// xleft and ybottom are both 0 at this point, so the origin is always (0,0).
	setOrigin(xleft, ybottom);
	validLayout = true;
    }

    @Override
    public Iterator getAnchors() {
        return layoutAnchors.iterator();
    }
        
    @Override
    public void addLayoutAnchor(LayoutAnchor a) {
	layoutAnchors.add(a);
    }

    @Override
    public void applyLayout() {
    if (!isLayoutValid()) {
	    // Layout must start from a known position.
	    setOrigin(0,0);

	    // LayoutAnchors are only applied when there are children.
	    if(hasChildren()){
	    	// Nested boxes are laid out first, so their sizes are known before the anchors
	    	// position them.
	    	for(int i=0; i<numChildren(); i++){
	    		LayoutBox child = getChild(i);
	    		if(child.hasChildren() && !child.isLayoutValid()){
	    			child.applyLayout();
	    		}
	    	}
	    	getChild(0).setOrigin(0,0);
		    Iterator connections = layoutAnchors.iterator();
		    LayoutAnchor connection;
		    while (connections.hasNext()) {
			connection = (LayoutAnchor) connections.next(); 
			connection.apply(this);
		    }
		    // A box with no children never reaches this call, so its layout stays invalid and is
		    // redone on every call.
		    computeSize();
	    }
	}
    }
} //DefaultLayoutBox
