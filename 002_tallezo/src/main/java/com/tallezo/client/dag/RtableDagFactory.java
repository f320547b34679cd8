package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.util.RTableElementAccessor;
import com.tallezo.client.dag.util.RTableFlagConverter;
import com.tallezo.client.prettyprinter.DefaultLayoutBox;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RtableDagFactory is a factory class for instantiating and writing Rtable.
 */
public class RtableDagFactory extends AbstractDagFactory {

    /**
     * These indices name child slots (0 data, 1 Maple type, 2 indexing functions, 3 attributes).
     * They are also reused as slots of the seven-entry flag array, where they mean something else;
     * see readDotm.
     */
    public static final int RTABLE_DATA = 0;
    public static final int RTABLE_MAPLETYPE = 1;
    public static final int RTABLE_INDFN = 2;
    public static final int RTABLE_ATTRIB = 3;
    public static final int RTABLE_FLAGS = 4;
    public static final int RTABLE_NUMELEMS = 5;
    public static final int RTABLE_BOUNDS = 6;

    public static final int RTABLE_FLAG_COUNT = 7;

    /**
     * The field lengths add up to 32, so the packed word fills an int. The datatype field takes
     * bits 27 to 31, so its mask includes the sign bit.
     */
    private static final int RTABLE_NUMDIMS_LENGTH = 6;
    private static final int RTABLE_RESERVED_LENGTH = 10;
    private static final int RTABLE_EVAL_LENGTH = 1;
    private static final int RTABLE_LITERAL_LENGTH = 1;
    private static final int RTABLE_FOREIGN_LENGTH = 1;
    private static final int RTABLE_READONLY_LENGTH = 1;
    private static final int RTABLE_ORDER_LENGTH = 1;
    private static final int RTABLE_STORAGE_LENGTH = 4;
    private static final int RTABLE_SUBTYPE_LENGTH = 2;
    private static final int RTABLE_DATATYPE_LENGTH = 5;

    private static final int RTABLE_NUMDIMS_OFFSET = 0;
    private static final int RTABLE_RESERVED_OFFSET = RTABLE_NUMDIMS_OFFSET + RTABLE_NUMDIMS_LENGTH;
    private static final int RTABLE_EVAL_OFFSET = RTABLE_RESERVED_OFFSET + RTABLE_RESERVED_LENGTH;
    private static final int RTABLE_LITERAL_OFFSET = RTABLE_EVAL_OFFSET + RTABLE_EVAL_LENGTH;
    private static final int RTABLE_FOREIGN_OFFSET = RTABLE_LITERAL_OFFSET + RTABLE_LITERAL_LENGTH;
    private static final int RTABLE_READONLY_OFFSET = RTABLE_FOREIGN_OFFSET + RTABLE_FOREIGN_LENGTH;
    private static final int RTABLE_ORDER_OFFSET = RTABLE_READONLY_OFFSET + RTABLE_READONLY_LENGTH;
    private static final int RTABLE_STORAGE_OFFSET = RTABLE_ORDER_OFFSET + RTABLE_ORDER_LENGTH;
    private static final int RTABLE_SUBTYPE_OFFSET = RTABLE_STORAGE_OFFSET + RTABLE_STORAGE_LENGTH;
    private static final int RTABLE_DATATYPE_OFFSET = RTABLE_SUBTYPE_OFFSET + RTABLE_SUBTYPE_LENGTH;

    /**
     * For example, NUMDIMS_MASK is 0x3F and STORAGE_MASK covers bits 21 to 24.
     */
    private static final int RTABLE_NUMDIMS_MASK = ((1 << RTABLE_NUMDIMS_LENGTH) - 1)
        << RTABLE_NUMDIMS_OFFSET;
    private static final int RTABLE_RESERVED_MASK = ((1 << RTABLE_RESERVED_LENGTH) - 1)
        << RTABLE_RESERVED_OFFSET;
    private static final int RTABLE_EVAL_MASK = ((1 << RTABLE_EVAL_LENGTH) - 1)
        << RTABLE_EVAL_OFFSET;
    private static final int RTABLE_LITERAL_MASK = ((1 << RTABLE_LITERAL_LENGTH) - 1)
        << RTABLE_LITERAL_OFFSET;
    private static final int RTABLE_FOREIGN_MASK = ((1 << RTABLE_FOREIGN_LENGTH) - 1)
        << RTABLE_FOREIGN_OFFSET;
    private static final int RTABLE_READONLY_MASK = ((1 << RTABLE_READONLY_LENGTH) - 1)
        << RTABLE_READONLY_OFFSET;
    private static final int RTABLE_ORDER_MASK = ((1 << RTABLE_ORDER_LENGTH) - 1)
        << RTABLE_ORDER_OFFSET;
    private static final int RTABLE_STORAGE_MASK = ((1 << RTABLE_STORAGE_LENGTH) - 1)
        << RTABLE_STORAGE_OFFSET;
    private static final int RTABLE_SUBTYPE_MASK = ((1 << RTABLE_SUBTYPE_LENGTH) - 1)
        << RTABLE_SUBTYPE_OFFSET;
    private static final int RTABLE_DATATYPE_MASK = ((1 << RTABLE_DATATYPE_LENGTH) - 1)
        << RTABLE_DATATYPE_OFFSET;

