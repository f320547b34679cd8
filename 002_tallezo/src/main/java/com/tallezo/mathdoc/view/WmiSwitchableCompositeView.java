package com.tallezo.mathdoc.view;

/**
 * A composite view that holds its children in a logical form and shows them
 * through a physical (laid out, line broken) row view. Navigation, selection
 * and highlighting pass through the physical row.
 */
public interface WmiSwitchableCompositeView extends WmiCompositeView {

    /**
     * @return the root physical row view, or null if there is none
     */
    public WmiRowView getRootPhysicalView();

}
