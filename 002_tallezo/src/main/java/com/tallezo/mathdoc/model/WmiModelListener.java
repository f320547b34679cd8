package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * Provides the callback interface for receiving notifications of events that occur on
 * models. An implementation of this interface can register itself as a callback listener
 * for model notifications using the <code>WmiModelNotificationController</code> class.
 * To get callbacks for updates on a particular model, an instantiated object can be 
 * registered on that model.
 * 
 * 
 * 
 * @see WmiModelNotificationController
 * @see WmiModel
 */
public interface WmiModelListener {
	
	/**
	 * Only the create, update and position callbacks may throw WmiNoReadAccessException. Every
	 * other callback must handle a read-access failure itself.
	 */
	public void createNotify(WmiModel newModel) throws WmiNoReadAccessException;
	public void updateCompleteNotify(WmiModel model);
	public void updateBeginNotify(WmiModel model);
	public void updateNotify(WmiModel model) throws WmiNoReadAccessException;
	public void createEditNotify(WmiUndoableEdit uedit);
	public void endEditNotify(WmiUndoableEdit uedit);
	public void releaseEditNotify(WmiUndoableEdit uedit);
	public void undoNotify(WmiUndoableEdit uedit);
	public void redoNotify(WmiUndoableEdit uedit);
	public void removeNotify(WmiModel rmvModel);
	public void destroyNotify(WmiModel emptyModel);
	/**
	 * The adapter names the last parameter cacheLoad; callers see only a boolean.
	 */
	public void positionUpdateNotify(WmiModel model, int position, boolean dependsOnText) throws WmiNoReadAccessException;
}