    /**
     * The reserved bits are left out of the combined mask.
     */
    private static final int RTABLE_FLAG_MASK = RTABLE_NUMDIMS_MASK | RTABLE_EVAL_MASK
        | RTABLE_LITERAL_MASK | RTABLE_FOREIGN_MASK | RTABLE_READONLY_MASK
        | RTABLE_ORDER_MASK | RTABLE_STORAGE_MASK | RTABLE_SUBTYPE_MASK | RTABLE_DATATYPE_MASK;

    boolean shortOutput = false;

    /**
     * Both single-stream readers pass this same 38 as the type, and getIndexingFunctions drops a
     * trailing node of this type.
     */
    public int getType(){
        return MapleNumbers.RTABLE_CASE;
    }

    /**
     * @see com.tallezo.client.dag.DagFactory#readDotm(WmiByteArrayInputStream)
     */
    public Dag readDotm( WmiByteArrayInputStream is ) throws IOException {
        return readDotm( is,  MapleNumbers.RTABLE_CASE, DagBuilder.parseShortInteger( is ) );
    }

    protected Dag readDotm(WmiByteArrayInputStream bs, int type, final int length) throws IOException {
        int cnt = 0;
        if (type != MapleNumbers.GARBAGE_CASE && type != MapleNumbers.BACKREF_CASE){
            // The count is taken before the children are read, and the dag is stored under it only
            // after the children and table data are in. Types 56 and 57 are neither counted nor
            // stored.
            cnt = DagBuilder.dagCountPlus();
        }
        // Six is the least length accepted, because the reader takes length - 6 size entries after
        // the flags.
        if (length < 6) {
            throw new IOException("Invalid rtable length: " + length);
        }
        RtableDag dag = new RtableDag();
        dag.setType(type);
        // Only slots 1 to 3 are read from the stream; slot 0 and any slot from 4 on stay EMPTY.
        Dag[] myDag = new Dag[length];
        Arrays.fill(myDag, DagConstants.EMPTY);
        dag.setChildren(myDag);
        myDag[1] = DagBuilder.create(bs);
        myDag[2] = DagBuilder.create(bs);
        myDag[3] = DagBuilder.create(bs);
        int[] flags = new int[RtableDagFactory.RTABLE_FLAG_COUNT];
        int flagType = DagBuilder.parseShortInteger(bs);
        // The current writer puts 448 (7 << 6) here. Any value whose bits from bit 6 up equal
        // exactly 7 is read as the seven-integer layout, and everything else is unpacked as the
        // older bit-field word.
        if (flagType >> 6 == 7) {
            // The flags are stored as 7 separate 16-bit integers
            flags[0]= DagBuilder.parseShortInteger(bs);
            flags[1]= DagBuilder.parseShortInteger(bs);
            flags[2]= DagBuilder.parseShortInteger(bs);
            flags[3]= DagBuilder.parseShortInteger(bs);
            flags[4]= DagBuilder.parseShortInteger(bs);
            flags[5]= DagBuilder.parseShortInteger(bs);
            flags[6]= DagBuilder.parseShortInteger(bs);
        } else {
                // Older format: the flags are packed into bit fields of a single integer
                int flagData = flagType;

                flags[RTABLE_BOUNDS] = (flagData & RTABLE_NUMDIMS_MASK) >> RTABLE_NUMDIMS_OFFSET;
                // After the dimension count is taken from the low six bits, every later field is
                // read at its declared offset.
                // Slot 0 holds the datatype, 1 the subtype, 2 the storage, 3 the order, 4 the
                // read-only bit and 6 the dimension count. This matches the order writeDotm emits
                // them in.
                flags[RTABLE_DATA] = (flagData & RTABLE_DATATYPE_MASK) >> RTABLE_DATATYPE_OFFSET;
                flags[RTABLE_MAPLETYPE] = (flagData & RTABLE_SUBTYPE_MASK) >> RTABLE_SUBTYPE_OFFSET;
                flags[RTABLE_INDFN] = (flagData & RTABLE_STORAGE_MASK) >> RTABLE_STORAGE_OFFSET;
                flags[RTABLE_ATTRIB] = (flagData & RTABLE_ORDER_MASK) >> RTABLE_ORDER_OFFSET;
                flags[RTABLE_FLAGS] = (flagData & RTABLE_READONLY_MASK) >> RTABLE_READONLY_OFFSET;
                // Slot 5 takes bits 6 to 15 of the word as read.
                flags[RTABLE_NUMELEMS] = (flagData & 0xFFC0) >> 6;
        }
        dag.setFlags(flags);
        //read in sizes
        int[]sizes = new int[length-6];
        int dimensionCount = flags[RtableDagFactory.RTABLE_BOUNDS];
        // Each dimension needs a lower/upper pair after the leading count, so 2 * count must stay
        // below sizes.length. For length 11 there are 5 sizes and at most 2 dimensions. A count of
        // 0 passes even with no sizes.
        if (dimensionCount < 0 || (dimensionCount > 0 && 2 * dimensionCount >= sizes.length)) {
            throw new IOException("Invalid rtable dimension count: " + dimensionCount);
        }
        for(int i =6; i<length;i++){
            sizes[i-6]= DagBuilder.parseShortInteger(bs);

        }
        int j = 0;
        int[]dims = new int[dimensionCount];
        // sizes[0] is the element count, and dimension k has its lower bound at sizes[2k+1] and
        // its upper bound at sizes[2k+2]. dims collects only the upper bounds.
        for( int i = 2; i<=(dims.length*2); i+=2){
            dims[j] = sizes[i];
            j++;
        }
        dag.setSizes(sizes);
        RtableData ard = null;

        // create appropriate RTableData type with values from dims
        int dataType = flags[RtableDagFactory.RTABLE_DATA];
        // Datatype 1 and datatypes above 7 get no table data, so nothing after the sizes is read
        // for them and the table data stays unset.
        switch (dataType) {
            //RTable of anything
            case RtableDag.RTABLE_DAG:
                ard = new RtableDagData();
                break;
            //RTable of integers
            case RtableDag.RTABLE_INTEGER8:
                ard = new RtableShortData();
                break;
            case RtableDag.RTABLE_INTEGER16:
            case RtableDag.RTABLE_INTEGER32:
            case RtableDag.RTABLE_INTEGER64:
                ard = new RtableIntData();
                break;
            // RTable of floats
            case RtableDag.RTABLE_FLOAT64:
                ard = new RtableDoubleData();
                break;
            case RtableDag.RTABLE_COMPLEX:
                ard = new RtableComplexData();
                break;
            default:
                break;
        }
        if (ard != null) {
            ard.readDotm(bs, sizes, dims);
            dag.setTableData(ard);
        }
        if (type != MapleNumbers.GARBAGE_CASE && type != MapleNumbers.BACKREF_CASE){
            DagBuilder.putDag(dag, cnt);
        }
        return dag;
    }

