package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

/**
 * <p>An immutable Dag factory objects providing specific methods for creation
 * and conversion of MapleDags of type Use.  This factory is used only within
 * the <code>DagBuilder</code> class.</p>
 *
 */
public class UseDagFactory
   extends AbstractDagFactory
{
    /**
     * Reads a dag from a basic dag in stream format.
     * @param is the input stream whose read pointer is at the beginning of the
     *           part of the stream from which the dag is expected to be parsed.
     * @return the parsed dag
     * @throws IOException if an I/O error occurs
     */
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        // The count is taken before the children are read, and the dag is registered under it
        // afterwards.
        int cnt = DagBuilder.dagCountPlus();
        int length = DagBuilder.parseShortInteger(is);
        // The stored count is one more than the number of child dags that follow. A count of 1
        // reads none, and a count of 0 makes the array size negative and throws
        // NegativeArraySizeException.
        length--;
        Dag[] myDag = new Dag[length];
        for (int i = 0; i < length; i++) {
            myDag[i] = DagBuilder.create(is);
        }
        Dag newDag = Dag.createDag(MapleNumbers.USE_CASE, myDag, null, true);
        DagBuilder.putDag(newDag, cnt);
        return newDag;
    }

    /**
     * Writes the dag into a buffer using the basic dag format.
     * @param sb the buffer in which the dag is stored
     * @param dag the dag to write
     */
    public void writeDotm(StringBuffer sb, Dag dag)
    {
        writeDotm(sb, dag, MapleNumbers.USE_CASE, true);
    }

}
