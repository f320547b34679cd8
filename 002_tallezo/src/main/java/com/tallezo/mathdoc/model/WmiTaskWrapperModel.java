package com.tallezo.mathdoc.model;

/**
 * Marks a task model whose primary content model is wrapped in another
 * model, so that the core task model (typically a child) can be retrieved.
 */
public interface WmiTaskWrapperModel {

    // No methods are required - this is a marker interface
}
