package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * The default model builder is used when a passed in DAG node cannot be
 * processed. It creates a placeholder element in the resulting
 * math document.
 * 
 * 
 */
public class WmiDefaultMathModelBuilder implements WmiMathModelBuilder {

	/**
	 * The input Dag is ignored; every unhandled node shows as "?".
	 */
	public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) {
		return WmiMathFactory.createMathIdentifierToken(docModel, "?", context);
	}

}
