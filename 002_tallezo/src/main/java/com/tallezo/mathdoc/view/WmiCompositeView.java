/*
 * Declares a view that holds child views addressed by integer index, with operations to append,
 * insert, find, fetch, count, replace, remove and split them.
 */
package com.tallezo.mathdoc.view;

public interface WmiCompositeView extends WmiView {
    public abstract void appendView(WmiView view);

    public abstract void insertView(WmiView view, int index);

    public abstract int indexOf(WmiView child);

    public abstract WmiView getChild(int index);

    public abstract int getChildCount();

    public abstract void replaceChild(WmiView newChild, int index);

    public abstract void removeChild(int index);

    public abstract boolean mergeFragmentsOnUpdate();

    public abstract WmiView splitView(int offset, int pos);
}
