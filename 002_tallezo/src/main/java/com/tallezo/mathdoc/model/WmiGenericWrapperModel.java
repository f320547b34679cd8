/*
 * Defines an abstract composite model that wraps other models, plus a static helper that dissolves
 * a wrapper by splicing its children into its parent at the wrapper's old position. Each instance
 * keeps a flag for whether its decorator is shown, and the wrapper reports that subselection is
 * allowed inside it but not across its boundary.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**********************************************************************
 * Base class for models that wrap other content models.
 *
 **********************************************************************
 */
public abstract class WmiGenericWrapperModel extends WmiAbstractArrayCompositeModel
{
    /**
     * Starts false, so the decorator is hidden until setDecoratorVisible(true) is called.
     */
    private boolean showDecorator = false;
    
    /**********************************************************************
     * Remove the wrapper, moving its children into the wrapper's parent.
     **********************************************************************
     */
    public static void removeWrapper(WmiGenericWrapperModel wrapper)
        throws WmiNoReadAccessException, WmiNoWriteAccessException,
               WmiModelIndexOutOfBoundsException
    {
        WmiCompositeModel wrapperParent = wrapper.getParent();
        // A wrapper with no parent, or one missing from its parent's children (index below zero),
        // is left as it is.
        if (wrapperParent != null) {
            int pi = wrapperParent.indexOf(wrapper);
            if (pi >= 0) {
                // lift the wrapper's children up to the
                // wrapper's parent model level
                wrapperParent.removeChild(pi);
                int nKids = wrapper.getChildCount();
                // Children are gathered in order and passed as one batch with pi as the insertion
                // point. For example, a wrapper at index 2 with three children hands them over for
                // positions starting at 2.
                WmiModel[] kids = new WmiModel[nKids];
                for (int k = 0; k < nKids; k++) {
                    kids[k] = wrapper.getChild(k);
                }
                wrapperParent.addChildren(kids, pi);
            }
        }
    }

    /**********************************************************************
     * Construct a wrapper model with no children.
     **********************************************************************
     */
    protected WmiGenericWrapperModel(WmiMathDocumentModel doc)
    {
        super(doc);
    }

    public boolean isDecoratorVisible()
    {
        return showDecorator;
    }
    
    public void setDecoratorVisible(boolean vis)
    {
        showDecorator = vis;
    }

    public boolean isCrossBoundarySubselectable() 
    {
        return false;
    }
    
    public boolean isSubselectable()
    {
        return true;
    }
}
