/*
 * Represents an rtable as a dag node of type RTABLE_CASE. Besides the children and data held by
 * HybridDag, it carries a flags array, a sizes array, an RtableData element store and an optional
 * array of element dags. The flag and size arrays are installed by reference through their
 * setters, and the typed getters only index into them, so the arrays must be set before any getter
 * is called. Band widths come from the child tree rather than from the flags. Equality compares
 * those four parts element by element, and the hash mixes the table data's array name into the
 * inherited hash.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

public class RtableDag extends HybridDag {

    // The following constants are positions in the theFlags array.
    public  static final int RTABLE_NUMDIMS_INDEX    = 6;
    public  static final int RTABLE_RESERVED_INDEX    = 5;
    public  static final int RTABLE_READONLY_INDEX    = 4;
    public  static final int RTABLE_ORDER_INDEX    = 3;   // C or FORTRAN
    public  static final int RTABLE_STORAGE_INDEX    = 2;
    public  static final int RTABLE_SUBTYPE_INDEX    = 1;
    public  static final int RTABLE_DATATYPE_INDEX   = 0;

    // datatypes
    public static final int RTABLE_DAG = 0;
    public static final int RTABLE_CXDAG = 1;
    public static final int RTABLE_INTEGER8 = 2;
    public static final int RTABLE_INTEGER16 = 3;
    public static final int RTABLE_INTEGER32 = 4;
    public static final int RTABLE_INTEGER64 = 5;
    public static final int RTABLE_FLOAT = 6;
    /**
     * FLOAT and FLOAT64 share the code 6, so a datatype read back from the flags cannot tell them
     * apart; FLOAT32 uses 8, and RTABLE_NUM_DATATYPES counts the nine codes 0 to 8.
     */
    public static final int RTABLE_FLOAT64 = 6;
    public static final int RTABLE_COMPLEX = 7;
    public static final int RTABLE_FLOAT32 = 8;
    public static final int RTABLE_NUM_DATATYPES =  9;

    // subtypes
    public static final int RTABLE_ARRAY  = 0;
    public static final int RTABLE_MATRIX = 1;
    public static final int RTABLE_COLUMN = 2;
    public static final int RTABLE_ROW = 3;
    // storage
    public static final int RTABLE_SPARSE               = 0;
    public static final int RTABLE_EMPTY            = 1;
    public static final int RTABLE_DIAG       = 2;
    public static final int RTABLE_BAND        = 3;
    public static final int RTABLE_RECT        = 4;
    public static final int RTABLE_UPPTRI      = 5;
    public static final int RTABLE_UPPTRIMINUS = 6;
    public static final int RTABLE_UPPTRIPLUS  = 7;
    public static final int RTABLE_LOWTRI      = 8;
    public static final int RTABLE_LOWTRIMINUS = 9;
    public static final int RTABLE_LOWTRIPLUS  = 10;
    // used for scalars
    public static final int RTABLE_SCALAR  = 11;

    // storage orders
    public static final int RTABLE_FORTRAN = 0; // storage as in Fortran : A(i, j, k)
    public static final int RTABLE_C = 1;   // storage as in C         A[i][j][k]
    /**
     * Needs at least seven slots, indexed by the RTABLE_*_INDEX constants; with a shorter array,
     * the getter for a missing slot throws ArrayIndexOutOfBoundsException.
     */
    protected int[] theFlags;
    /**
     * Laid out as [count, lo0, hi0, lo1, hi1, ...], so a 2 by 3 matrix with bounds 1..2 and 1..3
     * could hold {6, 1, 2, 1, 3}.
     */
    protected int[] theSizes;
    protected RtableData theTableData;
    protected Dag[] dataDags;
    /**
     * Both children and data of the HybridDag part start as null; flags, sizes and table data are
     * filled in afterwards through the setters.
     */
    public RtableDag() {
        super(MapleNumbers.RTABLE_CASE, null, null);
    }
    public void setFlags(int[] f){
        theFlags = f;
    }
    public int[] getFlags(){
        return theFlags;
    }
    public int getDataType(){
        return theFlags[RTABLE_DATATYPE_INDEX];
    }
    public int getSubType(){
        return theFlags[RTABLE_SUBTYPE_INDEX];
    }
    public int getStorage(){
        return theFlags[RTABLE_STORAGE_INDEX];
    }
    public int getOrder(){
        return theFlags[RTABLE_ORDER_INDEX];
    }
    public int getReadOnly(){
        return theFlags[RTABLE_READONLY_INDEX];
    }
    public int getReserved(){
        return theFlags[RTABLE_RESERVED_INDEX];
    }
    public int getDimensionCount(){
        return theFlags[RTABLE_NUMDIMS_INDEX];
    }
    /**
     * Only the value 1 counts as read-only; any other number in the slot, including 2, gives
     * false.
     */
    public boolean isReadOnly(){
        if(getReadOnly() == 1)return true;
        return false;
    }
    /**
     * Code 0 is Fortran order; every other value, including RTABLE_C, gives false.
     */
    public boolean isFortranOrder(){
        if(getOrder() == RTABLE_FORTRAN)return true;
        return false;
    }

    public void setSizes(int[] s){
        theSizes = s;
    }
    public int[] getSizes(){
        return theSizes;
    }
    public int getElementCount(){
        return theSizes[0];
    }
    // theSizes holds the element count followed by lower/upper bound pairs per dimension
    public int getRangeLowerBound(int dim){
        // Dimensions are numbered from 0, and the leading count is skipped, so dim 1 reads
        // theSizes[3] for its lower bound and theSizes[4] for its upper bound.
        return theSizes[(dim * 2) + 1];
    }
    public int getRangeUpperBound(int dim){
        return theSizes[(dim * 2) + 2];
    }

    // Return the expression sequence holding the band widths: child 2 is
    // the index function, its first child the table reference, whose second
    // child is the expseq (lower and upper bandwidth).
    private Dag getBandExpSeqDag() {
        Dag indexFuncDag = getChild(2);
        Dag tableRefDag = indexFuncDag.getChild(0);
        return tableRefDag.getChild(1);
    }
    
    /**
     * Neither band getter checks that the storage flag is RTABLE_BAND; both read whatever the
     * child tree holds at that path and parse it with DagUtil.
     */
    public int getBandLowerBound(){
        // The actual "Lower band index" for the table
        Dag expseq = getBandExpSeqDag();
        return DagUtil.parseInt(expseq.getChild(0));
    }

