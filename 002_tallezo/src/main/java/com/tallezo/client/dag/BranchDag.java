package com.tallezo.client.dag;

public class BranchDag extends Dag {

	protected Dag[] theDags;
	
	/**
	 * Creates a BranchDagObject
	 * @param type - the dag type.
	 * @param dags - the list of Dags that this branch consists of.
	 * (used when byte stream has already been parsed to DAGs).
	 */
	public BranchDag(int type, Dag[] dags) {
		super(type);
		setChildren(dags);
	}

	public void setChildren(Dag[] children) {
		this.theDags = children;
	}
	
	public void setDags(Dag[] dags) {
		setChildren(dags);
	}
	
	/**
	 * Returns the internal array itself, so a caller's writes to it change this dag's children.
	 */
	public Dag[] getChildrenAsArray() {
		Dag reply[] = theDags;
		int length = theDags.length;

		return reply;
	}
	
	public void setData(Object data) {
	}
	
	public String getData() {
	    return null;
	}
	
	/**
	 * XOR ignores order, so the same children in any order hash alike. Two equal children cancel
	 * to 0, and null children are skipped.
	 */
	public int computeHashCode() {
	    int hash = 0;
	    
	    if (theDags != null) {
		for (int i = 0; i < theDags.length; i++) {
		    if (theDags[i] != null) {
			hash ^= theDags[i].hashCode();
		    }
		}
	    }
	    
	    return hash;
	}
	
	public void dispose() {
		if (theDags != null) {
			for (int i = 0; i < theDags.length; i++) {
				if (theDags[i] != null) {
					theDags[i].dispose();
				}
			}
		}
		// After dispose, getLength reports 0.
		theDags = null;
	}

        /**
         * Shallow copy: the array is new but the child objects are shared with this dag.
         */
        public Dag copy() {
            Dag[] newDags = new Dag[theDags.length];
            System.arraycopy(theDags, 0, newDags, 0, newDags.length);
            
            return new BranchDag(theType, newDags);
        }
        
	/**
	 * Null children stay null in the copy.
	 */
	public Dag deepCopy() {
	    // here want to duplicate all of the Dags under this
	    // dag.
	    Dag[] newDags = new Dag[theDags.length];
	    for (int i = 0; i < newDags.length; i++) {
		if (theDags[i] != null) {
		    newDags[i] = theDags[i].deepCopy();
		}
	    }

	    return new BranchDag(theType, newDags);
	}
	/**
	 * Inserts a Dag into the sibling list, before the child at the
	 * specified index.
	 * @param index the index in the sibling list of an existing Dag to 
	 * insert before.
	 * @param dag The Dag to insert.
	 */
	public void insertChild(int index, Dag dag) {
	    Dag[] dags;
	    if (theDags == null) {
	        theDags = dags = new Dag[0];
	    } else {
	        dags = theDags;
	    }
		
		theDags = dags;
		// rangeCheck accepts index == length, so inserting at the end appends.
		rangeCheck(index);
		Dag[] newAry = new Dag[getLength() + 1];
		newAry[index] = dag;
		// Prefix before index, then the suffix shifted right by one. For example, inserting d at 1
		// into [a,b,c] gives [a,d,b,c].
		System.arraycopy(theDags, 0, newAry, 0, index);
		System.arraycopy(theDags, index, newAry, index + 1, theDags.length - index);

		theDags = newAry;
	}
	
	/**
	 * Inserts Dags into the sibling list, before the child at the
	 * specified index.
	 * @param index the index in the sibling list of an existing Dag to 
	 * insert before.
	 * @param dags0 The Dags to insert.
	 */
	public void insertChildren(int index, Dag[] dags0) {
	    Dag[] dags;
	    if (theDags == null) {
	        theDags = dags = new Dag[0];
	    } else {
	        dags = theDags;
	    }
		
		theDags = dags;
		rangeCheck(index);
		// Only the first element is checked. An empty dags0 fails here with
		// ArrayIndexOutOfBoundsException.
		if (dags0[0] == null) {
			// Callers of this method are expected to copy
			// some number of elements from another dag,
			// so a null first child is rejected.
			throw new NullPointerException("children argument to insertChildren"
					+ "cannot contain null dags.");
		}

		Dag[] newAry = new Dag[getLength() + dags0.length];
		System.arraycopy(theDags, 0, newAry, 0, index);
		System.arraycopy(dags0, 0, newAry, index, dags0.length);
		System.arraycopy(theDags, index, newAry, index + dags0.length, theDags.length - index);

		theDags = newAry;
	}
		
