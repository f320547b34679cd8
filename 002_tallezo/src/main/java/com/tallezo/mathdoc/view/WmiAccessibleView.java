package com.tallezo.mathdoc.view;

/**
 * This is the interface that should be implemented by all WmiView
 * interfaces that want to provide accessibility text through
 * their view layer.  Since WmiView doesn't have all of the
 * required methods, we sandwich in this optional interface that
 * it would need to implement to supply the required information.
 */
public interface WmiAccessibleView
{
    /**
     * Composite parents sum getTextLength over their children to map between their own text
     * indexes and child-local ones.
     */
    public int getTextLength();
    public boolean isStale();
    public void setStale();
    public void refresh();
    public int getTextStartOffset();
}
