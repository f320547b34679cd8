package com.tallezo.mathdoc.model;

import java.util.Iterator;
import java.util.List;

/**
 * The result of a model search: the models found, in the order of the search.
 */
public class WmiModelSearch implements Iterable<WmiModel> {

    private final List<WmiModel> found;

    WmiModelSearch(List<WmiModel> found) {
        this.found = found;
    }

    public Iterator<WmiModel> iterator() {
        return found.iterator();
    }
}
