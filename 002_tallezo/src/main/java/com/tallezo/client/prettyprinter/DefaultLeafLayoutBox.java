/*
 * A childless layout box that holds a string of data and its selection data; every child operation
 * is a no-op or returns an empty value, and layout only resets the origin or marks the box valid.
 */
package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;

/**
 * A DefaultLeafLayoutBox is a concrete subclass of an 
 * <code>AbstractLayoutBox</code> which has no children and holds 
 * a <code>String</code> of data.
 */
public class DefaultLeafLayoutBox extends AbstractLayoutBox {
	protected String data = null;
	protected SelectionData selectionData;

	@Override
	public void setSelectionData(SelectionData selectionData){
		this.selectionData = selectionData; 
	}
	@Override
	public SelectionData getSelectionData(){ 
		return this.selectionData;
	}
	
	@Override
	public void setData(String data){
		this.data = data;
	}

	@Override
	public String getData(){
		return data;
	}
	
	@Override
	public boolean hasChildren() {
		return false;
	}
	
	@Override
	public int numChildren() {
		return 0;
	}
	
	@Override
	public int indexOf(LayoutBox child) {
		return -1;
	}
	
	@Override
	public LayoutBox getChild(int index) {
		return null;
	}

	@Override
	public void addChild(LayoutBox child) {}

	@Override
	public void removeChild(int index){}
	
	/**
	 * Returns null rather than an empty iterator, so callers must check hasChildren first, as
	 * DefaultLayoutBox.applyLayout does.
	 */
	@Override
	public Iterator getChildren() {
		return null;
	}
	
	@Override
	public void setTheFirstOrigin() {
		// No-op.
	}
	
	/**
	 * Leaves the size as already set and only marks the layout valid.
	 */
	@Override
	public void computeSize() {
		validLayout = true;
	}
	
	@Override
	public Iterator getAnchors() {
		return null;
	}
	
	@Override
	public void addLayoutAnchor(LayoutAnchor anchor) {
		// No-op.
	}
	
	@Override
	public void applyLayout() {
		// Resets the origin only while the layout is invalid; it does not mark the layout valid
		// itself.
		if (!isLayoutValid()) {
			setOrigin(0.0,0.0);
		}
	}
	
	@Override
	public void invalidateAll() {
		validLayout = false;
	}

	@Override
	public String getName(){
		return "Leaf";
	}
	@Override
	public String toString(){
		return this.getName()+": "+this.getData();
	}

} //DefaultLeafLayoutBox
