package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.DagRenderContext;

/**
 * This interface allows builders to find out about the render context
 * in which an expression is being rendered.
 */
public interface WmiRenderContextAwareBuilder
{
    /**
     * Implementations receive the context; nothing is returned to the caller.
     */
    public void updateContext(DagRenderContext renderContext);
}
