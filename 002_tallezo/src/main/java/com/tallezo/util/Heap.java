package com.tallezo.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Purpose: Heap implementation that keeps a mapping from each stored object
 * to its entry, so that the value of an object already in the heap can be changed.
 * Adding, removing and changing values return true when the top value of the
 * heap changed, otherwise false.
 */
public abstract class Heap{
	
	/**
	 * HeapEntry
	 * Purpose: Basic class for elements that are placed into the Heap proper
	 */
	protected abstract static class HeapEntry implements Comparable {
		
		/**
		 * Values that the comparator references to determine 
		 * what should be at what part of the tree
		 */
		public int value;
		/**
		 * The index that this entry resides
		 */
		public int index;
		/**
		 * The actual object for the algorithm
		 */
		public Object obj;
	    
	    /**
	     * Constructor
	     */
	    protected HeapEntry(int hValue, int hIndex, Object hObj){
	    	// Entries must only be moved with set(), so that index always matches the entry's
	    	// position in the array.
	    	this.value = hValue;
	    	this.index = hIndex;
	    	this.obj = hObj;
	    }
	    
	    /**
	     * Compare method
	     */
	    public abstract int compareTo(Object other);
	}
	
	/** 
	 * A representation of the actual heap, in an array.
	 */
	private ArrayList array = null;
	
	/** 
	 * This is the inverse mapping from the object being 
	 * rooted in the heap to the heap entry. 
	 */
	private HashMap inverseMap = null;
	
	/**
	 * Implement to create the specific type of heap entry, such as 'HeapMaxEntry' or 'HeapMinEntry'
	 */
	protected abstract HeapEntry createHeapEntry(int value, int hIndex, Object obj);

	
	/**
	 * Constructor
	 * @param itemCount - suggested heap size (used for performance only, not limit on size)
	 */
	protected Heap(int itemCount){
		array = new ArrayList(itemCount);
		inverseMap = new HashMap(itemCount);
	}
	/**
	 * Constructor - uses the default initial capacities
	 */
	protected Heap(){
		array = new ArrayList();
		inverseMap = new HashMap();
	}
	
	/**
	 * Utility
	 * Get heap entry with index 'i'
	 */
	private HeapEntry get(int i){
		// Out-of-range indices, including the -1 parent of the root, yield null rather than
		// throwing.
		if(i >= 0 && i < array.size()){
			return (HeapEntry)array.get(i);
		}
		return null;
	}
	
	/**
	 * Utility
	 * Sets an entry into the array list at specified index.
	 * Set must be used to ensure the index is updated in the heaped entry
	 * as well.
	 */
	private void set(HeapEntry entry, int i){
		if(i >= 0 && i < array.size()){
			array.set(i, entry);
		}
		// The entry's index is updated even when i lies outside the array.
		if(entry != null){
			entry.index = i;
		}
	}
	
	/**
	 * Utility
	 * @param index
	 * @return the parent index of the specified element
	 */
	private int getParentIndex(int index){
		if(index == 0){
			return -1;
		}
		return (index - 1) >> 1;
	}

	/**
	 * Utility
	 * @param index
	 * @return the left child index of the specified element
	 */
	private int getLeftChildIndex(int index){
		return (index << 1) + 1;
	}

	/**
	 * Utility
	 * @param index
	 * @return the right child index of the specified element
	 */
	private int getRightChildIndex(int index){
		return (index << 1) + 2;
	}
	
	/**
	 * Utility
	 * Determines if the specified index for an entry is empty
	 */
	private boolean isEmpty(int index){
		if(get(index) == null){
			return true;
		}
		return false;
	}
	
	/**
	 * Utility
	 * Swap two elements in the binary tree
	 * @param i - 1st element
	 * @param j - 2nd element
	 */
	private void swap(int i, int j){
		HeapEntry obj_i = get(i);
		HeapEntry obj_j = get(j);
		set(obj_i, j);
		set(obj_j, i);
	}
	
