package com.tallezo.mathdoc.model;

import com.tallezo.client.dag.Dag;

/**
 * This interface allows an instance to indicate whether it supplies its own
 * type Dag.
 */
public interface WmiValidForTypeMK
{
    /**
     * Tells whether getTypeMk returns a type Dag supplied by this instance.
     */
    public boolean suppliesOwnTypeMK();

    /**
     * @return the Dag for this subtype of WmiMathDocumentModel
     */
    public Dag getTypeMk();
}
