/*
 * Branch Dag that also holds an attributes Dag, which both copy methods carry over to the new Dag.
 */
package com.tallezo.client.dag;

/**
 * A branch Dag that also carries an attributes Dag.
 */
public class AttributedBranchDag extends BranchDag {
	Dag attributes;

	public AttributedBranchDag(int type, Dag[] dags) {
		super(type, dags);
	}

	/**
	 * This is a shallow copy: the array is new, but the children and the attributes object are the
	 * same instances.
	 */
	public Dag copy() {
		Dag[] newDags = new Dag[theDags.length];
		System.arraycopy(this.theDags, 0, newDags, 0, newDags.length);
		AttributedBranchDag copy = new AttributedBranchDag(this.theType, newDags);
		copy.setAttributes(this.getAttributes());
		return copy;
	}

	/**
	 * Children are copied recursively and null slots stay null, but the attributes Dag is shared
	 * rather than copied.
	 */
	public Dag deepCopy() {
		Dag[] newDags = new Dag[theDags.length];
		for (int i = 0; i < newDags.length; i++) {
			if (this.theDags[i] != null) {
				newDags[i] = this.theDags[i].deepCopy();
			}
		}
		AttributedBranchDag copy = new AttributedBranchDag(this.theType, newDags);
		copy.setAttributes(this.getAttributes());
		return copy;
	}
	
	public void setAttributes(Dag dagAttributes){
		this.attributes = dagAttributes;
	}
	public Dag getAttributes(){
		return this.attributes;
	}
	public void dispose(){
		// The attributes reference is dropped before the branch itself is disposed.
		this.attributes = null;
		super.dispose();
	}
	
}
