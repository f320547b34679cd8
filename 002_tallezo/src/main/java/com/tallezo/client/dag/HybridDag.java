package com.tallezo.client.dag;

/**
 * Represents a node that is both containing a contiguous block of child
 * Dags, like a BranchDag, and has an associated data Object.
 *
 */
public class HybridDag extends BranchDag {
        protected Object theData;

        public HybridDag(int type, Dag[] dags, Object data) {
                super( type, dags );
                theData = data;
        }

        public void setData(Object data) {
                theData = data;
        }

        public String getData() {
                return (theData != null ? theData.toString() : null);
        }

        /**
         * Children are deep-copied and null slots stay null, but the data object itself is shared
         * with the copy. This returns a plain HybridDag, so subclasses override it to keep their
         * own type.
         */
        public Dag copy() {
                int length = getLength();
                Dag[] newDags = new Dag[length];
                Dag child;

                for (int i = 0; i < length; i++) {
                        child = getChild( i );
                        if (child != null) {
                                newDags[i] = child.deepCopy();
                        }
                }
                
                return new HybridDag( theType, newDags, theData );
        }

        public int computeHashCode() {
        int hash = super.computeHashCode();
        // Null data leaves the branch hash unchanged.
        if (theData != null) {
            hash ^= theData.hashCode();
        }
        return hash;
    }
        
        /**
         * Disposes of all resources (ie. child Dags) used by this Dag.
         */
        public void dispose() {
                theData=null;
                super.dispose();
            }
}
