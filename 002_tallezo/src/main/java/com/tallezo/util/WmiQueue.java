package com.tallezo.util;

/** 
 * Implements a simple queue of Objects.
 * 
 *
 */
public class WmiQueue {

	private class Node {
		public Object item = null;
		public Node next = null;
	}
	
	// Stores the size of the queue
	private int size = 0;
	
	/**
	 * Returns the size of the queue
	 * 
	 * @return the size of the queue
	 */
	public int getSize() {
		return this.size;
	}
	
	// Reference to the head and tail of the queue
	public Node head = null;
	public Node tail = null;
	
	/**
	 * Adds item to the end of the queue
	 * 
	 * @param item the item to add to the queue
	 */
	public void enqueue(Object item) {
		Node newNode = new Node();
		newNode.item = item;

		// A null tail means the queue is empty, so the new node also becomes the head.
		if (this.tail != null) {
			this.tail.next = newNode;
		} else {
			this.head = newNode;
		}

		this.tail = newNode;
		++this.size;
	}
	
	/**
	 * Returns the object at the head of the queue but does not 
	 * dequeue it
	 * 
	 * @return the object at the head of the queue
	 */
	public Object peek() {
		// Throws NullPointerException on an empty queue, unlike dequeue.
		return this.head.item;
	}
	
	/**
	 * Removes and returns the object at the head of the queue
	 * 
	 * @return the object at the head of the queue
	 */
	public Object dequeue() {
		// Returns null when empty, so a queued null item cannot be told apart from an empty queue.
		Object result = null;
		
		if (this.head != null) {
			--this.size;
			result = this.head.item;
			this.head = this.head.next;
			
			// If we have removed the last element
			// set tail to null as well
			if (this.head == null) {
				this.tail = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Tests whether or not the queue is empty
	 * 
	 * @return true if empty, otherwise false
	 */
	public boolean isEmpty() {
		if (this.head == null) {
			return true;
		} else {
			return false;
		}
	}
	
}
