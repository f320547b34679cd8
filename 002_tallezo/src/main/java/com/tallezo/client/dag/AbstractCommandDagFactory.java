package com.tallezo.client.dag;

/**
 * Base for the statement factories (for, if, try) whose layout closes with an end keyword.
 * The "longdelim" interface property chooses the long form ("end do", "end if", "end try").
 */
public abstract class AbstractCommandDagFactory extends AbstractDagFactory {

    private final static boolean DEFAULT_LONGDELIM = false;

    /**
     * Shared by every command factory, as the render context updates only one of them.
     */
    protected static boolean longForm = DEFAULT_LONGDELIM;

    public void updateContext(DagRenderContext context) {
        longForm = context.getInterfaceProperty("longdelim", DEFAULT_LONGDELIM);
    }
}
