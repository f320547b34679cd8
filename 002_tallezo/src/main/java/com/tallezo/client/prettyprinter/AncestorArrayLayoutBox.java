package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;

/**
 * Wraps exactly one child box and carries an ancestor path of int indexes; the path is stored as
 * given, not copied.
 */
public class AncestorArrayLayoutBox extends AbstractBranchLayoutBox {
	
	public static SelectionData sd = null;
	private int[] dagPath; 
	public AncestorArrayLayoutBox() {
		name = "";
		// Room for a single child; numChildren stays unset until the one-argument constructor
		// fills slot 0.
		children = new LayoutBox[1];
	}

	public AncestorArrayLayoutBox(LayoutBox child) {
		this();
		name = child.getName();
		this.children[0] = child;
		this.numChildren = 1;
	}
	
	/**
	 * Lays the new wrapper out before the path is attached.
	 */
	public static LayoutBox wrapWithAncestorData(LayoutBox target, Dag dag, int[] agPath) {
        AncestorArrayLayoutBox newLB = new AncestorArrayLayoutBox(target);
        newLB.applyLayout();
        newLB.setAncestorPath(agPath);
        return newLB;
    }
	
	public int[] getAncestorPath() {
		return dagPath;
	} 
	
	public void setAncestorPath(int[] dagPath) { 
		this.dagPath = dagPath;
	}
	
	public void setDefaultSelectionData(SelectionData sd){
		this.sd = sd;
	}
	
	public SelectionData getDefaultSelectionData(){
		return sd;
	}
	
	public Iterator getAnchors() {
		return new InlineAnchorIterator(this.numChildren());
	}

	// Still part of the API but this really shouldn't be used.
	public void addLayoutAnchor(LayoutAnchor la) {
	    // a noop
	}

	// Interesting this whole algorithm seems to assume maximum of 1 child.  Odd.
	public void applyLayout() {
		// Nothing is recomputed while the layout is valid. Only a child that has children and an
		// invalid layout is laid out again, and it is pinned at the wrapper's origin.
		if (!isLayoutValid()) {
			setOrigin(0, 0);
			if (hasChildren()) {

				LayoutBox child = getChild(0);
				// determine the layout
				if (child != null &&
				        child.hasChildren() &&
				        !child.isLayoutValid()) {
				    // apply the layout of the children
				    child.applyLayout();

				    // set the origins at the group level
				    child.setOrigin(0, 0);
				}
				computeSize();
			
			}
		}
	}	
}
