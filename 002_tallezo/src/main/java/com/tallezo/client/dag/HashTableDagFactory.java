package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * A HashDag is basically a table except it holds a int value before
 * the DotM length. This int value is the size of the table. All of
 * the functionality is now fairly analogous to a table.
 *
 */
public class HashTableDagFactory extends AbstractBinopDagFactory {

    @Override
    public int getType() {
        return MapleNumbers.HASHTAB_CASE;
    }

    /**
     * The following separator gets printed between elements of the table
     */
    @Override
    public String getStringOperator(WmiLPrintOptions options) {
        return ", ";
    }
    @Override
    public NotationLayoutBox createNotationBox(LayoutFormatter formatter) {
        return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_COMMA);
    }

    @Override
    public boolean isVariableLength() {
        return true;
    }

    @Override
    public int getPrecedence(){
        return MapleNumbers.HASH_PRECEDENCE;
    }

    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
        int length = dag.getLength();

        result.append("table( [");

        // Children alternate key, value, so the length is expected to be even. For example, 4
        // children print as table( [( k1 ) = v1, ( k2 ) = v2 ] ).
        for (int i=0; i < length; i+=2){
            result.append("( ");
            DagBuilder.linePrint(result, dag.getChild(i), options);
            result.append(" ) = ");
            DagBuilder.linePrint(result, dag.getChild(i+1), options);

            // No separator is written after the last pair.
            if (i < length - 2){
                result.append(", ");
            }
        }

        result.append(" ] )");
    }

    /**
     * A hashtable has a precursor length
     */
    @Override
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException
    {
        //read the precursor dotm length
        int throwaway = DagBuilder.parseShortInteger(is);

        // This counts key/value pairs, not children.
        int length = isVariableLength() ? DagBuilder.parseShortInteger( is ) : 3;

        // all hashtable values are doubled and a slot is created for the size value
        return readDotm( is, getType(), 2 * length + 1, throwaway);

    }

    /**
     * The length includes one slot for the size, which is stored in the HashDag rather than as a
     * child. For example, 3 pairs arrive as 7 and give 6 children.
     */
    protected Dag readDotm(WmiByteArrayInputStream bs, int type, int length, int size) throws IOException {

        int cnt;
        // Types 56 and 57 are never registered for backrefs. Other types take their number before
        // the children are read, so the parent's number comes before theirs.
        if ( type == MapleNumbers.GARBAGE_CASE || type == MapleNumbers.BACKREF_CASE ) {
            cnt = 0;
        } else {
            cnt = DagBuilder.dagCountPlus();
        }

        HashDag dag=new HashDag( type );
        dag.setSize( size );

        // the size value is held separately, so the child count is one less
        length--;
        Dag[] myDag=new Dag[length];

        for (int i = 0; i < length ; i++ ) {
            myDag[i] = DagBuilder.create( bs );
        }

        dag.setChildren( myDag );
        if (type != MapleNumbers.GARBAGE_CASE && type != MapleNumbers.BACKREF_CASE) {
            DagBuilder.putDag( dag, cnt );
        }
        return dag;
    }

    /**
     * The size of the hash is included before the length field
     * @param sb String buffer to hold the DotM string
     * @param hdag Input dag to be encoded to DotM
     */
    @Override
    protected void writeDotm(StringBuffer sb, Dag hdag, int type, boolean writeLength){

        HashDag dag = (HashDag)hdag;

        // see if we can just write a backref, do so if possible
        int backrefPosition = isABackref(dag, type);
        if (backrefPosition > 0) {
                writeBackref(sb, backrefPosition);
                return;
        }

        char ch = (char) (MapleNumbers.dotMOutputTable[type] + 33 - 1);
        sb.append(ch);

        // The size always comes before the length, matching readDotm, which reads it first.
        DagBuilder.writeShortInteger(sb, dag.getSize());

        int length = dag.getLength();

        if (length > 0){

            //write the dotM byte that contains the length of the entire dag
            // of course we have do not include the hash size number in the count
            if (writeLength) {
                // The length is written as pairs; readDotm doubles it back to the child count.
                DagBuilder.writeShortInteger(sb, length/2);
            }

            for (int i=0; i < length; i++) {
                DagBuilder.writeDotm(sb, dag.getChild(i));
            }

        }else{
            // An empty table still writes a zero length, even when writeLength is false.
            DagBuilder.writeShortInteger(sb, 0);
        }

    }

}