	/**
	 * Updates the sibling list of this dag by removing the the dag or dags
	 *  from the startIndex to the endIndex and adding the single Dag 
	 *  given to the list before the right sibling of the previous endIndex.
	 * @param startIndex - the index in this sibling list to begin removing
	 * children from.
	 * @param endIndex - the index in this sibling list to stop removing children
	 * from.  (Note, if endIndex == startIndex then only one child will be
	 * removed.
	 * @param dag - the Dag that will replace the removed children.
	 *  The new Dag will be inserted before the right sibling of the previous 
	 *  Dag at endIndex
	 */
	public void replaceChildren(int startIndex, int endIndex,
			Dag dag) {
		// Removal happens first so the new dag lands in the first removed position.
		rangeModifyChildren(startIndex, endIndex, null);
		insertChild(startIndex, dag);
	}

	/**
	 * Removes a contiguous set of children from this branch
	 * starting at the given index and adds the given branch
	 * to the left of the right neighbour.
	 * @param startIndex The index of the first child to 
	 * remove from this branch
	 * @param endIndex the index of the last child to be removed.
	 * @param dags4Copy the children to insert.
	 */
	public void replaceChildren(int startIndex, int endIndex, 
			Dag[] dags4Copy) {
		rangeModifyChildren(startIndex, endIndex, dags4Copy);
	}
	
	

	/**
	 * Removes a child Dag (in the sibling list) at the specified index.
	 * @param startIndex The index of the Dag to remove.
	 */
	public void removeChild(int startIndex) {
		rangeModifyChildren(startIndex, startIndex, null);
	}
	
	/**
	 * For example, with length 5, removing 1..2 and inserting nothing gives length 3. cpSize is 2,
	 * so elements 3 and 4 move to positions 1 and 2.
	 */
	private void rangeModifyChildren(int startIndex, int endIndex, Dag[] dags4Copy) {
		if (endIndex < startIndex) {
			throw new IndexOutOfBoundsException("End Argument (" + endIndex + ") less then"
					+ " start (" + startIndex + ") in removeChildren."
					);
		}

		rangeCheck(startIndex);
		rangeCheck(endIndex);

		Dag[] newArg = (Dag[])null;
		int cdagslength = 0;
		if (dags4Copy == null) {
			newArg = new Dag[theDags.length - (endIndex - startIndex) - 1]; 
		} else {
			cdagslength = dags4Copy.length;
			newArg = new Dag[theDags.length - (endIndex - startIndex) - 1 + cdagslength];
		}

		System.arraycopy(theDags, 0, newArg, 0, startIndex);
		if (dags4Copy != null) {
			System.arraycopy(dags4Copy, 0, newArg, startIndex, cdagslength);
		}
		//If we try and copy from an index from beyond the theDag.length then there is a 
		//problem.
		int cpSize = theDags.length - (endIndex-startIndex) - startIndex - 1;   
		// Clamped so arraycopy is never given a negative count.
		cpSize = cpSize < 0 ? 0: cpSize;

		cdagslength = dags4Copy == null ? 0 : cdagslength;
		System.arraycopy(theDags, endIndex + 1, newArg, 
				startIndex + cdagslength, cpSize);
		theDags = newArg;
	}

	/**
	 * Returns the number of children dags owned by this dag
	 */
	public int getLength() {
		int length = theDags == null ? 0 : theDags.length;

		return length;
	}
	
	/**
	 * All existing children are dropped and every slot starts null.
	 */
	public void setLength(int length) {
	    theDags = new Dag[length];
	}

	/**
	 * Changes one of the children dag objects.
	 * @param childIndex the index of the child to set.
	 * @param newDag the new child dag.
	 */
	public void setChild(int childIndex, Dag newDag) {
		rangeCheck(childIndex);
		theDags[childIndex] = newDag;
	}
	
	/**
	 * Returns the dag object at the given index
	 */
	public Dag getChild(int index) {
		rangeCheck(index);
		return theDags[index];
	}

	/**
	 * Guards against indexes which are out of range.
	 */
	private void rangeCheck(int index) {
		// index == getLength passes, which insertion relies on. getChild and setChild with that
		// index then fail on the array access instead.
		if (index < 0 || index > getLength()) {
			throw new IndexOutOfBoundsException("Index: " + index + " Size: " + getLength());
		}
	}

}
