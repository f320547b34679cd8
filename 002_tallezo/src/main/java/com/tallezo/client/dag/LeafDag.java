/*
 * Models a childless dag node that carries a single data object. Child queries report no children,
 * setDags and setChildren silently ignore their input, and most other child mutators throw
 * UnsupportedOperationException.
 */
package com.tallezo.client.dag;

public class LeafDag extends Dag {

        Object data;

        public LeafDag(int type, Object theData) {
                super( type );
                data = theData;
        }

        public void setDags(Dag[] dags) {}

        public void setChildren(Dag[] dags) {}

        /**
         * The copy shares the same data object rather than cloning it.
         */
        public Dag copy() {
            LeafDag copy = new LeafDag( theType, data );

            return copy;
        }

        /**
         * Returns null for any index, matching a length of 0.
         */
        public Dag getChild(int index) {
                return null;
        }

        public int getLength() {
                return 0;
        }

        public void setLength(int length) {
                throw new UnsupportedOperationException( "Leaf Dags cannot have child arrays." );
        }

        public void setChild(int index, Dag child) {
                throw new UnsupportedOperationException( "Leaf Dags have no children to set." );
        }

        public void insertChild(int index, Dag child) {
                throw new UnsupportedOperationException( "Leaf Dags cannot have child arrays." );
        }

        public void insertChildren(int index, Dag[] child)
        {
                throw new UnsupportedOperationException( "Leaf Dags cannot have child arrays." );
        }

        public void replaceChildren(int start, int end, Dag child)
        {
        }

        public void replaceChildren(int start, int end, Dag[] children)
        {
                throw new UnsupportedOperationException( "Leaf Dags do not have child arrays to replace." );
        }

        public void removeChild(int index) {
                throw new UnsupportedOperationException( "Leaf Dags do not have child dags to remove." );
        }

        public void setData(Object theData) {
                data = theData;
        }

        /**
         * Returns the data's toString form, or null when no data is set.
         */
        public String getData() {
                return (data != null ? data.toString() : null);
        }

        @Override
        public int computeHashCode() {
            // The hash depends on the data alone, not the type, and null data gives 0.
            return (data != null ? data.hashCode() : 0);
        }

        /**
         * Releases the data held by this Dag.
         */
        public void dispose() {
            // After this, getData returns null.
            data = null;
        }
}
