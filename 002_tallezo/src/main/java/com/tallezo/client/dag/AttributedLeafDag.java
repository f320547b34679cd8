/*
 * Leaf dag that pairs its data with an attribute dag. getData builds a combined string once and
 * caches it in moduleNameData. setAttributes clears that cache, so the next getData call rebuilds
 * the string.
 */
package com.tallezo.client.dag;

public class AttributedLeafDag extends LeafDag {

	private Dag attributes;
	private String moduleNameData;
	
	public AttributedLeafDag(int type, Object dagData) {
		super(type, dagData);
	}
	
	public Dag copy() {
	    AttributedLeafDag copy = new AttributedLeafDag(theType, data);
	    copy.setAttributes(getAttributes());
	    
	    return copy;
	}
	
	public void setAttributes(Dag dagAttributes) {
		attributes = dagAttributes;
		moduleNameData = null;
	}
	
	public String getData() {
		if (moduleNameData == null) {
			if ((attributes instanceof BranchDag) && ((attributes.getLength() > 0))) {
				moduleNameData = getModuleName();
			}
			
			// A module name is only looked up when the attributes are a non-empty BranchDag. Given
			// name M and data d the result is "M:-d"; otherwise it is just d's string, or null
			// when data is null.
			if ((moduleNameData == null) || (moduleNameData.length() < 1)) {
				moduleNameData = (data != null) ? data.toString() : null;
			} else if (data != null) {
				moduleNameData = moduleNameData + ":-" + data.toString();
			}
		}
		
		return moduleNameData;
	}
	
	public String getDataOnly() {
	    return data.toString();
	}

	public Dag getAttributes() {
		return attributes;
	}

	public void dispose() {
		attributes = null;
		super.dispose();
	}
	
	public String getModuleName() {
		return DagBuilder.getModuleName(attributes);
	}
}
