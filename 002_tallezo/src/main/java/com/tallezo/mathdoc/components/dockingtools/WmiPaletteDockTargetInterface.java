package com.tallezo.mathdoc.components.dockingtools;

/**
 * This interface is intended for simple encapsulation of Drag and Drop code
 * for Components or Containers that wish to be DnD targets for
 * <em>WmiPaletteStackPanel</em> objects.
 *
 */
public interface WmiPaletteDockTargetInterface {

    /**
     * Sets the drag-and-drop destination type for this dock target.
     *
     * @param type the destination type.
     */
    public void setDockDnDDestination(int type);
}
