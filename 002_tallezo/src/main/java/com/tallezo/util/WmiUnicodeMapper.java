package com.tallezo.util;

/**
 * This class is used for maintaining a mapping from the
 * entire Unicode character set. The mapping is organized
 * as a two-level lookup. The upper 8 bits of a character 
 * select a block of 256 elements, using the lower
 * 8 bits to index within that block.
 *
 */
public class WmiUnicodeMapper {

	private static final int TABLE_SIZE = 256;
	private Object data[][] = new Object[TABLE_SIZE][]; 
	
	/**
	 * Stores the specified object to the given character.
	 * 
	 * @param ch the character to associate the value with
	 * @param value the value to store
	 */
	public void put(char ch, Object value) {
		// Example: character 0x03B1 uses block 0x03 and slot 0xB1.
		int index1 = ch >> 8;  // upper 8 bits
		int index2 = ch & 0xFF; // lower 8 bits
		
		Object subset[] = data[index1];
		if (subset == null) {
			// Blocks are created only on the first store into them, and storing null keeps the
			// block allocated.
			subset = data[index1] = new Object[TABLE_SIZE];
		}
		
		subset[index2] = value;
	}
	
	/**
	 * Retrieves the previously stored value for the
	 * given character.
	 * 
	 * @param ch the character of the mapping to retrieve
	 * @return the value associated with the character,
	 * or null if no value was stored.
	 */
	public Object get(char ch) {
		Object value = null;
		int index1 = ch >> 8;  // upper 8 bits
		int index2 = ch & 0xFF; // lower 8 bits
		
		// An unallocated block means none of its 256 characters was ever stored.
		Object subset[] = data[index1];
		if (subset != null) {
			value = subset[index2];
		}
		
		return value;
	}
	
}
