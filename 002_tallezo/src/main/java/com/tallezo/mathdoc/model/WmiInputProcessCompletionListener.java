package com.tallezo.mathdoc.model;

/**
 * Monitors the process input on a model.
 * 
 */
public interface WmiInputProcessCompletionListener {
	
	/**
	 * Method notifies the listener that the input processing has completed. 
	 * @param model	model defining the input process.
	 */
	public void notifyProcessComplete(WmiModel model);
	
}
