package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.List;

/**
 * DagBuilderTool is responsible for creating a Dag parse tree from a list of LayoutBox objects representing the
 * current selection. The selection may or may not correspond to a Dag structure.
 *
 * DagBuilderTool is the base class. Concrete subclasses exist for the various Dag classes supported by 
 * the typesetting data structure.
 */
public class DagBuilderTool {
    /**
     * Attempt to build the Dag tree from the given list of layout boxes. If the Dag tree cannot be built, then 
     * null is returned indicating failure.
     *
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the subdiagram across which items appear.
     *
     * @return the built Dag or null if it cannot be built.
     */
    public Dag buildDag(List items, LayoutBox root) {
        // The default ignores items and returns the whole subdiagram's Dag. A null root gives
        // null.
        return (root != null) ? root.getDag() : null;
    }
}
