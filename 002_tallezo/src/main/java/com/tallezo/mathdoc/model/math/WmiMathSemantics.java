/*
 * Declares one operation that turns a WmiMathModel container into a Dag, and it may throw
 * WmiNoReadAccessException.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public interface WmiMathSemantics {

    public Dag toDag(WmiMathModel container) throws WmiNoReadAccessException;

}
