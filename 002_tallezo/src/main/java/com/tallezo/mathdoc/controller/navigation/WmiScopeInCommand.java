package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;

/**
 * This command handles in scoping.
 */
public class WmiScopeInCommand extends WmiScopeCommand {

    /**
     * Constructs an instance of ScopeIn.
     */
    public WmiScopeInCommand() {
        super("scope.in");
    }

    /**
     * Finds the first token model in the sibling that follows start in
     * traversal order.
     *
     * @param start the WmiModel at the start offset
     * @return the next token model, or null if there is none
     */
    protected WmiModel getNextModel(WmiModel start)
    	throws WmiNoReadAccessException {
        WmiModel back = null;
        WmiModel nextModel = null;

        WmiCompositeModel compModel = start.getParent();
        // If start is the last child or is not found (index -1), there is no following sibling and
        // the result is null.
        int startIndex = compModel.indexOfInTraversalOrder(start);

        if (startIndex >= 0 && startIndex < compModel.getChildCount() - 1) {
            // check if the next item is an individual model, not a CompositeModel
            if (compModel.getChildInTraversalOrder(startIndex + 1) instanceof WmiAbstractMathTokenModel) {
                // A token sibling is the target itself. A composite sibling is searched below for
                // its first token.
                back = compModel.getChildInTraversalOrder(startIndex + 1);
            } else if (compModel.getChildInTraversalOrder(startIndex + 1) instanceof WmiCompositeModel) {
                //otherwise, search for the next leaf of the tree
                compModel = (WmiCompositeModel)compModel.getChildInTraversalOrder(startIndex + 1);
                // Follows first children downward until a token model is reached or a composite
                // has no first child.
                while (back == null && compModel.getChild(0) != null) {
                    nextModel = compModel.getChild(0);
                    if (nextModel instanceof WmiAbstractMathTokenModel) {
                        back = nextModel;
                    } else if (nextModel instanceof WmiCompositeModel) {
                        compModel = (WmiCompositeModel) nextModel;
                    }
                }
            }
        }

        return back;
    }

}
