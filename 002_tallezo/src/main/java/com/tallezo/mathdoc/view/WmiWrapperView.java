package com.tallezo.mathdoc.view;

/**
 * Marker interface for composite views that wrap other views. It adds no
 * methods of its own.
 */
public interface WmiWrapperView extends WmiCompositeView
{
}