	/**
	 * Utility
	 * Perform a bubble up operation to restore the heap
	 * @param index
	 */
	private void bubbleUp(int index){
		if(index == 0){
			return;
		}
		int parentIndex = getParentIndex(index);
		HeapEntry parent = get(parentIndex);
		HeapEntry current = get(index);
		// compareTo returning a positive value means "belongs nearer the top". HeapMin inverts the
		// comparison, so the smallest value rises there.
		if(parent.compareTo(current) < 0){
			swap(index,parentIndex);
			bubbleUp(parentIndex);
		}
	}

	/**
	 * Utility
	 * Perform a bubble down operation to restore the heap
	 * @param index
	 */
	private void bubbleDown(int index){
		final int leftIndex  = getLeftChildIndex(index);
		final int rightIndex = getRightChildIndex(index);
		HeapEntry current = get(index);
		HeapEntry left   = get(leftIndex);
		HeapEntry right  = get(rightIndex);
		// The left child is taken when it outranks the current entry and either there is no right
		// child, it outranks the right child, or the right child cannot move up anyway. Otherwise
		// the right child is tried. Equal children therefore go right.
		if(left != null && left.compareTo(current) > 0 && (right == null || left.compareTo(right) > 0 || current.compareTo(right) > 0)){
			swap(index, leftIndex);
			bubbleDown(leftIndex);
		}else if(right != null && right.compareTo(current) > 0){
			swap(index, rightIndex);
			bubbleDown(rightIndex);
		}
	}
	
	/**
	 * Gets the value of an element that can be found in the heap
	 * @param obj
	 * @return The value of the element in the heap, or -1 if the element isn't in the heap
	 */
	public int getValue(final Object obj){
		// A missing object and a stored value of -1 both return -1.
		int value = -1;
		HeapEntry entry = (HeapEntry)inverseMap.get(obj);
		if(entry != null){
			value = entry.value;
		}
		return value;
	}

	/**
	 * Sets an element that may already exist inside the heap with a given value
	 * @post If an entry already exists for the 'obj', then the value of that entry will be changed to 'value'
	 * @return True if the top value changed
	 */
	public boolean setValue(Object obj, int value){
		HeapEntry entry = (HeapEntry)inverseMap.get(obj);
		if(entry != null){
			// Top changes are detected by comparing values only, so a different object with the
			// same top value counts as no change.
			final int oldTop = extractTopValue();
			entry.value = value;
			// The root has no parent here, so it is always sifted down.
			HeapEntry parent = get(getParentIndex(entry.index));
			// move up if the entry now outranks its parent, otherwise sift down
			if(parent != null && parent.compareTo(entry) < 0){
				bubbleUp(entry.index);
			}else{
				bubbleDown(entry.index);
			}
			if(oldTop != extractTopValue()){
				return true;
			}
		}else{
			return false;
		}
		return false;
	}
	
	/**
	 * Determines if an element exists inside the heap
	 * Note: assumes equals and hashcode are appropriately defined.
	 */
	public boolean contains(Object obj){
		return inverseMap.containsKey(obj);
	}
	
	/**
	 * Gets the element at the top of the heap without removing it
	 * @return The object at the top of the heap, null if the heap is empty
	 */
	protected Object extractTop(){
		HeapEntry entry = get(0);
		Object obj = null;
		if(entry != null){
			obj = entry.obj;
		}
		return obj;
	}

	/**
	 * Gets the value of the element at the top of the heap
	 * @return The value at the top of the heap, -1 if the heap is empty
	 */
	protected int extractTopValue(){
		HeapEntry entry = get(0);
		int value = -1;
		if(entry != null){
			value = entry.value;
		}
		return value;
	}
	
	/**
	 * Removes the specified element from the heap
	 * @return Whether or not the top value changed
	 */
	public boolean remove(Object obj){
		HeapEntry entry = (HeapEntry)inverseMap.get(obj);
		if(entry != null){
			final int oldTop = extractTopValue();
			inverseMap.remove(obj);
			int index = entry.index;
			set(null, index);
			int savedIndex = index;
			int nextIndex = array.size() - 1;
			if(nextIndex != index){
				swap(index, nextIndex);
				index = nextIndex;
			}
			if(index >= 0 && index < array.size()){
				array.remove(index);
			}
			if(savedIndex < array.size()){
				bubbleUp(savedIndex);
				bubbleDown(savedIndex);
			}
			if(oldTop != extractTopValue()){
				return true;
			}
		}else{
			return false;
		}
		return false;
	}

