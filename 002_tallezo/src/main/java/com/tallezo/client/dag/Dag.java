package com.tallezo.client.dag;

/**
 * The <code>Dag</code> class is the base class for all DAGs (Directed
 * Acyclic Graphs).
 */
public abstract class Dag {

    protected int theType;

    // cached normalized form of this dag
    protected Dag normalized;
    /**
     * Zero means no hash has been cached yet, so a dag whose computed hash is zero recomputes it
     * on every hashCode call.
     */
    protected int hash;


    protected Dag(int type) {
		theType = type;
    }

	/**
	 * Creates a new Dag of the given type. If the DagBuilder has a
	 * DagConstructor registered for the type, that constructor is used.
	 * @param type the type index of the new Dag
	 * @param children a number of Dags describing the children of the new Dag
	 * @param data a String to be used by an AttributedLeafDag or LeafDag
	 * @param attributed true to create an attributed dag, false for a
	 *                   plain one.
	 *                   <p>
	 *                   NB: If attributed is true and new dag is a leaf
	 *                   then it'll be an attributed leaf
	 *                   even if attributes don't exist.
	 * @return a new Dag for this type with the supplied attributes
	 */
	public static Dag createDag(int type, Dag[] children, Object data,
                                boolean attributed) {

        Dag dag = null;
        DagConstructor constructor = DagBuilder.getConstructor(type);
        // Without a registered constructor, children with no data gives a branch dag and data with
        // no children gives a leaf dag. Both null, or both set, gives a HybridDag, and then the
        // attributed flag is ignored.
        if(constructor == null){
            // it is a relatively standard dag type.
            if (children != null && data == null){
                // some non leaf node with children.
                dag = attributed ?
                      (Dag)(new AttributedBranchDag(type, children)):
                      (Dag)(new BranchDag(type, children));
            }else if (data != null && children == null){
                dag = attributed ?
                      (Dag)(new AttributedLeafDag(type, data)):
                      (Dag)(new LeafDag(type, data));
            }else{
                // any other combination of children and data.
                dag = new HybridDag(type, children, data);
            }
        }else{
            // the registered constructor decides what to build.
            dag = constructor.createDag(type, children, data, attributed);
        }
 		return dag;
    }


	/**
	 * Set the type of the Dag to be the given type.
	 *
	 * @param type The new Dag type
	 */
    public void setType(int type) {
		// The cached hash and the normalized form are kept, so both may no longer match the new
		// type.
		theType = type;
    }

    public int getType() {
		return theType;
    }

    public void addChild(Dag child){
        // Appends by inserting at the current length.
        insertChild(getLength(), child);
    }

    public abstract void insertChild(int n, Dag child);

    public abstract void insertChildren(int n, Dag[] children);

    public abstract int getLength();

    public abstract void setLength(int length);

    public abstract void setChild(int n, Dag child);

    public abstract void replaceChildren(int start, int end, Dag child);

    public abstract void replaceChildren(int start, int end, Dag[] children);

    public abstract void removeChild(int n);

    public abstract Dag getChild(int n);

    public abstract Dag copy();

    public Dag deepCopy() {
		return copy();
    }

    public abstract void setChildren(Dag[] children);

    public abstract void setDags(Dag[] dag);

    public abstract void setData(Object data);

    public abstract String getData();

    public String getDataOnly(){
    	return getData();
    }

    public void setAttributes(Dag attributes) {
	}

    public Dag getAttributes() {
		return null;
    }

    public boolean isNormalized(){
		// True once a normalized form is cached, whether or not this dag was itself already in
		// normal form.
		if(normalized != null){
	    	return true;
		}
		return false;
    }

    public Dag getNormalized(){
		// Built once and cached. Later edits to this dag do not refresh it.
		if(normalized == null){
	    	normalized = DagBuilder.normalize(this);
		}
		return normalized;
    }

    public void setNormalized(Dag dag){
		// A null argument is ignored. The given dag becomes its own normalized form, so it is
		// never normalized again.
		if(dag != null){
	    	normalized = dag;
	    	dag.normalized = dag;
		}
    }

    public Dag[] getChildrenAsArray(){
		return null;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj != null && obj instanceof Dag) {
            Dag dag = (Dag)obj;
			// Hashes are cached, so after changing a dag call clearHash first. Otherwise equal
			// dags can fail this check.
			if(hashCode() != obj.hashCode()){
	    		return false;
			}
	    	if(dag.getType() != theType){
	    		return false;
	    	}
	    	// Null data matches only null data.
	    	String theData = getData();
	    	if(theData != null && !theData.equals(dag.getData())){
	    		return false;
	    	}
	    	if(theData == null && dag.getData() != null){
	    		return false;
	    	}
	    	int length = getLength();
            if(dag.getLength() != length){
                return false;
            }

            for(int i = 0; i < length; i++){
				Dag child1 = getChild(i);
				Dag child2 = dag.getChild(i);
				int childHashCode = child1.hashCode();
				// compare the cached hash codes first to fail fast
				// before the full recursive comparison.
				if(childHashCode != child2.hashCode()){
		    		return false;
				}
				if(!child1.equals(child2)){
		    		return false;
				}
	    	}

            return true;
        } else {
            return false;
        }
	}

    /**
     * {@inheritDoc}
     */
    public final int hashCode() {
		if(hash == 0){
	    	hash = computeHashCode();

	    	// keep the cached hash non-negative.
	    	if(hash < 0){
				hash = -hash;
	    	}
		}
		return hash;
    }

	public abstract int computeHashCode();

    public void clearHash() {
		// Resets the cached hash here and in every non-null descendant, so the next hashCode
		// recomputes from the current structure.
		hash = 0;
		int length = getLength();
		for(int i = 0; i < length; i++){
	    	Dag child = getChild(i);
	    	if(child != null){
				child.clearHash();
	    	}
		}
    }

    public String toString() {
		return toString("");
    }

    public String toString(String indent) {
		String s = "";
		String theData =  getDataOnly();
		int length = getLength();
		// The type indexes CLASS_NAMES, so it must lie within that array. The identity hash tells
		// apart equal dags that are different instances.
		s += DagBuilder.CLASS_NAMES[theType] + "#" + theType + " {";
		s += System.identityHashCode(this) + "} |" + theData + "| - ";
		if (length > 0) {
	    	s += " (" + length + ")";
	    	for (int i = 0; i < length; i++) {
	    		s += "\n" + indent + ".   " +(i + 1) + "  ";
				Dag child = getChild(i);
				if (child == null) {
					s += "--> null";
		    	} else {
		    		s += child.toString(indent + ".   ");
		    	}
	    	}
		}else if(this instanceof AttributedLeafDag &&
                 equals(getAttributes()) == false &&
				 getAttributes() != null){
	    	s += "\n" + indent + ".   *" + getAttributes().toString(indent + ".   ");
		}
		return s;
    }

    /**
     * For implementations of the Dag interface that require it, should be called to allow it to clean up all
     * references to any large memory users.
     */
    public void dispose() {
        // do nothing
    }

}
