package com.tallezo.client.dag;

import java.util.Arrays;

/**
 * A helper class used to build Reference Dags as they are reconstructed from a 
 * stream.  Maps a Backref dag to an absolute reference.  
 * 
 * This class keeps track of each Dag constructed and maps the num to the constructed 
 * dag so that when a backref dag is encountered we can just copy the dag rather 
 * then have to unwind it and construct it again.
 * 
 */
public class BackrefBuilder {
    
    private static final int MIN_TABLE_SIZE = 10;
    
    private static final int HASH_INFLATION = 2; /*How much the hashtable is inflated 
                                                   * from the max possible number of 
                                                   * elems*/
    
    private Dag[] references;

    private int[] indices;
    
    private int entries;
    
    int tableSize;
    /**
     * Creates and initializes a BackrefBuilder.
     * 
     * @param d The dag whose size determines the initial size of the tables.
     */
    public BackrefBuilder(Dag d) {
        // The probe table is sized from the node count of the whole tree, with a floor of
        // MIN_TABLE_SIZE.
        tableSize = computeDagSize(d);
        if (tableSize < BackrefBuilder.MIN_TABLE_SIZE) {
            tableSize = BackrefBuilder.MIN_TABLE_SIZE;
        }

        /*To reduce collisions in the probe table
         *we'll try and set the load factor to less than 50% full*/
        references = new Dag[tableSize];
        // references keeps the undoubled size while indices gets twice the slots, so the probe
        // table stays at most half full. For example, a 7-node tree gets 10 references and 20
        // probe slots.
        tableSize *= BackrefBuilder.HASH_INFLATION; 
        indices = new int[tableSize];
        Arrays.fill(indices, -1);
        entries = 0;
    }

    /**
     * Perform an ID lookup in the table for the reference object.
     * Returns 0 when the object is not in the table.
     */
    public int get (Dag reference) {
        int index = -1;
        int offset = (reference.hashCode() & 0x7fffffff) % tableSize;

        // Linear probing walks forward from the hash slot and wraps at the end. An empty slot (-1)
        // ends the chain.
        while (indices[offset] != -1) {
            Dag candidate = references[indices[offset]];
            if (candidate.equals(reference)) {
                index = indices[offset];
                break;
            }

            if (++offset == tableSize) {
                offset = 0;
            }
        }
        // IDs are 1-based, so a miss (index -1) comes back as 0.
        return index + 1;
    }

    /** 
     * Place an object in the table.
     */
    public void put (Dag reference) {
        // Growth starts at 3/4 of the references capacity. The put is then retried against the
        // larger tables.
        if (entries >= (references.length * 3 / 4)) {
            growTables();
            put (reference);
        } else {
            // Null is skipped because growTables re-puts every slot of the old array, including
            // unused trailing nulls.
            if (reference == null) {
                return;
            } else {
                int offset = (reference.hashCode() & 0x7fffffff) % tableSize;

                while (indices[offset] != -1) {
                    if (++offset == tableSize) {
                        offset = 0;
                    }
                }

                indices[offset] = entries;
                references[entries++] = reference;
            }
        }
    }

    /** 
     * When the tables are 3/4 full we create new tables and copy the contents of 
     * the old tables into these new tables.
     */
    private void growTables() {
        Dag[] oldReferences = references;

        // Old entries are re-put in their original order with the count restarted, so every dag
        // keeps the same ID.
        entries = 0;
        // Both arrays double. For example, 10 references with 20 slots become 20 references with
        // 40 slots.
        references = new Dag[tableSize];
        tableSize *= BackrefBuilder.HASH_INFLATION; 
        indices = new int[tableSize];
        Arrays.fill(indices, -1);

        int size = oldReferences.length;

        // Reenter all of the old entries into the new table
        for (int i = 0; i < size; i++) {
            put (oldReferences[i]);
        }
    }
    
    /**
     * Returns the number of dags in the given dag, counting itself and all
     * non-null descendants.
     * 
     * @param d The dag whose size is being computed.
     * 
     * @return the number of dags in the tree rooted at d
     */
    private int computeDagSize(Dag d) {
        int size = 1;
        int len = d.getLength();
        for(int i =0 ; i < len ;i++){
            Dag child = d.getChild(i);
            if(child != null){
                size += computeDagSize(child);
            }
        }
        return size;
    }
}
