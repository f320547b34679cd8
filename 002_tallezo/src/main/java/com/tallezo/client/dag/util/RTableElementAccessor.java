/*
 * Looks up one element of an rtable dag from an index dag of 1-based subscripts by mapping the
 * subscripts to a position in the rtable's flat data store. A single subscript is used directly.
 * For two subscripts the position depends on the rtable's order (Fortran, column by column, or C,
 * row by row) and on its storage layout, which may keep only part of the matrix. Positions outside
 * the stored part give null rather than a data lookup.
 */
package com.tallezo.client.dag.util;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.client.dag.RtableData;

/**
 * This class provides a utility method for extracting maple dag objects
 * from an rtable dag.
 */
public class RTableElementAccessor {
	
	/**
	 * Marks a subscript pair that the storage layout does not keep, such as an off-diagonal entry
	 * under diagonal storage.
	 */
	private static final int INDEX_NOT_IN_STORAGE = -1;

    /**
     * Private constructor - this class should not be instantiated
     */
    private RTableElementAccessor() {
    }
    
    /**
     * Extracts an element from a rtable dag based on the index dag
     * passed in
     */
    public static Dag getTableElement(RtableDag rt, Dag index) {
        Dag dag = null;
        
        // Any index without exactly one child is treated as two-dimensional, and only its first
        // two children are read.
        if (index.getLength() == 1) {
            dag = getTableElement1D(rt, index);            
        } else {
            dag = getTableElement2D(rt, index);
        }
        
        return dag;
    }
    
    /*
     * Handles 1D tables
     */
    private static Dag getTableElement1D(RtableDag rt, Dag index) {
        RtableData data = rt.getTableData();
        int i = DagUtil.parseInt(index.getChild(0));
        
        // Subscripts are 1-based, so index 1 reads data position 0.
        return data.getDagAt(i-1);
    }
    