	/**
	 * Empties the heap
	 */
	public void clear(){
		array.clear();
		inverseMap.clear();
	}
	
	/**
	 * Adds an element to the heap
	 * @return Whether or not the top value changed
	 */
	public boolean add(Object obj, int value){
		int oldTop = -1;
		int index = array.size();
		// The first entry always reports a changed top, even though extractTopValue gave -1 before
		// it was added.
		if(index != 0){
			oldTop = extractTopValue();
		}
		HeapEntry entry = createHeapEntry(value, index, obj);
		array.add(entry);
		inverseMap.put(obj, entry);
		bubbleUp(index);
		if(index != 0){
			if(oldTop != extractTopValue()){
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	/**
	 * Simple debugging output
	 */
	public String toString(){
		StringBuffer buffy = new StringBuffer();
		toString(0, 0, buffy);
		return buffy.toString();
	}
	
	/**
	 * Recursive call to print out the tree
	 */
	private void toString(int index, int indent, StringBuffer buffy){
		if(!isEmpty(index)){
			for(int i = 0; i < indent; i++){
				//tab the line
				buffy.append("    ");
			}
			HeapEntry entry = get(index);
			buffy.append(entry.value + " " + entry.obj + "\n");
			toString(getLeftChildIndex(index), indent + 1, buffy);
			toString(getRightChildIndex(index), indent + 1, buffy);
		}
	}
	
	/**
	 * HeapMax
	 * Variant of a Heap designed to support extraction of the max value of a heap entry
	 */
	public static class HeapMax extends Heap{

		/**
		 * HeapMaxEntry
		 * Holds max-specific data and methods, used for comparisons
		 */
		private static class HeapMaxEntry extends Heap.HeapEntry{
			/**
			 * Arguments are forwarded in order, so i is the value and v is the index.
			 */
			private HeapMaxEntry(int value, int index, Object obj){
				super(value, index, obj);
			}
			public int compareTo(Object other){
				HeapEntry entry = (HeapEntry)other;
				if(this.value > entry.value){
					return 1;
				}else if(this.value < entry.value){
					return -1;
				}else{
					return 0;
				}
			}
		}
		
		/**
		 * Constructor
		 */
		public HeapMax(){
			super();
		}

		/**
		 * Constructor
		 * @param itemCount - suggested heap size (used for performance only, not limit on size)
		 */
		public HeapMax(int itemCount){
			super(itemCount);
		}
		
		/**
		 * Creates a specialized type of HeapEntry
		 */
		protected HeapEntry createHeapEntry(int value, int index, Object obj){
			return new HeapMaxEntry(value, index, obj);
		}
		
		public Object extractMax(){
			return extractTop();
		}
		
		public int extractMaxValue(){
			return extractTopValue();
		}
		
	}
	
	/**
	 * HeapMin
	 * The Min Heap variant of the Heap, supports extraction of minimum values.
	 */
	public static class HeapMin extends Heap{

		private static class HeapMinEntry extends Heap.HeapEntry{
			/**
			 * Arguments are forwarded in order, so i is the value and v is the index.
			 */
			private HeapMinEntry(int value, int index, Object obj){
				super(value, index, obj);
			}
			public int compareTo(Object other){
				HeapEntry entry = (HeapEntry)other;
				// The comparison is inverted, so a lower value ranks higher and HeapMin keeps the
				// smallest value at the top.
				if(this.value < entry.value){
					return 1;
				}else if(this.value > entry.value){
					return -1;
				}else{
					return 0;
				}
			}
		}

		/**
		 * Constructor
		 */
		public HeapMin(){
			super();
		}

		/**
		 * Constructor
		 * @param itemCount - suggested heap size (used for performance only, not limit on size)
		 */
		public HeapMin(int itemCount){
			super(itemCount);
		}
		
		/**
		 * Creates a specialized type of HeapEntry
		 */
		protected HeapEntry createHeapEntry(int value, int index, Object obj){
			return new HeapMinEntry(value, index, obj);
		}
		
		public Object extractMin(){
			return extractTop();
		}
		
		public int extractMinValue(){
			return extractTopValue();
		}
		
	}
	
}