// The "Upper band index" for the table
    public int getBandUpperBound(){
        Dag expseq = getBandExpSeqDag();
        return DagUtil.parseInt(expseq.getChild(1));
    }

    public void setTableData(RtableData rd){
        theTableData = rd;
    }
    public RtableData getTableData(){
        return theTableData;
    }
    
    public void setDataDags( Dag[] dataDags ) {
        this.dataDags = dataDags;
    }
    
    public Dag[] getDataDags() {
        return dataDags;
    }
    
    /**
     * Shallow copy; flags, sizes, data dags and table data are shared.
     */
    @Override
    public Dag copy() {
        RtableDag copy = new RtableDag();
        copy.theFlags = this.getFlags();
        copy.theSizes = this.getSizes();
        copy.dataDags = this.getDataDags();
        copy.setTableData(this.theTableData);
        // theData and theDags belong to HybridDag and are likewise assigned by reference, so a
        // change to a child array in one dag shows in the other.
        copy.theData = this.theData;
        copy.theDags = this.theDags;
        
        return copy;
    }
    
    /**
     * Lazily computes and caches the normalized form.
     */
    @Override
    public Dag getNormalized() {
        // The first call normalizes through DagBuilder and stores the result; later calls return
        // the stored object without normalizing again.
        if (normalized == null) {
            normalized = DagBuilder.normalize(this);
        } 
        return normalized;    
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) {
            return true;
        }
        
        if( !( o instanceof RtableDag ) ) {
            return false;
        }
        
        RtableDag d = (RtableDag)o;
        
        // Lengths are checked first so that the element loops below can index both arrays by the
        // same i.
        if
        ( 
            theFlags.length != d.theFlags.length )
        {
            return false;
        }
        
        for( int i = 0; i < theFlags.length; i++ ) {
            if( theFlags[i] != d.theFlags[i] ) {
                return false;
            }
        }
        
        if( theSizes.length != d.theSizes.length ) {
            return false;
        }
        
        for( int i = 0; i < theSizes.length; i++ ) {
            if( theSizes[i] != d.theSizes[i] ) {
                return false;
            }
        }
        
        // Data dags are skipped when both fields point to the same array or when this side's array
        // is null; otherwise the other array must be non-null, have the same length and match
        // element by element through each element's equals.
        if( dataDags != d.dataDags && dataDags != null ) {
            
            if
            ( 
                d.dataDags == null || dataDags.length != d.dataDags.length )
            {
                return false;
            }
            
            for( int i = 0; i < dataDags.length; i++ ) {
                if( !dataDags[i].equals( d.dataDags[i] ) ) {
                    return false;
                }
            }
        }
        
        // The table data result ends the comparison; when both fields refer to the same object, or
        // this side's is null, the dags count as equal.
        if( theTableData != d.theTableData && theTableData != null ) {
            return theTableData.equals( d.theTableData );
        }
        
        return true;
    }
    
    @Override
    public int computeHashCode() {
        int hash = super.computeHashCode();
        
        if( theTableData.getNamedArray() != null) {
            hash ^= theTableData.getNamedArray().hashCode();
        }
        
        return hash;
    }
    
    @Override
    public void dispose() {
        theTableData = null;
        super.dispose();
    }

    @Override
    public String toString() {
        // Dumps the type, children, string data, computed length, each flag and size, the table
        // data and its array name, then a node kind; theFlags, theSizes and theTableData must all
        // be non-null.
        StringBuffer result = new StringBuffer("*********************\n");
        result.append("Type: "+theType+" "+DagBuilder.CLASS_NAMES[theType]+"\n");
        int dagLength = 1;
        int dataLength = 0;
        int calculatedLength = 0;
    
        if (theDags != null) {
            for (int i = 0; i < theDags.length; i++) {
                if (theDags[i] != null) {
                    result.append(theDags[i].toString());
                }
            }
            dagLength = theDags.length;
        }
        if (theData instanceof String) {
            result.append("Data: "+theData+"\n");
            dataLength = ((String)theData).length();
        }
        // The length is the string data's length when that is non-empty, otherwise the child
        // count, which defaults to 1 when theDags is null; for example, null children with data ""
        // give 1.
        if (dataLength > 0) {
            calculatedLength = dataLength;
        } else {
            calculatedLength = dagLength;
        }
        result.append("Length: "+calculatedLength+"\n");

        for (int i = 0; i < theFlags.length; i++) {
            result.append("Flag # "+i+" is "+theFlags[i]+"\n");
        }

        for (int i = 0; i < theSizes.length; i++) {
            result.append("Sizes # "+i+" is "+theSizes[i]+"\n");
        }
        result.append(theTableData);
        result.append("\nArray Name is "+theTableData.getNamedArray());
        result.append("\n(");
        // A non-empty string gets the leaf-with-data label, length 1 the no-children label and
        // length above 1 the branch label. The later branches are reached only at length 0, which
        // needs a non-null but empty theDags, so of those only the "" data case appends a label.
        if ((theData instanceof String) && (dataLength > 0)) {
            result.append("Leaf Node with Data)\n");
        } else if (calculatedLength == 1) {
            result.append("Leaf Node -- no Children)\n");
        } else if (calculatedLength > 1) {
            result.append("Branch Node)\n");
        } else if ((theDags == null) && (theData == null)) {
            result.append("Leaf Node -- no Children/no Data)\n");
        } else if ((theData instanceof String) && (dataLength == 0)) {
            result.append("Leaf Node with no Data)\n");
        }
        result.append("End of: "+theType+" "+DagBuilder.CLASS_NAMES[theType]+"\n");
        result.append("*********************\n");

        return result.toString();
    }
}
