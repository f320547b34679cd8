package com.tallezo.mathdoc.view;

/**
 * The <code>WmiMapleTACompositeView</code> is a special type of <code>WmiCompositeView</code>.
 * <code>WmiMapleTACompositeView</code>s have the special feature of allowing a relation to a view that
 * is most likely the most relevant view of it. This is usually relevant in the context of views representing 
 * widgets.
 * 
 */
public interface WmiMapleTACompositeView extends WmiCompositeView {

    /**
     * @return Returns the current relevant spot view of the <code>WmiCompositeView</code> 
     */
    public WmiGenericView getCurrentView();
}
