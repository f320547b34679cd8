package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;

/**
 * The semantics of a printslash structure: the model shows the typeset form, and its meaning is
 * the meaning dag given with it.
 */
public class WmiPrintslashSemantics extends WmiAssignedSemantics {

    public WmiPrintslashSemantics(Dag meaning) {
        super(meaning);
    }
}
