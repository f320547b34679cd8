package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Defines the interface for building math models from expressions. Instances of
 * this class map from Dag to the WmiModel structure that represents the user
 * interface.
 * 
 */
public interface WmiMathModelBuilder {

    /**
     * Creates a model for a Dag expression.
     * 
     * @param node
     *            the user input that is to be translated.
     * @return the WMI model that represents the math item.
     */
    public WmiMathModel createModel(Dag node, WmiMathDocumentModel document, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException;

}
