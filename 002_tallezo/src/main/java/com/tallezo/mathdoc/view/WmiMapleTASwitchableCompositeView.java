package com.tallezo.mathdoc.view;

/**
 * Adds access to the root physical row view on top of the switchable composite contract.
 */
public interface WmiMapleTASwitchableCompositeView extends WmiSwitchableCompositeView {

    /**
     * @return the root physical row view
     */
    public WmiRowView getRootPhysicalView();

}
