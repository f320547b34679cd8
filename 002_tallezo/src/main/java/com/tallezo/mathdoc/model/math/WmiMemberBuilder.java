/*
 * Turns a member-selection dag into an inline row of three models: the module from dag child 0, a
 * ":-" operator token, and the member from dag child 1. createModel is the only method that builds
 * anything, and each child dag is converted by WmiMathFactory with the caller's context.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

public class WmiMemberBuilder implements WmiMathModelBuilder, WmiMathSemantics
{
    /**
     * Placed between the two operands, so a dag with children m and f is displayed as m:-f.
     */
    public static final String MEMBER_SELECT_OPERATOR = ":-";

    // three models are created: module, operator and member
    private static final int MEMBER_MODEL_SIZE = 3;
    // Indices of the module and member in the dag
    private static final int MODULE_INDEX = 0;
    private static final int MEMBER_INDEX = 1;

    private static final String LINEBREAK_CONTEXT_NAME = "member";

    public WmiMathModel createModel(Dag parentDag, WmiMathDocumentModel document, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiInlineMathModel memberModel;

        memberModel = new WmiInlineMathModel(document);
        int length = parentDag.getLength();

        WmiMathModel childModels[] = new WmiMathModel[MEMBER_MODEL_SIZE];
        // Each operand dag becomes its own model under the same context, so the module and the
        // member are laid out independently of each other.
        childModels[0] = WmiMathFactory.createMath(document, parentDag.getChild(MODULE_INDEX), context);
        childModels[1] = WmiMathFactory.createMathOperatorToken(document, MEMBER_SELECT_OPERATOR, context);
        childModels[2] = WmiMathFactory.createMath(document, parentDag.getChild(MEMBER_INDEX), context);

        try {
            // Inserting at position 0 and removing 0 children fills the empty row in array order.
            // If an index error occurs it is logged, and the row is returned anyway.
            memberModel.replaceChildren(childModels, 0, 0);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }

        return memberModel;
    }


    public Dag toDag(WmiMathModel model)
    {
        return null;
    }
}
