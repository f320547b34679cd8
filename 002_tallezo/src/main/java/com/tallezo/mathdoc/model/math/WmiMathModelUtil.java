/*
 * Classifies math models in MathML terms: whether a composite needs an mrow wrapper, whether a
 * model is space-like, and whether it acts as an embellished operator, plus finding that operator.
 * isSpaceLike, isEmbellishedOperator and getEmbellishedOperator walk the model tree recursively by
 * runtime type, and the last two call isSpaceLike to judge an operator's siblings.
 * getEmbellishedOperator follows the same branches and counting rules as isEmbellishedOperator, so
 * a non-null operator there matches a true answer here when no read fails. Read-access and
 * number-format failures are logged and never rethrown; the method then returns whatever result it
 * held at that point.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.util.WmiMathEntityNameMapper;

/**
 * Stateless holder of static helpers; no instance state is kept.
 */
public class WmiMathModelUtil
{

    /**
     * Determines if the given composite model requires an mrow.
     * @param pmodel
     * @return <code>true</code> if the given model requires an <mrow>; <code>false</code> otherwise
     */
    public static boolean requiresMRow(WmiCompositeModel pmodel)
    {
        // Two- and three-argument models, roots, multiscripts and math table cells answer true;
        // every other composite, including null, answers false.
        if (pmodel instanceof WmiTwoArgumentMathModel || pmodel instanceof WmiThreeArgumentMathModel
            || pmodel instanceof WmiRootModel.WmiSquareRootModel || pmodel instanceof WmiRootModel
            || pmodel instanceof WmiMathMultiscriptModel || pmodel instanceof WmiMathTableModel.WmiMathTableDataModel)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Method used to determine if the given <code>WmiMathModel</code> is 'space like'.
     */
    public static boolean isSpaceLike(WmiMathModel model)
    {
        // A model matching none of the branches below, including null, keeps this false.
        boolean isSpaceLike = false;
        if (model instanceof WmiMathSpaceModel)
        {
            isSpaceLike = true;
        }
        else if (model instanceof WmiMathTextModel)
        {
            try
            {
                // Starts true and is cleared by any token holding visible text; blank tokens and
                // non-marking entity names leave it true, so empty contents count as space-like.
                isSpaceLike = true;
                WmiMathTextModel textModel = (WmiMathTextModel)model;
                String contents = textModel.getTokenContents();
                
                // if the contents do not marshal to real text, consider this mrow to be non text-like.  This is
                // to handle cases of text entities which are non-marking, such as &InvisibleCommma; to indicate
                // implied multiplication or a function application.
                String[] tokens = contents.split("&;");
                // The contents are split wherever the two-character sequence &; occurs and each
                // piece is tested alone; there is no early exit, so the order of pieces does not
                // change the result.
                for (int i = 0; i < tokens.length; i++)
                {
                    if (!tokens[i].trim().equals("") && !WmiMathEntityNameMapper.isNonMarkingEntity(tokens[i]))
                    {
                        isSpaceLike = false;
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }      
        }
        else if (model instanceof WmiMathWrapperModel || model instanceof WmiMathStyleModel
            || model instanceof WmiMathPaddedModel || model instanceof WmiMathPhantomModel 
            || model instanceof WmiInlineMathModel )
        {
            try
            {
                WmiCompositeModel parent = (WmiCompositeModel)model;
                
                // The flag is set true only inside the loop, so a container with no children
                // returns false; each empty identifier or space-like child keeps it true, and the
                // first other child ends the loop with false.
                for (int i = 0; i < parent.getChildCount(); i++)
                {
                    isSpaceLike = true;
                    
                    WmiMathModel child = (WmiMathModel)parent.getChild(i);
                    if (!WmiModelUtil.isEmptyIdentifierModel(child) && !isSpaceLike(child))
                    {
                        isSpaceLike = false;
                        break;
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                // If reading a child fails, the result is whatever the flag held at that moment,
                // possibly true from the current iteration.
                WmiErrorLog.log(e);
            }
        }
        else if (model instanceof WmiMathActionModel)
        {
            try
            {
                WmiMathActionModel action = (WmiMathActionModel)model;
                WmiMathActionAttributeSet attrs = (WmiMathActionAttributeSet)action.getAttributes();
                // The selection attribute is 1-based and defaults to the first child: "2" selects
                // index 1, while "0" gives -1, fails the check below and leaves the result false.
                int selection = 0;
                if (attrs.getAttribute("selection") != null)
                {
                    selection = Integer.parseInt(attrs.getAttribute("selection").toString()) - 1;
                }
                if (selection >= 0 && action.getChildCount() > selection)
                {
                    isSpaceLike = isSpaceLike((WmiMathModel)action.getChild(selection));
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (NumberFormatException e)
            {
                WmiErrorLog.log(e);
            }            
        }
        
        return isSpaceLike;
    }
    
    /**
     * Method used to determine if the given <code>WmiMathModel</code> is 'embellished operator like'.
     * A math model is embellished operator like if it contains exactly one embellished operator, with zero
     * or more space like content besides it.
     */
    public  static boolean isEmbellishedOperator(WmiMathModel model)
    {
        boolean isEmbellishedOp = false;
        if (model instanceof WmiMathOperatorModel)
        {
            isEmbellishedOp = true;
        }
        else if (model instanceof WmiSubscriptModel || model instanceof WmiSuperscriptModel
            || model instanceof WmiSubSupModel || model instanceof WmiUnderModel || model instanceof WmiOverModel
            || model instanceof WmiUnderOverModel || model instanceof WmiMathMultiscriptModel || model instanceof WmiFractionModel)
        {
            try
            {
                WmiCompositeModel parent = (WmiCompositeModel)model;
                // Leading empty identifiers are skipped so that the first real child, such as a
                // script base or a numerator, alone decides the result; later children are not
                // examined.
                int childCounter = 0;
                WmiMathModel child = (WmiMathModel)parent.getChild(childCounter);
                while (WmiModelUtil.isEmptyIdentifierModel(child))
                {
                    child = (WmiMathModel)parent.getChild(++childCounter);
                }
                if (isEmbellishedOperator((WmiMathModel)parent.getChild(childCounter)))
                {
                    isEmbellishedOp = true;
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
        }
        else if (model instanceof WmiMathWrapperModel || model instanceof WmiMathStyleModel
            || model instanceof WmiMathPhantomModel || model instanceof WmiInlineMathModel )
        {
            // Padded models are listed in isSpaceLike but not here, so they fall through to false.
            WmiCompositeModel parent = (WmiCompositeModel)model;
            // Operators are counted rather than stopping at the first, because a second one
            // disqualifies the container; a child that is an embellished operator is counted and
            // not also tested for space-likeness. Example: space, operator, space gives count 1
            // and true, while two operators give count 2 and false.
            int embellishedOpCount = 0;
            boolean hasSpaceLikeChildren = true;
            try
            {
                for (int i = 0; i < parent.getChildCount(); i++)
                {
                    WmiMathModel child = (WmiMathModel)parent.getChild(i);
                    if (!WmiModelUtil.isEmptyIdentifierModel(child))
                    {
                        if (isEmbellishedOperator(child))
                        {
                            embellishedOpCount++;
                        }
                        else if (!isSpaceLike(child))
                        {
                            hasSpaceLikeChildren = false;
                        }
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            // True needs exactly one operator and no child that is neither empty nor space-like;
            // an empty container has count zero and answers false.
            isEmbellishedOp = (embellishedOpCount == 1 && hasSpaceLikeChildren);
        }
        else if (model instanceof WmiMathActionModel)
        {
            try
            {
                WmiMathActionModel action = (WmiMathActionModel)model;
                WmiMathActionAttributeSet attrs = (WmiMathActionAttributeSet)action.getAttributes();
                // Same 1-based selection rule as in isSpaceLike; only the selected child is judged
                // and the other children are ignored.
                int selection = 0;
                if (attrs.getAttribute("selection") != null)
                {
                    selection = Integer.parseInt(attrs.getAttribute("selection").toString()) - 1;
                }
                if (action.getChildCount() > selection)
                {
                    isEmbellishedOp = isEmbellishedOperator((WmiMathModel)action.getChild(selection));
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (NumberFormatException e)
            {
                WmiErrorLog.log(e);
            }            
        }
        
        return isEmbellishedOp;
    }
    
    /**
     * Method used to get the embellished operator within the given model. Returns <code>null</code> if none exists.
     */
    public  static WmiMathOperatorModel getEmbellishedOperator(WmiModel model)
    {
        // Returns the operator model itself rather than a flag, using the same branches as
        // isEmbellishedOperator.
        WmiMathOperatorModel operatorModel = null;
        if (model instanceof WmiMathOperatorModel)
        {
            operatorModel = (WmiMathOperatorModel)model;
        }
        else if (model instanceof WmiSubscriptModel || model instanceof WmiSuperscriptModel
            || model instanceof WmiSubSupModel || model instanceof WmiUnderModel || model instanceof WmiOverModel
            || model instanceof WmiUnderOverModel || model instanceof WmiMathMultiscriptModel || model instanceof WmiFractionModel)
        {
            try
            {
                WmiCompositeModel parent = (WmiCompositeModel)model;
                int childCounter = 0;
                WmiMathModel child = (WmiMathModel)parent.getChild(childCounter);
                while (WmiModelUtil.isEmptyIdentifierModel(child))
                {
                    child = (WmiMathModel)parent.getChild(++childCounter);
                }
                // Recursion descends through nested scripts and containers until an operator model
                // or a model matching no branch is reached.
                operatorModel = getEmbellishedOperator((WmiMathModel)parent.getChild(childCounter));
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
        }
        else if (model instanceof WmiMathWrapperModel || model instanceof WmiMathStyleModel
            || model instanceof WmiMathPhantomModel || model instanceof WmiInlineMathModel )
        {
            WmiCompositeModel parent = (WmiCompositeModel)model;
            int embellishedOpCount = 0;
            boolean hasSpaceLikeChildren = true;
            try
            {
                for (int i = 0; i < parent.getChildCount(); i++)
                {
                    WmiMathModel child = (WmiMathModel)parent.getChild(i);
                    if (!WmiModelUtil.isEmptyIdentifierModel(child))
                    {
                        // When several operators are found, the last one is kept, but the count
                        // check below then discards it.
                        if (getEmbellishedOperator(child) != null)
                        {
                            operatorModel = getEmbellishedOperator(child);
                            embellishedOpCount++;
                        }
                        else if (!isSpaceLike(child))
                        {
                            hasSpaceLikeChildren = false;
                        }
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            // Clears the found operator unless it was the only one among space-like siblings; for
            // example two operator children return null even though each was found.
            if (embellishedOpCount != 1 || !hasSpaceLikeChildren)
            {
                operatorModel = null;
            }
        }
        else if (model instanceof WmiMathActionModel)
        {
            try
            {
                WmiMathActionModel action = (WmiMathActionModel)model;
                WmiMathActionAttributeSet attrs = (WmiMathActionAttributeSet)action.getAttributes();
                int selection = 0;
                if (attrs.getAttribute("selection") != null)
                {
                    selection = Integer.parseInt(attrs.getAttribute("selection").toString()) - 1;
                }
                if (action.getChildCount() > selection)
                {
                    // Only the selected child is searched; a logged parse or read failure leaves
                    // the result null.
                    operatorModel = getEmbellishedOperator((WmiMathModel)action.getChild(selection));
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            catch (NumberFormatException e)
            {
                WmiErrorLog.log(e);
            }            
        }
        
        // null means no single embellished operator was found.
        return operatorModel;
    }    
    
    
}