    /**
     * @see com.tallezo.client.dag.DagFactory#readDotm(WmiByteArrayInputStream, int)
     */
    public Dag readDotm( WmiByteArrayInputStream bs, int type ) throws IOException {
        // The int argument is passed on as the length, and the type is always 38.
        return readDotm(bs, MapleNumbers.RTABLE_CASE, type);
    }

    /**
     * @see com.tallezo.client.dag.DagFactory#writeDotm(StringBuffer, Dag)
     */
    public void writeDotm( StringBuffer sb, Dag dag ) {
        RtableDag rtdag = (RtableDag)dag;

        int type = rtdag.getType();
        // The type is written as one character, offset so that a table value of 1 becomes '!' and
        // 2 becomes '"'.
        char ch = (char)(MapleNumbers.dotMOutputTable[type] + '!' - 1);
        sb.append(ch);
        int len = rtdag.getLength();
        DagBuilder.writeShortInteger(sb, len);
        DagBuilder.writeDotm(sb, rtdag.getChild(1));
        DagBuilder.writeDotm(sb, rtdag.getChild(2));
        DagBuilder.writeDotm(sb, rtdag.getChild(3));
        DagBuilder.writeShortInteger(sb, 448); // marks the 7-integer flag format
        DagBuilder.writeShortInteger(sb, rtdag.getDataType());
        DagBuilder.writeShortInteger(sb, rtdag.getSubType());
        DagBuilder.writeShortInteger(sb, rtdag.getStorage());
        DagBuilder.writeShortInteger(sb, rtdag.getOrder());
        DagBuilder.writeShortInteger(sb, rtdag.getReadOnly());
        // Slot 5 is always written as 0, and the reader stores whatever is here in flags[5].
        DagBuilder.writeShortInteger(sb, 0);
        DagBuilder.writeShortInteger(sb, rtdag.getDimensionCount());
        // The reader takes length - 6 size entries, so sizes must hold exactly getLength() - 6
        // values for the stream to read back.
        int[] sizes = rtdag.getSizes();
        for(int i=0;i<sizes.length;i++){
            DagBuilder.writeShortInteger(sb,sizes[i]);
        }

        // The table data is written whenever the rtable has any, as readDotm reads it for every
        // datatype that has table data, whatever the storage
        if (rtdag.getTableData() != null) {
            rtdag.getStorage();
            RtableData ard = rtdag.getTableData();
            sb.append(ard.writeDotm());
        }
    }

