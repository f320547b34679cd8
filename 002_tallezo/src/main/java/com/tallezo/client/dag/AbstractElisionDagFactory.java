package com.tallezo.client.dag;

/**
 * Base for factories whose layout elides the middle of long output (many digits or many terms).
 * The threshold and the sample sizes come from the interface properties named by the subclass.
 */
public abstract class AbstractElisionDagFactory extends AbstractDagFactory {

    protected static final int DEFAULT_LEFTSAMPLE = 100;
    protected static final int DEFAULT_RIGHTSAMPLE = 100;

    /**
     * These defaults apply until updateContext reads the interface properties.
     */
    protected int elideThreshold = getDefaultElideThreshold();
    protected int leftSample = DEFAULT_LEFTSAMPLE;
    protected int rightSample = DEFAULT_RIGHTSAMPLE;

    public void updateContext(DagRenderContext context) {
        elideThreshold = context.getInterfaceProperty(getElisionThresholdProperty(), getDefaultElideThreshold());
        rightSample = context.getInterfaceProperty(getElisionAfterProperty(), DEFAULT_RIGHTSAMPLE);
        leftSample = context.getInterfaceProperty(getElisionBeforeProperty(), DEFAULT_LEFTSAMPLE);

        // a negative threshold disables elision
        if (elideThreshold < 0) {
            elideThreshold = Integer.MAX_VALUE;
        }
    }

    protected abstract String getElisionThresholdProperty();

    protected abstract String getElisionAfterProperty();

    protected abstract String getElisionBeforeProperty();

    protected abstract int getDefaultElideThreshold();
}
