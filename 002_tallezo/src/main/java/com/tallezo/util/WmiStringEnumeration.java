/*
 * Enumerates a string array in order; a null array behaves as empty, and nextElement throws
 * NoSuchElementException once all elements are returned.
 */
package com.tallezo.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class WmiStringEnumeration implements Enumeration {

    private int index = 0;
    private String[] keys = null;
    
    public WmiStringEnumeration(String[] enumKeys) {
	this.keys = enumKeys;
    }
    
    public boolean hasMoreElements() {
	if (this.keys != null && this.index < this.keys.length) {
	    return true;
	} else {
	    return false;
	}
    }
    
    public Object nextElement() throws NoSuchElementException {
	if (!this.hasMoreElements()) {
	    throw new NoSuchElementException();
	} else {
	    return this.keys[this.index++];
	}
    }

}
