package com.tallezo.mathdoc.model;

/**
 * Implemented by the models of document sections.
 */
public interface WmiSectionModelInterface extends WmiCompositeModel {
}
