package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

/**
 * <p>
 * A specialized Dag for the PROC type. This object also holds a sub-type and a length;
 * the length is returned by <code>getLength()</code> and the sub-type by <code>getSubType()</code>.
 * </p>
 */
public class ProcDag extends AttributedBranchDag {
   
    int subType ;
    int length;

    public ProcDag(int type, int length, Dag[] children) {
        // The node type is always 34. The type argument is kept as the sub-type.
        super(MapleNumbers.PROC_CASE,children);
        subType = type;
        this.length = length;
    }
    
    public int getSubType() {
        return subType;
    }
    
    /**
     * Returns the length given to the constructor, not the number of children.
     */
    public int getLength() {
		return length;
	} 
    
}
