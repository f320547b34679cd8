package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;

/**
 * MultilineTextLayoutBox
 * 
 * a multi line expression
 */
public class MultilineTextLayoutBox extends AbstractBranchLayoutBox {
    
   
    /**
     * the selection Data
     */
    public static SelectionData sd = null;
    
    public MultilineTextLayoutBox(){
        this.name="";
        this.children = new LayoutBox[0];
    }
    
    public MultilineTextLayoutBox(String name){
        this();
        this.name = name;
    }
    
    public MultilineTextLayoutBox(int expectedChildren){
        this.name="";
        // Capacity is one more than expectedChildren.
        this.children = new LayoutBox[expectedChildren+1];
    }
    
    public MultilineTextLayoutBox(String name,int expectedChildren){
        this(expectedChildren);
        this.name = name;
    }
    
    /**
     * Break the string at each newline it contains
     * then add a child containing the text of each line
     * @param f
     * @param name
     */
    public void addChildToBreak(LayoutFormatter f, String name) {    	
    	String str = "";
    	String name_s = name;
    	// Each newline ends a line, and an empty line becomes a single space so it still gets its
    	// own box. The text after the last newline is always added, even if empty: "a\n\nb" gives
    	// "a", " ", "b", while "a\n" gives "a" and "".
    	while (name_s.indexOf((int)'\n') != -1) {
    		str = name_s.substring(0, name_s.indexOf((int)'\n'));
			if (str.equals("")) str = " ";
			this.addChild(NotationLayoutBox.createCustomBox(f, str));
    		name_s = name_s.substring((name_s.indexOf((int)'\n')+1));
       	}
    	this.addChild(NotationLayoutBox.createCustomBox(f, name_s));
    	
    }
    
    
    
    /**
     * @return Returns the selectionCode.
     */
    public int getSelectionCode(){
        return SelectionData.SELECTABLE;
    }
    
    /**
     * @param defaultSD The selectionData to set.
     */
    public void setDefaultSelectionData(SelectionData defaultSD) {
    	// sd is static, so this sets the selection data for every MultilineTextLayoutBox.
    	MultilineTextLayoutBox.sd = defaultSD;
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#getDefaultSelectionData()
     */
    public SelectionData getDefaultSelectionData() {
        return MultilineTextLayoutBox.sd;
    }
    
    /**
     * Compute the size of the expression; the children are set along the
     * left bound of the box
     */
    public void computeSize() {
        double width = 0; 
        double top = 0;
        // With no children, bottom and top both stay at 0.
        double bottom = 0;
        LayoutBox child = null;
        
        //the width will be the widest child 
        //get it
        for (int i = 0; i < this.numChildren(); i++){
            child = this.getChild(i);
            if (child.getWidth() > width) width = child.getWidth();
        }
        
        // is there at least one child
        if (this.numChildren() > 0) {
            //the bottom of the bounding box is the topmost line
            //(top of child with the lowest layoutbox y)
            bottom = this.getChild(0).getYorig();
            //the top is from the bottom (lowest y value) 
            //of the child with highest y value
            //we need to take that y plus its height to get the top
            top =  this.getChild(this.numChildren()-1).getYorig() 
                + this.getChild(this.numChildren()-1).getHeight();
        }
            
        // We need this to make sure that if the box has any height,
        // it is still on the baseline, just as if it had no height.
        adjustBaselineAndOrigins(bottom);
        
        // Height runs from the first child's top to the last child's bottom, so it relies on
        // applyLayout stacking the children in order.
        setSize(width,top - bottom);
        setOrigin(0,0);
        validLayout = true;
    }
    
    
    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#getAnchors()
     */
    public Iterator getAnchors() {
        
        // One anchor per adjacent pair of lines.
        return new MultilineAnchorIterator(numChildren());
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#addLayoutAnchor(com.tallezo.client.prettyprinter.LayoutAnchor)
     */
    public void addLayoutAnchor(LayoutAnchor a) {
        //no anchors need to be added
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#applyLayout()
     */
    public void applyLayout() {
        if (! this.isLayoutValid()){
            setOrigin(0 , 0);
            if (this.hasChildren()){
                //the origin of the first child is always at zero
                this.getChild(0).setOrigin(0 , 0);
                //position the other children directly under the previous one
                for (int i = 1; i < this.numChildren(); i++){
                    // Child layouts are not applied here, so their heights must already be
                    // current. Each child starts where the previous one ends: heights 10, 12 and 8
                    // give y = 0, 10 and 22, and a total height of 30.
                    LayoutBox prev = this.getChild(i-1);
                    double newXorig = 0;
                    double newYorig = prev.getYorig() + prev.getHeight();
                    
                    this.getChild(i).setOrigin(newXorig, newYorig);
                }
                
                //the origin of this box will always be 0,0
                computeSize();
            }
        }
    }
}//MultilineTextLayoutBox
