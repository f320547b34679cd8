package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Creates the models that arrowhead views are drawn from.
 */
public class G2DArrowheadModelFactory {

    private static G2DArrowheadModelFactory instance = null;

    private G2DArrowheadModelFactory() {
    }

    public static synchronized G2DArrowheadModelFactory getInstance() {
        if (instance == null) {
            instance = new G2DArrowheadModelFactory();
        }
        return instance;
    }

    /**
     * A closed line model with the outline of the arrowhead, in the given document.
     */
    public G2DDataModel getArrowhead(G2DArrowhead style, WmiMathDocumentModel doc) {
        return new G2DLineModel(doc, style.getShape());
    }
}
