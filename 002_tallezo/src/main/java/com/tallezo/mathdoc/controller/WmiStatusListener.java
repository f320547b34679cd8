/*
 * Callback contract notified when a WmiTask starts and again when it completes.
 */
package com.tallezo.mathdoc.controller;

public interface WmiStatusListener {

	public void processTaskStart(WmiTask task);

	public void processTaskCompletion(WmiTask task);

}
