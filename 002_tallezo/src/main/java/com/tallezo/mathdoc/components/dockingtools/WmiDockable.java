package com.tallezo.mathdoc.components.dockingtools;

import java.awt.Component;

/**
 * Defines an item that can be docked in to a {@link WmiDockingHost}.
 *
 */
public interface WmiDockable {

    /**
     * Dock this dockable in the provided docking host.
     *
     * @param dockingHost  The docking host to dock this item in.
     *
     * @throws com.tallezo.mathdoc.components.dockingtools.WmiDockException
     */
    public void dock(WmiDockingHost dockingHost) throws WmiDockException;

    /**
     * Place this dockable in to the given position
     *
     * @param dockingHost  The docking host to dock this item in.
     * @param zone         The position to dock this item at.
     *
     * @throws com.tallezo.mathdoc.components.dockingtools.WmiDockException
     */
    public void dock(WmiDockingHost dockingHost, int zone) throws WmiDockException;

    /**
     * Undock this item from the provided docking host.
     *
     * @param dockingHost  The docking host to undock this item from.
     */
    public void undock(WmiDockingHost dockingHost);
    
    /**
     * Get the Component that is being docked.
     * 
     * @return The Component that is being docked.
     */
    public Component getDockableComponent();
    
    /**
     * Whether or not this item can be stacked.
     * 
     * @return true if can stack.
     */
    public boolean canStack();
    
    /**
     * Ask if a given Dockable is a child of this one.  "Child" is
     * defined as being part of the component hierarchy laid down in
     * this dockable object.
     *
     * @param dockable the dockable to ask about
     *
     * @return whether or not the passed dockable is contained within this Dockable
     */
    public boolean contains(WmiDockable dockable);
}
