package com.tallezo.client.dag.util;

import com.tallezo.client.dag.RtableDag;

/**
 * A class that converts RTable storage, datatype and order flags 
 * to the english description familiar to a Maple User.
 *
 */
public class RTableFlagConverter {
	
	/**
	 * The index is the datatype flag; flags 0 and 1 both read "anything". A flag outside 0..8
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private final static String[] RTABLE_DATATYPE_LABELS = {"anything", "anything",
    	"integer[1]", "integer[2]", "integer[4]", "integer[8]", "float[8]", "complex[8]", "float[32]"};
	/**
	 * The index is the storage flag. These match the codes used in RTableElementAccessor: 1 empty,
	 * 3 band, 4 rectangular, 11 scalar.
	 */
	private final static String[] RTABLE_STORAGE_LABELS = { "sparse", "empty", "diagonal", "band", "rectangular", 
		"triangular[upper]", "triangular[upper,strict]", "Hessenberg[upper]", "triangular[lower]", "triangular[lower,strict]", 
		"Hessenberg[lower]", "scalar"};
	private final static String[] RTABLE_ORDER_LABELS = { "Fortran_order", "C_order" };
	
	
	/**
	 * Private constructor - this is a utility class
	 * 
	 */
	private RTableFlagConverter() {
		// Nothing to do here...
	}
	
	/**
	 * Returns the human readable representation of the
	 * datatype flag for the RTable
	 * 
	 * @return - the datatype label
	 */
	public static String getDataTypeLabel(int dataType) {
		return RTABLE_DATATYPE_LABELS[dataType];
	}
	
	/**
	 * Returns the human readable representation of the
	 * storage flag for the RTable
	 * 
	 * @return - the storage label
	 */
	public static String getStorageLabel(int storageType, RtableDag rt) {
	    String label = RTABLE_STORAGE_LABELS[storageType];
	    // band storage also shows its bounds
	    if (storageType == RtableDag.RTABLE_BAND){
		    label = label + "[";
		    label = label + rt.getBandLowerBound();
		    label = label + ",";
		    label = label + rt.getBandUpperBound();
		    label = label + "]";
	    }
	    return label;
	}
	
	/**
	 * Returns the human readable representation of the
	 * order flag for the RTable
	 * 
	 * @return - the order label
	 */
	public static String getOrderLabel(int orderType) {
		// Order 0 is Fortran and 1 is C, the same values RtableDag.getOrder uses in
		// RTableElementAccessor.
		return RTABLE_ORDER_LABELS[orderType];
	}
}
