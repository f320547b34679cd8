package com.tallezo.mathdoc.platform.mac;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Displays and handles a Mac OS X sheet implementation of JFileChooser
 * retrieving the files from the dialog on completion for a sheet-cancel or
 * sheet-openFile event.
 *
 */
public class WmiMacNativeFileChooserSheet extends WmiMacNativeUIProxy {
	// values for the mode parameter
	// to display and handle normal Open Sheet (one or multiple files)
	// or to display and handle normal Save Sheet (single file)
	public static final int OPEN_DIALOG = 0;
	public static final int SAVE_DIALOG = 1;

	// values for the return status
	public static final int APPROVED = 0;
	public static final int CANCELLED = 1;

	// true once the native sheet has been dismissed
	private boolean completed = false;

	// true when the native sheet has been dismissed via approval
	private boolean approved = false;

	// array of pathnames the user selected from the Mac OS X sheet
	private String[] filenames = null;

	
	// constructor
	public WmiMacNativeFileChooserSheet(Component c) {
		super(c);
	}
	
	
	/**
	 * Shows the file chooser dialog for the specified mode and set of
	 * arguments, blocking until the dialog is dismissed.
	 * @param mode One of {@link WmiMacNativeFileChooserSheet#OPEN_DIALOG}
	 *   or {@link WmiMacNativeFileChooserSheet#SAVE_DIALOG} depending
	 *   on the type of dialog to display.
	 * @param startingDir Initial directory for the browsing dialog.
	 * @param startingFile Initial filename value for the dialog to display.
	 * @param title Message-title to display in the dialog window.
	 * @param approveButtonLabel Label for the approve button.
	 * @param allowedTypes Only filename suffixes that match values in
	 *   this string array will be displayed in the dialog.
	 * @return An integer value indicating the dialog's success. This will
	 *   be one of either {@link WmiMacNativeFileChooserSheet#APPROVED}
	 *   or {@link WmiMacNativeFileChooserSheet#CANCELLED}.
	 */	
	public int show(
			int mode, String startingDir, String startingFile, 
			String title, String approveButtonLabel, String[] allowedTypes) {
		// show blocks in wait() until the sheet is dismissed, so calling it on the event dispatch
		// thread can stall the UI; this only warns and still proceeds.
		if (SwingUtilities.isEventDispatchThread()) {
			System.err.println("*** WARNING: WmiMacNativeFileChooserSheet called from event dispatch thread"); //$NON-NLS-1$
		}

		// The native sheet is started first, then this thread waits on this object's monitor until
		// notifyFileChooserSheetDone sets completed.
		synchronized (this) {
			completed = false;
		}
		showFileChooserSheet(mode, startingDir, startingFile, title, approveButtonLabel, allowedTypes);
		synchronized (this) {
			try {
				// A loop rather than a single wait guards against spurious wakeups.
				while (!completed) {
					wait();
				}
			} catch (InterruptedException ie) {
				// On interrupt the wait ends early and the result reflects whatever approved holds
				// at that moment.
				ie.printStackTrace();
			}
		}
		return (approved ? APPROVED : CANCELLED);
	}


	/**
	 * Retrieves the String filenames contained in the selected filechooser
	 * dialog values.
	 * @return A String array of values selected by the user in the open or
	 *   save dialog.
	 */	
	public String[] getFilenames() {
		// The stored array is returned as is; it stays null until something assigns it.
		return filenames;
	}


	// Obtain the native code method that will display the sheet and
	// retrieve the user selection
	private native void showFileChooserSheet(
			int mode, String startingDir, String startingFile, 
			String title, String approveButtonLabel, String[] allowedTypes);


	// Handles notification notices coming from the Mac OS X File Chooser
	private synchronized void notifyFileChooserSheetDone(){
		// completed is set back to false by show before each sheet is displayed, so every show
		// call waits for its own sheet.
		completed = true;
		notifyAll();
	}
}