    /*
     * Handles 2D tables
     */
    private static Dag getTableElement2D(RtableDag rt, Dag index) {
        RtableData data = rt.getTableData();
        int i = DagUtil.parseInt(index.getChild(0));
        int j = DagUtil.parseInt(index.getChild(1));
        // m and n are the upper bounds of dimensions 0 and 1 (rows and columns), which the
        // formulas below use to size columns and rows.
        int m = rt.getRangeUpperBound(0);
        int n = rt.getRangeUpperBound(1);
        int dataIndex = 0;

        int order = rt.getOrder();
        // Fortran order
        if( order == RtableDag.RTABLE_FORTRAN ){
            switch( rt.getStorage() ){
             case RtableDag.RTABLE_DIAG: // diagonal
                 dataIndex = (i!=j 
                         ? INDEX_NOT_IN_STORAGE
                                 : i-1);
                 break;
             // Each column keeps b1+b2+1 slots, one per diagonal from b2 above to b1 below, with
             // row offset i-j+b2. Example with b1=b2=1: (1,1) maps to 1, (2,1) to 2 and (1,2) to
             // 3, while (3,1) lies outside the band.
             case RtableDag.RTABLE_BAND: // band
                 int b1 = rt.getBandLowerBound();
                 int b2 = rt.getBandUpperBound();
                 dataIndex = (i-j < -b2 || i-j > b1 
                         ? INDEX_NOT_IN_STORAGE
                                 : ((j-1)*(b2+b1+1) + i-j+b2));
                 break;
             case RtableDag.RTABLE_SCALAR: // scalar
                 dataIndex = 0; 
                 break;
             // Example: with m=3, entry (2,2) maps to 1*3+1 = 4.
             case RtableDag.RTABLE_RECT: // rectangular
                 dataIndex = (j-1)*m + i-1;
                 break;
             case RtableDag.RTABLE_EMPTY: // empty
                 dataIndex = INDEX_NOT_IN_STORAGE; 
                 break;
             // Column j keeps rows 1 to j, and j(j-1)/2 entries come before it; columns past m
             // keep m rows each, which the other branch counts. Example: (2,3) maps to 3+1 = 4.
             case RtableDag.RTABLE_UPPTRI: // triangular[upper]
                 dataIndex = ( i > j 
                         ? INDEX_NOT_IN_STORAGE
                                 : (j > m 
                                         ? ((2*j-1-m)*m/2 + i-1) 
                                                 : (j*(j-1)/2 + i-1)));
                 break;
             // This is the upper case without the diagonal: column j keeps rows 1 to j-1, so (1,2)
             // maps to 0 and (2,3) to 2.
             case RtableDag.RTABLE_UPPTRIMINUS: // triangular[upper,strict]
                 dataIndex = (i >= j 
                         ? INDEX_NOT_IN_STORAGE
                                 : (j > m 
                                         ? ((2*j-3-m)*m/2 + i-1) 
                                                 : ((j-1)*(j-2)/2 + i-1)));
                 break;
             // Column j keeps rows 1 to j+1, so j(j+1)/2 - 1 entries precede it. (1,1) maps to 0,
             // (2,1) to 1 and (1,2) to 2.
             case RtableDag.RTABLE_UPPTRIPLUS: // Hessenberg[upper]
                 dataIndex = ( i > j+1 
                         ? INDEX_NOT_IN_STORAGE
                                 : (j > m 
                                         ? ((2*j+1-m)*m/2 + i-2) 
                                                 : (j*(j+1)/2 + i-2)));
                 break;
             // Column j keeps rows j to m. With m=3, column 1 fills positions 0 to 2, and (2,2)
             // maps to 1*6/2 + 0 = 3.
             case RtableDag.RTABLE_LOWTRI: // triangular[lower]
                 dataIndex = (i < j 
                         ? INDEX_NOT_IN_STORAGE
                                 : ((j-1)*(2*m+2-j)/2 + i-j));
                 break;	
             case RtableDag.RTABLE_LOWTRIMINUS: // triangular[lower,strict]
                 dataIndex = (i <= j 
                         ? INDEX_NOT_IN_STORAGE
                                 : ((j-1)*(2*m-j)/2 + i-j-1));
                 break;
             // Column j keeps rows j-1 to m, and the i<j branch places the one entry above the
             // diagonal first. With m=3, (1,2) maps to 3 and (2,2) to 4.
             case RtableDag.RTABLE_LOWTRIPLUS: // Hessenberg[lower]
                 dataIndex = (j > i+1 
                         ? INDEX_NOT_IN_STORAGE 
                                 : (i >= j
                                         ? ((j-1)*(2*m+4-j)/2 + i-j)
                                                 : ((j-1)*(2*m+2-j)/2 + 2*i-j)));
                 break;
             default:
                 dataIndex = INDEX_NOT_IN_STORAGE;
            }
        }
        // C order
        else if( order == RtableDag.RTABLE_C ){
            switch( rt.getStorage() ){
            case RtableDag.RTABLE_DIAG: // diagonal
                dataIndex = (i!=j 
                        ? INDEX_NOT_IN_STORAGE 
                                : i-1);
                break;
            case RtableDag.RTABLE_BAND: // band
                int b1 = rt.getBandLowerBound();
                int b2 = rt.getBandUpperBound();
                // Band storage is kept diagonal by diagonal, each n wide. With b1=b2=1 and n=3,
                // (1,1) maps to 3 and (2,1) to 6.
                dataIndex = (i-j < -b2 || i-j > b1 
                        ? INDEX_NOT_IN_STORAGE
                                : ((i-j+b2)*n + j-1));
                break;
            case RtableDag.RTABLE_SCALAR: // scalar
                dataIndex = 0; 
                break;
            case RtableDag.RTABLE_RECT: // rectangular
                // Example: with n=4, entry (2,3) maps to 4+2 = 6.
                dataIndex = (i-1)*n + j-1;
                break;
            case RtableDag.RTABLE_EMPTY: // empty
                dataIndex = INDEX_NOT_IN_STORAGE; 
                break;
            // Row i keeps columns i to n. With n=3, row 1 fills positions 0 to 2 and (2,2) maps to
            // 3.
            case RtableDag.RTABLE_UPPTRI: // triangular[upper]
                dataIndex = (i > j 
                        ? INDEX_NOT_IN_STORAGE
                                : ((i-1)*(2*n+2-i)/2 + j-i));
                break;
            case RtableDag.RTABLE_UPPTRIMINUS: // triangular[upper,strict]
                dataIndex = (i >= j 
                        ? INDEX_NOT_IN_STORAGE
                                : ((i-1)*(2*n-i)/2 + j-i-1));
                break;
            case RtableDag.RTABLE_UPPTRIPLUS: // Hessenberg[upper]
                dataIndex = (i > j+1 
                        ? INDEX_NOT_IN_STORAGE
                                : (j >= i
                                        ? ((i-1)*(2*n+4-i)/2 + j-i)
                                                : ((i-1)*(2*n+2-i)/2 + 2*j-i)));
                break;
            // Row i keeps columns 1 to i, so (2,1) maps to 1 and (3,1) to 3; rows past n keep n
            // entries each.
            case RtableDag.RTABLE_LOWTRI: // triangular[lower]
                dataIndex = (i < j 
                        ? INDEX_NOT_IN_STORAGE
                                : (i > n 
                                        ? ((2*i-2+1-n)*n/2 + j-1) 
                                                : ((i-1)*i/2 + j-1)));
                break;
            case RtableDag.RTABLE_LOWTRIMINUS: // triangular[lower,strict]
                dataIndex = (
                        i <= j 
                        ? INDEX_NOT_IN_STORAGE 
                                : (i > n 
                                        ? ((2*i-3-n)*n/2 + j-1) 
                                                : ((i-1)*(i-2)/2 + j-1)));
                break;
            case RtableDag.RTABLE_LOWTRIPLUS: // Hessenberg[lower]
                // Row i keeps columns 1 to i+1, so (1,1) maps to 0, (1,2) to 1 and (2,1) to 2.
                dataIndex = j > i+1 
                ? INDEX_NOT_IN_STORAGE
                        : (i > n 
                                ? ((2*i+1-n)*n/2 + j-2) 
                                        : (i*(i+1)/2 + j-2));
                break;
            default:
                dataIndex = INDEX_NOT_IN_STORAGE;
            }
        }
        
        // A position outside the layout returns null. Any other position, including 0 for scalar
        // storage, is read from the data store.
        return (dataIndex != INDEX_NOT_IN_STORAGE) ? data.getDagAt(dataIndex) : null;
    }

}
