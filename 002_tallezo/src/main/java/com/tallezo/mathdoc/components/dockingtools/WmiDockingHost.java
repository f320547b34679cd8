package com.tallezo.mathdoc.components.dockingtools;

/**
 * A container with fixed dock locations, each holding at most one WmiDockable.
 */
public interface WmiDockingHost {
	/**
	 * Each side has two names for the same value: TOP equals NORTH, BOTTOM equals SOUTH, RIGHT
	 * equals EAST and LEFT equals WEST.
	 */
	public static final int DOCK_NORTH = 0;
	public static final int DOCK_TOP = 0;
	public static final int DOCK_SOUTH = 1;
	public static final int DOCK_BOTTOM = 1;
	public static final int DOCK_EAST = 2;
	public static final int DOCK_RIGHT = 2;
	public static final int DOCK_WEST = 3;
	public static final int DOCK_LEFT = 3;
	/**
	 * Returned for a dockable that is not docked at the host.
	 */
	public static final int DOCK_UNDOCKED = -1;
	
	public void dock(WmiDockable dockable);
	
	/**
	 * dock to the specified dock location, which can be validated against this WmiDockingHost
	 * object.
	 * @param dockable
	 * @param location
	 */
	public void dock(WmiDockable dockable, int location);
	public WmiDockable getDocked();
	
	/**
	 * get the Dockable occupying the specified dock dockLocation
	 * @param dockLocation
	 */
	public WmiDockable getDocked(int dockLocation);	

	/**
	 * returns a coded int corresponding to the docklocation being search for.  Invalid
	 * results will get DOCK_UNDOCKED
	 * @param dock
	 */
	public int getWhereDocked(WmiDockable dock);
	
	/**
	 * undock the given dockable.  The returned value might be null if the call to undock
	 * resulted in no actual undocking, so it is good practise to validate the returned
	 * result before proceding
	 * @param dockable
	 */
	public WmiDockable undock(WmiDockable dockable);
	
	
	/**
	 * really just to find if the provided dock location is valid or not
	 * @param location
	 */
	public boolean isValidDockLocation(int location);
	
	
	
	/**
	 * Tells if the dockable is currently docked at this dock host
	 * @param dockable
	 */
	public boolean isDocked(WmiDockable dockable);
	
	
	/**
	 * returns true or false if, there is a location free at the given
	 * dockable location.
	 * @param location
	 */
	public boolean isDockOpen(int location);
	/**
	 * returns an int code representing the preferred dock location.  Could
	 * be undock or the preferred path of the docking host.
	 */
	public int getPreferredDockLocation();
}