    /**
     * isSparse determines if a RTable is stored 'sparsely'
     * @param rt the Dag node to check for sparsity
     * @return boolean true if the Rtable is sparse
     */
    private static boolean isSparse(RtableDag rt){
        boolean result = false;
        // Storage 0 is treated as sparse, and lPrintTableData prints only a placeholder for it.
        if(rt.getStorage() == RtableDag.RTABLE_SPARSE){
            result = true;
        }
        return result;
    }

    /**
     * hasIndexingFunction determines if a RTable has an indexing function.
     * @param rt the Dag node to check for an indexing function
     * @return boolean true if the Rtable has an indexing function.
     */
    private static boolean hasIndexingFunction(RtableDag rt){
        boolean result = false;
        Dag indexFuncDag = rt.getChild(2);
        if (indexFuncDag.getLength() > 0){
            result = true;
        }
        return result;
    }

    /**
     * getIndexingFunctionCount returns the number of indexing functions of a Rtabledag
     * that does have an indexing function.
     * @param rt the Dag node to get the number of functions from
     * @return int the number of indexing functions of this Rtable
     */
    private static int getIndexingFunctionCount(RtableDag rt){
        Dag indexFuncDag = rt.getChild(2);
        return (indexFuncDag.getLength());
    }

    /**
     * getIndexingFunctions returns a Dag node list of the indexing functions of this Rtable
     * @param rt node to get the indexing functions from
     * @return Dag a concatenated list of indexing functions
     */
    private static Dag getIndexingFunctions(RtableDag rt){
        Dag indexFuncDag = rt.getChild(2);
        int len = indexFuncDag.getLength();

        // leave out a trailing node of type 38
        if(indexFuncDag.getChild(len-1).getType() == MapleNumbers.RTABLE_CASE){
            len--;
        }
        Dag[] t = new Dag[len];
        for (int i =0;i<len;i++) {
            t[i] = indexFuncDag.getChild(i);
        }
        return DagUtil.createListDag(t);
    }

    /* lPrint related methods */

    private static void lPrintTableIndex(StringBuffer result, RtableDag rt, Dag index, WmiLPrintOptions options)
    {
        result.append("(");

        for ( int i = 0; i < index.getLength(); i++ )
        {
            result.append ( index.getChild(i).getData() );
            if ( i < index.getLength() - 1 )
                result.append ( ", " );
        }
        result.append(")");
    }

