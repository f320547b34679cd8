/*
 * Static registry that stores objects under generated names and lets callers fetch them or release
 * them by name. The map is shared by the whole process.
 */
package com.tallezo.client.dag;

import java.util.HashMap;

/**
 * Registry of array data stored under generated names.
 */
public class ArrayData {
	private static HashMap namedArrays = new HashMap();
	private static String[] names = { "double", "int", "float", "dag" };

	private static int[] nextNumbers = new int[4];

	private ArrayData() {
	}

	public static String put(Object obj) {
		String theName = "";
		int index = 0;
		// The index is always 0 and the counter is incremented first, so the names run "double1",
		// "double2", and so on, whatever the object is.
		theName = names[index] + (++nextNumbers[index]);

		put(theName, obj);
		return theName;
	}

	private static void put(Object key, Object obj) {
		namedArrays.put(key, obj);
	}

	public static Object get(String key) {
		return namedArrays.get(key);
	}

	public static void release(String key) {
		namedArrays.remove(key);
	}
}
