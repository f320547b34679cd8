/*
 * Holds the models at which a line break is forced, using HashSet membership by each model's
 * equals and hashCode.
 */
package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.model.WmiModel;

import java.util.HashSet;

public class WmiForceBreakSet {

    /**
     * Adding a model already present, or removing one that is absent, returns false and leaves the
     * set unchanged.
     */
    private HashSet breakSet = new HashSet();

    public boolean add(WmiModel model) {
        return breakSet.add(model);
    }

    public boolean remove(WmiModel model) {
        return breakSet.remove(model);
    }

    public boolean contains(WmiModel model) {
        return breakSet.contains(model);
    }

    public boolean hasModels() {
        return !breakSet.isEmpty();
    }
}