    /**
     * lPrintTableData builds the lPrintOutput for a RTable
     * @param result the buffer to append output to
     * @param rt the RtableDag object of which this method was called
     * @param cur the current dimension on which this object is working
     * @param ind_seq the current index we are addressing
     * @param options the lPrint options describing how to print the object
     * @return boolean true if data was added
     */
    private static boolean lPrintTableData(StringBuffer result, RtableDag rt, int cur, Dag ind_seq, WmiLPrintOptions options)
    {
        boolean wroteAtLeastOneTerm = false;
        // Sparse tables print only a placeholder and report that nothing was written.
        if (isSparse(rt))
        {
            result.append("{");
            result.append(" sparse_data " );
            result.append("}");
            return false;
        }

        int rank       = rt.getDimensionCount();
        int ubound     = rt.getRangeUpperBound(cur);
        int lbound     = rt.getRangeLowerBound(cur);

        // Work on a copy when the current index position is already filled in
        Dag ind = ( ind_seq.getChild( cur ) != null ) ? ind_seq.copy() : ind_seq;

        // Braces are written only by the outermost call, so nested dimensions appear as one flat
        // list of "(i, j) = value" entries.
        if (cur == 0)
            result.append("{");

        if ( cur == rank - 1 )
        {
            // We're on the last dimension, so we should print out
            // values.
            for ( int i = lbound; i <= ubound; i++ )
            {
                ind.replaceChildren( cur, cur, DagUtil.createIntDag( i ) );
                Dag t = RTableElementAccessor.getTableElement( rt, ind );
                // Positions with no element come back null and are skipped. A comma goes before an
                // element only once an earlier one has been written.
                if ( t != null )
                {
                    if (i > lbound && wroteAtLeastOneTerm) result.append(", ");

                    // Write out the index and value.
                    lPrintTableIndex(result, rt, ind, options);
                    result.append( " = " );
                    lPrintDescendant(t, result, options);

                    wroteAtLeastOneTerm = true;
                }
            }
        }

        else
        {
            // Not on the last dimension, so iterate down to the next dimension.
            for (int i = lbound; i <= ubound; i++)
            {
                ind.replaceChildren( cur, cur, DagUtil.createIntDag( i ) );
                if (lPrintTableData(result, rt, cur + 1, ind, options))
                {
                    wroteAtLeastOneTerm = true;
                    if (i < ubound)
                        result.append(", ");
                }
            }
        }

        if (cur == 0)
            result.append("}");

        return wroteAtLeastOneTerm;
    }

    private static void lPrintTableOptions(StringBuffer result, RtableDag rt, WmiLPrintOptions options)
    {
        int dataType = rt.getDataType();
        int subType = rt.getSubType();
        int storageType = rt.getStorage();
        int order = rt.getOrder();
        boolean readOnly = rt.isReadOnly();

        // Each option is printed only when it differs from its default: datatype 0, storage 4,
        // order 0 and not read-only. Attributes are printed only when child 3 is not null.
        if (dataType != RtableDag.RTABLE_DAG)
        {
            result.append(", datatype = ");
            result.append(RTableFlagConverter.getDataTypeLabel(dataType));
        }

        if (storageType != RtableDag.RTABLE_RECT)
        {
            result.append(", storage = ");
            result.append(RTableFlagConverter.getStorageLabel(storageType, rt));
        }

        if (order != RtableDag.RTABLE_FORTRAN)
        {
            result.append(", order = ");
            result.append(RTableFlagConverter.getOrderLabel(order));
        }

        if (readOnly)
        {
            result.append(", readonly");
        }

        Dag attribs = rt.getChild(3);

        if (!DagUtil.isNull(attribs))
        {
            result.append(", attributes = [");

            lPrintDescendant(attribs, result, options);

            result.append("]");
        }

        // The shape is printed only for subtypes other than Array (0) that have indexing
        // functions.
        if ((subType != RtableDag.RTABLE_ARRAY) && hasIndexingFunction(rt))
        {
            result.append(", shape = ");
            Dag indexFuncDag = getIndexingFunctions(rt);

            lPrintDescendant(indexFuncDag, result, options);
        }
    }

