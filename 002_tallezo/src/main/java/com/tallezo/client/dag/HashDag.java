/*
 * Models a hash table node: a HybridDag whose children hold the table contents and which also
 * carries a separate integer size that is not one of the children. The size is set after
 * construction through setSize. copy rebuilds a node with the same type, size, data and child
 * list, and toString renders an indented, nested dump of the node.
 */
package com.tallezo.client.dag;

/**
 * Represents a hash table in dag-land.
 *
 */
public class HashDag extends HybridDag {

    // the size of this hash structure
    protected int hashSize;

    /**
     * Starts with no children and no data; callers fill both in later with setChildren and
     * setData, as copy does.
     */
    public HashDag( int type ) {
        super( type, null, null);
    }

    public void setSize(int s) {
        hashSize = s;
    }

    public int getSize() {
        return hashSize;
    }

    @Override
    public Dag copy() {

        HashDag copy = new HashDag( theType );
        copy.setSize( hashSize );
        copy.setData( theData );

        // Fills the array with the very children getChild returns, unlike HybridDag.copy, which
        // deep-copies each child.
        int length = getLength();
        Dag[] children = new Dag[length];

        // get the children of this Dag
        for (int i = 0; i < length; i++) {
            children[i] = getChild( i );
        }

        copy.setChildren( children );

        return copy;
    }

    @Override
    public String toString( String indent ) {
            StringBuffer s=new StringBuffer();
            s.append(DagBuilder.CLASS_NAMES[theType]);
            s.append(" --------------------\n");
            s.append(indent);
            s.append("-type:       ");
            s.append(theType);
            s.append("\n");
            s.append(indent);
            s.append("-data:       ");
            s.append(theData);
            int length=getLength();
            // The children section and its count appear only when there is at least one child.
            if (length>0) {
                s.append("\n");
                s.append(indent);
                s.append("-children:   ");
                s.append(length);
                for (int i=0;i<length;i++) {
                        s.append("\n");
                        s.append(indent);
                        s.append("\n");
                        s.append(indent);
                        s.append(".   SubDag #");
                        s.append(i);
                        s.append("  ");
                        Dag child=getChild(i);
                        if (child==null) {
                                s.append("--> null");
                        } else {
                                s.append(child.toString(indent+".   "));
                        }
                }
            }
            return s.toString();
        }
}
