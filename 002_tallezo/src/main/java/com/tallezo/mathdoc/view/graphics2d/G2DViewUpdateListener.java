package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

/**
 * A generic listener interface implemented by classes 
 * that listen to changes in a view. To observe model
 * changes, consider using the WmiModelTreeListener interface.
 * 
 */
public interface G2DViewUpdateListener {
	
	/**
	 * Notifies the listener when a view is updated.
	 * 
     * @param view the view that has changed
	 */
	void viewUpdated(G2DView view);
	
    /**
     * Notifies the listener when a view is deleted.
     * 
     * @param view The view that has been deleted.
     */
	void viewDeleted (G2DView view) throws WmiNoWriteAccessException;


}