    private static void lPrintDescendant(Dag dag, StringBuffer result, WmiLPrintOptions options)
    {

        // This is not a proper recursive call, since
        // recursion will be handled by calls to this
        // method in other classes.
        String indexFuncLPrint = DagBuilder.lPrint(dag, options);
        result.append(indexFuncLPrint);
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
        int i,l;

        RtableDag s = (RtableDag)dag;

        int subtype = s.getSubType();

        // Subtypes 0 to 3 map to Array, Matrix, Vector and Vector[row]. Array also lists its
        // indexing functions before the ranges.
        switch(subtype) {
            case RtableDag.RTABLE_ARRAY:
                result.append("Array");
                result.append("(");
                l = getIndexingFunctionCount(s);
                Dag indexFuncDag = s.getChild(2);
                for (i =0;i < l; i++)
                {
                    lPrintDescendant(indexFuncDag.getChild( i ), result, options);
                    result.append(",");
                }
                break;
            case RtableDag.RTABLE_MATRIX:
                result.append("Matrix");
                result.append("(");
                break;
            case RtableDag.RTABLE_COLUMN:
                result.append("Vector");
                result.append("(");
                break;
            case RtableDag.RTABLE_ROW:
                result.append("Vector[row]");
                result.append("(");
        }

        Dag ind;
        // Array prints each range as lo..hi, while the other subtypes print only the upper bound.
        if(subtype == RtableDag.RTABLE_ARRAY){
            ind = DagUtil.createExpSeqDag(null);
            for (i = 0; i < s.getDimensionCount(); i++)
            {
                result.append(Integer.toString(s.getRangeLowerBound(i)));
                result.append("..");
                result.append(Integer.toString(s.getRangeUpperBound(i)));
                result.append(", ");
            }
        } else {
            ind = DagUtil.createExpSeqDag(null);
            for (i = 0; i < s.getDimensionCount(); i++)
            {
                result.append(Integer.toString(s.getRangeUpperBound(i)));
                result.append(", ");
            }
        }

        // This sequence has one null slot per dimension, filled in by lPrintTableData as it walks
        // each range. It replaces the sequences built above.
        ind = DagUtil.createExpSeqDag(new Dag[s.getDimensionCount()]);
        // With no dimensions, only "fill = " and the empty sequence are printed.
        if (s.getDimensionCount() == 0) {
            result.append("fill = ");
            lPrintDescendant(ind, result, options);
        } else {
            lPrintTableData(result, s, 0, ind, options);
        }

        lPrintTableOptions(result, s, options);

        result.append(")");

    }

    /**
     * Only the named-array form of the table data is exported, so getTableData must not return
     * null here.
     */
    public Element export(Dag dag, Document doc){
        Element result = null;
        int i = dag.getType();
        RtableDag rdag = (RtableDag) dag;        

        result = doc.createElement(DagBuilder.ELEMENT_NAME[i]);
        RtableData rt = rdag.getTableData();
        result.setAttribute("data",rt.getNamedArray());
       
        return result;

    }

    
    /**
     * The box shows the lprint text of the rtable as a single selectable unit; the
     * DefaultLayoutBox made first is replaced.
     */
    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        LayoutBox b = null;
        int type = dag.getType();

        b = new DefaultLayoutBox( DagBuilder.ELEMENT_NAME[type]);
        shortOutput = true;
        StringBuffer value = new StringBuffer();
        linePrint( value,dag, new WmiLPrintOptions());
        b = NotationLayoutBox.createCustomBox(f, value.toString());
        SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);

        sd.setStandardEastWestArray( b );
        sd.setStandardNorthSouthArray();
        b.setSelectionData( sd );
        return b;
    }


    /**
     * Builds a one-dimensional rtable of doubles indexed from 0, with only the Maple type child
     * set, to anything.
     */
    public static RtableDag createFromDoubleArray(double[] data){
        RtableDag dag = new RtableDag();
        //Map a list of the 3 major children of the Rtable
        int len = 3;
        Dag[] myDags = new Dag[len+3];
        for(int i =0;i<len+3;i++){
            if(i == 1){
                //only put something for the MapleType
                myDags[i] = Dag.createDag(MapleNumbers.NAME_CASE,null,"anything",false);
            } else {
                myDags[i] = DagConstants.EMPTY;
            }


        }

        dag.setChildren(myDags);

        int[] flags = new int[RTABLE_FLAG_COUNT];
        //Set the flags for a one-dimensional table of doubles.
        flags[RTABLE_DATA] = RtableDag.RTABLE_FLOAT64;
        flags[RTABLE_MAPLETYPE] = RtableDag.RTABLE_ARRAY;
        flags[RTABLE_INDFN] = RtableDag.RTABLE_RECT;
        flags[RTABLE_ATTRIB] = RtableDag.RTABLE_FORTRAN;

        flags[RTABLE_BOUNDS] = 1;
        dag.setFlags(flags);
        //Number of elements followed by the lower and upper bound.
        int[] sizes = new int[3];
        sizes[0] = data.length;
        sizes[1] = 0;
        sizes[2] = data.length -1;
        dag.setSizes(sizes);

        RtableDoubleData ard = new RtableDoubleData();
        ard.setDoubleData(data);
        dag.setTableData(ard);

        return dag;

    }

}
