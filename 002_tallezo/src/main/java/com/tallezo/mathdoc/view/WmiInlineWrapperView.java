/*
 * Marker interface: a composite view type that declares no further members.
 */
package com.tallezo.mathdoc.view;

public interface WmiInlineWrapperView extends WmiCompositeView
{

}
