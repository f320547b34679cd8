package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

/**
 * This command handles out scoping.
 */
public class WmiScopeOutCommand extends WmiScopeCommand {

    /**
     * Constructs an instance of ScopeOut.
     */
    public WmiScopeOutCommand() {
        super("scope.out");
    }

    /**
     * Walks up from start until a token model precedes the current model in
     * traversal order, stopping at the math wrapper.
     * @param start the initial model
     * @return the preceding token model, or null if there is none
     */
    protected WmiModel getNextModel(WmiModel start) throws WmiNoReadAccessException {
        WmiModel nextModel = null;
        WmiCompositeModel compModel;
        WmiModel lastModel = start;

        // Climbs one ancestor at a time. Reaching the math wrapper without finding a preceding
        // token returns null.
        while (nextModel == null && !(lastModel instanceof WmiMathWrapperModel)) {
            compModel = lastModel.getParent();
            int startIndex = compModel.indexOfInTraversalOrder(lastModel);

            // An index above 0 means a previous sibling exists. Only a token sibling counts;
            // otherwise the search continues from the parent.
            if (startIndex > 0 && compModel.getChildInTraversalOrder(startIndex - 1) instanceof WmiAbstractMathTokenModel) {
                nextModel = compModel.getChildInTraversalOrder(startIndex - 1);
            } else {
                lastModel = compModel;
            }
        }

        return nextModel;
    }

}
